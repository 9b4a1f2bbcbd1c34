// Stand-in for WebRTC's VideoCapturer (old org.webrtc API): a frame producer feeding a VideoSource.
package org.webrtc;

public interface VideoCapturer {
    /** Called by PeerConnectionFactory.createVideoSource. */
    void initialize(VideoSource source);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
