/*
 * Shows a grid of drawable images chosen from a key-to-drawable map and keeps one selected. A tap
 * moves the highlight and writes the chosen image's key into the given GenericListItem as its int
 * value. The entries are held in a SparseIntArray, so adapter positions follow ascending key
 * order.
 */
package com.weldalia.mykifamily.adapters;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.helpers.SquareGridViewItem;
import com.weldalia.mykifamily.utils.Utils;

import java.util.Map;

public class SimpleImageAdapter extends RecyclerView.Adapter<SimpleImageAdapter.SimpleImageItemHolder> {

    /**
     * Position i holds the i-th smallest key; valueAt gives the drawable and keyAt the value
     * stored on selection.
     */
    private final SparseIntArray contents = new SparseIntArray();
    private final GenericListItem mItem;

    /**
     * A position in key order, not a key. For input {5: a, 2: b}, position 0 is key 2 and position
     * 1 is key 5.
     */
    private int selected;

    public SimpleImageAdapter(Map<Integer, Integer> input, int s, GenericListItem item) {

        selected = s;

        contents.clear();

        mItem = item;

        for(int key : input.keySet()) {

            Integer value = input.get(key);

            // Entries with a null drawable are skipped and do not take a position.
            if(value != null)
                contents.append(key, value);

        }

    }

    @Override
    public SimpleImageAdapter.SimpleImageItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.simple_image_item, parent, false);

        return new SimpleImageAdapter.SimpleImageItemHolder(v);

    }

    @Override
    public void onBindViewHolder(SimpleImageItemHolder holder, final int position) {

        // The highlight drawable marks the selected position; 0 removes any background left on a
        // recycled holder.
        holder.view.setBackgroundResource(selected == position ? R.drawable.rect_primary_colour : 0);
        holder.view.setImageResource(contents.valueAt(position));

        // A positive image size overrides the layout's square size on every bind; zero or less
        // keeps the layout's own size.
        if(mItem.getImageSize() > 0) {

            holder.view.getLayoutParams().width     = mItem.getImageSize();
            holder.view.getLayoutParams().height    = mItem.getImageSize();

            holder.view.requestLayout();

        }

        holder.view.setOnClickListener(v -> {

            // Reads the position at tap time rather than the one captured at bind, and ignores
            // taps on a holder that has left the adapter.
            int pos = holder.getAdapterPosition();

            if(pos == RecyclerView.NO_POSITION)
                return;

            selected = pos;

            // Tapping position 1 in the example above stores key 5.
            mItem.setValueInt(contents.keyAt(selected));

            Utils.logData("!!!VALUE IS NOW " + mItem.getValueInt());

            // A full refresh is needed so the old selection loses its highlight as well.
            notifyDataSetChanged();

        });

    }

    @Override
    public int getItemCount() {

        return contents.size();

    }

    public static class SimpleImageItemHolder extends RecyclerView.ViewHolder {

        public SquareGridViewItem view;

        public SimpleImageItemHolder(View v) {

            super(v);

            view = (SquareGridViewItem) v;

        }

    }

}
