/*
 * Drives the app's device-settings screens under Robolectric and checks what each one stores in
 * the watch state held by StandInServer. Each test starts with openSettings, which creates an
 * account and a watch, logs in, starts MainActivity and opens DeviceSettingsActivity from the
 * device bar. Child screens are built with open, which keeps the intent it read in the shared
 * field started. back then returns the child's result to its parent under that same intent, so
 * every back must follow the open of the screen it closes. Rows are found by their visible text,
 * the helpers tap, confirm, choose and pickTime do the clicking, and held reads what the server
 * saved.
 */
package com.weldalia.mykifamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.github.angads25.toggle.model.ToggleableView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.activities.account.AskForAccountPasswordActivity;
import com.weldalia.mykifamily.activities.device.*;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.server.StandInServer;

/** Device settings: the settings screen and the screens it opens, against the stand-in. */
public class DeviceSettingsTest extends AppTestBase {
    /** The known Touch watch (MKT01). */
    private static final String TOUCH = "8910012345";
    /**
     * JUnit builds a new instance for every test method, so user starts null in each test and
     * openSettings creates the account once per test; id is the watch that held and the assertions
     * read.
     */
    private String user, id;
    /**
     * Kept so reopenSettings can click the device bar again and tests can check views on the main
     * screen, such as the battery-save icon.
     */
    private MainActivity main;
    /**
     * Set by open to the intent it consumed; back passes it to receiveResult, so a result always
     * goes to the request made by the screen opened last.
     */
    private Intent started;

    /** Logs a new owner in with a new watch, starts the app and opens the watch's settings from the device bar. */
    /** The screens of earlier tests are gone, as after a restart of the app. */
    private DeviceSettingsActivity openSettings(String template) {
        // A second call in the same test reuses the account and only adds another watch.
        if (user == null) user = newAccount();
        // newWatch copies the given template for this user; optString yields an empty id if the
        // returned object has none.
        id = StandInServer.state().newWatch(template, user).optString("id");
        loggedIn(user);
        // The new watch's id is written as the last selected device before startApp runs, and
        // startApp is given the name the watch holds in its settings.
        Preferences.put(RuntimeEnvironment.getApplication(), "lastSelectedDevice", id);
        main = startApp(StandInServer.state().watch(id).optJSONObject("settings").optString("name"));
        return reopenSettings();
    }

    private DeviceSettingsActivity openSettings() {
        return openSettings(WATCH_4G);
    }

    private DeviceSettingsActivity reopenSettings() {
        // Clicking the device bar on the main screen starts DeviceSettingsActivity, which open
        // then builds from the recorded intent.
        main.findViewById(R.id.rDeviceStatus).performClick();
        DeviceSettingsActivity dsa = open(DeviceSettingsActivity.class, main);
        // The Delete device row is the wait condition, so every test begins with a filled settings
        // list.
        waitFor("the settings rows", () -> row(dsa, dsa.getString(R.string.label_Delete_device)) != null);
        return dsa;
    }

