/*
 * Builds the JSON body of a video-call signalling message, chosen by a numeric direction code. The
 * constructor fills type, peer and data for that code, then adds the user name and access token in
 * every case. It nests the result under "jreq", which both getters read.
 */
package com.weldalia.mykifamily.apis.requestTypes.generic;

import com.weldalia.mykifamily.utils.Utils;

import org.json.JSONObject;

public class RequestVideoCall extends JSONObject
{
    JSONObject request = null;

    String type = "hello";

    public RequestVideoCall( String watchId, int direction ) {
        try {
            request   = new JSONObject();

            JSONObject jReq = new JSONObject();
            // 12 starts a call to the watch, 16 accepts a call from it, 14 rejects one and 15
            // aborts a call. All of these except reject also send the caller_voipToken taken from
            // Utils.getUUID. Peers go in "to" for 12 and 15, and in "from" for 16 and 14.
            switch ( direction ) {
              case 12:
                jReq.put( "type", "videoCall" );
                jReq.put( "to", watchId );
                JSONObject jReqData = new JSONObject();
                jReqData.put( "send", "fromApp" );
                jReqData.put( "caller_voipToken", Utils.getUUID() );
                jReq.put( "data", jReqData );
                break;
              case 16:
                jReq.put( "type", "videoCallAccept" );
                jReq.put( "from", watchId );
                jReqData = new JSONObject();
                jReqData.put( "send", "fromApp" );
                jReqData.put( "caller_voipToken", Utils.getUUID() );
                jReq.put( "data", jReqData );
                break;
              case 14:
                jReq.put( "data", new JSONObject().put( "send", "fromApp" ) );
                jReq.put( "from", watchId );
                jReq.put( "type", "videoCallReject" );
                break;
              case 15:
                jReq.put( "type", "videoCallAbort" );
                jReq.put( "to", watchId );
                jReqData = new JSONObject();
                jReqData.put( "send", "fromApp" );
                jReqData.put( "caller_voipToken", Utils.getUUID() );
                jReq.put( "data", jReqData );
                break;
              // Any other code adds no type, peer or data, so the request holds only wid and
              // sToken.
              default:
                break;
            }
            jReq.put( "wid", Utils.getUserName() );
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
