/*
 * Runs a full-screen video call that starts only from an intent with the AUTOHANDLE action and a
 * wss URI. onCreate checks the intent, builds the call screen and the vcall object from two
 * SurfaceViewRenderers, adds ICE servers taken from extras, applies the mic and speaker settings
 * and opens the signalling WebSocket. The "type" of each incoming text message decides the next
 * step: this side places the call, answers an OFFER, ends on SVRHUP, or passes the JSON to
 * exampleChan for the call library. Ending paths that set a result use codes 16730 to 16760, with
 * an Intent holding startTime and endTime.
 */
package com.weldalia.mykifamily.videocall;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldalia.libvcall.vcall;
import com.weldalia.libvcall.vcallFactory;
import com.weldalia.libvcall.vcallStateTracker;
import com.weldalia.libvcall.vcallStates;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

public class VideoCallActivity extends BaseActivity implements vcallStateTracker {

    /**
     * Created in onConnected and shared by the OFFER, SVRNEWP and default message branches; it
     * stays null until the socket has opened.
     */
    private exampleChan chan;
    SurfaceViewRenderer remoteVideoView;
    SurfaceViewRenderer localVideoView;
    ImageView btnEndCall;
    Intent resultIntent;
    public vcall vCall;
    private WebSocket mWebSocketClient;
    /**
     * Reset to true when connecting and set false when the server reports one participant, so the
     * peer that joins second places the call.
     */
    private boolean weAreCalling = true;
    private AudioManager mAudioManager;

    /**
     * Cleared on ICEDISC and set again on ICECOMPL; the delayed check in vcallStateChanged hangs
     * up only if it is still false.
     */
    private boolean iceOK = true;
    /**
     * Stays 0 until the call state becomes ACTIVE, so a call that never connects reports startTime
     * 0.
     */
    private long startTime;
    private boolean micMuted = false;
    private boolean speakerEnabled = true;

    /**
     * Filled from theme attributes in onCreate; their data field is used as the colour filter on
     * the speaker icon.
     */
    private final TypedValue buttonNormalTint = new TypedValue();
    private final TypedValue buttonActivatedTint = new TypedValue();

    /**
     * Set on the first pass through hangup_end, so its opening setResult runs once across the
     * delayed second pass.
     */
    private boolean result_set = false;


