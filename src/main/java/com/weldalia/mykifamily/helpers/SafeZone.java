package com.weldalia.mykifamily.helpers;

import android.content.Context;

import com.weldalia.mykifamily.R;

import org.json.JSONObject;

/**
 * A safe zone of a device, kept as the JSON the server stores under settings.safeZones.<id>:
 * {"id", "name", "lat", "lon", "radius" (m), "colour" ("#rrggbb"), "on", "audioProfile",
 * "speed" (km/h, speed-limit zone), "ssid" (Wi-Fi zone)}. Keys it does not know are kept.
 */
public class SafeZone {

    private JSONObject zone;
    private boolean toDelete = false;

    public SafeZone() {
        this((JSONObject) null);
    }

    /**
     * A copy of the JSON is kept, so changes stay local until the caller stores them.
     */
    public SafeZone(JSONObject json) {
        try {
            zone = json != null ? new JSONObject(json.toString()) : new JSONObject();
        } catch (Exception e) {
            zone = new JSONObject();
        }
    }

    /**
     * A zone with its default name, e.g. "New safe zone 1".
     */
    public SafeZone(Context context, int id) {
        this();
        setId(id);
        setName(context.getString(R.string.label_New_safe_zone_template, id));
    }

    public int getId() { return zone.optInt("id", 0); }
    public SafeZone setId(int id) { put("id", id); return this; }

    public String getName() { return zone.optString("name", ""); }
    public void setName(String name) { put("name", name); }

    public double getLat() { return zone.optDouble("lat", 0); }
    public double getLon() { return zone.optDouble("lon", 0); }
    public void setCenter(double lat, double lon) { put("lat", lat); put("lon", lon); }

    public int getRadius() { return zone.optInt("radius", 50); }
    public void setRadius(int radius) { put("radius", radius); }

    public String getColour() { return zone.optString("colour", "#2196f3"); }
    public void setColour(String colour) { put("colour", colour); }

    public boolean isEnabled() { return zone.optBoolean("on", false); }
    public void setEnabled(boolean enabled) { put("on", enabled); }

    public int getSoundProfile() { return zone.optInt("audioProfile", -1); }
    public void setSoundProfile(int audioProfile) { put("audioProfile", audioProfile); }

    public int getSpeed() { return zone.optInt("speed", 0); }
    public void setSpeed(int speed) { put("speed", speed); }

    public String getSSID() { return zone.optString("ssid", ""); }
    public void setSSID(String ssid) { put("ssid", ssid); }

    /**
     * A zone to delete is sent as an empty object.
     */
    public SafeZone setToDelete(boolean toDelete) { this.toDelete = toDelete; return this; }

    public JSONObject toJSONObject() { return toDelete ? new JSONObject() : zone; }

    @Override
    public String toString() { return toJSONObject().toString(); }

    private void put(String key, Object value) {
        try {
            zone.put(key, value);
        } catch (Exception ignored) {}
    }
}
