package com.weldalia.mykifamily.transforms;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Pages fold up towards the edge they leave by, like the bellows of an accordion.
 */
public class AccordionTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        page.setPivotX(position < 0 ? 0 : page.getWidth());
        page.setScaleX(Math.max(0f, 1f - Math.abs(position)));
    }
}
