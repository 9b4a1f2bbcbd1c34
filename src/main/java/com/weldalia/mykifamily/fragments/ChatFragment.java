/*
 * Runs the chat screen for the currently selected device, from sending text, emoji, photo and
 * hold-to-record voice messages to playing received audio. onCreateView wires the input controls
 * and shows any cached history. loadChat fetches history from the server and passes it to
 * showChatHistory, which merges it with locally pending outgoing messages into ChatLogAdapter.
 * While outgoing messages remain undelivered or unseen, showChatHistory schedules another loadChat
 * ten seconds later. chatHistory, pendingMessages and lastChatSum together decide what is shown
 * and when the list is refreshed. Voice recording depends on the order of touch events and an
 * asynchronous permission callback, coordinated through micHeld and cancelAudio.
 */
package com.weldalia.mykifamily.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.Constants;
import com.weldalia.mykifamily.Preferences;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.adapters.ChatLogAdapter;
import com.weldalia.mykifamily.adapters.EmojiAdapter;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.helpers.MyKiGenericChatMessage;
import com.weldalia.mykifamily.helpers.MyKiGenericDeviceEventListener;
import com.weldalia.mykifamily.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance has exactly one MediaPlayer and at most one MediaRecorder. Its view state is
 * rebuilt in onCreateView, but the history and pending maps stay in fields across view recreation.
 */
@SuppressWarnings("ALL")
public class ChatFragment extends Fragment {

    /**
     * Public static, so it is shared by every instance. It is set at the end of onCreateView and
     * cleared in onDestroyView.
     */
    public static boolean initialised    = false;
    /**
     * True between onResume and onPause.
     */
    public static boolean isRunning      = false;
    /**
     * Set by showChatHistory when it schedules a reload. onResume consumes it once and calls
     * loadChat if a view exists.
     */
    public static boolean refreshOnResume = false;

    /**
     * Once true, loadChat(false) only re-renders instead of fetching. clearChat, onDestroy and
     * loadChatCache reset it so the next loadChat goes to the server.
     */
    public static boolean chatLoaded = false;

    private RecyclerView chatLog;
    private ChatLogAdapter chatLogAdapter;
    private EditText chatMessage;
    private EmojiAdapter emojiAdapter;
    /**
     * The message currently loaded into mPlayer. The position updates write their progress into
     * it.
     */
    private MyKiGenericChatMessage mAudioMessage;

    private View emoHolder;
    private View recordingHolder;
    private MediaRecorder recorder;
    /**
     * Temporary file the recorder writes to. After a successful upload it is renamed to <message
     * id>.mp3.
     */
    private File recordedAudio;

    /**
     * Measured in whole seconds.
     */
    private long recordingDuration;
    /**
     * Wall-clock milliseconds at which recording began.
     */
    private long recordingStart;
    private TextView recordingTimer;


    /**
     * A forced reload. showChatHistory posts it on mView, and loadChat and onPause remove it so
     * that no more than one is queued.
     */
    private final Runnable loadChatRunnable = () -> loadChat(true);
    /**
     * Sum over all history entries of msgid / 1000. When showChatHistory computes a different
     * value, it notifies the adapter and scrolls to the bottom. Setting it to 0 forces that
     * refresh unless the new sum is also 0.
     */
    private long lastChatSum = 0;

    /**
     * JSON array of message objects from the device cache or the server. It is always replaced
     * whole, never edited in place.
     */
    private JSONArray chatHistory = new JSONArray();

    /**
     * Outgoing messages keyed by id that have not yet appeared in chatHistory. showChatHistory
     * removes an entry as soon as a history item with the same id is seen, so each message is
     * displayed once.
     */
    private final Map<String, MyKiGenericChatMessage> pendingMessages = new HashMap<>();

    /**
     * While true, showChatHistory leaves the loading indicator visible. It is set during photo and
     * audio uploads and cleared by their failure callbacks and by onChatMessageSent.
     */
    private boolean keepLoadingScreen   = false;
    /**
     * Set once recorder.start() has returned. The delayed stop in stopRecordingAudio only calls
     * stop and release when it is true.
     */
    private boolean recordingStarted    = false;
    /**
     * Set on mic release so that a permission callback arriving later does not begin recording.
     * Each outcome of stopRecordingAudio and the callback itself reset it to false.
     */
    private boolean cancelAudio         = false;
    /**
     * True from mic press until release.
     */
    private boolean micHeld             = false;

    private View mView;
    private MainActivity mActivity;
    /**
     * Bound to the main looper. It drives the audio position updates and the recording timer.
     */
    private Handler mHandler;

    /**
     * Builds the handler immediately when an activity is supplied. Otherwise onAttach creates it.
     */
    public ChatFragment(MainActivity activity) {
        mActivity   = activity;
        if (null != mActivity) {
            mHandler = new Handler(mActivity.getMainLooper());
        }
    }

    /**
     * getActivity() is null before the fragment is attached, so in practice mActivity and mHandler
     * are left for onAttach to fill in.
     */
    public ChatFragment() {
        mActivity   = (MainActivity) getActivity();
        if (null != mActivity) {
            mHandler = new Handler(mActivity.getMainLooper());
        }
    }

    /**
     * Only a MainActivity context is kept. The fragment registers itself with that activity, and
     * an existing handler is reused rather than replaced.
     */
    @Override
    public void onAttach(@NonNull Context ctx) {
        if (ctx instanceof MainActivity) {
            Utils.logData("ATTACHED TO A MAIN ACTIVITY!!!!!!!!!");
            mActivity = (MainActivity) ctx;
            if (null == mHandler) {
                mHandler = new Handler(mActivity.getMainLooper());
            }
            mActivity.setChatFragment(this);
        }
        super.onAttach(ctx);
    }

