/*
 * Subclass of MaterialCalendarView that adds only a Context constructor and an onDraw override
 * that delegates straight to the parent.
 */
package com.weldalia.mykifamily.helpers;

import android.content.Context;
import android.graphics.Canvas;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

public class MyKiCalendarView extends MaterialCalendarView {
    public MyKiCalendarView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
