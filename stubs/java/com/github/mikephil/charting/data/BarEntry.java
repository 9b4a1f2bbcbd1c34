// Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), not served by any registry: a stacked bar value.
package com.github.mikephil.charting.data;

/**
 * A bar made of stacked values; its y is their sum.
 */
public class BarEntry extends Entry {
    private float[] yVals;

    public BarEntry(float x, float[] vals) {
        super(x, 0f);
        setVals(vals);
    }

    public float[] getYVals() {
        return yVals;
    }

    public void setVals(float[] vals) {
        yVals = vals;
        y = 0f;
        for (float v : vals) {
            y += v;
        }
    }
}
