/*
 * Builds the changePassword body with wid, the new password and a combined token. Unlike most
 * requests, it carries no access token. The body is wrapped under "jreq".
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import org.json.JSONObject;

public class RequestChangePassword extends JSONObject {
    JSONObject request;

    String type = "changePassword";

    public RequestChangePassword(String wid, String token, String newPassword) {
        try {
            request = new JSONObject();

            JSONObject jreq = new JSONObject();
            jreq.put("type", type);
            jreq.put("wid", wid);
            jreq.put("newPassword", newPassword);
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
     * Serializes only the inner body, not the "jreq" wrapper. A missing body gives "".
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
