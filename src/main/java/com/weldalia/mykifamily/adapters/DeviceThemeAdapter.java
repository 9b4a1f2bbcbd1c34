/*
 * Supplies the pages of a ViewPager from a TypedArray of drawable resources, one image per page.
 * instantiateItem inflates a page, sets its image, adds it to the container and returns the view
 * itself as the page key. Because the key is the view, isViewFromObject compares them by identity
 * and destroyItem removes the view.
 */
package com.weldalia.mykifamily.adapters;

import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;

public class DeviceThemeAdapter extends PagerAdapter {

    private final TypedArray mItems;
    private final BaseActivity mActivity;

    public DeviceThemeAdapter(BaseActivity activity, TypedArray items) {
        mActivity = activity;
        mItems = items;
    }

    @Override
    public int getCount() {
        // The page count is the number of entries in the typed array.
        return mItems.length();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        // The layout is inflated without attaching, then added by hand; a position with no
        // resource falls back to the face_4g_1 drawable.
        ViewGroup layout = (ViewGroup) LayoutInflater.from(mActivity).inflate(R.layout.list_item_theme, container, false);
        ((ImageView) layout.findViewById(R.id.daImg)).setImageResource(mItems.getResourceId(position, R.drawable.face_4g_1));
        container.addView(layout);

        return layout;

    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

}
