// Stand-in for WebRTC's EglBase (old org.webrtc API): a shared rendering context handle; nothing is drawn.
package org.webrtc;

public interface EglBase {

    interface Context {
    }

    Context getEglBaseContext();

    static EglBase create() {
        Context context = new Context() {
        };
        return () -> context;
    }
}
