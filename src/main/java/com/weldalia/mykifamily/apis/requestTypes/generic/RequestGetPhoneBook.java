/*
 * Builds the getPhonebook body. It carries the caller's user name as xid, wid and the current
 * access token, wrapped under "jreq".
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestGetPhoneBook extends JSONObject {
    /**
     * Holds the body under "jreq". The JSONObject this class extends stays empty.
     */
    JSONObject request;

    String type = "getPhonebook";

    public RequestGetPhoneBook(String wid) {
        try {
            request = new JSONObject();

            JSONObject jreq = new JSONObject();
            jreq.put("type", type);
            jreq.put("xid", Utils.getUserName());
            jreq.put("wid", wid);
            // With org.json, a null token leaves "sToken" out.
            jreq.put("sToken", Utils.getAccessToken());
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
