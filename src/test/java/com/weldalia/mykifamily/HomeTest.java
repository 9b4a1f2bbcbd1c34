/*
 * Robolectric tests of the home screen. Each test builds an account and watches in StandInServer's
 * state, starts MainActivity logged in, acts on its views and dialogs, and then checks both the
 * screen and what the server state received. The helpers home and homeShown bring the screen to a
 * known point. The helpers dialog, message, showing and press work on whichever dialog is current.
 * The helpers lastCommand, resId and latitudes read back server commands, icon resources and map
 * markers. Most steps that reach the server are followed by waitFor on a condition, because the
 * app's answers arrive later than the click that sent them.
 */
package com.weldalia.mykifamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.activities.device.ContactListActivity;
import com.weldalia.mykifamily.activities.device.DeviceSettingsActivity;
import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

/** The home screen: device switch, the map with status, quick device commands and the firmware offer. */
public class HomeTest extends AppTestBase {
    /**
     * Application context shared by every test here, used for string lookups and preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Identifier of a second watch, passed to StandInServer's newWatch so that one account owns
     * two watches.
     */
    private static final String LUKA = "868033050099887";

    /** Starts the app logged in on the user's watch and waits for the firmware offer the 4G watch gets. */
    private MainActivity home(String user) {
        ShadowSettings.setCanDrawOverlays(true);  // allowed before, so the app's prompt for it doesn't come between the dialogs
        loggedIn(user);
        MainActivity main = startApp("Ana");
        // home returns with the offer still showing, so callers must press one of its buttons
        // before using the screen behind it: homeShown cancels the offer and
        // firmwareUpdateOfferedAndSent accepts it.
        waitFor("the firmware offer", () -> showing(R.string.label_Firmware_update_available));
        return main;
    }

    /** Home with the firmware offer turned down and the watch's status shown. */
    private MainActivity homeShown(String user) {
        MainActivity main = home(user);
        press(R.id.btn_cancel);
        TextView battery = main.findViewById(R.id.rBatteryLevelText);
        // The status is in once the battery text reads 76%, the level the watch made by newWatch
        // reports; later checks on icons and the map rely on this wait.
        waitFor("the battery level", () -> "76%".contentEquals(battery.getText()));
        return main;
    }

    /** The latest dialog showing buttons or the device list (the loading spinner is a dialog too). */
    private static Dialog dialog() {
        // Walks the shown dialogs from newest to oldest and takes the first one still showing that
        // has an OK button or a device list, so a spinner opened on top doesn't hide the real
        // dialog; with no such dialog it falls back to the latest dialog.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && (d.findViewById(R.id.btn_ok) != null || d.findViewById(R.id.deviceSelector) != null)) return d;
        }
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the latest dialog; none while the loading one shows (until an answer comes). */
    private static CharSequence message() {
        TextView message = dialog().findViewById(R.id.message);
        // A dialog without a message view, such as the spinner, gives an empty text, so
        // contentEquals checks polled by waitFor keep failing instead of throwing.
        return message == null ? "" : message.getText();
    }

    /**
     * True only when a dialog is showing and its title view holds the given string resource; each
     * missing step yields false, so this can be polled before any dialog exists.
     */
    private boolean showing(int title) {
        Dialog d = dialog();
        TextView t = d == null ? null : d.findViewById(R.id.title);
        return d != null && d.isShowing() && t != null && app.getString(title).contentEquals(t.getText());
    }

