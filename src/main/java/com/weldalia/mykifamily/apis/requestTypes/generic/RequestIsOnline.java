/*
 * Builds an isOnline query about one device. The device id is both the addressee wid and the
 * data.deviceId field, while xid names the signed-in user sending the query.
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestIsOnline extends JSONObject {

    String type = "isOnline";
    JSONObject request;

    public RequestIsOnline(String deviceId)
    {
        try {
            request = new JSONObject();
            JSONObject body = new JSONObject();
            body.put("type", type);
            body.put("wid", deviceId);
            body.put("xid", Utils.getUserName());
            // For deviceId "d7" this yields data {"deviceId":"d7"} next to wid "d7".
            body.put("data", new JSONObject().put("deviceId", deviceId));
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
