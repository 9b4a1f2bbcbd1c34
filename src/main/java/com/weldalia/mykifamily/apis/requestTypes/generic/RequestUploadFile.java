/*
 * Builds the JSON body of an uploadFile request. The constructor stores the fields under "jreq" in
 * the request field. The getters return that object, or its JSON text, or null or an empty string
 * when construction failed.
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestUploadFile extends JSONObject
{
    JSONObject request = null;

    String type = "uploadFile";

    public RequestUploadFile( String deviceID, String fileName, String base64data ) {
        try {
            request   = new JSONObject();

            JSONObject jReq = new JSONObject();
            jReq.put( "type", type );
            // Unlike the other request types, the device ID goes in devID and the user name in
            // wid.
            jReq.put( "devID", deviceID );
            jReq.put( "wid", Utils.getUserName() );
            jReq.put( "filename", fileName );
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
