/*
 * Builds a setSettings request that sends a whole settings object for one device in one call, as
 * the signed-in user (xid) with the access token.
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestSetSettings extends JSONObject {

    String type = "setSettings";
    JSONObject request;

    public RequestSetSettings(String deviceId, JSONObject settings)
    {
        try {
            request = new JSONObject();
            JSONObject body = new JSONObject();
            body.put("type", type);
            body.put("xid", Utils.getUserName());
            body.put("wid", deviceId);
            // The caller's object is nested whole under settings, with no per-setting var and val
            // keys as RequestSetSetting uses.
            body.put("settings", settings);

            body.put("sToken", Utils.getAccessToken());

            request.put("jreq", body);
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    public JSONObject getRequest() { return request.optJSONObject("jreq"); }

    public String getRequestString() {
        try { return request.getJSONObject("jreq").toString(); }
        catch (Exception ex) { ex.printStackTrace(); }
        return "";
    }

}
