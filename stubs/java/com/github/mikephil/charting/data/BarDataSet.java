// Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), not served by any registry: a list of bar entries with their colours.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * Holds the entries and the stack colours; getYMax is the tallest bar as of the last calcMinMax.
 */
public class BarDataSet implements IBarDataSet {
    private List<BarEntry> values;
    private final String label;
    private int[] colors = {0xFF8CEAFF};
    private float yMax;
    private boolean drawIcons = true;
    private int highLightColor = 0xFFBB73;
    private int barBorderColor;
    private float barBorderWidth;

    public BarDataSet(List<BarEntry> yVals, String label) {
        this.values = yVals;
        this.label = label;
        calcMinMax();
    }

    public void setValues(List<BarEntry> values) {
        this.values = values;
        calcMinMax();
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }

    public void setDrawIcons(boolean enabled) {
        drawIcons = enabled;
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }

    public void setBarBorderColor(int color) {
        barBorderColor = color;
    }

    public void setBarBorderWidth(float width) {
        barBorderWidth = width;
    }

    @Override
    public int getEntryCount() {
        return values.size();
    }

    @Override
    public BarEntry getEntryForIndex(int index) {
        return values.get(index);
    }

    @Override
    public int getColor(int index) {
        return colors[index % colors.length];
    }

    @Override
    public float getYMax() {
        return yMax;
    }

    @Override
    public void calcMinMax() {
        // Starts at 0, so a set whose bars are all negative reports 0; the library starts from the
        // lowest float and also tracks the minimum.
        yMax = 0f;
        for (BarEntry e : values) {
            yMax = Math.max(yMax, e.getY());
        }
    }
}
