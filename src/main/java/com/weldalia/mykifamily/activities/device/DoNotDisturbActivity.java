/*
 * Lets the user edit a device's do-not-disturb window: start and end times, active days and, on
 * devices that support it, whether calls ring silently or are rejected. onCreate copies the device
 * object's current values into the views, and each time label opens a 24-hour picker seeded from
 * its own text. The save button writes the edited values back to the device object, enables DND
 * and sends the whole setting to the server. A successful save ends the activity with result code
 * 16662; a failed one ends it without setting a result.
 */
package com.weldalia.mykifamily.activities.device;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.adapters.WeekDaysAdapter;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.helpers.SpanningLinearLayoutManager;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;

import java.util.Calendar;
import java.util.Locale;

public class DoNotDisturbActivity extends BaseActivity {

    private String currentDeviceID;
    private GenericMyKiDevice currentDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getIntent() != null) {
            if (getIntent().hasExtra("deviceID")) {
                currentDeviceID = getIntent().getStringExtra("deviceID");
                currentDevice = Utils.getDevice(currentDeviceID);
            } else {
                currentDeviceID = Utils.getCurrentDeviceID();
                currentDevice = Utils.getCurrentDevice();
            }

            setContentView(R.layout.activity_device_dnd);
            findViewById(R.id.mainHeader).setVisibility(View.VISIBLE);
            findViewById(R.id.mainHeader).findViewById(R.id.ivAddDevice).setVisibility(View.INVISIBLE);
            findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setVisibility(View.VISIBLE);
            findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setOnClickListener(v->{ endMe(); });

            Utils.logData("Current DND: " + currentDevice.getDndSetting());

            ((TextView)findViewById(R.id.mainHeader).findViewById(R.id.deviceName)).setText(getString(R.string.label_Device__s_DND, currentDevice.getName()));
            RadioButton rbSilentRinging = findViewById(R.id.dndSilentRing);
            RadioButton rbRejectCalls = findViewById(R.id.dndRejectCalls);
            // The ringing-mode choices appear only for devices with extended DND; otherwise the
            // section is hidden and those flags are not touched on save.
            if(currentDevice.isExtendedDND()) {
                // Silent ringing is also checked when the device is not rejecting calls, so one of
                // the two buttons starts checked even when neither flag is set.
                rbSilentRinging.setChecked(currentDevice.isDndSilentRinging() || !currentDevice.isDndRejectingCalls());
                rbRejectCalls.setChecked(currentDevice.isDndRejectingCalls());
            }else{
                findViewById(R.id.llRingingMode).setVisibility(View.GONE);
            }

            TextView tvFrom = findViewById(R.id.dndFrom);
            TextView tvTo = findViewById(R.id.dndTo);
            tvFrom.setText(currentDevice.getDndTimeFrom());
            tvTo.setText(currentDevice.getDndTimeTo());

            tvFrom.setOnClickListener(v->{
                // The picker starts from the label's current text, so that text must be in "HH:MM"
                // form; after a pick it is rewritten that way with leading zeros, e.g. 7 and 5
                // become "07:05".
                String[] dndFrom = tvFrom.getText().toString().split(":");
                TimePickerDialog timePickerDialog = new TimePickerDialog(this, (timePicker, h, m)->{
                    Utils.logData(String.format(Locale.ENGLISH, "New DND from time: %02d:%02d", h, m));
                    tvFrom.setText(String.format(Locale.ENGLISH, "%02d:%02d", h, m));
                }, Integer.parseInt(dndFrom[0]), Integer.parseInt(dndFrom[1]), true);
                timePickerDialog.show();
            });

            tvTo.setOnClickListener(v -> {
                String[] dndTo = tvTo.getText().toString().split(":");
                TimePickerDialog timePickerDialog = new TimePickerDialog(this, (timePicker, h, m)->{
                    Utils.logData(String.format(Locale.ENGLISH, "New DND to time: %02d:%02d", h, m));
                    tvTo.setText(String.format(Locale.ENGLISH, "%02d:%02d", h, m));
                }, Integer.parseInt(dndTo[0]), Integer.parseInt(dndTo[1]), true);
                timePickerDialog.show();
            });

            RecyclerView rvDays = findViewById(R.id.dndDays);
            rvDays.setLayoutManager(new SpanningLinearLayoutManager(this, RecyclerView.HORIZONTAL, false).setSquared(true));
            // Devices flagged as having no weekend DND get the label set without weekend days.
            WeekDaysAdapter daysAdapter = new WeekDaysAdapter(this, currentDevice.isDndNoWeekends() ? R.string.label_week_days_shorter_no_weekend : R.string.label_week_days_shorter);
            daysAdapter.setEnabledItemsFromStringMask(currentDevice.getDndDays());
            rvDays.setAdapter(daysAdapter);

            findViewById(R.id.btnSaveDND).setOnClickListener(v->{
                String timeFrom = tvFrom.getText().toString();
                String timeTo = tvTo.getText().toString();
                Calendar c = Calendar.getInstance();
                // identical start and end: end one minute before start
                if(timeFrom.equals(timeTo)) {
                    // Trace: 22:00 to 22:00 saves 22:00 to 21:59, and 00:00 to 00:00 saves 00:00
                    // to 23:59, because Calendar rolls back into the previous day.
                    c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeTo.split(":")[0]));
                    c.set(Calendar.MINUTE, Integer.parseInt(timeTo.split(":")[1]));
                    c.add(Calendar.MINUTE, -1);
                    timeTo = String.format(Locale.ENGLISH, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
                }
                currentDevice.setDndTimes(timeFrom, timeTo);
                // For devices without weekend days, "00" is appended to the adapter's mask, so the
                // saved mask is two characters longer than the days shown.
                currentDevice.setDndDays(daysAdapter.getEnabledItemsAsStringMask() + (currentDevice.isDndNoWeekends() ? "00":""));
                if(currentDevice.isExtendedDND()) {
                    currentDevice.setDndSilentRinging(rbSilentRinging.isChecked());
                    currentDevice.setDndRejectCalls(rbRejectCalls.isChecked());
                }
                // Saving always turns DND on, whatever its previous state.
                currentDevice.setDndEnabled(true);
                Utils.logData("DND result: " + currentDevice.getDndSetting().toString());
                // The setters above run before the request is sent, and they are not undone if it
                // fails.
                MyKiGenericAPI.setSetting(currentDeviceID, currentDevice.getSettingName("dndTime"), currentDevice.getDndSetting(), false, response -> {
                    Utils.logData("DND Saved!!");
                    setResult(16662);
                    endMe();
                }, ()->{
                    endMe();
                });
            });
        }
    }

    @Override
    public void settingsItemActivated(GenericListItem item, GenericListAdapter adapter) {

    }

    @Override
    public void settingsItemEditableActionTriggered(GenericListItem item, GenericListAdapter adapter, int i, EditText text) {

    }

    @Override
    public void settingsItemToggled(GenericListItem item, GenericListAdapter adapter) {

    }
}
