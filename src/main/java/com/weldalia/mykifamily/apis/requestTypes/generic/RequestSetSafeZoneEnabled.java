/*
 * Builds a setSafeZone request, the same type RequestSetSafeZone sends, that only switches one
 * zone on or off. Its safeZone value holds just the on flag.
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestSetSafeZoneEnabled {

    String type = "setSafeZone";
    JSONObject request;

    public RequestSetSafeZoneEnabled(String deviceId, int zoneId, boolean enabled)
    {
        try {
            request = new JSONObject();
            JSONObject body = new JSONObject();
            body.put("type", type);
            body.put("xid", Utils.getUserName());
            body.put("wid", deviceId);
            body.put("sToken", Utils.getAccessToken());
            // For enabled false this is {"on":false}; zoneId selects the zone, and no other zone
            // fields are sent.
            body.put("safeZone", new JSONObject().put("on", enabled));
            body.put("safeZoneId", zoneId);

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
