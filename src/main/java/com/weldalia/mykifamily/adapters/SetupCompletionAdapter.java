/*
 * Lists the setup completion steps of one device, marking the finished ones with a check icon and
 * dimmed text. The step names and completion flags are read once in the constructor and kept in
 * two parallel arrays, so later changes to the device are not shown until a new adapter is built.
 * A tap reports the step's index to the given callback.
 */
package com.weldalia.mykifamily.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;

import java.util.Arrays;

public class SetupCompletionAdapter extends RecyclerView.Adapter<SetupCompletionAdapter.SetupCompletionItemHolder> {

    /**
     * Display names; index i matches completed[i] and the i-th entry of the device's
     * setupCompletionSteps().
     */
    private final String[] items;
    private final boolean[] completed;

    private final OnSetupCompletionStageSelected onSetupCompletionStageSelected;

    public SetupCompletionAdapter(Context context, String id, OnSetupCompletionStageSelected onSetupCompletionStageSelected) {

        // The device is looked up by id only here; the adapter keeps no reference to it.
        GenericMyKiDevice device = Utils.getDevice(id);

        this.onSetupCompletionStageSelected = onSetupCompletionStageSelected;

        String[] tempItems = device.setupCompletionSteps();

        items = new String[tempItems.length];
        completed = new boolean[tempItems.length];

        Arrays.fill(completed, false);

        for (int i = 0; i< tempItems.length; i++) {

            items[i] = device.getSetupCompletionStepName(context, tempItems[i]);
            completed[i] = device.isSetupStepCompleted(tempItems[i]);

        }

    }

    @Override
    public SetupCompletionItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_setup_completion, parent, false);

        return new SetupCompletionItemHolder(v);

    }

    @Override
    public void onBindViewHolder(SetupCompletionItemHolder holder, int position) {

        holder.label.setText(items[position]);

        // Both branches set the icon and alpha, because a recycled holder may still show the other
        // state.
        if(completed[position]) {

            holder.completed.setVisibility(View.VISIBLE);
            holder.label.setAlpha(.5f);

        }

        else {

            // INVISIBLE, not GONE, so the label keeps its place whether or not the check icon is
            // shown.
            holder.completed.setVisibility(View.INVISIBLE);
            holder.label.setAlpha(1f);

        }


        holder.mView.setOnClickListener(v -> {

            // The callback is optional; without one, taps do nothing.
            if(onSetupCompletionStageSelected != null)
                onSetupCompletionStageSelected.onStageSelected(position);

        });

    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    public static class SetupCompletionItemHolder extends RecyclerView.ViewHolder {

        View mView;
        TextView label;
        ImageView completed;

        public SetupCompletionItemHolder(View v) {

            super(v);

            mView       = v;

            label       = v.findViewById(R.id.label);
            completed   = v.findViewById(R.id.completed);

        }

    }

    /**
     * Receives the index of the tapped step in setupCompletionSteps() order.
     */
    public interface OnSetupCompletionStageSelected {

        void onStageSelected(int index);

    }

}
