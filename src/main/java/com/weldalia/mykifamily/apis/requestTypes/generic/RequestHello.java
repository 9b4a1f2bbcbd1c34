/*
 * Builds a hello request that carries the signed-in user's name as wid and the current access
 * token, stored under jreq so that getRequest and getRequestString read the same body.
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestHello extends JSONObject {

    String type = "hello";
    JSONObject request;

    public RequestHello()
    {
        try {
            request = new JSONObject();
            JSONObject body = new JSONObject();
            body.put("type", type);
            body.put("wid", Utils.getUserName());
            body.put("sToken", Utils.getAccessToken());

            request.put("jreq", body);
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    public JSONObject getRequest() { return request.optJSONObject("jreq"); }

    public String getRequestString() {
        // getJSONObject throws when jreq is absent, and the catch turns that into an empty string.
        try { return request.getJSONObject("jreq").toString(); }
        catch (Exception ex) { ex.printStackTrace(); }
        return "";
    }

}
