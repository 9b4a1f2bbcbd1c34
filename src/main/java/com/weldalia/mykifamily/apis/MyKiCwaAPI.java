/*
 * Sends four kinds of request to the CWA server: a pre-registration PIN, a device registration, a
 * whitelist update and a device lookup. Each body is built by one of the request classes and
 * posted through the inherited _sendVolleyRequest. Every handler first checks that the reply's
 * "type" is "ok". checkIfDeviceIsOnCWA also keeps per-device state in Preferences. A
 * "deviceMovingFromCWA_" flag carries a move in progress from one call to the next, and a server
 * URL is stored once the device reports from the mj server.
 */
package com.weldalia.mykifamily.apis;

import com.weldalia.mykifamily.Preferences;
import com.weldalia.mykifamily.apis.requestTypes.cwa.RequestFindDevice;
import com.weldalia.mykifamily.apis.requestTypes.cwa.RequestRegisterDevice;
import com.weldalia.mykifamily.apis.requestTypes.cwa.RequestSetPin;
import com.weldalia.mykifamily.apis.requestTypes.cwa.RequestSetWhitelist;
import com.weldalia.mykifamily.utils.Utils;
import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyKiCwaAPI extends MyKiGenericAPI {

    /**
     * onSuccess must not be null, but onError may be. A reply whose "type" is not "ok" (optString
     * gives "" when the key is absent) runs onError only when one was passed. The same onError is
     * also handed to _sendVolleyRequest as its last argument.
     */
    public static void setPreRegistrationPin(String wid, String xid, Response.Listener<JSONObject> onSuccess, Runnable onError) {
        String url = Utils.getApiURL(wid);

        _sendVolleyRequest(
                url,
                true,
                (new RequestSetPin(wid, xid)).getRequest(),
                (response) -> {
                    if ("ok".equals(response.optString("type"))) {
                        onSuccess.onResponse(response);
                    } else if (onError != null) {
                        onError.run();
                    }
                },
                onError
        );
    }

    public static void registerDevice(String wid, String pin, String name, String xid, Response.Listener<JSONObject> onSuccess, Runnable onError){
        // Unlike the other calls, this one posts to a fixed URL rather than to the one that
        // Utils.getApiURL(wid) gives.
        String url = "https://api.example:8020/japi";

        _sendVolleyRequest(
                url,
                true,
                (new RequestRegisterDevice(wid, pin, name, xid)).getRequest(),
                (response) -> {
                    if ("ok".equals(response.optString("type"))) {
                        onSuccess.onResponse(response);
                    } else if (onError != null) {
                        onError.run();
                    }
                },
                onError
        );
    }
    public static void setWhitelist(String wid, JSONArray whitelist, Response.Listener<JSONObject> onSuccess, Runnable onError){
        String url = Utils.getApiURL(wid);

        _sendVolleyRequest(
                url,
                true,
                (new RequestSetWhitelist(wid, whitelist)).getRequest(),
                (response) -> {
                    if ("ok".equals(response.optString("type"))) {
                        onSuccess.onResponse(response);
                    } else {
                        // A reply other than "ok" goes to _parseUnexpectedResponse together with
                        // onError, instead of running onError directly as the two calls above do.
                        _parseUnexpectedResponse(response, onError);
                    }
                },
                onError
        );
    }
    /**
     * Gives onSuccess one of five status codes. 1 means a move is in progress. 2 means registered
     * somewhere other than CWA, and 3 means registered on CWA. 4 means online and unregistered on
     * the mj server. 0 covers a reply that is not "ok", a reply with no "data" object, and any
     * reply that matches no branch.
     */
    public static void checkIfDeviceIsOnCWA(String deviceId, String wid, boolean autoMove, Response.Listener<Integer> onSuccess, Runnable onError) {
        String url = Utils.getApiURL(wid);

        _sendVolleyRequest(
                url,
                true,
                (new RequestFindDevice(deviceId, wid, autoMove)).getRequest(),
                (response) -> {
                    if ("ok".equals(response.optString("type"))) {
                        JSONObject data = response.optJSONObject("data");

                        if (data != null) {
                            // A missing "location" reads as "", so isCwa and isMj are then both
                            // false. optBoolean reads missing flags as false.
                            boolean isCwa = "cwa".equals(data.optString("location"));
                            boolean isMj = "mj".equals(data.optString("location"));
                            boolean online = data.optBoolean("online");
                            boolean registered = data.optBoolean("registered");
                            boolean moved = data.optBoolean("moved");
                            String serverUrl = data.optString("serverUrl");

                            // The branches are tried in order. For example, a reply with location
                            // "cwa", online true, registered false and moved true yields 1 and
                            // sets the flag. A later reply with moved false and registered false
                            // falls through to the flag check and still yields 1. Only the mj
                            // branch or a registered reply clears the flag.
                            if (isMj && online && !registered) {    // Device is now on the mj server; remember its server URL
                                Preferences.deleteKey(mContext, "deviceMovingFromCWA_"+deviceId);

                                // The listener runs before the server URL is stored. A listener
                                // that reads "apiUrl_device_" at once still sees the previous
                                // value.
                                onSuccess.onResponse(4);

                                // An absent serverUrl reads as "", which leaves any URL already
                                // stored unchanged.
                                if (serverUrl.length() > 0) {
                                    Preferences.put(mContext, "apiUrl_device_"+deviceId+"/japi", serverUrl);
                                }
                            } else if (isCwa && online && !registered && moved) {
                                onSuccess.onResponse(1);    // Move in progress
                                Preferences.put(mContext, "deviceMovingFromCWA_"+deviceId, true);
                            } else if (isCwa && registered) {
                                onSuccess.onResponse(3);    // Registered and on the CWA server
                                Preferences.deleteKey(mContext, "deviceMovingFromCWA_"+deviceId);
                            } else if (!isCwa && registered) {
                                onSuccess.onResponse(2);    // Registered, but not on the CWA server
                                Preferences.deleteKey(mContext, "deviceMovingFromCWA_"+deviceId);
                            } else if(Preferences.getBoolean(mContext, "deviceMovingFromCWA_"+deviceId, false)){
                                onSuccess.onResponse(1);
                            } else {
                                onSuccess.onResponse(0);
                            }

                        } else {
                            onSuccess.onResponse(0);
                        }
                    } else {
                        onSuccess.onResponse(0);
                    }
                },
                onError
        );
    }
}
