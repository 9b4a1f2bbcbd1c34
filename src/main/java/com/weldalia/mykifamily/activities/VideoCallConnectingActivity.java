/*
 * Runs the full-screen ringing and connecting screen for a video call with one device, for calls
 * in both directions. onResume reads the launch intent to set callType and callDirection. An
 * incoming call rings and vibrates until the user accepts or declines. An outgoing call asks for
 * camera and microphone permission, then asks the server to start the call. Server events arrive
 * as "cmdVideoCallActivity" broadcasts. An accepted call launches the call activity with request
 * code 7850, and its result shows the call duration. A failure, a rejection or the end of a call
 * leaves only a status message, and the screen closes six seconds later.
 */
package com.weldalia.mykifamily.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldalia.mykifamily.Constants;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;
import com.weldalia.mykifamily.volley.MyVolley;

/**
 * goFullScreen, enterTransition, exitTransition, endMe and the two-argument checkPermissions
 * helper are not declared here, so they come from the superclass chain.
 */
public class VideoCallConnectingActivity extends BaseActivity {

    /**
     * "noop" means no live call. The other values used are "voipOut" and "voipIn". endCall
     * switches on this value, and "noop" makes it close the screen.
     */
    private String callType = "noop";
    private Handler mHandler;
    private ImageView btnAcceptCall;
    private ImageView btnSecondaryAcceptCall;
    private TextView calleeName;
    private TextView callStatus;
    /**
     * Set as soon as an outgoing call is requested. The rejection handler uses it to tell a
     * callee's decline apart from a decline on another of the user's devices.
     */
    private boolean isCalling = false;
    /**
     * Guards videoCallAccepted so the call activity is launched once, even if both the API
     * response and a broadcast report acceptance.
     */
    private boolean inCall = false;
    /**
     * The speaker and mute flags only change the buttons here. They take effect when
     * videoCallAccepted passes them to the call activity.
     */
    private boolean speakerEnabled = true;
    private boolean micMuted = false;
    private ImageView callButtonSpeaker;
    private ImageView callButtonMute;
    private Ringtone mRingtone;
    private Vibrator mVibrator;
    private boolean vibrationEnabled = false;

    /**
     * Filled from theme attributes in onCreate. Their data field is used as a packed colour for
     * setColorFilter.
     */
    private final TypedValue callButtonRed = new TypedValue();
    private final TypedValue callButtonGreen = new TypedValue();
    private final TypedValue buttonNormalTint = new TypedValue();
    private final TypedValue buttonActivatedTint = new TypedValue();
    /**
     * Milliseconds since the epoch, set when the call activity launches. A "startTime" extra in
     * the call result overrides it.
     */
    private long callStart;
    private GenericMyKiDevice mDevice;
    private AudioManager mAudioManager;