    /** Builds the activity the given one started last, as the system would, once the app has its answers (a saved setting's among them). */
    private <T extends Activity> T open(Class<T> cls, Activity from) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each start can be
        // opened only once; a second open without a new start fails on assertNotNull.
        answered();
        Intent intent = started = shadowOf(from).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " started", intent);
        // Checking the class name catches a tap that opened a different screen than expected.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() runs the full create, start and resume sequence, so views and adapters exist
        // before the test touches them.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The list row (a RecyclerView's child) showing the text, or null. */
    private static View row(Activity a, String text) {
        // Only the activity's own window is searched; dialog content is read through ShadowDialog
        // instead.
        return find(a.getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        // A match needs a visible TextView whose text equals the search exactly, so "07:00" does
        // not match "07:00 AM".
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && text.contentEquals(((TextView) v).getText())) {
            View r = v;
            while (r.getParent() instanceof View && !(r.getParent() instanceof RecyclerView)) r = (View) r.getParent();
            // With no RecyclerView above it, the TextView itself is returned, so text outside
            // lists is found too.
            return r.getParent() instanceof RecyclerView ? r : v;
        }
        // Hidden groups are skipped, so rows in a hidden section count as absent; the About test
        // relies on this before it taps.
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            // Depth-first in child order; the first match wins when several rows show the same
            // text.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // Null both for absent text and for text that is present but not visible.
        return null;
    }

    /** Hands the finished activity's result back to the one that started it, as the system would. */
    private void back(Activity to, Activity from) {
        // The child sets its result before finishing, so waiting for isFinishing ensures the code
        // and intent below are final.
        waitFor(from.getClass().getSimpleName() + " to finish", from::isFinishing);
        // The parent receives the child's result code and data under the intent stored by the last
        // open.
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        // An always-true condition makes this a single wait step, used here and in other helpers
        // after an action whose effect is checked right afterwards.
        waitFor("the result", () -> true);
    }

    /** Taps a row (its click area when it has a switch). */
    private static void tap(Activity a, String title) {
        // The list may fill asynchronously, so the row is awaited before it is looked up.
        waitFor(title, () -> row(a, title) != null);
        View r = row(a, title);
        // Switch rows have a clickHolder area; other rows are clicked on their root.
        View holder = r.findViewById(R.id.clickHolder);
        (holder != null ? holder : r).performClick();
        waitFor("the tap", () -> true);
    }

    /**
     * Returns the row's switch; it throws NullPointerException if the row is not shown, so callers
     * use it only on rows they know are there.
     */
    private static ToggleableView toggle(Activity a, String title) {
        return row(a, title).findViewById(R.id.toggle);
    }

    /** Clicks a button of the latest dialog. */
    private static void confirm(int button) {
        // The latest dialog must be showing; button is a view id inside it, usually R.id.btn_ok.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        waitFor("the click", () -> true);
    }

    /** Picks the list dialog's item and confirms it. */
    private static void choose(int item) {
        Dialog d = ShadowDialog.getLatestDialog();
        RecyclerView list = d.findViewById(R.id.list);
        // item is zero-based, so choose(2) waits until at least three rows are laid out and picks
        // the third.
        waitFor("the list", () -> list.getChildCount() > item);
        list.getChildAt(item).performClick();
        // The pick alone saves nothing; the dialog's OK applies it.
        confirm(R.id.btn_ok);
    }

    private static void pickTime(Activity a, int field, int hour, int minute) {
        // Clicking the field must open a TimePickerDialog; the cast fails if another dialog is the
        // latest.
        a.findViewById(field).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the time on the picker and accepts it as a user would, so the screen's own time-set
        // listener runs.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private JSONObject held() {
        // Read again on every call, so waitFor conditions see each new save.
        return StandInServer.state().watch(id).optJSONObject("settings");
    }

    /** The view's text; none for a missing view (the loading dialog, latest until an answer comes, has no message). */
    private static String text(View v) {
        // An empty string lets comparisons fail as a plain mismatch instead of a
        // NullPointerException.
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    private static String s(int id, Object... args) {
        // Formats a string resource with its arguments, for example label_Owner_information with
        // "Ana", the name the new watch starts with.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    @Test
    public void childInformationAndGoalsAreSaved() throws Exception {
        DeviceSettingsActivity dsa = openSettings();
        tap(dsa, s(R.string.label_Owner_information, "Ana"));
        OwnerInformationActivity oi = open(OwnerInformationActivity.class, dsa);
        ((EditText) oi.findViewById(R.id.etDeviceName)).setText("Mia");
        ((EditText) oi.findViewById(R.id.etChildHeight)).setText("131");
        oi.findViewById(R.id.btnSaveGoals).performClick();
        back(dsa, oi);
        assertEquals("Mia", held().getString("name"));
        assertEquals(131, held().getInt("height"));
        // The header on the settings screen shows the new name at once, without reopening.
        assertEquals("Mia", text(dsa.findViewById(R.id.mainHeader).findViewById(R.id.deviceName)));
        // Reopening through the device bar shows that the saved height is loaded back into the
        // form.
        DeviceSettingsActivity again = reopenSettings();
        tap(again, s(R.string.label_Owner_information, "Mia"));
        oi = open(OwnerInformationActivity.class, again);
        assertEquals("131", text(oi.findViewById(R.id.etChildHeight)));
    }

    @Test
    public void anEmptyDeviceNameIsRefused() throws Exception {
        DeviceSettingsActivity dsa = openSettings();
        tap(dsa, s(R.string.label_Owner_information, "Ana"));
        OwnerInformationActivity oi = open(OwnerInformationActivity.class, dsa);
        ((EditText) oi.findViewById(R.id.etDeviceName)).setText(" ");
        oi.findViewById(R.id.btnSaveGoals).performClick();
        waitFor("the error", () -> true);
        // The refusal appears as a message dialog; the screen stays open and the server keeps the
        // old name "Ana".
        assertEquals(s(R.string.label_Please_enter_device_name), text(ShadowDialog.getLatestDialog().findViewById(R.id.message)));
        assertFalse(oi.isFinishing());
        assertEquals("Ana", held().getString("name"));
    }

    @Test
    public void deviceLanguageIsSaved() throws Exception {
        DeviceSettingsActivity dsa = openSettings();
        tap(dsa, s(R.string.label_Device_language));
        // The third language, index 2, must reach both the server and the app's local device
        // record from Utils.getDevice.
        choose(2);
        waitFor("the language", () -> held().optInt("lang") == 2 && Utils.getDevice(id).getLanguage() == 2);
    }

    @Test
    public void doNotDisturbIsSaved() throws Exception {
        DeviceSettingsActivity dsa = openSettings();
        tap(dsa, s(R.string.label_Do_not_disturb));
        DoNotDisturbActivity dnd = open(DoNotDisturbActivity.class, dsa);
        // Hours and minutes are saved zero-padded as HH:mm, so 9 and 30 become "09:30" and 11 and
        // 0 become "11:00".
        pickTime(dnd, R.id.dndFrom, 9, 30);
        pickTime(dnd, R.id.dndTo, 11, 0);
        dnd.findViewById(R.id.btnSaveDND).performClick();
        back(dsa, dnd);
        JSONObject saved = held().getJSONObject("dndTime");
        assertEquals("09:30", saved.getString("from"));
        assertEquals("11:00", saved.getString("to"));
        // Saving the schedule also turns Do not disturb on, and the row's switch reflects it.
        assertTrue(saved.getBoolean("enabled"));
        assertTrue(toggle(dsa, s(R.string.label_Do_not_disturb)).isOn());
        tap(dsa, s(R.string.label_Do_not_disturb));
        // Reopening the screen fills the From field with the saved time.
        assertEquals("09:30", text(open(DoNotDisturbActivity.class, dsa).findViewById(R.id.dndFrom)));
    }

    @Test
    public void doNotDisturbFromEqualToEndsAMinuteEarlier() throws Exception {
        DeviceSettingsActivity dsa = openSettings();
        tap(dsa, s(R.string.label_Do_not_disturb));
        DoNotDisturbActivity dnd = open(DoNotDisturbActivity.class, dsa);
        // With From and To both set to 10:00, the saved end is pulled back one minute to "09:59",
        // so the period does not start and end at the same time.
        pickTime(dnd, R.id.dndFrom, 10, 0);
        pickTime(dnd, R.id.dndTo, 10, 0);
        dnd.findViewById(R.id.btnSaveDND).performClick();
        back(dsa, dnd);
        assertEquals("09:59", held().getJSONObject("dndTime").getString("to"));
    }

    @Test
    public void nightModeIsSaved() throws Exception {
        DeviceSettingsActivity dsa = openSettings();
        tap(dsa, s(R.string.label_Night_mode));
        NightModeActivity nm = open(NightModeActivity.class, dsa);
        // Only the start is picked here; the test checks the start and the enabled flag.
        pickTime(nm, R.id.nightModeFrom, 20, 30);
        nm.findViewById(R.id.btnSaveNightMode).performClick();
        back(dsa, nm);
        JSONObject saved = held().getJSONObject("nightMode");
        assertEquals("20:30", saved.getString("from"));
        assertTrue(saved.getBoolean("enabled"));
        assertTrue(toggle(dsa, s(R.string.label_Night_mode)).isOn());
        // Clicking the switch on the settings row turns night mode off without opening its screen.
        toggle(dsa, s(R.string.label_Night_mode)).performClick();
        waitFor("night mode off", () -> !held().optJSONObject("nightMode").optBoolean("enabled"));
    }

    @Test
    public void batterySaveModeIsSaved() throws Exception {
        DeviceSettingsActivity dsa = openSettings();
        tap(dsa, s(R.string.label_Low_power_mode));
        // The low-power row asks for confirmation before anything is sent.
        confirm(R.id.btn_ok);
        waitFor("battery save", () -> held().optJSONObject("batterySaveMode").optBoolean("enabled"));
        // Advances the main looper by ten seconds so any work delayed within that time runs before
        // the main screen's icon is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("the battery-save icon", () -> main.findViewById(R.id.rBatterySaveMode).getVisibility() == View.VISIBLE);
        // The switch stays on after reopening, so the state comes from the saved settings.
        assertTrue(toggle(reopenSettings(), s(R.string.label_Low_power_mode)).isOn());
    }

    @Test
    public void autoPowerOffIsSaved() throws Exception {
        DeviceSettingsActivity dsa = openSettings();
        tap(dsa, s(R.string.label_Auto_power_off));
        AutoPowerOffActivity apo = open(AutoPowerOffActivity.class, dsa);
        // 21:15 is saved as "21:15", and the same text then appears as a row on the settings
        // screen.
        pickTime(apo, R.id.autoPowerOffTime, 21, 15);
        apo.findViewById(R.id.btnSaveAutoPowerOff).performClick();
        back(dsa, apo);
        assertEquals("21:15", held().getJSONObject("autoPowerOff").getString("time"));
        assertTrue(held().getJSONObject("autoPowerOff").getBoolean("enabled"));
        assertTrue(toggle(dsa, s(R.string.label_Auto_power_off)).isOn());
        assertNotNull(row(dsa, "21:15"));
    }

    @Test
    public void autoRebootIsSaved() throws Exception {
        DeviceSettingsActivity dsa = openSettings();
        tap(dsa, s(R.string.label_Auto_reboot));
        AutoRebootActivity ar = open(AutoRebootActivity.class, dsa);
        // The hour 4 and minute 5 become "04:05".
        pickTime(ar, R.id.autoRebootTime, 4, 5);
        ar.findViewById(R.id.btnSaveAutoReboot).performClick();
        back(dsa, ar);
        assertEquals("04:05", held().getJSONObject("autoReboot").getString("time"));
        assertTrue(toggle(dsa, s(R.string.label_Auto_reboot)).isOn());
        toggle(dsa, s(R.string.label_Auto_reboot)).performClick();
        waitFor("auto reboot off", () -> !held().optJSONObject("autoReboot").optBoolean("enabled"));
        // Turning the switch off is saved and survives reopening.
        assertFalse(toggle(reopenSettings(), s(R.string.label_Auto_reboot)).isOn());
    }

    @Test
    public void necklaceModeIsSaved() throws Exception {
        // The TOUCH template offers necklace mode; its switch saves necklace_mode as the number 1.
        DeviceSettingsActivity dsa = openSettings(TOUCH);
        toggle(dsa, s(R.string.label_Necklace_mode)).performClick();
        waitFor("necklace mode", () -> held().optInt("necklace_mode") == 1);
        assertTrue(toggle(reopenSettings(), s(R.string.label_Necklace_mode)).isOn());
    }

    @Test
    public void theDeviceIsLockedAndUnlocked() throws Exception {
        DeviceSettingsActivity dsa = openSettings();
        // Locking changes the row to Unlock device, and unlocking brings the Lock device row back.
        tap(dsa, s(R.string.label_Lock_device));
        confirm(R.id.btn_ok);
        waitFor("locked", () -> held().optBoolean("locked"));
        tap(dsa, s(R.string.label_Unlock_device));
        confirm(R.id.btn_ok);
        waitFor("unlocked", () -> !held().optBoolean("locked"));
        assertNotNull(row(reopenSettings(), s(R.string.label_Lock_device)));
    }

    @Test
    public void restartResetAndPowerOffAreSent() throws Exception {
        DeviceSettingsActivity dsa = openSettings();
        // Reset reports with a toast; restart and power off report with a message dialog naming
        // the watch.
        tap(dsa, s(R.string.label_Reset_settings));
        confirm(R.id.btn_ok);
        waitFor("the reset", () -> s(R.string.label_Device_settings_reset).equals(ShadowToast.getTextOfLatestToast()));
        tap(dsa, s(R.string.label_Restart_device));
        confirm(R.id.btn_ok);
        waitFor("the restart", () -> s(R.string.label__s_is_rebooting, "Ana").equals(text(ShadowDialog.getLatestDialog().findViewById(R.id.message))));
        tap(dsa, s(R.string.label_Power_off_device));
        confirm(R.id.btn_ok);
        waitFor("the power off", () -> s(R.string.label__s_is_shutting_down, "Ana").equals(text(ShadowDialog.getLatestDialog().findViewById(R.id.message))));
        // The server records the commands in the order they were sent, so indexes 0, 1 and 2 hold
        // reset, restart and power off, and after power off the watch is offline.
        JSONArray commands = StandInServer.state().watch(id).getJSONArray("commands");
        assertEquals("factorYreset", commands.getJSONObject(0).getString("type"));
        assertEquals("rebOot", commands.getJSONObject(1).getString("type"));
        assertEquals("shuTdown", commands.getJSONObject(2).getString("type"));
        assertFalse(StandInServer.state().watch(id).getBoolean("online"));
    }

    @Test
    public void theOwnerDeletesTheDevice() throws Exception {
        DeviceSettingsActivity dsa = openSettings();
        deleteDevice(dsa);
        assertFalse(StandInServer.state().watch(id).has("owner"));
    }

    /**
     * The delete flow needs a confirmation, then the account password on its own screen, whose
     * result the settings screen receives through back.
     */
    private void deleteDevice(DeviceSettingsActivity dsa) {
        tap(dsa, s(R.string.label_Delete_device));
        confirm(R.id.btn_ok);
        AskForAccountPasswordActivity ask = open(AskForAccountPasswordActivity.class, dsa);
        ((EditText) ask.findViewById(R.id.etUserPassword)).setText(PASSWORD);
        ask.findViewById(R.id.btnDoDeleteAccount).performClick();
        back(dsa, ask);
        waitFor("the settings to close", dsa::isFinishing);
        // The settings screen finishes with the exact result code 16650.
        assertEquals(16650, shadowOf(dsa).getResultCode());
    }

    @Test
    public void aUserWithoutModifyPrivilegeSeesOnlyDeleteAndRemovesTheDevice() throws Exception {
        // One account owns the watch and a second gets a share with track and chat but without
        // modify.
        String owner = newAccount();
        String shared = StandInServer.state().newWatch(WATCH_4G, owner).optString("id");
        user = newAccount();
        StandInServer.state().share(shared, user, new JSONObject().put("track", true).put("chat", true).put("modify", false));
        loggedIn(user);
        // openSettings is bypassed, so id is set by hand and the app is started with the watch's
        // name "Ana".
        id = shared;
        main = startApp("Ana");
        DeviceSettingsActivity dsa = reopenSettings();
        // Without the modify right, rows such as Alarms and Restart device are absent.
        assertNull(row(dsa, s(R.string.label_Alarms)));
        assertNull(row(dsa, s(R.string.label_Restart_device)));
        deleteDevice(dsa);
        // Deleting by a sharer removes only that user's share; the owner keeps the watch.
        assertFalse(StandInServer.state().watch(id).getJSONObject("shares").has(user));
        assertEquals(owner, StandInServer.state().watch(id).getString("owner"));
    }

    @Test
    public void aboutDeviceShowsItsInformation() throws Exception {
        DeviceSettingsActivity dsa = openSettings();
        // The information rows stay hidden until About device is tapped, and find skips hidden
        // views.
        assertNull(row(dsa, s(R.string.label_Serial_number)));
        tap(dsa, s(R.string.label_About_device));
        waitFor("the information rows", () -> row(dsa, s(R.string.label_Serial_number)) != null);
        // The serial number, the watch id and the further value are matched by their literal text.
        assertNotNull(row(dsa, "M4G0011223"));
        assertNotNull(row(dsa, id));
        assertNotNull(row(dsa, "1700000000"));
        // While the information is shown, the Alarms row is hidden.
        assertNull(row(dsa, s(R.string.label_Alarms)));
    }

    @Test
    public void theDebugSettingsDumpIsNotOfferedInAReleaseBuild() {
        DeviceSettingsActivity dsa = openSettings();
        // The debug flag is false in the build under test, so the debug row must be absent.
        assertFalse(BaseActivity.isDebuggable);
        assertNull(row(dsa, "Debug settings..."));
    }

    @Test
    public void displaySettingsAreSaved() throws Exception {
        DeviceSettingsActivity dsa = openSettings();
        tap(dsa, s(R.string.label_Display_settings));
        DeviceDisplaySettingsActivity dds = open(DeviceDisplaySettingsActivity.class, dsa);
        // The holder becomes visible once the screen has loaded the watch's current display
        // settings.
        waitFor("the display settings", () -> dds.findViewById(R.id.displaySettingsHolder).getVisibility() == View.VISIBLE);
        ((ViewPager) dds.findViewById(R.id.themeSpinner)).setCurrentItem(2);
        dds.findViewById(R.id.btnSaveTheme).performClick();
        ((ViewPager) dds.findViewById(R.id.wallpaperSpinner)).setCurrentItem(0);
        dds.findViewById(R.id.btnSaveWallpaper).performClick();
        waitFor("face and wallpaper", () -> held().optInt("watchFace") == 2 && held().optInt("wallpaper") == 0);
        ((SeekBar) row(dds, s(R.string.label_Screen_brightness)).findViewById(R.id.seekBar)).setProgress(7);
        tap(dds, s(R.string.label_Screen_timeout));
        choose(3);
        tap(dds, s(R.string.label_Enable_lockscreen));
        confirm(R.id.btn_ok);
        tap(dds, s(R.string.label_Show_time_in_24h_format));
        confirm(R.id.btn_ok);
        // This button sends brightness, timeout index, lock screen and 24-hour format together, so
        // the wait keys on brightness and the other fields are then read directly.
        dds.findViewById(R.id.btnSaveTheQueen).performClick();
        waitFor("the display settings saved", () -> held().optInt("brightness") == 7);
        assertEquals(3, held().getInt("screenTimeoutIndex"));
        assertTrue(held().getBoolean("lockScreenEnabled"));
        // After the tap on the 24-hour row, hour24 is saved as 0.
        assertEquals(0, held().getInt("hour24"));
        // The favourites object is sent as well, with key "1" saved as an empty string.
        assertEquals("", held().getJSONObject("favourites").getString("1"));
        // Right after the save, the screen already shows entry 3 of screen_timeouts_4g without
        // reopening.
        answered();
        assertNotNull("the saved timeout right after the save", row(dds, dds.getResources().getStringArray(R.array.screen_timeouts_4g)[3]));
        tap(dsa, s(R.string.label_Display_settings));
        DeviceDisplaySettingsActivity again = open(DeviceDisplaySettingsActivity.class, dsa);
        waitFor("the saved timeout", () -> row(again, again.getResources().getStringArray(R.array.screen_timeouts_4g)[3]) != null);
        // Reopening restores the pager to face 2 and the lock-screen switch to on.
        assertEquals(2, ((ViewPager) again.findViewById(R.id.themeSpinner)).getCurrentItem());
        assertTrue(((ToggleableView) row(again, s(R.string.label_Enable_lockscreen)).findViewById(R.id.toggle)).isOn());
    }

    @Test
    public void soundsAreSaved() throws Exception {
        DeviceSettingsActivity dsa = openSettings();
        tap(dsa, s(R.string.label_Sounds));
        AudioSettingsActivity as = open(AudioSettingsActivity.class, dsa);
        // The call row is taken before the profile click so the same row is used for volume,
        // vibration and ringtone.
        View call = row(as, s(R.string.label_Ringtone_type_call));
        ((RecyclerView) row(as, s(R.string.label_Audio_profile)).findViewById(R.id.apList)).getChildAt(1).performClick();
        ((SeekBar) call.findViewById(R.id.seekBar)).setProgress(3);
        // The vibration switch is clicked once; the test only checks that vibrationRing is sent.
        call.findViewById(R.id.toggle).performClick();
        // The ringtone chooser's third item, index 2, is saved as ringtoneVoice 2.
        call.findViewById(R.id.ringToneValue).performClick();
        choose(2);
        as.findViewById(R.id.btnSaveAudioSettings).performClick();
        waitFor("the sounds saved", () -> held().optInt("volumeRing") == 3);
        assertEquals(1, held().getInt("audioProfile"));
        assertEquals(2, held().getInt("ringtoneVoice"));
        assertTrue(held().has("vibrationRing"));
        tap(dsa, s(R.string.label_Sounds));
        AudioSettingsActivity again = open(AudioSettingsActivity.class, dsa);
        // On reopening, the call volume seek bar is back at 3.
        assertEquals(3, ((SeekBar) row(again, s(R.string.label_Ringtone_type_call)).findViewById(R.id.seekBar)).getProgress());
    }

    @Test
    public void touchSoundsAreSaved() throws Exception {
        DeviceSettingsActivity dsa = openSettings(TOUCH);
        tap(dsa, s(R.string.label_Sounds));
        AudioSettingsActivityTouch as = open(AudioSettingsActivityTouch.class, dsa);
        // The vol_2 button saves volumeRing 2 together with audioProfile 2.
        as.findViewById(R.id.vol_2).performClick();
        as.findViewById(R.id.btnSaveAudioSettings).performClick();
        waitFor("the sounds saved", () -> held().optInt("volumeRing") == 2);
        assertEquals(2, held().getInt("audioProfile"));
        tap(dsa, s(R.string.label_Sounds));
        AudioSettingsActivityTouch muted = open(AudioSettingsActivityTouch.class, dsa);
        // The saved level 2 is shown on reopening as seek bar progress 3.
        assertEquals(3, ((SeekBar) muted.findViewById(R.id.volume)).getProgress());
        // The vol_S button saves audioProfile 4, and reopening then shows progress 0.
        muted.findViewById(R.id.vol_S).performClick();
        muted.findViewById(R.id.btnSaveAudioSettings).performClick();
        waitFor("profile 4 saved", () -> held().optInt("audioProfile") == 4);
        tap(dsa, s(R.string.label_Sounds));
        assertEquals(0, ((SeekBar) open(AudioSettingsActivityTouch.class, dsa).findViewById(R.id.volume)).getProgress());
    }

    private AlarmListActivity openAlarms(DeviceSettingsActivity dsa) {
        tap(dsa, s(R.string.label_Alarms));
        AlarmListActivity al = open(AlarmListActivity.class, dsa);
        // The adapter is set once the alarm list has loaded, so rows can be searched after this
        // wait.
        waitFor("the alarms", () -> ((RecyclerView) al.findViewById(R.id.deviceAlarmList)).getAdapter() != null);
        return al;
    }

    private AlarmEditActivity editAlarm(AlarmListActivity al, String time, int hour, int minute) {
        // A null time adds a new alarm; otherwise the existing alarm is opened by tapping the row
        // that shows that time.
        if (time == null) al.findViewById(R.id.ivAddDevice).performClick();
        else tap(al, time);
        AlarmEditActivity ae = open(AlarmEditActivity.class, al);
        pickTime(ae, R.id.alarmTime, hour, minute);
        ae.findViewById(R.id.btnSaveAlarm).performClick();
        // The edit screen is returned unfinished, so the caller either passes it to back or checks
        // a refusal on it.
        return ae;
    }

    @Test
    public void alarmsAreToggledAddedAndEdited() throws Exception {
        DeviceSettingsActivity dsa = openSettings();
        AlarmListActivity al = openAlarms(dsa);
        // The watch starts with one alarm at 07:00, at index 0 of the alarms array.
        waitFor("the alarm", () -> row(al, "07:00") != null);
        // The row switch turns the alarm off directly, saved as isEnable false.
        toggle(al, "07:00").performClick();
        waitFor("the alarm off", () -> !held().optJSONArray("alarms").optJSONObject(0).optBoolean("isEnable"));
        // An 08:15 alarm is added and then changed to 09:45, leaving two alarms, with the edited
        // one second at hour 9 and minute 45.
        back(al, editAlarm(al, null, 8, 15));
        waitFor("the new alarm", () -> row(al, "08:15") != null);
        back(al, editAlarm(al, "08:15", 9, 45));
        waitFor("the edited alarm", () -> row(al, "09:45") != null);
        JSONArray alarms = held().getJSONArray("alarms");
        assertEquals(2, alarms.length());
        assertEquals(9, alarms.getJSONObject(1).getInt("hour"));
        assertEquals(45, alarms.getJSONObject(1).getInt("min"));
        // A freshly opened list still shows the edited time.
        assertNotNull(row(openAlarms(dsa), "09:45"));
    }

    @Test
    public void anAlarmIsDeletedWithUndo() throws Exception {
        DeviceSettingsActivity dsa = openSettings();
        AlarmListActivity al = openAlarms(dsa);
        waitFor("the alarm", () -> row(al, "07:00") != null);
        RecyclerView list = al.findViewById(R.id.deviceAlarmList);
        GenericListAdapter adapter = (GenericListAdapter) list.getAdapter();
        // The delete is started directly on the adapter at position 0, and the snackbar's undo
        // restores the alarm with the server still holding one.
        adapter.deleteItemUndoable(0);
        waitFor("the undo", () -> al.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        al.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor("the alarm back", () -> row(al, "07:00") != null);
        assertEquals(1, held().getJSONArray("alarms").length());
        adapter.deleteItemUndoable(0);
        // After a second delete, ten seconds of looper time pass without undo, so the deletion
        // reaches the server and the empty-list text shows on reopening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("the alarm deleted", () -> held().optJSONArray("alarms").length() == 0);
        assertEquals(View.VISIBLE, openAlarms(dsa).findViewById(R.id.tvNoAlarms).getVisibility());
    }

    @Test
    public void twoAlarmsAtOneTimeAreRefused() throws Exception {
        DeviceSettingsActivity dsa = openSettings();
        AlarmListActivity al = openAlarms(dsa);
        // Adding another alarm at 07:00 is refused with a dialog; the edit screen stays open and
        // the count stays at 1.
        AlarmEditActivity ae = editAlarm(al, null, 7, 0);
        waitFor("the refusal", () -> true);
        assertEquals(s(R.string.label_Duplicate_alarm_description), text(ShadowDialog.getLatestDialog().findViewById(R.id.message)));
        assertFalse(ae.isFinishing());
        assertEquals(1, held().getJSONArray("alarms").length());
    }

    @Test
    public void noAlarmIsAddedBeyondTheLimit() throws Exception {
        DeviceSettingsActivity dsa = openSettings();
        JSONArray alarms = new JSONArray();
        // Fills the list up to the device's limit with hours 6, 7 and so on; a limit of 5 would
        // give alarms from 06:00 to 10:00.
        for (int i = 0; i < Utils.getDevice(id).getAlarmLimit(); i++) {
            alarms.put(new JSONObject().put("id", i + 1).put("hour", 6 + i).put("min", 0).put("isEnable", true).put("days", "1111111"));
        }
        // The alarms are written through the API rather than the screens, and the wait below
        // confirms the server holds all of them.
        MyKiGenericAPI.setSetting(id, "alarms", alarms, false, r -> { }, null);
        waitFor("the alarms held", () -> held().optJSONArray("alarms").length() == alarms.length());
        AlarmListActivity al = openAlarms(dsa);
        waitFor("the alarms", () -> row(al, "06:00") != null);
        // At the limit, the add button is made invisible.
        assertEquals(View.INVISIBLE, al.findViewById(R.id.ivAddDevice).getVisibility());
    }
}
