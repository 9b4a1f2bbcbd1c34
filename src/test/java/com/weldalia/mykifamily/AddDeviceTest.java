/*
 * Robolectric tests for adding a watch, from the app's first screen through the add-device
 * screens, checking the watch and account records in StandInServer's state afterwards. Each test
 * reaches the device chooser through chooserFromNoDevicesDialog(), chooserFromSettings() or
 * infoScreenForImei() and then drives it with item(), scan(), dialog() and ok(). scan() plays the
 * part of the external barcode scanner: it takes the SCAN intent the screen started and returns a
 * code as that intent's result. back() passes a finished child's result to its parent without
 * driving their lifecycles, unlike the screen-opening helpers. Camera permission is granted before
 * each test so the scanner can be started.
 */
package com.weldalia.mykifamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.activities.account.AccountInfoActivity;
import com.weldalia.mykifamily.activities.account.AppSettingsActivity;
import com.weldalia.mykifamily.activities.add_device.AddDeviceTutorialWatch;
import com.weldalia.mykifamily.activities.add_device.ChooseDeviceToAdd;
import com.weldalia.mykifamily.activities.add_device.NewDeviceEnterInformation;
import com.weldalia.mykifamily.activities.device.DeviceSharingActivity;
import com.weldalia.mykifamily.activities.device.OwnerInformationActivity;
import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/** Adding a watch: from the app's start through the add-device screens to the stand-in. */
public class AddDeviceTest extends AppTestBase {
    /**
     * The action of the barcode scanner intent; scan() matches it and uses it for the returned
     * result.
     */
    private static final String SCAN = "com.google.zxing.client.android.SCAN";

    @Before
    public void cameraAllowed() {
        // Granted before each test so a scan is started directly instead of a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void addsA4GWatchByItsQrCodeAskingForTheUsersDetailsFirst() throws Exception {
        String user = "parent" + System.nanoTime() + "@example.com";
        // The account is made directly with empty values after the password, and the flow below
        // asks for the user's name and phone before scanning.
        StandInServer.state().addAccount(user, PASSWORD, "", "");
        JSONObject watch = StandInServer.state().newWatch(WATCH_4G, null);
        String id = watch.getString("id");
        ChooseDeviceToAdd choose = chooserFromNoDevicesDialog(user);
        item(choose, 0).performClick();

        // With no user details yet, the first item opens the account screen in its enter-details
        // mode.
        AccountInfoActivity details = open(choose, AccountInfoActivity.class);
        assertEquals("actionShowEnterUserDetails", details.getIntent().getAction());
        RecyclerView fields = details.findViewById(R.id.accountInformationHolder);
        // The two fields are the name then the phone, in list order.
        waitFor("the name and phone fields", () -> fields.getChildCount() == 2);
        ((EditText) fields.getChildAt(0).findViewById(R.id.editable)).setText("Mama Test");
        ((EditText) fields.getChildAt(1).findViewById(R.id.editable)).setText("38641999000");
        details.findViewById(R.id.btnSaveAccount).performClick();
        back(details, choose);
        // The phone entered before scanning is saved to the account on the server.
        assertEquals("38641999000", StandInServer.state().account(user).getString("phone"));

        AddDeviceTutorialWatch tutorial = open(choose, AddDeviceTutorialWatch.class);
        // Three Next taps run through this tutorial and finish it.
        for (int i = 0; i < 3; i++) tutorial.findViewById(R.id.btnNextStep).performClick();
        back(tutorial, choose);
        // The code has the form "NDP:" + id + ":" + pin.
        scan(choose, "NDP:" + id + ":" + watch.getString("pin"));
        ok(dialog(choose.getString(R.string.label_Adding_device_disclaimer)));

        // After the watch is added the owner-information screen opens, flagged as just added.
        OwnerInformationActivity owner = open(choose, OwnerInformationActivity.class);
        assertTrue(owner.getIntent().getBooleanExtra("justAdded", false));
        JSONObject added = StandInServer.state().watch(id);
        assertEquals(user, added.getString("owner"));
        // The owner's phone entered earlier is stored in the watch's phonebook under key 666, and
        // favourite slot 1 points to that key.
        JSONObject dad = added.getJSONObject("phonebook").getJSONObject("contacts").getJSONObject("666");
        assertEquals("38641999000", dad.getString("msisdn"));
        assertEquals("666", added.getJSONObject("settings").getJSONObject("favourites").getString("1"));
        // The watch is now a real device in the app and is selected as the current one.
        assertFalse(Utils.getDevice(id).isDummy());
        assertEquals(id, Utils.getCurrentDeviceID());
    }

