// Stand-in for WebRTC's SdpObserver (old org.webrtc API): told how creating or setting a session description went.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sessionDescription);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
