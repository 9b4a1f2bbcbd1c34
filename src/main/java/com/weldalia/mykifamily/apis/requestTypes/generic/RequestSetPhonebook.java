/*
 * Builds a setPhonebook request that sends one device's whole contact list. The contacts and a
 * serial number travel together in one object under phonebook.
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestSetPhonebook extends JSONObject {

    String type = "setPhonebook";
    JSONObject request;

    public RequestSetPhonebook(String deviceId, int serial, JSONObject phonebook)
    {
        try {
            request = new JSONObject();
            // The chain works because each put returns the same object. For serial 3 the phonebook
            // value is {"serial":3,"contacts":...}, with the caller's object inside.
            JSONObject body = new JSONObject()
                    .put("type", type)
                    .put("xid", Utils.getUserName())
                    .put("wid", deviceId)
                    .put("phonebook", new JSONObject().put("serial", serial).put("contacts", phonebook))
                    .put("sToken", Utils.getAccessToken());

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
