/*
 * Lists a device's alarms sorted by time and keeps the server copy in step with each change.
 * loadAlarms first fetches device settings, then rebuilds the adapter from the device's alarm
 * array. Each row carries an "actionUpdateAlarm" intent holding deviceID and alarmID. Tapping a
 * row or the add icon opens AlarmEditActivity with request code 7782, and a 16641 result triggers
 * a reload. Toggling a row's switch rewrites that alarm's enabled flag. A swipe deletes the alarm
 * by id. Both changes send the full alarm array through MyKiGenericAPI.setSetting.
 */
package com.weldalia.mykifamily.activities.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.Preferences;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.helpers.MyKiGenericAlarm;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmListActivity extends BaseActivity {
    private GenericMyKiDevice currentDevice;
    private String currentDeviceID;
    /**
     * Receives the adapter on each loadAlarms run.
     */
    private RecyclerView alarmsList;
    /**
     * Created once and shared by loadAlarms, the swipe-delete listener and the empty-state
     * toggles, which all read its item count.
     */
    private GenericListAdapter alarmsAdapter;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getIntent() != null) {
            if (getIntent().hasExtra("deviceID")) {
                currentDeviceID = getIntent().getStringExtra("deviceID");
                currentDevice = Utils.getDevice(currentDeviceID);
            } else {
                currentDeviceID = Utils.getCurrentDeviceID();
                currentDevice = Utils.getCurrentDevice();
            }
            setContentView(R.layout.activity_device_alarms);
            findViewById(R.id.mainHeader).setVisibility(View.VISIBLE);
            findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setVisibility(View.VISIBLE);
            findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setOnClickListener(v -> endMe());
            // The add icon starts hidden; loadAlarms shows it only after the alarm count is known.
            findViewById(R.id.mainHeader).findViewById(R.id.ivAddDevice).setVisibility(View.INVISIBLE);
            ((TextView)findViewById(R.id.mainHeader).findViewById(R.id.deviceName)).setText(getString(R.string.label_Alarms_for__s, currentDevice.getName()));

            alarmsAdapter = new GenericListAdapter(this);
            alarmsList = findViewById(R.id.deviceAlarmList);


            // loadAlarms is asynchronous, so the list is filled later by its callback, after
            // swipe-to-delete is already set up.
            loadAlarms();
            setupSwipeToDelete(alarmsAdapter, alarmsList, R.string.label_Alarm_deleted, R.string.label_Alarm_cannot_be_deleted,
                    new GenericListAdapter.ItemDeletedListener() {
                        @Override
                        public void itemDeleted(GenericListAdapter adapter, GenericListItem item) {
                            // Only rows whose intent carries "alarmID" cause a server update;
                            // other rows are handled by setupSwipeToDelete alone.
                            if(item.getIntent()!=null && item.getIntent().hasExtra("alarmID")){
                                String alarmID = item.getIntent().getStringExtra("alarmID");
                                Utils.logData("Deleting alarm "+alarmID);

                                if(alarmID!= null && alarmID.length()>0) {
                                    // deleteAlarmById returns the array to send; a null or empty
                                    // id skips the server call.
                                    JSONArray alarms = currentDevice.deleteAlarmById(alarmID);
                                    try {
                                        Utils.logData("Saving alarms:" + alarms.toString(2));
                                    }catch (Exception e) {}
                                    // The success callback only re-runs the empty-state toggles
                                    // from the adapter's count, and no failure callback is given.
                                    MyKiGenericAPI.setSetting(currentDeviceID, currentDevice.getSettingName("alarms"), alarms, false, s -> {
                                        findViewById(R.id.tvNoAlarms).setVisibility(alarmsAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                                        findViewById(R.id.alarmsHolder).setVisibility(alarmsAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
                                    }, null);
                                }
                            }
                        }

                        @Override
                        public void itemUnDeleted(GenericListAdapter adapter, GenericListItem item) {
                            // After an undo, the row count may be above zero again, so the "no
                            // alarms" text and the list holder are swapped back.
                            findViewById(R.id.tvNoAlarms).setVisibility(alarmsAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                            findViewById(R.id.alarmsHolder).setVisibility(alarmsAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
                        }

                        @Override
                        public void itemWillBeDeleted(GenericListAdapter adapter, GenericListItem item) {
                            // Runs the same empty-state toggle before the row is finally removed.
                            findViewById(R.id.tvNoAlarms).setVisibility(alarmsAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                            findViewById(R.id.alarmsHolder).setVisibility(alarmsAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
                        }
                    });
        }else{
            // Without an intent the screen closes at once.
            endMe();
        }
    }

    @Override
    protected void onResume() {
        // The API is initialised with this activity on every resume, before the base class's own
        // resume runs.
        MyKiGenericAPI.init(this);
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 7782: alarm editor request, 16641: editor reports changed alarms
        if (requestCode == 7782 && resultCode == 16641) {
            Utils.logData("ALARMS UPDATED!!!");
            // The editor has already stored the new array on the device, but the list is reloaded
            // from the server so rows and sort order are rebuilt.
            loadAlarms();
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void settingsItemToggled(GenericListItem item, GenericListAdapter adapter) {
        // The switch state is read once; it becomes the alarm's new enabled flag.
        final boolean newValue = item.isOn();
        if(item.getIntent()!=null){
            // Only "actionUpdateAlarm" rows are handled; any other action does nothing.
            switch (item.getIntent().getAction()){
                case "actionUpdateAlarm":{
                    JSONArray alarms = new JSONArray();
                    final MyKiGenericAlarm alarm = currentDevice.getAlarmById(item.getIntent().getStringExtra("alarmID"));
                    if(alarm!=null) {
                        // Rebuilds the array with just the matching entry replaced by the alarm
                        // with its flag changed. Non-object entries are dropped, as in the editor.
                        for (int i = 0; i < currentDevice.getAlarms().length(); ++i) {
                            JSONObject alarmJSON = currentDevice.getAlarms().optJSONObject(i);
                            if (alarmJSON != null) {
                                if (alarmJSON.optString("id").equals(alarm.getId())) {
                                    alarm.setEnabled(newValue);
                                    alarms.put(alarm.toJSON());
                                } else {
                                    alarms.put(alarmJSON);
                                }
                            }
                        }
                        try {
                            Utils.logData("Saving alarms: " + alarms.toString(2));
                        } catch (Exception ex) {}

                        // On success the device's cached alarms are replaced with the sent array;
                        // on failure only the loading indicator is hidden.
                        MyKiGenericAPI.setSetting(currentDeviceID,
                                currentDevice.getSettingName("alarms"), alarms, false, s -> {
                                    Utils.hideLoading();
                                    currentDevice.setAlarms(alarms);
                                    Toast.makeText(this, R.string.label_Alarm_saved, Toast.LENGTH_SHORT).show();
                                }, Utils::hideLoading);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void settingsItemActivated(GenericListItem item, GenericListAdapter adapter) {
        // putExtras(Intent) copies only the extras, so the editor receives deviceID and alarmID,
        // and the request code 7782 lets onActivityResult spot its return.
        if(item.getIntent()!=null)
            startThisActivityForResult(new Intent(this, AlarmEditActivity.class).putExtras(item.getIntent()), 7782);
    }

    @Override
    public void settingsItemEditableActionTriggered(GenericListItem item, GenericListAdapter adapter, int type, EditText editText) {

    }

    private void loadAlarms(){
        // The callback reads alarms from currentDevice, not from its jsonObject argument. If the
        // fetch fails, the screen closes.
        MyKiGenericAPI.getDeviceSettings(currentDeviceID, jsonObject -> {
            JSONArray alarms = currentDevice.getAlarms();
                // The add icon appears only below the device's limit; for example, with a limit of
                // 5 and 5 alarms stored, it is hidden.
                if(alarms.length() < currentDevice.getAlarmLimit()) {
                    findViewById(R.id.ivAddDevice).setVisibility(View.VISIBLE);
                    // This intent has no "alarmID", so the editor creates a new alarm.
                    findViewById(R.id.ivAddDevice).setOnClickListener(v ->
                            startThisActivityForResult(new Intent(this, AlarmEditActivity.class)
                                    .setAction("actionUpdateAlarm")
                                    .putExtra("deviceID", currentDeviceID), 7782));
                }else{
                    findViewById(R.id.ivAddDevice).setVisibility(View.INVISIBLE);
                }

                // The day labels come from one comma-separated string resource and are paired with
                // each alarm's days value.
                String daysCheckboxLabels[] =
                        getString(R.string.label_week_days_shortest).split(",");

                // Cleared first so that a reload after editing does not duplicate rows.
                alarmsAdapter.clear();

                for(int i = 0; i < alarms.length(); ++i ) {
                    final MyKiGenericAlarm a = new MyKiGenericAlarm(alarms.optJSONObject(i));
                    Utils.logData("Adding alarm "+a.getId());
                    // The title is zero-padded, so hour 7 and minute 5 show as "07:05".
                    // setValueInt stores getTimeInt, which sortItemsByIntValue uses next.
                    alarmsAdapter.addItem(new GenericListItem()
                            .setType(GenericListItem.ItemType.ALARM)
                            .setTitle(String.format(Locale.ENGLISH, "%02d:%02d", a.getHour(), a.getMinute()))
                            .setOn(a.isEnabled())
                            .setIntent(new Intent("actionUpdateAlarm")
                                    .putExtra("deviceID", currentDeviceID)
                                    .putExtra("alarmID", a.getId()))
                            .setStringBinaryValueLabels(daysCheckboxLabels)
                            .setStringBinaryValues(a.getDays())
                            .setValueInt(a.getTimeInt()));
                }

                alarmsAdapter.sortItemsByIntValue();
                alarmsList.setAdapter(alarmsAdapter);


                findViewById(R.id.tvNoAlarms).setVisibility(alarms.length() == 0 ? View.VISIBLE : View.GONE);
                findViewById(R.id.alarmsHolder).setVisibility(alarmsAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);

                // The intro dialog appears only once: the flag is stored before the dialog is
                // shown, so it is not shown again even if the dialog is left open.
                if(!Preferences.getBoolean(this,
                        "alarmsIntroShown",
                        false)) {
                    Preferences.put(this,
                            "alarmsIntroShown",
                            true);
                    Utils.showMessageDialog(this,
                            getString(R.string.label_Alarms),
                            getString(R.string.label_Alarms_add_swipe_intro),
                            getString(R.string.button_OK), "",
                            null, null,
                            false);
                }
        }, this::endMe);
    }

}
