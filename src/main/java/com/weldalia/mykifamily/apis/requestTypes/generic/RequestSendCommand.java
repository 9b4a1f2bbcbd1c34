/*
 * Builds a device command request whose top-level type is the caller's command type, sent from the
 * signed-in user (xid) to the device (wid). One constructor wraps a single attribute and value
 * into data, and the other passes a ready data object straight through.
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestSendCommand {

    String type = "devCmd";
    JSONObject request;

    public RequestSendCommand(String deviceId, String cmdType, String attrName, Object val)
    {
        try {
            request = new JSONObject();
            JSONObject body = new JSONObject();

            body.put("type", cmdType);
            body.put("xid", Utils.getUserName());
            body.put("wid", deviceId);

            // An empty attribute name means a command without arguments, so data is left out. For
            // attrName "volume" and val 5, data becomes {"volume":5}; a null attrName throws and
            // jreq is never stored.
            if (attrName.length() > 0) {
                body.put("data", new JSONObject().put(attrName, val));
            }

            body.put("sToken", Utils.getAccessToken());

            request.put("jreq", body);
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    public RequestSendCommand(String deviceId, String cmdType, JSONObject cmdData)
    {
        try {
            request = new JSONObject();
            JSONObject body = new JSONObject();

            body.put("type", cmdType);
            body.put("xid", Utils.getUserName());
            body.put("wid", deviceId);

            // cmdData is stored as given. In org.json a null value removes the key, so data is
            // then absent.
            body.put("data", cmdData);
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
