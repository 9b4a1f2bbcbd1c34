/*
 * Builds a chat-history body with the caller's user name as xid, wid and the current access token.
 * The body is wrapped under "jreq".
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestGetAllChatHistory extends JSONObject {
    JSONObject request;

    String type = "getAllChatHistory";

    public RequestGetAllChatHistory(String wid, String xid, boolean isAllChat) {
        try {
            request = new JSONObject();

            JSONObject jreq = new JSONObject();
            // isAllChat picks the request type. true sends "getAllChatHistory" and false sends
            // "getMyChatHistory".
            jreq.put("type", isAllChat?type:"getMyChatHistory");
            // xid is taken from Utils.getUserName(), not from the constructor's xid argument.
            jreq.put("xid", Utils.getUserName());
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
