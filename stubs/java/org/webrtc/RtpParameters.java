// Stand-in for WebRTC's RtpParameters (old org.webrtc API): the encodings of a sender.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {

    public static class Encoding {
        /** Null means no cap. */
        public Integer maxBitrateBps;
    }

    public final List<Encoding> encodings = new ArrayList<>();
}
