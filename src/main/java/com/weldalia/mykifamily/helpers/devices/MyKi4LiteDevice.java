/*
 * Reuses the parent device behaviour unchanged and only supplies icon maps for audio profiles 2
 * and 4, so the drawer and settings screens can draw them.
 */
package com.weldalia.mykifamily.helpers.devices;

import com.weldalia.mykifamily.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyKi4LiteDevice extends MyKiCwaDevice {

    public MyKi4LiteDevice(String deviceId, JSONObject jDeviceObj) {
        super(deviceId, jDeviceObj);
    }

    /**
     * No entry exists for profile 3, so a lookup for it returns null.
     */
    private final Map<Integer, Integer> audioProfileIconsForDrawer = new HashMap<Integer, Integer>() {{
        put(2, R.drawable.drawer_ap_general);
        put(4, R.drawable.drawer_ap_silent);
    }};

    private final Map<Integer, Integer> audioProfileIconsForSettings = new HashMap<Integer, Integer>() {{
        put(2, R.drawable.ap_general);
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

}
