/*
 * Builds a chatMsg request from the message's own JSON, taken from jsonToSend, and adds routing
 * keys to it: xid is the sender, wid the recipient, plus the access token.
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.helpers.MyKiGenericChatMessage;
import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestSendChatMessage extends JSONObject {

    String type = "chatMsg";
    JSONObject request;

    // send chat message
    public RequestSendChatMessage(MyKiGenericChatMessage chatMsg)
    {
        try {
            request = new JSONObject();
            JSONObject body = chatMsg.jsonToSend();
            // These puts replace any type, xid, wid or sToken keys that jsonToSend already
            // produced, because put overwrites an existing key.
            body.put("type", type);
            body.put("xid", chatMsg.getFrom());
            body.put("wid", chatMsg.getTo());

            body.put("sToken", Utils.getAccessToken());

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
