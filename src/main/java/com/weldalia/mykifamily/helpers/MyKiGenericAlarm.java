/*
 * Represents a repeating alarm as an id, hour, minute, enabled flag and seven per-day "0"/"1"
 * flags, and converts it to and from a JSON object with keys id, hour, min, isEnable and days. A
 * new alarm gets a seconds-based id and a time one minute ahead of now. The JSON constructor
 * restores each field and falls back to the optXxx defaults for missing keys.
 */
package com.weldalia.mykifamily.helpers;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class MyKiGenericAlarm {

    private String id = "0";
    private String[] days = new String[]{
            "0", "0", "0", "0", "0", "0", "0"
    };
    private int hour = 0;
    private int minute = 0;
    private boolean enabled = true;

    //constructor
    public MyKiGenericAlarm() {
        // Seconds since the epoch as a string, so two alarms created within the same second get
        // the same id.
        setId(String.valueOf(System.currentTimeMillis() / 1000L));
        Calendar cal = Calendar.getInstance();
        // Adding through Calendar handles rollover, so 23:59 becomes hour 0, minute 0.
        cal.add(Calendar.MINUTE, 1);
        setHour(cal.get(Calendar.HOUR_OF_DAY));
        setMinute(cal.get(Calendar.MINUTE));
        setEnabled(true);
    }

    public MyKiGenericAlarm(JSONObject source) {
        setId(source.optString("id"));
        setMinute(source.optInt("min"));
        setHour(source.optInt("hour"));
        setEnabled(source.optBoolean("isEnable"));
        setDays(source.optString("days"));
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDays(String days) {
        // A missing "days" key arrives from optString as an empty string and so clears all seven
        // days; strings longer than seven use only their first seven characters.
        if (days.length() < 7) {
            days = "0000000";
        }
        for (int ix = 0; ix < this.days.length; ix++) {
            // Any character other than '0' switches the day on; e.g. "1x00002" gives
            // 1,1,0,0,0,0,1.
            this.days[ix] = "0".equals(days.substring(ix, ix + 1)) ? "0" : "1";
        }
    }

    public JSONObject toJSON() {
        try {
            return new JSONObject()
                    .put("id", getId())
                    .put("hour", getHour())
                    .put("min", getMinute())
                    .put("isEnable", isEnabled())
                    .put("days", TextUtils.join("", days))
                    ;
        }catch (Exception ex) {

        }
        // Reached only when a put throws, so callers get an empty object instead of an exception.
        return new JSONObject();
    }

    @NonNull
    @Override
    public String toString() {
        return toJSON().toString();
    }

    public String getId() {
        return id;
    }

    public String[] getDays() {
        return days;
    }

    public String getDaysJoined() {
        return TextUtils.join("", getDays());
    }

    public String getTimeString() {
        return String.format(Locale.ENGLISH, "%02d:%02d", hour, minute);
    }

    public int getTimeInt() {
        // Packs the time as HHMM in one int, e.g. 7:05 gives 705, so alarms compare in time-of-day
        // order.
        return hour * 100 + minute;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getHour() {
        return hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getMinute() {
        return minute;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
