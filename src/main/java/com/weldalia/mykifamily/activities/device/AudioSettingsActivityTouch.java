/*
 * Lets the user pick one of five slider positions for a device's audio (profile 4, vibrate, or
 * ring volume 1 to 3) and save it. onCreate resolves the device, copies its profile and voice-call
 * volume into mAudioProfile and mVolume, and places the slider from them. Each slider change runs
 * processAudioProfile, which rewrites those two fields. Save sends them through MyKiCwaAPI and, on
 * success, copies them back into the device object and finishes with result 16660.
 */
package com.weldalia.mykifamily.activities.device;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.apis.MyKiCwaAPI;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class AudioSettingsActivityTouch extends BaseActivity {

  private String currentDeviceID;
  private GenericMyKiDevice currentDevice;
  /**
   * Last ring volume picked; processAudioProfile only changes it on ring positions, so moving to
   * vibrate or profile 4 keeps the earlier volume.
   */
  private int mVolume;
  /**
   * Profile that the save button sends; set from the device at start and from the slider
   * afterwards.
   */
  private int mAudioProfile;
  private SeekBar mSeekBar;

  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // A "deviceID" extra selects that device; without it the app's current device and its ID are
    // used.
    if (getIntent() != null) {
      if (getIntent().hasExtra("deviceID")) {
        currentDeviceID = getIntent().getStringExtra("deviceID");
        currentDevice = Utils.getDevice(currentDeviceID);
      } else {
        currentDeviceID = Utils.getCurrentDeviceID();
        currentDevice = Utils.getCurrentDevice();
      }
    } else {
      endMe();
      return;
    }

    setContentView(R.layout.activity_device_audio_settings_touch);

    findViewById(R.id.mainHeader).setVisibility(View.VISIBLE);
    findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setVisibility(View.VISIBLE);
    findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setOnClickListener(backButton -> {

      endMe();

    });
    ((TextView) findViewById(R.id.mainHeader).findViewById(R.id.deviceName)).setText(getString(R.string.label_Audio_settings_for__s, currentDevice.getName()));

    Utils.logData("!!!currentDeviceAudioSettings: profile( " + currentDevice.getAudioProfile() + " ), volume( " + currentDevice.getVolumeForVoiceCalls() + " )");
    Utils.logData("!!!" + currentDevice.getAudioSettings().toString());
    // Seeded from the device so that saving without touching the slider resends the stored values.
    mVolume = currentDevice.getVolumeForVoiceCalls();
    mAudioProfile = currentDevice.getAudioProfile();
    // These lambdas read mSeekBar when tapped, by which time it has been assigned below. Setting
    // progress fires onProgressChanged, so the buttons go through the same path as dragging.
    findViewById(R.id.vol_S).setOnClickListener(v -> mSeekBar.setProgress(0));
    findViewById(R.id.vol_0).setOnClickListener(v -> mSeekBar.setProgress(1));
    findViewById(R.id.vol_1).setOnClickListener(v -> mSeekBar.setProgress(2));
    findViewById(R.id.vol_2).setOnClickListener(v -> mSeekBar.setProgress(3));
    findViewById(R.id.vol_3).setOnClickListener(v -> mSeekBar.setProgress(4));
    mSeekBar = findViewById(R.id.volume);
    // Progress is the profile value plus one: position 0 is profile 4, 1 is vibrate, and 2 to 4
    // are volumes 1 to 3. A profile 4 device opens at 0, a vibrate device at 1 whatever its volume;
    // any other profile opens at 1 plus the volume, so volume 2 gives position 3.
    mSeekBar.setProgress((mAudioProfile == 4) ? 0 : 1 + ((mAudioProfile == currentDevice.getVibrateAudioProfile()) ? 0 : mVolume));

    // The listener is registered after the initial setProgress, so opening the screen does not
    // rewrite the fields from the slider. A vibrate device therefore keeps its stored volume in
    // mVolume.
    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        processAudioProfile();

      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });

    findViewById(R.id.btnSaveAudioSettings).setOnClickListener(saveButton -> {

      try {

        // The profile is always sent, under the device-specific name from getSettingName. The
        // volume is added only for the unmute profile: position 3 sends the unmute profile with
        // volume 2, while position 1 sends only the vibrate profile.
        JSONObject toSave = new JSONObject().put(currentDevice.getSettingName("audioProfile"), mAudioProfile);
        if (mAudioProfile == currentDevice.getUnMuteAudioProfile()) {
          toSave.put(currentDevice.getSettingName("volumeRing"), mVolume);
        }
        Utils.logData("!!!TOSAVE: " + toSave.toString());
        Utils.showLoading(AudioSettingsActivityTouch.this);

        // Only a successful response updates the in-memory device and returns 16660 to the caller.
        // On failure the loading indicator is hidden and the screen stays open.
        MyKiCwaAPI.setDeviceSettings(currentDeviceID, toSave, response -> {

          currentDevice.setAudioProfile(mAudioProfile);
          currentDevice.setVolumeForVoiceCalls(mVolume);
          setResult(16660);
          Utils.hideLoading();
          endMe();

        }, () -> Utils.hideLoading());
      } catch (Exception e) {
      }
    });
  }

  private void processAudioProfile() {

    // Slider position 0 selects profile 4, position 1 vibrate, higher positions the ring volume
    int sliderValue = mSeekBar.getProgress() - 1;

    // Position 0 gives -1 here.
    if (sliderValue == -1) {

      mAudioProfile = 4;

    } else {

      mAudioProfile = (sliderValue == 0) ? currentDevice.getVibrateAudioProfile() : currentDevice.getUnMuteAudioProfile();


      // Vibrate and profile 4 leave mVolume as it was. Position 3 gives sliderValue 2, so mVolume
      // becomes 2.
      if (mAudioProfile == currentDevice.getUnMuteAudioProfile()) {

        mVolume = sliderValue;
      }
    }

    Utils.logData("!!!Volume: " + mVolume + ", Profile: " + mAudioProfile);
  }

  @Override
  public void settingsItemToggled(GenericListItem item, GenericListAdapter adapter) {
  }

  @Override
  public void settingsItemActivated(GenericListItem item, GenericListAdapter adapter) {

  }

  @Override
  public void settingsItemEditableActionTriggered(GenericListItem item, GenericListAdapter adapter, int position, EditText itemEditText) {

  }

}
