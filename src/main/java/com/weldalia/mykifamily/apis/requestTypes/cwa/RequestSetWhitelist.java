/*
 * Builds the setWhitelist body. xid comes from Utils.getUserName(), the whitelist array goes under
 * "data", and wid and the current access token are added. The body is wrapped under "jreq" for
 * setWhitelist to post.
 */
package com.weldalia.mykifamily.apis.requestTypes.cwa;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JSONObject superclass part is never filled; the body lives only in request.
 */
public class RequestSetWhitelist extends JSONObject {
    JSONObject request;

    String type = "setWhitelist";

    public RequestSetWhitelist(String wid, JSONArray whitelist) {
        try {
            request = new JSONObject();

            // Each put returns the same object, so the chain fills one jreq. A null whitelist
            // leaves "data" out.
            JSONObject jreq = new JSONObject()
                    .put("type", type)
                    .put("xid", Utils.getUserName())
                    .put("wid", wid)
                    .put("data", whitelist)
                    .put("sToken", Utils.getAccessToken());
            // If any put throws, this line is skipped. getRequest then returns null and
            // getRequestString returns "".
            request.put("jreq", jreq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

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
