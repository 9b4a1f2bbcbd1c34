// Stand-in for WebRTC's Camera1Enumerator (old org.webrtc API): the stand-in device has a back and a front camera; capturing makes frames of the asked size, no pixels.
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {

    private static final String[] DEVICE_NAMES = {"Camera 0, Facing back", "Camera 1, Facing front"};

    /**
     * Stored but never read; WebRTC's enumerator uses it to choose between texture and byte-buffer
     * frames.
     */
    private final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        return DEVICE_NAMES.clone();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return deviceName.endsWith("front");
    }

    /** Null for a name that is not one of getDeviceNames(). */
    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        for (String name : DEVICE_NAMES) {
            if (name.equals(deviceName)) return new Camera1Capturer(deviceName, isFrontFacing(deviceName), eventsHandler);
        }
        return null;
    }

    private static class Camera1Capturer implements CameraVideoCapturer {

        private final String deviceName;
        private final boolean frontFacing;
        private final CameraEventsHandler eventsHandler;
        private VideoSource source;
        private boolean capturing;

        Camera1Capturer(String deviceName, boolean frontFacing, CameraEventsHandler eventsHandler) {
            this.deviceName = deviceName;
            this.frontFacing = frontFacing;
            this.eventsHandler = eventsHandler;
        }

        @Override
        public void initialize(VideoSource source) {
            this.source = source;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            // One frame without pixels is delivered at once, whereas WebRTC opens the camera and
            // keeps delivering frames until stopCapture.
            capturing = true;
            eventsHandler.onCameraOpening(deviceName);
            eventsHandler.onFirstFrameAvailable();
            // Front cameras are mounted turned the other way.
            source.deliver(new VideoRenderer.I420Frame(width, height, frontFacing ? 270 : 90));
        }

        @Override
        public void stopCapture() {
            if (!capturing) return;
            capturing = false;
            eventsHandler.onCameraClosed();
        }

        @Override
        public void dispose() {
            stopCapture();
        }
    }
}
