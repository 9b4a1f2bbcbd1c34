// Stand-in for WebRTC's CameraVideoCapturer (old org.webrtc API): a camera as a VideoCapturer, reporting to its events handler.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {

    interface CameraEventsHandler {
        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }
}
