// Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), not served by any registry: a y axis.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Adds the head room above the tallest value (percent) and the zero line.
 */
public class YAxis extends AxisBase {
    private float spaceTop = 10f;
    private boolean drawZeroLine;
    private int zeroLineColor = Color.GRAY;

    public float getSpaceTop() {
        return spaceTop;
    }

    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    public void setDrawZeroLine(boolean enabled) {
        drawZeroLine = enabled;
    }

    public void setZeroLineColor(int color) {
        zeroLineColor = color;
    }
}
