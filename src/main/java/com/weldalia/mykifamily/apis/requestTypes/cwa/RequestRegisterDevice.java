/*
 * Builds the registerDevice body with wid, xid, pin, the device name and the current access token.
 * The body is wrapped under "jreq" for registerDevice to post.
 */
package com.weldalia.mykifamily.apis.requestTypes.cwa;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestRegisterDevice extends JSONObject{
    JSONObject request;

    /**
     * Field initializers run before the constructor body, so type is already set when it is put.
     */
    String type = "registerDevice";

    public RequestRegisterDevice(String wid, String pin, String name, String xid) {
        try {
            request = new JSONObject();

            JSONObject jreq = new JSONObject();
            jreq.put("type", type);
            jreq.put("wid", wid);
            jreq.put("xid", xid);
            jreq.put("pin", pin);
            jreq.put("name", name);
            // Unlike the other bodies, the token goes under "newSToken" rather than "sToken".
            jreq.put("newSToken",  Utils.getAccessToken());
            request.put("jreq", jreq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the constructor failed before "jreq" was stored. getRequestString then
     * gives "".
     */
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
