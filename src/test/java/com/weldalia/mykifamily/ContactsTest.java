/*
 * Drives the contact screens and the watch sharing screens against StandInServer, checking both
 * what the screens list and what the server's watch record holds after each action. contactsScreen
 * makes an account and a watch from a template, starts the app, asks MainActivity to open a screen
 * by its action and waits for the contact sections to show; the user and watch fields it sets are
 * what contacts() and the later server checks read. Access requests and shares are set up by
 * sending requests straight to the server as another account's app would, and are answered through
 * the app's multi-choice dialogs with flip, ok and choices.
 */
package com.weldalia.mykifamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.activities.device.ContactEditActivity;
import com.weldalia.mykifamily.activities.device.ContactEditActivity_CWA;
import com.weldalia.mykifamily.activities.device.ContactListActivity;
import com.weldalia.mykifamily.activities.device.ContactListActivity_CWA;
import com.weldalia.mykifamily.activities.device.DeviceSharingActivity;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import standin.server.StandInServer;

public class ContactsTest extends AppTestBase {
    /** The known watch with a phone book (Grandma SOS/Family, Tom/Friends) and a friend request from Maja. */
    static final String WATCH_WITH_CONTACTS = "868033050099887";

    /**
     * Set by contactsScreen or by a test's own setup; JUnit makes a new instance for each test
     * method, so they never carry over.
     */
    String user, watch;

    private <T extends Activity> T contactsScreen(Class<T> type) {
        // The default screen: a copy of WATCH_WITH_CONTACTS, shown as Luka on the home screen,
        // opened through MainActivity's contacts action.
        return contactsScreen(type, WATCH_WITH_CONTACTS, "Luka", "actionShowDeviceContacts");
    }

    private <T extends Activity> T contactsScreen(Class<T> type, String template, String name, String action) {
        user = newAccount();
        watch = StandInServer.state().newWatch(template, user).optString("id");
        loggedIn(user);
        MainActivity main = startApp(name);
        // MainActivity starts the screen for the action; open then waits for the app's answers and
        // builds the started activity from its intent, so the screen gets the extras MainActivity
        // gave it.
        main.startThisActivity(action);
        T screen = open(main, type);
        // The sections' holder shows only once the contacts have loaded, so the lists read after
        // this have their data.
        waitFor("the contacts", () -> screen.findViewById(R.id.contactHoldersHolder).getVisibility() == View.VISIBLE);
        return screen;
    }

    /**
     * Reads titles from the adapter, not from bound rows, so it sees every item even on a list
     * that was never laid out; each title ends with ";", so one item gives "Maja;" and an empty
     * list "".
     */
    private static String titles(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        GenericListAdapter adapter = (GenericListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) out.append(adapter.getItem(i).getTitle()).append(';');
        return out.toString();
    }

    /** Lays the list out, so its rows exist. */
    private static RecyclerView laidOut(RecyclerView list) {
        // measure(0, 0) passes UNSPECIFIED in both dimensions; the 1000 by 5000 layout that
        // follows is tall enough for the first rows to be bound as children for getChildAt.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list;
    }

    @Test
    public void contactsShowInTheirSections() {
        Activity screen = contactsScreen(ContactListActivity.class);
        // Each group lands in its own list; Grandma, an SOS contact of the Family group, shows
        // only under SOS and not under Family as well.
        assertEquals("Maja;", titles(screen.findViewById(R.id.contactRequests)));
        assertEquals("Grandma;", titles(screen.findViewById(R.id.sosContacts)));
        assertEquals("Dad;", titles(screen.findViewById(R.id.contactsFamily)));
        assertEquals("Tom;", titles(screen.findViewById(R.id.contactsFriends)));
    }

    private JSONObject contacts() {
        // The watch's contacts on the server, keyed by contact id and read fresh on each call.
        return StandInServer.state().watch(watch).optJSONObject("phonebook").optJSONObject("contacts");
    }

