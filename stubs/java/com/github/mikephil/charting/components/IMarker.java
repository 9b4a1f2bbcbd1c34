// Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), not served by any registry: the view shown over a selected value.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface IMarker {
    /** Fills the marker for the selected entry before it is drawn. */
    void refreshContent(Entry e, Highlight highlight);

    /** Draws the marker centred above the point (posX, posY). */
    void draw(Canvas canvas, float posX, float posY);
}
