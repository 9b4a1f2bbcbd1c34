/*
 * Lets the user choose an HH:MM auto power-off time for a device and save it. onCreate resolves
 * the device and shows its stored time in a text view. Tapping the text opens a 24-hour
 * TimePickerDialog seeded from that text, and the picked time is written back. Save copies the
 * text into the device, marks the feature enabled, and sends the device's auto power-off setting
 * through MyKiGenericAPI.setSetting. The screen finishes either way, with result 16642 only on
 * success.
 */
package com.weldalia.mykifamily.activities.device;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;

import java.util.Locale;

public class AutoPowerOffActivity extends BaseActivity {

  private String currentDeviceID;
  private GenericMyKiDevice currentDevice;

  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // A "deviceID" extra selects that device; otherwise the current device and its ID are used.
    if (getIntent() != null) {
      if (getIntent().hasExtra("deviceID")) {
        currentDeviceID = getIntent().getStringExtra("deviceID");
        currentDevice = Utils.getDevice(currentDeviceID);
      } else {
        currentDeviceID = Utils.getCurrentDeviceID();
        currentDevice = Utils.getCurrentDevice();
      }
    } else {
      return;
    }

    setContentView(R.layout.activity_device_auto_power_off);

    findViewById(R.id.mainHeader).setVisibility(View.VISIBLE);
    findViewById(R.id.mainHeader).findViewById(R.id.ivAddDevice).setVisibility(View.INVISIBLE);
    findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setVisibility(View.VISIBLE);
    findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setOnClickListener(backButton -> {

      endMe();

    });

    Utils.logData("Current Auto Power Off: " + currentDevice.getNightModeSetting());
    ((TextView) findViewById(R.id.mainHeader).findViewById(R.id.deviceName)).setText(getString(R.string.label_Device__s_Auto_Power_Off_settings, currentDevice.getName()));
    TextView autoPowerOffTimeTextView = findViewById(R.id.autoPowerOffTime);
    autoPowerOffTimeTextView.setText(currentDevice.getAutoPowerOffTime());
    autoPowerOffTimeTextView.setOnClickListener(timeButton -> {

      // The picker starts from the text shown rather than the device, so a second tap reopens at
      // the last pick. The text must hold two numeric parts split by a colon: "07:30" gives hour 7
      // and minute 30.
      String pickedTime = autoPowerOffTimeTextView.getText().toString();
      String[] pickedTimeSplitted = pickedTime.split(":"); // hh:mm
      TimePickerDialog timePickerDialog = new TimePickerDialog(AutoPowerOffActivity.this, (view, hourOfDay, minute) -> {
        Utils.logData(String.format(Locale.ENGLISH, "New Auto Power Off time: %02d:%02d", hourOfDay, minute));
        // Zero-padding turns 7:5 into "07:05", which keeps the colon format that the next tap
        // parses.
        autoPowerOffTimeTextView.setText(String.format(Locale.ENGLISH, "%02d:%02d", hourOfDay, minute));
      }, Integer.parseInt(pickedTimeSplitted[0]), Integer.parseInt(pickedTimeSplitted[1]), true);

      timePickerDialog.show();
    });

    findViewById(R.id.btnSaveAutoPowerOff).setOnClickListener(saveButton -> {

      // The device object is updated before the request is sent, and these local values are not
      // reverted when the request fails.
      String newAutoPowerOffTime = autoPowerOffTimeTextView.getText().toString();
      currentDevice.setAutoPowerOffTime(String.format(Locale.ENGLISH, "%s", newAutoPowerOffTime));
      currentDevice.setAutoPowerOffEnabled(true);
      Utils.logData("Auto Power Off result: " + currentDevice.getNightModeSetting());
      // On success the result 16642 is set before finishing; the failure callback finishes without
      // setting a result.
      MyKiGenericAPI.setSetting(currentDeviceID, currentDevice.getSettingName("autoPowerOff"), currentDevice.getAutoPowerOffSetting(), false, response -> {
        Utils.logData("Auto Power Off Saved!!");
        setResult(16642);
        endMe();
      }, () -> endMe());
    });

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
