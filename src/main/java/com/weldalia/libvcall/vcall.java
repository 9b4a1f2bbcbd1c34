package com.weldalia.libvcall;

import java.util.List;

import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * One video call; made by vcallFactory.Create and driven by the activity that shows it.
 */
public interface vcall {

    public void setStateTracker(vcallStateTracker tracker);

    public List<PeerConnection.IceServer> getIceServersList();

    public boolean receiveCall(vcallCommChan commchan, JSONObject msg);

    public boolean call(vcallCommChan commchan);

    public boolean hangup();

    public void setOnFirstFrameListener(vcallImpl.OnFirstFrameAvailable listener);
}
