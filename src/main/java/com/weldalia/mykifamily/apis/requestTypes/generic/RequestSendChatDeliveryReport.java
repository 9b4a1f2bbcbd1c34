/*
 * Builds a chatDlr delivery report for one received chat message and addresses it back to the
 * message's sender. xid is the signed-in user, while msgid and dlr copy the message's id and
 * status.
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.helpers.MyKiGenericChatMessage;
import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestSendChatDeliveryReport extends JSONObject {

    String type = "chatDlr";
    JSONObject request;

    // send chat delivery report
    public RequestSendChatDeliveryReport(MyKiGenericChatMessage chatMsg)
    {
        try {
            request = new JSONObject();
            JSONObject body = new JSONObject();
            body.put("type", type);
            body.put("xid", Utils.getUserName());
            // The report goes to the sender, so wid takes getFrom rather than getTo. A null
            // chatMsg throws here and leaves jreq unset.
            body.put("wid", chatMsg.getFrom());
            body.put("msgid", chatMsg.getId());
            body.put("dlr", chatMsg.getStatus());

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
