/*
 * Drives the chat page of MainActivity end to end against StandInServer: each test makes a fresh
 * account and watch, logs in through the saved preferences, starts the app and then reads back
 * what the server stored in the watch's chat, commands or account. Text, emoji, photo and voice
 * messages are sent by acting on the real views, while the system's parts (gallery, crop screen,
 * recorded file, permission answer, media decoder) are answered by the test through Robolectric
 * shadows. The user and watch fields are set by whichever setup a test runs first and are read by
 * chat() and last() afterwards, so those helpers work only after that setup.
 */
package com.weldalia.mykifamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.activities.device.OwnerInformationActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import standin.server.StandInServer;

public class ChatTest extends AppTestBase {
    /**
     * Set by a test's setup and read by the server helpers below; JUnit makes a new instance for
     * each test method, so no value carries over between tests.
     */
    private String user;
    private String watch;

    /** Logs in a new account with a new watch, starts the app and opens the chat page. */
    private MainActivity openChatOn(String template, String name, String... permissions) {
        user = newAccount();
        // The watch is a copy of the given template, so the chat the page waits for is the one
        // that template holds on the server.
        watch = StandInServer.state().newWatch(template, user).optString("id");
        loggedIn(user);
        // Granted before startApp, so the app holds them from its first check; with no permissions
        // given, nothing is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        MainActivity main = startApp(name);
        main.findViewById(R.id.mmChat).performClick();
        waitFor("the chat page", () -> !template.equals(WATCH_4G) || shown(main.findViewById(R.id.rvChat)).contains("I am at school"));
        return main;
    }

    private MainActivity openChat(String... permissions) {
        return openChatOn(WATCH_4G, "Ana", permissions);
    }

