/*
 * Builds a devCmd request to one device, with the command name carried inside data rather than as
 * the top-level type. The first constructor puts one attribute beside the name, and the second
 * nests a whole data object one level deeper.
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestSendDevCmd {

    String type = "devCmd";
    JSONObject request;


    public RequestSendDevCmd(String deviceId, String cmdName, String attrName, Object val)
    {
        try {
            request = new JSONObject();
            JSONObject body = new JSONObject();
            body.put("type", "devCmd");
            body.put("xid", Utils.getUserName());
            body.put("wid", deviceId);
            // For cmdName "reboot", attrName "delay" and val 10, data is
            // {"type":"reboot","delay":10}. An attribute named "type" would overwrite the command
            // name.
            body.put("data", new JSONObject().put("type", cmdName).put(attrName, val));

            body.put("sToken", Utils.getAccessToken());

            request.put("jreq", body);
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    public RequestSendDevCmd(String deviceId, String cmdName, JSONObject cmdData)
    {
        try {
            request = new JSONObject();
            JSONObject body = new JSONObject();
            body.put("type", "devCmd");
            body.put("xid", Utils.getUserName());
            body.put("wid", deviceId);

            // Here data becomes {"type":cmdName,"data":cmdData}, so the payload sits at data.data.
            body.put("data", new JSONObject().put("type", cmdName).put("data", cmdData));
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
