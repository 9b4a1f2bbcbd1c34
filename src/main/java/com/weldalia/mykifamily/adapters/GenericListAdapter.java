/*
 * Renders a settings-style RecyclerView from GenericListItem objects, choosing a row layout from
 * each item's type and whether it has a subtitle. Rows can hold toggles, editable text, sliders,
 * ring-mode volume, alarm weekdays, pending-contact approve and reject buttons, or audio profiles.
 * User actions are written back into the item first and then passed to the owning BaseActivity
 * through its settingsItem callbacks. The layout resource id doubles as the view type, so
 * onCreateViewHolder inflates it directly. Deletion goes through an undo Snackbar, and an
 * ItemDeletedListener hears when a row is removed, restored, or finally deleted.
 */
package com.weldalia.mykifamily.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.utils.Utils;
import com.github.angads25.toggle.widget.LabeledSwitch;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GenericListAdapter extends RecyclerView.Adapter<GenericListAdapter.GenericListItemHolder> {

    /**
     * Calls arrive in order: itemWillBeDeleted as the row leaves the list, then itemUnDeleted if
     * UNDO is tapped, or itemDeleted once the Snackbar is dismissed any other listed way.
     */
    public interface ItemDeletedListener {
        void itemWillBeDeleted(GenericListAdapter adapter, GenericListItem deletedItem);
        void itemUnDeleted(GenericListAdapter adapter, GenericListItem restoredItem);

        void itemDeleted(GenericListAdapter adapter, GenericListItem deletedItem);

    }

    /**
     * Looks up every view that any of the row layouts may contain; ids missing from the inflated
     * layout stay null, and onBindViewHolder tests for null to decide which parts of a row to
     * bind.
     */
    public static class GenericListItemHolder extends RecyclerView.ViewHolder {
        public View mView;

        public ImageView icon;
        public ImageView subIcon;
        public TextView title;
        public TextView subTitle;
        public View divider;
        public LabeledSwitch toggle;
        public TextView toggleLabel;
        public EditText editable;
        /**
         * Last submitted text of the editable field; a focus loss compares the current trimmed
         * text against it to decide whether to submit again.
         */
        public String originalText = "";
        /**
         * Kept on the holder so the next bind can detach it before attaching a watcher for the new
         * item.
         */
        public TextWatcher textWatcher;
        public ImageView colour;
        public SeekBar seekBar;
        public TextView seekBarValue;
        public TextView ringToneValue;

        public TextView iconBackupText;
        public View backupTextBackground;
        public RecyclerView apList;
        public ImageView approve;
        public ImageView reject;
        public TextView valueBadge;

        /**
         * Seven day labels, indexed 0 to 6 to match the item's binary values and labels arrays in
         * the ALARM case.
         */
        public TextView[] weekDays;

        public GenericListItemHolder(View v) {
            super(v);

            this.mView = v;
            icon = mView.findViewById(R.id.icon);
            subIcon = mView.findViewById(R.id.subIcon);
            title = mView.findViewById(R.id.title);
            subTitle = mView.findViewById(R.id.subtitle);
            divider = mView.findViewById(R.id.divider);
            toggle = mView.findViewById(R.id.toggle);
            toggleLabel = mView.findViewById(R.id.toggleLabel);
            editable = mView.findViewById(R.id.editable);
            colour = mView.findViewById(R.id.colour);
            seekBar = mView.findViewById(R.id.seekBar);
            seekBarValue = mView.findViewById(R.id.seekBarValue);
            ringToneValue = mView.findViewById(R.id.ringToneValue);
            iconBackupText = mView.findViewById(R.id.iconBackupText);
            backupTextBackground = mView.findViewById(R.id.backupTextBackground);
            apList = mView.findViewById(R.id.apList);
            approve = mView.findViewById(R.id.approve);
            reject = mView.findViewById(R.id.reject);
            valueBadge = mView.findViewById(R.id.badge);
            weekDays = new TextView[7];
            weekDays[0] = mView.findViewById(R.id.weekDay_0);
            weekDays[1] = mView.findViewById(R.id.weekDay_1);
            weekDays[2] = mView.findViewById(R.id.weekDay_2);
            weekDays[3] = mView.findViewById(R.id.weekDay_3);
            weekDays[4] = mView.findViewById(R.id.weekDay_4);
            weekDays[5] = mView.findViewById(R.id.weekDay_5);
            weekDays[6] = mView.findViewById(R.id.weekDay_6);


        }
    }

    /**
     * Backing list whose indexes are the adapter positions; the add methods change it without
     * notifying the RecyclerView.
     */
    List<GenericListItem> items;
    private final BaseActivity mActivity;
    private AdapterType adapterType = AdapterType.GENERIC_LIST;
    private boolean hideSeparator = false;
    /**
     * Layouts used for TEXT_WITH_ICON and for every type without its own case; the setters replace
     * them and only affect rows bound afterwards.
     */
    private int itemLayoutNoSubTitle = R.layout.list_item_generic_no_sub_title;
    private int itemLayout = R.layout.list_item_generic;
    /**
     * Format string for the deletion Snackbar, filled with the deleted item's title; it must be
     * set before deleteItemUndoable is called.
     */
    private int itemDeletedStringResource, cannotDeleteStringResource;
    private ItemDeletedListener itemDeletedListener;

    /**
     * Theme colours resolved once in the constructor. The data field holds the colour int:
     * subtitles and unselected weekdays use normalColour, selected weekdays use selectedColour,
     * and titles without a colour of their own use mainTextColour.
     */
    TypedValue normalColour = new TypedValue();
    TypedValue selectedColour = new TypedValue();
    TypedValue mainTextColour = new TypedValue();


    public GenericListAdapter(BaseActivity activity) {
        mActivity = activity;
        items = new ArrayList<>();

        activity.getTheme().resolveAttribute(R.attr.mainTextColour, mainTextColour, true);
        activity.getTheme().resolveAttribute(R.attr.genericListItemSubTitleColour, normalColour, true);
        activity.getTheme().resolveAttribute(R.attr.bottomNavigationIconColourActive, selectedColour, true);
    }

    /**
     * Returns the application context, not the activity itself.
     */
    public Context getContext() {
        return mActivity.getApplicationContext();
    }

    @Override
    public GenericListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The viewType is a layout id produced by getItemViewType. It is not attached to the
        // parent because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent,false);
        return new GenericListItemHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        GenericListItem item = items.get(position);
        item.setAdapterPosition(position);
        switch (item.getType()) {
            case TOGGLE_BUTTON:
                return item.getSubtitle().length() > 0? R.layout.list_item_toggle:R.layout.list_item_toggle_no_sub_title;
            case TOGGLE_BUTTON_NO_ICON:
                return item.getSubtitle().length() > 0? R.layout.list_item_toggle_no_icon:R.layout.list_item_toggle_no_icon_no_sub_title;
            case TEXT_NO_ICON:
                return item.getSubtitle().length() > 0? R.layout.list_item_generic_no_icon:R.layout.list_item_generic_no_icon_no_sub_title;
            case TEXT_EDITABLE:
                return R.layout.list_item_generic_editable;
            case SAFE_ZONE:
                return R.layout.popup_safe_zone_item;
            case AUDIO_PROFILE:
                return R.layout.list_item_audio_profile;
            case RING_MODE:
                return R.layout.list_item_ring_mode;
            case CONTACT:
                return item.getSubtitle().length() > 0? R.layout.list_item_contact:R.layout.list_item_contact_no_sub_title;
            case CONTACT_PENDING:
                return R.layout.list_item_contact_pending;
            case SLIDER:
                return R.layout.list_item_slider;
            case ALARM:
                return R.layout.list_item_alarm;
            case CHOOSE_DEVICE:
                return R.layout.list_item_choose_device_to_add;
            case GENERIC_WITH_SUB_ICON:
                return R.layout.list_item_generic_sub_icon;
            // default sits directly above TEXT_WITH_ICON, so any type without a case here shares
            // the itemLayout or itemLayoutNoSubTitle choice.
            default:
            case TEXT_WITH_ICON:
                return item.getSubtitle().length() > 0? itemLayout:itemLayoutNoSubTitle;
        }
    }

    @Override
    public void onBindViewHolder(GenericListItemHolder holder, int position) {
        GenericListItem item = items.get(position);
        // With 5 items, position 4 gives false, so the last row never shows a divider.
        boolean hasNextItem = position < (getItemCount() - 1);

        if (holder.title != null) {
            holder.title.setText(item.getTitle());

            // A colour of 0 means the item sets none, so the theme colour is restored; otherwise a
            // recycled row would keep the previous item's colour.
            if (item.getTitleTextColour() != 0)
                holder.title.setTextColor(item.getTitleTextColour());
            else
                holder.title.setTextColor(mainTextColour.data);
        }

        if (holder.subTitle != null) {
            holder.subTitle.setText(item.getSubtitle());

            if (item.getSubTitleTextColour() != 0)
                holder.subTitle.setTextColor(item.getSubTitleTextColour());
            else
                holder.subTitle.setTextColor(normalColour.data);
        }

        if (holder.editable != null) {
            // The old watcher is removed before setText below; otherwise setting this item's text
            // would write it into the previous item's title.
            if (holder.textWatcher != null)
                holder.editable.removeTextChangedListener(holder.textWatcher);
            // A positive max length installs a LengthFilter. An empty array clears any filter left
            // on the recycled view by an earlier item.
            if (item.getEditableMaxLength() > 0)
                holder.editable.setFilters(new InputFilter[] {new InputFilter.LengthFilter(item.getEditableMaxLength())});
            else
                holder.editable.setFilters(new InputFilter[0]);

            // This runs before the new watcher is attached, so binding does not itself fire
            // afterTextChanged.
            holder.editable.setText(item.getTitle());
            holder.originalText = item.getTitle();
            holder.editable.setInputType(item.getEditableTextType());
            holder.editable.setImeOptions(item.getEditableImeAction());
            holder.editable.setHint(item.getSubtitle());
            // Stores the trimmed text as originalText before clearing focus, so the focus listener
            // below finds no change and does not submit a second time. The item, adapter, action
            // id and field then go to the activity. Returning false leaves the default IME
            // handling in place.
            holder.editable.setOnEditorActionListener((v, i, keyEvent) -> {
                EditText editText = (EditText) v;
                holder.originalText = holder.editable.getText().toString().trim();
                v.clearFocus();
                mActivity.settingsItemEditableActionTriggered(item, this, i, editText);
                return false;
            });
            // The watcher from the previous bind is removed above, so only this item's watcher
            // writes into its title.
            holder.textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    item.setTitle(editable.toString());
                }
            };
            holder.editable.addTextChangedListener(holder.textWatcher);
            // Losing focus with a changed value submits it like the IME action
            holder.editable.setOnFocusChangeListener((view, b) -> {
                // Calling onEditorAction routes into the editor-action listener above, which
                // resets originalText before its own clearFocus, so the nested focus loss does not
                // loop.
                if (!b && !holder.editable.getText().toString().trim().equals(holder.originalText)) {
                    ((EditText) view).onEditorAction(item.getEditableImeAction());
                }
            });
            // Gives the item a reference to its current input field.
            item.setEditableInput(holder.editable);
            // Editable items show the input field in place of the static title, so the editable
            // layout must also contain a title view.
            if (item.isEditable()) {
                holder.editable.setVisibility(View.VISIBLE);
                holder.editable.setText(item.getTitle());
                holder.title.setVisibility(View.GONE);
            }
        } else if (item.isTitleSelectable()) {
            holder.title.setTextIsSelectable(true);
            holder.title.setSelectAllOnFocus(true);
        }


        if (holder.icon != null) {
            // The icon source is chosen in order: bitmap first, then a resource id above 0, and
            // otherwise the icon is hidden.
            if (item.getBitmap() != null) {
                holder.icon.setImageBitmap(item.getBitmap());
                holder.icon.setVisibility(View.VISIBLE);
            } else if (item.getIcon() > 0) {
                holder.icon.setImageResource(item.getIcon());
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setVisibility(View.GONE);

            }

            if (item.isIconRounded())
                Utils.roundThisView(holder.icon);

            // A tint of 0 means no tint.
            if (item.getIconTint() != 0)
                holder.icon.getDrawable().setTint(item.getIconTint());

            // A padding of 0 or more is applied equally on all four sides. A negative value keeps
            // the layout's own padding.
            if (item.getIconPadding() >= 0)
                holder.icon.setPadding(item.getIconPadding(), item.getIconPadding(), item.getIconPadding(), item.getIconPadding());
        }

        if (holder.subIcon != null)
            holder.subIcon.setImageResource(item.getSubIcon());

        if (holder.iconBackupText != null) {
            // The backup text and its background are shown together when the text is non-empty and
            // hidden together otherwise.
            if (item.getBackupIconText().length() > 0) {
                holder.iconBackupText.setText(item.getBackupIconText());
                holder.iconBackupText.setVisibility(View.VISIBLE);
                holder.backupTextBackground.setVisibility(View.VISIBLE);
            } else {
                holder.iconBackupText.setVisibility(View.GONE);
                holder.backupTextBackground.setVisibility(View.GONE);
            }

            if (item.getBackupTextBackgroundColour() != 0)
                holder.backupTextBackground.setBackgroundColor(item.getBackupTextBackgroundColour());

            Utils.roundThisView(holder.backupTextBackground);
        }

        if (holder.toggle != null) {
            holder.toggle.setOn(item.isOn());
            // The new state is written into the item before the activity is told, so the activity
            // reads the switched value.
            holder.toggle.setOnToggledListener((toggleableView, isOn) -> {
                item.setOn(isOn);
                mActivity.settingsItemToggled(item, this);
            });
        }

        if (holder.valueBadge != null) {
            // The badge shows only for value-badge items with a positive value. For example, 7
            // shows "7", and 150 shows "99+".
            holder.valueBadge.setVisibility(item.isValueBadge() && item.getValueInt() > 0? View.VISIBLE:View.GONE);
            holder.valueBadge.setText(item.getValueInt() > 99? "99+":String.format(Locale.ENGLISH, "%d", item.getValueInt()));
        }

        if (holder.divider != null) {
            holder.divider.setVisibility(hasNextItem && !hideSeparator? View.VISIBLE:View.GONE);
        }

        // Wires click targets and type-specific widgets for each item type.
        switch (item.getType()) {
            case TOGGLE_BUTTON:
                // There is no break here, so TOGGLE_BUTTON falls through and shares the
                // clickHolder listener with TOGGLE_BUTTON_NO_ICON.
                holder.icon.setVisibility(item.getIcon() > 0 || item.getBitmap() != null? View.VISIBLE:View.GONE);
            case TOGGLE_BUTTON_NO_ICON:
                // Only the clickHolder area activates the item, so taps on the switch itself go to
                // the toggle listener.
                holder.mView.findViewById(R.id.clickHolder).setOnClickListener(v -> mActivity.settingsItemActivated(item, this));
                break;

            case SAFE_ZONE:
                holder.mView.setOnClickListener(v -> mActivity.settingsItemActivated(item, this));

                // The swatch is tinted with the icon tint and hidden when that tint is 0.
                holder.colour.setImageTintList(ColorStateList.valueOf(item.getIconTint()));
                holder.colour.setVisibility(item.getIconTint() == 0? View.GONE:View.VISIBLE);
                break;

            case AUDIO_PROFILE:
                // Each bind builds a new horizontal list and adapter from the item's images, with
                // valueInt passed as the selected index.
                holder.apList.setLayoutManager(new LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false));
                holder.apList.setAdapter(new AudioProfileAdapter(item.getImageList(), item.getValueInt(), item));
                break;

            case RING_MODE:
                // The max is set before the progress, so the volume is clamped to this item's range.
                if (item.getMaxVolume() > 0)
                    holder.seekBar.setMax(item.getMaxVolume());

                holder.seekBar.setProgress(item.getVolume());

                // valueInt indexes the ringtone names, so it must lie within that array; a value
                // of 2 shows the third name.
                holder.ringToneValue.setText(mActivity.getString(R.string.label_Ringtone__s, item.getStringValueList()[item.getValueInt()]));

                holder.ringToneValue.setOnClickListener(v -> mActivity.settingsItemActivated(item, this));

                holder.ringToneValue.setVisibility(item.isAudioHideRingtone()? View.GONE:View.VISIBLE);
                holder.toggle.setVisibility(item.canToggleVibration()? View.VISIBLE:View.GONE);
                holder.toggleLabel.setVisibility(item.canToggleVibration()? View.VISIBLE:View.GONE);

                // The volume is written on every progress change and again when the thumb is
                // released.
                holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                        item.setVolume(progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        item.setVolume(seekBar.getProgress());
                    }
                });
                break;

            case TEXT_EDITABLE:
                break;

            case CONTACT_PENDING:
                // Approve and reject both reuse the toggled callback, with the on flag set to true
                // for approve and false for reject.
                holder.approve.setOnClickListener(view -> {
                    item.setOn(true);
                    mActivity.settingsItemToggled(item, this);
                });
                holder.reject.setOnClickListener(view -> {
                    item.setOn(false);
                    mActivity.settingsItemToggled(item, this);
                });
                break;

            case SLIDER:
                holder.seekBar.setProgress(item.getValueInt());
                // Tints the slider's progress track with the light primary colour using multiply
                // blending.
                holder.seekBar.getProgressDrawable().setColorFilter(
                        new PorterDuffColorFilter(
                                mActivity.getResources().getColor(R.color.primaryColourLight),
                                PorterDuff.Mode.MULTIPLY
                        )
                );
                // The shown percentage is the value times the multiplier, cut toward zero. For
                // example, a value of 7 with a multiplier of 12.5 gives 87.5, shown as "87%".
                if (item.isValuePercent()) {
                    int percent = (int) (item.getValueInt() * item.getValueMultiplierForPercent());
                    holder.seekBarValue.setText(String.format(Locale.ENGLISH, "%d%%", percent));
                } else
                    holder.seekBarValue.setText(String.format(Locale.ENGLISH, "%d", item.getValueInt()));

                holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                        // Writes the progress into the item and refreshes the label live, using
                        // the same percent rule as the bind above.
                        item.setValueInt(progress);
                        if (item.isValuePercent()) {
                            int percent = (int) (progress * item.getValueMultiplierForPercent());
                            holder.seekBarValue.setText(String.format(Locale.ENGLISH, "%d%%", percent));
                        } else
                            holder.seekBarValue.setText(String.format(Locale.ENGLISH, "%d", progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                break;

            case ALARM:
                boolean isOn;
                int whichDay;
                // A day is on when its binary value is "1"; it then gets the selected colour and a
                // dot drawn above its label. Any other value, including null, leaves the normal
                // colour and no dot. Both arrays must hold at least 7 entries.
                for (whichDay = 0; whichDay <= 6; whichDay ++) {
                    isOn = "1".equals(item.getStringBinaryValues()[whichDay]);
                    holder.weekDays[whichDay].setText(item.getStringBinaryValueLabels()[whichDay]);
                    holder.weekDays[whichDay].setTextColor(isOn? selectedColour.data:normalColour.data);
                    holder.weekDays[whichDay].setCompoundDrawablesWithIntrinsicBounds(
                            0,isOn? R.drawable.text_view_dot:0,0,0);
                }
                // Like the toggle rows, only the clickHolder area activates alarm items.
                holder.mView.findViewById(R.id.clickHolder).setOnClickListener(v -> mActivity.settingsItemActivated(item, this));
                break;

            default:
                // Every remaining type is activated by a tap anywhere on the row.
                holder.mView.setOnClickListener(v -> mActivity.settingsItemActivated(item, this));
        }

        // Disabled items are drawn at a quarter of full opacity.
        holder.mView.setAlpha(item.isEnabled()? 1F:0.25F);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Sets the item's back-reference to this adapter and returns the item for chaining; the caller
     * must notify the RecyclerView.
     */
    public GenericListItem addItem(GenericListItem item) {
        item.setAdapter(this);
        items.add(item);
        return item;
    }

    public void addItem(int index, GenericListItem item) {
        item.setAdapter(this);
        items.add(index, item);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the first item whose intent action matches, or null if none does. Items without an
     * intent are skipped, and action must not be null.
     */
    public GenericListItem findItem(String action) {
        for (GenericListItem i : items)
            if (i.getIntent() != null && action.equals(i.getIntent().getAction()))
                return i;

        return null;
    }

    /**
     * A missing int extra reads as Integer.MIN_VALUE, so such an item matches only a search for
     * that value.
     */
    public GenericListItem findItem(String action, String intValueExtraName, int intValueExtraValue) {
        for (GenericListItem i : items)
            if (i.getIntent() != null &&
                    action.equals(i.getIntent().getAction()) &&
                    i.getIntent().getIntExtra(intValueExtraName, Integer.MIN_VALUE) == intValueExtraValue)
                return i;

        return null;
    }

    /**
     * equals is called on the searched value, so it must be non-null; an item lacking the extra
     * compares against null and never matches.
     */
    public GenericListItem findItem(String action, String stringValueExtraName, String stringValueExtraValue) {
        for (GenericListItem i : items)
            if (i.getIntent() != null &&
                    action.equals(i.getIntent().getAction()) &&
                    stringValueExtraValue.equals(i.getIntent().getStringExtra(stringValueExtraName)))
                return i;

        return null;
    }

    public boolean toggleItem(String action) {
        return toggleItem(findItem(action));
    }

    /**
     * Flips the state, rebinds the row at its stored adapter position, and then tells the
     * activity. It returns the new state, or false when no item matched.
     */
    public boolean toggleItem(GenericListItem item) {
        if (item != null) {
            item.setOn(!item.isOn());
            notifyItemChanged(item.getAdapterPosition());
            mActivity.settingsItemToggled(item, this);
            return item.isOn();
        }

        return false;
    }

    /**
     * Returns null instead of throwing for an index outside the list.
     */
    public GenericListItem getItem(int i) {
        return (i >= 0 && i < items.size())? items.get(i):null;
    }

    public GenericListAdapter setItemLayoutNoSubTitle(int itemLayoutNoSubTitle) {
        this.itemLayoutNoSubTitle = itemLayoutNoSubTitle;
        return this;
    }

    public GenericListAdapter setItemLayout(int itemLayout) {
        this.itemLayout = itemLayout;
        return this;
    }

    /**
     * Takes effect only when rows are next bound; nothing is notified here.
     */
    public void setHideSeparator(boolean hideSeparator) {
        this.hideSeparator = hideSeparator;
    }

    public boolean isHideSeparator() {
        return hideSeparator;
    }

    public AdapterType getAdapterType() {
        return adapterType;
    }

    public GenericListAdapter setAdapterType(AdapterType adapterType) {
        this.adapterType = adapterType;
        return this;
    }

    /**
     * Sorts ascending by valueInt with a stable sort. Both branches give the same order; the
     * lambda covers platforms before N. The full refresh rebinds every row, which also re-records
     * each item's position.
     */
    public void sortItemsByIntValue() {
        if (items.size() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                Collections.sort(items, Comparator.comparingInt(GenericListItem::getValueInt));
            else
                Collections.sort(items, (i1, i2) -> Integer.compare(i1.getValueInt(), i2.getValueInt()));

            notifyDataSetChanged();
        }
    }

    /**
     * Case-insensitive title order; for example, "alarm" sorts before "Bedtime".
     */
    public void sortItemsByTitleIgnoreCase() {
        if (items.size() > 0) {
            Collections.sort(items, (i1, i2) -> i1.getTitle().compareToIgnoreCase(i2.getTitle()));
            notifyDataSetChanged();
        }
    }

    /**
     * An invalid position returns silently. A delete-forbidden item stays in the list, and its row
     * is rebound so it is drawn in place again.
     */
    public void deleteItemUndoable(final int position) {
        GenericListItem recentlyDeletedItem;
        try {
            recentlyDeletedItem = items.get(position);
        } catch (Exception e) {
            return;
        }

        if (recentlyDeletedItem.isDeleteForbidden()) {
            notifyItemChanged(position);
            return;
        }

        items.remove(position);

        // For example, with 5 items, deleting position 4 leaves size 4, which equals the position,
        // so this is true and row 3 is rebound to hide its now-final divider.
        boolean wasLastItem = (items.size() == position);

        notifyItemRemoved(position);

        if (wasLastItem && position > 0)
            notifyItemChanged(position - 1);

        if (itemDeletedListener != null)
            itemDeletedListener.itemWillBeDeleted(this, recentlyDeletedItem);

        Utils.logData("Item deleted at position " + position + ": " + recentlyDeletedItem.getTitle());

        // The Snackbar is attached to a fixed root view of the activity, and its message is
        // itemDeletedStringResource formatted with the deleted title.
        Snackbar.make(mActivity.findViewById(R.id.whoreActivityRootHolder), mActivity.getString(itemDeletedStringResource, recentlyDeletedItem.getTitle()), Snackbar.LENGTH_LONG)
                .setAction(R.string.label_UNDO, view -> {
                    // Reinserts the item at its old position and rebinds the previous row so its
                    // divider shows again; this relies on the list being unchanged since the
                    // delete.
                    items.add(position, recentlyDeletedItem);
                    notifyItemInserted(position);

                    if (wasLastItem && position > 0)
                        notifyItemChanged(position - 1);

                    if (itemDeletedListener != null)
                        itemDeletedListener.itemUnDeleted(this, recentlyDeletedItem);

                    Utils.logData("Item undeleted at position " + position);
                })
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        Utils.logData("Snack-bar hidden because " + event);

                        // Tapping UNDO dismisses with the action event, which is not in this list,
                        // so a restored item never gets itemDeleted. A consecutive dismissal means
                        // a newer Snackbar replaced this one, so deleting a second item finalises
                        // the first.
                        if ((event == DISMISS_EVENT_SWIPE || event == DISMISS_EVENT_TIMEOUT || event == DISMISS_EVENT_MANUAL || event == DISMISS_EVENT_CONSECUTIVE)
                                && itemDeletedListener != null)
                            itemDeletedListener.itemDeleted(GenericListAdapter.this, recentlyDeletedItem);
                    }
                })
                .show();
    }

    public GenericListAdapter setItemDeletedStringResource(int itemDeletedStringResource) {
        this.itemDeletedStringResource = itemDeletedStringResource;
        return this;
    }

    public GenericListAdapter setCannotDeleteStringResource(int cannotDeleteStringResource) {
        this.cannotDeleteStringResource = cannotDeleteStringResource;
        return this;
    }

    public GenericListAdapter setItemDeletedListener(ItemDeletedListener itemDeletedListener) {
        this.itemDeletedListener = itemDeletedListener;
        return this;
    }

    /**
     * Kept and returned by the adapter; the shown code does not branch on it.
     */
    public enum AdapterType {
        GENERIC_LIST,
        SAFE_ZONE_LIST
    }
}
