/*
 * Robolectric tests of video calls between the phone and a watch, run against StandInServer's
 * state and simulated FCM pushes. Each test starts logged in with one watch. Outgoing calls begin
 * in callFromChatTab, incoming ones in ringing, and push hands the watch's notifications to
 * FCMMessagingService. callScreen catches the AUTOHANDLE intent from the connecting screen and
 * builds VideoCallActivity from it, keeping that intent in callIntent so ended can return the call
 * screen's result code to the connecting screen. lastCall reads the newest entry of the watch's
 * calls log once StandInServer has cleared the open call.
 */
package com.weldalia.mykifamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.activities.VideoCallConnectingActivity;
import com.weldalia.mykifamily.firebase.FCMMessagingService;
import com.weldalia.mykifamily.videocall.VideoCallActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import standin.server.StandInServer;

/** Video calls: from the chat tab or a push, through the connecting screen to the call over wss. */
public class VideoCallTest extends AppTestBase {
    /**
     * user and id are the account and the watch created in loggedInWithAWatch; every helper and
     * push refers to this one watch.
     */
    private String user, id;
    private MainActivity main;
    /**
     * Set by callScreen and read again by ended, which must pass this same intent to receiveResult
     * so the result is matched to the request that started the call screen.
     */
    private Intent callIntent;

    @Before
    public void loggedInWithAWatch() {
        // Camera and microphone are granted before the app starts, so the call screens find both
        // permissions already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        user = newAccount();
        id = newWatch(user);
        loggedIn(user);
        main = startApp("Ana");
    }

    @Test
    public void callsTheWatchFromTheChatTabAndTalksUntilHangingUp() throws Exception {
        VideoCallConnectingActivity connecting = callFromChatTab();
        // The call the app opened on StandInServer supplies the uri and turn data that the watch's
        // acceptance push echoes back.
        JSONObject call = StandInServer.state().watch(id).getJSONObject("call");
        assertEquals(user, call.getString("user"));
        // caller_voipToken is this phone's own fcmUUID, so the acceptance answers this device's
        // call; aCallAnsweredOnAnotherDeviceStopsRinging sends a different token instead.
        push("videoCallAccepted", new JSONObject().put("caller_voipToken", Preferences.getString(main, "fcmUUID", ""))
                .put("from", user).put("uri", call.getString("uri")), call.getString("turn"));
        VideoCallActivity video = callScreen(connecting, call.getString("uri"));
        waitFor("the answer of the watch", () -> answered(video));

        // The call screen comes up on the speaker; spk turns the speaker off and mic mutes the
        // microphone.
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        video.findViewById(R.id.spk).performClick();
        assertFalse(audio.isSpeakerphoneOn());
        video.findViewById(R.id.mic).performClick();
        assertTrue(audio.isMicrophoneMute());

        // Hanging up from the phone logs a voipOut call with a positive duration, and the call
        // screen ends with result code 16740, whereas a hang-up by the watch gives 16730.
        video.findViewById(R.id.hup).performClick();
        JSONObject logged = lastCall();
        assertEquals("voipOut", logged.getString("type"));
        assertTrue(logged.getInt("duration") > 0);
        ended(connecting, video, 16740);
        // Only the start of the label is compared, since the duration filled into it depends on
        // how long the call lasted.
        assertTrue(status(connecting).startsWith(connecting.getString(R.string.label_Call_ended_duration__, "")));
    }

    @Test
    public void abortsTheCallWhileItRings() throws Exception {
        VideoCallConnectingActivity connecting = callFromChatTab();
        // While an outgoing call rings, buttonCall1 cancels it; on an incoming call the same
        // button accepts.
        connecting.findViewById(R.id.buttonCall1).performClick();
        waitFor("the call cancelled", () -> connecting.getString(R.string.label_Call_cancelled).equals(status(connecting)));
        assertFalse(StandInServer.state().watch(id).has("call"));
        // A call cancelled before it is answered is still logged, with a duration of 0.
        assertEquals(0, lastCall().getInt("duration"));
    }

