/*
 * Writes a debug log line under the constructor's tag when the camera opens (with its name), when
 * the first frame arrives and when the camera closes.
 */
package com.weldalia.libvcall;

import android.util.Log;

import org.webrtc.CameraVideoCapturer;

/**
 * Logs the camera's events under the given tag.
 */
class LogedCameraEventsHandler implements CameraVideoCapturer.CameraEventsHandler {

    private final String tag;

    LogedCameraEventsHandler(String tag) {
        this.tag = tag;
    }

    @Override
    public void onCameraOpening(String cameraName) {
        Log.d(tag, "onCameraOpening() " + cameraName);
    }

    @Override
    public void onFirstFrameAvailable() {
        Log.d(tag, "onFirstFrameAvailable()");
    }

    @Override
    public void onCameraClosed() {
        Log.d(tag, "onCameraClosed()");
    }
}
