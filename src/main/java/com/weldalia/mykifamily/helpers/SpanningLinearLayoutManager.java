/*
 * Gives every item of a RecyclerView the same main-axis size: the list's inner width (horizontal)
 * or height (vertical), divided by the item count, minus that item's own margins. Each
 * layout-params factory passes its result through span. checkLayoutParams rejects params whose
 * size no longer matches, so new ones are made after the list's size or item count changes. With
 * squared set, the cross axis gets the same size.
 */
package com.weldalia.mykifamily.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager that shares the list's length out evenly among all its items, e.g. seven
 * day buttons over the width; when squared, each item is as high (or wide) as it is long.
 */
public class SpanningLinearLayoutManager extends LinearLayoutManager {

    private boolean squared = false;

    public SpanningLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public SpanningLinearLayoutManager setSquared(boolean squared) {
        this.squared = squared;
        return this;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return span(super.generateDefaultLayoutParams());
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return span(super.generateLayoutParams(c, attrs));
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return span(super.generateLayoutParams(lp));
    }

    /**
     * Params of another size are made again through generateLayoutParams.
     */
    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        // Only the main-axis size is compared: on a 700 px list with no margins, 100 px params
        // fail once an eighth item makes the size 87.
        return super.checkLayoutParams(lp) && getItemSize(lp) == (getOrientation() == HORIZONTAL ? lp.width : lp.height);
    }

    /**
     * Changes the given params in place and returns the same object.
     */
    private RecyclerView.LayoutParams span(RecyclerView.LayoutParams lp) {
        int size = getItemSize(lp);
        if (getOrientation() == HORIZONTAL) {
            lp.width = size;
            if (squared) lp.height = size;
        } else {
            lp.height = size;
            if (squared) lp.width = size;
        }
        return lp;
    }

    private int getItemSize(RecyclerView.LayoutParams lp) {
        // The max(1, …) keeps an empty list from dividing by zero.
        int count = Math.max(1, getItemCount());
        if (getOrientation() == HORIZONTAL) {
            // Integer division drops the remainder: 705 px over 7 items, with 5 px margins on each
            // side, gives 705/7 = 100, minus 10, so 90.
            return (getWidth() - getPaddingLeft() - getPaddingRight()) / count - lp.leftMargin - lp.rightMargin;
        }
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / count - lp.topMargin - lp.bottomMargin;
    }
}
