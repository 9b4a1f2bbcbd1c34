/*
 * Builds a device from a server JSON object and derives setup progress, audio profile changes,
 * status-bar icons and language lookups from its stored settings and status. Profile IDs are 2 for
 * general and 4 for silent. getAudioProfile replaces a stored 0 with the unmuted default, so the
 * other methods get a real profile from it.
 */
package com.weldalia.mykifamily.helpers.devices;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyKiCwaDevice extends GenericMyKiDevice {

    public MyKiCwaDevice(String deviceId, JSONObject jDeviceObj) {
        setDeviceCode(jDeviceObj.optString("deviceCode"));
        initDeviceConfig(); // after setting deviceCode above

        setId(deviceId);
        setImage(jDeviceObj.optString("image"));

        // optJSONObject returns null for a missing or non-object value, and in that case the
        // settings are left as they were.
        JSONObject jsSettings = jDeviceObj.optJSONObject("settings");
        if (jsSettings != null) {
            setSettings(jsSettings);
        }
    }


    /**
     * Each ID here has a case in isSetupStepCompleted and getSetupCompletionIntentAction; a new
     * step needs both, or it is logged as unknown and counted as not done.
     */
    public String[] setupCompletionSteps() {
        return new String[] {
                "accountCompletionContacts",
                "accountCompletionOwnerInformation",
                "accountCompletionSafeZones",
        };
    }

    public boolean isSetupStepCompleted(String stepId) {
        switch (stepId) {
            case "accountCompletionContacts":
                // More than one phone book entry is needed, so a single contact still counts as
                // incomplete.
                return getPhoneBook().size() > 1;

            case "accountCompletionOwnerInformation":
                // Every owner field must be set, and the birthday 01.01.2019 is treated like an
                // empty one.
                return getChildHeight() > 0 && getChildWeight() > 0
                        && getBirthDay().length() > 0 && !"01.01.2019".equals(getBirthDay())
                        && getGoalActiveTime() > 0 && getGoalDistance() > 0;

            // These two steps are not in setupCompletionSteps but always report done if asked.
            case "accountCompletionDisplay":
            case "accountCompletionSounds":
                return true;

            case "accountCompletionSafeZones":
                return getSafeZones().length() > 0;

            default:
                Utils.logData("!!!! UNKNOWN SETUP STEP " + stepId + " !!!");
                return false;
        }
    }

    public boolean isDndOn() {
        return getStatus().optBoolean("isInDND");
    }

    // toggles between the unmuted and the vibrate audio profile
    @Override
    public int shiftAudioProfile() {
        int newAudioProfile;
        // Any profile other than the unmuted one switches to unmuted, so from any start, repeated
        // calls alternate between unmuted and vibrate.
        if (getAudioProfile() == getUnMuteAudioProfile()) {
            newAudioProfile = getVibrateAudioProfile();
        } else {
            newAudioProfile = getUnMuteAudioProfile();
        }

        setAudioProfile(newAudioProfile);
        return newAudioProfile;
    }

    @Override
    public int getAudioProfile() {
        int audioProfile = super.getAudioProfile();
        if (audioProfile == 0) {
            audioProfile = getDefaultAudioProfile();
        }
        return audioProfile;
    }

    @Override
    public Map<Integer, Integer> getAudioProfileIconsForDrawer() {
        return new HashMap<>();
    }

    public int getAudioProfileIconForStatusBar(boolean useStatus) {
        // With useStatus the profile comes from the device's reported status, where a missing
        // value reads as 0 and gets the general icon. Both 3 and 4 show the silent icon.
        int audioProfile = useStatus ? getStatus().optInt("audioProfileSetting") : getAudioProfile();
        switch (audioProfile) {
            case 3:
            case 4:
                return R.drawable.ap_silent;
            default:
                return R.drawable.ap_general;
        }
    }

    public JSONObject getAudioSettingsToSendToServer() {
        JSONObject js = new JSONObject();
        try {
            js.put(getSettingName("audioProfile"), getAudioProfile());
            // The ring volume is sent only for an audible profile; for the silent or vibrate
            // profile only the profile key goes out, and a JSON error returns whatever was put so
            // far.
            if (getAudioProfile() != getSilentAudioProfile() &&
                    getAudioProfile() != getVibrateAudioProfile()) {
                js.put(getSettingName("volumeRing"), getVolumeForVoiceCalls());
            }

        } catch (Exception e) {
        }
        return js;
    }

    public boolean isNecklaceModeEnabled() {
        JSONObject settings = getSettings();
        // A missing or non-numeric value reads as 0, so necklace mode is off by default.
        return settings.optInt("necklace_mode", 0) == 1;
    }

    public void setNecklaceModeEnabled(boolean enabled) {
        JSONObject settings = getSettings();
        try {
            settings.put("necklace_mode", (enabled ? 1 : 0));
        } catch (Exception e) {
        }
    }

    @Override
    public String getSosAction() {
        return "";
    }

    @Override
    public boolean canCallWithVideo() {
        return false;
    }

    @Override
    public String getSetupCompletionIntentAction(String stepId) {
        switch (stepId) {
            case "accountCompletionContacts":
                return "actionShowDeviceContactsCWA";
            case "accountCompletionOwnerInformation":
                return "actionShowOwnerInformation";
            case "accountCompletionSafeZones":
                return "actionShowSafeZonePage";
            default:
                return super.getSetupCompletionIntentAction(stepId);
        }
    }

    @Override
    public int getAudioProfileGeneralID() {
        return 2;
    }

    @Override
    public int getAudioProfileSilentID() {
        return 4;
    }

    @Override
    public int getAudioProfileVibrateID() {
        return -1;
    }

    @Override
    public boolean isSoundEnabled() {
        int audioProfile = getAudioProfile();
        // Only the general profile, ID 2, counts as sound on.
        return audioProfile == 2;
    }

    // turn sound on (unmuted profile) or off (vibrate profile)
    @Override
    public int setSoundEnabled(boolean enabled) {
        int audioProfile = enabled ? getUnMuteAudioProfile() : getVibrateAudioProfile();
        setAudioProfile(audioProfile);
        return audioProfile;
    }

    @Override
    public int getDefaultAudioProfile() {
        return getUnMuteAudioProfile();
    }

    @Override
    public int[] getAudioProfiles() {
        return new int[] {2, 4};
    }

    public boolean isDndSilentRinging() {
        return false;
    }

    public boolean isDndRejectingCalls() {
        return true;
    }

    public int getRealLanguageIndex(int index) {
        // Maps a list position to the language code stored there; an out-of-range index gives 0.
        return getLanguagesArray().optInt(index, 0);
    }

    public int getIndexOfRealLanguage(int language) {
        // Inverse of getRealLanguageIndex, taking the first match. With a languages array of [5,
        // 7, 9], language 9 returns 2, while an absent language such as 8 returns the fallback 1.
        int result = 1;
        for (int i=0; i<getLanguagesArray().length(); i++) {
            if (getLanguagesArray().optInt(i, -1) == language) {
                result = i;
                break;
            }
        }

        return result;
    }
}
