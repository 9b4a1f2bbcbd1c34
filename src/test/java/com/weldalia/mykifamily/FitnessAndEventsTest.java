/*
 * Robolectric tests for the pedometer screen, reached through the bottom navigation, and for the
 * event log, opened from the drawer. Each test seeds StandInServer's state for a fresh account and
 * watch, starts MainActivity, and then waits on the views' texts rather than on fixed delays.
 * Shared helpers walk view trees to find rows and dialogs by their text. The day-picking helpers
 * tap the calendar and advance the main looper past the screens' 100 ms load delay, and any pick
 * of 10 December switches the JVM default zone to Ljubljana for that pick only.
 */
package com.weldalia.mykifamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.activities.device.ContactEditActivity;
import com.weldalia.mykifamily.activities.device.EventLogActivity;
import com.weldalia.mykifamily.activities.device.OwnerInformationActivity;
import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.threeten.bp.LocalDate;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** The ACTIVITY tab (steps, calories, distance, active time, goals) and the event log. */
public class FitnessAndEventsTest extends AppTestBase {

    /** The app started on a new copy of Ana, then the ACTIVITY tab tapped; waits for the day's steps. */
    private MainActivity activityTab(String user, String steps) {
        loggedIn(user);
        MainActivity main = startApp("Ana");
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.mmActivity);
        TextView shown = main.findViewById(R.id.valSteps);
        // The step text reads "steps / goal". Matching the prefix up to " / " keeps a longer
        // number such as 39000 from passing for 3900.
        waitFor(steps + " steps", () -> shown.getText().toString().startsWith(steps + " / "));
        return main;
    }

    /** The event log opened from the home screen's drawer entry, once today's lists are shown. */
    private EventLogActivity eventLog() {
        String user = newAccount();
        // an SMS at 23:30 on 10 December 2024 in Ljubljana
        StandInServer.state().addEvent(newWatch(user), new JSONObject(Map.of("type", "uSMS", "from", "38640555000", "text", "Late", "time", decemberTenth("23:30"))));
        loggedIn(user);
        MainActivity main = startApp("Ana");
        ((View) withText(main.getWindow().getDecorView(), main.getString(R.string.label_Event_log)).getParent()).performClick();
        // Robolectric records started activities without launching them, so the recorded intent is
        // built into a real EventLogActivity below.
        Intent intent = startedBy(main);
        assertEquals(EventLogActivity.class.getName(), intent.getComponent().getClassName());
        EventLogActivity log = Robolectric.buildActivity(EventLogActivity.class, intent).setup().get();
        // Visibility alone could be true before the adapter has rows. The row count ensures that
        // the returned screen is ready for row().
        waitFor("today's calls", () -> log.findViewById(R.id.callLog).getVisibility() == View.VISIBLE
                && ((RecyclerView) log.findViewById(R.id.callLog)).getAdapter().getItemCount() > 0);
        return log;
    }

    /** The row of the list whose texts contain the given text. */
    private static View row(Activity activity, int list, String text) {
        RecyclerView view = activity.findViewById(list);
        // A RecyclerView creates its child views only during layout, so measure and layout are
        // forced here. A spec of 0 is UNSPECIFIED, and rows below the 5000-pixel height are not
        // created and cannot be found.
        view.measure(0, 0);
        view.layout(0, 0, 1000, 5000);
        for (int i = 0; i < view.getChildCount(); i++) {
            // Matching is by substring over the row's joined texts, so the first row that contains
            // the text wins, even when other rows also contain it.
            if (texts(view.getChildAt(i)).contains(text)) return view.getChildAt(i);
        }
        // The message lists every laid-out text, each followed by "|", to show what the list held.
        throw new AssertionError("no row with " + text + " in " + texts(view));
    }

    /**
     * Depth-first search for the first TextView whose characters equal text exactly, the view
     * itself included; it returns null when none matches. contentEquals compares against the
     * CharSequence, so styled text still matches.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Joins the texts of every TextView under view in tree order, each followed by "|". A
     * TextView's own children are not visited, and other non-group views add nothing. For a row
     * holding "Grandma" and "12:00" the result is "Grandma|12:00|".
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** Waits for the dialog that shows the text; returns it. */
    private static Dialog dialogWith(String text) {
        // getLatestDialog is read again on each poll, so a dialog opened after the wait starts is
        // picked up. An older dialog that shows without the text does not end the wait.
        waitFor("a dialog with " + text, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return ShadowDialog.getLatestDialog();
    }

    /** Epoch seconds of the time of 10 December 2024 in Ljubljana (winter time, UTC+1). */
    private static long decemberTenth(String time) {
        // The +01:00 offset is Ljubljana's winter offset. "23:30" becomes 22:30 UTC, still on 10
        // December, while "00:05" becomes 23:05 UTC on 9 December.
        return ZonedDateTime.parse("2024-12-10T" + time + "+01:00[Europe/Ljubljana]").toEpochSecond();
    }

    /** Picks 10 December 2024 with the phone in Ljubljana's zone, which is restored afterwards. */
    private static void pickDecemberTenthInLjubljana(MaterialCalendarView calendar, BooleanSupplier shown) {
        TimeZone zone = TimeZone.getDefault();
        try {
            // The default zone decides which instants fall on the picked day. In Ljubljana the
            // 00:05 reading belongs to 10 December; in UTC it would belong to the 9th.
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Ljubljana"));
            pickDay(calendar, LocalDate.of(2024, 12, 10));
            // The wait sits inside the try because the day loads while waiting and must still see
            // Ljubljana's zone.
            waitFor("the day in Ljubljana", shown);
        } finally {
            // The zone is restored even when the wait fails, so later tests in the same JVM keep
            // the original zone.
            TimeZone.setDefault(zone);
        }
    }

    /** A tap on the calendar's day, then the 100 ms the screens wait before loading it. */
    private static void pickDay(MaterialCalendarView calendar, LocalDate day) {
        calendar.onDateClicked(CalendarDay.from(day), true);
        // idleFor runs the tasks posted by the tap that fall due within the next 100 ms, which
        // covers the delay before the day is loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void activityTabShowsTheDaysPedometerAndAnotherDayFromTheCalendar() {
        String user = newAccount();
        String watch = newWatch(user);
        // Three pedometer readings for 10 December, given as Ljubljana times with run and active
        // at zero. The 23:30 reading of 7777 is what that day shows at the end of the test.
        for (String[] reading : new String[][]{{"00:05", "0"}, {"12:00", "2000"}, {"23:30", "7777"}})
            StandInServer.state().addEvent(watch, new JSONObject(Map.of("type", "pedo", "steps", Integer.parseInt(reading[1]), "run", 0, "active", 0, "time", decemberTenth(reading[0]))));
        // The readings above are dated 10 December, so today's 3900 steps come from the other data
        // the watch holds.
        MainActivity main = activityTab(user, "3900");
        int goal = Utils.getCurrentDevice().getGoalSteps();
        assertEquals("3900 / " + goal, ((TextView) main.findViewById(R.id.valSteps)).getText().toString());
        // 52 active minutes against a 60-minute goal.
        assertEquals("00:52 / 01:00 h", ((TextView) main.findViewById(R.id.valActiveTime)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.valDistance)).getText().toString().endsWith(" / 3.00 km"));
        assertEquals("3900", ((TextView) main.findViewById(R.id.tv1)).getText().toString());
        BarChart steps = main.findViewById(R.id.chartSteps), hours = main.findViewById(R.id.chartTime);
        assertEquals(3900f, steps.getData().getDataSetByIndex(0).getYMax(), 0f);
        // The peak of 3120 is the 00:52 active time counted in seconds: 52 × 60 = 3120.
        assertEquals(3120f, hours.getData().getDataSetByIndex(0).getYMax(), 0f);

        MaterialCalendarView calendar = main.findViewById(R.id.calendar);
        // The calendar opens folded to one week, and the chevron beside it unfolds it to a month.
        assertEquals(CalendarMode.WEEKS, calendar.getCalendarMode());
        ((View) calendar.getParent()).findViewById(R.id.calendarChevron).performClick();
        assertEquals(CalendarMode.MONTHS, calendar.getCalendarMode());
        // Yesterday is computed from LocalDate.now() in the default zone. Its 5200 steps and 64
        // active minutes come from the watch's data.
        pickDay(calendar, LocalDate.now().minusDays(1));
        TextView shown = main.findViewById(R.id.valSteps);
        waitFor("yesterday's steps", () -> shown.getText().toString().equals("5200 / " + goal));
        assertEquals(5200f, steps.getData().getDataSetByIndex(0).getYMax(), 0f);
        assertEquals("01:04 / 01:00 h", ((TextView) main.findViewById(R.id.valActiveTime)).getText().toString());
        // With 01:04 over the 01:00 goal, the star beside the active time must be visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.starActiveTime).getVisibility());
        // The last pick reads the day by Ljubljana's calendar, where it shows the 7777 of the
        // 23:30 reading.
        pickDecemberTenthInLjubljana(calendar, () -> shown.getText().toString().equals("7777 / " + goal));
    }

    @Test
    public void editGoalsSavesThemAndTheActivityTabShowsTheNewGoal() throws Exception {
        String user = newAccount();
        String watch = newWatch(user);
        MainActivity main = activityTab(user, "3900");
        main.findViewById(R.id.ivEditGoals).performClick();
        Intent intent = startedBy(main);
        assertEquals(OwnerInformationActivity.class.getName(), intent.getComponent().getClassName());
        OwnerInformationActivity goals = Robolectric.buildActivity(OwnerInformationActivity.class, intent).setup().get();
        ((EditText) goals.findViewById(R.id.etGoalDistance)).setText("5000");
        goals.findViewById(R.id.btnSaveGoals).performClick();
        // The wait ends once the goals screen has called finish, and only then is the server's
        // value checked.
        waitFor("the goals saved", goals::isFinishing);
        assertEquals(5000, StandInServer.state().watch(watch).getJSONObject("settings").getInt("distance_goal"));

        // Robolectric does not deliver results by itself, so the goals screen's result code and
        // intent are handed to MainActivity here, as on a real return. The new goal is awaited
        // only after this step.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), shadowOf(goals).getResultCode(), shadowOf(goals).getResultIntent());
        TextView distance = main.findViewById(R.id.valDistance);
        waitFor("the new distance goal", () -> distance.getText().toString().endsWith(" / 5.00 km"));
    }

    @Test
    public void eventLogShowsTheDaysEventsAndCallsAndAnotherDayFromTheCalendar() {
        EventLogActivity log = eventLog();
        // Each list is read once, as the "|"-joined text of all its rows.
        String events = texts(log.findViewById(R.id.eventLog));
        String calls = texts(log.findViewById(R.id.callLog));
        assertTrue(events, events.contains(log.getString(R.string.label_Incoming_SMS)));
        assertTrue(events, events.contains(log.getString(R.string.label_Safe_zone_entered, "School")));
        // The call entries and the "School" event come from the watch's data, not from the SMS
        // seeded in eventLog.
        assertTrue(calls, calls.contains("38640999888") && calls.contains("Grandma"));
        assertTrue(calls, calls.contains(log.getString(R.string.label__Deleted_contact_)));

        MaterialCalendarView calendar = log.findViewById(R.id.calendar);
        assertEquals(CalendarMode.WEEKS, calendar.getCalendarMode());
        log.findViewById(R.id.calendarChevron).performClick();
        assertEquals(CalendarMode.MONTHS, calendar.getCalendarMode());
        pickDay(calendar, LocalDate.now().minusDays(1));
        waitFor("yesterday's restart", () -> texts(log.findViewById(R.id.eventLog)).contains(log.getString(R.string.label_Reboot_by_power_button_held)));
        // On yesterday's date the call list must be GONE, not just empty.
        assertEquals(View.GONE, log.findViewById(R.id.callLog).getVisibility());
        // The SMS seeded in eventLog at 23:30 appears on 10 December as "number, text".
        pickDecemberTenthInLjubljana(calendar, () -> texts(log.findViewById(R.id.eventLog)).contains("38640555000, Late"));
    }

    @Test
    public void aBlockedNumberIsCalledBack() {
        EventLogActivity log = eventLog();
        // The permission is granted before the tap, so the call path runs with CALL_PHONE present.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        row(log, R.id.callLog, "38640999888").performClick();
        // The confirmation text embeds the number, and its OK button is what starts the call.
        dialogWith(log.getString(R.string.label_Confirm_call_number, "38640999888")).findViewById(R.id.btn_ok).performClick();
        // Peeking leaves the intent queued, so getNextStartedActivity can take it below.
        waitFor("the call", () -> shadowOf(log).peekNextStartedActivity() != null);
        Intent call = shadowOf(log).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:38640999888", call.getDataString());
    }

    @Test
    public void aBlockedSmsIsRead() {
        EventLogActivity log = eventLog();
        row(log, R.id.eventLog, log.getString(R.string.label_Incoming_SMS)).performClick();
        dialogWith("From: 38640999888\n\nHello");
    }

    @Test
    public void aCallsContactIsOpened() {
        EventLogActivity log = eventLog();
        row(log, R.id.callLog, "Grandma").performClick();
        // No wait is needed here, because the tap records the contact screen's intent at once.
        Intent intent = shadowOf(log).getNextStartedActivity();
        assertEquals(ContactEditActivity.class.getName(), intent.getComponent().getClassName());
        ContactEditActivity contact = Robolectric.buildActivity(ContactEditActivity.class, intent).setup().get();
        assertEquals("Grandma", ((EditText) contact.findViewById(R.id.contactName)).getText().toString());
        assertEquals("38640777666", ((EditText) contact.findViewById(R.id.contactPhone)).getText().toString());
    }
}
