/*
 * Shows the settings screen for one tracked device and carries out the changes and commands picked
 * from it. onCreate resolves which device to show, inflates three RecyclerViews (settings,
 * commands, device information) with their own GenericListAdapter, and calls fetchAndShowSettings,
 * which loads settings and online state from MyKiGenericAPI before building the rows. Every row
 * carries an Intent whose action string is its key: taps go to settingsItemActivated, switch flips
 * go to settingsItemToggled, and onActivityResult finds rows again with findItem(action). The
 * currentDevice object is shared by all of these; handlers update it locally, send the change to
 * the server, and redraw the affected row.
 */
package com.weldalia.mykifamily.activities.device;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.activities.account.LogInOrRegisterActivity;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.helpers.SafeZone;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;

import java.util.Arrays;

import org.json.JSONObject;

public class DeviceSettingsActivity extends BaseActivity
{
    /**
     * ID of the device this screen edits, passed to every API call and as the "deviceID" extra to
     * each screen opened from here.
     */
    private String currentDeviceID;
    /**
     * Local copy of the device; rows read their state from it and toggle handlers write new values
     * into it before or after saving them on the server.
     */
    private GenericMyKiDevice currentDevice;
    /**
     * Outer scroller holding the three lists; used to post view changes and to scroll back when
     * the information list is hidden.
     */
    private NestedScrollView mainScroller;
    private RecyclerView deviceCommandsList, deviceInformationList, deviceSettingsList;
    private GenericListAdapter deviceSettingsListAdapter, deviceCommandsListAdapter, deviceInformationListAdapter;
    /**
     * Bound to the main looper, so the delayed tasks posted for the reboot, power-off and reset
     * commands run on the UI thread.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created before anything else so later callbacks can post delayed work to it.
        mHandler = new Handler(Looper.getMainLooper());


        // Without a launching Intent nothing is shown and endMe is called right away.
        if (getIntent() != null) {
            // A "deviceID" extra selects that device; without it the device currently selected in
            // Utils is used.
            if (getIntent().hasExtra("deviceID")) {
                currentDeviceID = getIntent().getStringExtra("deviceID");
                currentDevice = Utils.getDevice(currentDeviceID);
            }
            else {
                currentDeviceID = Utils.getCurrentDeviceID();
                currentDevice = Utils.getCurrentDevice();
            }
            Utils.logData("Current device: " + currentDeviceID + ", " + currentDevice.getName());

            // A launcher can ask for one setting to open directly. For "actionShowDeviceContacts"
            // the contacts screen opens and endMe is called before setContentView, so no views or
            // adapters are set up in that path. Other values fall through to the normal screen.
            if (getIntent().hasExtra("cmdShowSpecificSetting")) {
                String specificSetting = getIntent().getStringExtra("cmdShowSpecificSetting");
                switch (specificSetting) {
                    case "actionShowDeviceContacts":
                        openDeviceContacts(specificSetting);
                        endMe();
                        return;
                }
            }

            // The layout must be inflated before any findViewById call below, and the adapters
            // must exist before fetchAndShowSettings, which fills them.
            setContentView(R.layout.activity_device_settings);

            ((TextView)findViewById(R.id.mainHeader).findViewById(R.id.deviceName)).setText(currentDevice.getName());
            // The add-device icon in the shared header is hidden but keeps its space (INVISIBLE,
            // not GONE); the back icon behaves like the system back button.
            findViewById(R.id.mainHeader).findViewById(R.id.ivAddDevice).setVisibility(View.INVISIBLE);
            findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());
            findViewById(R.id.deviceStatusInfo).setVisibility(View.GONE);

            mainScroller = findViewById(R.id.mainScroller);
            deviceSettingsList = findViewById(R.id.deviceGeneralSettings);
            deviceCommandsList = findViewById(R.id.deviceCommands);
            deviceInformationList = findViewById(R.id.deviceStatusInfo);

            // Commands and information stay hidden until the data has loaded and
            // fetchAndShowSettings makes them visible.
            deviceCommandsList.setVisibility(View.GONE);
            deviceInformationList.setVisibility(View.GONE);

            deviceSettingsListAdapter = new GenericListAdapter(this);
            deviceCommandsListAdapter = new GenericListAdapter(this);
            // The information list uses the status-info item layout both with and without a
            // subtitle.
            deviceInformationListAdapter = new GenericListAdapter(this)
                    .setItemLayout(R.layout.device_status_info_item)
                    .setItemLayoutNoSubTitle(R.layout.device_status_info_item);

            fetchAndShowSettings();
        }
        else {
            endMe();
        }
    }

    /**
     * Rebuilds all three lists. With modify rights it shows a loading row, asks the server for the
     * device settings, then for the online state, and only inside the second callback adds the
     * rows from currentDevice; a failure in either request calls endMe. Without modify rights only
     * the delete command is shown. The reset command calls this again later, so it clears the
     * lists first.
     */
    private void fetchAndShowSettings()
    {
        // Clearing here keeps a repeated call from adding every command and information row a
        // second time.
        deviceCommandsListAdapter.clear();
        deviceCommandsList.setVisibility(View.GONE);

        deviceInformationListAdapter.clear();
        deviceInformationList.setVisibility(View.GONE);


        if (currentDevice.canBeModifiedByMe()) {
            // A temporary one-row adapter shows the loading text; the real settings adapter is
            // swapped back in once all rows are added.
            GenericListAdapter loadingAdapter = new GenericListAdapter(this);
            loadingAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_Loading_please_wait_)));
            deviceSettingsListAdapter.clear();
            deviceSettingsList.setAdapter(loadingAdapter);


            // The two requests are nested so rows are built only after both answers have arrived;
            // the online answer is only logged, and rows take their state from currentDevice.
            MyKiGenericAPI.getDeviceSettings(currentDeviceID, devicePreferences -> {
            Utils.logData("Device " + currentDeviceID + " settings are here...");

            MyKiGenericAPI.isDeviceOnline(currentDeviceID, isOnline -> {

                Utils.logData("Device " + currentDeviceID + " is online: " + isOnline + "...");
                Utils.logData("The device is a " + currentDevice.getClass().getName());

                // Stays null when the device has no stored image, so the owner row then shows only
                // its icon.
                Bitmap watchImage = null;

                if (currentDevice.hasImage()) {
                    // The decoded image file goes through the rounded-corner helper with a radius
                    // argument of 0.
                    watchImage = Utils.getRoundedCornerBitmap(BitmapFactory.decodeFile(currentDevice.getFullImagePath(this)), 0);
                }

                // Each row's Intent action is the key the tap, toggle and onActivityResult
                // handlers switch on; the "deviceID" extra is forwarded when a screen is started
                // from it.
                deviceSettingsListAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_Owner_information, currentDevice.getName())).setSubtitle(getString(R.string.label_Set_information_about_the_device_owner)).setBitmap(watchImage).setIcon(R.drawable.watch_information).setIntent(new Intent("actionShowOwnerInformation").putExtra("deviceID", currentDeviceID)));

                // The pending friend request count is shown as a badge on the contacts row.
                deviceSettingsListAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_Contacts)).setSubtitle(getString(R.string.label_Contacts_description)).setIcon(R.drawable.shitty_phonebook).setIntent(new Intent("actionShowDeviceContacts").putExtra("deviceID", currentDeviceID)).setValueInt(currentDevice.getFriendRequests()).setValueIsBadge(true));
                // The flag icon of the current language is a sub icon; the language handler swaps
                // it after a save.
                deviceSettingsListAdapter.addItem(new GenericListItem().setType(GenericListItem.ItemType.GENERIC_WITH_SUB_ICON).setTitle(getString(R.string.label_Device_language)).setSubtitle(getString(R.string.label_Device_language_description)).setIcon(R.drawable.shitty_device_language).setSubIcon(currentDevice.getCurrentLanguageIcon(getResources())).setIntent(new Intent("actionChooseDeviceLanguage").putExtra("deviceID", currentDeviceID)));
                if (currentDevice.supportsDisplaySettings()) {
                    deviceSettingsListAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_Display_settings)).setSubtitle(getString(R.string.label_Display_settings_description)).setIcon(R.drawable.shitty_display_settings).setIntent(new Intent("actionShowDeviceDisplaySettings").putExtra("deviceID", currentDeviceID)));
                }

                if (currentDevice.isDndSupported()) {
                    Utils.logData("!!!DND: " + currentDevice.getDndSetting().toString());
                    // A toggle row: its switch goes to settingsItemToggled, while tapping the row
                    // itself opens the DND editor in settingsItemActivated.
                    deviceSettingsListAdapter.addItem(new GenericListItem().setType(GenericListItem.ItemType.TOGGLE_BUTTON).setTitle(getString(R.string.label_Do_not_disturb)).setSubtitle(currentDevice.getDndSummary(this)).setIcon(R.drawable.shitty_dnd).setOn(currentDevice.isDndEnabled()).setIntent(new Intent("actionShowDeviceDND").putExtra("deviceID", currentDeviceID)));
                }
                if (currentDevice.supportsNightMode()) {
                    // Until night mode is set up the subtitle is the generic description rather
                    // than the summary, and the toggle handler then opens the editor instead of
                    // saving.
                    deviceSettingsListAdapter.addItem(new GenericListItem().setType(GenericListItem.ItemType.TOGGLE_BUTTON).setTitle(getString(R.string.label_Night_mode)).setSubtitle(currentDevice.isNightModeSetUp() ? currentDevice.getNightModeSummary() : getString(R.string.label_Night_mode_description)).setIcon(R.drawable.shitty_night_mode).setOn(currentDevice.isNightModeEnabled()).setIntent(new Intent("actionShowDeviceNightMode").putExtra("deviceID", currentDeviceID)));
                }

                deviceSettingsListAdapter.addItem(new GenericListItem().setType(GenericListItem.ItemType.TOGGLE_BUTTON).setTitle(getString(R.string.label_Low_power_mode)).setSubtitle(getString(R.string.label_Low_power_mode_description)).setIcon(R.drawable.shitty_low_power_mode).setOn(currentDevice.isBatterySaveModeEnabled()).setIntent(new Intent("actionShowDeviceBatterySave").putExtra("deviceID", currentDeviceID)));

                if (currentDevice.supportsAutoPowerOff()) {
                    // Auto power off and auto reboot follow the same pattern: the set time as
                    // subtitle when set up, otherwise the description.
                    deviceSettingsListAdapter.addItem(new GenericListItem().setType(GenericListItem.ItemType.TOGGLE_BUTTON).setTitle(getString(R.string.label_Auto_power_off)).setSubtitle(currentDevice.isAutoPowerOffSetUp() ? currentDevice.getAutoPowerOffTime() : getString(R.string.label_Auto_power_off_description)).setIcon(R.drawable.shitty_auto_power_off).setOn(currentDevice.isAutoPowerOffEnabled()).setIntent(new Intent("actionShowDeviceAutoPowerOff").putExtra("deviceID", currentDeviceID)));
                }
                if (currentDevice.supportsAutoReboot()) {
                    deviceSettingsListAdapter.addItem(new GenericListItem().setType(GenericListItem.ItemType.TOGGLE_BUTTON).setTitle(getString(R.string.label_Auto_reboot)).setSubtitle(currentDevice.isAutoRebootSetUp() ? currentDevice.getAutoRebootTime() : getString(R.string.label_Auto_reboot_description)).setIcon(R.drawable.shitty_auto_reboot).setOn(currentDevice.isAutoRebootEnabled()).setIntent(new Intent("actionShowDeviceAutoReboot").putExtra("deviceID", currentDeviceID)));
                }

                Utils.logData("speedLimit original: " + currentDevice.getSpeedLimitSafeZone());

                // The subtitle shows the configured speed when it is above zero, e.g. a speed of
                // 60 is formatted through label_d_km_h; a speed of 0 shows the description.
                deviceSettingsListAdapter.addItem(new GenericListItem().setType(GenericListItem.ItemType.TOGGLE_BUTTON).setTitle(getString(R.string.label_Speed_limit)).setSubtitle((currentDevice.getSpeedLimitSafeZone().getSpeed() > 0) ? getString(R.string.label_d_km_h, currentDevice.getSpeedLimitSafeZone().getSpeed()) : getString(R.string.label_Speed_limit_description)).setIcon(R.drawable.shitty_speed_limit).setOn(currentDevice.isSpeedLimitEnabled()).setIntent(new Intent("actionSetDeviceSpeedLimit").putExtra("deviceID", currentDeviceID)));
                if (currentDevice.supportsLocationLiveMode()) {
                    deviceSettingsListAdapter.addItem(new GenericListItem().setType(GenericListItem.ItemType.TOGGLE_BUTTON).setTitle(getString(R.string.label_Auto_live_location)).setSubtitle(getString(R.string.label_Auto_live_location_description)).setIcon(R.drawable.shitty_auto_location).setOn(currentDevice.isAutoLiveLocationModeEnabled()).setIntent(new Intent("actionSetDeviceAutoLiveLocation").putExtra("deviceID", currentDeviceID)));
                }

                if (currentDevice.supportsNecklaceMode()) {
                    deviceSettingsListAdapter.addItem(new GenericListItem().setType(GenericListItem.ItemType.TOGGLE_BUTTON).setTitle(getString(R.string.label_Necklace_mode)).setSubtitle(getString(R.string.label_Necklace_mode_description)).setIcon(R.drawable.necklace_mode).setOn(currentDevice.isNecklaceModeEnabled()).setIntent(new Intent("actionShowDeviceNecklaceMode").putExtra("deviceID", currentDeviceID)));
                }

                // A device may get a link to a full audio settings screen, a simple sound switch,
                // or both, depending on these two checks.
                if (currentDevice.supportsAudioSettings()) {
                    deviceSettingsListAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_Sounds)).setSubtitle(getString(R.string.label_Sounds_settings_description)).setIcon(R.drawable.shitty_sound_settings).setIntent(new Intent("actionShowDeviceAudioSettings").putExtra("deviceID", currentDeviceID)));
                }
                if (currentDevice.canToggleAudio()) {
                    deviceSettingsListAdapter.addItem(new GenericListItem().setType(GenericListItem.ItemType.TOGGLE_BUTTON).setTitle(getString(R.string.label_Sounds)).setIcon(R.drawable.shitty_sound_settings).setOn(currentDevice.isSoundEnabled()).setIntent(new Intent("actionToggleDeviceSound").putExtra("deviceID", currentDeviceID)));
                }

                deviceSettingsListAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_Alarms)).setSubtitle(getString(R.string.label_Alarms_description)).setIcon(R.drawable.shitty_alarms).setIntent(new Intent("actionShowDeviceAlarms").putExtra("deviceID", currentDeviceID)));

                // Sharing is offered only to the owner and only for shareable devices; the
                // subtitle depends on the count of privileged users, e.g. 0 gives the plain
                // description, 1 the singular text, 3 the plural text with 3 filled in.
                if (currentDevice.isOwnedByMe() && currentDevice.canBeShared()) {
                    deviceSettingsListAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_Device_sharing)).setSubtitle(currentDevice.getPrivilegedUsersCount() > 0 ? (currentDevice.getPrivilegedUsersCount() == 1 ? getString(R.string.label_Device_sharing_information_one) : getString(R.string.label_Device_sharing_information_many, currentDevice.getPrivilegedUsersCount())) : getString(R.string.label_Device_sharing_information)).setIcon(R.drawable.device_shared).setIntent(new Intent("actionShowDeviceSharingInformation")));
                }

                // The setup guide row appears only when this device is also the one currently
                // selected in Utils; the guide handler checks the same condition.
                if (currentDeviceID.equals(Utils.getCurrentDeviceID())) {
                    deviceSettingsListAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_Setup_guide)).setSubtitle(getString(R.string.label_Setup_guide_description)).setIcon(R.drawable.shitty_user_guide).setIntent(new Intent("actionShowDeviceSetupGuide")));
                }

                if (MainActivity.isDebuggable) {
                    deviceSettingsListAdapter.addItem(new GenericListItem().setTitle("Debug settings...").setIntent(new Intent("actionShowDeviceAllSettings").putExtra("deviceID", currentDeviceID)));
                }

                // Replaces the loading adapter with the filled one.
                deviceSettingsList.setAdapter(deviceSettingsListAdapter);
                deviceSettingsList.setVisibility(View.VISIBLE);

                deviceCommandsListAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_Restart_device)).setSubtitle(getString(R.string.label_Restart_device_description)).setIcon(R.drawable.device_settings_restart).setIntent(new Intent("cDeviceReboot")));
                deviceCommandsListAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_Power_off_device)).setSubtitle(getString(R.string.label_Power_off_device_description)).setIcon(R.drawable.device_settings_shut_down).setIntent(new Intent("cDeviceShutDown")));
                deviceCommandsListAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_Locate_the_device)).setSubtitle(getString(R.string.label_Locate_the_device_description)).setIcon(R.drawable.device_settings_locate).setIntent(new Intent("cDevicePlaySound")));

                // Only one of the lock and unlock rows is added, chosen from the current lock
                // state; the handlers swap the row to the other action after success.
                if (currentDevice.canBeLocked()) {
                    if (currentDevice.isLocked()) {
                        deviceCommandsListAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_Unlock_device)).setSubtitle(getString(R.string.label_Unlock_device_description)).setIcon(R.drawable.device_settings_lock).setIntent(new Intent("cDeviceUnlock")));
                    }
                    else {
                        deviceCommandsListAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_Lock_device)).setSubtitle(getString(R.string.label_Lock_device_description)).setIcon(R.drawable.device_settings_lock).setIntent(new Intent("cDeviceLock")));
                    }
                }

                deviceCommandsListAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_Reset_settings)).setSubtitle(getString(R.string.label_Reset_settings_description)).setIcon(R.drawable.device_settings_reset_settings).setIntent(new Intent("cDeviceReset")));
                deviceCommandsListAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_Delete_device)).setSubtitle(getString(R.string.label_Delete_device_description)).setIcon(R.drawable.device_settings_delete).setIntent(new Intent("cDeviceRemove")));

                // In debuggable builds the information list is visible already, so the About row
                // that reveals it is left out.
                if (!isDebuggable)
                {
                    deviceCommandsListAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_About_device)).setSubtitle(getString(R.string.label_About_device_description)).setIcon(R.drawable.shitty_about_device).setIntent(new Intent("actionShowAboutDevice")));
                }

                // The commands adapter is attached now; the firmware row from the update check is
                // inserted into it later.
                deviceCommandsList.setAdapter(deviceCommandsListAdapter);
                deviceCommandsList.setVisibility(View.VISIBLE);

                // The firmware update check is skipped when the testing check in Utils returns
                // true.
                if (!Utils.isGoogleTesting()) {
                    currentDevice.checkForOTAUpdate(ota -> {
                        try {
                            // An update counts as available in debuggable builds, or when the
                            // firmware string parses as a number below the server version, e.g.
                            // firmware "20" against version 25 gives true. A firmware string that
                            // does not parse throws, and the catch below then adds no firmware
                            // row.
                            boolean isUpdateAvailable = MainActivity.isDebuggable || (currentDevice.getFirmwareVersion().length() > 0 && Long.parseLong(currentDevice.getFirmwareVersion()) < ota.optLong("version"));
                            // Inserted at position 0 so it tops the command list. The size is
                            // divided by 1024 twice, e.g. 3145728 gives 3.0, and the version
                            // multiplied by 1000 is also passed to formatDate as a timestamp. The
                            // row is disabled when no update is available, so
                            // settingsItemActivated ignores taps on it.
                            deviceCommandsListAdapter.addItem(0, new GenericListItem().setTitle(getString(R.string.label_Update_firmware)).setSubtitle((isUpdateAvailable) ? (getString(R.string.label_Update_firmware_detailed, ota.optLong("version"), (ota.optDouble("size") / 1024D / 1024D), Utils.formatDate(((long) (ota.optLong("version") * 1000)), "MMM dd, HH:mm"))) : getString(R.string.label_Your_device_is_up_to_date)).setIcon(R.drawable.device_settings_upgrade).setIntent(new Intent("cDeviceOtaUpdate").putExtra("OTA", ota.toString())).setEnabled(isUpdateAvailable));
                            // The adapter is already attached to its RecyclerView, so the insert
                            // must be announced for the new row to appear.
                            deviceCommandsListAdapter.notifyItemInserted(0);
                        } catch (Exception e) {

                        }

                    });
                }

                deviceInformationListAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_Device_type)).setSubtitle(currentDevice.getDeviceCodeName(this)));
                if (currentDevice.getRegistrationTimestamp() > 0) {
                    // The registration timestamp is multiplied by 1000 before being formatted, so
                    // a stored value of 1500 is passed as 1500000.
                    deviceInformationListAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_Registered_on)).setSubtitle(Utils.formatDate(((long) (currentDevice.getRegistrationTimestamp() * 1000)), "yyyy-MM-dd HH:mm:ss")));
                }
                if (currentDevice.getSerialNumber().length() > 0) {
                    deviceInformationListAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_Serial_number)).setSubtitle(currentDevice.getSerialNumber()));
                }
                // The IMEI row is always added; serial number, IMSI, firmware and PIN rows only
                // when their strings are not empty.
                deviceInformationListAdapter.addItem(new GenericListItem().setTitle("IMEI").setSubtitle(currentDevice.getIMEI()));
                if (currentDevice.getIMSI().length() > 0) {
                    deviceInformationListAdapter.addItem(new GenericListItem().setTitle("IMSI").setSubtitle(currentDevice.getIMSI()));
                }
                if (currentDevice.getFirmwareVersion().length() > 0) {
                    deviceInformationListAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_Firmware_version)).setSubtitle(currentDevice.getFirmwareVersion()));
                }
                if (currentDevice.getSystemMenuPIN().length() > 0) {
                    deviceInformationListAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_System_menu_PIN)).setSubtitle(currentDevice.getSystemMenuPIN()));
                }

                // The band is appended in upper case only when present, e.g. operator "Op" and
                // band "lte" give "Op, LTE"; an empty band leaves just the operator.
                deviceInformationListAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_Mobile_network)).setSubtitle(currentDevice.getMobileOperator() + ((currentDevice.getMobileBand().length() > 0) ? (", " + currentDevice.getMobileBand().toUpperCase()) : "")));

                // Uptime rows need a known boot time; a value of 0 or less skips uptime and
                // battery rows.
                long lastUptime = currentDevice.getLastBootTime();
                if (lastUptime > 0) {
                    long lastBatteryUnplugTime = currentDevice.getLastBatteryUnplugTime();
                    // An online device measures up to now; an offline one up to its last status
                    // report, and the row title changes to "last uptime".
                    long lastUptimeEnd = (currentDevice.isOnline()) ? System.currentTimeMillis() : currentDevice.getLastStatusTimeStamp();

                    // An unplug time earlier than the last boot is raised to the boot time, so the
                    // on-battery time never exceeds uptime, e.g. unplug 100 and boot 200 measure
                    // from 200.
                    if (lastBatteryUnplugTime < lastUptime) {
                        lastBatteryUnplugTime = lastUptime;
                    }

                    String uptimeSubTitle = Utils.timeBetween(lastUptime, lastUptimeEnd, true);

                    deviceInformationListAdapter.addItem(new GenericListItem().setTitle(currentDevice.isOnline() ? getString(R.string.label_Uptime) : getString(R.string.label_Last_uptime)).setSubtitle(uptimeSubTitle));
                    // On-battery duration and the unplug percentage are shown only while the
                    // device is not charging; the percentage only when above 0.
                    if (!currentDevice.isCharging()) {
                        deviceInformationListAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_On_battery)).setSubtitle(Utils.timeBetween(lastBatteryUnplugTime, lastUptimeEnd, true)));
                        int batteryUnpluggedAt = currentDevice.getBatteryUnpluggedAt();
                        if (batteryUnpluggedAt > 0) {
                            deviceInformationListAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_Battery_unplugged_at)).setSubtitle(getString(R.string.label__d_percent, batteryUnpluggedAt)));
                        }
                    }
                }
                deviceInformationListAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_Battery_cycles)).setSubtitle(getString(R.string.label_battery__charging__full__, currentDevice.getBatteryChargingCycles(), currentDevice.getBatteryFullCycles())));

                deviceInformationList.setAdapter(deviceInformationListAdapter);
                // Outside debuggable builds the list stays hidden until the About row reveals it.
                deviceInformationList.setVisibility(isDebuggable ? View.VISIBLE : View.GONE);

            }, this::endMe);

        }, this::endMe);


            // An "otaData" extra opens the firmware dialog right away without waiting for the
            // requests above; true makes the dialog call endMe once it is closed.
            if (getIntent().hasExtra("otaData")) {
                try {
                    showOTAUpdateInformation(new JSONObject(getIntent().getStringExtra("otaData")), true);
                } catch (Exception e) {  }
            }
        }
        else {
            Utils.logData("No modify permissions. Showing only delete device...");

            // Without modify rights the device can still be deleted; it is the only command
            // offered.
            deviceCommandsListAdapter.addItem(new GenericListItem().setTitle(getString(R.string.label_Delete_device)).setSubtitle(getString(R.string.label_Delete_device_description)).setIcon(R.drawable.device_settings_delete).setIntent(new Intent("cDeviceRemove")));


            deviceSettingsList.setVisibility(View.GONE);
            deviceCommandsList.setAdapter(deviceCommandsListAdapter);
            deviceCommandsList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume()
    {
        // The API and Utils are bound to this activity before super.onResume runs.
        MyKiGenericAPI.init(this);
        Utils.init(this);

        super.onResume();
    }


    @Override
    public void settingsItemToggled(GenericListItem item, GenericListAdapter adapter) {

        Utils.logData("Item toggled: " + item);

        boolean on = item.isOn();

        // Integer form of the switch for settings stored as numbers: on gives 1, off gives 0.
        int newValue = (on) ? 1 : 0;
        if (item.getIntent() != null) {
            switch (item.getIntent().getAction()) {
                case "actionShowDeviceNightMode":
                    Utils.logData("Night mode: " + currentDevice.getNightModeSetting());
                    // Night mode with no schedule cannot just be enabled: the switch is put back
                    // and redrawn, and the night mode screen opens for setup.
                    if (!currentDevice.isNightModeSetUp()) {
                        item.setOn(!on);
                        adapter.notifyItemChanged(item.getAdapterPosition());
                        settingsItemActivated(item, adapter);
                        return;
                    }
                    currentDevice.setNightModeEnabled(on);
                    // The whole night mode setting object is sent, not only the on flag, so it
                    // must be updated locally first.
                    MyKiGenericAPI.setSetting(currentDeviceID, currentDevice.getSettingName("nightMode"), currentDevice.getNightModeSetting(), false, res -> {
                        Toast.makeText(this, R.string.label_Settings_updated, Toast.LENGTH_SHORT).show();
                    }, null);
                    break;
                case "actionShowDeviceNecklaceMode":
                    Utils.logData("New necklace mode: " + newValue);
                    // Here the local state changes only after the server accepts the value; on
                    // failure only the switch is rolled back.
                    MyKiGenericAPI.setSetting(currentDeviceID, currentDevice.getSettingName("necklace_mode"), newValue, false, res -> {
                        Utils.logData("Necklace mode set to " + newValue);
                        currentDevice.setNecklaceModeEnabled(on);
                        Toast.makeText(this, R.string.label_Settings_updated, Toast.LENGTH_SHORT).show();
                    }, () -> {
                        //Roll back!
                        item.setOn(!on);
                        adapter.notifyItemChanged(item.getAdapterPosition());
                    });

                    break;
                case "actionShowDeviceAutoPowerOff":
                    // Unlike night mode, the switch is not put back here; the auto power off
                    // screen opens and its result refreshes the row through onActivityResult.
                    if (!currentDevice.isAutoPowerOffSetUp()) {
                        settingsItemActivated(item, adapter);
                        return;
                    }
                    currentDevice.setAutoPowerOffEnabled(on);
                    MyKiGenericAPI.setSetting(currentDeviceID, currentDevice.getSettingName("autoPowerOff"), currentDevice.getAutoPowerOffSetting(), false, res -> {
                        Toast.makeText(this, R.string.label_Settings_updated, Toast.LENGTH_SHORT).show();
                    }, null);

                    break;
                case "actionShowDeviceAutoReboot":
                    if (!currentDevice.isAutoRebootSetUp()) {
                        settingsItemActivated(item, adapter);
                        return;
                    }
                    currentDevice.setAutoRebootEnabled(on);
                    MyKiGenericAPI.setSetting(currentDeviceID, currentDevice.getSettingName("autoReboot"), currentDevice.getAutoRebootSetting(), false, res -> {
                        Toast.makeText(this, R.string.label_Settings_updated, Toast.LENGTH_SHORT).show();
                    }, null);

                    break;
                case "actionToggleDeviceSound":
                    // setSoundEnabled returns the audio profile number that matches the new state,
                    // and that number is what gets saved.
                    int audioProfile = currentDevice.setSoundEnabled(on);
                    Utils.logData("Setting new audio profile: " + audioProfile);
                    MyKiGenericAPI.setSetting(currentDeviceID, currentDevice.getSettingName("audioProfile"), audioProfile, false, res -> {
                        Utils.logData("Audio profile " + audioProfile + " saved");
                        Toast.makeText(this, R.string.label_Settings_updated, Toast.LENGTH_SHORT).show();
                    }, () -> {
                        //Roll back!
                        item.setOn(!on);
                        adapter.notifyItemChanged(item.getAdapterPosition());
                    });

                    break;
                case "actionShowDeviceBatterySave":
                    try {
                        currentDevice.setBatterySaveModeEnabled(on);
                        // Battery save is sent as a JSON object with one "enabled" key holding the
                        // new local state.
                        MyKiGenericAPI.setSetting(currentDeviceID, currentDevice.getSettingName("batterySaveMode"), new JSONObject().put("enabled", currentDevice.isBatterySaveModeEnabled()), false, res -> {
                            Toast.makeText(this, R.string.label_Settings_updated, Toast.LENGTH_SHORT).show();
                        }, () -> {
                            //Roll back!
                            item.setOn(!on);
                            adapter.notifyItemChanged(item.getAdapterPosition());
                        });
                    } catch (Exception e) {
                    }

                    break;
                case "actionShowDeviceDND":
                    try {
                        currentDevice.setDndEnabled(on);
                        MyKiGenericAPI.setSetting(currentDeviceID, currentDevice.getSettingName("dndTime"), currentDevice.getDndSetting(), false, res -> {
                            Toast.makeText(this, R.string.label_Settings_updated, Toast.LENGTH_SHORT).show();
                        }, () -> {
                            //Roll back!
                            item.setOn(!on);
                            adapter.notifyItemChanged(item.getAdapterPosition());
                        });

                    } catch (Exception e) {
                    }

                    break;
                case "actionSetDeviceAutoLiveLocation":
                    currentDevice.setAutoLiveLocationModeEnabled(on);
                    // Auto live location is sent as a plain boolean read back from the device
                    // after the local update.
                    MyKiGenericAPI.setSetting(currentDeviceID, currentDevice.getSettingName("autoLiveMode"), currentDevice.isAutoLiveLocationModeEnabled(), false, res -> {
                        Toast.makeText(this, R.string.label_Settings_updated, Toast.LENGTH_SHORT).show();
                    }, null);

                    break;
                case "actionSetDeviceSpeedLimit":
                    // Speed limit lives in a safe zone with its own ID; the same zone object is
                    // edited and saved through setSafeZone.
                    int safeZoneID = currentDevice.getSpeedLimitSafeZoneID();
                    SafeZone speedLimit = currentDevice.getSpeedLimitSafeZone();
                    Utils.logData("speedLimit before: " + speedLimit.toString());
                    // Turning the limit on with no speed set opens the speed picker; turning it
                    // off works with any speed.
                    if (on && speedLimit.getSpeed() <= 0) {
                        settingsItemActivated(item, adapter);
                        return;
                    }
                    speedLimit.setEnabled(on);
                    speedLimit.setId(safeZoneID);
                    Utils.logData("Saving speedLimit: " + speedLimit.toString());
                    Utils.showLoading(this);
                    MyKiGenericAPI.setSafeZone(currentDeviceID, safeZoneID, speedLimit, res -> {
                        // The device copy and the row subtitle are updated only after the server
                        // saves the zone; the loading overlay is hidden on success and on failure.
                        currentDevice.setSafeZone(safeZoneID, speedLimit); //Update the local device copy
                        item.setSubtitle((speedLimit.getSpeed() > 0) ? getString(R.string.label_d_km_h, speedLimit.getSpeed()) : getString(R.string.label_Speed_limit_description));
                        adapter.notifyItemChanged(item.getAdapterPosition());
                        Utils.hideLoading();
                        Toast.makeText(this, R.string.label_Settings_updated, Toast.LENGTH_SHORT).show();
                    }, Utils::hideLoading);

                    break;
            }
        }
    }

    /**
     * Rows built here use no editable type, so this callback has nothing to do.
     */
    @Override
    public void settingsItemEditableActionTriggered(GenericListItem item, GenericListAdapter adapter, int editorActionId, EditText v)
    {
    }

    @Override
    public void onBackPressed()
    {
        // Outside debuggable builds, back first closes the information view opened by the About
        // row and brings the settings and command lists back; only a second back leaves the
        // screen.
        if (!isDebuggable && deviceInformationList.getVisibility() == View.VISIBLE) {
            Utils.hideElementWithAnimation(deviceInformationList, R.anim.fade_out_fake);
            Utils.showElementWithAnimation(deviceSettingsList, R.anim.fade_in, true);
            Utils.showElementWithAnimation(deviceCommandsList, R.anim.fade_in_fake, true);

            // Posted so the scroll runs after the lists have been shown again.
            mainScroller.post(() -> mainScroller.scrollTo(0, mainScroller.getHeight()));
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void settingsItemActivated(GenericListItem item, GenericListAdapter adapter)
    {
        Utils.logData("Setting selected for device " + currentDeviceID + ": " + item + ((item.getIntent() != null) ? (", intentAction: " + item.getIntent().getAction()) : ""));

        if (!item.isEnabled()) {
            return;
        }

        if (item.getIntent() != null)
        {
            switch (item.getIntent().getAction())
            {
                case "actionShowDeviceAlarms":
                    startThisActivity(new Intent(this, AlarmListActivity.class).putExtra("deviceID", currentDeviceID));

                    break;
                case "actionChooseDeviceLanguage":
                    String[]deviceLanguages = currentDevice.getLanguagesArray(getResources());
                    // The device's stored language is a "real" index that is mapped to a position
                    // in the displayed list; that position preselects the dialog.
                    int deviceCurrentLanguage = currentDevice.getIndexOfRealLanguage(currentDevice.getLanguage());
                    Utils.logData("Current device language: "+currentDevice.getLanguage()+"/"+deviceCurrentLanguage+" ("+deviceLanguages[deviceCurrentLanguage]+"). All: "+Arrays.toString(deviceLanguages));
                    Utils.showDialogWithASingleListItemSelector(this, getString(R.string.label_Device_language), getString(R.string.label_Device_language_description), deviceLanguages, deviceCurrentLanguage, 0, getString(R.string.button_OK), getString(R.string.button_Cancel), ()-> {
                        int selectedLang = Utils.getSingleListSelectedItemIndex();
                        // The picked list position is mapped back to the device's real index
                        // before saving.
                        int selectedRealLang = currentDevice.getRealLanguageIndex(selectedLang);
                        Utils.logData("Selected: "+selectedLang+", real: "+selectedRealLang+", current: "+deviceCurrentLanguage);

                        // Nothing is sent when the current language is picked again.
                        if (selectedLang != deviceCurrentLanguage) {
                            Utils.logData("Language OK-ed: " + Utils.getSingleListSelectedItemIndex() + " (" + Utils.getSingleListSelectedItem() + ")");
                            MyKiGenericAPI.setSetting(currentDeviceID, currentDevice.getSettingName("lang"), selectedRealLang, false, res -> {
                                Utils.logData("Language saved!");
                                currentDevice.setLanguage(selectedRealLang);
                                // After saving, the row's flag icon is taken from the updated
                                // device copy.
                                item.setSubIcon(currentDevice.getCurrentLanguageIcon(getResources()));
                                adapter.notifyItemChanged(item.getAdapterPosition());
                            }, null);
                        }
                    }, null, null, true);

                    break;
                case "cDeviceOtaUpdate":
                    try {
                        // The OTA data was stored on the firmware row as a JSON string extra when
                        // the update check added it.
                        JSONObject ota = new JSONObject(item.getIntent().getStringExtra("OTA"));
                        Utils.logData("Update information: " + ota.toString(2));
                        showOTAUpdateInformation(ota, false);
                    } catch (Exception e) {
                    }

                    break;
                case "actionSetDeviceAutoLiveLocation":
                    // The button reads Enable or Disable from the current state; confirming
                    // toggles the row through the adapter.
                    Utils.showMessageDialog(this, getString(R.string.label_Auto_live_location), getString(R.string.label_Auto_live_location_description_full), getString(!currentDevice.isAutoLiveLocationModeEnabled() ? R.string.button_Enable : R.string.button_Disable), getString(R.string.button_Cancel), () -> {
                        adapter.toggleItem(item);
                    }, null);

                    break;
                case "actionShowDeviceNightMode":
                    // Each request code here has a matching case in onActivityResult that
                    // refreshes the row when the result code fits.
                    startThisActivityForResult(new Intent(this, NightModeActivity.class).putExtra("deviceID", currentDeviceID), 7788);

                    break;
                case "actionShowDeviceDND":
                    startThisActivityForResult(new Intent(this, DoNotDisturbActivity.class).putExtra("deviceID", currentDeviceID), 7787);

                    break;
                case "actionShowDeviceSharingInformation":
                    startThisActivity(new Intent(this, DeviceSharingActivity.class).putExtra("deviceID", currentDeviceID));

                    break;
                case "actionToggleDeviceSound":
                    // Tapping the sound switch row opens the audio screen only for devices that
                    // also support audio settings.
                    if (currentDevice.supportsAudioSettings()) {
                        startThisActivityForResult(new Intent(this, currentDevice.getAudioSettingsActivity()).putExtra("deviceID", currentDeviceID), 7783);
                    }

                    break;
                case "actionShowDeviceAudioSettings":
                    // The row's own extras, including "deviceID", are forwarded to the audio
                    // settings screen.
                    startThisActivity(new Intent(this, currentDevice.getAudioSettingsActivity()).putExtras(item.getIntent()));

                    break;
                case "actionSetDeviceSpeedLimit":
                    // The labels in speedLimits and the values from getSpeedLimits are read with
                    // the same selected index, so the two arrays must line up.
                    String[]speedLimits = currentDevice.getSpeedLimitValues(getApplicationContext());
                    int safeZoneID = currentDevice.getSpeedLimitSafeZoneID();
                    SafeZone speedLimit = currentDevice.getSpeedLimitSafeZone();
                    Utils.showDialogWithASingleListItemSelector(this, getString(R.string.label_Speed_limit), getString(R.string.label_Speed_limit_information), speedLimits, currentDevice.getSelectedSpeedLimitIndex(), 0, getString(R.string.button_OK), getString(R.string.button_Cancel), ()-> {
                        Utils.logData("Enabling speed limit as " + speedLimits[Utils.getSingleListSelectedItemIndex()]);

                        speedLimit.setSpeed(currentDevice.getSpeedLimits()[Utils.getSingleListSelectedItemIndex()]);
                        speedLimit.setId(safeZoneID);
                        // Choosing a speed always enables the limit, and the row's switch is
                        // turned on after the save.
                        speedLimit.setEnabled(true);

                        Utils.logData("Saving speedLimit for "+currentDeviceID+": " + speedLimit.toString());

                        Utils.showLoading(this);
                        MyKiGenericAPI.setSafeZone(currentDeviceID, safeZoneID, speedLimit, res -> {
                            currentDevice.setSafeZone(safeZoneID, speedLimit); //Update the local device copy
                            item.setOn(true);
                            item.setSubtitle((speedLimit.getSpeed() > 0) ? getString(R.string.label_d_km_h, speedLimit.getSpeed()) : getString(R.string.label_Speed_limit_description));
                            adapter.notifyItemChanged(item.getAdapterPosition());
                            Utils.hideLoading();
                        }, Utils::hideLoading);
                    }, null, null, true);

                    break;
                case "actionShowOwnerInformation":
                    startThisActivityForResult(new Intent(this, OwnerInformationActivity.class).putExtra("deviceID", currentDeviceID), 7836);

                    break;
                case "actionShowDeviceContacts":
                    openDeviceContacts(item.getIntent().getAction());

                    break;
                case "actionShowDeviceAutoPowerOff":
                    startThisActivityForResult(new Intent(this, AutoPowerOffActivity.class).putExtra("deviceID", currentDeviceID), 7784);

                    break;
                case "actionShowDeviceAutoReboot":
                    startThisActivityForResult(new Intent(this, AutoRebootActivity.class).putExtra("deviceID", currentDeviceID), 7785);

                    break;
                case "actionShowDeviceDisplaySettings":
                    startThisActivity(new Intent(this, DeviceDisplaySettingsActivity.class).putExtra("deviceID", currentDeviceID));

                    break;
                case "actionShowDeviceBatterySave":
                    Utils.showMessageDialog(this, getString(R.string.label_Low_power_mode), getString(R.string.label_Battery_save_mode_description), getString(!currentDevice.isBatterySaveModeEnabled() ? R.string.button_Enable : R.string.button_Disable), getString(R.string.button_Cancel), () -> {
                        adapter.toggleItem(item);
                    }, null);

                    break;
                // Tapping the necklace row does nothing; only its switch changes the setting.
                case "actionShowDeviceNecklaceMode":
                    break;
                case "actionShowDeviceAllSettings":
                    try {
                        // Shows the raw settings, status and phonebook of the device as indented
                        // JSON in one dialog.
                        Utils.showMessageDialog(this, currentDevice.getName() + " settings", "SETTINGS\n--------------------\n" + currentDevice.getSettings().toString(2) + "\nSTATUS\n--------------------\n" + currentDevice.getStatus().toString(2) +"\nPHONEBOOK\n--------------------\n" + currentDevice.getPhoneBookAsJSONObject().toString(2) + "\n", "OK", "", () -> {}, null);
                    } catch (Exception e) {
                    }

                    break;
                case "actionShowDeviceSetupGuide":
                    // selectedOption indexes the device's setup completion steps, which map to an
                    // action; nothing happens unless this device is the one selected in Utils.
                    Utils.showSetupCompletionDialog(this, currentDeviceID, (int selectedOption) -> {
                        String newAction = currentDevice.getSetupCompletionIntentAction(currentDevice.setupCompletionSteps()[selectedOption]);
                        if (currentDevice.getId().equals(Utils.getCurrentDevice().getId())) {
                            switch (newAction) {
                                case "actionShowOwnerInformation":
                                    startThisActivity(new Intent(this, OwnerInformationActivity.class).setAction(newAction).putExtra("deviceID", currentDeviceID));
                                    break;
                                case "actionShowDeviceContacts":
                                    openDeviceContacts(newAction);
                                    break;
                                case "actionShowDeviceDisplaySettings":
                                    startThisActivity(new Intent(this, DeviceDisplaySettingsActivity.class).setAction(newAction).putExtra("deviceID", currentDeviceID));
                                    break;
                                case "actionShowSafeZonePage":
                                    // Sets a flag for MainActivity, closes the guide dialog and
                                    // ends this screen.
                                    MainActivity.goToSafeZonesOnResume = true;
                                    Utils.dismissCustomDialog();

                                    endMe();

                                    break;
                                case "actionShowDeviceAudioSettings":
                                    startThisActivity(new Intent(this, AudioSettingsActivity.class).setAction(newAction).putExtra("deviceID", currentDeviceID));
                                    break;
                                default:
                                    // Actions not matched above are started by action name alone.
                                    startThisActivity(newAction);
                                    break;
                            }
                        }
                    });

                    break;
                case "actionShowAboutDevice":
                    // Swaps the settings and command lists for the information list; back in
                    // onBackPressed reverses it.
                    mainScroller.post(() -> {
                        Utils.hideElementWithAnimation(deviceSettingsList, R.anim.fade_out_fake);
                        Utils.hideElementWithAnimation(deviceCommandsList, R.anim.fade_out_fake);

                        Utils.showElementWithAnimation(deviceInformationList, R.anim.fade_in, true);
                    });

                    break;
                case "cDevicePlaySound":
                    Utils.showMessageDialog(this, getString(R.string.label_Locate_the_device), getString(R.string.confirm_Locate_the_device), getString(R.string.button_Yes), getString(R.string.button_No), () -> {
                        MyKiGenericAPI.sendDevCmdToDevice(currentDeviceID, currentDevice.getDevCmdPlaySound(), "", null, res -> {
                            // The stop button is offered only when the device can stop the find-me
                            // sound; an empty label is passed otherwise.
                            Utils.showMessageDialog(this, getString(R.string.label_Locate_the_device), getString(R.string.label__s_is_ringing, currentDevice.getName()), getString(R.string.button_OK), (currentDevice.canStopFindMeFunction())?getString(R.string.button_Stop_playing_sound):"", null, ()-> {
                                MyKiGenericAPI.sendDevCmdToDevice(currentDeviceID, currentDevice.getDevCmdStopPlayingSound(), "", null, res2 -> {
                                }, null);
                            });
                        }, null);
                    }, null);
                    break;
                case "cDeviceLock":
                    Utils.showMessageDialog(this, getString(R.string.label_Lock_device), getString(R.string.label_Lock_device_confirmation), getString(R.string.button_Yes), getString(R.string.button_Cancel), ()-> {
                        Utils.logData("LOCKING DEVICE!");
                        // The lock flag is saved as a setting under the device's own key, not sent
                        // as a device command.
                        MyKiGenericAPI.setSetting(currentDeviceID, currentDevice.getPreferencesKeyLocked(), true, false, res -> {
                            Toast.makeText(this, R.string.label_Device_locked, Toast.LENGTH_SHORT).show();
                            item.setTitle(getString(R.string.label_Unlock_device));
                            item.setSubtitle(getString(R.string.label_Unlock_device_description));
                            // On success the row is rewritten into the opposite command, so the
                            // next tap unlocks; the list is not rebuilt.
                            item.setIntent(new Intent("cDeviceUnlock"));
                            adapter.notifyItemChanged(item.getAdapterPosition());
                        }, null);
                    }, null);
                    break;
                case "cDeviceUnlock":
                    Utils.showMessageDialog(this, getString(R.string.label_Unlock_device), getString(R.string.label_Unlock_device_confirmation), getString(R.string.button_Yes), getString(R.string.button_Cancel), ()-> {
                        Utils.logData("UNLOCKING DEVICE!");
                        MyKiGenericAPI.setSetting(currentDeviceID, currentDevice.getPreferencesKeyLocked(), false, false, res -> {
                            Toast.makeText(this, R.string.label_Device_unlocked, Toast.LENGTH_SHORT).show();
                            item.setTitle(getString(R.string.label_Lock_device));
                            item.setSubtitle(getString(R.string.label_Lock_device_description));
                            item.setIntent(new Intent("cDeviceLock"));
                            adapter.notifyItemChanged(item.getAdapterPosition());
                        }, null);
                    }, null);
                    break;
                case "cDeviceReboot":
                    Utils.showMessageDialog(this, getString(R.string.label_Restart_device), getString(R.string.confirm_Restart_device), getString(R.string.button_Yes), getString(R.string.button_No), ()-> {
                        MyKiGenericAPI.sendDevCmdToDevice(currentDeviceID, currentDevice.getDevCmdReboot(), "", null, res -> {
                            Dialog confirmation = Utils.showMessageDialog(this, getString(R.string.label_Restart_device), getString(R.string.label__s_is_rebooting, currentDevice.getName()), getString(R.string.button_OK), "", null, null);
                            // The confirmation dialog closes by itself after 5000 ms, that is 5
                            // seconds.
                            mHandler.postDelayed(confirmation::dismiss, 5000);
                        }, null);
                    }, null);
                    break;
                case "cDeviceShutDown":
                    Utils.showMessageDialog(this, getString(R.string.label_Power_off_device), getString(R.string.confirm_Power_off_device), getString(R.string.button_Yes), getString(R.string.button_No), ()-> {
                        MyKiGenericAPI.sendDevCmdToDevice(currentDeviceID, currentDevice.getDevCmdShutDown(), "", null, res -> {
                            Dialog confirmation = Utils.showMessageDialog(this, getString(R.string.label_Power_off_device), getString(R.string.label__s_is_shutting_down, currentDevice.getName()), getString(R.string.button_OK), "", null, null);
                            mHandler.postDelayed(confirmation::dismiss, 5000);
                        }, null);
                    }, null);
                    break;
                case "cDeviceReset":
                    Utils.showMessageDialog(this, getString(R.string.label_Reset_settings), getString(R.string.label_Reset_settings_confirmation), getString(R.string.button_Yes), getString(R.string.button_Cancel), ()-> {
                        Utils.showLoading(this);
                        MyKiGenericAPI.sendDevCmdToDevice(currentDeviceID, currentDevice.getDevCmdResetSettings(), "", null, res -> {
                            Toast.makeText(this, R.string.label_Device_settings_reset, Toast.LENGTH_SHORT).show();
                            // After the reset command, the screen waits 5000 ms and then rebuilds
                            // every list from the server through fetchAndShowSettings, keeping the
                            // loading overlay up until then.
                            mHandler.postDelayed(() -> {
                                fetchAndShowSettings();
                                Utils.hideLoading();
                            }, 5000);
                        }, Utils::hideLoading);
                    }, null);
                    break;
                case "cDeviceRemove":
                    // For one fixed account name, delete does nothing.
                    if ("test@google.com".equals(Utils.getUserName())) {
                        return;
                    }
                    Utils.showMessageDialog(this, getString(R.string.label_Delete_device), getString(R.string.label_Confirm_remove_device), getString(R.string.button_Yes), getString(R.string.button_Cancel), ()-> {
                        // Deleting takes two steps: a confirmation dialog, then the account
                        // password; only a correct password continues.
                        askForUserAccountPassword(getString(R.string.label_This_device_will_be_deleted_, currentDevice.getDeviceCodeName(this), currentDevice.getName()), getString(R.string.label_Delete_device), correctPassword -> {
                            Utils.logData("Password entered. Correct: " + correctPassword);
                            if (correctPassword) {
                                String oldID = currentDeviceID;
                                // After the device is removed, its local folders are deleted,
                                // MainActivity is flagged to reload, the device leaves the list,
                                // the first remaining device becomes current and the result code
                                // 16650 is set before endMe.
                                currentDevice.determineHowToRemove(()-> {
                                    Utils.logData("Device unregistered...");
                                    Utils.deleteFilesIn("chat/"+currentDeviceID);
                                    Utils.deleteFilesIn("contacts/"+currentDeviceID);
                                    Utils.deleteFilesIn("devices/"+currentDeviceID);
                                    Utils.deleteFilesIn("eventHistory/"+currentDeviceID);
                                    Utils.deleteFilesIn("locationHistory/"+currentDeviceID);
                                    Utils.deleteFilesIn("settings/"+currentDeviceID);
                                    Utils.deleteFilesIn("whitelist/"+currentDeviceID);
                                    MainActivity.reloadUserSettingsOnResume = true;
                                    Utils.removeDeviceFromList(oldID);
                                    Utils.setCurrentDeviceID(Utils.getFirstDeviceID());
                                    setResult(16650);
                                    endMe();

                                }, null);
                            }
                        });
                    }, null);


                    break;
                default:
                    // Actions not handled above are forwarded: with extras,
                    // LogInOrRegisterActivity starts with this action and the extras; without
                    // extras, the action is started by name.
                    if (item.getIntent() != null && item.getIntent().getAction() != null && item.getIntent().getAction().length() > 0) {
                        Utils.logData("Starting another LogInOrRegisterActivity with action " + item.getIntent().getAction());
                        if (item.getIntent().getExtras() != null && item.getIntent().getExtras().size() > 0) {
                            startThisActivity(new Intent(this, LogInOrRegisterActivity.class).setAction(item.getIntent().getAction()).putExtras(item.getIntent()));
                        }
                        else {
                            startThisActivity(item.getIntent().getAction());
                        }
                    }
            }
        }
    }

    /**
     * Picks the contacts screen by device code: the first group opens ContactListActivity with the
     * given action, the second opens ContactListActivity_CWA with its own fixed action. Any other
     * device code opens nothing.
     */
    private void openDeviceContacts(String actionName) {
        Utils.logData("!!!OPENING CONTACTS FOR DEVICE " + currentDevice.getDeviceCode() + "!!!");
        switch (currentDevice.getDeviceCode()) {
            case "M4EMU":
            case "M4GG3":
            case "M4GG5":
            case "M4GKV":
            case "MJUNR":
            case "MLT06":
            case "MLT08":
                startThisActivity(new Intent(this, ContactListActivity.class).setAction(actionName).putExtra("deviceID", currentDeviceID));
                break;
            case "MKT01":
            case "MKW01":
            case "MKW02":
            case "MKZEE":
                startThisActivity(new Intent(this, ContactListActivity_CWA.class).setAction("actionShowDeviceContactsCWA").putExtra("deviceID", currentDeviceID));
                break;
        }
    }

    /**
     * Refreshes one row after an editor screen returns, matching request code and result code.
     * Each case finds the row by its action, re-reads the state from currentDevice and redraws
     * only that row; a row that is missing is skipped. Other codes pass to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent requestIntent)
    {
        Utils.logData("!!!onActivityResult( requestCode " + requestCode + ", resultCode " + resultCode + ", requestIntent " + requestIntent + " )");
        Utils.logIntentExtras(requestIntent,"!!!DeviceSettingsActivity::onActivityResult");

        switch (requestCode)
        {
            case 7784: //Auto Power Off
                switch (resultCode)
                {
                    case 16642:
                        Utils.logData("AUTO POWER OFF UPDATED!!!");
                        GenericListItem item = deviceSettingsListAdapter.findItem("actionShowDeviceAutoPowerOff");
                        if (item != null) {
                            item.setOn(currentDevice.isAutoPowerOffEnabled());
                            item.setSubtitle(currentDevice.isAutoPowerOffSetUp() ? currentDevice.getAutoPowerOffTime() : getString(R.string.label_Auto_power_off_description));
                            // The adapter is taken from the item itself, so the redraw goes to the
                            // list that holds the row.
                            item.getAdapter().notifyItemChanged(item.getAdapterPosition());
                        }

                        break;
                }

                break;

            case 7785: //Auto Reboot
                switch (resultCode)
                {
                    case 16643:
                        Utils.logData("AUTO REBOOT UPDATED!!!");
                        GenericListItem item = deviceSettingsListAdapter.findItem("actionShowDeviceAutoReboot");
                        if (item != null) {
                            item.setOn(currentDevice.isAutoRebootEnabled());
                            item.setSubtitle(currentDevice.isAutoRebootSetUp() ? currentDevice.getAutoRebootTime() : getString(R.string.label_Auto_reboot_description));
                            item.getAdapter().notifyItemChanged(item.getAdapterPosition());
                        }

                        break;
                }

                break;
            case 7783: //Audio
                if (resultCode == 16660) { //Audio settings updated

                    GenericListItem item = deviceSettingsListAdapter.findItem("actionToggleDeviceSound");
                    if (item != null) {
                        // Only the switch is refreshed for sound; the sound row has no subtitle.
                        item.setOn(currentDevice.isSoundEnabled());
                        deviceSettingsListAdapter.notifyItemChanged(item.getAdapterPosition());
                    }
                }

                break;
            case 7787: //DND
                if (resultCode == 16662) {
                    Utils.logData("DND UPDATED!!!");
                    GenericListItem item = deviceSettingsListAdapter.findItem("actionShowDeviceDND");
                    if (item != null) {
                        item.setSubtitle(currentDevice.getDndSummary(getApplicationContext()));
                        item.setOn(currentDevice.isDndEnabled());
                        item.getAdapter().notifyItemChanged(item.getAdapterPosition());
                    }
                }

                break;
            case 7788: //Night mode
                if (resultCode == 16672) {
                    Utils.logData("NIGHT MODE UPDATED!!!");
                    GenericListItem item = deviceSettingsListAdapter.findItem("actionShowDeviceNightMode");
                    if (item != null) {
                        item.setOn(currentDevice.isNightModeEnabled());
                        item.setSubtitle(currentDevice.isNightModeSetUp() ? currentDevice.getNightModeSummary() : getString(R.string.label_Night_mode_description));
                        item.getAdapter().notifyItemChanged(item.getAdapterPosition());
                    }
                }

                break;
            case 7836: //Owner Settings
                if (resultCode == 16660) { //Settings updated
                    // The header name and the owner row title are re-read from currentDevice; the
                    // image is looked up in MainActivity's bitmap map under the "deviceID"
                    // returned in the result.
                    if (requestIntent != null && requestIntent.hasExtra("deviceID")) {
                        String requestedDeviceID = requestIntent.getStringExtra("deviceID");

                        ((TextView)findViewById(R.id.mainHeader).findViewById(R.id.deviceName)).setText(currentDevice.getName());

                        GenericListItem item = deviceSettingsListAdapter.findItem("actionShowOwnerInformation");
                        if (item != null) {
                            item.setTitle(currentDevice.getName());

                            if (MainActivity.deviceBitmapList.containsKey(requestedDeviceID)) {
                                item.setBitmap(Utils.getRoundedCornerBitmap(MainActivity.deviceBitmapList.get(requestedDeviceID), 0));
                            }

                            deviceSettingsListAdapter.notifyItemChanged(item.getAdapterPosition());
                        }
                    }

                    // The same result and Intent are passed on to whoever opened this screen;
                    // super is skipped in this case only.
                    setResult(16660, requestIntent);
                    return; //No need to call super.
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, requestIntent);
    }

    /**
     * Asks whether to install the firmware described by ota, then sends its "url" to the device.
     * The confirmation shows the version, the version times 1000 as a date, the size in MB and the
     * description. When finishWhenDone is true, endMe runs after the result dialog or on cancel.
     */
    private void showOTAUpdateInformation(JSONObject ota, boolean finishWhenDone)
    {
        Utils.showMessageDialog(this, getString(R.string.label_Update_firmware), getString(R.string.label_Update_firmware_confirmation, ota.optLong("version"), Utils.formatDate(ota.optLong("version")*1000, "yyyy-MM-dd HH:mm:ss"), (ota.optDouble("size")/1024/1024), ota.optString("description")), getString(R.string.button_Yes), getString(R.string.button_Cancel), ()-> {
            MyKiGenericAPI.sendOtaUpdate(currentDeviceID, ota.optString("url"), res -> {
                // The server reply's "online" flag picks the message: updating now, or updating
                // when the device comes online.
                Utils.showMessageDialog(this, getString(R.string.label_Update_firmware), getString((res.optBoolean("online"))?R.string.label_Device_is_updating_:R.string.label_Device_will_update_when_online), getString(R.string.button_OK), "",()-> {
                    if (finishWhenDone) {
                        endMe();
                    }
                }, null);
            }, null);
        }, ()-> {
            if (finishWhenDone) {
                endMe();
            }
        });
    }
}
