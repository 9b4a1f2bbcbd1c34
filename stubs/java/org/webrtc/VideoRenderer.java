// Stand-in for WebRTC's VideoRenderer (old org.webrtc API): passes a track's frames (sizes only, no pixels) to its callbacks until disposed.
package org.webrtc;

public class VideoRenderer {

    public static class I420Frame {

        public final int width;
        public final int height;
        public final int rotationDegree;

        I420Frame(int width, int height, int rotationDegree) {
            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
        }
    }

    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    private final Callbacks callbacks;
    private boolean disposed;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    void render(I420Frame frame) {
        if (!disposed) callbacks.renderFrame(frame);
    }

    public void dispose() {
        disposed = true;
    }
}
