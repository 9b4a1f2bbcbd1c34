/*
 * Reuses SimpleImageAdapter's data map, selected item and container unchanged, and only swaps the
 * row layout: each view holder is a SimpleImageItemHolder built from the audio_profile_item
 * layout, inflated without attaching it to the parent.
 */
package com.weldalia.mykifamily.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.helpers.GenericListItem;

import java.util.Map;

public class AudioProfileAdapter extends SimpleImageAdapter {

    public AudioProfileAdapter(Map<Integer, Integer> dataSet, int selectedItem, GenericListItem container) {
        super(dataSet, selectedItem, container);
    }

    @Override
    public SimpleImageItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SimpleImageItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_profile_item, parent, false));
    }

}