    @Test
    public void theWatchDeclinesTheCall() throws Exception {
        VideoCallConnectingActivity connecting = callFromChatTab();
        // The rejection push carries neither a message nor turn data.
        push("videoCallRejected", null, null);
        assertEquals(connecting.getString(R.string.label_declined_the_call), status(connecting));
    }

    @Test
    public void acceptsACallFromTheWatchAndTalksUntilTheWatchHangsUp() throws Exception {
        VideoCallConnectingActivity connecting = ringing();
        connecting.findViewById(R.id.buttonCall1).performClick();
        VideoCallActivity video = callScreen(connecting, StandInServer.state().watch(id).getJSONObject("call").getString("uri"));
        assertFalse(shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());  // accepted before the ring's vibration began
        waitFor("the call connected", () -> answered(video));
        // StandInServer ends the call as the watch would, so the call screen has to close by
        // itself.
        StandInServer.state().hangUp(id);
        waitForAsTimePasses("the call screen closed", video::isFinishing);  // the hang-up's 500 ms grace step may finish it
        assertEquals("voipIn", lastCall().getString("type"));
        ended(connecting, video, 16730);
    }

    @Test
    public void rejectsACallFromTheWatch() throws Exception {
        VideoCallConnectingActivity connecting = ringing();
        // buttonCall2, which ringing checks is visible, declines the incoming call.
        connecting.findViewById(R.id.buttonCall2).performClick();
        waitFor("the call declined", () -> connecting.getString(R.string.label_Call_declined).equals(status(connecting)));
        assertFalse(StandInServer.state().watch(id).has("call"));
        assertEquals("voipIn", lastCall().getString("type"));
    }

    @Test
    public void aCallTheWatchEndedCantBeAccepted() throws Exception {
        VideoCallConnectingActivity connecting = ringing();
        // The watch hangs up before the phone accepts, so accepting reports the failed-call label
        // with "No valid video session!" instead of opening the call screen.
        StandInServer.state().hangUp(id);
        connecting.findViewById(R.id.buttonCall1).performClick();
        String failed = connecting.getString(R.string.label_Video_call_failed__s, "No valid video session!");
        waitFor("the call failed", () -> failed.equals(status(connecting)));
    }

    @Test
    public void stopsRingingAfterAMinute() throws Exception {
        main.findViewById(R.id.mmChat).performClick(); // the home page's refreshes stay out of the minute
        VideoCallConnectingActivity connecting = ringing();
        // The ring lasts exactly a minute: the screen is still open at 59 s and finishes after one
        // more second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(connecting.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(connecting.isFinishing());
    }

    @Test
    public void aCallAnsweredOnAnotherDeviceStopsRinging() throws Exception {
        VideoCallConnectingActivity connecting = ringing();
        JSONObject call = StandInServer.state().watch(id).getJSONObject("call");
        // A different caller_voipToken from another account marks the call as answered elsewhere,
        // so this phone stops ringing and hides its accept button.
        push("videoCallAccepted", new JSONObject().put("caller_voipToken", "another-phone").put("from", newAccount())
                .put("uri", call.getString("uri")), call.getString("turn"));
        assertEquals(connecting.getString(R.string.label_Call_was_answered_on_another_device), status(connecting));
        assertEquals(View.GONE, connecting.findViewById(R.id.buttonCall1).getVisibility());
    }

