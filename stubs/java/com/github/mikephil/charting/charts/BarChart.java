// Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), not served by any registry: a bar chart view.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Draws one bar per entry, its stacked values in the data set's colours, the left axis' limit
 * lines, the x labels and the marker over the highlighted bar. A tap on a bar selects it and a
 * second tap on it clears the selection, telling the listener either way.
 */
public class BarChart extends Chart<BarData> {
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    private boolean doubleTapToZoomEnabled = true;
    private boolean pinchZoom;
    private boolean scaleEnabled = true;
    private boolean fitBars;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /**
     * The right axis is kept but never drawn, unlike MPAndroidChart, which draws a right axis by
     * default.
     */
    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * drawBarShadow, drawValueAboveBar and fitBars are only stored: onDraw reads none of them,
     * whereas MPAndroidChart uses them to draw bar shadows, place value labels and pad the x
     * range.
     */
    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    /**
     * This chart never zooms, so this flag and the pinch and scale flags below are only stored; in
     * MPAndroidChart they control zooming by gesture.
     */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoomEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setFitBars(boolean enabled) {
        fitBars = enabled;
    }

    @Override
    protected Entry getEntryForHighlight(Highlight h) {
        IBarDataSet set = mData.getDataSetByIndex(h.getDataSetIndex());
        for (int i = 0; i < set.getEntryCount(); i++) {
            if (set.getEntryForIndex(i).getX() == h.getX()) {
                return set.getEntryForIndex(i);
            }
        }
        return null;
    }

    private float labelHeight() {
        return xAxis.isEnabled() ? xAxis.getTextSize() * getResources().getDisplayMetrics().scaledDensity * 1.5f : 0f;
    }

    private float yMax() {
        if (!Float.isNaN(axisLeft.getAxisMaximum())) {
            return axisLeft.getAxisMaximum();
        }
        float max = mData.getYMax() * (1f + axisLeft.getSpaceTop() / 100f);
        return max > 0f ? max : 1f;
    }

    private float yToPixel(float y) {
        float min = Float.isNaN(axisLeft.getAxisMinimum()) ? 0f : axisLeft.getAxisMinimum();
        float plotHeight = getHeight() - labelHeight();
        return plotHeight - (y - min) / (yMax() - min) * plotHeight;
    }

    /** Centre of the bar of e: the x range from the first to the last entry fills the width. */
    private float xToPixel(IBarDataSet set, Entry e) {
        float xMin = set.getEntryForIndex(0).getX();
        float range = set.getEntryForIndex(set.getEntryCount() - 1).getX() - xMin + 1f;
        return (e.getX() - xMin + 0.5f) * getWidth() / range;
    }

    /**
     * Unlike MPAndroidChart, no y-axis labels, grid lines, legend or description are drawn; only
     * the bars, limit lines, x labels and the marker appear.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null || mData.getDataSetCount() == 0 || mData.getDataSetByIndex(0).getEntryCount() == 0) {
            return;
        }
        IBarDataSet first = mData.getDataSetByIndex(0);
        float halfBar = mData.getBarWidth() * getWidth() / (first.getEntryCount() * 2f);
        paint.setStyle(Paint.Style.FILL);
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IBarDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float cx = xToPixel(set, e), y0 = 0f;
                for (int k = 0; k < e.getYVals().length; k++) {
                    float y1 = y0 + e.getYVals()[k];
                    paint.setColor(set.getColor(k));
                    canvas.drawRect(cx - halfBar, yToPixel(y1), cx + halfBar, yToPixel(y0), paint);
                    y0 = y1;
                }
            }
        }
        for (LimitLine l : axisLeft.getLimitLines()) {
            float y = yToPixel(l.getLimit());
            paint.setColor(l.getLineColor());
            paint.setStrokeWidth(l.getLineWidth() * getResources().getDisplayMetrics().density);
            canvas.drawLine(0, y, getWidth(), y, paint);
            paint.setColor(l.getTextColor());
            paint.setTextSize(l.getTextSize() * getResources().getDisplayMetrics().scaledDensity);
            boolean left = l.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_BOTTOM
                    || l.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_TOP;
            paint.setTextAlign(left ? Paint.Align.LEFT : Paint.Align.RIGHT);
            boolean below = l.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_BOTTOM
                    || l.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_BOTTOM;
            canvas.drawText(l.getLabel(), left ? 0 : getWidth(), below ? y + paint.getTextSize() : y - 2, paint);
        }
        if (xAxis.isEnabled() && xAxis.getValueFormatter() != null) {
            paint.setColor(xAxis.getTextColor());
            paint.setTextSize(xAxis.getTextSize() * getResources().getDisplayMetrics().scaledDensity);
            paint.setTextAlign(Paint.Align.CENTER);
            String sample = xAxis.getValueFormatter().getFormattedValue(first.getEntryForIndex(0).getX());
            // Only every step-th label is drawn, so neighbouring labels do not overlap.
            int step = (int) Math.ceil(paint.measureText(sample) * 1.5f * first.getEntryCount() / Math.max(1, getWidth()));
            for (int i = 0; i < first.getEntryCount(); i += Math.max(1, step)) {
                Entry e = first.getEntryForIndex(i);
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(e.getX()), xToPixel(first, e), getHeight() - 2, paint);
            }
        }
        if (highlighted != null && marker != null) {
            Entry e = getEntryForHighlight(highlighted);
            if (e != null) {
                marker.draw(canvas, xToPixel(mData.getDataSetByIndex(highlighted.getDataSetIndex()), e), yToPixel(e.getY()));
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null || !mData.isHighlightEnabled() || mData.getDataSetCount() == 0) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            IBarDataSet set = mData.getDataSetByIndex(0);
            Entry nearest = null;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (nearest == null || Math.abs(xToPixel(set, e) - event.getX()) < Math.abs(xToPixel(set, nearest) - event.getX())) {
                    nearest = e;
                }
            }
            if (nearest == null) {
                return true;
            }
            if (highlighted != null && highlighted.getX() == nearest.getX()) {
                highlightValue(null);
                if (selectionListener != null) {
                    selectionListener.onNothingSelected();
                }
            } else {
                Highlight h = new Highlight(nearest.getX(), nearest.getY(), 0);
                highlightValue(h);
                if (selectionListener != null) {
                    selectionListener.onValueSelected(nearest, h);
                }
            }
        }
        return true;
    }
}