    private static void ok() {
        // Presses OK on the most recently created dialog, which must contain a btn_ok.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void aContactIsAddedAndEditedWithAPhoto() throws Exception {
        // Uses a WATCH_4G copy, shown as Ana, instead of the watch with contacts.
        ContactListActivity list = contactsScreen(ContactListActivity.class, WATCH_4G, "Ana", "actionShowDeviceContacts");
        // The header's add button opens the contact editor.
        list.findViewById(R.id.mainHeader).findViewById(R.id.ivAddDevice).performClick();
        ContactEditActivity edit = open(list, ContactEditActivity.class);
        ((EditText) edit.findViewById(R.id.contactName)).setText("Aunt Eva");
        ((EditText) edit.findViewById(R.id.contactPhone)).setText("38640777009");
        // Ticking SOS makes the contact sos on the server; the group it gets is Family, as the
        // asserts show.
        edit.findViewById(R.id.lsSOS).performClick();
        edit.findViewById(R.id.btnSaveContact).performClick();
        // the second contact of the phone book becomes favourite 2
        waitFor("the favourite", () -> StandInServer.state().watch(watch).optJSONObject("settings").optJSONObject("favourites") != null);
        // The favourites map gives contact ids by slot; slot "2" yields the id to look up in
        // contacts.
        JSONObject eva = contacts().optJSONObject(StandInServer.state().watch(watch).optJSONObject("settings").optJSONObject("favourites").optString("2"));
        assertEquals("Aunt Eva", eva.optString("name"));
        assertEquals("38640777009", eva.optString("msisdn"));
        assertEquals("Family", eva.optString("group"));
        assertTrue(eva.optBoolean("sos"));

        // Opened directly with the edit action and both ids, as the list would open it; contact
        // "1" of this phone book is Grandma.
        ContactEditActivity grandma = Robolectric.buildActivity(ContactEditActivity.class, new Intent().setAction("actionEditContact")
                .putExtra("deviceID", watch).putExtra("contactID", "1")).setup().get();
        assertEquals("Grandma", ((EditText) grandma.findViewById(R.id.contactName)).getText().toString());
        ((EditText) grandma.findViewById(R.id.contactName)).setText("Granny");
        // pickPhoto answers both the chooser and the crop screen, so the save below carries a new
        // image.
        pickPhoto(grandma, grandma.findViewById(R.id.contactPhoto));
        grandma.findViewById(R.id.btnSaveContact).performClick();
        // The server is read only after the editor has finished, so the save has run by then.
        waitFor("the edited contact", grandma::isFinishing);
        assertEquals("Granny", contacts().optJSONObject("1").optString("name"));
        // The uploaded photo is stored as an https URL in the contact's image.
        assertTrue(contacts().optJSONObject("1").optJSONObject("image").optString("url").startsWith("https://"));
    }