    /** The chat tab's video button, followed to the connecting screen, which rings the watch. */
    private VideoCallConnectingActivity callFromChatTab() {
        main.findViewById(R.id.mmChat).performClick();
        // The button is looked up once, right after the tab switch; the wait below then polls only
        // whether it is shown.
        View button = main.findViewById(R.id.btnVideoCall);
        waitFor("the video call button", () -> button != null && button.isShown());
        button.performClick();
        waitFor("the connecting screen", () -> startedBy(main) != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoCallConnectingActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records started activities without launching them, so the connecting screen
        // is built by hand from the recorded intent.
        VideoCallConnectingActivity connecting = Robolectric.buildActivity(VideoCallConnectingActivity.class, intent).setup().get();
        waitFor("the watch ringing", () -> connecting.getString(R.string.label_Ringing_).equals(status(connecting)));
        return connecting;
    }

    /** The watch calls: the stand-in opens the call and FCM delivers the push; the app starts the connecting screen. */
    private VideoCallConnectingActivity ringing() throws Exception {
        StandInServer.state().callFromWatch(id);
        push("videoCall", null, null);
        // The connecting screen is started outside main, so its intent is taken from the
        // application's record of started activities.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoCallConnectingActivity.class.getName(), intent.getComponent().getClassName());
        VideoCallConnectingActivity connecting = Robolectric.buildActivity(VideoCallConnectingActivity.class, intent).setup().get();
        assertEquals("Ana", ((TextView) connecting.findViewById(R.id.deviceName)).getText().toString());
        assertEquals(View.VISIBLE, connecting.findViewById(R.id.buttonCall2).getVisibility());
        return connecting;
    }

    /** Delivers a data message to the app as FCM does. */
    private void push(String type, JSONObject message, String turn) {
        // watchNick and notification_id are fixed. message and turn are added only when given,
        // because the ring and rejection pushes send neither.
        Map<String, String> data = new HashMap<>();
        data.put("notifType", type);
        data.put("watchID", id);
        data.put("watchNick", "Ana");
        data.put("notification_id", "77");
        if (message != null) data.put("message", message.toString());
        if (turn != null) data.put("turn", turn);
        // A new service is built and created for each push, and onMessageReceived is called
        // directly instead of going through FCM.
        FCMMessagingService fcm = Robolectric.buildService(FCMMessagingService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage.Builder(id + "@fcm.example").setData(data).build());
        // Idling the main looper runs the work the service posted, such as status updates, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Follows the connecting screen to the call screen (AUTOHANDLE with the call's wss uri). */
    private VideoCallActivity callScreen(VideoCallConnectingActivity connecting, String uri) {
        // Time is moved on 500 ms first, so delayed work posted by the connecting screen runs
        // before polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor("the call screen", () -> {
            Intent next = shadowOf(connecting).getNextStartedActivity();
            // Other started intents are skipped. Only an AUTOHANDLE intent is kept, and once found
            // it stays in callIntent for the remaining polls.
            if (next != null && "com.weldalia.mykifamily.videocall.AUTOHANDLE".equals(next.getAction())) callIntent = next;
            return callIntent != null;
        });
        Intent intent = callIntent;
        assertEquals(uri, intent.getDataString());
        assertEquals(VideoCallActivity.class.getName(),
                main.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(VideoCallActivity.class, new Intent(intent).setClass(main, VideoCallActivity.class)).setup().get();
    }

    private static boolean answered(VideoCallActivity video) {
        // The call counts as answered once the connecting text is hidden.
        return video.findViewById(R.id.connectingText).getVisibility() == View.GONE;
    }

    /** The call screen's result handed back to the connecting screen. */
    private void ended(VideoCallConnectingActivity connecting, VideoCallActivity video, int code) {
        waitForAsTimePasses("the call screen closed", video::isFinishing);  // the hang-up's 500 ms grace step may finish it
        // The result code is checked on the finished call screen and then delivered as the
        // connecting screen's activity result, which updates its status label.
        assertEquals(code, shadowOf(video).getResultCode());
        shadowOf(connecting).receiveResult(callIntent, code, shadowOf(video).getResultIntent());
    }

    private JSONObject lastCall() throws Exception {
        // calls keeps each finished call; the data of the last entry holds its type and duration.
        waitFor("the call ended on the stand-in", () -> !StandInServer.state().watch(id).has("call"));
        JSONArray calls = StandInServer.state().watch(id).getJSONArray("calls");
        return calls.getJSONObject(calls.length() - 1).getJSONObject("data");
    }

    private static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.callStatus)).getText().toString();
    }
}
