/*
 * Builds the JSON body of an unregisterDevice request that always sets force and factoryReset to
 * true. The constructor nests the fields under "jreq" in the request field, and getRequest or
 * getRequestString return them.
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestUnregisterDevice extends JSONObject
{
    JSONObject request = null;

    String type = "unregisterDevice";

    public RequestUnregisterDevice( String deviceID ) {
        try {
            request   = new JSONObject();

            JSONObject jReq = new JSONObject()
            .put( "type", type )
            .put( "wid", deviceID )
            .put( "xid", Utils.getUserName() )
            .put( "force", true )
            .put( "factoryReset", true )
            .put( "sToken", Utils.getAccessToken() );
            request.put( "jreq", jReq );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    public JSONObject getRequest() {
        return request.optJSONObject( "jreq" );
    }

    public String getRequestString() {
        // Returns an empty string when "jreq" is absent, as after a constructor that failed.
        try { return request.getJSONObject( "jreq" ).toString(); } catch( Exception e ) { e.printStackTrace(); }
        return "";
    }

}
