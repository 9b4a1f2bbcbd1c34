/*
 * Builds a removeDevice request for the device devId under the account wid, always with force set
 * to true, and adds the signed-in user's access token.
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestRemoveDevice extends JSONObject {

    String type = "removeDevice";
    JSONObject request;

    public RequestRemoveDevice(String devId, String wid)
    {
        try {
            request = new JSONObject();
            JSONObject body = new JSONObject();
            body.put("type", type);
            // wid comes from the caller rather than from Utils.getUserName, unlike the requests
            // that address the signed-in user.
            body.put("wid", wid);
            body.put("devId", devId);
            body.put("force", true);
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
