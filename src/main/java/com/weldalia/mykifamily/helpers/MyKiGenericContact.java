/*
 * Represents one address-book entry, a separator row with text, or a placeholder entry, and moves
 * the entry to and from JSON with keys msisdn, hidden, username, group, fav, name, index, sos and
 * a nested image object holding url and mtime. The contact id travels outside that JSON: it is
 * passed to the constructor or produced by generateContactID, and toJSON leaves it out, as it does
 * the deletable, dummy, separator, friend request and photo data fields. String fields start as
 * empty strings, and the canCall, canVideoCall and canChat checks rely on that.
 */
package com.weldalia.mykifamily.helpers;

import androidx.annotation.NonNull;

import java.util.Locale;

import org.json.JSONObject;

public class MyKiGenericContact {

    private String name = "";
    private String msisdn = "";
    private String username = "";

    public String getImageUrl() {
        return imageUrl;
    }

    public MyKiGenericContact setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    private String imageUrl = "";
    private String group = "";
    private String contactID = "";
    /**
     * Base64 photo data set through setPhotoContent; hasPhotoData records whether it is non-empty.
     */
    private String imageB64 = "";

    public long getImageTime() {
        return imageTime;
    }

    public MyKiGenericContact setImageTime(long imageTime) {
        this.imageTime = imageTime;
        return this;
    }

    private boolean hidden = false;

    public boolean isDeletable() {
        return deletable;
    }

    public MyKiGenericContact setDeletable(boolean deletable) {
        this.deletable = deletable;
        return this;
    }

    private boolean deletable = false;
    private boolean hasPhotoData = false;
    private boolean dummy = false;
    private int favourite = 0;
    private int index = 0;
    private long imageTime = 0L;
    private boolean separator = false;
    private boolean friendRequest = false;
    private boolean sos = false;

    public String toPrettyString() {
        try {
            // Indents by two spaces; if the indented form throws, the catch falls back to the
            // single-line form.
            return toJSON().toString(2);
        } catch (Exception ex) {
            return toJSON().toString();
        }
    }

    public String toShortString() {
        // e.g. name Home, msisdn 123, username home1, group g1 and sos false give "Home (123),
        // home1, g1, false".
        return String.format(Locale.ENGLISH, "%s (%s), %s, %s, %b",
                getName(), getMsisdn(), getUsername(), getGroup(), isSos());
    }

    public MyKiGenericContact() {
    }

    public MyKiGenericContact(String contactID, JSONObject source) {
        // A null source leaves every field at its default, including an empty contact id.
        if (source == null) {
            return;
        }
        setContactID(contactID);
        setMsisdn(source.optString("msisdn"));
        setHidden(source.optBoolean("hidden"));
        setUsername(source.optString("username"));
        setGroup(source.optString("group"));
        // "fav" is kept as an int rather than a flag, and a missing key gives 0.
        setFavourite(source.optInt("fav"));
        setName(source.optString("name"));
        setIndex(source.optInt("index"));
        setSos(source.optBoolean("sos"));
        // Without an image object the url stays empty, so hasImage returns false.
        JSONObject jImg = source.optJSONObject("image");
        if (jImg != null) {
            setImageTime(jImg.optLong("mtime"));
            setImageUrl(jImg.optString("url"));
        }

    }

    public MyKiGenericContact(boolean isSeparator) {
        separator = isSeparator;
    }

    /**
     * For separator rows the name field carries the text shown on the separator.
     */
    public MyKiGenericContact(boolean isSeparator, String _sepText) {
        separator = isSeparator;
        name = _sepText;
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            result
                    .put("msisdn", getMsisdn())
                    .put("hidden", isHidden())
                    .put("username", getUsername())
                    .put("group", getGroup())
                    .put("fav", getFavourite())
                    .put("name", getName())
                    .put("index", getIndex())
                    .put("sos", isSos())
                    .put("image", new JSONObject()
                            .put("url", getImageUrl())
                            .put("mtime", getImageTime())
                    )
            ;
        } catch (Exception ex) {

        }
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return toJSON().toString();
    }

    public String getMsisdn() {
        return msisdn;
    }

    public MyKiGenericContact setMsisdn(String msisdn) {
        this.msisdn = msisdn;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public MyKiGenericContact setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getGroup() {
        return group;
    }

    public MyKiGenericContact setGroup(String group) {
        this.group = group;
        return this;
    }

    public String getName() {
        return name;
    }

    public MyKiGenericContact setName(String _name) {
        this.name = _name;
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    public MyKiGenericContact setHidden(boolean _hidden) {
        this.hidden = _hidden;
        return this;
    }

    public int getFavourite() {
        return favourite;
    }

    public MyKiGenericContact setFavourite(int isFavourite) {
        this.favourite = isFavourite;
        return this;
    }

    public int getIndex() {
        return index;
    }

    public MyKiGenericContact setIndex(int index) {
        this.index = index;
        return this;
    }

    public String getContactID() {
        return contactID;
    }

    public MyKiGenericContact setContactID(String contactID) {
        this.contactID = contactID;
        return this;
    }

    public boolean hasImage() {
        return getImageUrl() != null && getImageUrl().length() > 0;
    }

    public MyKiGenericContact generateContactID() {
        // A seconds-resolution id, moved past the last one issued so ids stay distinct in this process.
        return setContactID(String.valueOf(nextContactID()));
    }

    /**
     * Shared by all instances and read or written only inside the synchronized nextContactID.
     */
    private static long lastContactID = 0L;

    private static synchronized long nextContactID() {
        // Uses the clock in seconds, but if it has not moved past the last issued id the next id
        // is last + 1; e.g. three calls within second 500 yield 500, 501 and 502.
        long id = System.currentTimeMillis() / 1000L;
        if (id <= lastContactID) {
            id = lastContactID + 1;
        }
        lastContactID = id;
        return id;
    }

    public boolean canCall() {
        // Calling needs a phone number, while video call and chat both need a username instead.
        return msisdn.length() > 0;
    }

    public boolean canVideoCall() {
        return username.length() > 0;
    }

    public boolean canChat() {
        return username.length() > 0;
    }

    public boolean isSeparator() {
        return separator;
    }

    public boolean isFriendRequest() {
        return friendRequest;
    }

    public void setIsFriendRequest(boolean friendRequest) {
        this.friendRequest = friendRequest;
    }

    public boolean isSos() {
        return sos;
    }

    public MyKiGenericContact setSos(boolean sos) {
        this.sos = sos;
        return this;
    }

    public MyKiGenericContact setPhotoContent(String imgB64) {
        imageB64 = imgB64;
        // The flag is computed only here, so it changes only through this setter.
        hasPhotoData = imgB64.length() > 0;
        return this;
    }

    public String getPhotoContent() {
        return imageB64;
    }

    public boolean hasPhotoContent() {
        return hasPhotoData;
    }

    public MyKiGenericContact setDummy(boolean dummy) {
        this.dummy = dummy;
        return this;
    }

    public boolean isDummy() {
        return this.dummy;
    }
}