    /**
     * Builds a fresh Intent on every call, stamps endTime with the current clock, and keeps it in
     * resultIntent as well as returning it.
     */
    private Intent setEndTime() {
        resultIntent = new Intent();
        resultIntent.putExtra("startTime", startTime);
        resultIntent.putExtra("endTime", System.currentTimeMillis());
        return resultIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.logData("Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);

        Intent handleIntent = getIntent();

        // The check returns at once, because finish() only takes effect after onCreate returns.
        if (null == handleIntent || !"com.weldalia.mykifamily.videocall.AUTOHANDLE".equals(handleIntent.getAction())) {
            Utils.logData("bad action in intent");
            setEndTime();
            // Code 16750 marks an intent with the wrong action or no intent; 16760 below marks a
            // URI whose scheme is not wss.
            setResult(16750, setEndTime());
            finish();
            return;
        }

        if (handleIntent != null && handleIntent.getData() != null) {

            Uri uriData = handleIntent.getData();
            if (uriData == null || !"wss".equals(uriData.getScheme())) {
                Utils.logData("bad uri in intent:" + uriData);
                setResult(16760, setEndTime());
                finish();
            } else {
                Utils.logData("uri:" + uriData);

                // A DEVICE_ID extra is accepted only when Utils.checkDeviceList passes; this
                // denial finishes without setting a result code.
                if (handleIntent.hasExtra("com.weldalia.mykifamily.videocall.DEVICE_ID") && !Utils.checkDeviceList(getApplicationContext())) {
                    Utils.logData("A device called with video but it's unknown to me. Denying...");
                    finish();
                    return;
                }

                // Supplies the name and optional picture shown in the call header.
                GenericMyKiDevice theDevice = Utils.getDevice(handleIntent.getStringExtra("com.weldalia.mykifamily.videocall.DEVICE_ID"));
                // Window features must be requested before setContentView adds content, otherwise
                // Android throws.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


                // setShowWhenLocked exists from API 27; older versions get the same effect from
                // the turn-screen-on and show-when-locked window flags.
                if (Build.VERSION.SDK_INT >= 27) {
                    this.setShowWhenLocked(true);
                } else {
                    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                }

                setContentView(R.layout.activity_videocall);
                goFullScreen();


                getTheme().resolveAttribute(R.attr.callButtonBackgroundColour, buttonNormalTint, true);
                getTheme().resolveAttribute(R.attr.callButtonToggledColour, buttonActivatedTint, true);

                btnEndCall = findViewById(R.id.hup);

                remoteVideoView = findViewById(R.id.remote_gl_surface_view);
                remoteVideoView.setMirror(true);

                localVideoView = findViewById(R.id.local_gl_surface_view);
                localVideoView.setMirror(false);

                mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                // The first-frame callback is wrapped in runOnUiThread because it hides the
                // connecting text, and view changes must run on the UI thread.
                vCall = vcallFactory.Create(this, localVideoView, remoteVideoView, () -> runOnUiThread(() -> {
                    Utils.logData("First frame is here!!!");
                    findViewById(R.id.connectingText).setVisibility(View.GONE);
                }));

                if (handleIntent.hasExtra("com.weldalia.mykifamily.videocall.ICELIST")) {
                    String[] iceSvrs = handleIntent.getStringArrayExtra("com.weldalia.mykifamily.videocall.ICELIST");
                    if (null != iceSvrs && iceSvrs.length > 0) {
                        // Parsed servers are added straight into the list returned by
                        // vCall.getIceServersList.
                        List<PeerConnection.IceServer> myiceServers = vCall.getIceServersList();
                        for (String istr : iceSvrs) {
                            Uri iceTUri = Uri.parse(istr);

                            String[] iceTUpair = (null == iceTUri.getUserInfo()) ? new String[0] : iceTUri.getUserInfo().split(":", 2);
                            String iceTUNP = new StringBuilder().append(iceTUri.getScheme()).append(":")
                                    .append(iceTUri.getHost())
                                    .append((iceTUri.getPort() == -1) ? "" : ":" + iceTUri.getPort()).toString();

                            if (iceTUpair.length == 2) {
                                Utils.logData("Adding ice server:" + iceTUNP + " u:" + iceTUpair[0]);
                                myiceServers.add(new PeerConnection.IceServer(iceTUNP, iceTUpair[0], iceTUpair[1]));
                            }
                        }
                    }
                }


                // Each extra overrides its default (mic unmuted, speaker on), and the current
                // field value is the fallback.
                if (handleIntent.hasExtra("com.weldalia.mykifamily.videocall.MIC_MUTED")) {
                    micMuted = handleIntent.getBooleanExtra("com.weldalia.mykifamily.videocall.MIC_MUTED", micMuted);
                    Utils.logData("MIC MUTE: " + micMuted);
                }

                if (handleIntent.hasExtra("com.weldalia.mykifamily.videocall.SPEAKER_ENABLED")) {
                    speakerEnabled = handleIntent.getBooleanExtra("com.weldalia.mykifamily.videocall.SPEAKER_ENABLED", speakerEnabled);
                    Utils.logData("SPEAKER ENABLED: " + speakerEnabled);
                }

                Utils.roundThisView(localVideoView, 30.0f);
                ((TextView) findViewById(R.id.watch_name)).setText(theDevice.getName());

                if (theDevice.hasImage()) {
                    ((ImageView) findViewById(R.id.watch_icon)).setImageBitmap(BitmapFactory.decodeFile(theDevice.getFullImagePath(getApplicationContext())));
                }

                findViewById(R.id.mic).setOnClickListener(view -> microphoneClicked());

                findViewById(R.id.spk).setOnClickListener(view -> speakerClicked());

                findViewById(R.id.hup).setOnClickListener(view -> hupClicked());

                // Connects asynchronously; the socket listener drives the rest of the call.
                connectWebSocket(uriData);

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                // Posting to the root view delays the size log until layout has run, so the
                // measured sizes are set.
                findViewById(R.id.root_view).post(this::resizeCallUI);

                // setMicMuted also switches the audio mode to in-communication, which onDestroy
                // puts back to normal.
                if (mAudioManager != null) {
                    mAudioManager.setSpeakerphoneOn(speakerEnabled);
                    setMicMuted(micMuted);

                    updateSpeakerAndMicrophoneIcons();
                }
            }
        }
    }

    /**
     * Flips the flag, redraws the icons from it, then applies it to the AudioManager.
     */
    private void microphoneClicked() {
        micMuted = !micMuted;

        updateSpeakerAndMicrophoneIcons();

        Utils.logData("Muting call: " + micMuted);

        mAudioManager.setMicrophoneMute(micMuted);
    }

    private void speakerClicked() {
        speakerEnabled = !speakerEnabled;

        updateSpeakerAndMicrophoneIcons();

        mAudioManager.setSpeakerphoneOn(speakerEnabled);
    }

    /**
     * The mic icon swaps between two drawables; the speaker icon is tinted with the activated
     * colour while the speaker is on.
     */
    private void updateSpeakerAndMicrophoneIcons() {
        ((ImageView) findViewById(R.id.mic)).setImageResource(micMuted ? R.drawable.call_mute : R.drawable.call_unmute);
        ((ImageView) findViewById(R.id.spk)).setColorFilter((speakerEnabled ? buttonActivatedTint : buttonNormalTint).data);
    }

    private void hupClicked() {
        Utils.logData("Click on hup");
        hangup_end();
    }

    /**
     * Releases the call, closes the socket and restores speaker, mic and audio mode, so an
     * activity finished by a path that skips hangup_end, such as SVRHUP, is still cleaned up.
     */
    @Override
    protected void onDestroy() {
        if (vCall != null) {
            vCall.hangup();
            vCall = null;
        }

        if (mWebSocketClient != null) {
            mWebSocketClient.sendClose();
            mWebSocketClient = null;
        }

        if (mAudioManager != null) {
            mAudioManager.setSpeakerphoneOn(false);
            mAudioManager.setMicrophoneMute(false);
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }

        super.onDestroy();
    }

    private void resizeCallUI() {
        Utils.logData("video w:" + remoteVideoView.getMeasuredWidth() + " h:" + remoteVideoView.getMeasuredHeight());
    }

    /**
     * Called from the socket listener thread, so the work is posted to the UI thread. The current
     * socket is attached to chan again before the OFFER goes to vCall, and any exception is only
     * printed.
     */
    private void receiveCall(JSONObject data) {
        runOnUiThread(() -> {

            try {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                if (mWebSocketClient != null) {
                    chan.reuseChan(mWebSocketClient);
                    if (vCall != null) {
                        vCall.receiveCall(chan, data);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Socket callbacks call this off the main thread, so it re-posts itself there first. The first
     * pass closes the socket and schedules a second pass after 500 ms, which finds
     * mWebSocketClient null and finishes. Later calls, such as one from onDisconnected after the
     * close, also take the finish branch because both fields are already null.
     */
    private void hangup_end() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::hangup_end);
            return;
        }

        Utils.logData("Done with this app!");

        // Hides the local preview as soon as hangup begins.
        findViewById(R.id.localSurfaceViewHolder).setVisibility(View.GONE);

        if (!result_set) {
            result_set = true;
            setResult(16740, setEndTime());
        }

        if (vCall != null) {
            vCall.hangup();
            vCall = null;
        }

        if (mWebSocketClient != null) {
            mWebSocketClient.sendClose();
            mWebSocketClient = null;
            Utils.logData("some grace ...");
            // Leaves 500 ms for the close handshake before the second pass finishes the activity.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                Utils.logData("..end grace ...");
                hangup_end();
            }, 500);
        } else {
            Utils.logData("NO time for grace!");
            setResult(16740, setEndTime());
            finish();
        }
    }

    /**
     * Sets up TLS with init(null, null, null), which uses the platform default key managers, trust
     * managers and random source, and turns on hostname checks.
     */
    private void connectWebSocket(Uri wss) {
        weAreCalling = true;

        WebSocketFactory mWebSocketFactory = new WebSocketFactory();
        SSLContext context = null;
        try {
            context = SSLContext.getInstance("TLS");

            context.init(null, null, null);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            System.exit(-1);
        } catch (KeyManagementException e) {
            e.printStackTrace();
            System.exit(-2);
        }
        mWebSocketFactory.setSSLContext(context);
        mWebSocketFactory.setVerifyHostname(true);


        try {
            mWebSocketClient = mWebSocketFactory.createSocket(wss.toString());
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(-3);
        }

        // nv-websocket-client runs these callbacks on its own threads, which is why hangup_end and
        // receiveCall move work to the UI thread.
        mWebSocketClient.addListener(new WebSocketAdapter() {
            @Override
            public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                super.onConnected(websocket, headers);
                if (mWebSocketClient != null) {

                    chan = new exampleChan(mWebSocketClient);

                    Utils.logData("Web socket onConnected");
                } else {
                    Utils.logData("Web socket onConnected but mWebSocketClient==null??");
                }
            }

            @Override
            public void onConnectError(WebSocket websocket, WebSocketException cause) throws Exception {
                super.onConnectError(websocket, cause);
                Utils.logData("Web socket onConnectError");
                // A connect error, a disconnect and a socket error all end the call the same way.
                hangup_end();
            }

            @Override
            public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                Utils.logData("Web socket onDisconnected");
                hangup_end();
            }

            @Override
            public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
                super.onError(websocket, cause);
                Utils.logData("Web socket onError");
                hangup_end();
            }

            @Override
            public void onTextMessage(WebSocket websocket, String text) throws Exception {
                super.onTextMessage(websocket, text);
                Utils.logData("Web socket onTextMessage: " + text);
                JSONObject data = null;
                try {
                    data = new JSONObject(text);
                    // optString returns "" when "type" is missing, so such messages fall to the
                    // default branch and are forwarded.
                    switch (data.optString("type")) {
                        case "SVRHUP":
                            Utils.logData("SVRHUP");
                            // Ends straight from the listener thread without hangup_end; onDestroy
                            // then releases the call and the socket.
                            setResult(16730, setEndTime());
                            finish();
                            break;
                        case "OFFER":
                            receiveCall(data);
                            break;
                        case "SVRNEWP":
                            // optInt returns 0 when "pcnt" is absent, so that case goes to the
                            // else branch like any count other than 1 and places the call if this
                            // side is still the caller.
                            if (data.optInt("pcnt") == 1) {
                                Utils.logData("First on the server .. wait ..");
                                weAreCalling = false;
                            } else {
                                if (weAreCalling) {
                                    Utils.logData("Session ready call!");
                                    if (vCall != null) {
                                        vCall.call(chan);
                                    }
                                } else {
                                    Utils.logData("Session ready we wait for call");
                                }
                            }
                            break;
                        default:
                            // Anything else is passed to chan, and from there to the receiver
                            // registered by the call library.
                            chan.forward(data);
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        // Returns at once; the outcome arrives through onConnected or onConnectError.
        mWebSocketClient.connectAsynchronously();

    }

    /**
     * Always sets communication mode, but changes the mute state only when it differs from the
     * requested one.
     */
    private void setMicMuted(boolean mute) {
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        boolean isMuted = mAudioManager.isMicrophoneMute();

        if (isMuted != mute) {
            mAudioManager.setMicrophoneMute(mute);
        }
    }

    /**
     * ACTIVE (re)sets startTime. ICEDISC starts a 10-second timer: for example, ICEDISC at 0 s and
     * ICECOMPL at 4 s sets iceOK true again and the timer does nothing, while with no ICECOMPL the
     * call hangs up at 10 s.
     */
    @Override
    public void vcallStateChanged(vcallStates newState, vcall aVcall) {
        Utils.logData("---State changed to " + newState);
        if (newState == vcallStates.ACTIVE) {
            startTime = System.currentTimeMillis();
        }
        if (newState == vcallStates.ICECOMPL) {
            iceOK = true;
        }
        if (newState == vcallStates.ICEDISC) {
            iceOK = false;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                if (!iceOK) {
                    hangup_end();
                }
            }, 10000);
        }
    }

    /**
     * Immersive sticky flags hide the status and navigation bars. On API 28 and later the window
     * also draws into the short-edge display cutout.
     */
    @Override
    public void goFullScreen() {
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LOW_PROFILE;

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

    }

    /**
     * Undoes goFullScreen: bars visible, no cutout drawing, and fullscreen forced off.
     */
    @Override
    public void exitFullScreen() {
        int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

    }



    /**
     * Left empty, like the two handlers below; these settings callbacks do nothing on this screen.
     */
    @Override
    public void settingsItemActivated(GenericListItem genericListItem, GenericListAdapter genericListAdapter) {

    }

    @Override
    public void settingsItemToggled(GenericListItem genericListItem, GenericListAdapter genericListAdapter) {

    }

    @Override
    public void settingsItemEditableActionTriggered(GenericListItem genericListItem, GenericListAdapter genericListAdapter, int i, EditText editText) {

    }
}
