/*
 * Shows four fixed tab-like buttons, location, history, safe zones and all devices, and keeps one
 * of them selected. The order is set in the constructor and is the order shown. Tapping a button
 * that is not already selected moves the selection, refreshes the row and tells MainActivity both
 * the new and the previous type. Setting the type from code changes only the highlight and does
 * not call the activity.
 */
package com.weldalia.mykifamily.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.Constants.topButtonTypes;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class TopButtonsAdapter extends RecyclerView.Adapter<TopButtonsAdapter.TopButtonsItemHolder> {

    private final List<topButtonTypes> contents = new ArrayList<>();

    /**
     * Starts on LOCATION, so the first button is selected before any tap.
     */
    private topButtonTypes currentType = topButtonTypes.LOCATION;

    private final MainActivity mainActivity;

    public TopButtonsAdapter(MainActivity activity) {

        contents.add(topButtonTypes.LOCATION);
        contents.add(topButtonTypes.HISTORY);
        contents.add(topButtonTypes.SAFE_ZONES);
        contents.add(topButtonTypes.ALL_DEVICES);

        mainActivity = activity;

    }

    @Override
    public TopButtonsAdapter.TopButtonsItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.top_button_item, parent, false);

        return new TopButtonsAdapter.TopButtonsItemHolder(v);

    }

    @Override
    public void onBindViewHolder(TopButtonsItemHolder holder, int position) {

        // Sets the icon and label for the button type at this position.
        switch (contents.get(position)) {

            case LOCATION:

                holder.icon.setImageResource(R.drawable.top_button_location);
                holder.text.setText(R.string.label_location);
                break;

            case HISTORY:

                holder.icon.setImageResource(R.drawable.top_button_history);
                holder.text.setText(R.string.label_history);
                break;

            case SAFE_ZONES:

                holder.icon.setImageResource(R.drawable.top_button_safe_zones);
                holder.text.setText(R.string.label_safe_zones);
                break;

            case ALL_DEVICES:

                holder.icon.setImageResource(R.drawable.top_button_all_devices);
                holder.text.setText(R.string.label_see_all);
                break;

        }

        // Lower-cases the label using the device's default locale.
        holder.text.setText(holder.text.getText().toString().toLowerCase());

        holder.view.setSelected(currentType == contents.get(position));

        holder.view.setOnClickListener(v -> {

            // A tap on the button that is already selected is ignored.
            if(contents.get(position) == currentType)
                return;

            // Saved before currentType is overwritten so the activity can be given the previous
            // type.
            topButtonTypes currentTypeTemp = currentType;
            currentType = contents.get(position);

            // Redraws first so the new highlight is already in place when the activity handles the
            // press.
            notifyDataSetChanged();

            mainActivity.topButtonPressed(contents.get(position), currentTypeTemp);

        });

    }

    @Override
    public int getItemCount() {

        return contents.size();

    }

    public topButtonTypes getSelectedType() {

        return currentType;

    }

    /**
     * Moves only the highlight; MainActivity is not told.
     */
    public void setSelectedType(topButtonTypes type) {

        currentType = type;
        notifyDataSetChanged();

    }

    /**
     * Returns -1 if the type is not one of the four buttons.
     */
    public int getSelectedTypePosition() {

        return contents.indexOf(currentType);

    }

    public static class TopButtonsItemHolder extends RecyclerView.ViewHolder {

        public View view;
        public ImageView icon;
        public TextView text;

        public TopButtonsItemHolder(View v) {

            super(v);

            view    = v;
            icon    = v.findViewById(R.id.tbIcon);
            text    = v.findViewById(R.id.tbText);

        }

    }

}
