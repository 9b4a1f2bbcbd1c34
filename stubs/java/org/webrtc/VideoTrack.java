// Stand-in for WebRTC's VideoTrack (old org.webrtc API): hands its frames to the renderers added to it.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {

    private final List<VideoRenderer> renderers = new ArrayList<>();
    private VideoRenderer.I420Frame lastFrame;

    VideoTrack(String id) {
        super(id, "video");
    }

    /** A renderer added to a track that has frames gets the next one at once. */
    public synchronized void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
        if (lastFrame != null) renderer.render(lastFrame);
    }

    public synchronized void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    synchronized void deliver(VideoRenderer.I420Frame frame) {
        lastFrame = frame;
        for (VideoRenderer renderer : new ArrayList<>(renderers)) {
            renderer.render(frame);
        }
    }
}
