/*
 * Describes one row of a list: its text, icons, colours, values and the kind of control it shows,
 * which is chosen by ItemType. Every setter returns the same item, so a row can be built in one
 * chained expression such as new
 * GenericListItem().setTitle(t).setType(ItemType.SLIDER).setMaxVolume(7). The item also carries
 * its GenericListAdapter, its position in that adapter, an EditText and a seek bar listener, so
 * any code holding the item can reach them. Setters store values with no checks, and arrays and
 * maps are kept by reference.
 */
package com.weldalia.mykifamily.helpers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;

import com.weldalia.mykifamily.adapters.GenericListAdapter;

import java.util.Arrays;
import java.util.Map;

public class GenericListItem {
    /**
     * Title and subtitle start as empty strings, so reading them before any setter runs gives an
     * empty string rather than null.
     */
    private String title = "";
    private String subtitle = "";
    private String backupIconText = "";
    private int icon = 0;
    private int subIcon = 0;
    private int id = 0;
    private int valueInt = 0;
    private int maxVolume = 0;
    private int volume = 0;
    private int titleTextColour = 0;
    private int subTitleTextColour = 0;
    private int editableMaxLength = 0;
    private int iconTint = 0;
    /**
     * Starts at -1, unlike the other int fields that start at 0, so an explicit 0 passed to
     * setIconPadding differs from the default.
     */
    private int iconPadding = -1;
    private int backupTextBackgroundColour = 0;
    /**
     * Holds -1 until setAdapterPosition runs; nothing in this class updates it afterwards, so it
     * keeps whatever value was last set.
     */
    private int adapterPosition = -1;
    private int imageSize = 0;
    /**
     * A flag set through setEditable, separate from editableInput, which holds the EditText widget
     * itself once one is stored.
     */
    private boolean editable;
    private EditText editableInput;
    private Bitmap bitmap = null;
    private Intent intent = null;
    private boolean iconRounded = false;
    private boolean on = false;
    /**
     * Items start enabled and with vibration toggling allowed; every other boolean field here
     * starts false.
     */
    private boolean enabled = true;
    private boolean valueIsPercent = false;
    private boolean valueIsBadge = false;
    private boolean deleteForbidden = false;
    private boolean titleSelectable = false;
    private boolean audioHideRingtone = false;
    private boolean canToggleVibration = true;
    /**
     * Stays TEXT_WITH_ICON when setType is never called.
     */
    private ItemType type = ItemType.TEXT_WITH_ICON;
    private String[] stringValueList;
    /**
     * By default, suggestions are turned off and the keyboard shows a Next action.
     */
    private int editableTextType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    private int editableImeAction = EditorInfo.IME_ACTION_NEXT;
    /**
     * A multiplier of 1 leaves values unscaled until setValueMultiplierForPercent changes it.
     */
    private double valueMultiplierForPercent = 1;
    /**
     * Values and their labels are two separate arrays, each set on its own; nothing here checks
     * that their lengths match.
     */
    private String[] stringBinaryValues;
    private String[] stringBinaryValueLabels;
    /**
     * Reference to the adapter that shows this item; it stays null until setAdapter is called.
     */
    private GenericListAdapter mAdapter;
    private SeekBarTouchEventListener seekBarTouchEventListener;
    /**
     * Stored as given and null until setImageList is called.
     */
    private Map<Integer, Integer> imageList;

    public GenericListItem() {
    }

    public int getIcon() {
        return icon;
    }