    /** The texts the view shows, one a line. */
    private static String shown(View v) {
        // A null or non-VISIBLE view adds nothing, and a hidden group hides its whole subtree;
        // only the view's own visibility is checked, not its parents'.
        if (v == null || v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        // Walks the children depth first in order; the instanceof test in the loop condition ends
        // the loop at once for a view that is neither a TextView nor a group. Example: a group
        // with TextViews "Ana" and "Hi" yields "Ana\nHi\n".
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(shown(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /** The watch's chat messages on the stand-in, as the server keeps them. */
    private JSONArray chat() {
        // Read fresh from the server on each call, so waitFor conditions see messages the app
        // posts later.
        return StandInServer.state().watch(watch).optJSONArray("chat");
    }

    private JSONObject last() {
        // Length minus one picks the newest entry; for an empty chat the index is -1, for which
        // optJSONObject yields null.
        return chat().optJSONObject(chat().length() - 1);
    }

    /** Whether a row of the conversation shows the view with this id. */
    private static boolean rowShows(MainActivity main, int id) {
        // Only rows the RecyclerView has bound as children are searched, so a message scrolled out
        // of view counts as not shown; isShown also needs every ancestor to be visible.
        ViewGroup rows = main.findViewById(R.id.rvChat);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View v = rows.getChildAt(i).findViewById(id);
            if (v != null && v.isShown()) return true;
        }
        return false;
    }

    private static View rowView(MainActivity main, int id) {
        ViewGroup rows = main.findViewById(R.id.rvChat);
        // Searches from the bottom child up, so with several matching rows the lowest one on
        // screen is returned.
        for (int i = rows.getChildCount() - 1; i >= 0; i--) {
            View v = rows.getChildAt(i).findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        return null;
    }

    private static void pass(long millis) {
        // Moves the paused main looper's clock on by the given time and runs what falls due,
        // whereas waitFor's idle only runs what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static byte[] png() throws Exception {
        // A 40 by 40 solid blue PNG made in memory, used as the gallery's picture and as a photo
        // the watch sends; PNG is lossless, so the quality of 100 does not change it.
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void conversationShowsWithUnreadBadgeAndSeenReceipts() {
        user = newAccount();
        watch = newWatch(user);
        loggedIn(user);
        MainActivity main = startApp("Ana");
        BottomNavigationView nav = main.findViewById(R.id.bottomNavigation);
        // The new watch's chat starts with two unread messages on the server, so the badge counts
        // 2 before the chat page is ever opened.
        waitFor("the unread badge", () -> nav.getBadge(R.id.mmChat) != null && nav.getBadge(R.id.mmChat).getNumber() == 2);
        assertTrue(nav.getBadge(R.id.mmChat).isVisible());

        pass(3000);  // a first start: the home page asks for the location; the chat's microphone request, made while that is open, is answered at once
        main.findViewById(R.id.mmChat).performClick();
        waitFor("the conversation", () -> shown(main.findViewById(R.id.rvChat)).contains("I am at school"));
        assertTrue(rowShows(main, R.id.messageEmo));
        // a row is reported seen when it is bound in view: the newest message, as the list opens at the bottom
        waitFor("the seen receipt", () -> "seen".equals(last().optString("dlr")));
        // One message seen leaves one unread: the badge drops from 2 to 1 only after the server
        // has marked the newest one seen.
        waitFor("the badge counting it", () -> nav.getBadge(R.id.mmChat).getNumber() == 1);
        // The oldest message keeps its "received" state, which shows that only the row bound in
        // view was reported, not the whole conversation.
        assertEquals("received", chat().optJSONObject(0).optString("dlr"));
    }

    @Test
    public void sendsText() {
        MainActivity main = openChat();
        TextView text = main.findViewById(R.id.chatMessage);
        text.setText("Come home for lunch");
        main.findViewById(R.id.chatSend).performClick();
        // The condition reads the newest server message, so it holds only once the send has
        // reached the server and is the last entry there.
        waitFor("the message on the server", () -> "Come home for lunch".equals(last().optJSONObject("data").optString("content")));
        assertEquals(user, last().optString("from"));
        assertEquals("text", last().optJSONObject("data").optString("type"));
        assertTrue(shown(main.findViewById(R.id.rvChat)).contains("Come home for lunch"));
        // A successful send also empties the input box.
        assertEquals("", text.getText().toString());
    }

    @Test
    public void emptyTextIsNotSent() {
        MainActivity main = openChat();
        // Counted after the page has loaded, so only messages this test causes can change it.
        int before = chat().length();
        ((TextView) main.findViewById(R.id.chatMessage)).setText("   ");
        main.findViewById(R.id.chatSend).performClick();
        // A second of looper time lets any send be posted; text of spaces only must leave the
        // count as it was.
        pass(1000);
        assertEquals(before, chat().length());
    }

    @Test
    public void sendsAnEmoji() {
        MainActivity main = openChat();
        main.findViewById(R.id.sendEmo).performClick();
        // Half a second of looper time lets the panel's show step run before its visibility is
        // read.
        pass(500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.emoHolder).getVisibility());
        GridView grid = main.findViewById(R.id.emoList);
        // Clicks the item at position 5 (id 5) with the view its own adapter makes; the server
        // then holds "5" as the content, so an emoji is sent as its index.
        grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
        waitFor("the emoji on the server", () -> "emoji".equals(last().optJSONObject("data").optString("type")) && user.equals(last().optString("from")));
        assertEquals("5", last().optJSONObject("data").optString("content"));
        pass(500);
        // After the send the emoji panel is hidden again.
        assertEquals(View.GONE, main.findViewById(R.id.emoHolder).getVisibility());
    }

    @Test
    public void sendsAPhoto() throws Exception {
        MainActivity main = openChat(Manifest.permission.CAMERA);
        main.findViewById(R.id.chatCam).performClick();
        // The camera button starts a chooser for a result; only its intent is needed to answer it.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // the gallery hands over a picture
        File picked = new File(main.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), png());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // the crop screen answers OK (it crops in place)
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        // An empty result intent is enough here, as the existing comment says the crop works in
        // place.
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());
        waitFor("the photo on the server", () -> "pic".equals(last().optJSONObject("data").optString("type")) && user.equals(last().optString("from")));
        String url = last().optJSONObject("data").optString("content");
        // The content stored on the server for a photo is an https URL, not the picture data.
        assertTrue(url, url.startsWith("https://"));
        waitFor("the photo in the chat", () -> rowShows(main, R.id.messagePhoto));
    }

    /** Holds the mic for the given time; the test writes the recording as the microphone would. */
    private void record(MainActivity main, long millis, byte[] sound) throws Exception {
        View mic = main.findViewById(R.id.chatMic);
        // Both touch events use the uptime clock, with ACTION_UP stamped millis after the down, as
        // a real hold would be.
        long t = SystemClock.uptimeMillis();
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Pressing shows the recording panel at once and creates the temporary file; exactly one
        // file whose name starts with tempAudioRecording must be in the folder.
        assertEquals(View.VISIBLE, main.findViewById(R.id.recordingHolder).getVisibility());
        File dir = main.determineImageStorageDirectory();
        File[] recording = dir.listFiles((d, name) -> name.startsWith("tempAudioRecording"));
        assertEquals(1, recording.length);
        // Writes the given bytes over the file the recorder created, so the app later sends what
        // the test chose.
        try (FileOutputStream out = new FileOutputStream(recording[0])) {
            out.write(sound);
        }
        // the app times the hold by the wall clock
        long end = System.currentTimeMillis() + millis;
        waitFor("the hold", () -> System.currentTimeMillis() >= end);
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void sendsAVoiceMessage() throws Exception {
        MainActivity main = openChat(Manifest.permission.RECORD_AUDIO);
        byte[] sound = new byte[2000];
        // Fills 2000 bytes with i cast to a byte: 0, 1, ... 127, then -128 at i = 128, repeating
        // every 256.
        for (int i = 0; i < sound.length; i++) sound[i] = (byte) i;
        // A 2200 ms hold is sent while tooShortIsNotSent's 1200 ms hold is refused, so the app's
        // shortest length lies between the two.
        record(main, 2200, sound);
        pass(1000);
        waitFor("the voice message on the server", () -> "audio".equals(last().optJSONObject("data").optString("type")) && user.equals(last().optString("from")));
        // The server stores the clip under a name ending in .mp3.
        assertTrue(last().optJSONObject("data").optString("content").endsWith(".mp3"));
        assertTrue(rowShows(main, R.id.audioMessageHolder));
    }

    @Test
    public void tooShortIsNotSent() throws Exception {
        MainActivity main = openChat(Manifest.permission.RECORD_AUDIO);
        int before = chat().length();
        record(main, 1200, new byte[2000]);
        pass(1000);
        // The refusal shows as a toast with the app's too-short label, and nothing reaches the
        // server.
        assertEquals(main.getString(R.string.label_Audio_recording_too_short_), ShadowToast.getTextOfLatestToast());
        assertEquals(before, chat().length());
    }

    /** Answers the app's microphone request as the system's permission dialog does. */
    private static void answerMicRequest(MainActivity main, int result) {
        // A grant is also set on the application, so later permission checks agree with the
        // answer; a denial leaves the permission as it was.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The extras use the keys the framework delivers permission names and results under, and
        // dispatch with the permission-request prefix routes them to onRequestPermissionsResult as
        // after a real dialog.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.RECORD_AUDIO})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", 670, Activity.RESULT_OK, answer);
    }

    @Test
    public void aMicReleasedBeforeItsPermissionRecordsNothing() {
        MainActivity main = openChat();
        answerMicRequest(main, PackageManager.PERMISSION_DENIED);  // the chat's own request, refused
        View mic = main.findViewById(R.id.chatMic);
        long t = SystemClock.uptimeMillis();
        // The press comes while the permission is refused, and the ACTION_CANCEL below ends the
        // touch before any grant arrives.
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // the system's dialog takes the touch
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        answerMicRequest(main, PackageManager.PERMISSION_GRANTED);
        // The grant arrives after the touch has ended, so no recording may start: the panel stays
        // hidden.
        assertEquals(View.GONE, main.findViewById(R.id.recordingHolder).getVisibility());
    }

    @Test
    public void playsAudioAndViewsAPhotoFromTheWatch() throws Exception {
        user = newAccount();
        watch = newWatch(user);
        // Both messages are put on the server before the app starts, so they are in the
        // conversation the first load fetches; their data is sent Base64 encoded.
        StandInServer.state().chatFromWatch(watch, "pic", Base64.getEncoder().encodeToString(png()));
        // Only the last path segment of this content is used below, to find the copy the app keeps
        // locally.
        String audio = StandInServer.state().chatFromWatch(watch, "audio", Base64.getEncoder().encodeToString(new byte[3000])).getJSONObject("data").getString("content");
        loggedIn(user);
        MainActivity main = startApp("Ana");
        // the host's media decoder: the clip lasts 4 s
        String local = new File(main.determineImageStorageDirectory(), new File(audio).getName()).getPath();
        // ShadowMediaPlayer plays only sources it has info for: this one gets a 4000 ms duration
        // and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(4000, 0));
        main.findViewById(R.id.mmChat).performClick();

        // The click listener is awaited as well as the view, since the test must open the photo,
        // not just see it.
        waitFor("the photo", () -> rowView(main, R.id.messagePhoto) != null && rowView(main, R.id.messagePhoto).hasOnClickListeners());
        rowView(main, R.id.messagePhoto).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());

        // the photo, once shown, pushes the voice message below: the user scrolls down to it
        androidx.recyclerview.widget.RecyclerView rows = main.findViewById(R.id.rvChat);
        // Scrolls to the last adapter position, so the audio row becomes a bound child that
        // rowView can find.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        waitFor("the audio", () -> rowView(main, R.id.messageAudio) != null);
        rowView(main, R.id.messageAudio).performClick();
        // After a second of looper time the play button shows its pause drawable, which means the
        // clip is playing; getCreatedFromResId gives the resource the drawable came from.
        pass(1000);
        ImageView button = (ImageView) rowView(main, R.id.messageAudio);
        assertEquals(R.drawable.audio_message_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void callsTheWatchsSim() {
        MainActivity main = openChat(Manifest.permission.CALL_PHONE);
        main.findViewById(R.id.btnVoiceCall).performClick();
        // With CALL_PHONE granted the app places the call directly with ACTION_CALL, carrying the
        // watch's number as a tel: URI.
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:38640555101", call.getDataString());
    }

    @Test
    public void withoutANumberAsksForIt() {
        // For a watch copied from this template, the call button opens OwnerInformationActivity
        // with "phone" as the field to focus, as the assertions check.
        MainActivity main = openChatOn("8910012345", "MyKi Touch", Manifest.permission.CALL_PHONE);
        main.findViewById(R.id.btnVoiceCall).performClick();
        Intent owner = shadowOf(main).getNextStartedActivity();
        assertEquals(OwnerInformationActivity.class.getName(), owner.getComponent().getClassName());
        assertEquals("phone", owner.getStringExtra("focus"));
    }

    @Test
    public void asksTheWatchToCallMe() {
        MainActivity main = openChat();
        // The call-me button is not visible at once, so the test waits for it instead of clicking
        // straight away.
        waitFor("the call-me button", () -> main.findViewById(R.id.btnVoiceCallMe).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.btnVoiceCallMe).performClick();
        // commands is the watch's list on the server; the first entry is the request this click
        // sent.
        waitFor("the command on the watch", () -> StandInServer.state().watch(watch).optJSONArray("commands").length() > 0);
        JSONObject cmd = StandInServer.state().watch(watch).optJSONArray("commands").optJSONObject(0);
        assertEquals("calLme", cmd.optString("type"));
        // The number sent is the account's phone, which newAccount sets.
        assertEquals(StandInServer.state().account(user).optString("phone"), cmd.optString("msisdn"));
        // After the command the app shows a wait dialog with the calling label; shown() reads the
        // text from the dialog's whole view tree.
        waitFor("the wait dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shown(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getString(R.string.label_Device_calling_wait)));
    }
}
