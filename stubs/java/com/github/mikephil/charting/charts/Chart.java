// Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), not served by any registry: a chart view holding its data and parts.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Keeps the data, the description, legend and x axis, the marker, the selection listener and the
 * highlighted value; subclasses draw the data and turn taps into selections.
 */
public abstract class Chart<T> extends View {
    protected T mData;
    protected final Description description = new Description();
    protected final Legend legend = new Legend();
    protected final XAxis xAxis = new XAxis();
    protected IMarker marker;
    protected OnChartValueSelectedListener selectionListener;
    protected Highlight highlighted;
    protected int maxVisibleValueCount = 100;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        mData = data;
        highlighted = null;
        notifyDataSetChanged();
    }

    public T getData() {
        return mData;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setMarker(IMarker marker) {
        this.marker = marker;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        selectionListener = l;
    }

    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    /**
     * Selects the value named by h, or clears the selection for null, without telling the
     * listener; the marker is filled for the selected entry.
     */
    public void highlightValue(Highlight h) {
        Entry e = (h == null || mData == null) ? null : getEntryForHighlight(h);
        highlighted = e == null ? null : h;
        if (highlighted != null && marker != null) {
            marker.refreshContent(e, highlighted);
        }
        invalidate();
    }

    /** Redraws for the current data. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    protected abstract Entry getEntryForHighlight(Highlight h);
}
