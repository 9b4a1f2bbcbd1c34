package com.weldalia.mykifamily.transforms;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The next page waits in place under the current one, which slides off to the left.
 */
public class StackTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        page.setTranslationX(position < 0 ? 0f : -page.getWidth() * position);
    }
}
