package com.weldalia.mykifamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.activities.device.ContactEditActivity;
import com.weldalia.mykifamily.activities.device.ContactEditActivity_CWA;
import com.weldalia.mykifamily.activities.device.ContactListActivity;
import com.weldalia.mykifamily.activities.device.ContactListActivity_CWA;
import com.weldalia.mykifamily.adapters.GenericListAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.server.StandInServer;

public class ContactsTest extends AppTestBase {
    /** The known watch with a phone book (Grandma SOS/Family, Tom/Friends) and a friend request from Maja. */
    static final String WATCH_WITH_CONTACTS = "868033050099887";

    String user, watch;

    private <T extends Activity> T open(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private <T extends Activity> T contactsScreen(Class<T> type) {
        return contactsScreen(type, WATCH_WITH_CONTACTS, "Luka", "actionShowDeviceContacts");
    }

    private <T extends Activity> T contactsScreen(Class<T> type, String template, String name, String action) {
        user = newAccount();
        watch = StandInServer.state().newWatch(template, user).optString("id");
        loggedIn(user);
        MainActivity main = startApp(name);
        main.startThisActivity(action);
        T screen = open(main, type);
        waitFor("the contacts", () -> screen.findViewById(R.id.contactHoldersHolder).getVisibility() == View.VISIBLE);
        return screen;
    }

    private static String titles(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        GenericListAdapter adapter = (GenericListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) out.append(adapter.getItem(i).getTitle()).append(';');
        return out.toString();
    }

    /** Lays the list out, so its rows exist. */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list;
    }

    @Test
    public void contactsShowInTheirSections() {
        Activity screen = contactsScreen(ContactListActivity.class);
        assertEquals("Maja;", titles(screen.findViewById(R.id.contactRequests)));
        assertEquals("Grandma;", titles(screen.findViewById(R.id.sosContacts)));
        assertEquals("Dad;", titles(screen.findViewById(R.id.contactsFamily)));
        assertEquals("Tom;", titles(screen.findViewById(R.id.contactsFriends)));
    }

    private JSONObject contacts() {
        return StandInServer.state().watch(watch).optJSONObject("phonebook").optJSONObject("contacts");
    }

    private static void ok() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void aContactIsAddedAndEdited() {
        ContactListActivity list = contactsScreen(ContactListActivity.class);
        list.findViewById(R.id.mainHeader).findViewById(R.id.ivAddDevice).performClick();
        ContactEditActivity edit = open(list, ContactEditActivity.class);
        ((EditText) edit.findViewById(R.id.contactName)).setText("Aunt Eva");
        ((EditText) edit.findViewById(R.id.contactPhone)).setText("38640777009");
        edit.findViewById(R.id.lsSOS).performClick();
        edit.findViewById(R.id.btnSaveContact).performClick();
        waitFor("the saved contact", edit::isFinishing);
        JSONObject eva = null;
        for (java.util.Iterator<String> it = contacts().keys(); it.hasNext(); ) {
            JSONObject c = contacts().optJSONObject(it.next());
            if ("Aunt Eva".equals(c.optString("name"))) eva = c;
        }
        assertEquals("38640777009", eva.optString("msisdn"));
        assertEquals("Family", eva.optString("group"));
        assertTrue(eva.optBoolean("sos"));

        edit = Robolectric.buildActivity(ContactEditActivity.class, new Intent().setAction("actionEditContact")
                .putExtra("deviceID", watch).putExtra("contactID", "2")).setup().get();
        assertEquals("Tom", ((EditText) edit.findViewById(R.id.contactName)).getText().toString());
        ((EditText) edit.findViewById(R.id.contactName)).setText("Tom B.");
        edit.findViewById(R.id.btnSaveContact).performClick();
        ContactEditActivity saving = edit;
        waitFor("the edited contact", saving::isFinishing);
        assertEquals("Tom B.", contacts().optJSONObject("2").optString("name"));
    }

    @Test
    public void aContactNeedsANameAndAPhone() {
        ContactListActivity list = contactsScreen(ContactListActivity.class);
        list.findViewById(R.id.mainHeader).findViewById(R.id.ivAddDevice).performClick();
        ContactEditActivity edit = open(list, ContactEditActivity.class);
        edit.findViewById(R.id.btnSaveContact).performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.tvNoName).getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.tvNoPhone).getVisibility());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void aDeletedContactCanBeRestoredAndTheOwnContactStays() {
        ContactListActivity list = contactsScreen(ContactListActivity.class);
        RecyclerView family = list.findViewById(R.id.contactsFamily), friends = list.findViewById(R.id.contactsFriends);
        ((GenericListAdapter) family.getAdapter()).deleteItemUndoable(0);
        assertEquals("Dad;", titles(family));

        ((GenericListAdapter) friends.getAdapter()).deleteItemUndoable(0);
        assertEquals("", titles(friends));
        waitFor("the snackbar", () -> list.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        list.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor("the snackbar to go", () -> list.findViewById(com.google.android.material.R.id.snackbar_action) == null);
        assertEquals("Tom;", titles(friends));
        assertTrue(contacts().has("2"));

        ((GenericListAdapter) friends.getAdapter()).deleteItemUndoable(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("the deletion", () -> !contacts().has("2"));
        assertTrue(contacts().has("666"));
    }

    @Test
    public void friendRequestsAreApprovedOrRejected() {
        ContactListActivity list = contactsScreen(ContactListActivity.class);
        RecyclerView requests = laidOut(list.findViewById(R.id.contactRequests));
        requests.getChildAt(0).findViewById(R.id.approve).performClick();
        ok();
        waitFor("the approved friend", () -> contacts().has("maja.parent@example.com"));
        assertEquals("Friends", contacts().optJSONObject("maja.parent@example.com").optString("group"));

        list = contactsScreen(ContactListActivity.class);
        requests = laidOut(list.findViewById(R.id.contactRequests));
        requests.getChildAt(0).findViewById(R.id.reject).performClick();
        ok();
        waitFor("the rejected request", () -> StandInServer.state().watch(watch).optJSONObject("phonebook").optJSONObject("approveList").length() == 0);
        assertFalse(contacts().has("maja.parent@example.com"));
    }

    @Test
    public void aTouchWatchKeepsSosNumbersPhonebookAndWhitelist() {
        ContactListActivity_CWA list = contactsScreen(ContactListActivity_CWA.class, "8910012345", "MyKi Touch", "actionShowDeviceContactsCWA");
        waitFor("the second SOS slot", () -> contacts().has("667"));
        RecyclerView phonebook = list.findViewById(R.id.contactsPhonebook);
        GenericListAdapter rows = (GenericListAdapter) phonebook.getAdapter();
        list.settingsItemActivated(rows.getItem(rows.getItemCount() - 1), rows);
        ContactEditActivity_CWA edit = open(list, ContactEditActivity_CWA.class);
        ((EditText) edit.findViewById(R.id.contactName)).setText("Grandpa");
        ((EditText) edit.findViewById(R.id.contactPhone)).setText("38640777010");
        edit.findViewById(R.id.btnSaveContact).performClick();
        waitFor("the phone book contact", () -> contacts().toString().contains("38640777010"));

        EditText slot = laidOut(list.findViewById(R.id.contactsWhitelist)).getChildAt(0).findViewById(R.id.editable);
        slot.setText("38640777011");
        slot.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the whitelist", () -> StandInServer.state().watch(watch).optJSONObject("phonebook").optJSONArray("whitelist") != null
                && StandInServer.state().watch(watch).optJSONObject("phonebook").optJSONArray("whitelist").toString().contains("38640777011"));
    }
}
