/*
 * Shows and edits one device's night-mode window, picked from the "deviceID" extra or else from
 * the current device. The two time labels act as both display and state: each tap reads the
 * label's "HH:mm" text to seed a 24-hour picker, and each pick writes the label back. On save, the
 * labels are read back, the device's night-mode values are updated and enabled, and the resulting
 * setting is sent. The screen closes after the request, whether it succeeds or fails.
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

import java.util.Calendar;
import java.util.Locale;

public class NightModeActivity extends BaseActivity {

    private GenericMyKiDevice currentDevice;
    private String currentDeviceID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without an intent, no layout is set and no listeners are attached, so the screen stays
        // blank.
        if (getIntent() == null) {
            return;
        }

        if (getIntent().hasExtra("deviceID")) {
            currentDeviceID = getIntent().getStringExtra("deviceID");
            currentDevice = Utils.getDevice(currentDeviceID);
        } else {
            currentDeviceID = Utils.getCurrentDeviceID();
            currentDevice = Utils.getCurrentDevice();
        }

        setContentView(R.layout.activity_device_night_mode);

        findViewById(R.id.mainHeader).setVisibility(View.VISIBLE);
        findViewById(R.id.mainHeader).findViewById(R.id.ivAddDevice).setVisibility(View.INVISIBLE);
        findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setVisibility(View.VISIBLE);
        findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setOnClickListener((view) -> endMe());

        Utils.logData("Current Night Mode: " + currentDevice.getNightModeSetting());

        ((TextView) findViewById(R.id.mainHeader).findViewById(R.id.deviceName)).setText(getString(R.string.label_Device__s_Night_Mode_settings, currentDevice.getName()));

        TextView tvNightModeFrom = findViewById(R.id.nightModeFrom);
        TextView tvNightModeTo = findViewById(R.id.nightModeTo);

        tvNightModeFrom.setText(currentDevice.getNightModeTimeFrom());
        tvNightModeTo.setText(currentDevice.getNightModeTimeTo());

        tvNightModeFrom.setOnClickListener(view -> {

            // The label must hold two colon-separated integers. After any pick it always does,
            // because the picker writes it back with zero-padded hours and minutes.
            String[] fromTimeParts = tvNightModeFrom.getText().toString().split(":");

            TimePickerDialog fromTimePickerDialog = new TimePickerDialog(NightModeActivity.this, (view1, hourOfDay, minute) -> {
                Utils.logData(String.format(Locale.ENGLISH, "New Night Mode from time: %02d:%02d", hourOfDay, minute));
                tvNightModeFrom.setText(String.format(Locale.ENGLISH, "%02d:%02d", hourOfDay, minute));
            }, Integer.parseInt(fromTimeParts[0]), Integer.parseInt(fromTimeParts[1]), true);

            fromTimePickerDialog.show();
        });

        tvNightModeTo.setOnClickListener(view -> {

            String[] toTimeParts = tvNightModeTo.getText().toString().split(":");

            TimePickerDialog toTimePickerDialog = new TimePickerDialog(NightModeActivity.this, (view12, hourOfDay, minute) -> {
                Utils.logData(String.format(Locale.ENGLISH, "New Night Mode to time: %02d:%02d", hourOfDay, minute));
                tvNightModeTo.setText(String.format(Locale.ENGLISH, "%02d:%02d", hourOfDay, minute));
            }, Integer.parseInt(toTimeParts[0]), Integer.parseInt(toTimeParts[1]), true);

            toTimePickerDialog.show();
        });

        findViewById(R.id.btnSaveNightMode).setOnClickListener(view -> {

            String nightModeTimeFrom = tvNightModeFrom.getText().toString();
            String nightModeTimeTo = tvNightModeTo.getText().toString();

            Calendar calendar = Calendar.getInstance();

            // If the start and end are equal, the window would be empty. So the end is moved one
            // minute earlier and becomes a full-day window. For example, 22:00–22:00 becomes
            // 22:00–21:59.
            if (nightModeTimeFrom.equals(nightModeTimeTo)) {

                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(nightModeTimeTo.split(":")[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(nightModeTimeTo.split(":")[1]));
                // Calendar.add borrows across the hour and the day, so an end of 00:00 becomes
                // 23:59 rather than a negative minute.
                calendar.add(Calendar.MINUTE, -1); // Make sure there's at least some difference

                nightModeTimeTo = String.format(Locale.ENGLISH, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            }

            // The enabled flag is always set here, so saving from this screen never turns night
            // mode off.
            currentDevice.setNightModeTimes(nightModeTimeFrom, nightModeTimeTo);
            currentDevice.setNightModeEnabled(true);

            Utils.logData("Night Mode result: " + currentDevice.getNightModeSetting());

            // The failure callback also calls endMe but sets no result, so the caller gets result
            // code 16672 only after a confirmed save.
            MyKiGenericAPI.setSetting(currentDeviceID, currentDevice.getSettingName("nightMode"), currentDevice.getNightModeSetting(), false, (response) -> {
                Utils.logData("Night Mode Saved!!");
                setResult(16672);
                endMe();
            }, this::endMe);
        });
    }

    // BaseActivity implementation >>>

    @Override
    public void settingsItemToggled(GenericListItem item, GenericListAdapter adapter) {

    }

    /**
     * These list callbacks are required by BaseActivity. This screen builds no settings list, so
     * they do nothing.
     */
    @Override
    public void settingsItemActivated(GenericListItem item, GenericListAdapter adapter) {

    }

    @Override
    public void settingsItemEditableActionTriggered(GenericListItem item, GenericListAdapter adapter, int actionID, EditText editText) {

    }

    // BaseActivity implementation end <<<
}
