/*
 * Builds the getPrivilegedUsers body. It carries the given xid, wid and the current access token,
 * wrapped under "jreq".
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestGetPrivilegedUsers extends JSONObject {
    /**
     * Holds the body under "jreq". The JSONObject this class extends stays empty.
     */
    JSONObject request;

    String type = "getPrivilegedUsers";

    public RequestGetPrivilegedUsers(String wid, String xid) {
        try {
            request = new JSONObject();

            JSONObject jreq = new JSONObject();
            jreq.put("type", type);
            // xid comes from the caller here, not from Utils.getUserName() as in most other
            // requests.
            jreq.put("xid", xid);
            jreq.put("wid", wid);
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
