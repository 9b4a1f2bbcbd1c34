/*
 * Builds the JSON body of an adpPin device-sharing request. The constructor nests device ID, user
 * name, PIN and access token under "jreq" in the request field, and the two getters read that
 * object back. If construction fails, the error is only printed and "jreq" stays absent.
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestShareDevice extends JSONObject
{
    JSONObject request = null;

    String type = "adpPin";

    public RequestShareDevice( String deviceID, String pin ) {
        try {
            request   = new JSONObject();

            JSONObject request = new JSONObject()
            .put( "type", type )
            .put( "wid", deviceID )
            .put( "xid", Utils.getUserName() )
            .put( "pin", pin )
            .put( "sToken", Utils.getAccessToken() );
            // this.request names the field, because the local request declared above shadows it.
            this.request.put( "jreq", request );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    public JSONObject getRequest() {
        return request.optJSONObject( "jreq" );
    }

    public String getRequestString() {
        // Returns "{}" when "jreq" is absent, for example after a failed constructor.
        try { return request.getJSONObject( "jreq" ).toString(); } catch( Exception e ) { e.printStackTrace(); }
        return "{}";
    }

}
