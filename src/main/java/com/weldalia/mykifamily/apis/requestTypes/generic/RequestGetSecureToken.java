/*
 * Builds the getSecureToken body from wid and a combined token, with no access token. The body is
 * wrapped under "jreq".
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import org.json.JSONObject;

public class RequestGetSecureToken extends JSONObject {
    JSONObject request;

    String type = "getSecureToken";

    public RequestGetSecureToken(String wid, String token) {
        try {
            request = new JSONObject();

            JSONObject jreq = new JSONObject();
            jreq.put("type", type);
            jreq.put("wid", wid);
            // The token is prefixed with wid and a colon. For example, wid "w1" and token "abc"
            // give "w1:abc".
            jreq.put("token", wid + ":" + token);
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
     * Serializes only the inner body. A missing body gives "".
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
