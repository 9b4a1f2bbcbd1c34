/*
 * Logs every SDP create and set callback through Utils.logData, success or failure alike, and
 * takes no other action. The logTag passed to the constructor is appended to the class name to
 * build the tag field.
 */
package com.weldalia.mykifamily.videocall;

import com.weldalia.mykifamily.utils.Utils;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

class CustomSdpObserver implements SdpObserver {

    private String tag = this.getClass().getCanonicalName();

    CustomSdpObserver(String logTag) {
        tag = tag + " " + logTag;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Utils.logData("onCreateSuccess() called with: sessionDescription = [" + sessionDescription + "]");
    }

    @Override
    public void onSetSuccess() {
        Utils.logData("onSetSuccess() called");
    }

    @Override
    public void onCreateFailure(String s) {
        Utils.logData("onCreateFailure() called with: s = [" + s + "]");
    }

    @Override
    public void onSetFailure(String s) {
        Utils.logData("onSetFailure() called with: s = [" + s + "]");
    }
}