    /**
     * Like every setter in this class, it stores the value and returns this, so calls can be
     * chained.
     */
    public GenericListItem setIcon(int icon) {
        this.icon = icon;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public GenericListItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public GenericListItem setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public Intent getIntent() {
        return intent;
    }

    public GenericListItem setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public GenericListItem setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    public boolean isIconRounded() {
        return iconRounded;
    }

    public GenericListItem setIconRounded(boolean iconRounded) {
        this.iconRounded = iconRounded;
        return this;
    }

    public int getSubIcon() {
        return subIcon;
    }

    public GenericListItem setSubIcon(int subIcon) {
        this.subIcon = subIcon;
        return this;
    }

    public ItemType getType() {
        return type;
    }

    public GenericListItem setType(ItemType type) {
        this.type = type;
        return this;
    }

    public boolean isOn() {
        return on;
    }

    public GenericListItem setOn(boolean on) {
        this.on = on;
        return this;
    }

    public int getEditableTextType() {
        return editableTextType;
    }

    public GenericListItem setEditableTextType(int editableTextType) {
        this.editableTextType = editableTextType;
        return this;
    }

    public int getEditableImeAction() {
        return editableImeAction;
    }

    public GenericListItem setEditableImeAction(int editableImeAction) {
        this.editableImeAction = editableImeAction;
        return this;
    }

    public int getId() {
        return id;
    }

    public GenericListItem setId(int id) {
        this.id = id;
        return this;
    }

    public int getValueInt() {
        return valueInt;
    }

    public GenericListItem setValueInt(int valueInt) {
        this.valueInt = valueInt;
        return this;
    }

    public String[] getStringValueList() {
        return stringValueList;
    }

    /**
     * Keeps the caller's array reference, not a copy, so later changes to that array show through
     * this item and in toString.
     */
    public GenericListItem setStringValueList(String[] stringValueList) {
        this.stringValueList = stringValueList;
        return this;
    }

    public int getVolume() {
        return volume;
    }

    public GenericListItem setVolume(int volume) {
        this.volume = volume;
        return this;
    }

    /**
     * Selects which kind of row the item stands for; this class never branches on it and only
     * stores and prints it.
     */
    public enum ItemType {
        TEXT_WITH_ICON,
        TEXT_NO_ICON,
        TOGGLE_BUTTON_NO_ICON,
        TOGGLE_BUTTON,
        TEXT_EDITABLE,
        RING_MODE,
        AUDIO_PROFILE,
        SAFE_ZONE,
        CONTACT,
        CONTACT_PENDING,
        SLIDER,
        ALARM,
        CHOOSE_DEVICE,
        GENERIC,       //  Touch item
        GENERIC_WITH_SUB_ICON;       //  Touch item with a sub-icon at right
    }

    public int getSubTitleTextColour() {
        return subTitleTextColour;
    }

    public GenericListItem setSubTitleTextColour(int subTitleTextColour) {
        this.subTitleTextColour = subTitleTextColour;
        return this;
    }

    public int getTitleTextColour() {
        return titleTextColour;
    }

    public GenericListItem setTitleTextColour(int titleTextColour) {
        this.titleTextColour = titleTextColour;
        return this;
    }

    public int getEditableMaxLength() {
        return editableMaxLength;
    }

    public GenericListItem setEditableMaxLength(int editableMaxLength) {
        this.editableMaxLength = editableMaxLength;
        return this;
    }

    public GenericListItem setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public GenericListItem setAdapter(GenericListAdapter adapter) {
        mAdapter = adapter;
        return this;
    }

    public GenericListAdapter getAdapter() {
        return mAdapter;
    }

    public GenericListItem setBackupIconText(String txt) {
        backupIconText = txt;
        return this;
    }

    public String getBackupIconText() {
        return backupIconText;
    }

    public GenericListItem setIconTint(int colour) {
        iconTint = colour;
        return this;
    }

    public GenericListItem setBackupTextBackgroundColour(int colour) {
        backupTextBackgroundColour = colour;
        return this;
    }

    public int getBackupTextBackgroundColour() {
        return backupTextBackgroundColour;
    }

    public int getIconTint() {
        return iconTint;
    }

    public GenericListItem setIconPadding(int paddingDp) {
        iconPadding = paddingDp;
        return this;
    }

    public int getIconPadding() {
        return iconPadding;
    }

    public GenericListItem setValueIsPercent(boolean value) {
        valueIsPercent = value;
        return this;
    }

    public boolean isValuePercent() {
        return valueIsPercent;
    }

    /**
     * Only stored here; any scaling with this multiplier is done by code that reads
     * getValueMultiplierForPercent.
     */
    public GenericListItem setValueMultiplierForPercent(double multiplier) {
        valueMultiplierForPercent = multiplier;
        return this;
    }

    public double getValueMultiplierForPercent() {
        return valueMultiplierForPercent;
    }

    public GenericListItem setSeekBarTouchEventListener(SeekBarTouchEventListener listener) {
        seekBarTouchEventListener = listener;
        return this;
    }

    public SeekBarTouchEventListener getSeekBarTouchEventListener() {
        return seekBarTouchEventListener;
    }

    public GenericListItem setValueIsBadge(boolean isBadge) {
        valueIsBadge = isBadge;
        return this;
    }

    /**
     * Stores the array reference as given; the matching labels are set through
     * setStringBinaryValueLabels.
     */
    public GenericListItem setStringBinaryValues(String[] arrayList) {
        stringBinaryValues = arrayList;
        return this;
    }

    public String[] getStringBinaryValues() {
        return stringBinaryValues;
    }

    public GenericListItem setStringBinaryValueLabels(String[] arrayList) {
        stringBinaryValueLabels = arrayList;
        return this;
    }

    public String[] getStringBinaryValueLabels() {
        return stringBinaryValueLabels;
    }

    public GenericListItem setDeleteForbidden(boolean isForbidden) {
        deleteForbidden = isForbidden;
        return this;
    }

    public boolean isDeleteForbidden() {
        return deleteForbidden;
    }

    public boolean isValueBadge() {
        return valueIsBadge;
    }

    public GenericListItem setAdapterPosition(int pos) {
        adapterPosition = pos;
        return this;
    }

    public int getAdapterPosition() {
        return adapterPosition;
    }

    public boolean isEditable() {
        return editable;
    }

    public GenericListItem setEditable(boolean b) {
        editable = b;
        return this;
    }

    /**
     * Returns null until setEditableInput stores a widget.
     */
    public EditText getEditableInput() {
        return editableInput;
    }

    public GenericListItem setEditableInput(EditText control) {
        editableInput = control;
        return this;
    }

    public boolean isTitleSelectable() {
        return titleSelectable;
    }

    public GenericListItem setTitleSelectable(boolean titleSelectable) {
        this.titleSelectable = titleSelectable;
        return this;
    }

    public boolean isAudioHideRingtone() {
        return audioHideRingtone;
    }

    public GenericListItem setAudioHideRingtone(boolean audioHideRingtone) {
        this.audioHideRingtone = audioHideRingtone;
        return this;
    }

    public int getMaxVolume() {
        return maxVolume;
    }

    public GenericListItem setMaxVolume(int maxVolume) {
        this.maxVolume = maxVolume;
        return this;
    }

    /**
     * True by default, unlike most flags in this class.
     */
    public boolean canToggleVibration() {
        return canToggleVibration;
    }

    public GenericListItem setCanToggleVibration(boolean canToggleVibration) {
        this.canToggleVibration = canToggleVibration;
        return this;
    }

    /**
     * Returns the stored map itself, so changes made by the caller also change this item's map.
     */
    public Map<Integer, Integer> getImageList() {
        return imageList;
    }

    public GenericListItem setImageList(Map<Integer, Integer> imageList) {
        this.imageList = imageList;
        return this;
    }

    public int getImageSize() {
        return imageSize;
    }

    public GenericListItem setImageSize(int imageSize) {
        this.imageSize = imageSize;
        return this;
    }

    @Override
    public String toString() {
        // Prints only some fields. adapterPosition appears twice, once as pos and once under its
        // own name; a null intent prints as an empty value, and a null stringValueList prints as
        // null.
        return "GenericListItem{" +
                "pos=" + adapterPosition +
                ", title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", intent=" + (intent != null ? intent.getAction() : "") +
                ", type=" + type +
                ", enabled=" + enabled +
                ", on=" + on +
                ", id=" + id +
                ", valueInt=" + valueInt +
                ", adapterPosition=" + adapterPosition +
                ", stringValueList=" + Arrays.toString(stringValueList) +
                '}';
    }

    /**
     * Callbacks for the start and end of a touch on a SeekBar; the item only stores the listener,
     * and calling it is left to code that reads getSeekBarTouchEventListener.
     */
    public interface SeekBarTouchEventListener {
        void onSeekBarTouchStarted(SeekBar seekBar);

        void onSeekBarTouchEnded(SeekBar seekBar);
    }
}
