package com.weldalia.mykifamily.activities;

import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/*
* Response.ErrorListener implementation, used by MainActivity.checkPrivilegeRequests
*/
public final class PrivilegeRequestErrorListener implements Response.ErrorListener {
    public final MainActivity activity;
    public final GenericMyKiDevice device;
    public final String key;
    public final String value;
    public final String kind;
    public final JSONObject object;

    public PrivilegeRequestErrorListener(MainActivity activity, GenericMyKiDevice device, String key, String value, String kind, JSONObject object) {

        super();

        this.activity = activity;
        this.device = device;
        this.key = key;
        this.value = value;
        this.kind = kind;
        this.object = object;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        this.activity.handlePrivilegeRequestError(this.device, this.key, this.value, this.kind, this.object,        error);
    }
}
