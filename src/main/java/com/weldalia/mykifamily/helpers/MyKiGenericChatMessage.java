/*
 * Models one chat entry, either a text, photo, emoji or audio message in a given direction or a
 * time separator row, together with delivery status and the playback and download state a chat
 * view needs. Messages come from a received JSON object, from the default constructor for a new
 * local message, or from the long constructor for a separator. toJSON writes the fuller record
 * with from, to, id, dlr and time, while jsonToSend writes only msgid and the data block.
 * Direction is decided by comparing the sender with Utils.getCurrentDeviceID.
 */
package com.weldalia.mykifamily.helpers;

import androidx.annotation.Nullable;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class MyKiGenericChatMessage {

    /**
     * Direction is part of the type, so a photo exists as both INCOMING_PHOTO and OUTGOING_PHOTO;
     * SEPARATOR_TIME marks a row that carries only a time.
     */
    public enum MessageType {
        INCOMING_TEXT, INCOMING_PHOTO, INCOMING_EMOTE, INCOMING_AUDIO,
        OUTGOING_TEXT, OUTGOING_PHOTO, OUTGOING_EMOTE, OUTGOING_AUDIO,
        SEPARATOR_TIME
    };

    public static String MSG_STATUS_SENT = "sent";
    public static String MSG_STATUS_RECEIVED = "received";
    public static String MSG_STATUS_SEEN = "seen";
    public static String MSG_STATUS_FAILED = "failed";

    private String content;
    private String from;
    private String to;
    private String status;
    /**
     * Milliseconds, since the default constructor stores System.currentTimeMillis directly.
     */
    private long time;
    private String id;
    private int emoIndex;
    private MessageType type;
    private boolean outgoing = false;
    private byte[] mediaContents;
    private boolean playing = false;
    private int audioLength;
    private String localMediaFile;
    private boolean mediaDownloading = false;
    /**
     * Fraction of the audio already played, kept alongside audioTimePosition so the view can show
     * progress.
     */
    private float audioPlayPercent = 0.0f;
    private int audioTimePosition;

    public MyKiGenericChatMessage() {
        setTime(System.currentTimeMillis());
        // The id is the creation time in milliseconds, so two messages made in the same
        // millisecond share an id.
        setId(String.valueOf(time));
    }

    /**
     * Separator messages carry only a time and a type; id, content, from and to stay null.
     */
    public MyKiGenericChatMessage(long aDate) {
        setTime(aDate);
        setType(MessageType.SEPARATOR_TIME);
    }

    /**
     * With a null source or no "data" object, every field keeps its default and type stays null.
     */
    public MyKiGenericChatMessage(@Nullable JSONObject source) {
        if (source != null) {
            JSONObject jData = source.optJSONObject("data");
            if (jData != null) {
                // When the sender equals the current device ID the message is marked incoming with
                // an INCOMING_* type; any other sender makes it outgoing.
                if (source.optString("from").equals(Utils.getCurrentDeviceID())) {
                    setOutgoing(false);
                    // Unknown or missing types fall through the default branch to text.
                    switch (jData.optString("type")) {
                        case "pic":
                            setType(MessageType.INCOMING_PHOTO);
                            break;
                        case "audio":
                            setType(MessageType.INCOMING_AUDIO);
                            break;
                        case "emoji":
                            setType(MessageType.INCOMING_EMOTE);
                            // For emoji the content holds the emoji index as a number; it is
                            // stored here as an int and again as a string by setContent below.
                            setEmoIndex(jData.optInt("content"));
                            break;
                        case "text":
                        default:
                            setType(MessageType.INCOMING_TEXT);
                            break;
                    }
                } else {
                    setOutgoing(true);
                    switch (jData.optString("type")) {
                        case "pic":
                            setType(MessageType.OUTGOING_PHOTO);
                            break;
                        case "audio":
                            setType(MessageType.OUTGOING_AUDIO);
                            break;
                        case "emoji":
                            setType(MessageType.OUTGOING_EMOTE);
                            setEmoIndex(jData.optInt("content"));
                            break;
                        case "text":
                        default:
                            setType(MessageType.OUTGOING_TEXT);
                            break;
                    }
                }
                setContent(jData.optString("content"));
                setId(source.optString("msgid"));
                // A positive "time" wins; otherwise a "tstamp" string is parsed by
                // Utils.fromUtcString; with neither key, time stays 0.
                if (source.has("time") && source.optLong("time") > 0) {
                    setTime(source.optLong("time"));
                } else if (source.has("tstamp")) {
                    setTime(Utils.fromUtcString(source.optString("tstamp")));
                }
                setFrom(source.optString("from"));
                setTo(source.optString("to"));
                // A message without a "dlr" key counts as sent.
                setStatus(source.optString("dlr", MSG_STATUS_SENT));
            }
        }
    }

    @Override
    public String toString() {
        return "MyKiGenericChatMessage{" +
                "content='" + content + '\'' +
                ", from='" + from + '\'' +
                ", to='" + to + '\'' +
                ", status='" + status + '\'' +
                ", time=" + time +
                ", id=" + id +
                ", emoIndex=" + emoIndex +
                ", type=" + type +
                ", outgoing=" + outgoing +
                ", mediaLength=" + (mediaContents != null ? mediaContents.length : "N/A") +
                ", mediaDownloading=" + mediaDownloading +
                '}';
    }

    public MessageType getType() {
        return type;
    }

    /**
     * Maps the direction-specific type back to the name used in "data.type"; the text types and
     * SEPARATOR_TIME all become "text".
     */
    public String getTypeString() {
        switch (type) {
            case INCOMING_EMOTE:
            case OUTGOING_EMOTE:
                return "emoji";
            case OUTGOING_PHOTO:
            case INCOMING_PHOTO:
                return "pic";
            case INCOMING_AUDIO:
            case OUTGOING_AUDIO:
                return "audio";
            default:
                return "text";

        }
    }

    public MyKiGenericChatMessage setType(MessageType type) {
        this.type = type;
        return this;
    }

    public String getContent() {
        return content;
    }

    public MyKiGenericChatMessage setContent(String content) {
        this.content = content;
        return this;
    }

    public long getTime() {
        return time;
    }

    public MyKiGenericChatMessage setTime(long time) {
        this.time = time;
        return this;
    }

    public String getId() {
        return id;
    }

    public MyKiGenericChatMessage setId(String id) {
        this.id = id;
        return this;
    }

    public String getFrom() {
        return from;
    }

    public MyKiGenericChatMessage setFrom(String from) {
        this.from = from;
        return this;
    }

    public String getTo() {
        return to;
    }

    public MyKiGenericChatMessage setTo(String to) {
        this.to = to;
        return this;
    }

    public int getEmoIndex() {
        return emoIndex;
    }

    public MyKiGenericChatMessage setEmoIndex(int emoIndex) {
        this.emoIndex = emoIndex;
        return this;
    }


    public boolean isOutgoing() {
        return outgoing;
    }

    public boolean isIncoming() {
        return !outgoing;
    }

    public MyKiGenericChatMessage setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
        return this;
    }

    /**
     * Stored inverted in the single outgoing flag, so isIncoming and isOutgoing always return
     * opposite values.
     */
    public MyKiGenericChatMessage setIncoming(boolean incoming) {
        this.outgoing = !incoming;
        return this;
    }

    public boolean isSeparator() {
        return getType() == MessageType.SEPARATOR_TIME;
    }

    public boolean isPlaying() {
        return playing;
    }

    public MyKiGenericChatMessage setPlaying(boolean playing) {
        this.playing = playing;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public MyKiGenericChatMessage setStatus(String status) {
        this.status = status;
        return this;
    }

    public MyKiGenericChatMessage setAudioPlayPercent(float audioPlayPercent) {
        this.audioPlayPercent = audioPlayPercent;
        return this;
    }

    public float getAudioPlayPercent() {
        return audioPlayPercent;
    }

    public MyKiGenericChatMessage setAudioTimePosition(int audioTimePosition) {
        this.audioTimePosition = audioTimePosition;
        return this;
    }

    public int getAudioTimePosition() {
        return audioTimePosition;
    }

    public void setMediaContents(byte[] mediaContents) {
        this.mediaContents = mediaContents;
    }

    public byte[] getMediaContents() {
        return mediaContents;
    }

    public String getLocalMediaFile() {
        return localMediaFile;
    }

    public void setLocalMediaFile(String localMediaFile) {
        this.localMediaFile = localMediaFile;
    }

    public boolean isMediaDownloading() {
        return mediaDownloading;
    }

    public void setMediaDownloading(boolean mediaDownloading) {
        this.mediaDownloading = mediaDownloading;
    }

    public int getAudioLength() {
        return audioLength;
    }

    public void setAudioLength(int audioLength) {
        this.audioLength = audioLength;
    }

    public boolean isSeen() {
        return MSG_STATUS_SEEN.equals(status);
    }

    public boolean isDelivered() {
        // Seen implies delivered, so both received and seen count; sent and failed do not.
        return MSG_STATUS_RECEIVED.equals(status) || MSG_STATUS_SEEN.equals(status);
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so unset fields such as from or to
            // are left out of the output.
            result
                    .put("from", getFrom())
                    .put("to", getTo())
                    .put("id", getId())
                    .put("dlr", getStatus())
                    .put("time", getTime())
                    .put("data", new JSONObject()
                            .put("type", getTypeString())
                            .put("content", getContent())
                    );
        } catch (Exception ex) {

        }
        return result;
    }

    /**
     * Builds the outgoing payload with only msgid plus the data type and content; addressing, time
     * and status are not included.
     */
    public JSONObject jsonToSend() {
        JSONObject jMsg = new JSONObject();
        JSONObject jData = new JSONObject();
        try {
            jMsg.put("msgid", getId());
            jData.put("type", getTypeString());
            jData.put("content", getContent());
            jMsg.put("data", jData);
        } catch (Exception ex) {
        }
        return jMsg;

    }
}
