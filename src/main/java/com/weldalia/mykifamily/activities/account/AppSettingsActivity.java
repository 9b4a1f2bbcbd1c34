/*
 * Builds a settings screen from four GenericListAdapter lists (account, devices, privacy, log
 * out), each row carrying an Intent whose action string later selects what settingsItemActivated
 * does when the row is tapped. A tapped row either opens a child activity with a request code,
 * shows a dialog that writes Preferences, or calls MyKiGenericAPI. Child results come back through
 * onActivityResult, which may pass a result code on to this activity's caller and close the
 * screen. The public static flags are shared state: isRunning tracks whether an instance exists,
 * and recreateOnResume asks the next onResume to rebuild the screen.
 */
package com.weldalia.mykifamily.activities.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.Preferences;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.activities.device.DeviceSettingsActivity;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;
import com.weldalia.mykifamily.volley.MyVolley;
import com.weldalia.tcpp.TCAndPP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AppSettingsActivity extends BaseActivity {
    /**
     * Set true at the end of onCreate and false in onDestroy; being static, it is one flag shared
     * by every instance.
     */
    public static boolean isRunning = false;
    /**
     * Consumed once: onResume clears it before calling recreate, so one request causes exactly one
     * rebuild.
     */
    public static boolean recreateOnResume = false;
    
    /**
     * Each adapter backs one RecyclerView section; rows appear in the order addItem is called,
     * except device rows, which are sorted.
     */
    GenericListAdapter appAccountSettingsAdapter;
    GenericListAdapter deviceListAdapter;
    GenericListAdapter privacySettingsAdapter;
    GenericListAdapter logOutSettingsAdapter;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_settings);
        
        // The header add-device icon is made visible here and calls the same startAddingNewDevice
        // as the add-device row.
        findViewById(R.id.ivBack).setOnClickListener((v)-> onBackPressed());
        findViewById(R.id.ivAddDevice).setVisibility(View.VISIBLE);
        findViewById(R.id.ivAddDevice).setOnClickListener((v)-> startAddingNewDevice());

        RecyclerView accountSettingsList = findViewById(R.id.accountSettingsList);
        RecyclerView deviceSettingsList = findViewById(R.id.deviceSettingsList);
        RecyclerView privacySettingsList = findViewById(R.id.privacySettingsList);
        RecyclerView logOutSettingsList = findViewById(R.id.logOutSettingsList);

        appAccountSettingsAdapter = new GenericListAdapter(this);
        deviceListAdapter = new GenericListAdapter(this);
        privacySettingsAdapter = new GenericListAdapter(this);
        logOutSettingsAdapter = new GenericListAdapter(this);


        // account
        appAccountSettingsAdapter.addItem(
            new GenericListItem()
                .setTitle(getString(R.string.label_Account_information_title))
                .setSubtitle(getString(R.string.label_Account_information_description))
                .setIcon(R.drawable.settings_account)
                .setIntent(new Intent("actionShowAccountInformation"))
        );

        appAccountSettingsAdapter.addItem(
                new GenericListItem()
                        .setTitle(getString(R.string.label_Notifications_title))
                        .setSubtitle(getString(R.string.label_Notifications_description))
                        .setIcon(R.drawable.settings_notifications)
                        .setIntent(new Intent("actionShowNotifications"))
        );

        appAccountSettingsAdapter.addItem(
                new GenericListItem()
                        .setTitle(getString(R.string.label_Language_title))
                        .setSubtitle(getString(R.string.label_Language_description))
                        .setIcon(R.drawable.settings_language)
                        .setIntent(new Intent("aAppLanguage"))
        );
        // The dark-mode row is added only when the inherited isDebuggable flag is set, so this
        // list offers the 'aDarkMode' action only then.
        if(isDebuggable){
               appAccountSettingsAdapter.addItem(
                new GenericListItem()
                        .setTitle(getString(R.string.label_Dark_mode))
                        .setSubtitle(getString(R.string.label_Dark_mode_description))
                        .setIcon(R.drawable.app_settings_dark_mode)
                        .setIntent(new Intent("aDarkMode")));
        }

        appAccountSettingsAdapter.addItem(
                new GenericListItem()
                        .setTitle(getString(R.string.label_Help_and_support_title))
                        .setSubtitle(getString(R.string.label_Help_and_support_description))
                        .setIcon(R.drawable.settings_help)
                        .setIntent(new Intent("actionShowHelpChat"))
        );

        accountSettingsList.setAdapter(appAccountSettingsAdapter);

        // Device rows are built only when devices exist; each row's Intent carries the device ID
        // as an extra so settingsItemActivated and onActivityResult can tell rows apart.
        if(Utils.getDeviceCount() > 0) {
            deviceListAdapter.setItemLayout(R.layout.list_item_contact);
            for (String deviceID : Utils.getAllDeviceIDs()) {
                Utils.logData("Showing device " + deviceID);
                GenericMyKiDevice device = Utils.getDevice(deviceID);

                // A device with no cached bitmap in MainActivity.deviceBitmapList gets a null
                // bitmap, and the row shows the name's initials on a fixed background colour
                // instead.
                Bitmap deviceImage = null;
                if(MainActivity.deviceBitmapList.containsKey(deviceID))
                    deviceImage = Utils.getRoundedCornerBitmap(MainActivity.deviceBitmapList.get(deviceID), 0);

                deviceListAdapter.addItem(
                        new GenericListItem()
                                .setTitle(device.getName())
                                .setBackupIconText(Utils.getInitialsFromString(device.getName()))
                                .setBackupTextBackgroundColour(Color.parseColor("#51aef5"))
                                .setSubtitle(device.getDeviceCodeName(getApplicationContext()))
                                .setBitmap(deviceImage)
                                .setIntent(new Intent("actionShowDeviceSettings").putExtra("deviceID", deviceID))
                );
            }
            // Sorting runs before the add-device row is appended, so that row stays last whatever
            // the device names are.
            deviceListAdapter.sortItemsByTitleIgnoreCase();
        }

        // Added even when there are no devices, so the device section always has at least this
        // row, and its header is shown unconditionally below.
        deviceListAdapter.addItem(new GenericListItem()
                .setTitle(getString(R.string.label_Add_new_device))
                .setSubtitle(getString(R.string.label_Add_new_device_description))
                .setIcon(R.drawable.watch_add)
                .setIntent(new Intent("actionStartAddingNewDevice"))
        );

        deviceSettingsList.setAdapter(deviceListAdapter);
        findViewById(R.id.deviceSettingsHeader).setVisibility(View.VISIBLE);

        // privacy
        privacySettingsAdapter.addItem(
                new GenericListItem()
                        .setTitle(getString(R.string.label_Terms_and_conditions))
                        .setIcon(R.drawable.settings_terms)
                        .setIntent(new Intent("actionShowTermsAndConditions"))
        );

        privacySettingsAdapter.addItem(
                new GenericListItem()
                        .setTitle(getString(R.string.label_Privacy_policy))
                        .setIcon(R.drawable.settings_privacy)
                        .setIntent(new Intent("actionShowPrivacyPolicy"))
        );

        privacySettingsList.setAdapter(privacySettingsAdapter);

        // log out
        logOutSettingsAdapter.addItem(
                new GenericListItem()
                        .setTitle(getString(R.string.label_Log_out))
                        .setSubtitle(getString(R.string.label_Log_out_description))
                        .setIcon(R.drawable.settings_log_out)
                        .setIntent(new Intent("aLogOut"))
        );
        logOutSettingsList.setAdapter(logOutSettingsAdapter);


        // Until an action sets another code, the caller receives RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        isRunning = true;
    }

    @Override
    protected void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dismisses a loading indicator that actions such as the terms and privacy-policy readers
        // show before leaving this screen.
        Utils.hideLoading();

        if(recreateOnResume){
            recreateOnResume = false;
            recreate();
        }
    }

    /**
     * These lists have no toggles or editable rows, so both callbacks do nothing.
     */
    @Override
    public void settingsItemToggled(GenericListItem item, GenericListAdapter adapter) { }

    @Override
    public void settingsItemEditableActionTriggered(GenericListItem item, GenericListAdapter adapter, int actionID, EditText txtInput) {}

    @Override
    public void settingsItemActivated(GenericListItem item, GenericListAdapter adapter) {
        // Disabled rows ignore taps.
        if (!item.isEnabled())
            return;

        if(item.getIntent() != null) {
            // Dispatch is by the Intent action string set when the row was built; an action with
            // no matching case does nothing.
            switch (item.getIntent().getAction()) {
                case "actionShowPrivacyPolicy":
                    Utils.showLoading(this);
                    new TCAndPP().readPP(this, Utils.getUserName(), Locale.getDefault().getLanguage());
                    break;
                case "actionShowAccountInformation":
                    // Request code 7832 is matched in onActivityResult, where result 16630 closes
                    // this screen with result 16710.
                    startThisActivityForResult(new Intent(this, AccountInfoActivity.class)
                            .setAction("actionShowAccountInformation"), 7832);
                    break;
                case "aDarkMode":
                    // Dialog rows come from a comma-separated string resource, and the stored
                    // preference maps by position onto 'on', 'off', 'system'; for example a stored
                    // 'off' preselects index 1, while an unknown stored value gives index -1.
                    String[] items = getString(R.string.list_dark_modes).split(",");
                    String currentState = Preferences.getString(this, "enableNightMode", "system");
                    List<String> arr = Arrays.asList(new String[]{"on", "off", "system"});
                    int index = arr.indexOf(currentState);
                    Utils.logData("Current night mode: " + currentState + " (" + index + ")");
                    Utils.showDialogWithASingleListItemSelector(this, getString(R.string.label_Dark_mode),
                            getString(R.string.label_Choose_when_to_use_dark_mode),
                            items, index, 0, getString(R.string.button_OK),getString(R.string.button_Cancel),
                            () -> {
                                // Each choice writes the preference, sets
                                // MainActivity.nightModeChanged, sets result 16720 and recreates
                                // only when the value actually changes; picking the current mode
                                // just clears the flag.
                                switch (Utils.getSingleListSelectedItemIndex()){
                                    case 0:
                                        if (!Preferences.getString(this, "enableNightMode", "system").equals("on")) {
                                            MainActivity.nightModeChanged = true;
                                            Preferences.put(this, "enableNightMode", "on");
                                            setResult(16720);
                                            recreate();
                                        }else
                                            MainActivity.nightModeChanged = false;
                                        break;
                                    case 1:
                                        if (!Preferences.getString(this, "enableNightMode", "system").equals("off")) {
                                            MainActivity.nightModeChanged = true;
                                            Preferences.put(this, "enableNightMode", "off");
                                            setResult(16720);
                                            recreate();
                                        }else
                                            MainActivity.nightModeChanged = false;
                                        break;

                                    case 2:
                                        if (!Preferences.getString(this, "enableNightMode", "system").equals("system")) {
                                            MainActivity.nightModeChanged = true;
                                            Preferences.put(this, "enableNightMode", "system");
                                            setResult(16720);
                                            recreate();
                                        }else
                                            MainActivity.nightModeChanged = false;
                                        break;
                                }
                            }, null);
                    break;
                case "actionShowNotifications":
                    String[] permissionsList = getResources().getStringArray(R.array.notificationPermissions);

                    // The mask holds one character per notification type; split("") turns
                    // '111111111' into nine one-character strings. If that count differs from the
                    // resource array length, every type is reset to enabled.
                    String[] permissionsMaskString = Preferences.getString(this, "pushNotificationsMask", "111111111").split("");

                    if(permissionsList.length != permissionsMaskString.length){
                        permissionsMaskString = new String[permissionsList.length];
                        for(int i=0;i<permissionsList.length;i++) {
                            permissionsMaskString[i]= "1";
                        }
                    }
                    boolean[] allEnabled = new boolean[permissionsMaskString.length];
                    for(int i=0;i<permissionsMaskString.length;i++)
                        allEnabled[i] = permissionsMaskString[i].equals("1");

                    // The current device's hidden notification permissions are passed only when
                    // Utils.shouldHideWatchWristNotifications() is true; otherwise null is passed.
                    Utils.showMultiItemSelectorDialog(this, getString(R.string.label_Notifications_title),
                            getString(R.string.label_Choose_notifications_to_receive),
                            permissionsList,
                            allEnabled,
                            Utils.shouldHideWatchWristNotifications() ? Utils.getCurrentDevice().getHiddenNotificationPermissions() : null,
                            getString(R.string.button_Save), getString(R.string.button_Cancel),
                            (isOnArray) -> {
                                // Rebuilds the mask in the order of the returned booleans, so
                                // [true, false, true] becomes '101', stores it, then re-registers
                                // through MyVolley.registerFCM.
                                StringBuilder sb = new StringBuilder();
                                for(boolean x: isOnArray)
                                    sb.append(x ? "1" : "0");

                                String newMask = sb.toString();
                                Utils.logData("Notification permissions: " + newMask);
                                Preferences.put(this, "pushNotificationsMask", newMask);
                                MyVolley.registerFCM();
                            }, null, true);
                    break;
                case "actionShowHelpChat":
                    Utils.showSupportDialog(this, Locale.getDefault().getLanguage());
                    break;
                case "actionShowTermsAndConditions":
                    Utils.showLoading(this);
                    new TCAndPP().readTC(this, Utils.getUserName(), Locale.getDefault().getLanguage());
                    break;

                case "aLogOut":
                    // Log-out runs only after the Yes button; the work is posted to the UI thread
                    // and ends by closing with result 16710.
                    Utils.showMessageDialog(this, getString(R.string.label_Log_out),
                            getString(R.string.label_Log_out_confirmation),
                            getString(R.string.button_Yes),
                            getString(R.string.button_No),
                            ()->runOnUiThread(()-> {
                                Utils.showLoading(0);
                                Utils.logData("Logging out. MainActivity is " + (MainActivity.isRunning ? "" : "NOT ") + "running");
                                Utils.logOut();
                                setResult(16710);
                                endMe();
                            }),
                            null
                    );
                    break;

                case "actionStartAddingNewDevice":
                    startAddingNewDevice();
                    break;

                case "actionShowDeviceSettings":
                    // The row's Intent is copied into the extras, carrying its deviceID to
                    // DeviceSettingsActivity; the reply comes back under request code 7837.
                    startThisActivityForResult(new Intent(getApplicationContext(), DeviceSettingsActivity.class)
                            .setAction("actionShowDeviceSettings")
                            .putExtras(item.getIntent()), 7837);
                    break;

                case "aAppLanguage":
                    // After a language is picked, the 'lang' setting is sent for the current
                    // device; on success the screen closes with result 16700 and zero transitions,
                    // and on failure it closes with the result unchanged.
                    selectLanguage((selectedLanguage)->{
                        Utils.showLoading(this);
                        MyKiGenericAPI.setSetting(Utils.getCurrentDeviceID(), "lang", selectedLanguage, true, (response)->{
                            Utils.hideLoading();
                            setResult(16700);
                            exitTransition = 0;
                            enterTransition = 0;
                            endMe();
                        }, ()->{
                            Utils.hideLoading();
                            endMe();
                        });
                    }, true);
                    break;
                case "actionShowDirectMarketingPopup":
                    // The single checkbox is preset from the cached 'marketing' flag in
                    // userSettings; the cached copy is updated only after the server accepts the
                    // change, which is sent with an empty device ID.
                    JSONObject userSettings = Preferences.getJSONObject(this, "userSettings");

                    Utils.showMultiItemSelectorDialog(this, getString(R.string.label_Direct_marketing),
                            "",
                            new String[] {getString(R.string.label_Agree_to_receive_marketing_information) },
                            new boolean[] { userSettings.optBoolean("marketing") },
                            new ArrayList<>(),
                            getString(R.string.button_OK), getString(R.string.button_Cancel),
                            (isOnArray) -> {
                                Utils.logData("Saving direct marketing information");
                                MyKiGenericAPI.setSetting("", "marketing", isOnArray[0], true, (response)->{
                                    try {
                                        // JSONObject.put declares a checked exception, so the
                                        // update is wrapped in try.
                                        userSettings.put("marketing", isOnArray[0]);
                                        Preferences.put(this, "userSettings", userSettings);
                                    } catch (Exception e) {
                                    }
                                }, null);
                            }, null, true);
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent requestIntent) {
        Utils.logData("!!!onActivityResult( requestCode "+requestCode+", resultCode "+resultCode+", requestIntent "+requestIntent+" )");
        Utils.logIntentExtras(requestIntent, "!!!AppSettingsActivity::onActivityResult");

        // Only specific request and result pairs are handled here; every other combination falls
        // through to the base call at the end.
        switch(requestCode) {
            case 7775:
                // The child's result code and its Intent are passed unchanged to this screen's
                // caller.
                if (resultCode == 16660) {
                    setResult(16660, requestIntent);

                    // и затваряме настройките
                    endMe();
                    return;
                }
                break;
            case 7781:
                if (resultCode == 16630){
                    setResult(16630);

                    // и затваряме настройките
                    endMe();
                    return;
                }
                break;
            case 7837:
                // From device settings, 16650 rebuilds the whole screen, 16660 with a non-empty
                // deviceID refreshes just that row, and any other result goes straight to the base
                // class.
                switch(resultCode) {
                    case 16650:
                        recreate();
                        return;
                    case 16660:
                        if(requestIntent != null && requestIntent.hasExtra("deviceID")) {
                            String deviceID = requestIntent.getStringExtra("deviceID");
                            if(deviceID.length() > 0) {
                                // ако имаме какво да обновим...
                                GenericListItem item = deviceListAdapter.findItem("actionShowDeviceSettings", "deviceID", deviceID);
                                if(item != null && MainActivity.deviceBitmapList.containsKey(deviceID)){
                                    Bitmap deviceImage = Utils.getRoundedCornerBitmap(MainActivity.deviceBitmapList.get(deviceID), 0);
                                    item.setBitmap(deviceImage);
                                    item.setTitle(Utils.getDevice(deviceID).getName());
                                    deviceListAdapter.notifyItemChanged(item.getAdapterPosition());
                                }

                                super.onActivityResult(requestCode, resultCode, requestIntent);
                                return;
                            }
                        }

                        // A 16660 result without a usable deviceID breaks out here and still
                        // reaches the base call at the end.
                        break;
                    default:
                        super.onActivityResult(requestCode, resultCode, requestIntent);
                        return;
                }
                break;
            case 7832:
                // Result 16630 from the account screen is reported to the caller as 16710 before
                // closing.
                if(resultCode == 16630){
                    setResult(16710);
                    endMe();
                    return;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, requestIntent);
    }
}
