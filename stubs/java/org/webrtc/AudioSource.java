// Stand-in for WebRTC's AudioSource (old org.webrtc API): the microphone source with its constraints, no sound.
package org.webrtc;

public class AudioSource {

    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public void dispose() {
    }
}
