/*
 * Builds a setSafeZone request for one device that carries a zone, converted by
 * SafeZone.toJSONObject, together with its numeric id. It is sent as the signed-in user with the
 * access token.
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.helpers.SafeZone;
import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestSetSafeZone {

    String type = "setSafeZone";
    JSONObject request;

    public RequestSetSafeZone(String deviceId, int zoneId, SafeZone zone)
    {
        try {
            request = new JSONObject();
            JSONObject body = new JSONObject();
            body.put("type", type);
            body.put("xid", Utils.getUserName());
            body.put("wid", deviceId);
            body.put("sToken", Utils.getAccessToken());
            // A null zone does not abort construction: the string "{}" is sent as safeZone, and
            // safeZoneId is still set.
            body.put("safeZone", zone != null ? zone.toJSONObject() : "{}");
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
