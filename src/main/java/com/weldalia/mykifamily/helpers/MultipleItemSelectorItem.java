/*
 * Holds one entry of a multiple-choice selector: a label, an on/off state, a hidden flag, a stored
 * position and a click listener kept for whoever renders the entry. The state changes through
 * setEnabled or through toggle, which flips it and reports the new value.
 */
package com.weldalia.mykifamily.helpers;

import android.widget.AdapterView;

public class MultipleItemSelectorItem {

    /**
     * These fields are package-private, so other classes in this package can read and write them
     * without the accessors.
     */
    boolean enabled;
    String label;
    boolean hidden = false;
    /**
     * Stays 0 until setPosition is called, because the constructor does not set it.
     */
    int position;

    private AdapterView.OnItemClickListener mOnToggledListener;
    public MultipleItemSelectorItem(String aLabel, boolean isEnabled, AdapterView.OnItemClickListener listener) {
        setEnabled(isEnabled);
        setLabel(aLabel);
        setOnToggledListener(listener);
    }
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean checked) {
        this.enabled = checked;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public AdapterView.OnItemClickListener getOnToggledListener() {
        return mOnToggledListener;
    }

    public void setOnToggledListener(AdapterView.OnItemClickListener onToggledListener) {
        this.mOnToggledListener = onToggledListener;
    }

    /**
     * Returns this so that hiding can be chained onto construction.
     */
    public MultipleItemSelectorItem setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean toggle() {
        enabled = !enabled;
        return enabled;
    }

    public void setPosition(int aPos) {
        position = aPos;
    }
    public int getPosition() {
        return position;
    }
}
