// Stand-in for WebRTC's AudioTrack (old org.webrtc API): keeps its volume, plays nothing.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {

    private double volume = 1;

    AudioTrack(String id) {
        super(id, "audio");
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }
}
