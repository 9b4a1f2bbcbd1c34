package com.weldalia.libvcall;

import android.app.Activity;

import org.webrtc.SurfaceViewRenderer;

/**
 * Makes a vcall. An activity that is also a vcallStateTracker is set as the call's tracker.
 */
public class vcallFactory {

    public static vcall Create(Activity activity, SurfaceViewRenderer localVideoView, SurfaceViewRenderer remoteVideoView, vcallImpl.OnFirstFrameAvailable listener) {
        vcallImpl call = new vcallImpl(activity, localVideoView, remoteVideoView);
        if (activity instanceof vcallStateTracker) call.setStateTracker((vcallStateTracker) activity);
        call.setOnFirstFrameListener(listener);
        return call;
    }
}
