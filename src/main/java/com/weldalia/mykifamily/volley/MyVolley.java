package com.weldalia.mykifamily.volley;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.weldalia.mykifamily.Constants;
import com.weldalia.mykifamily.Preferences;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.firebase.FCMMessagingService;
import com.weldalia.mykifamily.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * The app's one Volley request queue: JSON requests (the JSON is the raw request body), file
 * downloads and the push token registration.
 */
public class MyVolley {

    private static Context mContext;
    private static RequestQueue mRequestQueue;

    /**
     * Only the first call makes the queue; later calls keep it. The preferences are read from the
     * latest application context (a new Application, as under Robolectric's tests, has its own).
     */
    public static void init(Context context) {
        mContext = context.getApplicationContext();
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext);
        }
    }

    /**
     * The timeout is BaseActivity.volleyRequestTimeout (Constants.VOLLEY_CONNECT_TIMEOUT unless
     * the user settings bring "tokenStoreTimeout"). Nothing is cached: every request goes to the
     * network.
     */
    private static void add(Request<?> request) {
        request.setRetryPolicy(new DefaultRetryPolicy(BaseActivity.volleyRequestTimeout,
                Constants.VOLLEY_CONNECT_RETRY_LIMIT, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }

    /**
     * Sends the JSON as the body (Content-Type application/json; a GET sends no body). A null
     * errorListener drops errors silently.
     */
    public static void sendRequest(int method, String url, JSONObject request, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Utils.logData("Sending " + request + " to " + url, 3);
        add(new JsonObjectRequest(method, url, request, listener, errorListener));
    }

    /**
     * Saves the body of a GET of url to localPath and hands over that file.
     */
    public static void downloadImage(String url, String localPath, Response.Listener<File> listener, Response.ErrorListener errorListener) {
        add(new FileRequest(url, new File(localPath), listener, errorListener));
    }

    public static void downloadFile(String url, File file, Runnable onSuccess, Runnable onError) {
        add(new FileRequest(url, file, savedFile -> onSuccess.run(), error -> onError.run()));
    }

    /**
     * Registers this install's push token for the logged-in user, with the notification types it
     * wants (pushNotificationsMask, one "0"/"1" a type). Before init nothing is sent: MainActivity
     * registers again once it has started.
     */
    public static void registerFCM() {
        if (mContext == null) return;
        try {
            JSONObject request = fcmRequest()
                    .put("vendor", FCMMessagingService.VENDOR_NAME)
                    .put("mask", Preferences.getString(mContext, "pushNotificationsMask", "111111111"));
            sendRequest(Request.Method.POST, Constants.FCM_REGISTER_URL, request,
                    response -> Utils.logData("FCM registered: " + response),
                    error -> Utils.logData("!!!FCM registration failed: " + error));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void unRegisterFCM() {
        if (mContext == null) return;
        sendRequest(Request.Method.POST, Constants.FCM_UNREGISTER_URL, fcmRequest(),
                response -> Utils.logData("FCM unregistered: " + response),
                error -> Utils.logData("!!!FCM unregistration failed: " + error));
    }

    /**
     * Read at once, since logOut deletes the user's preferences right after unRegisterFCM.
     */
    private static JSONObject fcmRequest() {
        JSONObject request = new JSONObject();
        try {
            request.put("username", Preferences.getString(mContext, "username", ""))
                    .put("sToken", Preferences.getString(mContext, "authToken", ""))
                    .put("token", Preferences.getString(mContext, "fcmToken", ""))
                    .put("uuid", Preferences.getString(mContext, "fcmUUID", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * A GET whose body is written to a file (its folder made if missing) on the network thread.
     */
    private static class FileRequest extends Request<File> {
        private final File file;
        private final Response.Listener<File> listener;

        FileRequest(String url, File file, Response.Listener<File> listener, Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);
            this.file = file;
            this.listener = listener;
        }

        @Override
        protected Response<File> parseNetworkResponse(NetworkResponse response) {
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(response.data);
            } catch (Exception e) {
                return Response.error(new com.android.volley.VolleyError(e));
            }
            return Response.success(file, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(File response) {
            listener.onResponse(response);
        }
    }
}
