/*
 * Robolectric tests for the map's history replay and safe zones, and for the speed limit in device
 * settings. Each test runs on a fresh account and watch whose data StandInServer holds.
 * startWithNewWatch must run first, because it stores the watch id that zones() uses to read
 * settings.safeZones back from the server. That object is keyed by zone id as a string: "2" is
 * Home, "3" is School, "4" is the speed zone, and new zones start at "5". Time is advanced by hand
 * through idle(), so replay timings are checked in simulated milliseconds, and each RecyclerView
 * gets an exact measure and layout before its rows or view holders are looked up.
 */
package com.weldalia.mykifamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.flask.colorpicker.ColorPickerView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.activities.device.DeviceSettingsActivity;
import com.weldalia.mykifamily.fragments.MapFragment;
import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.threeten.bp.LocalDate;

import java.time.Duration;
import java.util.List;

import standin.server.StandInServer;

public class HistoryAndZonesTest extends AppTestBase {
    /**
     * Adapter positions in the topButtons list, where 0 is location and 3 is see all.
     */
    private static final int HISTORY = 1, SAFE_ZONES = 2;

    @Test
    public void historyOfADayReplaysPausesFiltersAndShowsATappedPoint() {
        MainActivity main = startWithNewWatch();
        GoogleMap map = mapOf(main);
        tab(main, HISTORY);
        // Today's track for the new watch has six points, each drawn as one marker.
        waitForAsTimePasses("today's 6 points", () -> map.getMarkers().size() == 6);
        Marker third = map.getMarkers().get(2);
        map.clickMarker(third);
        idle(0);
        List<Circle> circles = map.getCircles();
        // Only the tapped point's circle, index 2 like the marker, is visible, and every other
        // circle is hidden.
        for (int i = 0; i < circles.size(); i++) assertEquals(i == 2, circles.get(i).isVisible());
        // The speed box must show the part of the marker title after its first space.
        assertEquals(third.getTitle().substring(third.getTitle().indexOf(' ') + 1),
                ((TextView) main.findViewById(R.id.bSpeedText)).getText().toString());

        // Pressing replay alone is not checked to draw anything. Picking a speed after it restarts
        // the track from its first marker, which is why one marker remains.
        main.findViewById(R.id.mapButtonHistory_replay).performClick();
        idle(1000);
        main.findViewById(R.id.mapButtonHistory_replay_x3).performClick();
        assertEquals(1, map.getMarkers().size());
        idle(600);
        int drawn = map.getMarkers().size();
        // At x3 a step falls every 250 ms, so 600 ms adds about two markers to the first one, 3 in
        // all. The range 2–4 allows for where the timer's ticks land.
        assertTrue("a step each 250 ms", drawn >= 2 && drawn <= 4);
        main.findViewById(R.id.mapButtonHistory_pause).performClick();
        // After pause, pressing replay and waiting 3 s adds no marker, because the replay moves on
        // only once a speed is chosen again.
        main.findViewById(R.id.mapButtonHistory_replay).performClick();
        idle(3000);
        assertEquals(drawn, map.getMarkers().size());
        main.findViewById(R.id.mapButtonHistory_replay_x1).performClick();
        // Choosing a speed draws the next point at once.
        assertEquals(drawn + 1, map.getMarkers().size());
        idle(600);
        // At x1 a step takes 1 s, so 600 ms adds none.
        assertEquals("no step before 1 s", drawn + 1, map.getMarkers().size());
        main.findViewById(R.id.mapButtonHistory_pause).performClick();
        main.findViewById(R.id.mapButtonHistory_replay).performClick();
        idle(3000);
        main.findViewById(R.id.mapButtonHistory_replay_x2).performClick();
        // x2 also draws one point at once, and the rest follow within 5 s, giving 6 markers in
        // all. The replay button is shown again once the track is complete.
        assertEquals(drawn + 2, map.getMarkers().size());
        idle(5000);
        assertEquals(6, map.getMarkers().size());
        assertTrue("the end of the replay", main.findViewById(R.id.mapButtonHistory_replay).isShown());

        // The magnet leaves 5 of the 6 points.
        main.findViewById(R.id.mapButtonHistory_magnet).performClick();
        waitForAsTimePasses("5 points left by the magnet", () -> map.getMarkers().size() == 5);

        main.findViewById(R.id.mapButtonHistory_calendar).performClick();
        assertTrue(main.findViewById(R.id.rCalendarHolder).isShown());
        MaterialCalendarView calendar = main.findViewById(R.id.calendarWeek);
        // hasEventsOnDate confirms that the device has "loc" events for yesterday.
        assertTrue("yesterday's locations marked", Utils.getCurrentDevice().hasEventsOnDate(main, CalendarDay.from(LocalDate.now().minusDays(1)), "loc"));
        assertEquals(CalendarMode.WEEKS, calendar.getCalendarMode());
        main.findViewById(R.id.rCalendarHolder).findViewById(R.id.calendarChevron).performClick();
        assertEquals(CalendarMode.MONTHS, calendar.getCalendarMode());
        calendar.onDateClicked(CalendarDay.from(LocalDate.now().minusDays(1)), true);
        // Picking a day folds the month view back to one week.
        assertEquals(CalendarMode.WEEKS, calendar.getCalendarMode());
        waitForAsTimePasses("yesterday's one point", () -> map.getMarkers().size() == 1);
        // Yesterday's single point lies at latitude 46.0569, the same as Home's centre checked in
        // another test.
        assertEquals(46.0569, map.getMarkers().get(0).getPosition().latitude, 1e-6);
    }

