// Stand-in for material-calendarview 2.x (com.prolificinteractive.materialcalendarview), not served by any registry: collects a day's decorations.
package com.prolificinteractive.materialcalendarview;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * The background and the spans that decorators give one day cell.
 */
public class DayViewFacade {
    Drawable backgroundDrawable;
    final List<Object> spans = new ArrayList<>();

    public void setBackgroundDrawable(Drawable drawable) {
        backgroundDrawable = drawable;
    }

    public void addSpan(Object span) {
        spans.add(span);
    }
}
