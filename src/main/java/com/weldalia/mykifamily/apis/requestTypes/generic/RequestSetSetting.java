/*
 * Builds a setSetting request that writes one named setting, either on a device or in the
 * signed-in user's own settings. Each constructor overload takes a different value type. It first
 * stores the userSetting flag, then calls buildRequest, which creates the body, links it under
 * jreq and returns it so that the constructor can add val last. The flag decides the addressing,
 * so it must be set before buildRequest runs.
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestSetSetting extends JSONObject {

    String type = "setSetting";
    JSONObject request;
    private boolean setUserSetting = false;

    public RequestSetSetting(String deviceId, String varName, String val, boolean userSetting)
    {
        setSetUserSetting(userSetting);
        try {  buildRequest(deviceId, varName).put("val", val); }
        catch (Exception ex) { }
    }

    public RequestSetSetting(String deviceId, String varName, boolean val, boolean userSetting)
    {
        setSetUserSetting(userSetting);
        try {  buildRequest(deviceId, varName).put("val", val); }
        catch (Exception ex) { }
    }

    public RequestSetSetting(String deviceId, String varName, int val, boolean userSetting)
    {
        setSetUserSetting(userSetting);
        try {  buildRequest(deviceId, varName).put("val", val); }
        catch (Exception ex) { }
    }

    public RequestSetSetting(String deviceId, String varName, float val, boolean userSetting)
    {
        setSetUserSetting(userSetting);
        // A NaN or infinite float makes put throw. The empty catch hides this, so jreq exists but
        // has no val; the same holds for the double overload.
        try {  buildRequest(deviceId, varName).put("val", val); }
        catch (Exception ex) { }
    }

    public RequestSetSetting(String deviceId, String varName, double val, boolean userSetting)
    {
        setSetUserSetting(userSetting);
        try {  buildRequest(deviceId, varName).put("val", val); }
        catch (Exception ex) { }
    }

    public RequestSetSetting(String deviceId, String varName, long val, boolean userSetting)
    {
        setSetUserSetting(userSetting);
        try {  buildRequest(deviceId, varName).put("val", val); }
        catch (Exception ex) { }
    }

    public RequestSetSetting(String deviceId, String varName, JSONArray val, boolean userSetting)
    {
        setSetUserSetting(userSetting);
        try { buildRequest(deviceId, varName).put("val", val); }
        catch (Exception ex) { }
    }

    public RequestSetSetting(String deviceId, String varName, JSONObject val, boolean userSetting)
    {
        setSetUserSetting(userSetting);
        try { buildRequest(deviceId, varName).put("val", val); }
        catch (Exception ex) { }
    }

    /**
     * With userSetting true, wid is the signed-in user's name, xid is left out and deviceId is
     * ignored. With false, xid is the user's name and wid is deviceId. For deviceId "d1", varName
     * "bright" and val 40, false gives type setSetting, xid the user, wid "d1", var "bright",
     * sToken and val 40.
     */
    private JSONObject buildRequest(String deviceId, String varName) {
        JSONObject body = new JSONObject();
        try {
            request = new JSONObject();

            body.put("type", type);
            if(!setUserSetting) {
                body.put("xid", Utils.getUserName());
            }
            body.put("wid", setUserSetting ? Utils.getUserName() : deviceId);
            body.put("var", varName);

            body.put("sToken", Utils.getAccessToken());
            request.put("jreq", body);
        }
        catch (Exception ex) { ex.printStackTrace(); }
        // body is returned even if a put failed. When no step failed, it is the same object stored
        // under jreq, so the val added by the constructor shows up in getRequest.
        return body;
    }

    public JSONObject getRequest() { return request.optJSONObject("jreq"); }

    public String getRequestString() {
        try { return request.getJSONObject("jreq").toString(); }
        catch (Exception ex) { ex.printStackTrace(); }
        return "";
    }

    /**
     * Returns this for chaining. Calling it after construction does not rebuild the body, so the
     * addressing already chosen stays.
     */
    public RequestSetSetting setSetUserSetting(boolean setUserSetting) {
        this.setUserSetting = setUserSetting;
        return this;
    }
}
