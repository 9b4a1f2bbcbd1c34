/*
 * Builds a nameMyDevice request that names one device, sent under the key devID, on behalf of the
 * signed-in user and optionally attaches a base64 PNG picture, stored under jreq.
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestNameMyDevice extends JSONObject {

    String type = "nameMyDevice";
    JSONObject request;

    public RequestNameMyDevice(String devId, String name, String b64_png)
    {
        try {
            request = new JSONObject();
            JSONObject body = new JSONObject();
            body.put("type", type);
            body.put("devID", devId);
            body.put("wid", Utils.getUserName());
            body.put("name", name);
            // An empty picture omits b64_png. A null one throws before jreq is stored, so
            // getRequestString later returns an empty string.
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
