/*
 * Builds a registerAccount request from a user name and password alone; it reads nothing from
 * Utils, so no stored session is needed to build it.
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import org.json.JSONObject;

public class RequestRegisterAccount extends JSONObject {

    String type = "registerAccount";
    JSONObject request;

    public RequestRegisterAccount(String user, String pass)
    {
        try {
            request = new JSONObject();
            JSONObject body = new JSONObject();
            body.put("type", type);
            body.put("wid", user);
            // The credential is joined as user, colon, password: user "u1" with password "p2"
            // gives newToken "u1:p2".
            body.put("newToken", user + ":" + pass);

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
