/*
 * Builds the getAllCallHistory body. It carries the caller's user name as xid, wid, a time range
 * and the current access token, wrapped under "jreq".
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestGetCallHistory extends JSONObject {
    JSONObject request;

    String type = "getAllCallHistory";

    public RequestGetCallHistory(String wid, long fromTimeStamp, long toTimeStamp) {
        try {
            request = new JSONObject();

            JSONObject jreq = new JSONObject();
            jreq.put("type", type);
            jreq.put("xid", Utils.getUserName());
            jreq.put("wid", wid);
            // The range keys here are "tstampFr" and "tstampTo", unlike the "fromTime" and
            // "toTime" that the event and location history requests use. The long values are put
            // unchanged, in whatever unit the caller passes.
            jreq.put("tstampFr", fromTimeStamp);
            jreq.put("tstampTo", toTimeStamp);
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
