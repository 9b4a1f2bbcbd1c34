/*
 * Robolectric tests of push handling. Each test calls FCMMessagingService's onMessageReceived or
 * onNewToken directly, reads the notifications it posts from the shadow NotificationManager, and
 * replays their intents into a running MainActivity or a newly built one. The fields user, watch
 * and app are set by start(), and app is reassigned to the cold-started activity, so closeApp
 * tears down the live one. Server-side effects, such as registered FCM tokens, are read back from
 * StandInServer's state.
 */
package com.weldalia.mykifamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.activities.account.AppSettingsActivity;
import com.weldalia.mykifamily.activities.device.DeviceSettingsActivity;
import com.weldalia.mykifamily.firebase.FCMMessagingService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.server.StandInServer;

public class PushTest extends AppTestBase {
    /**
     * The account made by start(), which owns watch.
     */
    private String user;
    /**
     * Id of the watch start() creates, shown as Ana.
     */
    private String watch;

    /**
     * Controller of the current MainActivity, or null when a test never starts the app.
     */
    private ActivityController<MainActivity> app;

    /** The next test starts a new app: its fragments' statics are reset as they close, and its answers on their way are dropped. */
    @After
    @Override
    public void closeApp() throws Exception {
        // Pausing, stopping and destroying runs the activity's own teardown before the base class
        // cleans up.
        if (app != null) app.pause().stop().destroy();
        super.closeApp();
    }

    /** Starts the app logged in, keeping its controller: FCM's taps reach the running activity as new intents. */
    private ActivityController<MainActivity> start() {
        user = newAccount();
        watch = newWatch(user);
        loggedIn(user);
        // setup creates, starts and resumes the activity; Ana's name in the header is taken as the
        // sign that the home screen has loaded.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        TextView name = app.get().findViewById(R.id.mainHeader).findViewById(R.id.deviceName);
        waitFor("the home screen", () -> "Ana".contentEquals(name.getText()));
        return app;
    }

