// Stand-in for WebRTC's VideoSource (old org.webrtc API): passes a capturer's frames to the tracks made from it.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoSource {

    private final List<VideoTrack> tracks = new ArrayList<>();

    VideoSource() {
    }

    synchronized void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    /** No frames reach the tracks after this. */
    public synchronized void dispose() {
        tracks.clear();
    }

    synchronized void deliver(VideoRenderer.I420Frame frame) {
        for (VideoTrack track : tracks) {
            track.deliver(frame);
        }
    }
}
