/*
 * Builds the requestPrivileges body, addressed "to" a target with a pin. It includes wid, the
 * current access token, and a privileges object. The body is wrapped under "jreq".
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestDevicePrivileges extends JSONObject{
    /**
     * Holds the body under "jreq". The JSONObject this class extends stays empty.
     */
    JSONObject request;

    String type = "requestPrivileges";

    public RequestDevicePrivileges(String to, String pin, String wid) {
        try {
            request = new JSONObject();

            JSONObject jreq = new JSONObject();
            // The privileges are fixed. track, chat and modify are all set to true, and no
            // constructor argument changes them.
            JSONObject privileges = new JSONObject();
            privileges.put("track", true);
            privileges.put("chat", true);
            privileges.put("modify", true);

            jreq.put("type", type);
            jreq.put("wid", wid);
            jreq.put("to", to);
            jreq.put("pin", pin);
            jreq.put("privileges", privileges);
            jreq.put("sToken",  Utils.getAccessToken());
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
     * Serializes only the inner body, not the wrapper. A missing body gives "".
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
