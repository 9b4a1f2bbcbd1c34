/*
 * Builds a setPrivileges request for one device (wid) that names another user (toUser) and carries
 * a privileges object, sent as the signed-in user (xid) with the access token.
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestSetPrivileges extends JSONObject {

    String type = "setPrivileges";
    JSONObject request;

    public RequestSetPrivileges(String deviceId, String toUserId, JSONObject privileges)
    {
        try {
            request = new JSONObject();
            JSONObject body = new JSONObject();
            body.put("type", type);
            body.put("xid", Utils.getUserName());
            body.put("wid", deviceId);
            body.put("toUser", toUserId);
            // privileges is nested whole under its key. A null value leaves the key out, because
            // org.json's put removes a key given null.
            body.put("privileges", privileges);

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