    @Test
    public void aReplayEndsWithTheClosedApp() throws Exception {
        MainActivity main = startWithNewWatch();
        GoogleMap map = mapOf(main);
        tab(main, HISTORY);
        waitForAsTimePasses("today's 6 points", () -> map.getMarkers().size() == 6);
        main.findViewById(R.id.mapButtonHistory_replay).performClick();
        idle(1000);
        main.findViewById(R.id.mapButtonHistory_replay_x1).performClick();
        // x1 schedules a step each second. The test passes if the ten seconds after closing run
        // without an exception.
        closeApp();
        idle(10_000);   // the replay's next steps were due in these seconds: none runs on the closed screen
    }

    @Test
    public void zonesAreListedAndSwitchedOnAndOff() {
        MainActivity main = startWithNewWatch();
        GoogleMap map = mapOf(main);
        tab(main, SAFE_ZONES);
        waitFor("the circles of Home and School", () -> map.getCircles().size() == 2);
        RecyclerView list = zoneList(main);
        assertEquals(2, list.getAdapter().getItemCount());
        View school = row(list, "School");
        // The toggle changes the zone's "on" flag on the server, so the wait checks zone "3" there
        // rather than the view.
        school.findViewById(R.id.toggle).performClick();
        waitFor("School switched off", () -> !zones().optJSONObject("3").optBoolean("on"));
        waitFor("only Home on the map", () -> map.getCircles().size() == 1);
        // The circle that remains is Home, with its 150 m radius.
        assertEquals(150, map.getCircles().get(0).getRadius(), 0.1);
    }

