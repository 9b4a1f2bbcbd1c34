package com.weldalia.libvcall;

import org.json.JSONObject;

/**
 * Gets every message that arrives on a vcallCommChan.
 */
public interface vcallCommChanReceiver {

    public void handleCommChanMsg(JSONObject msg, vcallCommChan commchan);
}
