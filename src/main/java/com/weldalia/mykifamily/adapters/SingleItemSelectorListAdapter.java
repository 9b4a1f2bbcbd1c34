/*
 * Shows a list of strings where at most one can be selected, with the selected row drawn in theme
 * colours. Two looks exist: icon mode sets each row's icon and a selected background, and radio
 * mode, used when the icon resource is zero or less, only toggles the icon's selected state.
 * Selection changes through setSelectedItem, which calls the listener and refreshes the list only
 * when the index really changes.
 */
package com.weldalia.mykifamily.adapters;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;

public class SingleItemSelectorListAdapter extends RecyclerView.Adapter<SingleItemSelectorListAdapter.WiFiListItemHolder> {

    private final BaseActivity mActivity;

    private final String[] wifiList;

    /**
     * -1 means no row is selected.
     */
    private int selectedItem = -1;
    private int itemIcon = R.drawable.map_button_wifi_pin;
    private OnSingleListItemSelected onSingleListItemSelected;

    /**
     * Set only by setItemIcon; true when the icon id given is zero or less.
     */
    private boolean radioMode = false;

    /**
     * Theme colours resolved once in the constructor; their data fields are used as colour ints
     * when binding.
     */
    TypedValue mainTextColour = new TypedValue();
    TypedValue selectedTextColour = new TypedValue();
    TypedValue selectedBackgroundColour = new TypedValue();

    public SingleItemSelectorListAdapter(BaseActivity target, String[] list) {

        mActivity = target;

        mActivity.getTheme().resolveAttribute(R.attr.secondaryTextColour, mainTextColour, true);
        mActivity.getTheme().resolveAttribute(R.attr.bottomNavigationIconColourActive, selectedTextColour, true);
        mActivity.getTheme().resolveAttribute(R.attr.genericListItemSelectedBackgroundColour, selectedBackgroundColour, true);

        wifiList = list;

    }

    @Override
    public WiFiListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.single_item_selector_list_item, parent, false);

        return new WiFiListItemHolder(v);

    }

    @Override
    public void onBindViewHolder(WiFiListItemHolder holder, int position) {

        holder.mTitle.setText(wifiList[position]);
        // The divider is hidden on every row.
        holder.divider.setVisibility(View.GONE);

        // 1 when this row is the selected one, otherwise 0.
        int selected = getSelectedItem() == position ? 1 : 0;

        holder.mTitle.setTextColor((selected == 1 ? selectedTextColour : mainTextColour).data);

        // In radio mode the background is never set here, and the icon keeps whatever image the
        // layout gives it.
        if(!radioMode) {

            holder.mIcon.setVisibility(View.VISIBLE);
            holder.mIcon.setImageResource(getItemIcon());
            holder.mView.setBackgroundColor(selected == 1 ? selectedBackgroundColour.data : 0);

        }

        else
            holder.mIcon.setSelected(selected == 1);

        // Both modes tint the icon with the same colour as the title.
        holder.mIcon.setColorFilter((selected == 1 ? selectedTextColour : mainTextColour).data);

        holder.mView.setOnClickListener(view -> {

            setSelectedItem(position);

        });

    }

    @Override
    public int getItemCount() {
        return wifiList.length;
    }

    public int getSelectedItem() {

        return selectedItem;

    }

    /**
     * Setting the index already selected does nothing, and the listener does not hear about it;
     * any other index, including one set from code, calls the listener and then refreshes.
     */
    public void setSelectedItem(int i) {

        boolean changed = !(this.selectedItem == i);

        selectedItem    = i;

        if(changed) {

            if(onSingleListItemSelected != null)
                onSingleListItemSelected.itemSelected(selectedItem);

            notifyDataSetChanged();

        }

    }

    public int getItemIcon() {

        return itemIcon;

    }

    /**
     * The new icon is not shown until the rows are next bound, since this does not refresh the
     * list.
     */
    public void setItemIcon(int i) {

        itemIcon    = i;
        radioMode   = i <= 0;

    }

    /**
     * Returns this so it can be chained onto the constructor.
     */
    public SingleItemSelectorListAdapter setOnSingleListItemSelected(OnSingleListItemSelected l) {

        onSingleListItemSelected    = l;
        return this;

    }

    public static class WiFiListItemHolder extends RecyclerView.ViewHolder {

        View mView;
        ImageView mIcon;
        TextView mTitle;
        View divider;

        public WiFiListItemHolder(View v) {

            super(v);

            mView   = v;
            mIcon   = v.findViewById(R.id.wifiIcon);
            mTitle  = mView.findViewById(R.id.wifiName);
            divider = mView.findViewById(R.id.divider);

        }

    }

    /**
     * Receives the newly selected row index.
     */
    public interface OnSingleListItemSelected {

        void itemSelected(int index);

    }

}