    @Test
    public void aContactNeedsANameAndAPhone() {
        ContactListActivity list = contactsScreen(ContactListActivity.class);
        list.findViewById(R.id.mainHeader).findViewById(R.id.ivAddDevice).performClick();
        ContactEditActivity edit = open(list, ContactEditActivity.class);
        // Saving with both fields empty shows both error labels at once and keeps the editor open;
        // the asserts follow the click directly, so the check needs no answer from the server.
        edit.findViewById(R.id.btnSaveContact).performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.tvNoName).getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.tvNoPhone).getVisibility());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void aDeletedContactCanBeRestoredAndTheOwnContactStays() {
        ContactListActivity list = contactsScreen(ContactListActivity.class);
        // deleteItemUndoable on the Family list's first row leaves "Dad;" in place: that row is
        // not removed.
        RecyclerView family = list.findViewById(R.id.contactsFamily), friends = list.findViewById(R.id.contactsFriends);
        ((GenericListAdapter) family.getAdapter()).deleteItemUndoable(0);
        assertEquals("Dad;", titles(family));

        ((GenericListAdapter) friends.getAdapter()).deleteItemUndoable(0);
        // Tom leaves the list at once and a snackbar offers an undo; tapping its action brings him
        // back, and the server still holds contact "2".
        assertEquals("", titles(friends));
        waitFor("the snackbar", () -> list.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        list.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor("the snackbar to go", () -> list.findViewById(com.google.android.material.R.id.snackbar_action) == null);
        assertEquals("Tom;", titles(friends));
        assertTrue(contacts().has("2"));

        ((GenericListAdapter) friends.getAdapter()).deleteItemUndoable(0);
        // Without an undo, five seconds of looper time let the snackbar expire, after which the
        // deletion reaches the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("the deletion", () -> !contacts().has("2"));
        // Contact "666" stays on the server through both deletions.
        assertTrue(contacts().has("666"));
    }

    @Test
    public void friendRequestsAreApprovedOrRejected() throws Exception {
        ContactListActivity list = contactsScreen(ContactListActivity.class);
        // The request list is laid out so its first row exists and its approve button can be
        // clicked.
        RecyclerView requests = laidOut(list.findViewById(R.id.contactRequests));
        requests.getChildAt(0).findViewById(R.id.approve).performClick();
        // Each answer to a request is confirmed in a dialog before it is sent.
        ok();
        // An approved request becomes a contact keyed by the requester's account, in the Friends
        // group.
        waitFor("the approved friend", () -> contacts().has("maja.parent@example.com"));
        assertEquals("Friends", contacts().optJSONObject("maja.parent@example.com").optString("group"));

        closeApp();  // one home screen at a time: the fragments' "initialised" flags are shared by the whole app
        // A new account and watch from the same template, so Maja's request is pending again.
        list = contactsScreen(ContactListActivity.class);
        requests = laidOut(list.findViewById(R.id.contactRequests));
        requests.getChildAt(0).findViewById(R.id.reject).performClick();
        ok();
        // approveList holds the pending requests on the server; rejecting empties it and adds no
        // contact.
        waitFor("the rejected request", () -> StandInServer.state().watch(watch).optJSONObject("phonebook").optJSONObject("approveList").length() == 0);
        assertFalse(contacts().has("maja.parent@example.com"));
        // The app's own record of the watch counts the requests too, and must come down to 0.
        waitFor("the request count", () -> Utils.getDevice(watch).getFriendRequests() == 0);
    }

    @Test
    public void aTouchWatchKeepsSosNumbersPhonebookAndWhitelist() {
        // A watch from this template uses the _CWA screens, opened by their own action and shown
        // as MyKi Touch.
        ContactListActivity_CWA list = contactsScreen(ContactListActivity_CWA.class, "8910012345", "MyKi Touch", "actionShowDeviceContactsCWA");
        // Waits until the server has contact "667" before any edit is made.
        waitFor("the second SOS slot", () -> contacts().has("667"));
        RecyclerView phonebook = list.findViewById(R.id.contactsPhonebook);
        GenericListAdapter rows = (GenericListAdapter) phonebook.getAdapter();
        // Activating the phone book list's last item, as a tap does, opens the _CWA editor where
        // the contact saved below is made.
        list.settingsItemActivated(rows.getItem(rows.getItemCount() - 1), rows);
        ContactEditActivity_CWA edit = open(list, ContactEditActivity_CWA.class);
        ((EditText) edit.findViewById(R.id.contactName)).setText("Grandpa");
        ((EditText) edit.findViewById(R.id.contactPhone)).setText("38640777010");
        edit.findViewById(R.id.btnSaveContact).performClick();
        // Matched against the whole contacts text, as the id the new contact gets is not known
        // here.
        waitFor("the phone book contact", () -> contacts().toString().contains("38640777010"));

        // The first whitelist row holds an editable slot; IME_ACTION_DONE on it saves the number,
        // as the keyboard's Done key would.
        EditText slot = laidOut(list.findViewById(R.id.contactsWhitelist)).getChildAt(0).findViewById(R.id.editable);
        slot.setText("38640777011");
        slot.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the whitelist", () -> StandInServer.state().watch(watch).optJSONObject("phonebook").optJSONArray("whitelist") != null
                && StandInServer.state().watch(watch).optJSONObject("phonebook").optJSONArray("whitelist").toString().contains("38640777011"));
        // A fresh screen for the same watch loads the whitelist from the server, so the number
        // must come first there.
        ContactListActivity_CWA again = Robolectric.buildActivity(ContactListActivity_CWA.class, new Intent().putExtra("deviceID", watch)).setup().get();
        waitFor("the contacts again", () -> again.findViewById(R.id.contactHoldersHolder).getVisibility() == View.VISIBLE);
        assertTrue(titles(again.findViewById(R.id.contactsWhitelist)).startsWith("38640777011;"));
    }

    /** The owner's watch (no firmware offer to cover the request's dialog) with an access request from another account, as that account's app sends it. */
    private String requestAccess() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);  // granted before, so the app's prompt for it doesn't cover the request
        user = newAccount();
        watch = StandInServer.state().newWatch(WATCH_WITH_CONTACTS, user).optString("id");
        // The code has the form ADP:<watch id>:<32 hex digits>; the adpPin request registers it
        // for the watch with the owner's token.
        String code = "ADP:" + watch + ":0123456789abcdef0123456789abcdef";
        StandInServer.state().request(new JSONObject().put("type", "adpPin").put("wid", watch).put("xid", user).put("pin", code)
                .put("sToken", StandInServer.state().token(user).optString("sToken")));
        String other = newAccount();
        // split(":")[2] takes the hex part of the code; the other account asks with only that, for
        // track, chat and modify.
        StandInServer.state().request(new JSONObject().put("type", "requestPrivileges").put("wid", other).put("to", watch)
                .put("pin", code.split(":")[2]).put("privileges", new JSONObject().put("track", true).put("chat", true).put("modify", true))
                .put("sToken", StandInServer.state().token(other).optString("sToken")));
        // Returns the requester, while user and watch stay the owner's.
        return other;
    }

    /** The showing dialog with a list of choices, or null. */
    private static Dialog choices() {
        // Looks through every dialog shown so far and returns a still-showing one whose list view
        // is a ListView, so dialogs already closed are passed over.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.list) instanceof ListView) return d;
        return null;
    }

    /** Flips the n-th switch of the open multi-choice dialog, as a tap on its row does. */
    private static void flip(int n) {
        ListView choices = choices().findViewById(R.id.list);
        // Builds the row's view from the adapter and clicks it, which toggles that choice without
        // the list being laid out; n counts from 0.
        choices.getAdapter().getView(n, null, choices).performClick();
    }

    @Test
    public void anAccessRequestIsAllowedWithTheChosenPrivileges() throws Exception {
        String other = requestAccess();
        loggedIn(user);
        startApp("Luka");
        waitFor("the request dialog", () -> choices() != null);
        // flip(2) turns off the third choice, so the share has track and chat but not modify.
        flip(2);
        choices().findViewById(R.id.btn_ok).performClick();
        waitFor("the share", () -> StandInServer.state().watch(watch).optJSONObject("shares").has(other));
        JSONObject privileges = StandInServer.state().watch(watch).optJSONObject("shares").optJSONObject(other);
        assertTrue(privileges.optBoolean("track") && privileges.optBoolean("chat"));
        assertFalse(privileges.optBoolean("modify"));
        // Allowing chat also adds the requester to the watch's contacts.
        waitFor("the chat contact", () -> contacts().toString().contains(other));
    }

    @Test
    public void anAccessRequestIsDenied() throws Exception {
        requestAccess();
        String third = newAccount();  // a second request, shown once the first is allowed without "Chat and call"
        StandInServer.state().request(new JSONObject().put("type", "requestPrivileges").put("wid", third).put("to", watch).put("pin", "0123456789abcdef0123456789abcdef")
                .put("privileges", new JSONObject().put("track", true)).put("sToken", StandInServer.state().token(third).optString("sToken")));
        loggedIn(user);
        startApp("Luka");

        waitFor("the request dialog", () -> choices() != null);
        // flip(1) turns off the second choice, chat, and OK still allows the first request with a
        // single share.
        flip(1);
        choices().findViewById(R.id.btn_ok).performClick();
        // The second request's dialog follows once the first share is on the server.
        waitFor("the next request", () -> StandInServer.state().watch(watch).optJSONObject("shares").length() == 1 && choices() != null);
        choices().findViewById(R.id.btn_cancel).performClick();
        // Cancel denies the second request: the pending requests empty and the shares keep only
        // the first.
        waitFor("the answer", () -> StandInServer.state().watch(watch).optJSONObject("requests").length() == 0);
        assertEquals(1, StandInServer.state().watch(watch).optJSONObject("shares").length());
    }

    private DeviceSharingActivity sharingScreen() {
        // Opened directly for the watch; it is ready when the no-shares label shows, or when the
        // user list shows with a GenericListAdapter whose first item has an intent, so that item
        // can be activated.
        DeviceSharingActivity sharing = Robolectric.buildActivity(DeviceSharingActivity.class,
                new Intent().putExtra("deviceID", watch)).setup().get();
        waitFor("the shares", () -> sharing.findViewById(R.id.tvNoShares).getVisibility() == View.VISIBLE
                || sharing.findViewById(R.id.deviceUserList).getVisibility() == View.VISIBLE
                && ((RecyclerView) sharing.findViewById(R.id.deviceUserList)).getAdapter() instanceof GenericListAdapter
                && ((GenericListAdapter) ((RecyclerView) sharing.findViewById(R.id.deviceUserList)).getAdapter()).getItem(0).getIntent() != null);
        return sharing;
    }

    @Test
    public void aWatchIsSharedByItsQrCode() throws Exception {
        user = newAccount();
        watch = newWatch(user);
        loggedIn(user);
        startApp("Ana");
        DeviceSharingActivity sharing = sharingScreen();
        // The add button asks for confirmation first; after OK the app gets a code from the server
        // and shows it as a QR image in a dialog.
        sharing.findViewById(R.id.mainHeader).findViewById(R.id.ivAddDevice).performClick();
        ok();
        waitFor("the QR code", () -> ShadowDialog.getLatestDialog().findViewById(R.id.iconLarge) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.iconLarge).getVisibility() == View.VISIBLE);
        // Exactly one code is stored on the server, and it starts with this watch's id.
        assertEquals(1, StandInServer.state().watch(watch).optJSONArray("adp").length());
        assertTrue(StandInServer.state().watch(watch).optJSONArray("adp").getString(0).startsWith("ADP:" + watch + ":"));
        assertNotNull(((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.iconLarge)).getDrawable());
    }

    @Test
    public void aSharedUsersPrivilegesAreChangedAndRevoked() throws Exception {
        String other = requestAccess();
        // Sets the requester's share to track and chat without modify directly on the server, so
        // the list shows two privileges.
        StandInServer.state().request(new JSONObject().put("type", "setPrivileges").put("wid", watch).put("xid", user).put("toUser", other)
                .put("privileges", new JSONObject().put("track", true).put("chat", true).put("modify", false)).put("sToken", StandInServer.state().token(user).optString("sToken")));
        loggedIn(user);
        startApp("Luka");
        DeviceSharingActivity sharing = sharingScreen();
        GenericListAdapter users = (GenericListAdapter) ((RecyclerView) sharing.findViewById(R.id.deviceUserList)).getAdapter();
        // The subtitle counts the granted privileges: track and chat make 2.
        assertEquals(sharing.getString(R.string.label__d_privileges, 2), users.getItem(0).getSubtitle());
        sharing.settingsItemActivated(users.getItem(0), users);
        // flip(2) now turns modify on.
        flip(2);
        choices().findViewById(R.id.btn_ok).performClick();
        waitFor("the new privileges", () -> StandInServer.state().watch(watch).optJSONObject("shares").optJSONObject(other).optBoolean("modify"));

        // A fresh screen loads the changed privileges before the share is revoked.
        DeviceSharingActivity again = sharingScreen();
        users = (GenericListAdapter) ((RecyclerView) again.findViewById(R.id.deviceUserList)).getAdapter();
        again.settingsItemActivated(users.getItem(0), users);
        // Cancel in the privileges dialog leads to a confirmation dialog, and OK there revokes the
        // share on the server.
        choices().findViewById(R.id.btn_cancel).performClick();
        ok();
        waitFor("the revoked share", () -> !StandInServer.state().watch(watch).optJSONObject("shares").has(other));
    }
}
