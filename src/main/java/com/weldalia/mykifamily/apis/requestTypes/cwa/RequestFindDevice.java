/*
 * Builds the findDevice body: wid, the current access token, and under "data" the device ID and
 * autoMove flag. The body is wrapped under "jreq", and checkIfDeviceIsOnCWA posts what getRequest
 * returns.
 */
package com.weldalia.mykifamily.apis.requestTypes.cwa;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestFindDevice extends JSONObject {
    /**
     * Holds the body under "jreq". The JSONObject superclass part of this object is never filled.
     */
    JSONObject request;

    String type = "findDevice";

    public RequestFindDevice(String deviceId, String wid, boolean autoMove) {
        try {
            request = new JSONObject();

            JSONObject jreq = new JSONObject();
            jreq.put("type", type);
            jreq.put("wid", wid);
            jreq.put("data", new JSONObject().put("deviceId",deviceId).put("autoMove",autoMove));
            jreq.put("sToken", Utils.getAccessToken());
            request.put("jreq", jreq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if the constructor failed before "jreq" was stored.
     */
    public JSONObject getRequest() {
        return request.optJSONObject("jreq");
    }

    public String getRequestString() {
        try {
            // getJSONObject throws when "jreq" is missing, so a failed build gives "".
            return request.getJSONObject("jreq").toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