    private static void press(int button) {
        dialog().findViewById(button).performClick();
        // Clicks are handled on the main looper; idling it runs what the click posted before the
        // test looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads MainActivity's private daMap field by reflection; a missing field or any other
     * reflection failure surfaces as an IllegalStateException wrapping the cause.
     */
    private static GoogleMap map(MainActivity main) {
        try {
            java.lang.reflect.Field f = MainActivity.class.getDeclaredField("daMap");
            f.setAccessible(true);
            return (GoogleMap) f.get(main);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray commands(String id) {
        // The commands the watch has received so far, as recorded in StandInServer's state.
        return StandInServer.state().watch(id).optJSONArray("commands");
    }

    private static String lastCommand(String id) {
        JSONArray c = commands(id);
        // Gives the type of the newest command, or an empty string when none has been sent, so
        // polling before the first command compares against an empty string.
        return c.length() == 0 ? "" : c.optJSONObject(c.length() - 1).optString("type");
    }

    /** Clicks the clickable view holding the text. */
    private static void clickText(View root, String text) {
        View v = find(root, text);
        // The assertion gives a readable failure when no view shows the text; after it, the loop
        // climbs to the nearest ancestor with a click listener, because labels usually sit inside
        // a clickable row.
        assertTrue("no view shows " + text, v != null);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search returning the first view, in child order, whose TextView text equals the
     * given text exactly, or null when none does.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static int resId(View image) {
        // Compares icons by the drawable resource Robolectric recorded when the ImageView's
        // drawable was created, such as R.drawable.status_online.
        return shadowOf(((android.widget.ImageView) image).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void switchDeviceFromTheHeader() {
        String user = newAccount();
        String ana = newWatch(user);
        String luka = StandInServer.state().newWatch(LUKA, user).optString("id");
        // Making Luka the last selected device means the app opens on Luka, so the later pick of
        // Ana is a real switch.
        Preferences.put(app, "lastSelectedDevice", luka);
        loggedIn(user);
        MainActivity main = startApp("Luka");

        main.findViewById(R.id.deviceName).performClick();
        // Tapping the header's device name opens a dialog holding the deviceSelector list.
        ListView list = dialog().findViewById(R.id.deviceSelector);
        // The position is found by scanning Utils.getDevicesAsArray for Ana's id, which relies on
        // the selector listing devices in that array's order.
        int position = 0;
        while (!ana.equals(Utils.getDevicesAsArray().get(position).getId())) position++;
        shadowOf(list).performItemClick(position);
        TextView name = main.findViewById(R.id.mainHeader).findViewById(R.id.deviceName);
        BottomNavigationView nav = main.findViewById(R.id.bottomNavigation);
        // The badge appears only after Ana's data loads, so waiting for it also covers the switch
        // itself.
        waitFor("Ana's unread chat", () -> nav.getBadge(R.id.mmChat) != null && nav.getBadge(R.id.mmChat).isVisible());

        // Ana's two unread chat messages show as the badge count. The next checks show the switch
        // reached Utils' current device and was saved as lastSelectedDevice.
        assertEquals(2, nav.getBadge(R.id.mmChat).getNumber());
        assertEquals("Ana", name.getText().toString());
        assertEquals(ana, Utils.getCurrentDeviceID());
        assertEquals(ana, Preferences.getString(app, "lastSelectedDevice", ""));
        assertTrue(Utils.getCurrentDevice().isOwnedByMe());
        // The serial number comes from Ana's cached settings, showing the whole device record was
        // switched, not only the id.
        assertEquals("M4G0011223", Utils.getCurrentDevice().getSettings().optString("serialNumber"));
    }

    @Test
    public void mapShowsLocationAndStatusRefreshedEveryTenSeconds() {
        String user = newAccount();
        String id = newWatch(user);
        MainActivity main = homeShown(user);
        GoogleMap map = map(main);
        // The marker is added when the location arrives, so the test waits for at least one marker
        // and then takes the first.
        waitFor("the watch's marker", () -> !map.getMarkers().isEmpty());
        Marker marker = map.getMarkers().get(0);
        // A tolerance of 1e-6 degrees allows for floating-point conversion but not for a different
        // position.
        assertEquals(46.0570, marker.getPosition().latitude, 1e-6);
        assertEquals(14.5060, marker.getPosition().longitude, 1e-6);
        assertEquals("4G", ((TextView) main.findViewById(R.id.rSignalText)).getText().toString());
        assertEquals(R.drawable.battery_100, resId(main.findViewById(R.id.rBatteryLevel)));
        assertEquals(R.drawable.signal_strength_100, resId(main.findViewById(R.id.rSignalStrength)));
        assertEquals(R.drawable.status_online, resId(main.findViewById(R.id.rOnlineStatus)));

        StandInServer.state().setOnline(id, false);
        // The main looper's clock moves on 10 seconds, which lets the periodic status refresh run
        // without any tap and pick up the offline state set on the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("the offline icon", () -> resId(main.findViewById(R.id.rOnlineStatus)) == R.drawable.status_offline);

        StandInServer.state().setOnline(id, true);
        // Here the refresh button fetches the online status at once, instead of waiting for the
        // next interval.
        main.findViewById(R.id.mapButtonLocation_refresh).performClick();
        waitFor("the online icon", () -> resId(main.findViewById(R.id.rOnlineStatus)) == R.drawable.status_online);

        // The map-type button switches the map to satellite and stores the choice in the
        // mapSatellite preference.
        main.findViewById(R.id.mapButtonLocation_mapType).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertTrue(Preferences.getBoolean(app, "mapSatellite", false));
    }

    @Test
    public void holdingRefreshMakesTheWatchLocateItself() {
        String user = newAccount();
        String id = newWatch(user);
        MainActivity main = homeShown(user);
        // The track length is counted first so the test can check that exactly one point is added.
        int points = StandInServer.state().watch(id).optJSONArray("track").length();
        View refresh = main.findViewById(R.id.mapButtonLocation_refresh);
        long down = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent here, so the button sees a press that hasn't ended yet.
        refresh.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The sleep moves the wall clock 3.1 seconds and idleFor moves the looper's clock by the
        // same amount, so the hold lasts over 3 seconds on whichever clock measures it.
        try { Thread.sleep(3100); } catch (InterruptedException e) { throw new RuntimeException(e); }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        // ACTION_UP keeps the original down time, so both events describe one gesture about 3.1
        // seconds long.
        refresh.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor("the locating toast", () -> app.getString(R.string.label_Locating_device_up_to_one_minute).equals(ShadowToast.getTextOfLatestToast()));
        // A long hold adds one point to the track, for example from 1 to 2.
        assertEquals(points + 1, StandInServer.state().watch(id).optJSONArray("track").length());
    }

    @Test
    public void liveLocationModeOnAndOff() {
        String user = newAccount();
        String id = newWatch(user);
        MainActivity main = homeShown(user);
        View live = main.findViewById(R.id.mapButtonLocation_liveMode);
        live.performClick();
        // Tapping live mode asks first; OK confirms, which sends the liveLocation command and sets
        // locationLiveMode in the server status.
        press(R.id.btn_ok);
        waitFor("live mode on the watch", () -> "liveLocation".equals(lastCommand(id)));
        assertTrue(StandInServer.state().watch(id).optJSONObject("status").optBoolean("locationLiveMode"));

        // The app learns that live mode is on only from a fresh status, so refresh is pressed
        // before the second tap.
        main.findViewById(R.id.mapButtonLocation_refresh).performClick();
        waitFor("live mode in the status", () -> Utils.getCurrentDevice().isInLiveLocationMode());
        live.performClick();
        // With live mode on, the same button shows the Live mode dialog instead, and its OK sends
        // stopLiveLocation.
        assertTrue(showing(R.string.label_Live_mode));
        press(R.id.btn_ok);
        waitFor("live mode off on the watch", () -> "stopLiveLocation".equals(lastCommand(id)));
        assertFalse(StandInServer.state().watch(id).optJSONObject("status").optBoolean("locationLiveMode"));
    }

    @Test
    public void wifiSafeZoneSetAndDisabled() {
        String user = newAccount();
        String id = newWatch(user);
        MainActivity main = homeShown(user);
        main.findViewById(R.id.mapButtonLocation_WiFiList).performClick();
        // The Wi-Fi list is a RecyclerView inside the dialog that fills in later, so the test
        // waits for its single entry.
        RecyclerView list = dialog().findViewById(R.id.list);
        waitFor("the Wi-Fi list", () -> list.getChildCount() == 1);
        // Picking the network and confirming stores HomeNet as safe zone 1 in the watch's
        // settings.
        list.getChildAt(0).performClick();
        press(R.id.btn_ok);
        waitFor("the Wi-Fi zone confirmation", () -> app.getString(R.string.label_Wifi_will_be_safe_zone_s, "HomeNet").contentEquals(message()));
        JSONObject zone = StandInServer.state().watch(id).optJSONObject("settings").optJSONObject("safeZones").optJSONObject("1");
        assertEquals("HomeNet", zone.optString("ssid"));

        // This OK only closes the confirmation; refresh then brings the status that places the
        // watch inside its Wi-Fi zone.
        press(R.id.btn_ok);
        main.findViewById(R.id.mapButtonLocation_refresh).performClick();
        waitFor("the watch in its Wi-Fi zone", () -> Utils.getCurrentDevice().isInWiFiSaFeZoNe());
        main.findViewById(R.id.mapButtonLocation_WiFiList).performClick();
        // With the watch in its zone, the same button offers to disable the zone, and OK removes
        // key 1 from safeZones.
        waitFor("the disable offer", () -> showing(R.string.label_Set_WiFi_Safe_Zone));
        press(R.id.btn_ok);
        waitFor("the Wi-Fi zone gone", () -> !StandInServer.state().watch(id).optJSONObject("settings").optJSONObject("safeZones").has("1"));
    }

    @Test
    public void wifiSafeZoneOfAnOfflineWatchIsRefused() {
        String user = newAccount();
        String id = newWatch(user);
        MainActivity main = homeShown(user);
        StandInServer.state().setOnline(id, false);
        // The server marks the watch offline, and the refresh is what makes the app see it.
        main.findViewById(R.id.mapButtonLocation_refresh).performClick();
        waitFor("the offline status", () -> !Utils.getCurrentDevice().isOnline());
        main.findViewById(R.id.mapButtonLocation_WiFiList).performClick();
        // The refusal message is expected right after the click, with no wait, and no zone may
        // appear on the server.
        assertEquals(app.getString(R.string.label_Device_offline_no_wifi_safe_zone), message().toString());
        assertFalse(StandInServer.state().watch(id).optJSONObject("settings").optJSONObject("safeZones").has("1"));
    }

    @Test
    public void findMeRingsAndStops() {
        String user = newAccount();
        String id = newWatch(user);
        MainActivity main = homeShown(user);
        main.findViewById(R.id.drawerFindMe).performClick();
        // Find me asks first; OK sends plaYsound, and the server status then shows the watch
        // playing sound.
        press(R.id.btn_ok);
        waitFor("the ringing watch", () -> "plaYsound".equals(lastCommand(id)));
        assertTrue(StandInServer.state().watch(id).optJSONObject("status").optBoolean("playingSound"));
        waitFor("the ringing dialog", () -> dialog().isShowing()
                && app.getString(R.string.label__s_is_ringing, "Ana").contentEquals(message()));
        // Cancel on the ringing dialog, which is titled with the watch's name, sends
        // stopPlayingSound.
        press(R.id.btn_cancel);
        waitFor("the quiet watch", () -> "stopPlayingSound".equals(lastCommand(id)));

        // DeviceSettingsActivity is built directly with the deviceID extra, as a second route to
        // the ring command through its Locate the device row.
        DeviceSettingsActivity settings = Robolectric.buildActivity(DeviceSettingsActivity.class, new Intent(app, DeviceSettingsActivity.class).putExtra("deviceID", id)).setup().get();
        waitFor("the device commands", () -> find(settings.getWindow().getDecorView(), app.getString(R.string.label_Locate_the_device)) != null);
        clickText(settings.getWindow().getDecorView(), app.getString(R.string.label_Locate_the_device));
        press(R.id.btn_ok);
        waitFor("the watch ringing again", () -> "plaYsound".equals(lastCommand(id)));
        // Three commands in all: plaYsound, then stopPlayingSound, then plaYsound again, so each
        // action sent exactly one command.
        assertEquals(3, commands(id).length());
    }

    @Test
    public void drawerSwitchesAudioProfile() {
        String user = newAccount();
        String id = newWatch(user);
        MainActivity main = homeShown(user);
        main.findViewById(R.id.drawerAP).performClick();
        // Waits until the server's audioProfile is non-zero, then checks that the app's current
        // device holds the same value.
        waitFor("the new audio profile on the watch", () -> StandInServer.state().watch(id).optJSONObject("settings").optInt("audioProfile") != 0);
        assertEquals(Utils.getCurrentDevice().getAudioProfile(), StandInServer.state().watch(id).optJSONObject("settings").optInt("audioProfile"));
    }

    @Test
    public void drawerTogglesDoNotDisturb() {
        String user = newAccount();
        String id = newWatch(user);
        MainActivity main = homeShown(user);
        main.findViewById(R.id.drawerDND).performClick();
        // One tap is expected to turn DND off on the watch, after which the drawer icon becomes
        // drawer_dnd_off once the app has the new setting.
        waitFor("DND off on the watch", () -> !StandInServer.state().watch(id).optJSONObject("settings").optJSONObject("dndTime").optBoolean("enabled"));
        waitFor("the DND-off icon", () -> resId(main.findViewById(R.id.drawerDND)) == R.drawable.drawer_dnd_off);
    }

    @Test
    public void statusIconsOpenTheirScreens() {
        String user = newAccount();
        String id = newWatch(user);
        MainActivity main = homeShown(user);
        // Each icon starts DeviceSettingsActivity with the actionShowDeviceSettings action.
        // getNextStartedActivity removes the intent it returns, so each pass sees only its own
        // click's intent.
        for (int icon : new int[]{R.id.rBatterySaveMode, R.id.rDndType, R.id.rAudioProfile}) {
            main.findViewById(icon).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(DeviceSettingsActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("actionShowDeviceSettings", next.getAction());
        }
        // The friend requests icon opens ContactListActivity for the current watch.
        main.findViewById(R.id.rFriendRequests).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra("deviceID"));
    }

    @Test
    public void recentPhotoOpensInAViewer() throws Exception {
        String user = newAccount();
        newWatch(user);
        File folder = new File(app.getFilesDir(), user + "/MyKiPhotos");
        // mkdirs returns false when the folders already exist, so isDirectory keeps the check true
        // on a repeated run.
        assertTrue(new File(folder, ".thumbs").mkdirs() || folder.isDirectory());
        Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The same 4 by 4 PNG is written as both the photo and its thumbnail under .thumbs.
        for (File f : new File[]{new File(folder, "p1.png"), new File(folder, ".thumbs/p1.png")}) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // storageDir points the app at the folder just filled.
        Preferences.put(app, "storageDir", folder.getAbsolutePath());
        // home, not homeShown, is used: the photo strip is checked while the firmware offer is
        // still open.
        MainActivity main = home(user);
        RecyclerView photos = main.findViewById(R.id.recentPhotos);
        waitFor("the recent photo", () -> photos.getChildCount() == 1);
        photos.getChildAt(0).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        // The viewer receives a content URI for the file, not a file path.
        assertEquals("content", view.getData().getScheme());
        assertTrue(view.getData().toString().endsWith("/p1.png"));
    }

    @Test
    public void allDevicesOnOneMapAndChoosingWhichShow() {
        String user = newAccount();
        newWatch(user);
        String luka = StandInServer.state().newWatch(LUKA, user).optString("id");
        MainActivity main = homeShown(user);
        GoogleMap map = map(main);
        RecyclerView tabs = main.findViewById(R.id.topButtons);
        // The fourth tab shows every device at once; the two latitudes belong to Luka's and Ana's
        // markers.
        tabs.getChildAt(3).performClick();
        waitFor("both watches on the map", () -> latitudes(map).contains(46.0501) && latitudes(map).contains(46.0570));

        main.showChooseDevicesToSeeAll(null);
        View panel = main.findViewById(R.id.safeZoneListHolder);
        waitFor("the device list", () -> find(panel, "Luka") != null);
        // Tapping Luka in the chooser and pressing btnNewSafeZone, which confirms the choice here,
        // hides Luka from the all-devices map and saves that in preferences.
        clickText(panel, "Luka");
        main.findViewById(R.id.btnNewSafeZone).performClick();
        assertTrue(Preferences.getDevicesHiddenFromSeeAll(app).contains(luka));
        waitFor("Luka off the map", () -> !latitudes(map).contains(46.0501) && latitudes(map).contains(46.0570));
    }

    /**
     * The latitudes are collected as boxed Doubles, so contains compares exactly, without
     * tolerance.
     */
    private static List<Double> latitudes(GoogleMap map) {
        List<Double> list = new ArrayList<>();
        for (Marker m : map.getMarkers()) list.add(m.getPosition().latitude);
        return list;
    }

    @Test
    public void setupGuideFromDeviceSettings() {
        String user = newAccount();
        newWatch(user);
        MainActivity main = homeShown(user);
        main.findViewById(R.id.rDeviceStatus).performClick();
        // The device status icon starts DeviceSettingsActivity, and open hands back that activity.
        DeviceSettingsActivity settings = open(main, DeviceSettingsActivity.class);
        View root = settings.getWindow().getDecorView();
        waitFor("the setup guide row", () -> find(root, app.getString(R.string.label_Setup_guide)) != null);
        clickText(root, app.getString(R.string.label_Setup_guide));
        RecyclerView steps = dialog().findViewById(R.id.list);
        // The guide dialog lists five steps; the first one starts ContactListActivity.
        waitFor("the setup steps", () -> steps.getChildCount() == 5);
        steps.getChildAt(0).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ContactListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void firmwareUpdateOfferedAndSent() {
        String user = newAccount();
        String id = newWatch(user);
        MainActivity main = home(user);
        // OK accepts the offer, which leads to DeviceSettingsActivity and its Update firmware
        // dialog.
        press(R.id.btn_ok);
        DeviceSettingsActivity settings = open(main, DeviceSettingsActivity.class);
        waitFor("the update details", () -> showing(R.string.label_Update_firmware));
        // The second OK sends the update, and the server's fwVersion changes to the offered value.
        press(R.id.btn_ok);
        waitFor("the update sent", () -> "1760000000".equals(StandInServer.state().watch(id).optJSONObject("settings").optString("fwVersion")));
        waitFor("the updating message", () -> app.getString(R.string.label_Device_is_updating_).contentEquals(message()));
        // Closing the updating message finishes the settings activity.
        press(R.id.btn_ok);
        assertTrue(settings.isFinishing());
    }
}
