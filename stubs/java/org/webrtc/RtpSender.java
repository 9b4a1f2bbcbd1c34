// Stand-in for WebRTC's RtpSender (old org.webrtc API): sends one local track; its encodings exist once the call is negotiated.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpSender {

    private final MediaStreamTrack track;
    private final List<Integer> encodingBitrates = new ArrayList<>();

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }

    /** A copy: changes apply through setParameters. */
    public RtpParameters getParameters() {
        RtpParameters parameters = new RtpParameters();
        for (Integer bitrate : encodingBitrates) {
            RtpParameters.Encoding encoding = new RtpParameters.Encoding();
            encoding.maxBitrateBps = bitrate;
            parameters.encodings.add(encoding);
        }
        return parameters;
    }

    /** Fails when the encodings don't match the negotiated ones. */
    public boolean setParameters(RtpParameters parameters) {
        if (parameters.encodings.size() != encodingBitrates.size()) return false;
        for (int i = 0; i < encodingBitrates.size(); i++) {
            encodingBitrates.set(i, parameters.encodings.get(i).maxBitrateBps);
        }
        return true;
    }

    void negotiated() {
        if (encodingBitrates.isEmpty()) encodingBitrates.add(null);
    }
}