    @Test
    public void aNewZoneIsSavedWithItsCentreRadiusNameColourAndAudioProfile() throws Exception {
        MainActivity main = startWithNewWatch();
        GoogleMap map = mapOf(main);
        tab(main, SAFE_ZONES);
        waitFor("the circles", () -> map.getCircles().size() == 2);
        zoneList(main);
        main.findViewById(R.id.btnNewSafeZone).performClick();
        // idle(1000) lets the editor's opening run before it is checked.
        idle(1000);
        assertTrue(main.findViewById(R.id.safeZoneEditorHolder).isShown());
        // The editor takes the camera's centre as the zone's centre, and the saved lat and lon
        // below confirm it.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(46.05, 14.49)));
        ((SeekBar) main.findViewById(R.id.safeZoneEditorRadius)).setProgress(500);
        // Progress 500 is shown as 1287 m, and the same 1287 is saved as the radius.
        assertEquals("Radius: 1287 m", text(main, R.id.safeZoneEditorRadiusDisplay));
        ((EditText) main.findViewById(R.id.safeZoneEditorName)).setText("Park");
        main.findViewById(R.id.safeZoneEditorColour).performClick();
        idle(0);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ColorPickerView wheel = find(picker.getWindow().getDecorView(), ColorPickerView.class);
        ((ViewGroup) wheel.getChildAt(0)).getChildAt(3).performClick();
        int picked = wheel.getSelectedColor();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        main.findViewById(R.id.safeZoneEditorApVibrate).performClick();
        main.findViewById(R.id.btnSaveSafeZone).performClick();

        waitFor("zone 5 on the stand-in", () -> zones().has("5"));
        JSONObject park = zones().optJSONObject("5");
        assertEquals("Park", park.getString("name"));
        assertEquals(1287, park.getInt("radius"));
        assertEquals(46.05, park.getDouble("lat"), 1e-6);
        assertEquals(14.49, park.getDouble("lon"), 1e-6);
        // Only the RGB bits are compared, because & 0xFFFFFF drops alpha, so the stored colour
        // string matches whether or not it carries alpha.
        assertEquals(picked & 0xFFFFFF, Color.parseColor(park.getString("colour")) & 0xFFFFFF);
        // Vibrate is saved as audio profile 1.
        assertEquals(1, park.getInt("audioProfile"));
        assertTrue(park.getBoolean("on"));
        waitForAsTimePasses("the editor closed", () -> !main.findViewById(R.id.safeZoneEditorHolder).isShown());
        // All three circles, the new one included, must be clickable once the editor has closed.
        waitForAsTimePasses("three zones on the map", () -> map.getCircles().size() == 3 && map.getCircles().stream().allMatch(Circle::isClickable));
        assertTrue(map.getCircles().stream().anyMatch(c -> (int) c.getRadius() == 1287));
    }

