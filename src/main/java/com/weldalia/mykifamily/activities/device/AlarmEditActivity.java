/*
 * Edits one alarm of a device and saves it: the device comes from the "deviceID" extra or the
 * current device, and the alarm comes from a non-empty "alarmID" extra or is created new. A
 * TimePickerDialog writes hour and minute into the alarm object, and a WeekDaysAdapter holds the
 * day selection until save. On save, the alarm is rejected if another alarm has the same time.
 * Otherwise the device's whole alarm array is rebuilt with this alarm replaced or appended and
 * sent through MyKiGenericAPI.setSetting. Only after the server accepts it are the device's alarms
 * updated and result 16641 returned to the caller.
 */
package com.weldalia.mykifamily.activities.device;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.adapters.WeekDaysAdapter;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.helpers.MyKiGenericAlarm;
import com.weldalia.mykifamily.helpers.SpanningLinearLayoutManager;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmEditActivity extends BaseActivity {
    /**
     * Alarm owner, read in both click handlers; alarms are read from it on every save, so the
     * check uses its latest cached list.
     */
    private GenericMyKiDevice currentDevice;
    /**
     * Id passed to MyKiGenericAPI.setSetting; kept apart because it may come from the intent or
     * from Utils.getCurrentDeviceID.
     */
    private String currentDeviceID;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // With no intent the whole setup, including setContentView, is skipped.
        if (getIntent() != null) {
            if (getIntent().hasExtra("deviceID")) {
                currentDeviceID = getIntent().getStringExtra("deviceID");
                currentDevice = Utils.getDevice(currentDeviceID);
            } else {
                currentDeviceID = Utils.getCurrentDeviceID();
                currentDevice = Utils.getCurrentDevice();
            }
            setContentView(R.layout.activity_device_alarm_editor);
            findViewById(R.id.mainHeader).setVisibility(View.VISIBLE);
            findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setVisibility(View.VISIBLE);
            findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setOnClickListener(v -> endMe());
            ((TextView)findViewById(R.id.mainHeader).findViewById(R.id.deviceName)).setText(R.string.label_Alarm);

            final MyKiGenericAlarm alarm;

            // An empty "alarmID" counts as absent, so the screen creates a new alarm rather than
            // looking one up.
            if(getIntent().hasExtra("alarmID") && getIntent().getStringExtra("alarmID").length()>0) {
                alarm = currentDevice.getAlarmById(getIntent().getStringExtra("alarmID"));
            }else {
                alarm = new MyKiGenericAlarm();
            }
            // getAlarmById can return null for an unknown id. Then only a log line is written, and
            // no time or save listener is attached.
            if(alarm!=null) {
                Utils.logData("Alarm to edit: " + alarm.toString());
                TextView tvAlarmTime = findViewById(R.id.alarmTime);
                tvAlarmTime.setText(alarm.getTimeString());

                tvAlarmTime.setOnClickListener(v -> {
                    // Seeds the picker from the text currently shown, split on ':'. With text
                    // "07:30" the picker opens at hour 7, minute 30, so a time picked earlier is
                    // the starting point.
                    String timeArr[] = tvAlarmTime.getText().toString().split(":");

                    // The last argument true makes the picker 24-hour. The chosen time is written
                    // straight into the alarm object but reaches the server only when Save is
                    // pressed.
                    new TimePickerDialog(this, (timePicker, hr, min) -> {
                        alarm.setHour(hr);
                        alarm.setMinute(min);

                        Utils.logData(String.format(Locale.ENGLISH, "New alarm time: %s", alarm.getTimeString()));
                        tvAlarmTime.setText(alarm.getTimeString());
                    }, Integer.parseInt(timeArr[0]), Integer.parseInt(timeArr[1]), true).show();
                });
                RecyclerView alarmDays = findViewById(R.id.alarmDays);
                alarmDays.setLayoutManager(new SpanningLinearLayoutManager(this, RecyclerView.HORIZONTAL, false).setSquared(true));

                WeekDaysAdapter weekDaysAdapter = new WeekDaysAdapter(this, R.string.label_week_days_shorter);
                // Preselects the alarm's stored days; for a new alarm this is whatever mask
                // MyKiGenericAlarm starts with.
                weekDaysAdapter.setEnabledItemsFromStringMask(alarm.getDaysJoined());
                alarmDays.setAdapter(weekDaysAdapter);


                findViewById(R.id.btnSaveAlarm).setOnClickListener(v -> {
                    boolean isDuplicate = false;
                    // The duplicate check matches on getTimeInt and skips entries with this
                    // alarm's id, so re-saving an alarm at its own unchanged time is allowed. The
                    // first clash shows the dialog and stops the loop.
                    for(int i = 0; i < currentDevice.getAlarms().length(); ++i ) {
                        JSONObject alarmJSON = currentDevice.getAlarms().optJSONObject(i);
                        if (alarmJSON != null) {
                            final MyKiGenericAlarm a = new MyKiGenericAlarm(alarmJSON);
                            if(a.getTimeInt() == alarm.getTimeInt() && !a.getId().equals(alarm.getId())) {
                                Utils.showMessageDialog(this,
                                        getString(R.string.label_Duplicate_alarm),
                                        getString(R.string.label_Duplicate_alarm_description),
                                        getString(R.string.button_OK), "",
                                        null, null);
                                isDuplicate = true;
                                break;
                            }
                        }
                    }
                    if(!isDuplicate) {
                        // The day selection is copied from the adapter only here, at save time.
                        alarm.setDays(weekDaysAdapter.getEnabledItemsAsStringMask());
                        boolean isNew = true;
                        // Builds a fresh array instead of editing in place; entries that
                        // optJSONObject does not return as objects are left out of what is sent.
                        JSONArray alarms = new JSONArray();
                        for (int i = 0; i < currentDevice.getAlarms().length(); ++i) {
                            JSONObject alarmJSON = currentDevice.getAlarms().optJSONObject(i);
                            if (alarmJSON != null) {
                                // optString gives "" for an entry with no "id", so such an entry
                                // is kept unchanged unless this alarm's id is also "".
                                if (alarmJSON.optString("id").equals(alarm.getId())) {
                                    Utils.logData("This alarm is UPDATED!!");
                                    alarms.put(alarm.toJSON());
                                    isNew = false;
                                } else {
                                    alarms.put(alarmJSON);
                                }
                            }
                        }
                        // No stored entry carried this id, so the alarm is appended at the end.
                        if (isNew) {
                            Utils.logData("This alarm is NEW!!");
                            alarms.put(alarm.toJSON());
                        }
                        // toString(2) can throw JSONException; it is swallowed so logging never
                        // stops the save.
                        try {
                            Utils.logData("Saving alarms: " + alarms.toString(2));
                        } catch (Exception ex) {
                        }

                        Utils.showLoading(this);
                        // On failure the screen just closes through endMe without setting a
                        // result, so the list does not reload.
                        MyKiGenericAPI.setSetting(currentDeviceID,
                                currentDevice.getSettingName("alarms"), alarms, false, (a) -> {
                                    Utils.hideLoading();
                                    // The device's cached alarms are replaced only in this success
                                    // callback.
                                    currentDevice.setAlarms(alarms);
                                    Toast.makeText(this, R.string.label_Alarm_saved, Toast.LENGTH_SHORT).show();
                                    // result code telling the alarm list that alarms changed
                                    setResult(16641);
                                    endMe();
                                }, this::endMe);
                    }
                });
            }else{
                Utils.logData("ALARM IS NULL!!!!!");
            }
        }
    }

    @Override
    public void settingsItemToggled(GenericListItem item, GenericListAdapter adapter) {

    }

    @Override
    public void settingsItemActivated(GenericListItem item, GenericListAdapter adapter) {

    }

    @Override
    public void settingsItemEditableActionTriggered(GenericListItem item, GenericListAdapter adapter, int type, EditText editText) {

    }

}