    @Test
    public void requestsAccessToAnotherAccountsWatchByItsShareCode() throws Exception {
        String owner = newAccount();
        String id = newWatch(owner);
        loggedIn(owner);
        startApp("Ana");
        DeviceSharingActivity sharing = Robolectric.buildActivity(DeviceSharingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceSharingActivity.class).putExtra("deviceID", id)).setup().get();
        // The add icon in the sharing screen's header asks the server for a share code after the
        // confirmation dialog.
        sharing.findViewById(R.id.mainHeader).findViewById(R.id.ivAddDevice).performClick();
        ok(dialog(sharing.getString(R.string.label_Device_new_share_description)));
        // The wait ends when the watch's adp array holds one code, which a second account then
        // scans.
        waitFor("the share code", () -> StandInServer.state().watch(id).optJSONArray("adp").length() == 1);
        String code = StandInServer.state().watch(id).getJSONArray("adp").getString(0);

        String user = newAccount();
        ChooseDeviceToAdd choose = chooserFromNoDevicesDialog(user);
        // Set before tapping the item, so the chooser goes straight to the scanner.
        Preferences.put(choose, "skipNewDeviceTutorial", true);
        item(choose, 0).performClick();
        scan(choose, code);
        ok(dialog(choose.getString(R.string.label_Adding_device_disclaimer)));
        ok(dialog(choose.getString(R.string.label_Device_access_requested)));
        // The request is recorded on the watch under the requesting user's address.
        assertTrue(StandInServer.state().watch(id).getJSONObject("requests").has(user));
    }

    @Test
    public void scansTheImeiOfATouchWatch() throws Exception {
        String id = StandInServer.state().newWatch("8910012345", null).getString("id");
        String imei = Utils.calculateLuhnCheckDigit("3567" + id, true);
        NewDeviceEnterInformation info = infoScreenForImei(imei);
        assertEquals(id, info.getIntent().getStringExtra("deviceID"));
        assertEquals("MKT01", info.getIntent().getStringExtra("deviceCode"));
        // A scanned IMEI needs no manual entry, so that field is hidden and sending is allowed at
        // once.
        assertEquals(View.GONE, info.findViewById(R.id.manualImeiHolder).getVisibility());
        assertTrue(info.findViewById(R.id.btnSendCodeToDevice).isEnabled());
    }

    @Test
    public void registersA4LiteEnteredByHandWithThePinSentToIt() throws Exception {
        String user = newAccount();
        String id = StandInServer.state().newWatch("9020065432", null).getString("id");
        ChooseDeviceToAdd choose = chooserFromNoDevicesDialog(user);
        // The second item leads to the tutorial that offers manual entry.
        item(choose, 1).performClick();
        AddDeviceTutorialWatch tutorial = open(choose, AddDeviceTutorialWatch.class);
        for (int i = 0; i < 3; i++) tutorial.findViewById(R.id.btnNextStep).performClick();
        tutorial.findViewById(R.id.btnEnterManually).performClick();
        back(tutorial, choose);
        ok(dialog(choose.getString(R.string.label_Adding_device_disclaimer)));

        NewDeviceEnterInformation info = open(choose, NewDeviceEnterInformation.class);
        assertEquals(View.VISIBLE, info.findViewById(R.id.manualImeiHolder).getVisibility());
        EditText idField = info.findViewById(R.id.etDeviceIMEI);
        // Worked example: 9 of the id's 10 characters keep the send button disabled; the full 10
        // enable it.
        idField.setText(id.substring(0, 9));
        assertFalse(info.findViewById(R.id.btnSendCodeToDevice).isEnabled());
        idField.setText(id);
        assertTrue(info.findViewById(R.id.btnSendCodeToDevice).isEnabled());
        info.findViewById(R.id.btnSendCodeToDevice).performClick();
        // Sending asks the server to show the PIN on the watch; the test then types that PIN from
        // the server's record.
        waitFor("the PIN shown on the watch", () -> StandInServer.state().watch(id).optBoolean("pinShown"));
        ((EditText) info.findViewById(R.id.etDeviceName)).setText("Nika");
        ((EditText) info.findViewById(R.id.etDeviceCode)).setText(StandInServer.state().watch(id).getString("pin"));
        info.findViewById(R.id.btnDoRegisterDevice).performClick();

        waitFor("the registration to finish", () -> {
            // Each poll also advances the main looper's clock by 100 ms, so work the screen delays
            // runs before the next check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return info.isFinishing();
        });
        // The screen finishes with this result code on success.
        assertEquals(16660, shadowOf(info).getResultCode());
        JSONObject added = StandInServer.state().watch(id);
        assertEquals(user, added.getString("owner"));
        assertEquals("Nika", added.getJSONObject("settings").getString("name"));
        assertEquals("MKW02", added.getJSONObject("settings").getString("deviceCode"));
        assertEquals(id, added.getJSONObject("settings").getString("imei").substring(4, 14));
        JSONObject contacts = added.getJSONObject("phonebook").getJSONObject("contacts");
        // Registration fills the watch's phonebook with contacts under keys 666 and 667.
        assertTrue(contacts.has("666") && contacts.has("667"));
    }

    @Test
    public void aWatchAlreadyInTheAccountIsNotAddedAgain() throws Exception {
        ChooseDeviceToAdd choose = chooserFromSettings();
        // chooserFromSettings() leaves the account's own watch selected, so its real code is
        // scanned again.
        String id = Utils.getCurrentDeviceID();
        scan(choose, "NDP:" + id + ":" + StandInServer.state().watch(id).getString("pin"));
        ok(dialog(choose.getString(R.string.label_Device_already_in_your_account)));
    }

    @Test
    public void anUnknownCodeIsRefused() {
        ChooseDeviceToAdd choose = chooserFromSettings();
        // A code of no known form is refused with the unknown-device dialog.
        scan(choose, "HELLO");
        ok(dialog(choose.getString(R.string.label_Scanned_unknown_device)));
        // After OK the first item is tapped again to reopen the scanner.
        item(choose, 0).performClick();
        scan(choose, "1234567890");  // an id of no known model: no IMEI is found for it
        ok(dialog(choose.getString(R.string.label_Scanned_unknown_device)));
    }

    @Test
    public void aShortIdIsRefusedForItsImei() {
        ChooseDeviceToAdd choose = chooserFromNoDevicesDialog(newAccount());
        choose.findViewById(R.id.scanImei).performClick();
        // A 9-character id scanned where an IMEI is wanted gets the need-IMEI dialog.
        scan(choose, "891001234");
        ok(dialog(choose.getString(R.string.label_You_scanned_id_we_need_imei)));
        scan(choose, "8910");  // "Retry" opened the scanner again
        ok(dialog(choose.getString(R.string.label_You_scanned_id_we_need_imei)));
    }

    @Test
    public void registeringNeedsAFourCharacterPinANameAndTheRightPin() throws Exception {
        String id = StandInServer.state().newWatch("8910012345", null).getString("id");
        NewDeviceEnterInformation info = infoScreenForImei(Utils.calculateLuhnCheckDigit("3567" + id, true));
        EditText pin = info.findViewById(R.id.etDeviceCode);
        // A 2-character PIN is refused with a toast before anything else.
        pin.setText("24");
        info.findViewById(R.id.btnDoRegisterDevice).performClick();
        assertEquals(info.getString(R.string.label_Enter_pin_code_from_device), ShadowToast.getTextOfLatestToast());
        pin.setText("0000");
        ((EditText) info.findViewById(R.id.etDeviceName)).setText(" ");
        info.findViewById(R.id.btnDoRegisterDevice).performClick();
        ((EditText) info.findViewById(R.id.etDeviceName)).setText("Tim");
        info.findViewById(R.id.btnDoRegisterDevice).performClick();
        // The server refuses the PIN, and the watch stays without an owner.
        ok(dialog(info.getString(R.string.error_Wrong_code_from_device)));
        assertFalse(StandInServer.state().watch(id).has("owner"));
    }

    // -- The way there --

    /** A new account's app start: the no-devices dialog's "Yes" opens the device chooser. */
    private static ChooseDeviceToAdd chooserFromNoDevicesDialog(String user) {
        answered();   // an app already running has its answers first: a dialog of its own would take this one's place (one dialog at a time)
        // Logged in before launch, so the app opens home, where a new account gets the no-devices
        // question.
        loggedIn(user);
        MainActivity main = launch();
        ok(dialog(main.getString(R.string.label_You_have_no_devices_description)));
        // Answering OK opens the device chooser from the home screen.
        return open(main, ChooseDeviceToAdd.class);
    }

    /** An account with a watch: home, settings, "add device", then the 4G watch with the tutorial skipped. */
    private static ChooseDeviceToAdd chooserFromSettings() {
        String user = newAccount();
        newWatch(user);
        loggedIn(user);
        MainActivity main = startApp("Ana");
        main.findViewById(R.id.ivSettings).performClick();
        AppSettingsActivity settings = open(main, AppSettingsActivity.class);
        settings.findViewById(R.id.ivAddDevice).performClick();
        ChooseDeviceToAdd choose = open(settings, ChooseDeviceToAdd.class);
        // The tutorial is skipped and the first item tapped, so the returned chooser has its
        // scanner open.
        Preferences.put(choose, "skipNewDeviceTutorial", true);
        item(choose, 0).performClick();
        return choose;
    }

    /** The IMEI scanned from the chooser, through the Touch tutorial and the disclaimer, opens the entry screen. */
    private static NewDeviceEnterInformation infoScreenForImei(String imei) {
        ChooseDeviceToAdd choose = chooserFromNoDevicesDialog(newAccount());
        // The IMEI button starts the scanner for an IMEI.
        choose.findViewById(R.id.scanImei).performClick();
        scan(choose, imei);
        AddDeviceTutorialWatch tutorial = open(choose, AddDeviceTutorialWatch.class);
        // This tutorial takes four Next taps to finish, one more than the other tutorial.
        for (int i = 0; i < 4; i++) tutorial.findViewById(R.id.btnNextStep).performClick();
        back(tutorial, choose);
        ok(dialog(choose.getString(R.string.label_Adding_device_disclaimer)));
        return open(choose, NewDeviceEnterInformation.class);
    }

    // -- Screens, dialogs and the scanner --

    private static View item(ChooseDeviceToAdd choose, int position) {
        RecyclerView list = choose.findViewById(R.id.watchToAddList);
        // RecyclerView children are its laid-out rows, so the wait is for the row at this position
        // to exist.
        waitFor("the device list", () -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    /** Hands the finished child's result back to its parent, as the system does. */
    private static void back(Activity child, Activity parent) {
        // The result is taken only once the child has finished; its lifecycle is left as it is.
        waitFor(child.getClass().getSimpleName() + " to finish", child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The barcode scanner the activity opened reads the code: its result goes back under the scanner's request code. */
    private static void scan(Activity activity, String code) {
        Intent[] scanner = new Intent[1];
        waitFor("the scanner", () -> {
            // Started intents are read and dropped until the scanner's is found; the loop stops at
            // the first match.
            for (Intent i; scanner[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (SCAN.equals(i.getAction())) scanner[0] = i;
            }
            return scanner[0] != null;
        });
        // The result goes back with the scanner's own intent, so the screen matches it to the
        // request it made and reads SCAN_RESULT.
        shadowOf(activity).receiveResult(scanner[0], Activity.RESULT_OK, new Intent(SCAN).putExtra("SCAN_RESULT", code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the shown message dialog with this text. */
    private static Dialog dialog(String message) {
        Dialog[] hit = new Dialog[1];
        waitFor("the dialog \"" + message + "\"", () -> {
            // Every shown dialog is checked and the last one showing with this exact message is
            // kept.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView text = d.isShowing() ? d.findViewById(R.id.message) : null;
                if (text != null && message.contentEquals(text.getText())) hit[0] = d;
            }
            return hit[0] != null;
        });
        return hit[0];
    }

    private static void ok(Dialog dialog) {
        // The dialog's OK button is tapped and the posted work it causes is run.
        dialog.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
