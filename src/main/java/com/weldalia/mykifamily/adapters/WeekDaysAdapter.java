/*
 * Shows a row of day labels that can be toggled on and off, and converts that state to and from a
 * "1"/"0" string with one character per day. The labels come from one comma-separated string
 * resource, so their count sets the mask length. Taps only change the in-memory flags; callers
 * read them with getEnabledItemsAsStringMask.
 */
package com.weldalia.mykifamily.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;

public class WeekDaysAdapter extends RecyclerView.Adapter<WeekDaysAdapter.WeekDayItemHolder> {

    private final String[] items;
    private final boolean[] selected;

    public WeekDaysAdapter(BaseActivity target, int labelRes) {

        // For a resource with seven comma-separated names there are seven items, and masks are
        // seven characters long.
        items = target.getResources().getString(labelRes).split(",");
        selected = new boolean[items.length];

        for (int i=0; i<items.length; i++)
            selected[i] = false;

    }

    @Override
    public WeekDaysAdapter.WeekDayItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_week_day, parent, false);

        return new WeekDaysAdapter.WeekDayItemHolder(v);

    }

    /**
     * The mask must be at least as long as the item list or substring throws; extra characters are
     * ignored and any character other than '1' clears that day. For seven days, "1000001" selects
     * the first and last. The list is not refreshed here.
     */
    public void setEnabledItemsFromStringMask(String inputMask) {

        for(int i=0; i<selected.length; i++)
            selected[i] = "1".equals(inputMask.substring(i, i + 1));

    }

    public String getEnabledItemsAsStringMask() {

        StringBuilder sb = new StringBuilder();

        // Written in the same order as the labels, so the result can be passed back to
        // setEnabledItemsFromStringMask.
        for (boolean aSelected : selected) sb.append(aSelected ? "1" : "0");

        return sb.toString();

    }

    @Override
    public void onBindViewHolder(WeekDaysAdapter.WeekDayItemHolder holder, int position) {

        holder.mView.setText(items[position]);

        // 0 removes the selected background from a recycled view.
        holder.mView.setBackgroundResource(selected[position] ? R.drawable.list_item_week_day_selected : 0);
        holder.mView.setSelected(selected[position]);

        holder.mView.setOnClickListener(v -> {

            // Flips the day captured at bind time and redraws all rows.
            selected[position] = !selected[position];

            notifyDataSetChanged();

        });

    }

    @Override
    public int getItemCount() {

        return items.length;

    }

    public static class WeekDayItemHolder extends RecyclerView.ViewHolder {

        public TextView mView;

        public WeekDayItemHolder(View v) {

            super(v);

            mView = (TextView) v;

        }

    }

}
