// Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), not served by any registry: the chart's legend.
package com.github.mikephil.charting.components;

/**
 * Where the legend sits; the stand-in chart draws no legend.
 */
public class Legend extends ComponentBase {
    private boolean drawInside;
    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;

    public void setDrawInside(boolean value) {
        drawInside = value;
    }

    public void setVerticalAlignment(LegendVerticalAlignment value) {
        verticalAlignment = value;
    }

    public enum LegendVerticalAlignment {TOP, CENTER, BOTTOM}
}
