/*
 * Shows and edits one device's display settings: watch face, wallpaper, screen brightness and
 * timeout, lock screen, the 24-hour clock and two favourite contacts. onCreate takes the device
 * from a "deviceID" extra or falls back to the current device. It fetches the settings and then
 * the phone book, builds the UI only after both arrive, and closes the screen if either fetch
 * fails. Watch face and wallpaper each save at once with their own button. The list edits collect
 * in GenericListItem objects and in currentDevice, and btnSaveTheQueen sends them together as one
 * JSON object. The two settingsItem callbacks and the save handler all find list items by their
 * Intent action string.
 */
package com.weldalia.mykifamily.activities.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.adapters.DeviceThemeAdapter;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.helpers.MyKiGenericContact;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.transforms.AccordionTransformer;
import com.weldalia.mykifamily.transforms.StackTransformer;
import com.weldalia.mykifamily.utils.Utils;

import java.util.Map;

import org.json.JSONObject;

public class DeviceDisplaySettingsActivity extends BaseActivity
{
    /**
     * Device being edited. onCreate, the save handlers and both list callbacks read and change
     * this one object, so an edit made in a callback is what the save button later sends.
     */
    private GenericMyKiDevice currentDevice;
    /**
     * ID passed to every MyKiGenericAPI call for this screen.
     */
    private String currentDeviceID;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // An explicit deviceID extra takes priority; otherwise the current device is used.
        // currentDevice must be non-null from here on, because the header text and every callback
        // dereference it.
        if ((getIntent() != null) && getIntent().hasExtra("deviceID"))
        {
            currentDeviceID = getIntent().getStringExtra("deviceID");
            currentDevice   = Utils.getDevice(currentDeviceID);
        }
        else
        {
            currentDeviceID = Utils.getCurrentDeviceID();
            currentDevice   = Utils.getCurrentDevice();
        }

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_device_display_settings);

        findViewById(R.id.mainHeader).setVisibility(View.VISIBLE);
        findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setVisibility(View.VISIBLE);
        findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setOnClickListener((view) -> {
            endMe();
        });
        ((TextView)findViewById(R.id.mainHeader).findViewById(R.id.deviceName)).setText(getString(R.string.label_Device__s_Display_Settings, currentDevice.getName()));

        // The phone-book fetch starts only inside the settings callback, so the UI below is built
        // only after both requests have returned. Neither response parameter is read; everything
        // below reads currentDevice.
        MyKiGenericAPI.getDeviceSettings(currentDeviceID, (response) -> {
            Utils.logData("Device settings are here...");

            MyKiGenericAPI.getDevicePhoneBook(currentDeviceID, (deviceMap) -> {
                Utils.logData("Device phoneBook is here...");

                if(currentDevice.supportsWatchFaceChange())
                {
                    final ViewPager themeSpinner = ((ViewPager)findViewById(R.id.themeSpinner));
                    // Pages come from the watch_faces_4g typed array, and the page index is the
                    // value stored and sent as the watch face.
                    DeviceThemeAdapter deviceThemeAdapter = new DeviceThemeAdapter(this, getResources().obtainTypedArray(R.array.watch_faces_4g));
                    themeSpinner.setPageTransformer(true, new AccordionTransformer());
                    themeSpinner.setAdapter(deviceThemeAdapter);
                    findViewById(R.id.deviceThemeHolder).setVisibility(View.VISIBLE);

                    TextView btnSaveTheme = ((TextView)findViewById(R.id.btnSaveTheme));
                    // Saving stays disabled until the user swipes to a face different from the
                    // device's stored one.
                    btnSaveTheme.setEnabled(false);
                    // The starting page is set before the listener is attached, so this jump does
                    // not run onPageSelected and the button stays disabled.
                    themeSpinner.setCurrentItem(currentDevice.getWatchFace());
                    themeSpinner.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int i, float v, int i1) {
                        }

                        @Override
                        public void onPageSelected(int i) {
                            // Example: the stored face is 2. Swiping to page 3 enables the button,
                            // and swiping back to 2 disables it again.
                            btnSaveTheme.setEnabled(i != currentDevice.getWatchFace());
                        }

                        @Override
                        public void onPageScrollStateChanged(int i) {
                        }
                    });

                    btnSaveTheme.setOnClickListener((view) -> {
                        Utils.showLoading(this);
                        // Sends only this one setting. On success the device's stored face is
                        // updated, so onPageSelected compares against the new value from then on.
                        MyKiGenericAPI.setSetting(currentDeviceID, currentDevice.getSettingName("watchFace"), themeSpinner.getCurrentItem(), false, (response2) -> {
                            currentDevice.setWatchFace(themeSpinner.getCurrentItem());
                            btnSaveTheme.setEnabled(false);
                            Utils.hideLoading();
                        }, () -> {
                            // On failure only the loading indicator is hidden. The button stays
                            // enabled so the user can retry.
                            Utils.hideLoading();
                        });
                    });
                }
                else
                {
                    // Devices without watch-face support get no theme section at all.
                    findViewById(R.id.deviceThemeHolder).setVisibility(View.GONE);
                }

                if(currentDevice.supportsWallpapers())
                {
                    final ViewPager wallPaperSpinner = ((ViewPager)findViewById(R.id.wallpaperSpinner));
                    // Same pattern as the watch face, using the wallpaper_4g array and a stack
                    // page animation.
                    DeviceThemeAdapter deviceThemeAdapter = new DeviceThemeAdapter(this, getResources().obtainTypedArray(R.array.wallpaper_4g));
                    wallPaperSpinner.setPageTransformer(true, new StackTransformer());
                    wallPaperSpinner.setAdapter(deviceThemeAdapter);
                    findViewById(R.id.deviceWallpaperHolder).setVisibility(View.VISIBLE);

                    TextView btnSaveWallpaper = ((TextView)findViewById(R.id.btnSaveWallpaper));
                    btnSaveWallpaper.setEnabled(false);
                    // As with the watch face, the page is set before the listener exists, so the
                    // save button is not enabled by this call.
                    wallPaperSpinner.setCurrentItem(currentDevice.getWallpaper());
                    wallPaperSpinner.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int i, float v, int i1) {
                        }

                        @Override
                        public void onPageSelected(int i) {
                            // Enabled only while the visible page differs from the wallpaper
                            // stored on the device.
                            btnSaveWallpaper.setEnabled(i != currentDevice.getWallpaper());
                        }

                        @Override
                        public void onPageScrollStateChanged(int i) {
                        }
                    });

                    btnSaveWallpaper.setOnClickListener((view) -> {
                        Utils.showLoading(this);
                        // On success the stored wallpaper is updated, which makes the current page
                        // count as unchanged again.
                        MyKiGenericAPI.setSetting(currentDeviceID, currentDevice.getSettingName("wallpaper"), wallPaperSpinner.getCurrentItem(), false, (response2) -> {
                            currentDevice.setWallpaper(wallPaperSpinner.getCurrentItem());
                            btnSaveWallpaper.setEnabled(false);
                            Utils.hideLoading();
                        }, () -> {
                            Utils.hideLoading();
                        });
                    });
                }
                else
                {
                    // Hidden for devices that do not support wallpapers.
                    findViewById(R.id.deviceWallpaperHolder).setVisibility(View.GONE);
                }

                // An empty slot leaves its ID as an empty string. settingsItemToggled treats an
                // empty cid as "no contact chosen yet" and opens the picker instead of toggling.
                final MyKiGenericContact fav1Contact       = currentDevice.getFavouriteContact(1, false);
                final MyKiGenericContact fav2Contact       = currentDevice.getFavouriteContact(2, false);
                String fav1ContactID = "";
                String fav2ContactID = "";
                if(fav1Contact != null)
                {
                    fav1ContactID = fav1Contact.getContactID();
                }
                if(fav2Contact != null)
                {
                    fav2ContactID = fav2Contact.getContactID();
                }

                RecyclerView settingsList = findViewById(R.id.deviceSettingsList);
                // Both directions report no scrolling, so the RecyclerView never scrolls its rows
                // itself.
                settingsList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false) {
                    @Override
                    public boolean canScrollHorizontally() {
                        return false;
                    }
                    @Override
                    public boolean canScrollVertically() {
                        return false;
                    }
                });
                // Each item carries an Intent whose action string names it. findItem and both
                // callbacks below locate and dispatch on these strings, so they must match
                // exactly.
                final GenericListAdapter settingItemsList = new GenericListAdapter(this);
                if(currentDevice.supportsScreenTimeout())
                {
                    // Starts from the device's stored brightness. The percent flag and multiplier
                    // 10 configure how the adapter presents this value.
                    settingItemsList.addItem((new GenericListItem()).setType(GenericListItem.ItemType.SLIDER).setTitle(getString(R.string.label_Screen_brightness)).setValueInt(currentDevice.getScreenBrightness()).setIntent(new Intent("actionSetDeviceScreenBrightness")).setValueIsPercent(true).setValueMultiplierForPercent(10));
                    // The subtitle is the screen_timeouts_4g label at the stored index, so that
                    // index must be within the array. The "cur" extra preselects that entry when
                    // the picker opens.
                    settingItemsList.addItem((new GenericListItem()).setType(GenericListItem.ItemType.TEXT_NO_ICON).setTitle(getString(R.string.label_Screen_timeout)).setValueInt(currentDevice.getScreenTimeoutIndex()).setSubtitle(getResources().getStringArray(R.array.screen_timeouts_4g)[currentDevice.getScreenTimeoutIndex()]).setIntent(new Intent("actionSetDeviceScreenTimeout").putExtra("cur", currentDevice.getScreenTimeoutIndex())));
                }
                if(currentDevice.supportsLockScreen())
                {
                    // The on-state comes from the device; the save handler reads this item's isOn.
                    settingItemsList.addItem((new GenericListItem()).setType(GenericListItem.ItemType.TOGGLE_BUTTON_NO_ICON).setTitle(getString(R.string.label_Enable_lockscreen)).setSubtitle(getString(R.string.label_Enable_lockscreen_description)).setOn(currentDevice.isLockScreenEnabled()).setIntent(new Intent("actionSetDeviceLockScreenEnabled")));
                }
                // The item holds the 24-hour flag twice, as 1/0 in valueInt and as its on-state.
                // settingsItemToggled keeps both in step.
                settingItemsList.addItem((new GenericListItem()).setType(GenericListItem.ItemType.TOGGLE_BUTTON_NO_ICON).setTitle(getString(R.string.label_Show_time_in_24h_format)).setSubtitle(getString(R.string.label_Show_time_in_24h_format_description)).setValueInt(currentDevice.showsNormalTime() ? 1 : 0).setIntent(new Intent("actionSetDevice24hMode")).setOn(currentDevice.showsNormalTime()));
                // The "fav" extra is the slot number (1 or 2) and "cid" is the contact currently
                // in that slot. The toggle shows as on only when the slot is filled.
                settingItemsList.addItem((new GenericListItem()).setType(GenericListItem.ItemType.TOGGLE_BUTTON_NO_ICON).setTitle(getString(R.string.label_Favourite_contact_1)).setSubtitle((fav1Contact != null) ? fav1Contact.getName() : getString(R.string.label_No_contact_selected)).setOn(currentDevice.getFavouriteContact(1, false) != null).setIntent(new Intent("actionSetDeviceFavouriteContact").putExtra("fav", 1).putExtra("cid", fav1ContactID)));
                settingItemsList.addItem((new GenericListItem()).setType(GenericListItem.ItemType.TOGGLE_BUTTON_NO_ICON).setTitle(getString(R.string.label_Favourite_contact_2)).setSubtitle((fav2Contact != null) ? fav2Contact.getName() : getString(R.string.label_No_contact_selected)).setOn(currentDevice.getFavouriteContact(2, false) != null).setIntent(new Intent("actionSetDeviceFavouriteContact").putExtra("fav", 2).putExtra("cid", fav2ContactID)));

                settingsList.setAdapter(settingItemsList);

                findViewById(R.id.btnSaveTheQueen).setOnClickListener((view) -> {

                    // The phone-book serial is raised on every press, before the payload is built,
                    // whether or not the request later succeeds.
                    currentDevice.setPhoneBookSerial((currentDevice.getPhoneBookSerial() + 1));

                    JSONObject jsonResponse = new JSONObject();
                    try
                    {
                        // Favourites are read from the device at press time, because the toggle
                        // and picker callbacks write the choice into currentDevice rather than
                        // into the list items.
                        final MyKiGenericContact fav1NewContact = currentDevice.getFavouriteContact(1, false);
                        final MyKiGenericContact fav2NewContact = currentDevice.getFavouriteContact(2, false);

                        jsonResponse.put(currentDevice.getSettingName("brightness"), settingItemsList.findItem("actionSetDeviceScreenBrightness").getValueInt());
                        // Sends the timeout as an index into screen_timeouts_4g, not as a
                        // duration.
                        jsonResponse.put(currentDevice.getSettingName("screenTimeoutIndex"), settingItemsList.findItem("actionSetDeviceScreenTimeout").getValueInt());
                        // The 24-hour mode is sent as 1/0, while the lock screen below is sent as
                        // a boolean.
                        jsonResponse.put(currentDevice.getSettingName("hour24"), settingItemsList.findItem("actionSetDevice24hMode").isOn() ? 1 : 0);
                        jsonResponse.put(currentDevice.getSettingName("lockScreenEnabled"), settingItemsList.findItem("actionSetDeviceLockScreenEnabled").isOn());
                        // Favourites are sent as a nested object keyed "1" and "2", holding a
                        // contact ID or an empty string for an empty slot.
                        jsonResponse.put(currentDevice.getSettingName("favourites"), (new JSONObject()).put("1", (fav1NewContact != null) ? fav1NewContact.getContactID() : "").put("2", (fav2NewContact != null) ? fav2NewContact.getContactID() : ""));

                        // toString(2) indents the JSON by two spaces for the log only; the request
                        // gets the object itself.
                        Utils.logData("Settings to send: " + jsonResponse.toString(2));

                        Utils.showLoading(this);
                        // On success the screen re-reads the saved values into the device and the
                        // rows. The timeout index is copied into the device only here, not when
                        // the picker closes.
                        MyKiGenericAPI.setDeviceSettings(currentDeviceID, jsonResponse, (response3) -> {
                            currentDevice.setScreenTimeoutIndex(settingItemsList.findItem("actionSetDeviceScreenTimeout").getValueInt());
                            settingItemsList.findItem("actionSetDeviceScreenTimeout").setSubtitle(getResources().getStringArray(R.array.screen_timeouts_4g)[currentDevice.getScreenTimeoutIndex()]);
                            // The intent is rebuilt so its "cid" names the newly saved contact.
                            // Otherwise a later toggle would act on the previous contact.
                            settingItemsList.findItem("actionSetDeviceFavouriteContact", "fav", 1).setSubtitle((fav1NewContact != null) ? fav1NewContact.getName() : getString(R.string.label_No_contact_selected)).setIntent(new Intent("actionSetDeviceFavouriteContact").putExtra("fav", 1).putExtra("cid", (fav1NewContact != null) ? fav1NewContact.getContactID() : ""));
                            settingItemsList.findItem("actionSetDeviceFavouriteContact", "fav", 2).setSubtitle((fav2NewContact != null) ? fav2NewContact.getName() : getString(R.string.label_No_contact_selected)).setIntent(new Intent("actionSetDeviceFavouriteContact").putExtra("fav", 2).putExtra("cid", (fav2NewContact != null) ? fav2NewContact.getContactID() : ""));
                            // Only the three rows whose text may have changed are redrawn, using
                            // each item's adapter position.
                            settingItemsList.notifyItemChanged(settingItemsList.findItem("actionSetDeviceScreenTimeout").getAdapterPosition());
                            settingItemsList.notifyItemChanged(settingItemsList.findItem("actionSetDeviceFavouriteContact", "fav", 1).getAdapterPosition());
                            settingItemsList.notifyItemChanged(settingItemsList.findItem("actionSetDeviceFavouriteContact", "fav", 2).getAdapterPosition());
                            Utils.logData("Settings saved...");
                            Utils.hideLoading();
                        }, () -> {
                            Utils.hideLoading();
                        });
                    }
                    catch(Exception e)
                    {
                        // Any exception thrown while building or sending the payload ends up here.
                        // hideLoading runs in case showLoading was already called.
                        Utils.logData("Settings could not be sent: " + e);
                        Utils.hideLoading();
                    }
                });

                // The whole settings area becomes visible only after every section above has been
                // set up.
                findViewById(R.id.displaySettingsHolder).setVisibility(View.VISIBLE);
            }, () -> {
                // If the phone-book fetch fails, the screen closes, just as it does for a failed
                // settings fetch.
                endMe();
            }, false);
        }, () -> {
            endMe();
        });
    }

    @Override
    public void settingsItemToggled(GenericListItem whichItem, GenericListAdapter fromAdapter)
    {
        Utils.logData("Item toggled: " + whichItem);

        // The item's new on-state as 1 (on) or 0 (off).
        int valueInt = (whichItem.isOn() ? 1 : 0);

        if(whichItem.getIntent() != null)
        {
            switch (whichItem.getIntent().getAction())
            {
                case "actionSetDeviceFavouriteContact":
                    int fav = whichItem.getIntent().getIntExtra("fav", 0);
                    // getIntExtra falls back to 0 when "fav" is missing, so only slots 1 and 2 are
                    // handled.
                    if(fav > 0)
                    {
                        String cid = whichItem.getIntent().getStringExtra("cid");
                        // An empty or missing cid means the slot was never filled. Toggling such
                        // an item on opens the picker, and toggling it off does nothing.
                        if((cid != null) && (cid.length() > 0))
                        {
                            Utils.logData("Processing fav " + fav + " for contact " + cid);

                            // Turning on puts the contact back in the slot, and turning off
                            // empties the slot; the contact itself stays in the phone book.
                            currentDevice.setFavouriteContact(fav, (valueInt != 0) ? currentDevice.getContactByID(cid, false) : null);

                            MyKiGenericContact contact = currentDevice.getContactByID(cid, true);
                            // The contact's own favourite marker is set to the slot number or 0,
                            // so the device slot and the contact's marker agree.
                            contact.setFavourite((valueInt != 0) ? fav : 0);
                        }
                        else if (valueInt != 0)
                        {
                            // No contact chosen yet: open the picker
                            settingsItemActivated(whichItem, fromAdapter);
                        }
                    }
                    break;

                case "actionSetDevice24hMode":
                    // Both the item's value and the device flag change together. The save handler
                    // sends the item's isOn.
                    whichItem.setValueInt(valueInt);
                    currentDevice.setShowNormalTime(valueInt != 0);
                    break;
            }
        }
    }

    @Override
    public void settingsItemActivated(GenericListItem whichItem, GenericListAdapter fromAdapter)
    {
        if(whichItem.getIntent() != null)
        {
            switch (whichItem.getIntent().getAction())
            {
                case "actionSetDeviceFavouriteContact":
                    int fav = whichItem.getIntent().getIntExtra("fav", 0);
                    String cid = whichItem.getIntent().getStringExtra("cid");
                    if(fav > 0)
                    {
                        // Labels are built in the phone book's value-iteration order. The OK
                        // handler walks the same map again and matches by position, so that order
                        // is what links the chosen index to a contact.
                        final Map<String, MyKiGenericContact> contacts = currentDevice.getPhoneBook();
                        String[] contactNames = new String[contacts.size()];
                        int i = 0;
                        // Stays -1 when cid matches no contact, for example the empty cid of an
                        // unfilled slot.
                        int selected = -1;
                        for(MyKiGenericContact contact : contacts.values())
                        {
                            // Label format is "Name (number)", using the username instead when the
                            // number is empty.
                            contactNames[i] = contact.getName() + " (" + ((contact.getMsisdn().length() > 0) ? contact.getMsisdn() : contact.getUsername()) + ")";
                            if(contact.getContactID().equals(cid))
                            {
                                selected = i;
                            }
                            i++;
                        }

                        final int finalFav = fav;

                        Utils.showDialogWithASingleListItemSelector(this,
                                getString(R.string.label_Choose_favourite_contact),
                                getString((fav == 1) ? R.string.label_Choose_favourite_contact_1 : R.string.label_Choose_favourite_contact_2),
                                contactNames,
                                selected,
                                0,
                                getString(R.string.button_OK),
                                getString(R.string.button_Cancel),
                                () -> {
                                    // Position of the chosen label, counted in the same order as
                                    // contactNames.
                                    int idx = Utils.getSingleListSelectedItemIndex();
                                    int index = 0;

                                    for(MyKiGenericContact contact : contacts.values())
                                    {
                                        // Any contact already marked with this slot loses the
                                        // mark, and the slot is emptied if it held that contact.
                                        // This keeps one contact per slot.
                                        if(contact.getFavourite() == finalFav)
                                        {
                                            contact.setFavourite(0);
                                            final MyKiGenericContact slotContact = currentDevice.getFavouriteContact(finalFav, false);
                                            if((slotContact != null) && slotContact.getContactID().equals(contact.getContactID()))
                                            {
                                                currentDevice.setFavouriteContact(finalFav, null);
                                            }
                                        }
                                        // Clearing runs before this check in the same pass, so
                                        // choosing the contact already in the slot leaves it
                                        // marked. Example: idx 2 marks the third contact iterated.
                                        if(index == idx)
                                        {
                                            Utils.logData("Settings fav " + finalFav + " on contact " + contact.getContactID());
                                            contact.setFavourite(finalFav);
                                            currentDevice.setFavouriteContact(finalFav, contact);
                                            whichItem.setOn(true);
                                        }
                                        index++;
                                    }

                                    // The subtitle and the intent's cid are taken from the device
                                    // slot, so later toggles act on the contact just chosen.
                                    whichItem.setSubtitle(currentDevice.getFavouriteContact(finalFav, true).getName());
                                    whichItem.setIntent(new Intent("actionSetDeviceFavouriteContact").putExtra("fav", finalFav).putExtra("cid", currentDevice.getFavouriteContact(finalFav, true).getContactID()));

                                    fromAdapter.notifyItemChanged(whichItem.getAdapterPosition());
                                },
                                () -> {
                                    // On cancel, the switch is turned back off only if the slot is
                                    // still empty, because toggling on an empty slot is what
                                    // opened this picker.
                                    if(currentDevice.getFavouriteContact(finalFav, false) == null)
                                    {
                                        whichItem.setOn(false);
                                        fromAdapter.notifyItemChanged(whichItem.getAdapterPosition());
                                    }
                                });
                    }
                    break;

                case "actionSetDevice24hMode":
                    Utils.showMessageDialog(this,
                            getString(R.string.label_Show_time_in_24h_format),
                            getString(R.string.label_Show_time_in_24h_format_full_description),
                            getString(whichItem.isOn() ? R.string.button_Disable : R.string.button_Enable),
                            getString(R.string.button_Cancel),
                            () -> {
                                // Confirming only flips the item's on-state. The save handler
                                // reads isOn and sends that value.
                                whichItem.setOn(!whichItem.isOn());
                                fromAdapter.notifyItemChanged(whichItem.getAdapterPosition());
                            },
                            null,
                            true);
                    break;

                case "actionSetDeviceLockScreenEnabled":
                    Utils.showMessageDialog(this,
                            getString(R.string.label_Enable_lockscreen),
                            getString(R.string.label_Enable_lockscreen_full_description),
                            getString(whichItem.isOn() ? R.string.button_Disable : R.string.button_Enable),
                            getString(R.string.button_Cancel),
                            () -> {
                                // Same confirm-then-flip flow as the 24-hour dialog. The device
                                // value changes only when the whole form is saved.
                                whichItem.setOn(!whichItem.isOn());
                                fromAdapter.notifyItemChanged(whichItem.getAdapterPosition());
                            },
                            null,
                            true);
                    break;

                case "actionSetDeviceScreenTimeout":
                    // The "cur" extra holds the current index and preselects it in the list.
                    int cur = whichItem.getIntent().getIntExtra("cur", 0);
                    Utils.showDialogWithASingleListItemSelector(this,
                            getString(R.string.label_Screen_timeout),
                            getString(R.string.label_Screen_timeout_description),
                            getResources().getStringArray(R.array.screen_timeouts_4g),
                            cur,
                            0,
                            getString(R.string.button_OK),
                            getString(R.string.button_Cancel),
                            () -> {
                                // The item takes the chosen label and index. The rebuilt intent's
                                // "cur" makes the picker preselect the new choice next time.
                                whichItem.setSubtitle(Utils.getSingleListSelectedItem());
                                whichItem.setValueInt(Utils.getSingleListSelectedItemIndex());
                                whichItem.setIntent(new Intent("actionSetDeviceScreenTimeout").putExtra("cur", Utils.getSingleListSelectedItemIndex()));
                                fromAdapter.notifyItemChanged(whichItem.getAdapterPosition());
                            },
                            null);

                    break;
            }
        }
    }

    /**
     * Left empty; none of the items built in onCreate is handled through this callback.
     */
    @Override
    public void settingsItemEditableActionTriggered(GenericListItem whichItem, GenericListAdapter fromAdapter, int keyCode, EditText itemView)
    {

    }
}
