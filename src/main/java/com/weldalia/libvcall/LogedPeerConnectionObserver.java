/*
 * Writes a debug log line under the constructor's tag for each peer connection callback it
 * overrides: a new ICE candidate, an added stream, and changes of ICE connection, signalling and
 * ICE gathering state. None of them changes any state.
 */
package com.weldalia.libvcall;

import android.util.Log;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * Logs the peer connection's callbacks under the given tag; subclasses add what they should do.
 */
class LogedPeerConnectionObserver implements PeerConnection.Observer {

    private final String tag;

    LogedPeerConnectionObserver(String tag) {
        this.tag = tag;
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        // Logs only the candidate's SDP line, not the whole IceCandidate object.
        Log.d(tag, "onIceCandidate() " + iceCandidate.sdp);
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        // Only the track counts are logged, e.g. "onAddStream() 1 video, 1 audio tracks".
        Log.d(tag, "onAddStream() " + mediaStream.videoTracks.size() + " video, " + mediaStream.audioTracks.size() + " audio tracks");
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Log.d(tag, "onIceConnectionChange() " + iceConnectionState);
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Log.d(tag, "onSignalingChange() " + signalingState);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Log.d(tag, "onIceGatheringChange() " + iceGatheringState);
    }
}