    @Override
    public @NonNull View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        Utils.logData("onCreateView( " + inflater + ", " + container + ", " + savedInstanceState + ")");

        // Fallback for when neither the constructor nor onAttach supplied the activity.
        if (null == mActivity) {
            mActivity = (MainActivity) getActivity();
        }

        mView = inflater.inflate(R.layout.fragment_chat, container, false);
        chatLog = mView.findViewById(R.id.rvChat);
        chatMessage = mView.findViewById(R.id.chatMessage);
        // Focusing the text field closes the emoji panel so the keyboard and panel are not shown
        // together.
        chatMessage.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                hideEmoListIfVisible();
            }
        });
        chatMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean hasMessage = s.length() > 0;
                mView.findViewById(R.id.chatMic).setVisibility(hasMessage ? View.GONE : View.VISIBLE);
                mView.findViewById(R.id.sendEmo).setVisibility(
                        !hasMessage && Utils.getCurrentDevice().canReceiveEmoji()
                                ? View.VISIBLE : View.GONE
                );
                mView.findViewById(R.id.chatCam).setVisibility(
                        !hasMessage && Utils.getCurrentDevice().canReceiveImages()
                                ? View.VISIBLE : View.GONE
                );
                // Any edit also closes the emoji panel.
                if (emoHolder.getVisibility() == View.VISIBLE) {
                    emoHolder.setVisibility(View.GONE);
                }
            }
        });


        recordingHolder = mView.findViewById(R.id.recordingHolder);
        recordingTimer  = mView.findViewById(R.id.recordingTimer);

        // The adapter starts empty and receives this fragment, then showChatHistory fills it.
        chatLogAdapter = new ChatLogAdapter(mActivity, new ArrayList<>());
        chatLogAdapter.setChatFragment(this);
        chatLog.setAdapter(chatLogAdapter);
        emoHolder = mView.findViewById(R.id.emoHolder);
        emoHolder.setOnClickListener(v -> hideEmoList());

        GridView gv = mView.findViewById(R.id.emoList);
        // The grid position of the tapped emoji is sent as the message content, so the third icon
        // sends the text "2".
        emojiAdapter = new EmojiAdapter(getResources().obtainTypedArray(R.array.emoList));
        gv.setAdapter(emojiAdapter);
        gv.setOnItemClickListener((parent, v, position, id) -> {
            Utils.logData("Emoji selected: " + position + ", " + emojiAdapter.getItem(position));
            sendThisMessage(Utils.getCurrentDevice().generateMessage("emoji", String.valueOf(position), Utils.getUserName()));
            hideEmoList();
        });
        Utils.roundThisView(gv, 40f);
        mView.findViewById(R.id.sendEmo).setOnClickListener(v -> {
            // The emoji button toggles the panel: if the panel was visible it is closed, otherwise
            // it is opened.
            if (!hideEmoListIfVisible()) {
                showEmoList();
            }
        });

        mView.findViewById(R.id.chatSend).setOnClickListener(v -> sendTextMessage());

        // View.setOnScrollChangeListener exists only from API 23 (M). Below that, the date header
        // is refreshed only from showChatHistory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            chatLog.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> updateHeaderDates());
        }
        // The keyboard's Send action sends the text and closes the emoji panel. Returning true
        // consumes the action, and any other action is passed on.
        chatMessage.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendTextMessage();
                hideEmoListIfVisible();
                return true;
            }
            return false;
        });

        // Each button passes its own request code (666, 667, 670, 671) and listener type to
        // checkPermissions. The call starts only when the listener reports the permission granted.
        mView.findViewById(R.id.btnVoiceCall).setOnClickListener(v -> mActivity.checkPermissions(666,
                (BaseActivity.OnCallPermissionGrantedListener) granted -> {
            if (granted) {
                Utils.callCurrentDevice(mActivity);
            }
        }));
        // Reads the phone number stored under "phone" in the "userSettings" preference and sends
        // it to the device with the "calLme" command. A dialog is shown on success, and the
        // failure callback is null.
        mView.findViewById(R.id.btnVoiceCallMe).setOnClickListener(v -> {
            String myPhone = Preferences.getJSONObject(mActivity, "userSettings").optString("phone");
            Utils.logData("!!!Will ask device to call " + myPhone);
            MyKiGenericAPI.sendDevCmdToDevice(
                    Utils.getCurrentDeviceID(),
                    "calLme",
                    "msisdn",
                    myPhone,
                    result -> Utils.showMessageDialog(
                            mActivity,
                            getString(R.string.label_MyKi_Call_Me),
                            getString(R.string.label_Device_calling_wait),
                            getString(R.string.button_OK),
                            "",
                            null,
                            null
                    ),
                    null
            );
        });
        mView.findViewById(R.id.btnVideoCall).setOnClickListener(v -> mActivity.checkPermissions(671,
                (BaseActivity.OnCameraAndMicrophonePermissionGrantedListener) granted -> {
            if (granted) {
                mActivity.initiateVideoCall();
            }
        }));
        // Initial visibility by device capability. processDeviceStatus applies the same rules
        // again once the online check returns.
        if (!Utils.getCurrentDevice().canReceiveEmoji()) {
            mView.findViewById(R.id.sendEmo).setVisibility(View.GONE);
        }
        if (!Utils.getCurrentDevice().canReceiveImages()) {
            mView.findViewById(R.id.chatCam).setVisibility(View.GONE);
        } else {
            // The "pic" message is generated before the picture exists, so its id can name the
            // file "chat_<id>.png". With the local path as content, it is added to pendingMessages
            // and shown at once. Only a non-empty file is resized to fit 512x512, encoded as PNG
            // at quality 100, base64-encoded and uploaded. An empty file leaves the message
            // pending with its local path.
            mView.findViewById(R.id.chatCam).setOnClickListener(v -> mActivity.checkPermissions(667,
                    (BaseActivity.OnCameraPermissionsGrantedListener) granted -> {

                if (granted) {
                    MyKiGenericChatMessage message = Utils.getCurrentDevice()
                            .generateMessage(
                                    "pic",
                                    "",
                                    Utils.getUserName()
                            );
                    Utils.logData("Okay, we have cam perms");
                    mActivity.chooseFileOrTakePicture("chat_" + message.getId() + ".png", file1 -> {
                        Utils.logData("Image is here: " + file1.getAbsolutePath());
                        message.setContent(file1.getAbsolutePath());
                        pendingMessages.put(message.getId(), message);
                        showChatHistory(mView);
                        if (file1.exists() && file1.length() > 0) {
                            // Keeps showChatHistory, which may run during the upload, from hiding
                            // the loading indicator.
                            keepLoadingScreen = true;
                            Utils.showLoading(mActivity);
                            MyKiGenericAPI.uploadFile(
                                    Utils.getCurrentDeviceID(),
                                    file1.getName(),
                                    Utils.resizeAndBase64BitmapFile(
                                            mActivity,
                                            Uri.fromFile(file1),
                                            Bitmap.CompressFormat.PNG,
                                            100,
                                            512,
                                            512
                                    ),
                                    img_response -> {
                                        // keepLoadingScreen stays true here. onChatMessageSent
                                        // clears it once the device confirms the send.
                                        Utils.hideLoading();
                                        Utils.logData("File uploaded: " + img_response.toString());
                                        // The local path is replaced by the URL returned from the
                                        // upload before the message is sent.
                                        message.setContent(img_response.optString("url"));
                                        sendThisMessage(message);
                                    },
                                    () -> {
                                        keepLoadingScreen = false;
                                        Utils.hideLoading();
                                    }
                            );
                        } else {
                            Utils.logData("But the file is Nada!");
                        }
                    });
                }
            }));
        }

        // Press starts recording, which waits on the permission callback. Release or cancel stops
        // it. Returning true for ACTION_DOWN keeps the gesture with this listener so the matching
        // UP or CANCEL arrives here; other actions go to performClick.
        mView.findViewById(R.id.chatMic).setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Utils.logData("Mic DOWN!");
                    recordAudio();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    Utils.logData("Mic UP!!");
                    stopRecordingAudio();
                    return true;
                default:
                    break;
            }
            return v.performClick();
        });

        // Cached history is loaded only when a device id is selected, meaning a non-empty id
        // string.
        initialised = true;
        if (0 < Utils.getCurrentDeviceID().length()) {
            loadChatCache(mView);
        }
        return mView;
    }

    /**
     * Whitespace-only input is dropped, and "  hi " is sent as "hi". The buttons are restored
     * before the field is cleared, and the text is wrapped in a "text" message from the current
     * user.
     */
    private void sendTextMessage() {
        if (null == mView) return;
        String textMessage = chatMessage.getText().toString().trim();
        if (textMessage.length() <= 0)
            return;
        mView.findViewById(R.id.chatMic).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.sendEmo).setVisibility(
                !Utils.getCurrentDevice().canReceiveEmoji()
                        ? View.GONE : View.VISIBLE
        );
        mView.findViewById(R.id.chatCam).setVisibility(
                !Utils.getCurrentDevice().canReceiveImages()
                        ? View.GONE : View.VISIBLE
        );
        chatMessage.setText("");
        sendThisMessage(Utils.getCurrentDevice().generateMessage("text", textMessage, Utils.getUserName()));
    }

    /**
     * Marks the message outgoing with status "sending" and hands it to the device. It then stores
     * the message in pendingMessages so it appears before the server echoes it, re-renders, and
     * scrolls to the last row.
     */
    private void sendThisMessage(MyKiGenericChatMessage message) {
        message.setOutgoing(true);
        message.setStatus("sending");
        Utils.getCurrentDevice().sendChatMessage(message);
        // Resetting the checksum forces the next showChatHistory to notify the adapter and scroll.
        lastChatSum = 0;
        pendingMessages.put(message.getId(), message);
        try {
            // toString(2) can throw JSONException. Because this is only logging, the exception is
            // ignored.
            Utils.logData("Attempted to send message " + message.toJSON().toString(2));
        } catch (Exception ignored) {
        }

        showChatHistory(mView);
        if (null != this.chatLog) {
            if (null != this.chatLog.getAdapter()) {
                this.chatLog.scrollToPosition(this.chatLog.getAdapter().getItemCount() - 1);
            }
        }
    }

    /**
     * Resets the checksum so that a recreated view is repopulated and scrolled on its first
     * render.
     */
    @Override
    public void onDestroyView() {
        Utils.logData("onDestroyView()");
        lastChatSum = 0;
        initialised = false;
        super.onDestroyView();
    }

    /**
     * Stops the audio position updates and releases the shared player. mPlayer is final and never
     * recreated, so playback is over for this instance.
     */
    @Override
    public void onDestroy() {
        chatLoaded = false;
        mHandler.removeCallbacks(mUpdateAudioPositionRunnable);
        mPlayer.release();
        Utils.logData("onDestroy()");
        super.onDestroy();
    }

    /**
     * The receiver listens for the "cmdEventLogFragment" action and must stay paired with the
     * unregister in onPause. refreshOnResume is consumed even if no view exists yet, and the
     * online state is checked on every resume.
     */
    @Override
    public void onResume() {
        isRunning = true;
        Utils.logData("onResume( refreshOnResume:" + refreshOnResume + " )");
        mActivity.registerReceiver(mCmdReceiver, new IntentFilter("cmdEventLogFragment"));
        if (refreshOnResume) {
            refreshOnResume = false;
            if (null != mView) {
                loadChat();
            }
        }
        checkDeviceOnline();
        super.onResume();
    }

    /**
     * Removing the queued reload stops polling while the fragment is not visible.
     */
    @Override
    public void onPause() {
        isRunning = false;
        Utils.logData("onPause()");
        mActivity.unregisterReceiver(mCmdReceiver);
        if (null != mView) {
            try {
                mView.removeCallbacks(loadChatRunnable);
            } catch (Exception ignored) {
            }
            chatMessage.clearFocus();
        }
        super.onPause();
    }

    /**
     * Scrolls to the last adapter row. This is a no-op before a view exists.
     */
    public void scrollChatToBottom() {
        if (null != mView) {
            RecyclerView rvChat = mView.findViewById(R.id.rvChat);
            rvChat.scrollToPosition(chatLogAdapter.getItemCount() - 1);
        }
    }

    public void checkDeviceOnline() {
        checkDeviceOnline(true);
    }

    /**
     * With queryServer true, processDeviceStatus runs only after the server answers, with a null
     * failure callback. In both cases the status is read from the current device object, not from
     * the response.
     */
    public void checkDeviceOnline(boolean queryServer) {
        if (null == mView) {
            return;
        }
        if (queryServer) {
            MyKiGenericAPI.isDeviceOnline(Utils.getCurrentDeviceID(), response1 -> processDeviceStatus(), null);
        } else {
            processDeviceStatus();
        }
    }

    /**
     * Offline shows a banner sliding in from the bottom, and online slides it out. Video call
     * requires the device to be online and video-capable, while call-me requires only online.
     * Emoji and camera follow capability alone. A positive maximum caps typed input, so 160 allows
     * no more than 160 characters, and 0 or less removes every input filter.
     */
    private void processDeviceStatus() {
        if (Utils.getCurrentDevice().isOnline()) {
            Utils.hideElementWithAnimation(mView.findViewById(R.id.deviceIsOffline), R.anim.slide_out_to_bottom);
        } else {
            Utils.showElementWithAnimation(mView.findViewById(R.id.deviceIsOffline), R.anim.slide_in_from_bottom, true);
        }

        mView.findViewById(R.id.btnVideoCall).setVisibility(
                Utils.getCurrentDevice().isOnline() && Utils.getCurrentDevice().canCallWithVideo()
                        ? View.VISIBLE : View.GONE
        );

        mView.findViewById(R.id.btnVoiceCallMe).setVisibility(
                Utils.getCurrentDevice().isOnline()
                        ? View.VISIBLE : View.GONE
        );

        mView.findViewById(R.id.sendEmo).setVisibility(
                Utils.getCurrentDevice().canReceiveEmoji()
                        ? View.VISIBLE : View.GONE
        );
        mView.findViewById(R.id.chatCam).setVisibility(
                Utils.getCurrentDevice().canReceiveImages()
                        ? View.VISIBLE : View.GONE
        );
        if (0 < Utils.getCurrentDevice().getTextMessageMaxLength()) {
            chatMessage.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Utils.getCurrentDevice().getTextMessageMaxLength())});
        } else {
            chatMessage.setFilters(new InputFilter[]{});
        }
    }

    /**
     * Drops history, pending messages and the checksum, and clears chatLoaded so the next loadChat
     * fetches from the server. The broadcast command "cmdClearWhateverYouHaveCached" triggers it.
     */
    public void clearChat() {
        lastChatSum = 0;
        chatHistory = new JSONArray();
        pendingMessages.clear();
        chatLoaded = false;
        if (null != chatLogAdapter) {
            chatLogAdapter.clear();
        }
        Utils.logData("Chat cleared");
    }

    /**
     * Reads the "chat"/"chatHistory" entry cached for the device id stored under
     * "lastSelectedDevice". chatLoaded is cleared after rendering because showChatHistory sets it
     * true, and cached data must not stop the next loadChat from fetching.
     */
    public void loadChatCache(View mView) {
        chatHistory = Preferences.getDeviceCachedData_JSONArray(
                mActivity,
                Preferences.getString(mActivity, "lastSelectedDevice", ""),
                "chat",
                "chatHistory"
        );
        Utils.logData("Loaded from history: " + chatHistory.length() + " chat messages");
        if (chatHistory.length() > 0) {
            showChatHistory(mView);
            chatLoaded = false;
        }
    }

    public void loadChat() {
        loadChat(false);
    }

    /**
     * Any queued reload is removed first, so an automatic reload and a manual one do not both run.
     * Without force, an already loaded chat is only re-rendered. Otherwise the fragment subscribes
     * to device events, and a successful response replaces chatHistory and is rendered; errors
     * have no callback. The online check and map overlays run right away and do not wait for the
     * response.
     */
    public void loadChat(boolean forceReload) {
        if (null == mView) return;

        try {
            mView.removeCallbacks(loadChatRunnable);
        } catch (Exception ignored) {
        }
        if (chatLoaded && !forceReload) {
            Utils.logData("Chat already loaded. Just showing it...");
            if (null != mView) {
                showChatHistory(mView);
            }
            return;
        }
        Utils.getCurrentDevice().addDeviceEventListener(mDeviceEventListener);
        MyKiGenericAPI.getDeviceChatHistory(
                Utils.getCurrentDeviceID(),
                Utils.getUserName(),
                Utils.getCurrentDevice().isOwnedByMe(),
                response -> {
                    Utils.logData("Chat log arrived. Length: " + response.length());
                    chatHistory = response;
                    showChatHistory(mView);
                },
                null
        );
        checkDeviceOnline();
        mActivity.showMapOverlays();
    }

    /**
     * Shows "No messages" and clears the adapter when both history and pending messages are empty.
     * Otherwise each history item is turned into a row with time separators, confirmed items are
     * removed from pending, and pending messages are appended after that. The method then decides
     * whether to refresh, poll again, and hide the splash and loading screens.
     */
    public void showChatHistory(View mView) {
        if (null == mView) {
            Utils.logData("No mView, no showChatHistory() !!");
            return;
        }
        TextView currentDate = mView.findViewById(R.id.currentDate);
        long newChatSum = 0;
        MyKiGenericChatMessage message;
        int unseenMessages = 0;
        JSONObject currentMessage;
        int messageStatusUpdates = 0;
        int undeliveredMessages = 0;

        if (((0 == chatHistory.length()) && (0 == pendingMessages.size()))) {
            Utils.logData("No history and no pending messages. Clearing chat log");
            currentDate.setText(R.string.label_No_messages);
            if (null != chatLogAdapter) {
                chatLogAdapter.clear();
            }
        } else {
            // Creates the adapter if it is missing, so updateItem below always has a target.
            if (null == chatLogAdapter) {
                chatLogAdapter = new ChatLogAdapter(mActivity, new ArrayList<>());
                chatLog.setAdapter(chatLogAdapter);
            }

            Utils.logData("Showing chat history with " + chatHistory.length() + " item(s)");
            // lastMinute starts at 0, so the first message is always far enough from it to get a
            // separator.
            long lastMinute = 0, thisMinute;

            for (int messageIndex = 0; messageIndex < chatHistory.length(); messageIndex++) {
                currentMessage = chatHistory.optJSONObject(messageIndex);
                if (null == currentMessage) {
                    continue;
                }

                // Integer division: msgid 4321 adds 4. Ids 1000 and 1999 both add 1, so a change
                // inside the same thousand leaves the sum the same.
                newChatSum += chatHistory.optJSONObject(messageIndex).optLong("msgid") / 1000;
                Calendar thisMessageCal = Calendar.getInstance();
                // Uses "time" in milliseconds when present, otherwise parses the "tstamp" string
                // as UTC.
                thisMessageCal.setTimeInMillis(currentMessage.has("time")
                        ? currentMessage.optLong("time")
                        : Utils.fromUtcString(currentMessage.optString("tstamp")));
                // clear seconds
                thisMessageCal.set(Calendar.SECOND, 0);
                thisMessageCal.set(Calendar.MILLISECOND, 0);
                thisMinute = thisMessageCal.getTimeInMillis();
                // if the difference is more than 5 minutes, show a time separator
                if (Math.abs(lastMinute - thisMinute) > 1000 * 60 * 5) {
                    lastMinute = thisMinute;
                    MyKiGenericChatMessage separatorMessage = new MyKiGenericChatMessage(lastMinute);
                    // The separator's id is derived from its minute, so the same minute produces
                    // the same id on every render.
                    separatorMessage.setId(String.valueOf(1000 * lastMinute));
                    chatLogAdapter.updateItem(separatorMessage);
                }
                message = new MyKiGenericChatMessage(currentMessage);
                processMessageForDisplay(message);
                // A history item with the same id confirms the pending copy, which is dropped so
                // the pending loop below does not add it twice.
                pendingMessages.remove(message.getId());

                // Only outgoing messages are counted. Seen ones count as a status update when the
                // adapter still holds a different status. Unseen ones are counted as undelivered
                // or as delivered but unseen.
                if (message.isOutgoing()) {
                    if (message.isSeen()) {
                        // The lookup runs before updateItem, so it still sees the previously
                        // displayed status.
                        MyKiGenericChatMessage foundMessage = chatLogAdapter.findMessageByID(message.getId());
                        if ((null != foundMessage) && (!foundMessage.getStatus().equals(message.getStatus()))) {
                            messageStatusUpdates++;
                        }
                    } else {
                        if (!message.isDelivered()) {
                            undeliveredMessages++;
                        } else {
                            unseenMessages++;
                        }
                    }
                }
                chatLogAdapter.updateItem(message);
            }

            // Pending messages come after all history rows, and each one that is not seen adds to
            // unseenMessages. That alone can keep the ten-second reload going.
            for (MyKiGenericChatMessage pendingMsg : pendingMessages.values()) {
                processMessageForDisplay(pendingMsg);
                Utils.logData("Pending message: " + pendingMsg.toString());
                chatLogAdapter.updateItem(pendingMsg.getId(), pendingMsg);
                chatLogAdapter.notifyDataSetChanged();
                if (!pendingMsg.isSeen()) {
                    unseenMessages++;
                }
            }

            Utils.logData("Old chatSum: " + lastChatSum);
            Utils.logData("New chatSum: " + newChatSum);
            // If the checksum was 17 and a new message with msgid 5000 raises it to 22, the list
            // is notified and scrolled to the bottom. When it is unchanged, the rows were updated
            // without notifying the adapter.
            if (newChatSum != lastChatSum) {
                Utils.logData("ChatSum differs ( " + (newChatSum - lastChatSum) + " ). Updating...");
                lastChatSum = newChatSum;
                chatLogAdapter.notifyDataSetChanged();
                RecyclerView rvChat = mView.findViewById(R.id.rvChat);
                rvChat.scrollToPosition(chatLogAdapter.getItemCount() - 1);
            } else {
                Utils.logData("ChatSum same. No update necessary");
            }
        }
        updateHeaderDates();

        // A changed delivery status does not change the msgid sum, so it needs its own notify.
        if (messageStatusUpdates > 0) {
            Utils.logData("Number of messages that changed status: " + messageStatusUpdates);
            chatLogAdapter.notifyDataSetChanged();
        }
        // && binds tighter than ||, so undelivered messages alone trigger a reload. Unseen
        // messages trigger one only when the device reports that messages can be seen. A device id
        // must be selected in both cases.
        if ((Utils.getCurrentDeviceID().length() > 0) &&
                ((Utils.getCurrentDevice().messageCanBeSeen() && (unseenMessages > 0) || (undeliveredMessages > 0)))
        ) {
            // still have unseen messages, reload every 10 seconds
            Utils.logData("Unseen message count: " + unseenMessages + ", undelivered: " + undeliveredMessages + ". Will reload...");
            chatLoaded = false;
            refreshOnResume = true;
            // Posted on mView, so loadChat and onPause can remove it.
            mView.postDelayed(loadChatRunnable, 10000);
        }

        chatLoaded = true;
        // The splash and loading screens are hidden only when the chat tab is the current
        // navigation item.
        if (mActivity.getCurrentNavigationItem() == Constants.homePages.CHAT) {
            mActivity.hideSplash();
            if (!keepLoadingScreen) {
                // Don't hide it if we're not supposed to
                Utils.hideLoading();
            }
        }
    }

    /**
     * Photo and audio messages, in both directions, are flagged as downloading media. Other types,
     * and a null message or type, are left unchanged.
     */
    public void processMessageForDisplay(MyKiGenericChatMessage message) {
        if (null == message || null == message.getType()) return;
        switch (message.getType()) {
            case OUTGOING_PHOTO:
            case INCOMING_PHOTO:
            case INCOMING_AUDIO:
            case OUTGOING_AUDIO:
                message.setMediaDownloading(true);
                break;
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so commands arrive only while the
     * fragment is resumed. Actions other than "cmdEventLogFragment" are ignored.
     */
    private final BroadcastReceiver mCmdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((null == intent) || (!"cmdEventLogFragment".equals(intent.getAction()))) return;
            String msgPayload = intent.getStringExtra("what");
            Utils.logData("Received command to " + msgPayload);
            // The payload extra may be absent; it then becomes the text "null" and matches no case.
            switch (String.valueOf(msgPayload)) {
                case "cmdClearWhateverYouHaveCached":
                    clearChat();
                    break;
                // Not forced, so an already loaded chat is only re-rendered.
                case "cmdRefreshWhateverYouNeedToRefresh":
                    loadChat();
                    break;
                default:
                    // nothing for now
            }
        }
    };

    /**
     * Returns true when back was consumed: the text field loses focus first, or else the emoji
     * panel is closed. False means there was nothing to dismiss here.
     */
    public boolean canGoBack() {
        if (null == mView) return hideEmoListIfVisible();
        if (chatMessage.hasFocus()) {
            chatMessage.clearFocus();
            return true;
        }
        return hideEmoListIfVisible();
    }

    /**
     * Registered with the current device by loadChat.
     */
    private final MyKiGenericDeviceEventListener mDeviceEventListener = new MyKiGenericDeviceEventListener() {
        @Override
        public void onChatMessageSent(MyKiGenericChatMessage message) {
            // Updates the matching row, if the adapter has one, to the sent state. The checksum is
            // reset and keepLoadingScreen cleared so the re-render refreshes the list and may hide
            // the loading indicator.
            if ((null == mView) || (null == chatLogAdapter)) return;
            Utils.logData("A message was sent and view is OK... " + message.toString());
            lastChatSum = 0;
            MyKiGenericChatMessage messageSent = chatLogAdapter.findMessageByID(message.getId());
            if (null != messageSent) {
                Utils.logData("Updating message " + messageSent);
                chatLogAdapter.updateItem(message.getId(), message);
                chatLogAdapter.notifyDataSetChanged();
            }
            keepLoadingScreen = false;
            showChatHistory(mView);
        }

        @Override
        public void onChatMessageFailed(MyKiGenericChatMessage message, String errorDescription) {
            // A failure is only logged. The message stays in pendingMessages with its last status.
            Utils.logData("Message " + message.toString() + " failed to send. Reason: " + errorDescription);
        }

    };

    /**
     * Takes the first and last visible rows, and when only one exists it stands for both; no
     * visible row blanks the header. If both fall on the same calendar day the header shows one
     * "MMM d" date, otherwise a "first - last" range. A year is appended to any date outside the
     * current year.
     */
    private void updateHeaderDates() {
        if (null == mView) return;
        RecyclerView rvChat = mView.findViewById(R.id.rvChat);
        LinearLayoutManager lm = (LinearLayoutManager) rvChat.getLayoutManager();
        if (null == lm) return;
        TextView currentDate = mView.findViewById(R.id.currentDate);

        if (null != chatLogAdapter) {
            MyKiGenericChatMessage firstMessage = null, lastMessage = null;

            int firstPos = lm.findFirstVisibleItemPosition();
            int lastPos = lm.findLastVisibleItemPosition();
            if (firstPos != RecyclerView.NO_POSITION) {
                firstMessage = chatLogAdapter.getItem(firstPos);
            }
            if (lastPos != RecyclerView.NO_POSITION) {
                lastMessage = chatLogAdapter.getItem(lastPos);
            }
            if ((null == firstMessage) && (null != lastMessage)) {
                firstMessage = lastMessage;
            }
            if ((null != firstMessage) && (null == lastMessage)) {
                lastMessage = firstMessage;
            }

            if (null == firstMessage) {
                currentDate.setText("");
                return;
            }
            Calendar firstCal = Calendar.getInstance();
            Calendar lastCal = Calendar.getInstance();

            firstCal.setTimeInMillis(firstMessage.getTime());
            firstCal.set(Calendar.SECOND, 0);
            firstCal.set(Calendar.MILLISECOND, 0);

            lastCal.setTimeInMillis(lastMessage.getTime());
            lastCal.set(Calendar.SECOND, 0);
            lastCal.set(Calendar.MILLISECOND, 0);

            Calendar thisYearCal = Calendar.getInstance();
            int thisYear = thisYearCal.get(Calendar.YEAR);

            if (
                    (firstCal.get(Calendar.DAY_OF_MONTH) == lastCal.get(Calendar.DAY_OF_MONTH))
                            && (firstCal.get(Calendar.MONTH) == lastCal.get(Calendar.MONTH))
                            && (firstCal.get(Calendar.YEAR) == lastCal.get(Calendar.YEAR))
            ) {
                currentDate.setText(Utils.formatDate(
                        firstCal.getTimeInMillis(),
                        "MMM d" + (firstCal.get(Calendar.YEAR) != thisYear ? ", yyyy" : "")
                ));

            } else {
                currentDate.setText(String.format(
                        Locale.getDefault(),
                        "%s - %s",
                        Utils.formatDate(
                                firstCal.getTimeInMillis(),
                                "MMM d" + (firstCal.get(Calendar.YEAR) != thisYear ? ", yyyy" : "")
                        ),
                        Utils.formatDate(
                                lastCal.getTimeInMillis(),
                                "MMM d" + (lastCal.get(Calendar.YEAR) != thisYear ? ", yyyy" : "")
                        )
                ));

            }
        }

    }

    /**
     * One player is shared by every audio message in the list. Switching messages pauses and
     * reuses it.
     */
    private final MediaPlayer mPlayer = new MediaPlayer();
    private final Runnable mUpdateAudioPositionRunnable = this::updateAudioPositionRunnable;
    private final Runnable mUpdateAudioRecordingTimerRunnable = this::updateAudioRecordingTimer;

    /**
     * If a different message is playing, it is paused and marked stopped first, which leaves the
     * player idle. An idle player is reset, loaded with this message's local file, prepared
     * synchronously and started. Because of the reset, even resuming a paused message begins again
     * from the start. Tapping the message that is playing pauses it. Exceptions are printed and
     * the flags keep their current values.
     */
    public void playPauseMessage(MyKiGenericChatMessage message) {
        try {
            if ((null != mAudioMessage) && !mAudioMessage.equals(message) && mPlayer.isPlaying()) {
                mAudioMessage.setPlaying(false);
                chatLogAdapter.notifyDataSetChanged();
                mPlayer.pause();
            }
            mAudioMessage = message;
            if (!mPlayer.isPlaying()) {
                mPlayer.reset();
                mPlayer.setDataSource(message.getLocalMediaFile());
                chatLogAdapter.notifyDataSetChanged();
                mPlayer.prepare();
                synchronized (mPlayer) {
                    // The completion listener captures this call's message, so the flag is cleared
                    // on the message that finished.
                    mPlayer.setOnCompletionListener(mp -> {
                        message.setPlaying(false);
                        chatLogAdapter.notifyDataSetChanged();
                    });
                    mPlayer.start();
                    message.setPlaying(true);
                    // Called directly once to start the progress loop, which then reposts itself.
                    updateAudioPositionRunnable();
                }
            } else {
                mPlayer.pause();
                message.setPlaying(false);
                chatLogAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only while playing. A position of 15000 ms in a 60000 ms file gives 0.25. The update is
     * reposted every 999 ms and stops once the player is paused or finished.
     */
    private void updateAudioPositionRunnable() {
        if (mPlayer.isPlaying()) {
            float progress = ((float) mPlayer.getCurrentPosition() / mPlayer.getDuration());
            mAudioMessage.setAudioPlayPercent(progress);
            mAudioMessage.setAudioTimePosition(mPlayer.getCurrentPosition());
            mHandler.postDelayed(mUpdateAudioPositionRunnable, 999);
            chatLogAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 125 seconds since recordingStart gives 2 minutes and 5 seconds, shown as "02:05". The timer
     * reposts itself every second until stopRecordingAudio removes it.
     */
    private void updateAudioRecordingTimer() {
        mActivity.runOnUiThread(() -> {
            recordingDuration = (System.currentTimeMillis() - recordingStart) / 1000;
            long minutes = TimeUnit.SECONDS.toMinutes(recordingDuration);
            long seconds = recordingDuration - TimeUnit.MINUTES.toSeconds(minutes);
            String timeText = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
            recordingTimer.setText(timeText);
            mHandler.postDelayed(mUpdateAudioRecordingTimerRunnable, 1000);
        });
    }

    /**
     * micHeld is set immediately, but recording starts only in the permission callback. Audio
     * comes from the microphone into an MPEG_4 container with AAC encoding, written to a temp file
     * with an ".mp3" suffix in the activity's image storage directory.
     */
    private void recordAudio() {
        micHeld = true;
        mActivity.checkPermissions(
                670,
                (BaseActivity.OnMicrophonePermissionGrantedListener) grantedSD -> {
                    // A release that arrives before the permission callback clears micHeld, so
                    // recording is skipped and cancelAudio is reset.
                    if (cancelAudio || !micHeld) {
                        cancelAudio = false;
                        return;
                    }
                    if (!grantedSD) {
                        return;
                    }
                    recordingHolder.setVisibility(View.VISIBLE);
                    recordingStart = System.currentTimeMillis();
                    recordingTimer.setText("00:00");
                    recorder = new MediaRecorder();
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    File storageDirectory = mActivity.determineImageStorageDirectory();
                    try {
                        recordedAudio = File.createTempFile("tempAudioRecording", ".mp3", storageDirectory);
                        Utils.logData("Will save recording to " + recordedAudio.getAbsolutePath());
                    } catch (Exception e) {
                        Utils.logData("Failed to create temp file tempAudioRecording in " + storageDirectory);
                        e.printStackTrace();
                    }
                    recorder.setOutputFile(recordedAudio.getPath());
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                    try {
                        recorder.prepare();
                    } catch (Exception e) {
                        Utils.logData("!!!Exception in player preparation: " + e.getMessage());
                        e.printStackTrace();
                    }
                    // recordingStart is set again after start() so the timer and duration count
                    // from when recording actually began.
                    recorder.start();
                    recordingStarted = true;
                    this.recordingStart = System.currentTimeMillis();

                    mUpdateAudioRecordingTimerRunnable.run();
                }
        );
    }

    /**
     * Handles the release of the mic button and picks an outcome from the whole seconds held. Zero
     * seconds, or a file of 10 bytes or less, discards the recording with the hold-to-record hint.
     * Two seconds or more is stopped and uploaded. The remaining case, one second, discards with a
     * too-short notice. For example, 1.4 s gives 1 and is too short, while 2.9 s gives 2 and is
     * sent.
     */
    private void stopRecordingAudio() {
        // The recorder will be stopped in the runnable
        recordingHolder.setVisibility(View.GONE);
        try {
            mHandler.removeCallbacks(mUpdateAudioRecordingTimerRunnable);
        } catch (Exception ignored) {
        }
        // The checks below reset cancelAudio, so a permission callback still pending reads
        // micHeld and does not start recording after the button is released.
        cancelAudio = true;
        micHeld = false;
        // Integer division truncates toward zero, so a hold of 0.9 s counts as 0.
        recordingDuration = (System.currentTimeMillis() - recordingStart) / 1000;
        Utils.logData("Recording duration: " + recordingDuration);
        if (recordingDuration == 0) {
            releaseRecorder();
            if (null != recordedAudio) {
                recordedAudio.delete();
            }
            Toast.makeText(mActivity, R.string.label_Hold_to_record_release_to_send, Toast.LENGTH_SHORT).show();
            recordingStart = 0;
            cancelAudio = false;
        } else if ((null != recordedAudio) && (recordedAudio.length() <= 10)) {
            releaseRecorder();
            Utils.logData("Recording file size: " + recordedAudio.length() + "b. Ignoring...");
            Toast.makeText(mActivity, R.string.label_Hold_to_record_release_to_send, Toast.LENGTH_SHORT).show();
            recordedAudio.delete();
            cancelAudio = false;
        } else if ((recordingDuration >= 2) && (null != recordedAudio)) {
            Utils.showLoading(mActivity);
            // The recorder is stopped and released only inside this task, which runs 666 ms later
            // and only if recording actually started; its exceptions are ignored.
            mHandler.postDelayed(() -> {
                try {
                    if (recordingStarted) {
                        recorder.stop();
                        recorder.release();
                    }
                } catch (Exception ignored) {
                }

                // The message first holds the local file path and is added to pendingMessages. The
                // base64 file is uploaded under a millisecond-timestamp name, and on success the
                // content becomes the returned URL before sending.
                MyKiGenericChatMessage message = Utils.getCurrentDevice().generateMessage(
                        "audio",
                        "",
                        Utils.getUserName()
                );
                message.setContent(recordedAudio.getAbsolutePath());
                pendingMessages.put(message.getId(), message);
                keepLoadingScreen = true;
                Utils.logData("Uploading audio...");
                MyKiGenericAPI.uploadFile(
                        Utils.getCurrentDeviceID(),
                        System.currentTimeMillis() + ".mp3",
                        Utils.fileToBase64(recordedAudio),
                        responseUploadAudio -> {
                            message.setContent(responseUploadAudio.optString("url"));
                            sendThisMessage(message);
                            Utils.hideLoading();
                            // The rename happens after sending and keeps the file in the same
                            // directory under <message id>.mp3. The recordedAudio field still
                            // holds the old path afterwards.
                            File datedRecording = new File(recordedAudio.getParentFile().getAbsolutePath(), message.getId() + ".mp3");
                            Utils.logData("Renaming " + recordedAudio.getName() + " to " + datedRecording.getName());
                            recordedAudio.renameTo(datedRecording);
                            cancelAudio = false;
                        },
                        () -> {
                            cancelAudio = false;
                            keepLoadingScreen = false;
                            Utils.hideLoading();
                        });
            }, 666);
        } else {
            releaseRecorder();
            if (null != recordedAudio) {
                recordedAudio.delete();
            }
            Toast.makeText(mActivity, R.string.label_Audio_recording_too_short_, Toast.LENGTH_SHORT).show();
            recordingStart = 0;
            cancelAudio = false;
        }
    }

    /**
     * stop and release each have their own try, so release still runs when stop throws, for
     * example when no audio was captured. The field is not cleared afterwards.
     */
    private void releaseRecorder() {
        if (null == recorder) return;
        try {
            recorder.stop();
        } catch (Exception ignored) {
        }
        try {
            recorder.release();
        } catch (Exception ignored) {
        }
    }

    private void showEmoList() {
        Utils.showElementWithAnimation(emoHolder, R.anim.fade_in, true);
    }

    private void hideEmoList() {
        Utils.hideElementWithAnimation(emoHolder, R.anim.fade_out);
    }

    /**
     * Returns whether the panel was visible and has been closed. Both the emoji toggle and
     * canGoBack rely on this result.
     */
    public boolean hideEmoListIfVisible() {
        if (emoHolder.getVisibility() == View.VISIBLE) {
            hideEmoList();
            return true;
        }
        return false;
    }

}
