// Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), not served by any registry: the shared settings of chart parts.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Whether a chart part is shown, and its text colour and size (sp).
 */
public abstract class ComponentBase {
    protected boolean enabled = true;
    protected int textColor = Color.BLACK;
    protected float textSize = 10f;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float size) {
        textSize = size;
    }
}
