/*
 * Tailors the device to a watch, where profile 2 is general and 3 is silent for its icons,
 * ringtones come from a string-array resource and volume tops out at 3. Audio changes go to the
 * server as one settings object built by the parent and extended with the ringtone.
 */
package com.weldalia.mykifamily.helpers.devices;

import android.content.Context;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.utils.Utils;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyKiWatchDevice extends MyKiCwaDevice {

    public MyKiWatchDevice(String deviceId, JSONObject jDeviceObj) {
        super(deviceId, jDeviceObj);
    }

    public int getMaxAudioVolume() {
        return 3;
    }

    public boolean supportsAudioSettings() {
        return true;
    }

    public boolean supportsAudioSettingsChangeRingtone() {
        return true;
    }

    public String[] getRingtoneListForVoiceCalls(Context context) {
        return context.getResources().getStringArray(R.array.ringtone_list_watch);
    }

    private final Map<Integer, Integer> audioProfileIconsForDrawer = new HashMap<Integer, Integer>() {{
        put(2, R.drawable.drawer_ap_general);
        put(3, R.drawable.drawer_ap_silent);
    }};

    @Override
    public Map<Integer, Integer> getAudioProfileIconsForDrawer() {
        return audioProfileIconsForDrawer;
    }

    @Override
    public int getAudioProfileIconForStatusBar(boolean useStatus) {
        int audioProfile = useStatus ? getStatus().optInt("audioProfileSetting") : getAudioProfile();
        // Here profile 3 is the one shown as silent; 4 and every other value, including a missing
        // status read as 0, get the general icon.
        switch (audioProfile) {
            case 3:
                return R.drawable.ap_silent;
            default:
                return R.drawable.ap_general;
        }
    }

    private final Map<Integer, Integer> audioProfileIconsForSettings = new HashMap<Integer, Integer>() {{
        put(2, R.drawable.ap_general);
        put(3, R.drawable.ap_silent);
    }};

    @Override
    public Map<Integer, Integer> getAudioProfileIconsForSettings() {
        return audioProfileIconsForSettings;
    }

    public boolean hasProximitySensor() {
        return true;
    }

    public JSONObject getAudioSettingsToSendToServer() {
        // The parent decides whether volumeRing is included by comparing against its silent and
        // vibrate profile IDs. The ringtone key is added in every case, and a JSON error leaves
        // the payload without it.
        JSONObject js = super.getAudioSettingsToSendToServer();
        try {
            js.put("ringtoneVoice", getRingtoneForVoiceCalls());
        } catch (Exception e) {
        }
        Utils.logData("!!!VOLUME SETTINGS: " + js);
        return js;
    }

    public void saveAudioSettings(Response.Listener<JSONObject> successCallback,
                                  Runnable failedCallback) {
        // Sends everything in one setDeviceSettings call, rather than posting the ring volume and
        // the profile separately.
        MyKiGenericAPI.setDeviceSettings(getId(), getAudioSettingsToSendToServer(), successCallback, failedCallback);
    }


}
