// Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), not served by any registry: what a chart reads from a bar data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet {
    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    /** Colour of the stack value at this index; the colours repeat when there are fewer. */
    int getColor(int index);

    float getYMax();

    void calcMinMax();
}
