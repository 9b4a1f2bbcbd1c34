/*
 * Lets the user choose an HH:MM auto-reboot time for a device and save it. onCreate resolves the
 * device and shows its stored reboot time. Tapping the time opens a 24-hour TimePickerDialog
 * seeded from the text shown, and the pick is written back zero-padded. Save stores the text in
 * the device, marks auto-reboot enabled, and sends the device's auto-reboot setting through
 * MyKiGenericAPI.setSetting. The screen finishes on either outcome, with result 16643 only on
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

public class AutoRebootActivity extends BaseActivity {

  private String currentDeviceID;
  private GenericMyKiDevice currentDevice;

  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // A "deviceID" extra picks that device; without it the current device and its ID are used.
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

    setContentView(R.layout.activity_device_auto_reboot);

    findViewById(R.id.mainHeader).setVisibility(View.VISIBLE);
    findViewById(R.id.mainHeader).findViewById(R.id.ivAddDevice).setVisibility(View.INVISIBLE);
    findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setVisibility(View.VISIBLE);
    findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setOnClickListener(backButton -> {

      endMe();

    });

    Utils.logData("Current Auto Reboot: " + currentDevice.getNightModeSetting());
    ((TextView) findViewById(R.id.mainHeader).findViewById(R.id.deviceName)).setText(getString(R.string.label_Device__s_Auto_Reboot_settings, currentDevice.getName()));
    TextView autoRebootTimeTextView = findViewById(R.id.autoRebootTime);
    autoRebootTimeTextView.setText(currentDevice.getAutoRebootTime());
    autoRebootTimeTextView.setOnClickListener(timeButton -> {

      // The picker is seeded from the displayed text, so it reopens at the last pick. The text
      // must be two numbers split by a colon: "23:15" gives hour 23 and minute 15.
      String pickedTime = autoRebootTimeTextView.getText().toString();
      String[] pickedTimeSplitted = pickedTime.split(":"); // hh:mm
      TimePickerDialog timePickerDialog = new TimePickerDialog(AutoRebootActivity.this, (view, hourOfDay, minute) -> {
        Utils.logData(String.format(Locale.ENGLISH, "New Auto Reboot time: %02d:%02d", hourOfDay, minute));
        // "%02d" keeps single digits two wide, so 3:0 becomes "03:00" and stays in the format
        // parsed above.
        autoRebootTimeTextView.setText(String.format(Locale.ENGLISH, "%02d:%02d", hourOfDay, minute));
      }, Integer.parseInt(pickedTimeSplitted[0]), Integer.parseInt(pickedTimeSplitted[1]), true);

      timePickerDialog.show();
    });

    findViewById(R.id.btnSaveAutoReboot).setOnClickListener(saveButton -> {

      // Time and enabled flag are written to the in-memory device before sending and stay set even
      // if the request fails.
      String newAutoRebootTime = autoRebootTimeTextView.getText().toString();
      currentDevice.setAutoRebootTime(String.format(Locale.ENGLISH, "%s", newAutoRebootTime));
      currentDevice.setAutoRebootEnabled(true);
      Utils.logData("Auto Reboot result: " + currentDevice.getNightModeSetting());
      // The success callback sets 16643 for the caller before finishing; the failure callback only
      // finishes.
      MyKiGenericAPI.setSetting(currentDeviceID, currentDevice.getSettingName("autoReboot"), currentDevice.getAutoRebootSetting(), false, response -> {
        Utils.logData("Auto Reboot Saved!!");
        setResult(16643);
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
