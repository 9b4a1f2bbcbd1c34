/*
 * Builds the JSON body for uploading a contact image to a device. The constructor places device
 * ID, user name, contact ID, base64 image data and access token under "jreq". getRequest then
 * returns that object, or null if construction failed, and getRequestString returns its text, or
 * an empty string.
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestUploadContactPhoto extends JSONObject
{
    JSONObject request = null;

    String type = "uploadContactImg";

    public RequestUploadContactPhoto( String deviceID, String contactID, String base64data ) {
        try {
            request   = new JSONObject();

            JSONObject jReq = new JSONObject();
            jReq.put( "type", type );
            jReq.put( "wid", deviceID );
            jReq.put( "xid", Utils.getUserName() );
            jReq.put( "contact", contactID );
            // The base64 text is stored exactly as passed in; no encoding happens here.
            jReq.put( "b64_data", base64data );
            jReq.put( "sToken", Utils.getAccessToken() );
            request.put( "jreq", jReq );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    public JSONObject getRequest() {
        return request.optJSONObject( "jreq" );
    }

    public String getRequestString() {
        try {
            return request.getJSONObject( "jreq" ).toString();
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return "";
    }

}
