/*
 * Builds the deleteAccount body. It holds only wid and the current access token, wrapped under
 * "jreq".
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestDeleteAccount extends JSONObject {
    /**
     * Holds the body under "jreq". The JSONObject this class extends stays empty.
     */
    JSONObject request;

    String type = "deleteAccount";

    public RequestDeleteAccount(String wid) {
        try {
            request = new JSONObject();

            JSONObject jreq = new JSONObject();
            jreq.put("type", type);
            jreq.put("wid", wid);
            // With org.json, a null token leaves "sToken" out of the body.
            jreq.put("sToken",  Utils.getAccessToken());
            request.put("jreq", jreq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the constructor failed before "jreq" was stored.
     */
    public JSONObject getRequest() {
        return request.optJSONObject("jreq");
    }

    /**
     * Serializes only the inner body. getJSONObject throws on a missing body, so the result is
     * then "".
     */
    public String getRequestString() {
        try {
            return request.getJSONObject("jreq").toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
