/*
 * Builds the deletePhonebookContact body. It carries the caller's user name as xid, wid, the
 * current access token, and a contact ID or username when one is given. The body is wrapped under
 * "jreq".
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestDeleteContact extends JSONObject {
    JSONObject request;

    String type = "deletePhonebookContact";

    public RequestDeleteContact(String wid, String contactId, String username) {
        try {
            request = new JSONObject();

            JSONObject jreq = new JSONObject();
            jreq.put("type", type);
            jreq.put("xid", Utils.getUserName());
            jreq.put("wid", wid);

            // An empty contactId or username leaves its key out, so either may be sent alone. A
            // null argument throws a NullPointerException in length(). The catch below takes it,
            // "jreq" is never stored, and getRequest returns null.
            if (contactId.length() > 0) {
                jreq.put("contactId", contactId);
            }
            if (username.length() > 0) {
                jreq.put("username", username);
            }
            jreq.put("sToken", Utils.getAccessToken());
            request.put("jreq", jreq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the build failed before "jreq" was stored.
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
