package com.weldalia.libvcall;

import org.json.JSONObject;

/**
 * The signalling channel of a call: carries OFFER, ANSWER, ICE and HUP messages as JSON.
 */
public interface vcallCommChan {

    public void setCommChanReceiver(vcallCommChanReceiver receiver);

    public void send(JSONObject data);

    public void releaseChan();
}
