/*
 * Shows a chat conversation in a RecyclerView, keeping the message list sorted by time and
 * choosing an incoming, outgoing or date-separator layout for each row. Binding shows the views
 * for the message's kind (text, emote, photo or audio) and hides the others. For a message flagged
 * as downloading, binding also starts a fetch through Utils.getFileOrDownloadIt, and the callbacks
 * update the message and, if it is still bound there, the holder. While the chat page is current,
 * binding a visible unseen incoming message marks it seen and sends a delivery report. The
 * RecyclerView and layout manager come from onAttachedToRecyclerView, and setChatFragment must be
 * called before audio controls are tapped.
 */
package com.weldalia.mykifamily.adapters;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.Constants;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.fragments.ChatFragment;
import com.weldalia.mykifamily.helpers.GenericFileProvider;
import com.weldalia.mykifamily.helpers.MyKiGenericChatMessage;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;
import com.github.ybq.android.spinkit.SpinKitView;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ChatLogAdapter extends RecyclerView.Adapter<ChatLogAdapter.ChatLogViewHolder> {

    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private final static int CHAT_INCOMING = 0;
    private final static int CHAT_OUTGOING = 1;
    private final static int CHAT_DATE = 2;

    /**
     * The caller's list itself, sorted in place by sortItems and cleared by clear.
     */
    private final List<MyKiGenericChatMessage> chatLog;
    private final MainActivity mainActivity;
    /**
     * Both colours are resolved from theme attributes in the constructor; their data field is used
     * as the tint for the delivery-status icon.
     */
    private final TypedValue msgUnseenColour = new TypedValue();
    private final TypedValue msgSeenColour = new TypedValue();
    private ChatFragment chatFragment;
    /**
     * Emote drawables, indexed by the message's emote index when binding.
     */
    private final TypedArray emoList;
    /**
     * Stays null until onAttachedToRecyclerView runs; until then onBindViewHolder skips marking
     * messages as seen.
     */
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;

    public static class ChatLogViewHolder extends RecyclerView.ViewHolder {

        public ImageView cIcon, dlr, mPlayPause, mEmo, mPhoto;
        public TextView msgDate, msgContent, mAudioTimePosition;
        public View audioHolder;
        public SpinKitView mPhotoLoading, mAudioLoading;
        /**
         * The message this holder was last bound to; download callbacks compare it with their own
         * message so a recycled holder is not updated with another message's media.
         */
        private MyKiGenericChatMessage boundMessage;

        public ChatLogViewHolder(View itemView) {

            super(itemView);
            cIcon = itemView.findViewById(R.id.contactIcon);
            mPlayPause = itemView.findViewById(R.id.messageAudio);
            mEmo = itemView.findViewById(R.id.messageEmo);
            mPhoto = itemView.findViewById(R.id.messagePhoto);
            msgDate = itemView.findViewById(R.id.messageTime);
            msgContent = itemView.findViewById(R.id.messageText);
            audioHolder = itemView.findViewById(R.id.audioMessageHolder);
            mPhotoLoading = itemView.findViewById(R.id.messageDownloading);
            mAudioLoading = itemView.findViewById(R.id.audioDownloading);
            mAudioTimePosition = itemView.findViewById(R.id.audioMessageTimer);
            dlr = itemView.findViewById(R.id.msgStatus);

        }
    }

    public ChatLogAdapter(com.weldalia.mykifamily.activities.MainActivity mainActivity, List<MyKiGenericChatMessage> chatLog) {

        this.mainActivity = mainActivity;
        this.chatLog = chatLog;
        // Sorts the passed list by time before any row is bound.
        sortItems();
        emoList = mainActivity.getResources().obtainTypedArray(R.array.emoList);
        mainActivity.getTheme().resolveAttribute(R.attr.messageSeenColour, msgSeenColour, true);
        mainActivity.getTheme().resolveAttribute(R.attr.messageUnseenColour, msgUnseenColour, true);

    }

    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        // The cast throws ClassCastException if the RecyclerView uses a layout manager that is not
        // a LinearLayoutManager.
        mLinearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public ChatLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The view type comes from getItemViewType; the default branch covers CHAT_OUTGOING.
        switch (viewType) {

            case CHAT_INCOMING:
                return new ChatLogViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_incoming, parent, false));

            case CHAT_DATE:
                return new ChatLogViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_date, parent, false));

            default:
                return new ChatLogViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_outgoing, parent, false));

        }

    }

    public void setChatFragment(ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
    }

    @Override
    public void onBindViewHolder(final ChatLogViewHolder holder, final int position) {

        // Set before anything else, so callbacks started by an earlier bind of this holder see a
        // different message and leave its views alone.
        final MyKiGenericChatMessage msg = chatLog.get(position);
        holder.boundMessage = msg;
        final GenericMyKiDevice currentDevice = Utils.getCurrentDevice();

        // The view lookups return null when a layout has no such view, so the contact icon and
        // delivery-status icon are only set on layouts that contain them.
        if (holder.cIcon != null) {

            // Icon order: the device's own image file, then the shared placeholder bitmap, then
            // the placeholder drawable.
            if (currentDevice.hasImage())
                holder.cIcon.setImageBitmap(BitmapFactory.decodeFile(currentDevice.getFullImagePath(mainActivity)));
            else if (MainActivity.deviceNamePlaceholder != null)
                holder.cIcon.setImageBitmap(MainActivity.deviceNamePlaceholder);
            else
                holder.cIcon.setImageResource(R.drawable.device_icon_placeholder);

            Utils.roundThisView(holder.cIcon);

        }

        if (holder.dlr != null) {

            // The tint follows the seen flag, and the icon is a double mark once delivered and a
            // single one before.
            holder.dlr.setImageTintList(ColorStateList.valueOf((msg.isSeen() ? msgSeenColour : msgUnseenColour).data));
            holder.dlr.setImageResource(msg.isDelivered() ? R.drawable.dlr_double : R.drawable.dlr_single);

        }

        // Any exception while binding the message body or starting a download is printed, and the
        // seen handling below still runs.
        try {

            switch (msg.getType()) {

                case SEPARATOR_TIME:
                    Calendar now = Calendar.getInstance();
                    Calendar msgTime = Calendar.getInstance();
                    msgTime.setTimeInMillis(msg.getTime());
                    boolean isToday = Utils.isToday(msgTime);
                    boolean isThisYear = msgTime.get(Calendar.YEAR) == now.get(Calendar.YEAR);
                    // The format depends on age: a message from today shows only "HH:mm" (for
                    // example 14:05), an earlier one from this calendar year adds month and day,
                    // and one from another year also adds the year.
                    holder.msgDate.setText(Utils.formatDate(msgTime.getTimeInMillis(), isToday ? "HH:mm" : (isThisYear ? "MMM d, HH:mm" : "MMM d, yyyy, HH:mm")));
                    break;

                case INCOMING_AUDIO:
                case OUTGOING_AUDIO:
                    holder.mEmo.setVisibility(View.GONE);
                    holder.msgContent.setVisibility(View.GONE);
                    holder.mPhoto.setVisibility(View.GONE);
                    holder.mPhotoLoading.setVisibility(View.GONE);
                    holder.audioHolder.setVisibility(View.VISIBLE);
                    // Both taps call chatFragment, so it must have been set through
                    // setChatFragment before the user can tap.
                    holder.mPlayPause.setOnClickListener(v -> chatFragment.playPauseMessage(msg));
                    holder.mAudioTimePosition.setOnClickListener(v -> chatFragment.playPauseMessage(msg));

                    if (msg.isMediaDownloading()) {

                        holder.mAudioLoading.setVisibility(View.VISIBLE);
                        holder.mPlayPause.setVisibility(View.GONE);
                        holder.mAudioTimePosition.setVisibility(View.GONE);

                    } else {

                        holder.mAudioLoading.setVisibility(View.GONE);
                        holder.mPlayPause.setVisibility(View.VISIBLE);
                        holder.mPlayPause.setImageResource(msg.isPlaying() ? R.drawable.audio_message_pause : R.drawable.audio_message_play);
                        holder.mAudioTimePosition.setVisibility(View.VISIBLE);
                        // While playing, the shown time runs one second ahead of the position and
                        // is capped at the length, then truncated to whole seconds. For a 10000 ms
                        // clip, position 4200 gives 5200, shown as 5 seconds, and position 9500
                        // gives 10500, capped to 10000, shown as 10. A clip that is not playing
                        // shows its full length.
                        int dur = msg.isPlaying() ? msg.getAudioTimePosition() + 1000 : msg.getAudioLength();
                        if (dur > msg.getAudioLength()) dur = msg.getAudioLength();
                        holder.mAudioTimePosition.setText(Utils.timeBetweenFormatted(dur / 1000));

                    }

                    break;

                case OUTGOING_PHOTO:
                case INCOMING_PHOTO:
                    holder.audioHolder.setVisibility(View.GONE);
                    holder.mEmo.setVisibility(View.GONE);
                    holder.msgContent.setVisibility(View.GONE);
                    holder.mPhoto.setVisibility(View.VISIBLE);
                    holder.mPhotoLoading.setVisibility(View.GONE);
                    // A downloaded photo is decoded from the bytes held on the message, not from
                    // the file; getLocalMediaFile only decides whether it is ready and gives
                    // viewPhoto its path.
                    if (msg.isMediaDownloading()) {
                        holder.mPhotoLoading.setVisibility(View.VISIBLE);
                    } else if (msg.getLocalMediaFile() != null) {
                        holder.mPhotoLoading.setVisibility(View.GONE);
                        holder.mPhoto.setImageBitmap(BitmapFactory.decodeByteArray(msg.getMediaContents(), 0, msg.getMediaContents().length));
                        Utils.roundThisView(holder.mPhoto, 125f);
                        holder.mPhoto.setVisibility(View.VISIBLE);
                        holder.mPhoto.setOnClickListener(v -> viewPhoto(msg));
                    }
                    break;

                case OUTGOING_EMOTE:
                case INCOMING_EMOTE:
                    holder.audioHolder.setVisibility(View.GONE);
                    holder.msgContent.setVisibility(View.GONE);
                    holder.mPhoto.setVisibility(View.GONE);
                    holder.mPhotoLoading.setVisibility(View.GONE);
                    holder.mEmo.setVisibility(View.VISIBLE);
                    // getResourceId returns 0 when the index has no resource.
                    holder.mEmo.setImageResource(emoList.getResourceId(msg.getEmoIndex(), 0));
                    break;

                // Text messages, and any type not handled above, show their content as plain text.
                default:
                    holder.audioHolder.setVisibility(View.GONE);
                    holder.mEmo.setVisibility(View.GONE);
                    holder.mPhoto.setVisibility(View.GONE);
                    holder.mPhotoLoading.setVisibility(View.GONE);
                    holder.msgContent.setVisibility(View.VISIBLE);
                    holder.msgContent.setText(msg.getContent());
                    break;

            }

            // The fetch starts from binding whenever the message is still flagged as downloading.
            if (msg.isMediaDownloading()) {

                // Used as a lock while the audio length is stored
                final MediaPlayer mediaPlayer = new MediaPlayer();
                // getContent holds the media path; its last path segment names the local file.
                final String fileName = new File(msg.getContent()).getName();

                // The callbacks update the holder captured at bind time only while it is still
                // bound to this message.
                Utils.getFileOrDownloadIt(mainActivity, fileName, msg.getContent(), new Utils.FileDownloadResult() {
                    @Override
                    public void fileDownloadStarted() {
                        // Raises the flag again on the message even if the holder has been
                        // rebound.
                        msg.setMediaDownloading(true);
                        if (holder.boundMessage != msg) return;
                        switch (msg.getType()) {
                            case INCOMING_AUDIO:
                            case OUTGOING_AUDIO:
                                holder.mAudioLoading.setVisibility(View.VISIBLE);
                                break;
                            case INCOMING_PHOTO:
                            case OUTGOING_PHOTO:
                                holder.mPhotoLoading.setVisibility(View.VISIBLE);
                                break;
                        }
                    }

                    @Override
                    public void fileDownloadFinished(String concatName) {
                        // Read once on entry, so all of this callback's view updates follow the
                        // same check.
                        boolean bound = holder.boundMessage == msg;
                        if (Utils.isAudio(concatName)) {
                            // A separate player is prepared on the file only to read its duration
                            // in milliseconds, and it is released in the finally block.
                            MediaPlayer player = new MediaPlayer();
                            try {
                                player.reset();
                                player.setDataSource(concatName);
                                player.prepare();
                                synchronized (mediaPlayer) {
                                    msg.setAudioLength(player.getDuration());
                                }
                                if (bound) {
                                    holder.mPlayPause.setVisibility(View.VISIBLE);
                                    holder.mPlayPause.setImageResource(R.drawable.audio_message_play);
                                    holder.mAudioTimePosition.setVisibility(View.VISIBLE);
                                    holder.mAudioTimePosition.setText(Utils.timeBetweenFormatted(msg.getAudioLength() / 1000));
                                }
                            } catch (Exception e) {
                                Utils.logData("Failed to initialise audio at " + concatName + ": " + e.getMessage());
                                e.printStackTrace();
                            } finally {
                                player.release();
                            }
                        } else if (Utils.isImage(concatName)) {
                            if (bound) {
                                holder.mPhoto.setImageBitmap(BitmapFactory.decodeFile(concatName));
                                Utils.roundThisView(holder.mPhoto, 125f);
                                holder.mPhoto.setOnClickListener(v -> viewPhoto(msg));
                            }
                        } else {
                            Utils.logData("Don't know what to do with unknown media file " + concatName);
                            // Unknown media returns before the flags are cleared, so the message
                            // stays flagged as downloading.
                            return;
                        }
                        // The file bytes, reset playback state and local path are stored on the
                        // message; later binds draw photos from these bytes and viewPhoto opens
                        // this path.
                        msg.setMediaDownloading(false);
                        msg.setMediaContents(Utils.fileToBytes(new File(concatName)));
                        msg.setAudioTimePosition(0);
                        msg.setAudioPlayPercent(0);
                        msg.setLocalMediaFile(concatName);
                        if (bound) {
                            // Both spinners are hidden, whichever media type this row shows.
                            holder.mPhotoLoading.setVisibility(View.GONE);
                            holder.mAudioLoading.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void fileDownloadFailed() {

                        Utils.logData("Failed to download file " + fileName + " for message " + msg.getId() + " (" + msg.getTypeString() + ":" + msg.getContent() + ")");
                        // Keeps the message flagged as downloading, so the next bind starts the
                        // fetch again, while any spinners shown are hidden.
                        msg.setMediaDownloading(true);
                        if (holder.boundMessage == msg) {
                            holder.mPhotoLoading.setVisibility(View.GONE);
                            holder.mAudioLoading.setVisibility(View.GONE);
                        }

                    }
                });

                try {
                    // Releases the player created as the lock; any exception from release is
                    // ignored.
                    mediaPlayer.release();
                } catch (Exception e) {
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Seen handling needs the layout manager, so it waits for onAttachedToRecyclerView.
        if (mRecyclerView != null && mLinearLayoutManager != null) {

            if (mainActivity.getCurrentNavigationItem() == Constants.homePages.CHAT) {

                // Only unseen incoming messages that are not separators and pass isItemVisible are
                // marked seen.
                if (!msg.isSeparator() && msg.isIncoming() && !msg.isSeen() && isItemVisible(position)) {

                    // The status is set locally before the report is sent, so a rebind does not
                    // send it a second time; the badge only goes down when the report's response
                    // callback runs.
                    msg.setStatus(MyKiGenericChatMessage.MSG_STATUS_SEEN);
                    Utils.logData("Marking message " + msg.getId() + " as seen");
                    MyKiGenericAPI.sendChatMessageDeliveryReport(msg, response -> mainActivity.decreaseChatBadgeNumber(), null);

                }

                // When the row at position 0 is fully visible, the whole chat badge is reset.
                if (mLinearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0)
                    mainActivity.resetChatBadgeNumber();

            }

        }

    }

    /** Opens the message's downloaded photo in the phone's image viewer. */
    private void viewPhoto(MyKiGenericChatMessage msg) {
        // Fails with a NullPointerException if the message has no local file; the click listeners
        // that call this are only set once a local file exists.
        Utils.logData("MSG clicked: " + msg);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The viewer app is granted read access to the content URI built from the FileProvider
        // authority, which is the package name plus ".fileProvider".
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(GenericFileProvider.getUriForFile(
                mainActivity,
                mainActivity.getPackageName() + ".fileProvider",
                new File(msg.getLocalMediaFile())),
                "image/*");
        mainActivity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return chatLog.size();
    }

    /**
     * A linear search that returns the first message with this id, or null if none matches.
     */
    public MyKiGenericChatMessage findMessageByID(String id) {

        for (MyKiGenericChatMessage msg : chatLog) if (msg.getId().equals(id)) return msg;
        return null;

    }

    private boolean isItemVisible(int item) {

        if (mLinearLayoutManager == null) return false;
        int firstVisibleItem = mLinearLayoutManager.findFirstCompletelyVisibleItemPosition();
        int lastVisibleItem = mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
        // One row before the first fully visible row still counts as visible. For example, if rows
        // 3 to 7 are fully visible, rows 2 to 7 pass. When both lookups give -1 (no row fully
        // visible, as before the first layout), every row counts as visible.
        return (firstVisibleItem == -1 && lastVisibleItem == -1) || (firstVisibleItem - 1 <= item && lastVisibleItem >= item);

    }

    private void sortItems() {
        // Collections.sort is stable, so messages with equal times keep their order. Like add and
        // update, this sends no change notification to the RecyclerView.
        Collections.sort(chatLog, (o1, o2) -> Long.compare(o1.getTime(), o2.getTime()));
    }

    public void updateItem(MyKiGenericChatMessage msg) {
        updateItem(msg.getId(), msg);
    }

    /**
     * Replaces the message whose id equals messageId, which may differ from msg's own id, and
     * sorts again; if no id matches, the message is added instead. A message with no type or a
     * zero time is only logged.
     */
    public void updateItem(String messageId, MyKiGenericChatMessage msg) {

        if (msg.getType() != null && msg.getTime() != 0) {
            for (int i = 0; i < chatLog.size(); i++) {
                if (chatLog.get(i).getId().equals(messageId)) {
                    chatLog.set(i, msg);
                    sortItems();
                    return;
                }
            }
            addItem(msg);
        } else
            Utils.logData("ERRONEOUS MESSAGE TO UPDATE: " + msg.toString());

    }

    public void clear() {
        // Empties the caller's shared list as well as the rows shown.
        chatLog.clear();
        notifyDataSetChanged();
    }

    public MyKiGenericChatMessage getItem(int index) {
        // Returns null past the end of the list, but a negative index still goes to get and
        // throws.
        return (index < chatLog.size()) ? chatLog.get(index) : null;
    }

    public void addItem(MyKiGenericChatMessage chatMessage) {

        // Uses the same rules as updateItem: a null type or a zero time is rejected and logged.
        if (chatMessage.getType() != null && chatMessage.getTime() != 0) {
            chatLog.add(chatMessage);
            sortItems();
        } else
            Utils.logData("ERRONEOUS MESSAGE TO ADD: " + chatMessage.toString());

    }

    @Override
    public int getItemViewType(int position) {

        int typeOrdinal;
        try {
            // A message with a null type throws here, and its row falls back to the date layout.
            typeOrdinal = chatLog.get(position).getType().ordinal();
        } catch (Exception e) {
            Utils.logData("Oops! " + chatLog.get(position));
            return CHAT_DATE;
        }

        // Maps the message type's position in its enum to a view type
        switch (typeOrdinal) {
            // The result depends on the enum's declaration order: ordinal 8 gives a date row,
            // ordinals 0 to 3 give incoming rows, and any other ordinal, such as 5, gives an
            // outgoing row. Reordering the enum changes which layout each message gets.
            case 8:
                return CHAT_DATE;
            case 0:
            case 1:
            case 2:
            case 3:
                return CHAT_INCOMING;
            default:
                return CHAT_OUTGOING;
        }

    }

}
