/*
 * Builds an otaUpdate request that points one device (wid) at the given firmware URL. It is sent
 * as the signed-in user (xid) with the access token.
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestSendOtaUpdate extends JSONObject {

    String type = "otaUpdate";
    JSONObject request;

    // ota update
    public RequestSendOtaUpdate(String deviceId, String fwUrl)
    {
        try {
            request = new JSONObject();
            JSONObject body = new JSONObject();
            body.put("type", type);
            body.put("xid", Utils.getUserName());
            body.put("wid", deviceId);
            body.put("url", fwUrl);
            // offile is sent as the literal true on every request, and the constructor offers no
            // parameter to change it.
            body.put("offile", true);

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
