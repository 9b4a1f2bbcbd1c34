/*
 * Builds the JSON body of a getSettings request for the signed-in user and keeps it under the key
 * jreq in a private holder. Callers read that body either as an object or as a serialized string.
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestGetUserSettings extends JSONObject {

    String type = "getSettings";
    JSONObject request;

    public RequestGetUserSettings() {
        try {
            request = new JSONObject();
            JSONObject body = new JSONObject();
            body.put("type", type);
            body.put("wid", Utils.getUserName());
            body.put("sToken", Utils.getAccessToken());

            request.put("jreq", body);
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Returns null, not an empty object, when construction failed before jreq was stored.
     */
    public JSONObject getRequest() { return request.optJSONObject("jreq"); }

    public String getRequestString() {
        try { return request.getJSONObject("jreq").toString(); }
        catch (Exception ex) { ex.printStackTrace(); }
        return "";
    }
}
