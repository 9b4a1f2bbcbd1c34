/*
 * Keeps a ViewPager from reacting to touch while swipeLocked is set: the touch handlers and the
 * horizontal-scroll query each return false before ViewPager's own code runs.
 */
package com.weldalia.mykifamily.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose pages can no longer be swiped once setSwipeLocked(true); setCurrentItem still
 * works.
 */
public class LockableViewPager extends ViewPager {

    private boolean swipeLocked = false;

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeLocked(boolean swipeLocked) {
        this.swipeLocked = swipeLocked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked, the short-circuit skips super, so the pager never starts a drag and the
        // touch is left to its child views.
        return !swipeLocked && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !swipeLocked && super.onTouchEvent(ev);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // While locked, anything that asks whether the pager can scroll sideways is told no.
        return !swipeLocked && super.canScrollHorizontally(direction);
    }
}
