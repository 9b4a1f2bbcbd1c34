package com.weldalia.libvcall;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Logs every SDP create and set outcome under the given tag; subclasses add what a result
 * should do.
 */
class LogedSdpObserver implements SdpObserver {

    private final String tag;

    LogedSdpObserver(String tag) {
        this.tag = tag;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Log.d(tag, "onCreateSuccess() " + sessionDescription.type);
    }

    @Override
    public void onSetSuccess() {
        Log.d(tag, "onSetSuccess()");
    }

    @Override
    public void onCreateFailure(String s) {
        Log.e(tag, "onCreateFailure() " + s);
    }

    @Override
    public void onSetFailure(String s) {
        Log.e(tag, "onSetFailure() " + s);
    }
}