    /** FCM delivers a data message to the app's messaging service. */
    private static void push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments go in key and value pairs: an odd count throws ArrayIndexOutOfBoundsException,
        // and a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        // A new service instance is set up for every message, and each message has only a data
        // payload.
        Robolectric.setupService(FCMMessagingService.class).onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());
    }

    private static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks the notification up by the id the message's notification_id asked for.
        return shadowOf(nm).getNotification(id);
    }

    private static String title(int id) {
        // String.valueOf turns a missing title into the text "null", which then fails the equality
        // check.
        return String.valueOf(notification(id).extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** The user taps the notification: its intent reaches the running MainActivity. */
    private static void tap(ActivityController<MainActivity> app, int id) {
        // Takes the intent saved in the notification's content PendingIntent and delivers it
        // through newIntent, as a tap on the running app would.
        Intent intent = shadowOf(notification(id).contentIntent).getSavedIntent();
        app.newIntent(intent);
        // The condition is already true, so this is a single pass of waitFor rather than a wait
        // for some state.
        waitFor("the tap handled", () -> true);
    }

    @Test
    public void pushMessagesShowAndTapsRoute() {
        // This local app hides the field of the same name; start() has already stored the
        // controller in the field.
        ActivityController<MainActivity> app = start();
        MainActivity main = app.get();
        // the watch's two unread messages, then one more
        waitFor("the unread count", () -> Preferences.getDeviceUnreadMessages(main, watch) == 2);
        push("notifType", "chat", "watchID", watch, "watchNick", "Ana", "type", "text", "notification_id", "101");
        assertEquals("Ana sent you a new chat message", title(101));
        assertEquals(3, Preferences.getDeviceUnreadMessages(main, watch));
        push("notifType", "sosAction", "watchID", watch, "watchNick", "Ana", "notification_id", "102");
        assertEquals(main.getString(R.string.label_SOS_Button_Pressed_), title(102));
        push("notifType", "deviceRebooting", "watchID", watch, "watchNick", "Ana", "reason", "powerButtonHeld", "notification_id", "103");
        assertEquals("Ana is rebooting", title(103));
        push("notifType", "privilegesGranted", "watchID", watch, "description", "Access granted", "body", "You can track Ana", "notification_id", "104");
        assertEquals("Access granted", title(104));
        push("notifType", "make_friend", "watchID", watch, "watch2ID", watch, "description", "New friend", "body", "Ana made a friend", "notification_id", "105");
        assertEquals("New friend", title(105));
        push("notifType", "lowBattery", "watchID", watch, "description", "Battery low", "body", "Ana has 5% battery", "notification_id", "106");
        // For lowBattery the body text is checked rather than the title.
        assertEquals("Ana has 5% battery", String.valueOf(notification(106).extras.getCharSequence(Notification.EXTRA_TEXT)));

        tap(app, 101);
        BottomNavigationView nav = main.findViewById(R.id.bottomNavigation);
        // Tapping the chat notification selects the chat tab of the bottom navigation.
        waitFor("the chat page", () -> nav.getSelectedItemId() == R.id.mmChat);
        tap(app, 105);
        // Other activities may have been started earlier; the loop skips their intents until it
        // reaches one for DeviceSettingsActivity.
        Intent friends = shadowOf(main).getNextStartedActivity();
        while (friends != null && !DeviceSettingsActivity.class.getName().equals(friends.getComponent().getClassName()))
            friends = shadowOf(main).getNextStartedActivity();
        // The friend notification opens device settings on the contacts section of the same watch.
        assertEquals("actionShowDeviceContacts", friends.getStringExtra("cmdShowSpecificSetting"));
        assertEquals(watch, friends.getStringExtra("deviceID"));

        // the app closed, a new watch's chat notification is tapped: the app starts on that watch's chat
        String luka = StandInServer.state().newWatch("868033050099887", user).optString("id");
        // The running activity is destroyed before the push, so the notification's intent has to
        // start a new one.
        app.pause().stop().destroy();
        push("notifType", "chat", "watchID", luka, "watchNick", "Luka", "type", "text", "notification_id", "107");
        // Assigning to this.app lets closeApp destroy this new activity rather than the one
        // already destroyed.
        MainActivity cold = (this.app = Robolectric.buildActivity(MainActivity.class, shadowOf(notification(107).contentIntent).getSavedIntent()).setup()).get();
        waitFor("Luka's chat", () -> "Luka".contentEquals(((TextView) cold.findViewById(R.id.mainHeader).findViewById(R.id.deviceName)).getText())
                && ((BottomNavigationView) cold.findViewById(R.id.bottomNavigation)).getSelectedItemId() == R.id.mmChat);
    }

    @Test
    public void eachCallNotificationAcceptsItsOwnWatchsCall() {
        // the app isn't running and may not draw over others: the calls are offered as notifications
        loggedIn(newAccount());
        // Two video calls come from different watches. The second notification's accept action
        // must carry its own watch id and accept set to true.
        push("notifType", "videoCall", "watchID", "9020011111", "watchNick", "Ana", "notification_id", "201");
        push("notifType", "videoCall", "watchID", "9020022222", "watchNick", "Luka", "notification_id", "202");
        Intent accept = shadowOf(notification(202).actions[0].actionIntent).getSavedIntent();
        assertTrue(accept.getBooleanExtra("accept", false));
        assertEquals("9020022222", accept.getStringExtra("com.weldalia.mykifamily.videocall.DEVICE_ID"));
    }

    @Test
    public void tokenRegisteredOnNewTokenAndUnregisteredOnLogout() {
        MainActivity main = start().get();
        // The token is named after the account so that the server entry can be matched to this
        // test.
        Robolectric.setupService(FCMMessagingService.class).onNewToken("token-" + user);
        waitFor("the registration", () -> StandInServer.state().account(user).optJSONArray("fcm").length() == 1);
        JSONArray fcm = StandInServer.state().account(user).optJSONArray("fcm");
        assertEquals("token-" + user, fcm.optJSONObject(0).optString("token"));
        assertEquals("google", fcm.optJSONObject(0).optString("vendor"));
        // The registration sends the fcmUUID preference as its uuid.
        assertEquals(Preferences.getString(main, "fcmUUID", ""), fcm.optJSONObject(0).optString("uuid"));

        // log out from the app settings
        main.findViewById(R.id.ivSettings).performClick();
        // The settings icon starts AppSettingsActivity for a result, and the test builds that
        // activity from the same intent.
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ViewGroup row = (ViewGroup) ((ViewGroup) settings.findViewById(R.id.logOutSettingsList)).getChildAt(0);
        // Some rows carry their click handler on a clickHolder child; when there is none, the row
        // itself is clicked.
        View click = row.findViewById(R.id.clickHolder);
        (click != null ? click : row).performClick();
        // Confirming the logout dialog makes the app remove the token, which leaves the account's
        // fcm list empty.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        waitFor("the unregistration", () -> StandInServer.state().account(user).optJSONArray("fcm").length() == 0);
    }
}
