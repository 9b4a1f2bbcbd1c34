/*
 * Builds the setPin body with wid, xid and the current access token, wrapped under "jreq".
 * setPreRegistrationPin posts what getRequest returns.
 */
package com.weldalia.mykifamily.apis.requestTypes.cwa;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestSetPin extends JSONObject {
    /**
     * Holds the body under "jreq". The JSONObject this class extends stays empty.
     */
    JSONObject request;

    String type = "setPin";

    public RequestSetPin(String wid, String xid) {
        try {
            request = new JSONObject();

            JSONObject jreq = new JSONObject();
            jreq.put("type", type);
            jreq.put("xid", xid);
            jreq.put("wid", wid);
            // With org.json, putting a null value leaves the key out, so a null token sends no
            // "sToken".
            jreq.put("sToken", Utils.getAccessToken());
            request.put("jreq", jreq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if the build failed before "jreq" was stored.
     */
    public JSONObject getRequest() {
        return request.optJSONObject("jreq");
    }

    public String getRequestString() {
        try {
            return request.getJSONObject("jreq").toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
