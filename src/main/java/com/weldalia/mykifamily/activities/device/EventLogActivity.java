/*
 * Shows one device's event log and call log for a single chosen day, with a calendar strip to pick
 * the day. onCreate picks the device, sets up the calendar, builds the two list adapters and calls
 * loadEventLogs. loadEventLogs asks MyKiGenericAPI for that day's history, and on success
 * displayEventLogs turns each entry of the device's stored event history into a list item, sorts
 * both lists and shows or hides their sections. The static dateToShow holds the selected day:
 * onCreate and the calendar listener write it, and loadEventLogs and isShowingToday read it. A
 * broadcast receiver, registered only between onResume and onPause, can start a reload.
 */
package com.weldalia.mykifamily.activities.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.helpers.MyKiGenericContact;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;

public class EventLogActivity extends BaseActivity {

    /**
     * ID sent to the history API and put into the contact-edit intent; it can differ from Utils'
     * current device when the "deviceID" extra is given.
     */
    private String currentDeviceID;
    /**
     * Source of the event history, date limits, safe zones and contacts; onCreate calls methods on
     * it with no null check.
     */
    private GenericMyKiDevice currentDevice;

    /**
     * Events go to the first adapter and calls to the second; displayEventLogs clears and refills
     * both on every load.
     */
    private GenericListAdapter mEventLogAdapter, mCallLogAdapter;

    private ImageView calendarChevron;
    private MaterialCalendarView mcv;
    /**
     * False means the calendar is in week mode, true means month mode; toggleCalendar flips it and
     * keeps the chevron in step.
     */
    private boolean fullCalendarShown = false;

    /**
     * Selected day as UTC midnight in milliseconds: epoch day × 86400000, so epoch day 19000 gives
     * 1641600000000. It is static, so the last value written by any instance is what
     * isShowingToday sees.
     */
    public static long dateToShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no intent the method returns before any layout or adapter exists, and loadEventLogs
        // then stops at its adapter null check.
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

        exitTransition = R.anim.slide_out_to_bottom;

        // Every time the screen is created it starts on today, whatever day was shown before.
        dateToShow = CalendarDay.today().getDate().toEpochDay()*86400000L;

        setContentView(R.layout.activity_device_event_log);

