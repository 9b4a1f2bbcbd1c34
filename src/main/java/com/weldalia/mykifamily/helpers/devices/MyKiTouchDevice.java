/*
 * Adds a three-step audio profile cycle (general 2, vibrate 3, silent 4) with matching drawer,
 * settings and status-bar icons. setAudioSettings stores the chosen values locally, and
 * saveAudioSettings then sends them in two chained server requests, so the local values must be
 * set before saving.
 */
package com.weldalia.mykifamily.helpers.devices;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.device.AudioSettingsActivityTouch;
import com.weldalia.mykifamily.apis.MyKiCwaAPI;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyKiTouchDevice extends MyKiCwaDevice {

    public MyKiTouchDevice(String deviceId, JSONObject jDeviceObj) {
        super(deviceId, jDeviceObj);
    }

    public int shiftAudioProfile() {
        int audioProfile = getAudioProfile();
        // Cycles 2 to 3 to 4 and back to 2; any other value restarts at 2.
        switch (audioProfile) {
            case 2:
                audioProfile = 3;
                break;
            case 3:
                audioProfile = 4;
                break;
            default:
                audioProfile = 2;
                break;

        }
        setAudioProfile(audioProfile);
        return audioProfile;
    }

    private final Map<Integer, Integer> audioProfileIconsForDrawer = new HashMap<Integer, Integer>() {{
        put(2, R.drawable.drawer_ap_general);
        put(3, R.drawable.drawer_ap_vibrate);
        put(4, R.drawable.drawer_ap_silent);
    }};

    private final Map<Integer, Integer> audioProfileIconsForSettings = new HashMap<Integer, Integer>() {{
        put(2, R.drawable.ap_general);
        put(3, R.drawable.ap_vibrate);
        put(4, R.drawable.ap_silent);
    }};

    @Override
    public Map<Integer, Integer> getAudioProfileIconsForDrawer() {
        return audioProfileIconsForDrawer;
    }

    @Override
    public Map<Integer, Integer> getAudioProfileIconsForSettings() {
        return audioProfileIconsForSettings;
    }

    public int getAudioProfileIconForStatusBar(boolean useStatus) {
        // Unlike the parent, profile 3 gets its own vibrate icon here; a missing status value
        // reads as 0 and falls to the general icon.
        int audioProfile = useStatus ? getStatus().optInt("audioProfileSetting") : getAudioProfile();
        switch (audioProfile) {
            case 3:
                return R.drawable.ap_vibrate;
            case 4:
                return R.drawable.ap_silent;
            default:
                return R.drawable.ap_general;
        }
    }

    public JSONObject getAudioSettings() {
        JSONObject settings = new JSONObject();
        try {
            settings.put(getSettingName("audioProfile"), getAudioProfile());
            // Unlike the server payload built in the parent, the ring volume is included for every
            // profile.
            settings.put(getSettingName("volumeRing"), getVolumeForVoiceCalls());
        } catch (Exception e) {
        }
        return settings;
    }

    public void setAudioSettings(int mode, int volumeForVoiceCalls,
                          int volumeForMultimedia, int volumeForNaviCommands,
                          int volumeFromSMS, int dailyReminders,
                          int minimalVolumeRing,
                          boolean connectMedia, boolean sosRingtone,
                          boolean alertNotification) {
        // mode is a list position that getAudioProfileForIndex turns into a profile ID before it
        // is stored.
        setAudioProfile(getAudioProfileForIndex(mode));
        setVolumeForVoiceCalls(volumeForVoiceCalls);
    }

    // save volume for voice calls first, then the audio profile after a short delay
    public void saveAudioSettings(Response.Listener<JSONObject> successCallback,
                           Runnable failedCallback) {
        // The profile request is sent only from the success handler of the volume request, after a
        // 250 ms pause on that handler's thread. If the volume request fails, failedCallback runs
        // and the profile is not sent. successCallback receives the response of the second
        // request.
        MyKiCwaAPI.setSetting(getId(), getSettingName("volumeRing"), getVolumeForVoiceCalls(), false,
                response -> {
                    try { Thread.sleep(250); } catch (Exception ignored) {}
                    MyKiCwaAPI.setSetting(getId(), getSettingName("audioProfile"), getAudioProfile(), false, successCallback, failedCallback); },
                failedCallback);
    }

    public Class<?> getAudioSettingsActivity() {
        return AudioSettingsActivityTouch.class;
    }

    @Override
    public List<Integer> getHiddenNotificationPermissions() {
        return null;
    }

}
