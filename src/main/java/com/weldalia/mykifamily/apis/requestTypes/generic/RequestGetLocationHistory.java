/*
 * Builds the getLocHistory body. It carries the caller's user name as xid, wid, a time range under
 * "fromTime" and "toTime" and the current access token, wrapped under "jreq".
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestGetLocationHistory extends JSONObject {
    JSONObject request;

    String type="getLocHistory";

    public RequestGetLocationHistory(String wid, long tsFrom, long tsTo){
        try {
            request = new JSONObject();

            JSONObject jreq = new JSONObject();
            jreq.put("type", type);
            jreq.put("xid", Utils.getUserName());
            jreq.put("wid", wid);
            // tsFrom and tsTo are passed through unchanged. Their order is not checked.
            jreq.put("fromTime", tsFrom);
            jreq.put("toTime", tsTo);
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
    public String getRequestString(){
        try {
            return request.getJSONObject("jreq").toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