        // The colour is resolved once here, and the dot decorator below reads tv.data for every
        // decorated day.
        final TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.calendarMarkColour, tv, true);

        calendarChevron = findViewById(R.id.calendarChevron);
        calendarChevron.setOnClickListener(v -> toggleCalendar());

        mcv = findViewById(R.id.calendar);
        // A new date turns that day's epoch day into UTC-midnight milliseconds, shows the loading
        // indicator, collapses month mode back to weeks, and then schedules the reload.
        mcv.setOnDateChangedListener((widget, date, selected) -> {
            EventLogActivity.dateToShow = date.getDate().toEpochDay()*86400000L;
            Utils.showLoading(EventLogActivity.this);
            if (fullCalendarShown) {
                toggleCalendar();
            }
            // The reload runs 100 ms later through the header view's handler, after this listener
            // and any calendar mode change have returned.
            findViewById(R.id.mainHeader).postDelayed(EventLogActivity.this::loadEventLogs, 100);
        });
        // Month and weekday labels come from comma-separated string resources, one entry per
        // label.
        mcv.setTitleMonths(getString(R.string.label_month_names_full).split(","));
        mcv.setWeekDayLabels(getString(R.string.label_week_days_short).split(","));
        // dateToShow goes through Utils.formatDate and back through LocalDate.parse, which reads
        // ISO yyyy-MM-dd by default, so the one-argument formatDate must produce that form for
        // this line to work.
        mcv.setSelectedDate(CalendarDay.from(LocalDate.parse(Utils.formatDate(dateToShow))));
        // Moves the shown week or month to the selected day, so the selection is visible on first
        // display.
        mcv.setCurrentDate(mcv.getSelectedDate());
        // Weeks start on Monday, and only days between the device's earliest and latest event
        // dates can be chosen.
        mcv.state().edit().setFirstDayOfWeek(DayOfWeek.MONDAY).
                setMaximumDate(currentDevice.getEventsMaxDate()).
                setMinimumDate(currentDevice.getEventsMinDate()).
                commit();
        // Marks today with a semi-transparent oval background, whichever day is selected.
        mcv.addDecorator(new DayViewDecorator() {
            @Override
            public boolean shouldDecorate(CalendarDay day) {
                return CalendarDay.today().equals(day); // Decorate if day is today
            }

            @Override
            public void decorate(DayViewFacade view) {
                view.setBackgroundDrawable(getTheme().getDrawable(R.drawable.oval_primary_semi_transparent));
            }
        });
        // Puts a dot under every day that has a battery, call, safe-zone or SOS event. The
        // calendar asks for each day it decorates, so this can cost up to four hasEventsOnDate
        // calls per day.
        mcv.addDecorator(new DayViewDecorator() {
            @Override
            public boolean shouldDecorate(CalendarDay day) {
                return currentDevice.hasEventsOnDate(EventLogActivity.this, day, currentDevice.getEventTypeBatteryStatus()) ||
                        currentDevice.hasEventsOnDate(EventLogActivity.this, day, currentDevice.getEventTypeCall()) ||
                        currentDevice.hasEventsOnDate(EventLogActivity.this, day, currentDevice.getEventTypeSafeZoneMovement()) ||
                        currentDevice.hasEventsOnDate(EventLogActivity.this, day, currentDevice.getEventTypeSos());
            }

            @Override
            public void decorate(DayViewFacade view) {
                // Dot radius 4 in the theme's calendarMarkColour, resolved above.
                view.addSpan(new DotSpan(4F, tv.data));
            }
        });

        // Each adapter gets one item layout for items without a subtitle and one for items with a
        // subtitle.
        mEventLogAdapter = new GenericListAdapter(this);
        mEventLogAdapter.setItemLayoutNoSubTitle(R.layout.list_item_event_log_no_sub_title);
        mEventLogAdapter.setItemLayout(R.layout.list_item_event_log);
        mCallLogAdapter = new GenericListAdapter(this);
        mCallLogAdapter.setItemLayoutNoSubTitle(R.layout.list_item_call_log_no_sub_title);
        mCallLogAdapter.setItemLayout(R.layout.list_item_call_log);

        RecyclerView eventLogView = findViewById(R.id.eventLog);
        RecyclerView callLogView = findViewById(R.id.callLog);

        eventLogView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        eventLogView.setAdapter(mEventLogAdapter);
        eventLogView.setVisibility(View.VISIBLE);
        eventLogView.scrollTo(0,0);

        callLogView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        callLogView.setAdapter(mCallLogAdapter);
        callLogView.setVisibility(View.VISIBLE);
        callLogView.scrollTo(0,0);

        findViewById(R.id.mainHeader).setVisibility(View.VISIBLE);
        // In the shared header the settings icon is hidden and the back icon is shown; back closes
        // the screen through endMe.
        findViewById(R.id.mainHeader).findViewById(R.id.ivSettings).setVisibility(View.GONE);
        findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setVisibility(View.VISIBLE);
        findViewById(R.id.mainHeader).findViewById(R.id.ivBack).setOnClickListener(v -> endMe());

        ((TextView) findViewById(R.id.mainHeader).findViewById(R.id.deviceName)).setText(getString(R.string.label_Event_log_for__s,currentDevice.getName()));


        // First load for the starting day; later loads come from a date change, a broadcast or a
        // returning contact edit.
        loadEventLogs();
    }

    /**
     * Only reacts to the "cmdEventLog" action with a "what" of
     * "cmdRefreshWhateverYouNeedToRefresh"; other values are ignored. A missing "what" is
     * ignored as well.
     */
    private final BroadcastReceiver mCmdReceiver = new BroadcastReceiver() {
        // The action check also covers a null intent, since the registered filter already limits
        // the action.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"cmdEventLog".equals(intent.getAction())) {
                return;
            }

            final String what = intent.getStringExtra("what");

            Utils.logData("Received command to " + what);
            // String.valueOf turns a missing "what" into the string "null", so the switch never
            // receives null and falls through to default.
            switch (String.valueOf(what)) {
                case "cmdRefreshWhateverYouNeedToRefresh":
                    loadEventLogs();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        // Registration here and removal in onPause must stay paired: refreshes only arrive while
        // the screen is in front, and unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        registerReceiver(mCmdReceiver, new IntentFilter("cmdEventLog"));

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(mCmdReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent requestIntent) {
        // 7786 is the request code used when settingsItemActivated opens ContactEditActivity, so a
        // changed contact reloads the lists and picks up its new name or picture.
        Utils.logData("onActivityResult( requestCode " + requestCode +
                ", resultCode " + resultCode +
                ", requestIntent " + requestIntent + " )");

        // contact edit screen reported a changed contact
        if (requestCode == 7786 && resultCode == 16645) {
            loadEventLogs();
        }

        super.onActivityResult(requestCode, resultCode, requestIntent);
    }

    /**
     * Tapping a list item ends up here; disabled items do nothing, and so do items with no intent,
     * such as call rows for a deleted contact.
     */
    @Override
    public void settingsItemActivated(GenericListItem item, GenericListAdapter adapter) {
        Utils.logData("Setting selected for device " + currentDeviceID + ": " + item +
                (item.getIntent() != null ? (", intentAction: " + item.getIntent().getAction()) : ""));
        if (!item.isEnabled()) {
            return;
        }

        if (item.getIntent() != null) {
            switch (item.getIntent().getAction()) {
                case "actionAskToCallNumber":
                    // Asks before calling back an unknown number. On Yes it requests call
                    // permission with code 666, and only when permission is granted starts
                    // ACTION_CALL with a tel: URI built from the "number" extra.
                    Utils.showMessageDialog(this, getString(R.string.label_Call_from_unknown_number),
                            getString(R.string.label_Confirm_call_number, item.getIntent().getStringExtra("number")),
                            getString(R.string.button_Yes),getString(R.string.button_No),
                            () -> checkPermissions(666, (BaseActivity.OnCallPermissionGrantedListener) granted -> {
                                if (granted) {
                                    Intent dial = new Intent(Intent.ACTION_CALL);
                                    dial.setData(Uri.parse("tel:" + item.getIntent().getStringExtra("number")));
                                    startActivity(dial);
                                }
                            }),null
                    );
                    break;
                case "actionShowSmsContent":
                    // Shows the whole SMS; the "time" extra is already in milliseconds, because
                    // displayEventLogs multiplies the event's seconds by 1000.
                    Utils.showMessageDialog(this, getString(R.string.label_Incoming_SMS),
                            getString(R.string.label_Event_log_SMS_template,
                                    Utils.formatTime(item.getIntent().getLongExtra("time",0)),
                                    item.getIntent().getStringExtra("from"),
                                    item.getIntent().getStringExtra("text")),
                            getString(R.string.button_OK),"",null,null
                            );
                    break;
                case "actionEditContact":
                    // Passes on the deviceID and contactID extras, and uses request code 7786 so
                    // onActivityResult reloads afterwards.
                    startThisActivityForResult(new Intent(this, ContactEditActivity.class)
                            .putExtras(item.getIntent()), 7786);
                    break;
                default:
                    // Any other action is handed to BaseActivity's startThisActivity.
                    startThisActivity(item.getIntent().getAction());
            }
        }
    }

    /**
     * Items on this screen have no editable fields, so this callback has nothing to do.
     */
    @Override
    public void settingsItemEditableActionTriggered(GenericListItem item, GenericListAdapter adapter, int i,
            EditText text) {

    }

    /**
     * Items on this screen have no toggles, so this callback has nothing to do.
     */
    @Override
    public void settingsItemToggled(GenericListItem item, GenericListAdapter adapter) {

    }

    /**
     * The adapters exist only after onCreate got past its null-intent check, so a call without
     * them logs and stops.
     */
    public void loadEventLogs() {
        if (mEventLogAdapter == null) {
            Utils.logData("NULL NULL NULL!!");
            return;
        }

        Utils.showLoading(EventLogActivity.this);

        // dateToShow is UTC midnight, and subtracting the local offset gives local midnight. With
        // an offset of +2 h (7200000 ms), 1641600000000 becomes 1641592800000, which is 22:00 UTC
        // of the day before, or 00:00 local time.
        TimeZone tz = TimeZone.getDefault();
        long timeOffset = tz.getOffset(dateToShow);

        // The success callback ignores the response and calls displayEventLogs, which reads
        // currentDevice.getEventHistory(); a failure closes the screen through endMe.
        MyKiGenericAPI.getDeviceEventHistory(currentDeviceID,
                dateToShow-timeOffset,
                response -> displayEventLogs(),
                this::endMe);
    }

    private void displayEventLogs() {
        // Both lists are emptied first, so repeated loads do not stack old items.
        mEventLogAdapter.clear();
        mCallLogAdapter.clear();

        JSONArray elog = currentDevice.getEventHistory();

        Utils.logData("Events min date: " + currentDevice.getEventsMinDate());
        Utils.logData("Events max date: " + currentDevice.getEventsMaxDate());

        // Current time in whole seconds. Each item's int value is nowTS minus the event time,
        // which is the event's age, and sortItemsByIntValue orders the lists by it. Now 1000 and
        // an event at 900 gives an age of 100.
        int nowTS = (int)(System.currentTimeMillis()/1000);

        if (elog.length() > 0) {
            Utils.logData("Event log is here. Length: " + elog.length());
            // handle events
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            for (int i=0; i<elog.length();i++) {
                JSONObject e = elog.optJSONObject(i);
                if (e != null) {
                    // Safe-zone ID from "enter" if that key is present, otherwise from "exit".
                    // Only the "sz" branch uses it.
                    String id = e.optString(e.has("enter") ? "enter" : "exit");
                    // Most types hold "time" in epoch seconds, formatted as HH:mm:ss after
                    // multiplying by 1000. Call events use "tstamp" instead.
                    switch (e.optString("type")) {
                        case "sos":
                            mEventLogAdapter.addItem(new GenericListItem()
                                    .setTitle(getString(R.string.label_SOS_button_pressed)).setTitleTextColour(Color.parseColor("#ff5c4d"))
                                    .setSubtitle(Utils.formatDate((long)(e.optLong("time"))*1000L, "HH:mm:ss"))
                                    .setIcon(R.drawable.event_log_sos)
                                    .setValueInt(nowTS - e.optInt("time")));
                            break;
                        // Incoming SMS events show time, sender and text in the subtitle, and a
                        // tap opens the full text through actionShowSmsContent.
                        case "uSMS":
                            mEventLogAdapter.addItem(new GenericListItem()
                                    .setTitle(getString(R.string.label_Incoming_SMS))
                                    .setSubtitle(Utils.formatDate((long) (e.optLong("time")) * 1000L, "HH:mm:ss") +
                                            ", " + e.optString("from") +
                                            ", " + e.optString("text"))
                                    .setBackupIconText("X")
                                    .setBackupTextBackgroundColour(Color.parseColor("#aa0000"))
                                    .setValueInt(nowTS - e.optInt("time"))
                                    .setIntent(new Intent("actionShowSmsContent")
                                            .putExtra("from", e.optString("from"))
                                            .putExtra("text", e.optString("text"))
                                            .putExtra("time", e.optLong("time") * 1000L))
                            );
                            break;
                        // A rejected call from an unknown number goes into the call log, and a tap
                        // offers to call the number back.
                        case "uCall":
                            Utils.logData(e.toString());
                            String uPhoneNumber = e.optString("from");
                            mCallLogAdapter.addItem(new GenericListItem()
                                    .setTitle(uPhoneNumber)
                                    .setSubIcon(R.drawable.call_type_voice_rejected)
                                    .setSubtitle(Utils.formatDate((long) (e.optLong("time")) * 1000L, "HH:mm:ss") +
                                            ", " + getString(R.string.label_Unknown_number_rejected))
                                    .setBackupIconText("X")
                                    .setBackupTextBackgroundColour(Color.parseColor("#aa0000"))
                                    .setValueInt(nowTS - e.optInt("time"))
                                    .setIntent(new Intent("actionAskToCallNumber")
                                            .putExtra("number", e.optString("from")))
                            );
                            break;
                        case "bat":
                            Utils.logData("!!!Battery event: " + e.toString());
                            // batSave true means the watch entered battery save mode, false means
                            // it left it; the flag picks both the title and the icon.
                            boolean batSave = e.optBoolean("batSave");
                            mEventLogAdapter.addItem(new GenericListItem()
                                    .setTitle(getString(batSave? R.string.label_Entered_battery_save_mode:R.string.label_Exited_battery_save_mode))
                                    .setSubtitle(Utils.formatDate((long)(e.optLong("time"))*1000L, "HH:mm:ss"))
                                    .setIcon(batSave ? R.drawable.event_log_battery_save_mode_enter : R.drawable.event_log_battery_save_mode_exit)
                                    .setValueInt(nowTS - e.optInt("time")));
                            break;
                        case "wrist":
                            // A missing "on" flag reads as false and is shown as the watch being
                            // taken off.
                            boolean isOnWrist = e.optBoolean("on");
                            String onWristMessage = getString(isOnWrist ? R.string.label_Watch_on_wrist : R.string.label_Watch_removed);
                            mEventLogAdapter.addItem(new GenericListItem()
                                    .setTitle(onWristMessage)
                                    .setSubtitle(Utils.formatDate((long)(e.optLong("time"))*1000L, "HH:mm:ss"))
                                    .setIcon(isOnWrist ? R.drawable.event_log_watch_on_wrist : R.drawable.event_log_watch_off_wrist)
                                    .setValueInt(nowTS - e.optInt("time")));
                            break;
                        case "reboot":
                            String rebootReason;
                            // Only "powerButtonHeld" has its own text; every other or missing
                            // reason gets the generic reboot title.
                            switch (e.optString("reason")) {
                                case "powerButtonHeld":
                                    rebootReason = getString(R.string.label_Reboot_by_power_button_held);
                                    break;
                                default:
                                    rebootReason = getString(R.string.label_Reboot);
                                    break;
                            }
                            mEventLogAdapter.addItem(new GenericListItem()
                                    .setTitle(rebootReason).setTitleTextColour(Color.parseColor("#ff5c4d"))
                                    .setSubtitle(Utils.formatDate((long)(e.optLong("time"))*1000L, "HH:mm:ss"))
                                    .setIcon(R.drawable.device_settings_shut_down)
                                    .setValueInt(nowTS - e.optInt("time")));
                            break;
                        // Safe-zone events take one of three branches: the speed-limit zone, the
                        // WiFi zone, or a named zone entered or left.
                        case "sz":
                            int eventIcon;
                            // The subtitle starts with the event time, and the speed-limit branch
                            // may add the limit to it.
                            String eventTitle, eventText = Utils.formatDate((long)e.optLong("time")*1000L,"HH:mm:ss");
                            if (id.equals(String.valueOf(currentDevice.getSpeedLimitSafeZoneID()))) {
                                eventIcon = R.drawable.event_log_speed_limit;
                                // speed values are converted from m/s to km/h
                                eventTitle = e.has("speed") ?
                                        getString(R.string.label_Speed_limit_exceeded_values,(float)e.optDouble("speed")*3.6F) :
                                        getString(R.string.label_Speed_limit_exceeded)
                                ;
                                // The limit is cut to whole km/h, so 13.9 m/s × 3.6 = 50.04 shows
                                // as 50.
                                if (e.has("speedLimit")) {
                                    eventText += getString(R.string.label_Speed_limit_value,(int)((float) e.optDouble("speedLimit")*3.6));
                                }
                                Utils.logData("!!!Speed event: " + e.toString());
                            } else {
                                // WiFi zone events always show as an exit with the label "WiFi",
                                // even when the event has an "enter" key.
                                if (id.equals(String.valueOf(currentDevice.getWiFiSafeZoneID()))) {
                                    eventIcon = R.drawable.event_log_sz_exit;
                                    eventTitle = getString(R.string.label_Safe_zone_exited, "WiFi");
                                } else {
                                    eventIcon = e.has("enter") ?
                                            R.drawable.event_log_sz_enter :
                                            R.drawable.event_log_sz_exit;
                                    // The zone name comes from the device's safe zone with the
                                    // "enter" ID, or the "exit" ID when "enter" is absent.
                                    eventTitle = getString(e.has("enter") ? R.string.label_Safe_zone_entered : R.string.label_Safe_zone_exited,
                                            currentDevice.getSafeZone(e.optString("enter", e.optString("exit"))).getName());
                                }
                            }
                            mEventLogAdapter.addItem(new GenericListItem()
                                    .setTitle(eventTitle)
                                    .setSubtitle(eventText)
                                    .setIcon(eventIcon)
                                    .setValueInt(nowTS-e.optInt("time")));
                            break;
                        // These types are dropped without an item or a log line, unlike the
                        // unknown types in the default branch.
                        case "chat":
                        case "pedo":
                        case "loc":
                            break;
                        // A bad "tstamp" or any other exception here only drops this call entry;
                        // the rest of the log is still built.
                        case "call":
                            try {
                                Date date = sdf.parse(e.optString("tstamp"));
                                if (date != null) {
                                    JSONObject data = e.optJSONObject("data");
                                    if (data != null) {
                                        int duration = data.optInt("duration");
                                        String duration_str;
                                        // A negative duration means missed, zero means rejected,
                                        // and a positive one is formatted as a length of time.
                                        if (duration < 0) {
                                            duration_str = getString(R.string.label_Call_Missed);
                                        } else {
                                            if (duration > 0) {
                                                duration_str = Utils.timeBetween(data.optInt("duration"), false);
                                            } else {
                                                duration_str = getString(R.string.label_Rejected);
                                            }
                                        }
                                        int callTypeIcon = 0;
                                        String callType = "Unknown";
                                        // Outgoing calls replace the missed/rejected text with a
                                        // formatted duration even when it is zero or negative. An
                                        // unrecognised type keeps the literal "Unknown" and icon
                                        // 0.
                                        switch (data.optString("type")) {
                                            case "voipIn":
                                                callType = getString(R.string.label_Call_type_video_incoming);
                                                callTypeIcon = (duration > -1) ?
                                                        ((duration > 0) ? R.drawable.call_type_video_in : R.drawable.call_type_video_rejected) :
                                                        R.drawable.call_type_video_missed;
                                                break;
                                            case "voipOut":
                                                callType = getString(R.string.label_Call_type_video_outgoing);
                                                callTypeIcon = R.drawable.call_type_video_out;
                                                duration_str = Utils.timeBetween(duration, false);
                                                break;
                                            case "cellIn":
                                                callType = getString(R.string.label_Call_type_voice_incoming);
                                                callTypeIcon = (duration > -1) ?
                                                        (duration > 0 ? R.drawable.call_type_voice_in : R.drawable.call_type_voice_rejected) :
                                                        R.drawable.call_type_voice_missed;
                                                break;
                                            case "cellOut":
                                                callType = getString(R.string.label_Call_type_voice_outgoing);
                                                callTypeIcon = R.drawable.call_type_voice_out;
                                                duration_str = Utils.timeBetween(duration, false);
                                                break;
                                        }
                                        // When no contact matches "xid", a dummy "deleted contact"
                                        // stands in. It gets no initials, no picture and no
                                        // intent, so tapping the row does nothing.
                                        MyKiGenericContact contact = currentDevice.findContact(e.optString("xid"));
                                        if (contact == null) {
                                            contact = (new MyKiGenericContact(false, getString(R.string.label__Deleted_contact_))).setDummy(true);
                                        }

                                        // Age in seconds taken from the parsed tstamp, the same
                                        // measure the event items use, so call rows sort the same
                                        // way.
                                        int ts = (int) (nowTS - (date.getTime() / 1000L));
                                        mCallLogAdapter.addItem(new GenericListItem()
                                                .setTitle(contact.getName())
                                                .setSubtitle(Utils.formatTime(date) +
                                                        ", " + callType +
                                                        ", " + duration_str)
                                                .setBackupIconText(contact.isDummy() ? "" : Utils.getInitialsFromString(contact.getName()))
                                                .setBitmap(contact.isDummy() ? null : currentDevice.getContactBitmap(this,contact))
                                                .setSubIcon(callTypeIcon)
                                                .setValueInt(ts)
                                                .setIntent(contact.isDummy() ? null :
                                                        new Intent("actionEditContact")
                                                        .putExtra("deviceID", currentDeviceID)
                                                        .putExtra("contactID", contact.getContactID()))
                                                .setIconRounded(true)
                                        );
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                            break;
                        default:
                            Utils.logData("!!!Skipping event of type " + e.optString("type") + ": " + e.toString());
                    }
                }
            }
        } else {
            Utils.logData("Event log is empty!");
        }
        Utils.logData("Calls: " + mCallLogAdapter.getItemCount());
        Utils.logData("Event: " + mEventLogAdapter.getItemCount());

        // Both lists are sorted only after every entry is added, since the history may not come in
        // time order.
        mEventLogAdapter.sortItemsByIntValue();
        mCallLogAdapter.sortItemsByIntValue();

        // With both lists empty only the "no events" view shows. Otherwise each section and its
        // heading is hidden when its own list is empty.
        if (mEventLogAdapter.getItemCount() == 0 && mCallLogAdapter.getItemCount() == 0) {
            findViewById(R.id.eventHolder).setVisibility(View.GONE);
            findViewById(R.id.noEvents).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.eventHolder).setVisibility(View.VISIBLE);
            findViewById(R.id.noEvents).setVisibility(View.GONE);

            if (mEventLogAdapter.getItemCount() == 0) {
                findViewById(R.id.eventLog).setVisibility(View.GONE);
                findViewById(R.id.tvEventLog).setVisibility(View.GONE);
            } else {
                findViewById(R.id.eventLog).setVisibility(View.VISIBLE);
                findViewById(R.id.tvEventLog).setVisibility(View.VISIBLE);
            }

            if (mCallLogAdapter.getItemCount() == 0) {
                findViewById(R.id.callLog).setVisibility(View.GONE);
                findViewById(R.id.tvCallLog).setVisibility(View.GONE);
            } else {
                findViewById(R.id.callLog).setVisibility(View.VISIBLE);
                findViewById(R.id.tvCallLog).setVisibility(View.VISIBLE);
            }
        }

        // Closes the loading indicator opened by loadEventLogs and the date listener.
        Utils.hideLoading();
    }

    /**
     * Switches between week and month views. The date listener calls this to fold month mode back
     * to weeks after a pick.
     */
    private void toggleCalendar() {
        if (mcv == null) {
            return;
        }
        fullCalendarShown = !fullCalendarShown;
        mcv.state().edit().setCalendarDisplayMode(fullCalendarShown ? CalendarMode.MONTHS : CalendarMode.WEEKS).commit();
        if (calendarChevron != null) {
            calendarChevron.setImageResource(fullCalendarShown ? R.drawable.chevron_up : R.drawable.chevron_down);
        }
    }

    /**
     * True when the selected day is today's UTC midnight, which is the same form onCreate and the
     * date listener use. It is static, so it reads whatever day any instance set last.
     */
    public static boolean isShowingToday() {
        return (dateToShow == CalendarDay.today().getDate().toEpochDay()*86400000L);
    }
}
