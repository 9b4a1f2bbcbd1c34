/*
 * Backs a list of labelled on/off switches, one row per MultipleItemSelectorItem, and keeps each
 * item's enabled flag in step with its switch. Tapping a row or its switch updates the item and
 * calls the item's own listener, if one is set. Items marked hidden get an empty placeholder view
 * instead of a row. toString turns the current enabled flags into a "1"/"0" string in list order.
 */
package com.weldalia.mykifamily.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.helpers.MultipleItemSelectorItem;
import com.github.angads25.toggle.widget.LabeledSwitch;

import java.util.List;

public class MultipleItemSelectorAdapter extends ArrayAdapter<MultipleItemSelectorItem> {

    /**
     * The same list handed to the superclass; rows read from it directly, and switch changes write
     * back into its items.
     */
    List<MultipleItemSelectorItem> settings;

    Context mContext;

    public MultipleItemSelectorAdapter (Context c, int resourceId, List<MultipleItemSelectorItem> s) {

        super(c, resourceId, s);

        mContext = c;

        settings = s;

    }

    /**
     * Inflates a fresh row on every call; convertView is not reused. If the inflater service is
     * unavailable, this returns null.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = null;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(inflater != null) {

            MultipleItemSelectorItem item = settings.get(position);

            // Stores the row index on the item so the item knows its own position; it is passed as
            // the id argument of the toggle callback below.
            item.setPosition(position);

            if (item.isHidden())
                v = new View(mContext);

            else {

                v = inflater.inflate(R.layout.multi_item_selector_list_item, parent, false);

            }

            if(!item.isHidden()) {

                v.setTag(position);

                ((TextView) v.findViewById(R.id.label)).setText(item.getLabel());

                ((LabeledSwitch) v.findViewById(R.id.enabled)).setOn(item.isEnabled());

                // Effectively final copy of the row view, so the lambdas below can capture it.
                View finalV = v;

                ((LabeledSwitch) v.findViewById(R.id.enabled)).setOnToggledListener((toggleableView, isOn) -> {

                    item.setEnabled(isOn);
                    if (item.getOnToggledListener() != null)
                        item.getOnToggledListener().onItemClick(null, finalV, position, item.getPosition());

                });

                // A tap anywhere on the row is sent to the switch, so the toggle listener above is
                // the one path that changes the item.
                v.setOnClickListener(view -> {

                    ((LabeledSwitch)finalV.findViewById(R.id.enabled)).performClick();

                });

                v.setVisibility(item.isHidden() ? View.GONE : View.VISIBLE);

            }

        }

        return v;

    }

    @Override
    public String toString() {

        // One character per item in list order, hidden items included: for enabled, disabled,
        // enabled the result is "101".
        StringBuilder sb = new StringBuilder();

        for(MultipleItemSelectorItem setting : settings)
            sb.append(setting.isEnabled() ? "1" : "0");

        return sb.toString();

    }

}
