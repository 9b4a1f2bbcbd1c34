/*
 * Builds a nameMe request that sets the signed-in user's display name and phone, plus an optional
 * picture given as a base64 PNG string, stored under jreq.
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestNameMe extends JSONObject {

    String type = "nameMe";
    JSONObject request;

    public RequestNameMe(String name, String phone, String b64_png)
    {
        try {
            request = new JSONObject();
            JSONObject body = new JSONObject();
            body.put("type", type);
            body.put("wid", Utils.getUserName());
            body.put("name", name);
            body.put("phone", phone);
            // An empty picture string leaves the b64_png key out entirely. A null one throws here,
            // the catch skips the remaining steps and jreq is never stored, so getRequest returns
            // null.
            if (b64_png.length() > 0)
                body.put("b64_png", b64_png);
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