    // call direction: 11 for incoming calls, 12 for outgoing calls
    private int callDirection = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_incoming_video_call);

        // Main-looper handler shared by the delayed vibration, the delayed accept and the
        // auto-close timer. removeCallbacks on it cancels each of these.
        mHandler = new Handler(Looper.getMainLooper());

        Utils.logData("onCreate();");
        enterTransition = 0;
        exitTransition = R.anim.fade_out;
        // Lets the screen appear over the lock screen, wake the display and stay on while ringing.
        // onDestroy clears only the keep-on flag.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        findViewById(R.id.callFragmentRoot).setBackgroundResource(0);

        goFullScreen();

        btnAcceptCall = findViewById(R.id.buttonCall1);
        btnSecondaryAcceptCall = findViewById(R.id.buttonCall2);

        calleeName = findViewById(R.id.deviceName);
        callStatus = findViewById(R.id.callStatus);

        callButtonSpeaker = findViewById(R.id.callButton1);
        callButtonSpeaker.setImageResource(R.drawable.call_speaker);
        // Each toggle flips its flag and redraws both buttons. Nothing is sent to a call at this
        // point.
        callButtonSpeaker.setOnClickListener(view -> {
            speakerEnabled = !speakerEnabled;
            updateCallButtons();
        });

        callButtonMute = findViewById(R.id.callButton2);
        callButtonMute.setImageResource(R.drawable.call_mute);
        callButtonMute.setOnClickListener(view -> {
            micMuted = !micMuted;
            updateCallButtons();
        });
        ((TextView) findViewById(R.id.callButton1Text)).setText(R.string.label_Speaker);
        ((TextView) findViewById(R.id.callButton2Text)).setText(R.string.button_Mute_microphone);

        // These must be resolved before the first updateCallButtons call in onResume, or the tints
        // read empty values.
        getTheme().resolveAttribute(R.attr.callButtonAcceptTintColour, callButtonGreen, true);
        getTheme().resolveAttribute(R.attr.callButtonHangUpTintColour, callButtonRed, true);
        getTheme().resolveAttribute(R.attr.callButtonToggledColour, buttonActivatedTint, true);
        getTheme().resolveAttribute(R.attr.callButtonBackgroundColour, buttonNormalTint, true);

        // Initial bindings only; updateCallButtons rebinds both buttons once callType is known.
        btnAcceptCall.setOnClickListener(view -> acceptCall());
        btnSecondaryAcceptCall.setOnClickListener(view -> endCall());

        // The default ringtone can be null, so playRingtone checks for it.
        mRingtone = RingtoneManager.getRingtone(getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));

        mVibrator = ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE));

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The ringer modes are silent 0, vibrate 1 and normal 2, so vibration is enabled in
        // vibrate and normal modes.
        vibrationEnabled = mAudioManager != null && mAudioManager.getRingerMode() > 0;
        Utils.logData("!!!VIBRATION ENABLED: " + vibrationEnabled);

        // The flag overload exists from API 33. Marking the receiver not exported limits it to
        // broadcasts sent from inside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mCommandReceiver, new IntentFilter("cmdVideoCallActivity"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mCommandReceiver, new IntentFilter("cmdVideoCallActivity"));
        }
        Utils.logData("onCreateD();");
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. It only handles broadcasts whose
     * action is "cmdVideoCallActivity", and the "what" extra picks the command.
     */
    private final BroadcastReceiver mCommandReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null && action.equals("cmdVideoCallActivity")) {
                final String what = intent.getStringExtra("what");
                Utils.logData("Received command to " + what);
                String message;
                // A missing "what" extra becomes the text "null" in the switch and matches no
                // case.
                switch(String.valueOf(what)) {
                    case "videoCallAccepted":
                        Utils.logIntentExtras(intent, "mCommandReceiver::"+what);
                        // A missing or empty "uri" shows an error dialog whose OK ends the call.
                        // The break skips scheduling the accept.
                        if(!intent.hasExtra("uri") || intent.getStringExtra("uri").length()==0) {
                            Utils.showMessageDialog(VideoCallConnectingActivity.this,
                                    VideoCallConnectingActivity.this.getString(R.string.label_Video_call),
                                    "An error occurred on the server while connecting your video call. Please contact support.",
                                    VideoCallConnectingActivity.this.getString(R.string.button_OK), "", () -> endCall(), null, false);
                            break;
                        }
                        // Opens the call 500 ms later. The lambda keeps the received intent, so
                        // its "uri" and "turn" extras are read when it runs.
                        mHandler.postDelayed( () -> videoCallAccepted(intent.getStringExtra("uri"), intent.getStringExtra("turn")), 500);
                        break;
                    case "videoCallRejected":
                        // isCalling true means this side placed the call, so the callee declined.
                        // Otherwise the incoming call was declined on another device.
                        if(isCalling) {
                            message = VideoCallConnectingActivity.this.getString(R.string.label_declined_the_call);
                        } else {
                            message = VideoCallConnectingActivity.this.getString(R.string.label_call_rejected_on_another_device);
                        }
                        showCallFailedReasonAndHideButtons( message );
                        break;
                    case "videoCallAnsweredElsewhere":
                        // Only an incoming call is affected when another device answers. An
                        // outgoing call ignores this event.
                        if(!isCalling){
                            message = VideoCallConnectingActivity.this.getString(R.string.label_Call_was_answered_on_another_device);
                            showCallFailedReasonAndHideButtons( message );
                        }
                        break;
                    case "videoCallAbort":
                        message = VideoCallConnectingActivity.this.getString(R.string.label_cancelled_the_call);
                        showCallFailedReasonAndHideButtons( message );
                        break;
                    case "callRejectedBusy":
                        message = VideoCallConnectingActivity.this.getString(R.string.label_device_busy);
                        showCallFailedReasonAndHideButtons( message );
                        break;
                    // Goes through endCall, so the server is notified or the screen closes,
                    // depending on callType.
                    case "cancelCall":
                        endCall();
                        break;
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        Utils.logData("onDestroy();");
        // Stops any ringing and vibration that is still running, then removes the pending
        // auto-close so endMe is not run after destruction.
        stopRingtone();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        unregisterReceiver(mCommandReceiver);
        // Just in case
        cancelClosingMeAfter();
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        Utils.logData( "onResume();" );
        Intent intent = getIntent();
        // When the main activity is not running, for example on a cold start from a call
        // notification, the helpers are set up before the device lookup below needs them.
        if(!MainActivity.isRunning) {
            Utils.init(this);
            MyKiGenericAPI.init(this);
            MyVolley.init(getApplicationContext());
        }

        if(intent != null) {
            Utils.logData("We have an intent w/ action " + intent.getAction());
            Utils.logIntentExtras(intent, "onResume");
            // Only a call intent is handled. setIntent(null) below, and the action-only intent set
            // in onActivityResult, stop a later resume from restarting the call.
            if(intent.hasExtra("com.weldalia.mykifamily.videocall.CALL_TYPE")) {
                if(!Utils.checkDeviceList(this)) {
                    Utils.logData("Failed to initialise devices!!!!!!!!!!");
                } else {
                    // Any call type other than "voipOut" is treated as incoming.
                    callType = intent.getStringExtra("com.weldalia.mykifamily.videocall.CALL_TYPE");
                    mDevice = Utils.getDevice(intent.getStringExtra("com.weldalia.mykifamily.videocall.DEVICE_ID"));
                    if (mDevice.hasImage()) {
                        ((ImageView) findViewById(R.id.deviceIcon)).setImageBitmap(Utils.getRoundedCornerBitmap(
                                BitmapFactory.decodeFile(mDevice.getFullImagePath(this)), 0));
                        ((ImageView) findViewById(R.id.devicePhoto)).setImageBitmap(BitmapFactory.decodeFile(mDevice.getFullImagePath(this)));
                    } else if (MainActivity.deviceNamePlaceholder != null) {
                        ((ImageView) findViewById(R.id.deviceIcon)).setImageBitmap(MainActivity.deviceNamePlaceholder);
                    }
                    calleeName.setText(mDevice.getName());

                    callStatus.setText(R.string.label_Calling_with_video_);
                    callStatus.setVisibility(View.VISIBLE);

                    // Called after callType is set: "voipIn" shows accept and decline, and any
                    // other type shows a single red hang-up button.
                    updateCallButtons();

                    if (callType.equals("voipOut")) {
                        callDirection = 12;
                        checkPermissions();
                    } else {
                        // incoming call
                        callDirection = 11;
                        playRingtone();

                        // The "accept" and "reject" extras let the launcher answer or decline at
                        // once without showing the choice.
                        if (intent.getBooleanExtra("accept", false)) {
                            acceptCall();
                        } else if (intent.getBooleanExtra("reject", false)) {
                            endCall();
                        } else {
                            // Close automatically after the default timeout
                            closeMeAfter(60);
                        }

                    }
                }
                this.setIntent(null);
            }
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        Utils.logData("onPause();");
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent requestIntent) {
        super.onActivityResult(requestCode, resultCode, requestIntent);
        Utils.logData("onActivityResult( requestCode " + requestCode+", resultCode " + resultCode+", requestIntent " + requestIntent + " );");
        Utils.logIntentExtras(requestIntent, "onActivityResult");
        if(requestIntent != null) {
            switch(requestCode) {
                // Matches the request code used by startActivityForResult in videoCallAccepted.
                case 7850:
                    // A result of 16730 counts as ended only if it carries "endTime". Otherwise
                    // only a result of 16740 counts. Any other result leaves the screen unchanged.
                    if (resultCode == 16730 ? requestIntent.hasExtra("endTime") : resultCode == 16740) {
                        inCall = false;
                        callType = "noop";
                        callStart = requestIntent.getLongExtra("startTime", callStart);
                        long callEnd = requestIntent.getLongExtra("endTime", System.currentTimeMillis());
                        int seconds = 0;
                        if (callStart > 0) {
                            // Example: start 1000 and end 126000 give (126000 - 1000) / 1000 = 125
                            // seconds. Without a start time the duration stays 0.
                            seconds = (int) ((callEnd - callStart) / 1000);
                        }
                        Intent finishedDataIntent = new Intent("actionVideoCallEnded");
                        showCallFailedReasonAndHideButtons(getString(R.string.label_Call_ended_duration__, Utils.timeBetween(seconds, false)));
                        // This intent has no call type, so the next onResume skips the call-setup
                        // path.
                        this.setIntent(finishedDataIntent);
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back acts as hang-up or decline, depending on callType.
        endCall();
    }

    /**
     * These three list callbacks have empty bodies; nothing on this screen reacts to settings
     * items.
     */
    @Override
    public void settingsItemEditableActionTriggered(GenericListItem item, GenericListAdapter caller, int position, EditText editText) {

    }

    @Override
    public void settingsItemToggled(GenericListItem item, GenericListAdapter caller) {

    }

    @Override
    public void settingsItemActivated(GenericListItem item, GenericListAdapter caller) {

    }

    private void performVideoCall(){
        // Silences the ring before any server request, so a slow response does not keep the phone
        // ringing.
        stopRingtone();
        // Incoming call: the call opens from this response only when both "uri" and "turn" are
        // non-empty. If either is empty nothing happens here, and the call can still open from a
        // videoCallAccepted broadcast.
        if(this.callDirection == 11){
            Utils.logData("Accepting video call from " + mDevice.getId() + "...");
            MyKiGenericAPI.acceptVideoCall( mDevice.getId(),
                    (response) -> {
                        Utils.logData("Call appears to be accepted: " + response.toString());
                        String uri = response.optString("uri");
                        String ice = response.optString("turn");
                        if(uri.length()>0 && ice.length()>0){
                            videoCallAccepted(uri, ice);
                        }
                    },
                    () -> showCallFailedReasonAndHideButtons(getString(R.string.label_Video_call_failed__s, MyKiGenericAPI.lastApiResponse)));
        } else {
            // Outgoing call: success only shows "Ringing". The call itself opens when a
            // videoCallAccepted broadcast arrives.
            MyKiGenericAPI.startVideoCall(mDevice.getId(),
                    response -> callStatus.setText(R.string.label_Ringing_),
                    () -> showCallFailedReasonAndHideButtons(getString(R.string.label_Video_call_failed__s, MyKiGenericAPI.lastApiResponse)));
            // Set right after the request is sent, without waiting for the server's response.
            isCalling = true;
        }
    }

    private void acceptCall() {
        // Accepting goes through the permission check, and performVideoCall runs only after camera
        // and microphone are granted.
        checkPermissions();
    }


    private void endCall() {
        inCall = false;
        isCalling = false;
        stopRingtone();
        // Both live call types update the screen at once, which also schedules the 6 s close. The
        // server callback only replaces the status text. With "noop" the screen closes
        // immediately, so a second press, or a press after a failure, exits.
        switch(callType) {
            case "voipOut":
                callType = "noop";
                showCallFailedReasonAndHideButtons("");
                MyKiGenericAPI.abortVideoCall(
                        mDevice.getId(),
                        response -> showCallFailedReasonAndHideButtons( getString( R.string.label_Call_cancelled ) ),
                        () -> showCallFailedReasonAndHideButtons( getString( R.string.label_Call_cancelled ) )
                );
                break;
            case "voipIn":
                callType = "noop";
                showCallFailedReasonAndHideButtons("");
                MyKiGenericAPI.rejectVideoCall(
                        mDevice.getId(),
                        response -> showCallFailedReasonAndHideButtons( getString( R.string.label_Call_declined ) ),
                        () -> showCallFailedReasonAndHideButtons( getString( R.string.label_Call_declined ) )
                );
                callType = "noop";
                break;
            default:
                endMe();
                break;
        }
    }


    private void updateCallButtons() {
        // Toggled buttons use the activated tint and the others the normal background tint.
        callButtonSpeaker.setColorFilter(
                (speakerEnabled ? buttonActivatedTint : buttonNormalTint).data
        );
        callButtonMute.setColorFilter(
                (micMuted ? buttonActivatedTint : buttonNormalTint).data
        );
        callButtonMute.setImageResource(micMuted ? R.drawable.call_mute : R.drawable.call_unmute);

        // Incoming: green accept plus a visible decline button. Any other type rotates the primary
        // button 136 degrees, tints it red, binds it to endCall and hides the second button.
        if(callType.equals("voipIn")) {
            btnAcceptCall.setRotation(0);
            btnAcceptCall.setColorFilter(callButtonGreen.data);
            btnAcceptCall.setOnClickListener(view -> acceptCall());
            btnSecondaryAcceptCall.setVisibility(View.VISIBLE);
            btnSecondaryAcceptCall.setOnClickListener(view -> endCall());
        } else {
            btnAcceptCall.setRotation(136);
            btnAcceptCall.setColorFilter(callButtonRed.data);
            btnAcceptCall.setOnClickListener(view -> endCall());
            btnSecondaryAcceptCall.setVisibility(View.GONE);
        }
        Utils.logData("Call buttons updated");
    }

    /**
     * Moves the screen into its final state. All call flags are reset and callType becomes "noop",
     * so any later endCall just closes the screen. Every call button is hidden, and the 6 s timer
     * replaces any longer pending one.
     */
    private void showCallFailedReasonAndHideButtons(String reason){
        stopRingtone();
        callStatus.setText(reason);
        isCalling = false;
        inCall = false;
        callType = "noop";
        btnAcceptCall.setVisibility(View.GONE);
        btnSecondaryAcceptCall.setVisibility(View.GONE);
        callButtonMute.setVisibility(View.GONE);
        callButtonSpeaker.setVisibility(View.GONE);
        stopRingtone();
        closeMeAfter(6);
    }

    private void videoCallAccepted(String uri, String ice){
        // Later acceptance reports are ignored while a call is open. onActivityResult clears
        // inCall when the call ends.
        if(!inCall) {
            Intent openCall;
            // An empty uri still launches the call action, only without a data URI.
            if (uri.length() > 0) {
                openCall = new Intent("com.weldalia.mykifamily.videocall.AUTOHANDLE", Uri.parse(uri));
            } else {
                openCall = new Intent("com.weldalia.mykifamily.videocall.AUTOHANDLE");
            }
            openCall.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The single "turn" value is wrapped as a one-element ICE list.
            openCall.putExtra("com.weldalia.mykifamily.videocall.ICELIST", new String[] { ice });
            openCall.putExtra("com.weldalia.mykifamily.videocall.DEVICE_ID", mDevice.getId());
            openCall.putExtra("com.weldalia.mykifamily.videocall.MIC_MUTED", micMuted);
            openCall.putExtra("com.weldalia.mykifamily.videocall.SPEAKER_ENABLED", speakerEnabled);
            Utils.logIntentExtras(openCall, "videoCallAccepted");
            // Its result returns to onActivityResult under 7850.
            startActivityForResult(openCall, 7850);
            Utils.logData("VideoCall called");
            // Stops the 60 s incoming timeout from closing this screen while the call is in
            // progress.
            cancelClosingMeAfter();
            callStart = System.currentTimeMillis();
            inCall = true;
        }
    }

    /**
     * Repeat index 0 loops the pattern from its start until stopRingtone cancels the vibrator.
     */
    private final Runnable mVibrateRunnable = () -> runOnUiThread(() -> mVibrator.vibrate(Constants.VIBRATION_INTENSIVE, 0));

    private void playRingtone() {
        if( mRingtone != null )
            mRingtone.play();
        if( mVibrator != null && vibrationEnabled) {
            // Vibration starts 500 ms after the ringtone.
            mHandler.postDelayed(mVibrateRunnable, 500);
        }
    }

    private void stopRingtone() {
        // Each step has its own try, so a null ringtone or vibrator does not skip the others. The
        // method runs several times per call.
        try { mRingtone.stop(); } catch (Exception ignored) {
        }
        try { mHandler.removeCallbacks(mVibrateRunnable); } catch (Exception ignored) {
        }
        try { mVibrator.cancel(); } catch (Exception ignored) {
        }
    }

    /**
     * Closes the screen without notifying the server.
     */
    private final Runnable mAutoRejectRunnable = () -> {
        Utils.logData("mAutoRejectRunnable fired!");
        endMe();
    };

    /**
     * At most one close is pending at a time. A non-positive value only cancels the current timer.
     */
    private void closeMeAfter(int seconds) {
        // 1. Cancel any existing auto-reject timer
        cancelClosingMeAfter();

        // 2. Start new auto-reject timer w/ new timeout
        if(seconds>0) {
            Utils.logData("Will exit in ..." + seconds);
            mHandler.postDelayed(mAutoRejectRunnable, seconds * 1000);
        }
    }

    private void cancelClosingMeAfter (){
        try {
            mHandler.removeCallbacks(mAutoRejectRunnable);
            Utils.logData("Removed at least one mAutoRejectRunnable");
        } catch (Exception ignored){
            Utils.logData("No mAutoRejectRunnable's found to remove");
        }
    }

    private void checkPermissions () {
        // Request code 671 goes to the superclass helper. A grant starts performVideoCall. A
        // denial offers the app's system settings page, and both dialog choices close this screen.
        checkPermissions(671, (OnCameraAndMicrophonePermissionGrantedListener) gotPermissions -> {
            if(gotPermissions) {
                performVideoCall();
            } else {
                Utils.showMessageDialog(VideoCallConnectingActivity.this,
                        VideoCallConnectingActivity.this.getString(R.string.error_Permissions_denial_title_microphone_and_camera),
                        VideoCallConnectingActivity.this.getString(R.string.error_Permissions_denial_title_microphone_and_camera_description),
                        VideoCallConnectingActivity.this.getString(R.string.button_SETTINGS),
                        VideoCallConnectingActivity.this.getString(R.string.button_Cancel),
                        () -> {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", VideoCallConnectingActivity.this.getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                            endMe();
                        }, this::endMe);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles request 666, separate from the 671 used above. The call starts only when the
        // first two results are both granted.
        if (requestCode == 666) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                performVideoCall();
            } else {
                if(callDirection == 12) {
                    endMe();
                }
                // The dialog cannot be cancelled, so the user must pick Cancel or Settings, and
                // both close the screen.
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(R.string.error_Permissions_denial_title_microphone_and_camera)
                        .setMessage(R.string.error_Permissions_denial_title_microphone_and_camera_description)
                        .setNegativeButton(R.string.button_Cancel, (dialog, which) -> {
                            endMe();
                        })
                        .setPositiveButton(R.string.button_SETTINGS, (dialog, which) -> {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                            endMe();
                        })
                        .create()
                        .show();
            }
        }
    }


}