    @Test
    public void zonesLeftWithoutANameAreNumberedAndNoMoreThanFiveAreAdded() {
        MainActivity main = startWithNewWatch();
        tab(main, SAFE_ZONES);
        // Three zones saved without a name take the ids 5, 6 and 7, and each is named "New safe
        // zone" followed by its id.
        for (int id = 5; id <= 7; id++) {
            zoneList(main);
            main.findViewById(R.id.btnNewSafeZone).performClick();
            idle(1000);
            main.findViewById(R.id.btnSaveSafeZone).performClick();
            waitForAsTimePasses("the editor closed", () -> !main.findViewById(R.id.safeZoneEditorHolder).isShown());
            assertEquals("New safe zone " + id, zones().optJSONObject(String.valueOf(id)).optString("name"));
        }
        // Home, School and the three new zones make 5 rows, and at that count the new-zone button
        // is GONE.
        assertEquals(5, zoneList(main).getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.btnNewSafeZone).getVisibility());
    }

    @Test
    public void aZoneTappedOnTheMapIsEdited() {
        MainActivity main = startWithNewWatch();
        GoogleMap map = mapOf(main);
        tab(main, SAFE_ZONES);
        waitFor("the circles", () -> map.getCircles().size() == 2);
        // Circles carry their zone id as an Integer tag, and tag 2 is Home.
        Circle home = map.getCircles().stream().filter(c -> Integer.valueOf(2).equals(c.getTag())).findFirst().get();
        map.clickCircle(home);
        idle(0);
        assertEquals("Home", text(main, R.id.safeZoneEditorName));
        ((EditText) main.findViewById(R.id.safeZoneEditorName)).setText("Grandma");
        ((SeekBar) main.findViewById(R.id.safeZoneEditorRadius)).setProgress(1000);
        main.findViewById(R.id.btnSaveSafeZone).performClick();
        waitFor("Home renamed", () -> "Grandma".equals(zones().optJSONObject("2").optString("name")));
        assertEquals(5000, zones().optJSONObject("2").optInt("radius"));
        // The centre stays at 46.0569 because only the name and radius were changed.
        assertEquals(46.0569, zones().optJSONObject("2").optDouble("lat"), 1e-6);
        waitFor("the wider circle", () -> map.getCircles().stream().anyMatch(c -> c.getRadius() == 5000));
    }

    @Test
    public void aZoneOpenedFromTheListIsDeleted() {
        MainActivity main = startWithNewWatch();
        GoogleMap map = mapOf(main);
        tab(main, SAFE_ZONES);
        waitFor("the circles", () -> map.getCircles().size() == 2);
        row(zoneList(main), "School").performClick();
        idle(1000);
        assertEquals("School", text(main, R.id.safeZoneEditorName));
        main.findViewById(R.id.btnDeleteSafeZone).performClick();
        idle(0);
        // The confirmation dialog's OK button performs the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        waitFor("School gone from the stand-in", () -> !zones().has("3"));
        waitFor("only Home on the map", () -> map.getCircles().size() == 1);
    }

    @Test
    public void theSpeedLimitIsPickedInTheDeviceSettings() {
        MainActivity main = startWithNewWatch();
        main.findViewById(R.id.rDeviceStatus).performClick();
        Intent intent = startedBy(main);
        assertEquals(DeviceSettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The intent is only recorded, so DeviceSettingsActivity is built from it here.
        DeviceSettingsActivity settings = Robolectric.buildActivity(DeviceSettingsActivity.class, intent).setup().get();
        idle(0);
        View speed = row(settings.findViewById(R.id.deviceGeneralSettings), "Speed limit");
        speed.findViewById(R.id.clickHolder).performClick();
        idle(0);
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView speeds = picker.findViewById(R.id.list);
        // Position 2 of the dialog's list is the choice that the checks below expect to be 70
        // km/h.
        layOut(speeds).findViewHolderForAdapterPosition(2).itemView.performClick();
        picker.findViewById(R.id.btn_ok).performClick();
        // Confirming a limit turns zone "4" on and stores the speed 70.
        waitFor("the speed zone on", () -> zones().optJSONObject("4").optBoolean("on"));
        assertEquals(70, zones().optJSONObject("4").optInt("speed"));
        waitFor("the row showing 70 km/h", () -> "70 km/h".equals(
                text(row(settings.findViewById(R.id.deviceGeneralSettings), "Speed limit"), R.id.subtitle)));
    }

    /**
     * Set by startWithNewWatch and read by zones(), so zones() reads the right watch only after
     * startWithNewWatch has run.
     */
    private String watch;

    private MainActivity startWithNewWatch() {
        String user = newAccount();
        watch = newWatch(user);
        loggedIn(user);
        return startApp("Ana");
    }

    private JSONObject zones() {
        // The result is read fresh from StandInServer's state on each call, so waits that poll it
        // see the app's later writes.
        return StandInServer.state().watch(watch).optJSONObject("settings").optJSONObject("safeZones");
    }

    /** Runs the main looper's tasks due within the next ms milliseconds. */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The map the app's map fragment hands out. */
    private static GoogleMap mapOf(MainActivity main) {
        // A one-element array is used because the lambda given to getMapAsync cannot assign a
        // local variable.
        GoogleMap[] map = new GoogleMap[1];
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MapFragment)
                ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        waitFor("the map", () -> map[0] != null);
        return map[0];
    }

    /** Taps the top button at the position (location, history, safe zones, see all). */
    private static void tab(MainActivity main, int position) {
        // findViewHolderForAdapterPosition finds only laid-out holders, so the list is laid out
        // first.
        layOut(main.findViewById(R.id.topButtons)).findViewHolderForAdapterPosition(position).itemView.performClick();
        answered();   // an answer to the page before redraws this one too
    }

    /** Opens the safe zone list from the map button. */
    private static RecyclerView zoneList(MainActivity main) {
        // The wait is needed because the button must be shown before the click is made.
        waitFor("the safe zone button", () -> main.findViewById(R.id.mapButtonSafeZones_list).isShown());
        main.findViewById(R.id.mapButtonSafeZones_list).performClick();
        idle(0);
        return layOut(main.findViewById(R.id.safeZoneList));
    }

    private static RecyclerView layOut(RecyclerView list) {
        // Exact 1000×4000 specs give the list a fixed size, so its rows are created on layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    /** The list row whose title is the given one, once the list shows it. */
    private static View row(RecyclerView list, String title) {
        View[] row = new View[1];
        // The list is laid out again on every poll, because rows added since the last try exist
        // only after a new layout.
        waitFor("the row " + title, () -> {
            layOut(list);
            for (int i = 0; i < list.getChildCount(); i++)
                if (title.equals(text(list.getChildAt(i), R.id.title))) row[0] = list.getChildAt(i);
            return row[0] != null;
        });
        return row[0];
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(MainActivity main, int id) {
        // The search covers the whole window, starting from its decor view.
        return text(main.getWindow().getDecorView(), id);
    }

    /**
     * Depth-first search that returns the first view of the given type, v itself included, or null
     * when there is none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
