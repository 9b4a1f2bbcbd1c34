package com.weldalia.mykifamily;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.weldalia.mykifamily.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Preferences {
    private final static String PREFERENCES = "MyKiFamily";


    public static SharedPreferences getPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return prefs;
    }

    public static boolean contains(Context context, String key) {
        try {
            SharedPreferences PREFS = PreferenceManager.getDefaultSharedPreferences(context);
            return PREFS.contains(key);
        }
        catch (Exception e) {}
        return false;
    }

    public static void put(Context context, String key, int value) {
        try {
            SharedPreferences PREFS = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = PREFS.edit();
            editor.putInt(key, value);
            editor.apply();
        }
        catch (Exception e) {}
    }

    public static void put(Context context, String key, JSONObject value) {
        try{
            SharedPreferences PREFS = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = PREFS.edit();
            editor.putString(key, value!=null?value.toString():null);
            editor.apply();
        }
        catch (Exception e) {}
    }

    public static void put(Context context, String key, JSONArray value) {
        try {
            SharedPreferences PREFS = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = PREFS.edit();
            editor.putString(key, value!=null?value.toString():null);
            editor.apply();
        }
        catch (Exception e) {}
    }

    public static void put(Context context, String key, long value) {
        try {
            SharedPreferences PREFS = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = PREFS.edit();
            editor.putLong(key, value);
            editor.apply();
        }
        catch (Exception e) {}
    }

    public static void put(Context context, String key, float value) {
        try {
            SharedPreferences PREFS = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = PREFS.edit();
            editor.putFloat(key, value);
            editor.apply();
        }
        catch (Exception e) {}
    }

    public static void put(Context context, String key, String value) {
        try {
            SharedPreferences PREFS = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = PREFS.edit();
            editor.putString(key, value);
            editor.apply();
        }
        catch (Exception e) {}
    }

    public static void put(Context context, String key, boolean value) {
        try {
            SharedPreferences PREFS = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = PREFS.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
        catch (Exception e) {}
    }

    public static int getInt(Context context, String key, int defaultValue) {
        int retValue = defaultValue;

        try {
            SharedPreferences PREFS = PreferenceManager.getDefaultSharedPreferences(context);
            retValue = PREFS.getInt(key, defaultValue);
        }
        catch (Exception e) {}

        return retValue;
    }

    public static long getLong(Context context, String key, long defaultValue) {
        long retValue = defaultValue;

        try {
            SharedPreferences PREFS = PreferenceManager.getDefaultSharedPreferences(context);
            retValue = PREFS.getLong(key, defaultValue);
        }
        catch (Exception e) {}

        return retValue;
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        float retValue = defaultValue;

        try {
            SharedPreferences PREFS = PreferenceManager.getDefaultSharedPreferences(context);
            retValue = PREFS.getFloat(key, defaultValue);
        }
        catch (Exception e) {}

        return retValue;
    }

    public static String getString(Context context, String key, String defaultValue) {
        String retValue = null;

        try {
            SharedPreferences PREFS = PreferenceManager.getDefaultSharedPreferences(context);
            retValue = PREFS.getString(key, defaultValue);
        }
        catch (Exception e) {
            retValue = defaultValue;
        }

        return retValue;
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        boolean retValue = defaultValue;

        try {
            SharedPreferences PREFS = PreferenceManager.getDefaultSharedPreferences(context);
            retValue = PREFS.getBoolean(key, defaultValue);
        }
        catch (Exception e) {}

        return retValue;
    }

    public static JSONObject getJSONObject(Context context, String key) {
        JSONObject retValue = new JSONObject();

        try {
            SharedPreferences PREFS = PreferenceManager.getDefaultSharedPreferences(context);
            String str = PREFS.getString(key, "{}");
            retValue = new JSONObject(str);
        }
        catch (Exception e) {}

        return retValue;
    }

    public static JSONArray getJSONArray(Context context, String key) {
        JSONArray retValue = new JSONArray();

        try {
            SharedPreferences PREFS = PreferenceManager.getDefaultSharedPreferences(context);
            String str = PREFS.getString(key, "[]");
            retValue = new JSONArray(str);
        }
        catch (Exception e) {}

        return retValue;
    }

    public static void deleteKey(Context context, String key) {
        try {
            SharedPreferences PREFS = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = PREFS.edit();
            editor.remove(key);
            editor.apply();
        }
        catch (Exception e) {}
    }

    public static List<String> getAllKeys(Context context) {
        SharedPreferences PREFS = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> keyList = PREFS.getAll().keySet();
        List<String> retList = new ArrayList<>(keyList);
        return retList;
    }

    public static void saveSerials(Context context, JSONObject serialsJSON) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("serials", serialsJSON.toString()).apply();
        }
        catch (Exception e) {}
    }

    public static void saveDevices(Context context, JSONObject deviceListJSON) {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("deviceList", deviceListJSON.toString()).apply();
        }
        catch (Exception e) {}
    }

    public static String getSerials(Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("serials", "{}");
        }
        catch (Exception e) {}

        return "{}";
    }

    public static Map<String, ?> getAllSettings(Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getAll();
        }
        catch (Exception e) {}

        return null;
    }

    public static void saveDeviceCachedData(Context context, String serial, String name, String fileName, String data) {
        try {
            if (!fileName.endsWith(".json"))
                fileName = fileName + ".json";

            File dirFile = new File(context.getFilesDir(), name + "/" + serial);
            if (dirFile.getParentFile()!=null && !dirFile.getParentFile().exists())
                dirFile.getParentFile().mkdirs();
            if (!dirFile.exists())
                dirFile.mkdirs();

            dirFile = new File(dirFile.getAbsolutePath(), fileName);


            if (data==null) {
                // delete if exists
                if (dirFile.exists())
                    dirFile.delete();
            }
            else {
                try (FileOutputStream fos = new FileOutputStream(dirFile)) {
                    fos.write(data.getBytes());
                    fos.flush();
                }
            }
        }
        catch (Exception e) {}
    }

    public static JSONArray getDeviceCachedData_JSONArray(Context context, String serial, String name, String fileName) {
        if (!fileName.endsWith(".json"))
            fileName = fileName+".json";
        Utils.logData("Searching for cached data for device "+serial+" in " + name + " with name " + fileName);
        File file = new File(context.getFilesDir(), name + "/" + serial + "/" + fileName);
        StringBuilder contentBuilder = new StringBuilder();
        JSONArray retJson = new JSONArray();

        if (file.exists() && file.length()>0) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                String sCurrentLine;
                while ((sCurrentLine = br.readLine()) != null) {
                    contentBuilder.append(sCurrentLine);
                }
            } catch (IOException e) {
                Utils.logData("Failed opening " + file.getAbsolutePath() + ": " + e.getMessage());
                contentBuilder.append("[]");
                e.printStackTrace();
            }
        }
        else {
            Utils.logData("File " + file.getAbsolutePath() + " does not exist or is empty");
            contentBuilder.append("[]");
        }
        try {
            retJson = new JSONArray(contentBuilder.toString());
        }
        catch (Exception e) {}

        return retJson;
    }

    public static JSONObject getDeviceCachedData_JSONObject(Context context, String serial, String name, String fileName) {
        if (!fileName.endsWith(".json"))
            fileName = fileName+".json";
        Utils.logData("Searching for cached data for device "+serial+" in " + name + " with name " + fileName);
        File file = new File(context.getFilesDir(), name + "/" + serial + "/" + fileName);
        StringBuilder contentBuilder = new StringBuilder();
        JSONObject retJson = new JSONObject();

        if (file.exists() && file.length()>0) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                String sCurrentLine;
                while ((sCurrentLine = br.readLine()) != null) {
                    contentBuilder.append(sCurrentLine);
                }
            } catch (IOException e) {
                Utils.logData("Failed opening " + file.getAbsolutePath() + ": " + e.getMessage());
                contentBuilder.append("{}");
                e.printStackTrace();
            }
        }
        else {
            Utils.logData("File " + file.getAbsolutePath() + " does not exist or is empty");
            contentBuilder.append("{}");
        }
        try {
            retJson = new JSONObject(contentBuilder.toString());
        }
        catch (Exception e) {}

        return retJson;
    }

    public static void saveUserSetting(Context context, String key, String value) {
        JSONObject userSettings = getJSONObject(context, "userSettings");
        try {
            userSettings.put(key, value);
        } catch (Exception e) {
        }

        Preferences.put(context, "userSettings", userSettings);
    }

    public static int getDeviceUnreadMessages(Context context, String deviceName) {
        return Preferences.getInt(context, "unread_"+deviceName, 0);
    }

    public static void setDeviceUnreadMessages(Context context, String deviceName, int newUnreadMsgCount) {
        if (newUnreadMsgCount>0)
            Preferences.put(context, "unread_" + deviceName, newUnreadMsgCount);
        else
            Preferences.deleteKey(context, "unread_" + deviceName);
    }

    public static int increaseDeviceUnreadMessages(Context context, String deviceName) {
        int unread = Preferences.getInt(context,"unread_" + deviceName,0)+1;
        Preferences.put(context, "unread_" + deviceName, unread);

        Utils.logData("!!!Device " + deviceName + "'s unread message count increased to " + unread +
                " (" + Preferences.getInt(context,"unread_" + deviceName,-1) + ")");
        return unread;
    }
    public static int decreaseDeviceUnreadMessages(Context context, String deviceName) {
        int unread = Math.max(0, Preferences.getInt(context,"unread_" + deviceName,1)-1);
        Preferences.put(context, "unread_" + deviceName, unread);

        Utils.logData("!!!Device " + deviceName + "'s unread message count decreased to " + unread +
                " (" + Preferences.getInt(context,"unread_" + deviceName,-1) + ")");
        return unread;
    }

    public static List<String> getDevicesHiddenFromSeeAll(Context context) {
        List<String> retList = new ArrayList<>();
        JSONArray hideArr = Preferences.getJSONArray(context,"hideFromSeeAll_"+ Utils.getUserName());
        for(int i=0; i<hideArr.length(); i++)
            retList.add(hideArr.optString(i));

        return retList;
    }

    public static void hideDeviceFromSeeAll(Context context, String device, boolean hide) {
        List<String> hiddenDevicesList = Preferences.getDevicesHiddenFromSeeAll(context);

        if (hide && !hiddenDevicesList.contains(device))
            hiddenDevicesList.add(device);
        if (!hide)
            hiddenDevicesList.remove(device);

        Preferences.put(context,"hideFromSeeAll_" + Utils.getUserName(), new JSONArray(hiddenDevicesList));
    }

}
