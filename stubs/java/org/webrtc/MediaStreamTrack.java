// Stand-in for WebRTC's MediaStreamTrack (old org.webrtc API): an audio or video track, no media.
package org.webrtc;

public class MediaStreamTrack {

    final String id;
    private final String kind;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String kind() {
        return kind;
    }
}
