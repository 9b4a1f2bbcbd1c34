/*
 * Builds a setPhonebookContact request that sends one contact, keyed by contactId, for one device,
 * as the signed-in user with the access token.
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestSetPhonebookContact extends JSONObject {

    String type = "setPhonebookContact";
    JSONObject request;

    public RequestSetPhonebookContact(String deviceId, String contactId, JSONObject contact)
    {
        try {
            request = new JSONObject();
            // Everything is built in one chain of puts. If any step throws, body is never
            // assigned, jreq is not stored and getRequest returns null. A null contact drops the
            // contact key, because org.json's put removes a key given null.
            JSONObject body = new JSONObject()
                    .put("type", type)
                    .put("xid", Utils.getUserName())
                    .put("wid", deviceId)
                    .put("contactId", contactId)
                    .put("contact", contact)
                    .put("sToken", Utils.getAccessToken());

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
