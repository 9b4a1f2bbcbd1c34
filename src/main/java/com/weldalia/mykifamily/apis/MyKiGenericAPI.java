/*
 * Provides static wrappers for the app's JSON web API calls: most public methods build a body from
 * one of the Request* classes, send it through _sendVolleyRequest and check the reply's "type"
 * field before calling the caller's success listener or failure Runnable. init must run first,
 * because mContext is needed for the network check, Preferences, string resources and dialogs.
 * Replies with an unexpected type go through _parseUnexpectedResponse, which can show an error
 * dialog or log the user out. Transport errors go through processError and parseJsonErrors. Both
 * paths leave a readable message in lastApiResponse for callers to show after their failure
 * callback runs. Several methods also update the device objects held by Utils and cache replies in
 * Preferences.
 */
package com.weldalia.mykifamily.apis;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.weldalia.mykifamily.Preferences;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestChangePassword;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestDeleteAccount;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestDeleteContact;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestDevicePrivileges;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestGetAllChatHistory;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestGetAllEventDates;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestGetCallHistory;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestGetEventHistory;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestGetLocationHistory;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestGetPhoneBook;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestGetPrivilegedUsers;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestGetPrivileges;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestGetSecureToken;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestGetSettings;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestGetStatus;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestGetSystemSettings;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestGetUserSettings;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestIsOnline;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestNameMe;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestNameMyDevice;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestRegisterAccount;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestRegisterDevice;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestRemoveDevice;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestResetPassword;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestSendChatDeliveryReport;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestSendChatMessage;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestSendCommand;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestSendDevCmd;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestSendOtaUpdate;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestSetPhonebook;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestSetPhonebookContact;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestSetPrivileges;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestSetSafeZone;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestSetSafeZoneEnabled;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestSetSetting;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestSetSettings;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestShareDevice;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestUnregisterDevice;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestUploadContactPhoto;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestUploadFile;
import com.weldalia.mykifamily.apis.requestTypes.generic.RequestVideoCall;
import com.weldalia.mykifamily.helpers.MyKiGenericChatMessage;
import com.weldalia.mykifamily.helpers.SafeZone;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;
import com.weldalia.mykifamily.volley.MyVolley;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyKiGenericAPI {
    // Keep last API response here.
    public static String lastApiResponse = "";
    /**
     * URL of the most recent request sent, including a URL switched to by a setUrl reply; it is
     * read only by the log line in _parseUnexpectedResponse.
     */
    public static String lastServerUrl = "";

    /**
     * Set by init and shared by every call; while it is null, _sendVolleyRequest sends nothing and
     * only runs the error callback, unless the error is silent.
     */
    public static BaseActivity mContext = null;

    private static String lastCwaNotPresentResponse = "";
    /**
     * Keys in a server "errors" object that parseJsonErrors leaves out of the message; they are
     * counted, so a reply holding only these keys does not fall back to the generic parse-failure
     * text.
     */
    private static final String[] ignoreErrorKeys = {
        "no_data"
    };

    /**
     * Number of device image downloads still running, started by getUserSettings; it is static and
     * is reset to zero on every settings reply, so overlapping getUserSettings calls share one
     * count.
     */
    private static int imagesDownloading = 0;

    /**
     * Maps the exact server "msg" text to a localized string resource; the lookup in
     * _parseUnexpectedResponse is an exact, case-sensitive match, so a server text that differs
     * even in punctuation is shown as it is.
     */
    private static final Map<String, Integer> serverErrors = new HashMap<String, Integer>();

    /**
     * Stores the context on every call, so the latest activity passed in becomes the one used for
     * dialogs and preferences; the error table is filled only on the first call.
     */
    public static void init (BaseActivity context) {
        mContext = context;

        // The size check keeps repeated init calls from re-adding entries; put would only
        // overwrite the same keys anyway, so this just skips the work.
        if (serverErrors.size() == 0) {
            serverErrors.put("Contact not found", R.string.error_Contact_not_found);
            serverErrors.put("Cwa is not present", R.string.error_Cwa_is_not_present);
            serverErrors.put("DB error", R.string.error_DB_error);
            serverErrors.put("Device has no owner", R.string.error_Device_has_no_owner);
            serverErrors.put("Internal error", R.string.error_Internal_error);
            serverErrors.put("Invalid parameters!", R.string.error_Invalid_parameters);
            serverErrors.put("Invalid request", R.string.error_Invalid_request);
            serverErrors.put("No space left", R.string.error_No_space_left);
            serverErrors.put("No such device", R.string.error_No_such_device);
            serverErrors.put("No valid video session!", R.string.error_No_valid_video_session);
            serverErrors.put("Operation is not supported!", R.string.error_Operation_is_not_supported);
            serverErrors.put("Password is already reset!", R.string.error_Password_is_already_reset);
            serverErrors.put("System error", R.string.error_System_error);
            serverErrors.put("User unreachable", R.string.error_User_unreachable);
            serverErrors.put("Username already exists", R.string.error_Username_already_exists);

            serverErrors.put("Incorrect data supplied", R.string.error_Incorrect_data_supplied);
            serverErrors.put("Invalid safeZoneId", R.string.error_Invalid_safeZoneId);
            serverErrors.put("Language not supported", R.string.error_Language_not_supported);
            serverErrors.put("Contact limit reached", R.string.error_Contact_limit_reached);
            serverErrors.put("Msg type pic is not supported!", R.string.error_Msg_type_pic_is_not_supported);

            serverErrors.put("No command given", R.string.error_No_command_given);
            serverErrors.put("Not sent", R.string.error_Not_sent);
            serverErrors.put("Alarm limit reached", R.string.error_Alarm_limit_reached);
            serverErrors.put("operation error", R.string.error_operation_error);
            serverErrors.put("Phone number must contain only digits", R.string.error_Phone_number_must_contain_only_digits);
            serverErrors.put("Phone number must contain only digits and alpha characters.", R.string.error_Phone_number_must_contain_only_digits_and_alpha_characters);
            serverErrors.put("pin code send failed", R.string.error_pin_code_send_failed);

            serverErrors.put("Invalid profile", R.string.error_Invalid_profile);
            serverErrors.put("Request timeout", R.string.error_Request_timeout);
            serverErrors.put("Invalid ringtone", R.string.error_Invalid_ringtone);
            serverErrors.put("Unsupported command!", R.string.error_Unsupported_command);
            serverErrors.put("Invalid volume", R.string.error_Invalid_volume);
            serverErrors.put("xid is required!", R.string.error_xid_is_required);
            serverErrors.put("Invalid flower number", R.string.error_Invalid_flower_number);
        }
    }

    /**
     * Keeps the whole reply as text in lastApiResponse before the listener runs, so a per-call
     * listener that finds an "error" reply without a "msg" field still leaves that raw JSON text
     * there for _parseUnexpectedResponse to show.
     */
    protected static void _responseSuccess(JSONObject response, Response.Listener<JSONObject> onSuccessListener) {
        lastApiResponse = response.toString();
        if (onSuccessListener != null) {
            onSuccessListener.onResponse(response);
        }
    }

    /**
     * processError runs before the callback, so by the time onErrorListener runs, lastApiResponse
     * already holds the transport or server error text.
     */
    protected static void _responseError(VolleyError error, Runnable onErrorListener) {
        processError(error);
        if (onErrorListener != null) {
            onErrorListener.run();
        }
    }

    /**
     * Non-silent overload used by most methods: transport failures are processed and reported to
     * onErrorListener.
     */
    protected static void _sendVolleyRequest(String urlStub, boolean useToken, JSONObject request, Response.Listener<JSONObject> onSuccessListener, Runnable onErrorListener) {
        _sendVolleyRequest(urlStub, useToken, request, onSuccessListener, onErrorListener, false);
    }

    /**
     * Every caller in this class passes useToken as true, so requests go out as POST; false would
     * send a GET. Nothing is sent unless mContext is set and a network is connected. In that case
     * the error callback runs directly, without processError, and lastApiResponse keeps whatever
     * an earlier call left there. With silentError set, both the offline case and transport errors
     * produce no callback at all.
     */
    private static void _sendVolleyRequest(final String urlStub, final boolean useToken, final JSONObject request, final Response.Listener<JSONObject> onSuccessListener, final Runnable onErrorListener, final boolean silentError) {
        if (mContext != null && Utils.isConnectedToAnyNetwork(mContext)) {
            // Cleared before sending, so a message from an earlier call is not mistaken for this
            // call's result.
            lastApiResponse = "";
            // Recorded here rather than in the reply handler, so a redirected resend records the
            // new URL when it recurses.
            lastServerUrl = urlStub;

            MyVolley.sendRequest(useToken ? Request.Method.POST : Request.Method.GET, urlStub, request, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Handle setUrl type
                    switch (response.optString("type")) {
                        // The server can answer with a redirect instead of a result. The new base
                        // is the https scheme plus the given host and "/japi". It is stored as the
                        // global apiUrl in Preferences and in Utils, and the same request body is
                        // then sent again to it with the same callbacks and the same silent flag.
                        // The caller's listener sees only the reply from the new server, and each
                        // further setUrl reply repeats this step.
                        case "setUrl":
                            String newApiURL = "https://" + response.optString("url") + "/japi";
                            Utils.logData("!!!!!! We received a setUrl: " + newApiURL + " from " + urlStub + " (" + request.optString("type") + ")" + " !!!");
                            Preferences.put(mContext, "apiUrl", newApiURL);
                            // The per-device key is written only when the request carries a
                            // non-empty "wid"; requests without one change only the global URL.
                            if (request.has("wid") && request.optString("wid").length() > 0) {
                                // Set "apiUrl_device_XXX" to this one.
                                Preferences.put(mContext, "apiUrl_device_" + request.optString("wid"), newApiURL);
                            }
                            Utils.setApiURL(newApiURL);
                            _sendVolleyRequest(newApiURL, useToken, request, onSuccessListener, onErrorListener, silentError);
                            break;
                        default:
                            // Any other type, "error" included, counts as a transport success;
                            // each caller's listener decides by the "type" field whether the call
                            // worked.
                            _responseSuccess(response, onSuccessListener);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError details) {
                    // With silentError set, a transport failure is dropped entirely: no
                    // processError, no callback. The video-call methods pass true, so their
                    // onFailure runs only for a reply of the wrong type.
                    if (!silentError) {
                        _responseError(details, onErrorListener);
                    }
                }
            });
        } else if (!silentError && onErrorListener != null) {
            onErrorListener.run();
        }
    }

    /**
     * Sends a RequestVideoCall with code 15 to the device's API URL and treats an "ok" reply as
     * success. Any other reply copies its "msg" into lastApiResponse and runs onFailure without a
     * dialog, because _parseUnexpectedResponse is not used. The silent send means a network
     * failure calls neither callback.
     */
    public static void abortVideoCall (final String deviceId, final Response.Listener<JSONObject> onSuccess, final Runnable onFailure) {
        JSONObject abortVideoSessionRequest = new RequestVideoCall(deviceId, 15).getRequest();
        _sendVolleyRequest(Utils.getApiURL(deviceId), true, abortVideoSessionRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                if ("ok".equals(json.optString("type"))) {
                    if (onSuccess != null) {
                        onSuccess.onResponse(json);
                    }
                } else {
                    if (onFailure != null) {
                        lastApiResponse = json.optString("msg");
                        onFailure.run();
                    }
                }
            }
        },
        onFailure, true);
    }

    /**
     * Same flow as abortVideoCall with code 16, but success requires the reply type
     * "videoCallAccepted" instead of "ok"; an "ok" reply therefore goes to onFailure.
     */
    public static void acceptVideoCall (final String deviceId, final Response.Listener<JSONObject> onSuccess, final Runnable onFailure) {
        JSONObject acceptVideoCallRequest = new RequestVideoCall(deviceId, 16).getRequest();
        _sendVolleyRequest(Utils.getApiURL(deviceId), true, acceptVideoCallRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                if ("videoCallAccepted".equals(json.optString("type"))) {
                    if (onSuccess != null) {
                        onSuccess.onResponse(json);
                    }
                } else {
                    if (onFailure != null) {
                        lastApiResponse = json.optString("msg");
                        onFailure.run();
                    }
                }
            }
        },
        onFailure, true);
    }

    /**
     * Same flow as abortVideoCall with code 14: "ok" is success, and any other type stores "msg"
     * and runs onFailure; network errors are silent.
     */
    public static void rejectVideoCall (final String deviceId, final Response.Listener<JSONObject> onSuccess, final Runnable onFailure) {
        JSONObject rejectVideoCallRequest = new RequestVideoCall(deviceId, 14).getRequest();
        _sendVolleyRequest(Utils.getApiURL(deviceId), true, rejectVideoCallRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                if ("ok".equals(json.optString("type"))) {
                    if (onSuccess != null) {
                        onSuccess.onResponse(json);
                    }
                } else {
                    if (onFailure != null) {
                        lastApiResponse = json.optString("msg");
                        onFailure.run();
                    }
                }
            }
        },
        onFailure, true);
    }

    /**
     * Same flow as abortVideoCall with code 12. Both callbacks may be null; a null onFailure also
     * skips copying "msg" into lastApiResponse.
     */
    public static void startVideoCall (final String deviceId, final Response.Listener<JSONObject> onSuccess, final Runnable onFailure) {
        JSONObject startVideoCallRequest = new RequestVideoCall(deviceId, 12).getRequest();
        _sendVolleyRequest(Utils.getApiURL(deviceId), true, startVideoCallRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                if ("ok".equals(json.optString("type"))) {
                    if (onSuccess != null) {
                        onSuccess.onResponse(json);
                    }
                } else {
                    if (onFailure != null) {
                        lastApiResponse = json.optString("msg");
                        onFailure.run();
                    }
                }
            }
        },
        onFailure, true);
    }

    /**
     * Routed by user name; onSuccess is called without a null check, so it must be given. Any
     * reply other than "ok" goes through the shared error handler, which may show a dialog.
     */
    public static void changePassword (String userName, String oldPassword, String newPassword, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        JSONObject changePasswordRequest = new RequestChangePassword(userName, oldPassword, newPassword).getRequest();
        _sendVolleyRequest(Utils.getApiURL(userName), true, changePasswordRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                if ("ok".equals(json.optString("type"))) {
                    onSuccess.onResponse(json);
                } else {
                    _parseUnexpectedResponse(json, onError);
                }
            }
        }, onError);
    }

    /**
     * Asks the server to reset the password for this user; only an "ok" reply counts as success,
     * and onSuccess must not be null.
     */
    public static void resetPassword (String username, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        JSONObject resetPasswordRequest = new RequestResetPassword(username).getRequest();
        _sendVolleyRequest(Utils.getApiURL(username), true, resetPasswordRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                if ("ok".equals(json.optString("type"))) {
                    onSuccess.onResponse(json);
                } else {
                    _parseUnexpectedResponse(json, onError);
                }
            }
        }, onError);
    }

    /**
     * Registers the account and, on an "accountRegistered" reply, chains straight into a
     * non-silent logIn with the same credentials. onSuccess therefore receives the secureToken
     * reply from logIn, not the registration reply, and the token is stored before it runs. A
     * registration reply of any other type goes to the shared error handler.
     */
    public static void registerAccount(final String userName, final String plaintextPassword, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        JSONObject registrationRequest = new RequestRegisterAccount(userName, plaintextPassword).getRequest();
        _sendVolleyRequest(Utils.getApiURL(userName), true, registrationRequest,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        // toString(2) declares JSONException, so the pretty-printed log line is
                        // wrapped; a failure only skips the log.
                        try {
                            Utils.logData("!!!REGISTER ACCOUNT RESPONSE: " + json.toString(2));
                        } catch (Exception e) {
                            // Do nothing...
                        }
                        if ("accountRegistered".equals(json.optString("type"))) {
                            // Log the newly registered user in right away
                            logIn(userName, plaintextPassword, onSuccess, onError);
                        } else {
                            _parseUnexpectedResponse(json, onError);
                        }
                    }
                },
                onError);
    }

    /**
     * Deletes the account on the server; local preferences and token are not touched here, so the
     * caller must handle logging out.
     */
    public static void deleteAccount(final String userName, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        JSONObject deleteAccountRequest = new RequestDeleteAccount(userName).getRequest();
        _sendVolleyRequest(Utils.getApiURL(userName), true, deleteAccountRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                if ("ok".equals(json.optString("type"))) {
                    onSuccess.onResponse(json);
                } else {
                    _parseUnexpectedResponse(json, onError);
                }
            }
        }, onError);
    }

    /**
     * Non-silent login: the received token is stored and a refused login goes through the error
     * dialog handler.
     */
    public static void logIn(String userName, String plaintextPassword, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        logIn(userName, plaintextPassword, onSuccess, onError, false);
    }
    /**
     * Uses the default API URL rather than one chosen by user name. In silent mode a "secureToken"
     * reply is passed to onSuccess without storing anything, and a refused login just runs onError
     * with no dialog. Transport failures still go through processError and onError in both modes,
     * because the non-silent send overload is used.
     */
    public static void logIn(final String userName, String plaintextPassword, final Response.Listener<JSONObject> onSuccess, final Runnable onError, final boolean silent) {
        JSONObject getSecureTokenRequest = new RequestGetSecureToken(userName, plaintextPassword).getRequest();
        _sendVolleyRequest(Utils.getApiURL(), true, getSecureTokenRequest,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if ("secureToken".equals(response.optString("type"))) {
                            if (!silent) {
                                String authToken = response.optString("sToken");
                                // Epoch conversion
                                long tokenExpires = response.optLong("exp", System.currentTimeMillis()/1000);
                                // Also convert to milliseconds
                                tokenExpires = tokenExpires * 1000;

                                // Stored in Preferences so the login survives a restart, and in
                                // Utils below so the running process uses the new token straight
                                // away.
                                Preferences.put(mContext, "username", userName);
                                Preferences.put(mContext, "authToken", authToken);
                                Preferences.put(mContext, "tokenExpires", tokenExpires);

                                Utils.setAccessToken(authToken);
                                Utils.setAccessTokenExpires(tokenExpires);
                            }

                            if (onSuccess != null) {
                                onSuccess.onResponse(response);
                            }
                        } else {
                            if (!silent) {
                                _parseUnexpectedResponse(response, onError);
                            } else {
                                if (onError != null) {
                                    onError.run();
                                }
                            }
                        }
                    }
                },
                onError);
    }

    /**
     * Fetches the system settings for the logged-in user. onSuccess must be non-null, while the
     * wrapping Runnable makes onFailure optional. A reply of another type is logged with the
     * expected type and then handled as an error.
     */
    public static void getSystemSettings (final Response.Listener<JSONObject> onSuccess, final Runnable onFailure) {
        JSONObject getSystemSettingsRequest = new RequestGetSystemSettings( Utils.getUserName() ).getRequest();
        _sendVolleyRequest(Utils.getApiURL(Utils.getUserName()), true, getSystemSettingsRequest,
                // Success
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if ("systemSettings".equals(response.optString("type"))) {
                            onSuccess.onResponse(response);
                        } else {
                            _parseUnexpectedResponse(response, onFailure, "systemSettings");
                        }
                    }
                },
                // Failure
                new Runnable() {
                    @Override
                    public void run() {
                        if (onFailure != null) {
                            onFailure.run();
                        }
                    }
                });
    }
    /**
     * Default form: the device list in the reply is processed as well.
     */
    public static void getUserSettings (final Response.Listener<JSONObject> onSuccess, final Runnable onFailure) {
        getUserSettings(onSuccess, onFailure, false);
    }
    /**
     * On a "settings" reply, unless skipDeviceList is set, the device list is rebuilt. Devices
     * whose privileges object is empty are dropped, each remaining device object is updated, and
     * its image is read from disk or downloaded. The list is saved as "deviceList", and the rest
     * of the reply is saved as "userSettings". onSuccess runs once all image downloads started
     * here have finished, or straight away if none were started.
     */
    public static void getUserSettings (final Response.Listener<JSONObject> onSuccess, final Runnable onFailure, final boolean skipDeviceList) {
        JSONObject getUserSettingsRequest = new RequestGetUserSettings().getRequest();
        _sendVolleyRequest(Utils.getApiURL(Utils.getUserName()), true, getUserSettingsRequest,
            // Success
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if ("settings".equals(response.optString("type"))) {
                        // With skipDeviceList set, or with no "devices" object, the block below is
                        // skipped and the devices stay inside the reply saved as userSettings.
                        JSONObject devices = response.optJSONObject("devices");

                        // Reset per reply, so a count left over from an earlier call cannot hold
                        // back this call's success callback.
                        imagesDownloading = 0;

                        if (!skipDeviceList) {
                            if (devices != null) {
                                // Clean bitmaplist
                                MainActivity.deviceBitmapList.clear();

                                // Set the list in Utils too
                                Utils.setDeviceList(devices);

                                // Iterate in case we need to download images
                                Iterator<String> iterator = devices.keys();
                                // The explicit iterator lets a device be removed during the loop
                                // through iterator.remove() while the loop carries on.
                                while (iterator.hasNext()) {
                                    final String deviceId = iterator.next();
                                    final JSONObject deviceObject = devices.optJSONObject(deviceId);

                                    if (deviceObject != null) {
                                        JSONObject privs = deviceObject.optJSONObject("privileges");
                                        if (privs != null) {
                                            // Only an empty privileges object removes the device;
                                            // a device with no "privileges" key at all is kept.
                                            if (privs.length() == 0) {
                                                Utils.logData("!!!DEVICE " + deviceId + " NOT YET ALLOWED ACCESS!!!");

                                                // Remove device
                                                iterator.remove();
                                                Utils.removeDeviceFromList(deviceId);

                                                continue;
                                            }
                                        }

                                        // The unread count is persisted first and then read back
                                        // into the device object below, so the stored value and
                                        // the object match.
                                        Preferences.setDeviceUnreadMessages(mContext, deviceId, deviceObject.optInt("unreadMessages"));
                                    }

                                    // An empty current device ID means none is chosen yet, so the
                                    // first device reached in key order becomes current.
                                    if (Utils.getCurrentDeviceID().length() == 0) {
                                        Utils.setCurrentDeviceID(deviceId);
                                    }

                                    // Utils.getDevice is called after setDeviceList, so the device
                                    // object comes from the list just set.
                                    GenericMyKiDevice device = Utils.getDevice(deviceId);
                                    if (deviceObject != null) {
                                        device.setFriendRequests(deviceObject.optInt("approveListSize"));
                                        device.setUnreadMessages(Preferences.getDeviceUnreadMessages(mContext, deviceId));
                                        device.setDeviceCode(deviceObject.optString("deviceCode"));
                                        // The name is read under the device-specific setting key
                                        // returned by getSettingName, not a fixed "name" key.
                                        device.setName(deviceObject.optString(device.getSettingName("name")));
                                        device.setAccountPrivileges(deviceObject.optJSONObject("privileges"));
                                    }


                                    File savedImage = new File(device.getFullImagePath(mContext));
                                    if (!savedImage.exists()) {
                                        String deviceImageURL = device.getImage();
                                        String imagePath = mContext.getFilesDir() + "/devices/" + deviceId + "_" + new File(deviceImageURL).getName();
                                        // The composed path is resolved and must stay under
                                        // files/devices. A device ID holding "../" parts that lead
                                        // out of that folder gets only a log line, and no download
                                        // is started for it.
                                        if (deviceImageURL.length() > 0 && !isInsideFolder(new File(mContext.getFilesDir(), "devices"), new File(imagePath))) {
                                            Utils.logData("Device " + deviceId + " has an invalid image path!");
                                        } else if (deviceImageURL.length() > 0) {
                                            // Counted before the download starts, so each
                                            // completion callback can decrement it and the last
                                            // one to finish triggers onSuccess.
                                            imagesDownloading++;
                                            MyVolley.downloadImage(deviceImageURL, imagePath, new Response.Listener<File>() {
                                                @Override
                                                public void onResponse(File file) {
                                                    // Example: two downloads make the count 2; the first
                                                    // completion brings it to 1 with no callback, the
                                                    // second to 0 and onSuccess runs with the same
                                                    // reply.
                                                    imagesDownloading--;
                                                    MainActivity.deviceBitmapList.put(deviceId, BitmapFactory.decodeFile(imagePath));
                                                    if (imagesDownloading <= 0) {
                                                        if (onSuccess != null) {
                                                            onSuccess.onResponse(response);
                                                        }
                                                    }

                                                    Utils.logData(deviceId + "'s image was saved as " + imagePath + "; " + imagesDownloading + " remaining");
                                                }
                                            },
                                            new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    // A failed download also decrements the count and
                                                    // stores a null bitmap, so one failure does not
                                                    // block the success callback.
                                                    imagesDownloading--;
                                                    if (imagesDownloading <= 0) {
                                                        if (onSuccess != null) {
                                                            onSuccess.onResponse(response);
                                                        }
                                                    }

                                                    Utils.logData("Error downloading image for " + deviceId + ". " + imagesDownloading + " remaining");
                                                    MainActivity.deviceBitmapList.put(deviceId, null);
                                                }
                                            });
                                        } else {
                                            Utils.logData("Device has no image set!!");
                                        }
                                    } else {
                                        Utils.logData("Device " + deviceId + "'s image already processed!");
                                        // An image already on disk is decoded synchronously on
                                        // this thread and is not counted.
                                        Bitmap icon = BitmapFactory.decodeFile(savedImage.getAbsolutePath());
                                        MainActivity.deviceBitmapList.put(deviceId, icon);
                                    }
                                }

                                // Save to preferences
                                Preferences.put(mContext, "deviceList", devices);

                                // We saved the deviceList, so we can now remove the devices subobject.
                                response.remove("devices");
                            }
                        }

                        // The reply is saved after "devices" was removed from it, so the stored
                        // user settings do not duplicate the separately saved device list.
                        Preferences.put(mContext, "userSettings", response);

                        // If downloads are still running, this call is skipped and the last
                        // download callback delivers the reply instead.
                        if (imagesDownloading == 0) {
                            if (onSuccess != null) {
                                onSuccess.onResponse(response);
                            }
                        }
                    } else {
                        // A wrong reply type goes to the shared handler with the wrapping Runnable
                        // below as the failure callback.
                        _parseUnexpectedResponse(response, onFailure);
                    }
                }
            },
            new Runnable() {
                @Override
                public void run() {
                    if (onFailure != null) {
                        onFailure.run();
                    }
                }
            });
    }

    /**
     * Devices that support nameMyDevice get a request carrying the name and image path; on "ok"
     * the local name is set, the image is set if the reply returns one, and all devices are saved.
     * Other devices get only the name, sent as a device setting, and imagePath is ignored. In both
     * paths onSuccess must be non-null.
     */
    public static void setDeviceNameAndImage (String deviceId, final String newName, final String imagePath, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        GenericMyKiDevice device = Utils.getDevice(deviceId);
        if (device.supportsNameMyDevice()) {
            _sendVolleyRequest(Utils.getApiURL(deviceId), true, new RequestNameMyDevice(deviceId, newName, imagePath).getRequest(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Utils.logData("nameMyDevice response: " + response);
                            if ("ok".equals(response.optString("type"))) {
                                // Set name and image
                                Utils.getDevice(deviceId).setName(newName);
                                // An empty or missing "image" in the reply keeps the device's
                                // current image.
                                if (response.optString("image").length() > 0) {
                                    Utils.getDevice(deviceId).setImage(response.optString("image"));
                                }
                                Preferences.saveDevices(mContext, Utils.getAllDevicesAsJSON());
                                onSuccess.onResponse(response);
                            } else {
                                _parseUnexpectedResponse(response, onError);
                            }
                        }
                    },
                    onError);
        } else {
            // Without nameMyDevice support only the name is changed, through the device settings
            try {
                // JSONObject.put declares JSONException, hence the try. The key comes from the
                // device's getSettingName, so each device type receives its own name setting.
                setDeviceSettings(deviceId, new JSONObject().put(device.getSettingName("name"), newName),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if ("ok".equals(response.optString("type"))) {
                                    // Set name
                                    Utils.getDevice(deviceId).setName(newName);
                                    Preferences.saveDevices(mContext, Utils.getAllDevicesAsJSON());
                                    onSuccess.onResponse(response);
                                } else {
                                    _parseUnexpectedResponse(response, onError);
                                }
                            }
                        },
                        onError);
            } catch (Exception e) {
                //Ignore
            }
        }
    }

    /**
     * Routed by user name and passes name, number and icon to the server. Nothing is changed
     * locally on success; onSuccess must not be null.
     */
    public static void setAccountNamePhoneAndImage (final String userName, String name, String number, String icon, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        // SENDING THE REQUEST TO SERVER THAT CHANGES NAME
        JSONObject nameMeRequest = new RequestNameMe(name, number, icon).getRequest();
        _sendVolleyRequest(Utils.getApiURL(userName), true, nameMeRequest,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if ("ok".equals(response.optString("type"))) {
                            onSuccess.onResponse(response);
                        } else {
                            _parseUnexpectedResponse(response, onError);
                        }
                    }
                },
                onError);
    }

    /**
     * Chooses the RequestSetSetting constructor from the value's runtime type, checked in the
     * order Long, Integer, Boolean, Float, Double, JSONObject, JSONArray. Anything else is cast to
     * String: a null value reaches the String constructor, and another type such as Short throws
     * ClassCastException. With private_settings set, the request goes to the user's API URL
     * instead of the device's.
     */
    public static void setSetting (String deviceId, final String setting, final Object value, final boolean private_settings, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        RequestSetSetting requestSetSetting;
        if (value instanceof Long) {
            requestSetSetting = new RequestSetSetting(deviceId, setting, ((Long) value).longValue(), private_settings);
        } else
        if (value instanceof Integer) {
            requestSetSetting = new RequestSetSetting(deviceId, setting, ((Integer) value).intValue(), private_settings);
        } else
        if (value instanceof Boolean) {
            requestSetSetting = new RequestSetSetting(deviceId, setting, ((Boolean) value).booleanValue(), private_settings);
        } else
        if (value instanceof Float) {
            requestSetSetting = new RequestSetSetting(deviceId, setting, ((Float) value).floatValue(), private_settings);
        } else
        if (value instanceof Double) {
            requestSetSetting = new RequestSetSetting(deviceId, setting, ((Double) value).doubleValue(), private_settings);
        } else
        if (value instanceof JSONObject) {
            requestSetSetting = new RequestSetSetting(deviceId, setting, (JSONObject) value, private_settings);
        } else
        if (value instanceof JSONArray) {
            requestSetSetting = new RequestSetSetting(deviceId, setting, (JSONArray) value, private_settings);
        } else {
            requestSetSetting = new RequestSetSetting(deviceId, setting, (String) value, private_settings);
        }

        // Sends only if the built request has at least one key; an empty request is just logged
        // and neither callback runs.
        if (requestSetSetting.getRequest().keys().hasNext()) {
            _sendVolleyRequest(Utils.getApiURL(private_settings ? Utils.getUserName() : deviceId), true, requestSetSetting.getRequest(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if ("ok".equals(response.optString("type"))) {
                                // Success
                                Utils.getDevice(deviceId).setSetting(setting, value);
                                if (onSuccess != null) {
                                    onSuccess.onResponse(response);
                                }
                            } else {
                                _parseUnexpectedResponse(response, onError);
                            }
                        }
                    },
                    onError);
        } else {
            Utils.logData("Failed to parse setting type (" + setting.getClass().getName() + ") for setDeviceSetting!");
        }
    }

    /**
     * Sends a whole settings object in one request but does not update the local device object;
     * callers refresh it themselves if needed. onSuccess must not be null.
     */
    public static void setDeviceSettings (final String deviceId, final JSONObject settings, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        Utils.logData("Sending these settings to " + deviceId + ": " + settings);
        _sendVolleyRequest(Utils.getApiURL(deviceId), true, new RequestSetSettings(deviceId, settings).getRequest(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Utils.logData("setSettings response: " + response);
                        if ("ok".equals(response.optString("type"))) {
                            // Success
                            onSuccess.onResponse(response);
                        } else {
                            _parseUnexpectedResponse(response, onError);
                        }
                    }
                },
                onError);
    }


    /**
     * On "ok" the online flag is stored on the device object and then passed to onSuccess; a
     * missing "online" field reads as false.
     */
    public static void isDeviceOnline (String deviceId, final Response.Listener<Boolean> onSuccess, final Runnable onError) {
        _sendVolleyRequest(Utils.getApiURL(deviceId), true, new RequestIsOnline(deviceId).getRequest(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if ("ok".equals(response.optString("type"))) {
                    Utils.getDevice(deviceId).setOnline(response.optBoolean("online"));
                    onSuccess.onResponse(response.optBoolean("online"));
                } else {
                    _parseUnexpectedResponse(response, onError);
                }
            }
        },
        onError);
    }

    /**
     * On a "settings" reply, the pretty-printed JSON is cached under settings/settings, and the
     * whole reply plus its "serial" (0 if missing) are stored on the device object. A failure to
     * write the cache is ignored and does not stop the update.
     */
    public static void getDeviceSettings (String deviceId, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        _sendVolleyRequest(Utils.getApiURL(deviceId), true, new RequestGetSettings(deviceId).getRequest(),
            // Success
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if ("settings".equals(response.optString("type"))) {
                        try {
                            Preferences.saveDeviceCachedData(mContext, deviceId, "settings", "settings", response.toString(2));
                        } catch (Exception e) {
                            // Ignore
                        }

                        // Store the settings on the device object
                        Utils.getDevice(deviceId).setSettings(response);
                        Utils.getDevice(deviceId).setSettingsSerial(response.optInt("serial"));
                        if (onSuccess != null) {
                            onSuccess.onResponse(response);
                        }
                    } else {
                        _parseUnexpectedResponse(response, onError, "settings");
                    }
                }
            },
            new Runnable() {
                @Override
                public void run() {
                    if (onError != null) {
                        onError.run();
                    }
                }
            });
    }

    /**
     * Only devices this user can track are queried. For any other device, onSuccess gets an empty
     * JSONObject at once, no request is sent, and onSuccess must then be non-null. Every reply
     * type except "error" counts as a status, including one with no type.
     */
    public static void getDeviceStatus (String deviceId, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        if (Utils.getDevice(deviceId).canBeTrackedByMe()) {
            _sendVolleyRequest(Utils.getApiURL(deviceId), true, new RequestGetStatus(deviceId).getRequest(),
                // Success
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!"error".equals(response.optString("type"))) {
                            // Store the status on the device object
                            Utils.getDevice(deviceId).setStatus(response);
                            if (onSuccess != null) {
                                onSuccess.onResponse(response);
                            }
                        } else {
                            _parseUnexpectedResponse(response, onError);
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        if (onError != null) {
                            onError.run();
                        }
                    }
                });
        } else {
            onSuccess.onResponse(new JSONObject());
        }
    }

    /**
     * Accepts both "allChatHistory" and "myChatHistory" replies and caches the "msgs" array under
     * chat/chatHistory. onSuccess receives that array, which is null if the reply has none.
     */
    public static void getDeviceChatHistory (String deviceId, String xid, boolean act, final Response.Listener<JSONArray> onSuccess, final Runnable onError) {
        _sendVolleyRequest(Utils.getApiURL(deviceId), true, new RequestGetAllChatHistory(deviceId, xid, act).getRequest(),
            // Success
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if ("allChatHistory".equals(response.optString("type")) || "myChatHistory".equals(response.optString("type"))) {
                        try {
                            JSONArray chatHistory = response.optJSONArray("msgs");
                            if (chatHistory != null) {
                                Preferences.saveDeviceCachedData(mContext, deviceId, "chat", "chatHistory", chatHistory.toString(2));
                            }
                        } catch (Exception e) {
                            // Ignore
                        }

                        if (onSuccess != null) {
                            onSuccess.onResponse(response.optJSONArray("msgs"));
                        }
                    } else {
                        _parseUnexpectedResponse(response, onError);
                    }
                }
            },
            new Runnable() {
                @Override
                public void run() {
                    if (onError != null) {
                        onError.run();
                    }
                }
            });
    }

    /**
     * A reply of another type runs onError directly, without the error dialog or a change to
     * lastApiResponse, unlike most methods here. A missing "dates" array becomes an empty one, so
     * onSuccess always gets a non-null array.
     */
    public static void getEventDates(String deviceId, JSONArray skipDates, final Response.Listener<JSONArray> onSuccess, Runnable onError) {
        _sendVolleyRequest(Utils.getApiURL(deviceId), true, new RequestGetAllEventDates(deviceId, skipDates).getRequest(),
            // Success
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if ("allEventDates".equals(response.optString("type"))) {
                        JSONArray eventDates = response.optJSONArray("dates");
                        if (eventDates == null) {
                            eventDates = new JSONArray();
                        }
                        try {
                            // The cached file is keyed by each entry's "date" value, so when two
                            // entries share a date, the later one replaces the earlier in the
                            // cache; the array passed on keeps both.
                            JSONObject eventDatesDict = new JSONObject();
                            for (int i=0; i < eventDates.length(); i++) {
                                JSONObject date = eventDates.optJSONObject(i);
                                eventDatesDict.put(date.optString("date"), date);
                            }

                            // Save the JSON here for later use.
                            Preferences.saveDeviceCachedData(mContext, deviceId, "devices", "eventDates.json", eventDatesDict.toString(2));
                        } catch (Exception e) {
                            // Catch
                        }
                        Utils.getDevice(deviceId).setEventDates(eventDates);
                        if (onSuccess != null) {
                            onSuccess.onResponse(eventDates);
                        }
                    } else {
                        if (onError != null) {
                            onError.run();
                        }
                    }
                }
            },
            new Runnable() {
                @Override
                public void run() {
                    if (onError != null) {
                        onError.run();
                    }
                }
            });

    }

    public static void getDeviceEventHistory (final String deviceId, long start, final Response.Listener<JSONArray> onSuccess, Runnable onError) {
        // Covers one day starting at start, inclusive. For example, start 0 gives end 86399999,
        // which is 24 h in ms minus one.
        getDeviceEventHistory(deviceId, start, start+(24*60*60*1000)-1, onSuccess, onError);
    }
    /**
     * Returns a cached result for the exact start_end pair if one exists; an empty cached array
     * counts as a miss. Otherwise it chains two requests, events and then calls, and merges the
     * calls into the event list. onSuccess must be non-null on the cache path.
     */
    public static void getDeviceEventHistory (final String deviceId, final long start, final long end, final Response.Listener<JSONArray> onSuccess, final Runnable onError) {
        // Try to load from cache
        JSONArray eventsFromCache = Preferences.getDeviceCachedData_JSONArray(mContext, deviceId, "eventHistory", start+"_"+end);
        if (eventsFromCache != null && eventsFromCache.length() > 0) {
            Utils.logData(eventsFromCache.length()+" log events loaded from cache for period "+Utils.formatDate(start, "yyyy-MM-dd HH:mm:ss")+" - "+Utils.formatDate(end, "yyyy-MM-dd HH:mm:ss"));
            Utils.getDevice(deviceId).setEventHistory(eventsFromCache);
            onSuccess.onResponse(eventsFromCache);
            return;
        }

        Utils.logData("Loading events and calls for period "+Utils.formatDate(start, "yyyy-MM-dd HH:mm:ss")+" - "+Utils.formatDate(end, "yyyy-MM-dd HH:mm:ss"));

        _sendVolleyRequest(Utils.getApiURL(deviceId), true, new RequestGetEventHistory(deviceId, start, end).getRequest(),
            // Success
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject eventsResponse) {
                    if ("eventHistory".equals(eventsResponse.optString("type"))) {
                        final JSONArray eventsOnlyHistory = eventsResponse.optJSONArray("events");
                        Utils.logData("Events loaded: "+(eventsOnlyHistory == null ? 0 : eventsOnlyHistory.length()));

                        // Now also load call history for the same period
                        _sendVolleyRequest(Utils.getApiURL(deviceId), true, new RequestGetCallHistory(deviceId, start / 1000, end / 1000).getRequest(),
                            // Success
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject callsResponse) {
                                    if ("allCallHistory".equals(callsResponse.optString("type"))) {
                                        // Calls are appended after the events in server order, not
                                        // sorted by time, so callers that need a timeline must
                                        // order the list themselves.
                                        JSONArray eventHistory = eventsOnlyHistory == null ? new JSONArray() : eventsOnlyHistory;

                                        JSONArray calls = callsResponse.optJSONArray("calls");
                                        Utils.logData("Calls loaded: "+(calls == null ? 0 : calls.length()));
                                        if (calls != null) {
                                            for (int i = 0; i < calls.length(); i++) {
                                                eventHistory.put(calls.optJSONObject(i));
                                            }
                                        }

                                        Utils.getDevice(deviceId).setEventHistory(eventHistory);
                                        // Cache the event log for this period, unless it's for today (in case we're looking at new data.)
                                        Calendar now = Calendar.getInstance();
                                        Calendar midnight = Calendar.getInstance();
                                        midnight.set(Calendar.HOUR_OF_DAY, 0);
                                        midnight.set(Calendar.MINUTE, 0);
                                        midnight.set(Calendar.SECOND, 0);
                                        midnight.set(Calendar.MILLISECOND, 0);

                                        // The "now" calendar is reused to hold the end time; only
                                        // the midnight calendar is compared against it.
                                        now.setTimeInMillis(end);
                                        if (now.getTime().before(midnight.getTime())) {
                                            try {
                                                Preferences.saveDeviceCachedData(mContext, deviceId, "eventHistory", "" + start + "_" + end, eventHistory.toString(2));
                                                Utils.logData("Saved "+eventHistory.length()+" events for period "+Utils.formatDate(start, "yyyy-MM-dd HH:mm:ss")+" - "+Utils.formatDate(end, "yyyy-MM-dd HH:mm:ss"));
                                            } catch (Exception ignored) { }
                                        } else {
                                            Utils.logData("This event log is for today. Not saving it!");
                                        }

                                        if (onSuccess != null) {
                                            onSuccess.onResponse(eventHistory);
                                        }
                                    } else {
                                        _parseUnexpectedResponse(callsResponse, onError);
                                    }
                                }
                            },
                            // Error
                            onError);
                    } else {
                        _parseUnexpectedResponse(eventsResponse, onError);
                    }
                }
            }, onError);
    }

    /**
     * On a "privileges" reply, the "privileges" subobject, which can be null, is stored on the
     * device and passed to onSuccess.
     */
    public static void getPrivilegesForDevice (String deviceId, String privsForUser, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        JSONObject getUserPrivilegesJSON = new RequestGetPrivileges(deviceId, privsForUser).getRequest();
        _sendVolleyRequest(Utils.getApiURL(deviceId), true, getUserPrivilegesJSON,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if ("privileges".equals(response.optString("type"))) {
                            // Set the privs for this user in the GenericMyKiDevice class
                            JSONObject privs = response.optJSONObject("privileges");
                            Utils.getDevice(deviceId).setAccountPrivileges(privs);
                            onSuccess.onResponse(privs);
                        } else {
                            _parseUnexpectedResponse(response, onError);
                        }
                    }
                },
                onError);
    }

    /**
     * Sends a privileges request for another user on this device; only an "ok" reply counts, and
     * nothing is stored locally.
     */
    public static void requestPrivilegesForDevice (String deviceId, String username, String privileges, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        _sendVolleyRequest(Utils.getApiURL(deviceId), true, new RequestDevicePrivileges(deviceId, username, privileges).getRequest(),
                // Success
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if ("ok".equals(response.optString("type"))) {
                            onSuccess.onResponse(response);
                        } else {
                            _parseUnexpectedResponse(response, onError);
                        }
                    }
                },
                onError);
    }

    /**
     * Replaces the privileges of userName on this device on the server; the local device object is
     * not updated.
     */
    public static void setPrivilegesForDevice (String deviceId, String userName, JSONObject newPrivileges, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        _sendVolleyRequest(Utils.getApiURL(deviceId), true, new RequestSetPrivileges(deviceId, userName, newPrivileges).getRequest(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if ("ok".equals(response.optString("type"))) {
                            onSuccess.onResponse(response);
                        } else {
                            _parseUnexpectedResponse(response, onError);
                        }
                    }
                },
                onError);
    }

    /**
     * On a "privilegedUsers" reply, the "users" subobject, which can be null, is stored on the
     * device and passed to onSuccess.
     */
    public static void getPrivilegedUsersForDevice (String deviceId, String requestMsisdn, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        JSONObject requestPrivilegedUsersJSON = new RequestGetPrivilegedUsers(deviceId, requestMsisdn).getRequest();
        _sendVolleyRequest(Utils.getApiURL(deviceId), true, requestPrivilegedUsersJSON,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if ("privilegedUsers".equals(response.optString("type"))) {
                            // Set the privileged users in the GenericMyKiDevice class
                            JSONObject privilegedUsers = response.optJSONObject("users");
                            Utils.getDevice(deviceId).setPrivilegedUsers(privilegedUsers);
                            onSuccess.onResponse(privilegedUsers);
                        } else {
                            _parseUnexpectedResponse(response, onError);
                        }
                    }
                },
                onError);
    }

    /**
     * Unless ignoreCache is set, a non-empty cached contacts.json is returned without a request.
     * On a "phonebook" reply it stores the serial, caches any whitelist, fills in missing contact
     * ids, flags the SOS contact and starts contact image downloads. It then stores and caches the
     * contacts. Image downloads are not awaited, and onSuccess receives the contacts object, which
     * is null if the reply had none.
     */
    public static void getDevicePhoneBook (String deviceId, final Response.Listener<JSONObject> onSuccess, final Runnable onError, boolean ignoreCache) {
        JSONObject phonebook;
        if (!ignoreCache) {
            // Try to load from cache
            phonebook = Preferences.getDeviceCachedData_JSONObject(mContext, deviceId, "contacts", "contacts.json");
            if (phonebook != null && phonebook.length() > 0) {
                Utils.logData(phonebook.length() + " contact(s) loaded from cache...");
                Utils.getDevice(deviceId).setPhoneBook(phonebook);
                onSuccess.onResponse(phonebook);
                return;
            }
        }

        _sendVolleyRequest(Utils.getApiURL(deviceId), true, new RequestGetPhoneBook(deviceId).getRequest(),
            // Success
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if ("phonebook".equals(response.optString("type"))) {
                        final JSONObject contacts = response.optJSONObject("contacts");

                        Utils.getDevice(deviceId).setPhoneBookSerial(response.optInt("serial"));

                        // Cache the whitelist if the server sent one
                        if (response.has("whitelist")) {
                            JSONArray whitelist = response.optJSONArray("whitelist");
                            if (whitelist != null) {
                                Preferences.saveDeviceCachedData(mContext, deviceId, "whitelist", "whitelist.json", whitelist.toString());
                            }
                        }

                        if (contacts != null) {
                            Iterator<String> iterator = contacts.keys();
                            // The SOS number is the part after ':' in the device's SOS action
                            String myDeviceSOSNumber = Utils.getDevice(deviceId).getSosAction();
                            if (myDeviceSOSNumber.length() > 0 && myDeviceSOSNumber.contains(":")) {
                                String[] compos = myDeviceSOSNumber.split(":");
                                myDeviceSOSNumber = compos.length > 1 ? compos[1] : "";
                            } else {
                                myDeviceSOSNumber = "";
                            }

                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                final JSONObject contact = contacts.optJSONObject(key);
                                JSONObject image = contact == null ? null : contact.optJSONObject("image");

                                // Sometimes the ID is not set in the contact record.
                                if (contact != null) {
                                    try {
                                        // A missing or empty "id" is filled with the contact's key
                                        // in the contacts object, so later code can rely on an id
                                        // being present.
                                        if (!contact.has("id") || contact.optString("id").length() == 0) {
                                            contact.put("id", key);
                                        }
                                        if (contact.optString("msisdn").equals(myDeviceSOSNumber)) {
                                            contact.put("sos", true);
                                        }
                                        contacts.put(key, contact);
                                    } catch (Exception e) {
                                        // Ignore
                                    }
                                }

                                if (image != null) {
                                    // Only URLs starting with "http" are downloaded. The "?_="
                                    // mtime suffix and the mtime in the file name mean a changed
                                    // photo gets a new file while an unchanged one is reused.
                                    if (image.has("url") && image.optString("url").startsWith("http")) {
                                        String imageUrl = (image.optString("url"))+"?_="+image.optString("mtime");
                                        String imgPath = "contacts/" + deviceId + "/" + key + "_" + image.optString("mtime") + ".png";
                                        final File file = new File(mContext.getFilesDir(), imgPath);
                                        // Nothing is downloaded if the file already exists or the
                                        // resolved path leaves files/contacts, for instance
                                        // through a device ID or key holding "../".
                                        if (!file.exists() && isInsideFolder(new File(mContext.getFilesDir(), "contacts"), file)) {
                                            MyVolley.downloadImage(imageUrl, file.getAbsolutePath(),
                                                new Response.Listener<File>() {
                                                    @Override
                                                    public void onResponse(File response) {
                                                        Utils.logData("Contact image downloaded to "+response.getAbsolutePath());
                                                    }
                                                },
                                                new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        Utils.logData("Failed to download image for contact "+contact.optString("name")+" from "+imageUrl);
                                                    }
                                                });
                                        }
                                    }
                                }
                            }

                            Utils.getDevice(deviceId).setPhoneBook(contacts);

                            // The approve list is stored on the device, and "approveList" is
                            // removed from the reply before the contacts are cached.
                            Utils.getDevice(deviceId).setApproveList(response.optJSONObject("approveList"));

                            try {
                                response.remove("type");
                                response.remove("approveList");
                                response.put("contacts", contacts);
                                // The cached file holds only the contacts object, which is the
                                // shape the cache branch at the top of this method reads back.
                                Preferences.saveDeviceCachedData(mContext, deviceId, "contacts", "contacts.json", contacts.toString(2));
                            } catch (Exception e) {
                                //Ignore
                            }
                        }

                        onSuccess.onResponse(contacts);
                    } else {
                        _parseUnexpectedResponse(response, onError);
                    }
                }
            }, onError);
    }

    public static void getDeviceLocationHistory (String deviceId, long start, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        // Same one-day window as getDeviceEventHistory: end is start plus 86400000 minus one
        // millisecond.
        getDeviceLocationHistory(deviceId, start, start+(24*60*60*1000)-1, onSuccess, onError);
    }
    /**
     * A cached, non-empty array for the exact start_end pair is wrapped as {"locs": array},
     * matching the server reply, and no request is sent. A fetched "locHistory" reply without a
     * "locs" array counts as an unexpected response. Fetched data is cached only for periods
     * ending before today's local midnight.
     */
    public static void getDeviceLocationHistory (final String deviceId, final long start, final long end, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        // Try to load from cache
        JSONArray locationsFromCache = Preferences.getDeviceCachedData_JSONArray(mContext, deviceId, "locationHistory", "" + start + "_" + end);
        if (locationsFromCache != null && locationsFromCache.length() > 0) {
            Utils.logData("!!!"+locationsFromCache.length()+" locations loaded from cache for period "+Utils.formatDate(start, "yyyy-MM-dd HH:mm:ss")+" - "+Utils.formatDate(end, "yyyy-MM-dd HH:mm:ss"));
            // Store here
            Utils.getDevice(deviceId).setLocationHistory(locationsFromCache);
            // Call callback anyway with cached JSON array in order for remaining tasks to proceed
            try {
                // put declares JSONException, hence the try; onSuccess must be non-null here.
                onSuccess.onResponse(new JSONObject().put("locs", locationsFromCache));
            } catch (Exception e) {
                // Ignore
            }
            return;
        }

        _sendVolleyRequest(Utils.getApiURL(deviceId), true, new RequestGetLocationHistory(deviceId, start, end).getRequest(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if ("locHistory".equals(response.optString("type"))) {
                            JSONArray locs = response.optJSONArray("locs");
                            if (locs != null) {
                                Utils.getDevice(deviceId).setLocationHistory(locs);
                                // Cache it, unless we are looking at today's data.
                                Calendar now = Calendar.getInstance();
                                Calendar midnight = Calendar.getInstance();
                                midnight.set(Calendar.HOUR_OF_DAY, 0);
                                midnight.set(Calendar.MINUTE, 0);
                                midnight.set(Calendar.SECOND, 0);
                                midnight.set(Calendar.MILLISECOND, 0);

                                now.setTimeInMillis(end);
                                if (now.getTime().before(midnight.getTime())) {
                                    try {
                                        Preferences.saveDeviceCachedData(mContext, deviceId, "locationHistory", "" + start + "_" + end, locs.toString(2));
                                        Utils.logData("!!!Saved "+locs.length()+" locations for period "+Utils.formatDate(start, "yyyy-MM-dd HH:mm:ss")+" - "+Utils.formatDate(end, "yyyy-MM-dd HH:mm:ss"));
                                    } catch (Exception ignored) { }
                                }

                                if (onSuccess != null) {
                                    onSuccess.onResponse(response);
                                }
                            } else {
                                _parseUnexpectedResponse(response, onError);
                            }
                        } else {
                            _parseUnexpectedResponse(response, onError);
                        }
                    }
                }, onError);
    }

    /**
     * Sends a dev command with its parameter and value to the device; an "ok" reply is success,
     * and both callbacks may be null.
     */
    public static void sendDevCmdToDevice(final String deviceId, String command, String parameter, Object value, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        // Does NOT set the value on the device object; simply sends
        _sendVolleyRequest(Utils.getApiURL(deviceId), true, new RequestSendDevCmd(deviceId, command, parameter, value).getRequest(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Success
                        if ("ok".equals(response.optString("type"))) {
                            if (onSuccess != null) {
                                onSuccess.onResponse(response);
                            }
                        } else {
                            _parseUnexpectedResponse(response, onError);
                        }
                    }
                },
                onError);
    }

    /**
     * Same flow as sendDevCmdToDevice but builds a RequestSendCommand; the local device state is
     * left unchanged.
     */
    public static void sendCommandToDevice(final String deviceId, final String command, String parameter, Object value, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        // Does NOT set the value on the device object; simply sends
        _sendVolleyRequest(Utils.getApiURL(deviceId), true, new RequestSendCommand(deviceId, command, parameter, value).getRequest(), 
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Success
                        if ("ok".equals(response.optString("type"))) {
                            if (onSuccess != null) {
                                onSuccess.onResponse(response);
                            }
                        } else {
                            _parseUnexpectedResponse(response, onError);
                        }
                    }
                },
                onError);
    }

    /**
     * Sends the zone at zoneIndex and logs the raw reply; an "ok" reply is success.
     */
    public static void setSafeZone (String deviceId, int zoneIndex, SafeZone zone, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        _sendVolleyRequest(Utils.getApiURL(deviceId), true, new RequestSetSafeZone(deviceId, zoneIndex, zone).getRequest(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Utils.logData(response.toString());
                        if ("ok".equals(response.optString("type"))) {

                            if (onSuccess != null) {
                                onSuccess.onResponse(response);
                            }
                        } else {
                            _parseUnexpectedResponse(response, onError);
                        }
                    }
                },
                onError);
    }

    /**
     * Switches the zone at zoneIndex on or off without sending its shape.
     */
    public static void setSafeZoneEnabled (String deviceId, int zoneIndex, boolean enabled, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        _sendVolleyRequest(Utils.getApiURL(deviceId), true, new RequestSetSafeZoneEnabled(deviceId, zoneIndex, enabled).getRequest(),
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Success
                    if ("ok".equals(response.optString("type"))) {
                        if (onSuccess != null) {
                            onSuccess.onResponse(response);
                        }
                    } else {
                        _parseUnexpectedResponse(response, onError);
                    }
                }
            },
            onError);
    }

    public static void deleteSafeZone (String deviceId, int zoneIndex, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        // Deleting reuses the set-zone request with a new SafeZone marked for deletion at the same
        // index.
        _sendVolleyRequest(Utils.getApiURL(deviceId), true, new RequestSetSafeZone(deviceId, zoneIndex, new SafeZone().setToDelete(true)).getRequest(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Success
                        if ("ok".equals(response.optString("type"))) {
                            if (onSuccess != null) {
                                onSuccess.onResponse(response);
                            }
                        } else {
                            _parseUnexpectedResponse(response, onError);
                        }
                    }
                },
                onError);
    }

    public static void sendChatMessage(MyKiGenericChatMessage msgObj, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        // Routed by the message's recipient; success is a "chatDlr" delivery reply rather than
        // "ok".
        _sendVolleyRequest(Utils.getApiURL(msgObj.getTo()), true, new RequestSendChatMessage(msgObj).getRequest(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Success
                        if ("chatDlr".equals(response.optString("type"))) {
                            if (onSuccess != null) {
                                onSuccess.onResponse(response);
                            }
                        } else {
                            _parseUnexpectedResponse(response, onError);
                        }
                    }
                },
                onError);
    }

    public static void sendChatMessageDeliveryReport(MyKiGenericChatMessage msgObj, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        // Routed by the original message's sender, since the report goes back to that side.
        _sendVolleyRequest(Utils.getApiURL(msgObj.getFrom()), true, new RequestSendChatDeliveryReport(msgObj).getRequest(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Success
                        if ("ok".equals(response.optString("type"))) {
                            if (onSuccess != null) {
                                onSuccess.onResponse(response);
                            }
                        } else {
                            _parseUnexpectedResponse(response, onError);
                        }
                    }
                },
                onError);
    }

    /**
     * Success is a "fileUploaded" reply; onSuccess must not be null.
     */
    public static void uploadFile(String deviceId, String fileURL, String originalFileName, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        _sendVolleyRequest(Utils.getApiURL(deviceId), true, new RequestUploadFile(deviceId, fileURL, originalFileName).getRequest(),
              new Response.Listener<JSONObject>() {
                  @Override
                  public void onResponse(JSONObject response) {
                      if ("fileUploaded".equals(response.optString("type"))) {
                          onSuccess.onResponse(response);
                      } else {
                          _parseUnexpectedResponse(response, onError);
                      }
                  }
              },
              onError);
    }

    /**
     * Routed by user name; only the server side is changed, and local device lists are not updated
     * here.
     */
    public static void removeDeviceFromAccount (String userName, String deviceID, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        _sendVolleyRequest(Utils.getApiURL(userName), true, new RequestRemoveDevice(userName, deviceID).getRequest(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if ("ok".equals(response.optString("type"))) {
                            onSuccess.onResponse(response);
                        } else {
                            _parseUnexpectedResponse(response, onError);
                        }
                    }
                },
                onError);
    }

    /**
     * Routed by the device ID; an "ok" reply is success and onSuccess must not be null.
     */
    public static void unregisterDevice(String deviceID, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        _sendVolleyRequest(Utils.getApiURL(deviceID), true, new RequestUnregisterDevice(deviceID).getRequest(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if ("ok".equals(response.optString("type"))) {
                            onSuccess.onResponse(response);
                        } else {
                            _parseUnexpectedResponse(response, onError);
                        }
                    }
                },
                onError);
    }

    public static void registerDevice(final String userName, final String deviceId, final String devicePIN, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        // Sends to a fixed URL instead of one from Utils.getApiURL. A reply of another type runs
        // onError directly, with no dialog and no change to lastApiResponse.
        _sendVolleyRequest("https://api-1.example:8020/japi", true, new RequestRegisterDevice(userName, deviceId, devicePIN).getRequest(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if ("ok".equals(response.optString("type"))) {
                            onSuccess.onResponse(response);
                        } else if (onError != null) {
                            onError.run();
                        }
                    }
                },
                onError);
    }

    /**
     * The second argument is passed unchanged as the request's safeZoneId; success is an "ok"
     * reply.
     */
    public static void uploadContactPhoto(String deviceID, String safeZoneId, String picture, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        _sendVolleyRequest(Utils.getApiURL(deviceID), true, new RequestUploadContactPhoto(deviceID, safeZoneId, picture).getRequest(),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if ("ok".equals(response.optString("type"))) {
                            onSuccess.onResponse(response);
                        } else {
                            _parseUnexpectedResponse(response, onError);
                        }
                    }
                },
                onError);
    }

    /**
     * Sends the full records object together with the given serial; nothing is cached locally
     * here.
     */
    public static void setPhoneBook(String deviceId, int serial, JSONObject records, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        _sendVolleyRequest(Utils.getApiURL(deviceId), true, new RequestSetPhonebook(deviceId, serial, records).getRequest(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if ("ok".equals(response.optString("type"))) {
                            onSuccess.onResponse(response);
                        } else {
                            _parseUnexpectedResponse(response, onError);
                        }
                    }
                },
                onError);
    }

    /**
     * Sets one contact, keyed by msisdn, in the device's phone book.
     */
    public static void setPhoneBookContact(String deviceId, String msisdn, JSONObject phonebookContact, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        _sendVolleyRequest(Utils.getApiURL(deviceId), true, new RequestSetPhonebookContact(deviceId, msisdn, phonebookContact).getRequest(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if ("ok".equals(response.optString("type"))) {
                            onSuccess.onResponse(response);
                        } else {
                            _parseUnexpectedResponse(response, onError);
                        }
                    }
                },
                onError);
    }

    /**
     * Deletes the contact identified by msisdn and xid.
     */
    public static void deletePhoneBookContact(String deviceId, String msisdn, String xid, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        _sendVolleyRequest(Utils.getApiURL(deviceId), true, new RequestDeleteContact(deviceId, msisdn, xid).getRequest(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if ("ok".equals(response.optString("type"))) {
                            onSuccess.onResponse(response);
                        } else {
                            _parseUnexpectedResponse(response, onError);
                        }
                    }
                },
                onError);
    }

    /**
     * Shares the device with the recipient; success is a "gotAdpPin" reply, which is passed on
     * whole.
     */
    public static void shareDevice(String deviceID, String recipient, final Response.Listener<JSONObject> onSuccess, final Runnable onError) {
        _sendVolleyRequest(Utils.getApiURL(deviceID), true, new RequestShareDevice(deviceID, recipient).getRequest(),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if ("gotAdpPin".equals(response.optString("type"))) {
                            onSuccess.onResponse(response);
                        } else {
                            _parseUnexpectedResponse(response, onError);
                        }
                    }
                },
                onError);
    }

    /**
     * Starts an update on the device with the named binary; success is an "ok" reply.
     */
    public static void sendOtaUpdate (String deviceID, String binName, final Response.Listener<JSONObject> onSuccess, final Runnable onFailure) {
        _sendVolleyRequest(Utils.getApiURL(deviceID), true, new RequestSendOtaUpdate(deviceID, binName).getRequest(),
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if ("ok".equals(response.optString("type"))) {
                        onSuccess.onResponse(response);
                    } else {
                        _parseUnexpectedResponse(response, onFailure);
                    }
                }
            },
            onFailure);
    }

    /**
     * Adds a log line naming the expected type, then applies the same handling as the two-argument
     * form.
     */
    protected static void _parseUnexpectedResponse(JSONObject response, Runnable onFailure, String expectedType) {
        // If we got the wrong response, send message to onFailure with message
        Utils.logData("!!!Expected response of type " + expectedType + " but received " + response.optString("type"));
        _parseUnexpectedResponse(response, onFailure);
    }

    /**
     * Runs onFailure in every case, after any dialog is requested. A "msg" field replaces
     * lastApiResponse; without one, lastApiResponse still holds the full reply text set by
     * _responseSuccess, so that JSON text is what the dialog shows. A dialog or logout happens
     * only for type "error" with a non-empty message.
     */
    protected static void _parseUnexpectedResponse(JSONObject response, Runnable onFailure) {
        Utils.logData("!!!Unexpected response from " + lastServerUrl + ": " + response.toString());
        if (response.has("msg")) {
            lastApiResponse = response.optString("msg");
        }
        // If we got response type ERROR (e.g. error setting), then do this:
        if ("error".equals(response.optString("type")) && lastApiResponse.length() > 0) {
            // Wrong security token --> Just logout
            if ("wrong security token".equalsIgnoreCase(lastApiResponse)) {
                // The message is cleared so nothing stale is shown after logout; MainActivity is
                // flagged to recreate and a "HUP" broadcast is sent to the rest of the app.
                lastApiResponse = "";
                Utils.logOut();
                MainActivity.recreateOnResume = true;
                Utils.sendBroadcastCommand(mContext, new Intent("HUP"));
            } else {
                String message;
                // This substring match ignores case and is checked before the table lookup, so any
                // text mentioning device unreachable shows the offline label.
                if (lastApiResponse.toLowerCase().contains("device unreachable")) {
                    message = mContext.getString(R.string.label_Device_is_offline);
                } else if (serverErrors.containsKey(lastApiResponse)) {
                    // Fallback resource, used only if reading the mapped ID throws.
                    int resID = R.string.label_Error_connecting_check_device_online;
                    try {
                        resID = serverErrors.get(lastApiResponse);
                    } catch (Exception e) {
                        // Do nothing...
                    }
                    message = mContext.getString(resID);
                } else {
                    // Server text with no table entry is shown exactly as received.
                    message = lastApiResponse;
                }
                Utils.showMessageDialog(mContext,
                    mContext.getString(R.string.label_Error),
                    message,
                    "OK",
                    "",
                    null, null);
            }
        }
        if (onFailure != null) {
            onFailure.run();
        }
    }

    /**
     * If the server sent an HTTP body, it is decoded with the platform default charset and parsed
     * as JSON, and its "errors" object is turned into the message. A body that is not JSON only
     * gets logged. Without a body, the exception message is used, and "NO_INTERNET" is replaced by
     * the localized text.
     */
    private static void processError(VolleyError error) {
        if (error.networkResponse != null) {
            String json = new String(error.networkResponse.data);
            try {
                Utils.logData("Volley Error: " + json);
                JSONObject resp = new JSONObject(json);
                parseJsonErrors(resp.optJSONObject("errors"));

            } catch (Exception e) {
                // Catch
            }
        } else if (error.getMessage() != null) {
            lastApiResponse = error.getMessage();
            switch (lastApiResponse) {
                case "NO_INTERNET":
                    lastApiResponse = mContext.getString(R.string.error_No_internet);
                    break;
            }
        }
    }

    private static boolean isInsideFolder(File base, File file) {
        try {
            // The separator is appended so that a sibling folder sharing the prefix, such as
            // "devices2" next to "devices", does not match. Canonical paths resolve ".." parts and
            // links before the comparison; if resolving fails, the file is treated as outside.
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Joins the values of all non-ignored keys with newlines and trims the result into
     * lastApiResponse. For {"no_data":"x"}, one key is seen and one ignored, so the result is
     * empty and no fallback is used. For {"a":""}, one key is seen and none ignored, so the
     * fallback parse-failure text is used. A null errors object leaves lastApiResponse unchanged.
     */
    private static void parseJsonErrors (JSONObject errors) {
        int errorCount = 0;
        int loopCount = 0;
        if (errors != null) {
            Utils.logData("Errors in JSON: " + errors.toString());
            Iterator<String> keyIt = errors.keys();
            loopCount = errors.length();
            StringBuilder errorList = new StringBuilder();
            while (keyIt.hasNext()) {
                String key = keyIt.next();
                if (!Arrays.asList(ignoreErrorKeys).contains(key)) {
                    errorList.append(errors.optString(key)).append("\n");
                } else {
                    errorCount++;
                    Utils.logData("Ignoring error '" + key + "' (" + errorCount + ":" + loopCount + ")");
                }
            }
            lastApiResponse = errorList.toString().trim();
        }
        // Falls back only when at least one key was not ignored yet no text came out, so a reply
        // holding only ignored keys stays silent.
        if (lastApiResponse.length() == 0 && loopCount > errorCount) {
            lastApiResponse = mContext.getString(R.string.error_Failed_to_parse_data);
        }
    }
}
