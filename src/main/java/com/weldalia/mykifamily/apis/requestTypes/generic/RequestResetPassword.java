/*
 * Builds a resetPass request from the user name and a fixed app label. It reads nothing from Utils
 * and sends no access token, so no session state is needed to build it.
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import org.json.JSONObject;

public class RequestResetPassword extends JSONObject {

    String type = "resetPass";
    JSONObject request;

    // asks the server to start the password reset for this user
    public RequestResetPassword(String user)
    {
        try {
            request = new JSONObject();
            JSONObject body = new JSONObject();
            body.put("type", type);
            body.put("wid", user);
            // The app field is a literal, not a parameter, so every request from this class
            // carries the same value.
            body.put("app", "MyKiFamily");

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
