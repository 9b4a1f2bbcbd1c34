/*
 * Edits a device's audio settings: an optional audio-profile picker plus ring-mode rows for calls,
 * chat and alarms. Each row is filled from the device's current ringtone index, volume, maximum
 * volume and vibration flag. The chat and alarm rows and the profile picker are added only when
 * the device reports support for them, but all three ring-mode items always exist. So Save reads
 * every item, and hidden ones pass their initial device values back unchanged. Tapping a ring-mode
 * row opens a single-choice ringtone dialog that writes the picked index back into the row. Save
 * writes all values into the device object and calls saveAudioSettings. On failure the earlier
 * settings are restored, and in both cases the screen closes.
 */
package com.weldalia.mykifamily.activities.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class AudioSettingsActivity extends BaseActivity {
    /**
     * Holds the settings being edited; Save mutates it before the server call.
     */
    private GenericMyKiDevice currentDevice;
    private String currentDeviceID;
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without an intent the screen closes at once.
        if (getIntent() != null) {
            if (getIntent().hasExtra("deviceID")) {
                currentDeviceID = getIntent().getStringExtra("deviceID");
                currentDevice = Utils.getDevice(currentDeviceID);
            } else {
                currentDeviceID = Utils.getCurrentDeviceID();
                currentDevice = Utils.getCurrentDevice();
            }
            setContentView(R.layout.activity_device_audio_settings);
            findViewById(R.id.mainHeader).setVisibility(View.VISIBLE);
            findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setVisibility(View.VISIBLE);
            findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setOnClickListener(v -> endMe());
            ((TextView)findViewById(R.id.mainHeader).findViewById(R.id.deviceName)).setText(getString(R.string.label_Audio_settings_for__s, currentDevice.getName()));

            GenericListAdapter adapter = new GenericListAdapter(this);

            // The profile item's value is the current profile index, shown as icons sized to 48 dp
            // converted to pixels.
            GenericListItem audioProfile = new GenericListItem().setType(GenericListItem.ItemType.AUDIO_PROFILE)
                    .setValueInt(currentDevice.getAudioProfileIndex())
                    .setImageList(currentDevice.getAudioProfileIconsForSettings())
                    .setImageSize((int)Utils.convertDpToPixel(this,48))
                    .setTitle(getString(R.string.label_Audio_profile));

            // The call row is the only ring-mode row always added; its isOn flag holds the
            // vibration setting and its intent routes taps to the ringtone dialog.
            GenericListItem ringtoneCall = new GenericListItem().setType(GenericListItem.ItemType.RING_MODE)
                    .setTitle(getString(R.string.label_Ringtone_type_call))
                    .setValueInt(currentDevice.getRingtoneForVoiceCalls())
                    .setStringValueList(currentDevice.getRingtoneListForVoiceCalls(this))
                    .setVolume(currentDevice.getVolumeForVoiceCalls())
                    .setMaxVolume(currentDevice.getMaxAudioVolume())
                    .setCanToggleVibration(currentDevice.supportsAudioSettingsChangeVibration())
                    .setOn(currentDevice.isVibrationRingEnabled())
                    .setAudioHideRingtone(!currentDevice.supportsAudioSettingsChangeRingtone())
                    .setIntent(new Intent("actionSetDeviceAudioProfile"));

            // The chat row's intent uses the same action, so the one dialog case in
            // settingsItemActivated serves every ring-mode row.
            GenericListItem ringtoneChat = new GenericListItem().setType(GenericListItem.ItemType.RING_MODE)
                    .setTitle(getString(R.string.label_Ringtone_type_chat))
                    .setValueInt(currentDevice.getRingtoneForNotifications())
                    .setStringValueList(currentDevice.getRingtoneListForNotifications(this))
                    .setVolume(currentDevice.getVolumeNotification())
                    .setMaxVolume(currentDevice.getMaxAudioVolume())
                    .setCanToggleVibration(currentDevice.supportsAudioSettingsChangeVibration())
                    .setOn(currentDevice.isVibrationNotificationEnabled())
                    .setAudioHideRingtone(!currentDevice.supportsAudioSettingsChangeRingtone())
                    .setIntent(new Intent("actionSetDeviceAudioProfile"));

            GenericListItem ringtoneAlarms = new GenericListItem().setType(GenericListItem.ItemType.RING_MODE)
                    .setTitle(getString(R.string.label_Ringtone_type_alarm))
                    .setValueInt(currentDevice.getRingtoneForAlarms())
                    .setStringValueList(currentDevice.getRingtoneListForAlarms(this))
                    .setVolume(currentDevice.getVolumeAlarm())
                    .setMaxVolume(currentDevice.getMaxAudioVolume())
                    .setCanToggleVibration(currentDevice.supportsAudioSettingsChangeVibration())
                    .setOn(currentDevice.isVibrationAlarmEnabled())
                    .setAudioHideRingtone(!currentDevice.supportsAudioSettingsChangeRingtone())
                    .setIntent(new Intent("actionSetDeviceAudioProfile"));

            // When the profile cannot be changed the item is left out of the list, yet Save still
            // reads its value, which is the initial index.
            if(currentDevice.canChangeAudioProfile())
                adapter.addItem(audioProfile);

            adapter.addItem(ringtoneCall);
            if(currentDevice.supportsAudioSettingsChat()) {
                adapter.addItem(ringtoneChat);
            }

            if(currentDevice.supportsAudioSettingsAlarms()) {
                adapter.addItem(ringtoneAlarms);
            }


            RecyclerView list = findViewById(R.id.audioSettingsList);
            list.setAdapter(adapter);

            findViewById(R.id.btnSaveAudioSettings).setOnClickListener(v -> {
                Utils.logData("Saving audio settings.\n" +
                        "AP: "+adapter.getItem(0).getValueInt()+",\n"+
                                "Call: "+ringtoneCall.getValueInt()+", "+ringtoneCall.getVolume()+", "+ringtoneCall.isOn()+",\n"+
                                "Chat: "+ringtoneChat.getValueInt()+", "+ringtoneChat.getVolume()+", "+ringtoneChat.isOn()+",\n"+
                                "Alarm: "+ringtoneAlarms.getValueInt()+", "+ringtoneAlarms.getVolume()+", "+ringtoneAlarms.isOn());

                // Captured before setAudioSettings so the failure callback can hand it back to the
                // device.
                JSONObject audioSettingsBackup = currentDevice.getAudioSettings();

                // Argument order is profile index, then call, chat and alarm volumes, then their
                // ringtone indexes, then their vibration flags.
                currentDevice.setAudioSettings(
                        audioProfile.getValueInt(),
                        ringtoneCall.getVolume(),
                        ringtoneChat.getVolume(),
                        ringtoneAlarms.getVolume(),
                        ringtoneCall.getValueInt(),
                        ringtoneChat.getValueInt(),
                        ringtoneAlarms.getValueInt(),
                        ringtoneCall.isOn(),
                        ringtoneChat.isOn(),
                        ringtoneAlarms.isOn()
                        );
                Utils.logData("New audio settings: "+currentDevice.getAudioSettings());
                Utils.showLoading(this);
                // Both callbacks hide the loading indicator and close the screen; only the failure
                // path first restores the backup.
                currentDevice.saveAudioSettings(jsonObject -> {
                    Utils.hideLoading();
                    endMe();
                }, () -> {
                    currentDevice.setAudioSettings(audioSettingsBackup);
                    Utils.hideLoading();
                    endMe();
                });
            });
        }else{
            endMe();
        }
    }

    @Override
    public void settingsItemToggled(GenericListItem item, GenericListAdapter adapter) {

    }

    @Override
    public void settingsItemActivated(GenericListItem item, GenericListAdapter adapter) {
        if(item.getIntent()!=null) {
            // Only "actionSetDeviceAudioProfile" rows open a dialog; the profile item is built
            // without an intent, so it is skipped by the null check above.
            switch (item.getIntent().getAction()) {
                case "actionSetDeviceAudioProfile": {
                    // The dialog lists the row's ringtone names with its current index
                    // preselected; Cancel has no callback, so the row keeps its value.
                    Utils.showDialogWithASingleListItemSelector(
                            this,
                            getString(R.string.label_Choose_ringtone),
                            getString(R.string.label_Choose_ringtone_for__s, item.getTitle()),
                            item.getStringValueList(),
                            item.getValueInt(),
                            0,
                            getString(R.string.button_OK),
                            getString(R.string.button_Cancel),
                            () -> {
                                // The picked index is read from shared state in Utils once OK is
                                // pressed, and only that row is redrawn.
                                item.setValueInt(Utils.getSingleListSelectedItemIndex());
                                adapter.notifyItemChanged(item.getAdapterPosition());
                            },
                            null);
                    break;
                }
            }
        }
    }

    @Override
    public void settingsItemEditableActionTriggered(GenericListItem item, GenericListAdapter adapter, int type, EditText editText) {

    }
}
