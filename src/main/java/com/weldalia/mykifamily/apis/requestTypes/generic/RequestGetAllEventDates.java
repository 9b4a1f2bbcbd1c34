/*
 * Builds the getAllEventDates body. It carries the caller's user name as xid, wid, the array of
 * event types and the current access token, wrapped under "jreq".
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestGetAllEventDates extends JSONObject {
    /**
     * Holds the body under "jreq". The JSONObject this class extends stays empty.
     */
    JSONObject request;

    String type = "getAllEventDates";

    public RequestGetAllEventDates(String wid, JSONArray item) {
        try {
            request = new JSONObject();

            JSONObject jreq = new JSONObject();
            jreq.put("type", type);
            jreq.put("xid", Utils.getUserName());
            jreq.put("wid", wid);
            // The array is put as given. A null array leaves "eventTypes" out, since org.json
            // drops keys put with null.
            jreq.put("eventTypes", item);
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
