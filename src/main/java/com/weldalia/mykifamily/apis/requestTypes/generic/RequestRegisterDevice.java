/*
 * Builds a registerDevice request that links the device identified by wid and pin to the signed-in
 * user, who is sent as xid.
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestRegisterDevice extends JSONObject {

    String type = "registerDevice";
    JSONObject request;

    public RequestRegisterDevice(String wid, String pin, String name)
    {
        try {
            request = new JSONObject();
            JSONObject body = new JSONObject();
            body.put("type", type);
            body.put("xid", Utils.getUserName());
            body.put("wid", wid);
            body.put("pin", pin);
            body.put("name", name);
            // The current access token is sent under newSToken rather than the sToken key that
            // most requests in this package use.
            body.put("newSToken", Utils.getAccessToken());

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
