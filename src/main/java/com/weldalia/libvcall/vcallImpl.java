/*
 * Runs a one-to-one WebRTC audio and video call whose signalling travels as JSON messages over a
 * vcallCommChan. call() creates an offer rewritten to prefer H264, and receiveCall() applies an
 * incoming offer and answers it. Both first run start(), which builds the factory, camera
 * capturer, local tracks and peer connection. Remote ICE candidates that arrive before the remote
 * description is in place are queued in remoteCandidates under that list's lock, then flushed by
 * importRemoteCandidates. hangup() tears everything down, and a non-null localPeer marks a call in
 * progress, so the three entry points refuse when called in the wrong state.
 */
package com.weldalia.libvcall;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class vcallImpl implements vcallCommChanReceiver, vcall {

    private static final String TAG = "vcallIMP";
    /**
     * Optional listener, checked for null before each notice: IDLE after hangup, ACTIVE when an
     * answer is sent or received, ICECOMPL when ICE connects, RMTVIDEO on the first remote frame,
     * ICEDISC when ICE disconnects, SIGDISC on a remote HUP.
     */
    private vcallStateTracker tracker;
    /**
     * Created in start() and gotRemoteStream(), then detached, disposed and set to null in
     * hangup().
     */
    private VideoRenderer  localRenderer, remoteRenderer;
    private SurfaceViewRenderer localVideoView;
    private SurfaceViewRenderer remoteVideoView;
    /**
     * Non-null only between start() and hangup(); call() and receiveCall() return false while it
     * is set, and hangup() returns false while it is null.
     */
    private PeerConnection localPeer;
    private PeerConnectionFactory peerConnectionFactory;
    private AudioSource audioSource;
    private VideoSource videoSource;
    private VideoCapturer videoCapturerAndroid;
    private MediaConstraints audioConstraints;
    private MediaConstraints videoConstraints;
    private MediaConstraints sdpConstraints;
    private AudioTrack localAudioTrack;
    private VideoTrack localVideoTrack = null;
    private VideoTrack remoteVideoTrack = null;

    /**
     * While true, incoming ICE candidates are queued instead of being handed to localPeer; read
     * and written only while holding the remoteCandidates lock.
     */
    private boolean onlyCollectRemoteCandidates = true;
    /**
     * Doubles as the lock object for itself and onlyCollectRemoteCandidates, because
     * handleCommChanMsg and importRemoteCandidates can touch both from different callbacks.
     */
    private List<IceCandidate> remoteCandidates = new ArrayList<IceCandidate>(10);

    private List<PeerConnection.IceServer> iceServersList = new ArrayList<>(4);

    private Activity activity;
    private OnFirstFrameAvailable firstFrameAvailableListener;
    /**
     * Set by call() or receiveCall() before start(), so outgoing candidates and the HUP message
     * from hangup() always have a channel.
     */
    private vcallCommChan chan;

    /**
     * Both views share one EGL context; the local view may be null, giving a call with no local
     * preview, but the remote view is initialised unconditionally and must be supplied.
     */
    vcallImpl(Activity activity, SurfaceViewRenderer localVideoView, SurfaceViewRenderer remoteVideoView) {

        this.activity = activity;
        this.localVideoView = localVideoView;
        this.remoteVideoView = remoteVideoView;

        EglBase rootEglBase = EglBase.create();
        if (this.localVideoView != null) {
            localVideoView.init(rootEglBase.getEglBaseContext(), null);
            localVideoView.setZOrderMediaOverlay(true);
            localVideoView.setEnableHardwareScaler(true);
            localVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        }

        // The first rendered remote frame reports RMTVIDEO and fires the first-frame listener, if
        // either is set.
        remoteVideoView.init(rootEglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                Log.d("vcallIMP/RVVev", "======= onFirstFrameRendered()");
                if (tracker!= null) tracker.vcallStateChanged(vcallStates.RMTVIDEO, vcallImpl.this);
                if (firstFrameAvailableListener != null) firstFrameAvailableListener.firstFrameAvailable();
            }

            @Override
            public void onFrameResolutionChanged(int i, int i1, int i2) {
                Log.d("vcallIMP/RVVev", "======= onFrameResolutionChanged()");
            }
        });
        remoteVideoView.setZOrderMediaOverlay(true);
        remoteVideoView.setEnableHardwareScaler(true);
        remoteVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

    }

    public void setStateTracker(vcallStateTracker tracker)
    {
        this.tracker = tracker;
    }

    /**
     * Returns the live list, so servers added here before call() or receiveCall() are the ones
     * start() passes to createPeerConnection.
     */
    public List<PeerConnection.IceServer>getIceServersList() {
        return iceServersList;
    }

    private VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer;
        videoCapturer = createCameraCapturer(new Camera1Enumerator(false));
        return videoCapturer;
    }

    /**
     * Front cameras are tried first, then any other; returns null if no camera yields a capturer,
     * in which case start() sets up the call without local video.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();
        for (String deviceName : deviceNames) {
            // Logs every camera name and whether it faces front, at error level, before any
            // capturer is created.
            Log.e(TAG, deviceName+" "+enumerator.isFrontFacing(deviceName));
        }
// Trying to find a front facing camera!
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, new LogedCameraEventsHandler("vcallIMP/CamEv"));
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
// We were not able to find a front cam. Look for other cameras
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, new LogedCameraEventsHandler("vcallIMP/CamEv"));
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        return null;
    }

    /** Start WebRTC */
    private void start() {
        // Clears candidates left from an earlier call and goes back to queueing, under the lock so
        // a concurrent ICE message cannot interleave.
        synchronized (remoteCandidates) {
            onlyCollectRemoteCandidates = true;
            remoteCandidates.clear();
        }
        PeerConnectionFactory.InitializationOptions initializationOptions =
                PeerConnectionFactory.InitializationOptions.builder(activity)
                        .setEnableVideoHwAcceleration(true)
                        .createInitializationOptions();
        // Global initialisation has to happen before the factory is constructed below.
        PeerConnectionFactory.initialize(initializationOptions);

        // Initialize factory.
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        peerConnectionFactory = new PeerConnectionFactory(options);
        videoCapturerAndroid = createVideoCapturer();

// and audio
        audioConstraints = new MediaConstraints();
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("echoCancellation", "false"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googEchoCancellation", "false"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googEchoCancellation2", "false"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googDAEchoCancellation", "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googAutoGainControl2",
                        "false"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googNoiseSuppression2",
                        "false"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("intelligibilityEnhancer",
                        "false"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("levelControl", "false"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googTypingNoiseDetection",
                        "false"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googNoiseReduction",
                        "false"));

        videoConstraints = new MediaConstraints();

        // Without a camera no video source or track is made, so this side sends audio only while
        // still asking to receive video.
        if (videoCapturerAndroid != null) {
            videoSource = peerConnectionFactory.createVideoSource(videoCapturerAndroid);
            localVideoTrack = peerConnectionFactory.createVideoTrack("videotrackVideocall", videoSource);
        }

        audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        localAudioTrack = peerConnectionFactory.createAudioTrack("audiotrackVideocall", audioSource);
        // Volume is set to 0.3 here and again after the track is added to the stream.
        localAudioTrack.setVolume(0.3);

        if (localVideoView != null && localVideoTrack != null) {
            localRenderer = new VideoRenderer(localVideoView);
            localVideoTrack.addRenderer(localRenderer);
        }
        // Captures at 320x240 and 5 frames per second.
        if (videoCapturerAndroid != null) videoCapturerAndroid.startCapture(320, 240, 5);

        // Both offers and answers ask to receive audio and video.
        sdpConstraints = new MediaConstraints();
        sdpConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

        // Bridges peer connection events into this object: local candidates go out on chan, a
        // remote stream gets rendered, and ICE state changes reach the tracker.
        LogedPeerConnectionObserver PCO = new LogedPeerConnectionObserver("vcallIMP/locPCr") {
            @Override
            public void onIceCandidate(final IceCandidate candidate) {
                super.onIceCandidate(candidate);
                onIceCandidateReceived(localPeer, candidate);
            }

            @Override
            public void onAddStream(final MediaStream stream) {
                super.onAddStream(stream);
                gotRemoteStream(stream);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                Log.d(TAG, "========== IceConnectionState:"+iceConnectionState.toString());
                super.onIceConnectionChange(iceConnectionState);
                if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                    Log.d(TAG, "========== IceConnectionState.CONNECTED");
                    // On CONNECTED, each sender whose track is video has every encoding capped at
                    // 300 * 1000 = 300000 bits per second.
                    for (RtpSender sender : localPeer.getSenders()) {
                        if (sender.track() != null) {
                            String trackType = sender.track().kind();
                            if (trackType.equals("video")) {
                                Log.d(TAG, "========== Found video sender.");
                                RtpParameters parameters = sender.getParameters();

                                // Returning here leaves the whole callback, so this CONNECTED
                                // event then reports no ICECOMPL either.
                                if (parameters.encodings.size() == 0) {
                                    Log.w(TAG, "===========RtpParameters are not ready.");
                                    return;
                                }
                                for (RtpParameters.Encoding encoding : parameters.encodings) {
                                    encoding.maxBitrateBps = 300 * 1000;
                                }
                                if (!sender.setParameters(parameters)) {
                                    Log.e(TAG, "==========RtpSender.setParameters failed.");
                                }
                                Log.d(TAG, "=========Configured max video bitrate ");
                            }
                        }
                    }
                    if (tracker != null) tracker.vcallStateChanged(vcallStates.ICECOMPL, vcallImpl.this);
                }
                if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    if (tracker != null) tracker.vcallStateChanged(vcallStates.ICEDISC, vcallImpl.this);
                }
            }
        };

        // The ICE server list is read at this point, so later changes to iceServersList do not
        // affect this connection.
        localPeer = peerConnectionFactory.createPeerConnection(iceServersList, sdpConstraints, PCO);
        // Local audio is always added to stream "102"; video is added only when a camera capturer
        // was found.
        MediaStream stream = peerConnectionFactory.createLocalMediaStream("102");
        stream.addTrack(localAudioTrack);
        if (localVideoTrack != null) stream.addTrack(localVideoTrack);
        localPeer.addStream(stream);

        localAudioTrack.setVolume(0.3);
    }

        /** Import remote ice candidates one by one if any. Switch
         * onlyCollectRemoteCandidates to false so the newer will go directly
         * to the localPeer object */
        private void importRemoteCandidates() {
                // Flips the flag and drains the queue under one lock: a candidate arriving
                // mid-drain waits, then goes straight to localPeer instead of being lost in an
                // already-cleared list.
                synchronized (remoteCandidates) {
                onlyCollectRemoteCandidates = false;
                if (!remoteCandidates.isEmpty()) {
                        Log.e(TAG, "Prestored ICE candidate inport start in state " + localPeer.signalingState());
                        for (IceCandidate candidate : remoteCandidates)
                        {
                                Log.e(TAG, "Prestored ICE candidate [" + candidate.sdp + "] pushed in the peer connection");
                                localPeer.addIceCandidate(candidate);
                        }
                        remoteCandidates.clear();
                }
            }
        }

    private void gotRemoteStream(final MediaStream stream) {
        //we have remote video stream. add to the renderer.
        Log.e(TAG, "got Remote Stream");
        // Takes the first video and audio track, so the remote stream must carry at least one of
        // each or get(0) throws.
        remoteVideoTrack = stream.videoTracks.get(0);
        AudioTrack remoteAudioTrack = stream.audioTracks.get(0);
        remoteRenderer = new VideoRenderer(remoteVideoView);
        remoteVideoTrack.addRenderer(remoteRenderer);
        // View changes must run on the UI thread, so the visibility update is posted there.
        activity.runOnUiThread(() -> {
            remoteVideoView.setVisibility(View.VISIBLE);
            Log.e(TAG, "Remote video currentt size is " + remoteVideoView.getWidth() + "x" + remoteVideoView.getHeight());
        });
    }

        /** Relay local ICE candidate. Loopback candidates are skipped. */
        private void onIceCandidateReceived(PeerConnection peer, IceCandidate iceCandidate) {

            if (iceCandidate.sdp.contains(" ::1 ")) return;
            if (iceCandidate.sdp.contains(" 127.0.0.1 ")) return;

            // Message shape {type: ICE, sdp, sdpMid, sdpMLineIndex} is exactly what
            // handleCommChanMsg reads back on the other side.
            JSONObject jsonIceCandidate = new JSONObject();
            try {
                jsonIceCandidate.put("type", "ICE");
                jsonIceCandidate.put("sdp", iceCandidate.sdp);
                jsonIceCandidate.put("sdpMid", iceCandidate.sdpMid);
                jsonIceCandidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            chan.send(jsonIceCandidate);
        }

    /**
     * Dispatches on the message's type field; types other than ANSWER, ICE and HUP, or a missing
     * type (empty string), are ignored.
     */
    public void handleCommChanMsg(JSONObject msg, vcallCommChan commchan)
    {
        String mType = msg.optString("type");
        Log.e(TAG, "handleCommChanMsg() with type "+mType);

        if (mType.equals("ANSWER")) {
            SessionDescription remoteSdp;
            // The message's own type string, ANSWER here, is passed to fromCanonicalForm to choose
            // the description type.
            remoteSdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(msg.optString("type", " ")),
                    msg.optString("sdp", " "));
            localPeer.setRemoteDescription(new LogedSdpObserver("remoteSetRemoteDesc"), remoteSdp);
            // Once the answer is applied, queued candidates are pushed into localPeer and later
            // ones bypass the queue.
            importRemoteCandidates();
            if (tracker != null) tracker.vcallStateChanged(vcallStates.ACTIVE, vcallImpl.this);
        }
        else if (mType.equals("ICE")) {
            String sdpr = msg.optString("sdp");
            String sdpmid = msg.optString("sdpMid");
            // A missing sdpMLineIndex comes back from optInt as 0.
            int sdpMLineIndex = msg.optInt("sdpMLineIndex");

            Log.e(TAG, "ICE message: sdpr:[" + sdpr + "] sdpmid:[" + sdpmid + "] sdpMLineIndex:[" + sdpMLineIndex + "]");

            // Receive side
            IceCandidate remoteCandidate = new IceCandidate(sdpmid, sdpMLineIndex, sdpr);
            synchronized (remoteCandidates) {
                // Queued while still collecting or before any peer connection exists; otherwise
                // added at once.
                if (onlyCollectRemoteCandidates || (localPeer == null)) {
                    Log.e(TAG, "ICE message: sdpr:[" + sdpr + "] sdpmid:[" + sdpmid + "] sdpMLineIndex:[" + sdpMLineIndex + "] candidate only stored");
                    remoteCandidates.add(remoteCandidate);
                } else {
                    Log.e(TAG, "ICE message: sdpr:[" + sdpr + "] sdpmid:[" + sdpmid + "] sdpMLineIndex:[" + sdpMLineIndex + "] candidate added :)");
                    localPeer.addIceCandidate(remoteCandidate);
                }
            }
        }
        else if (mType.equals("HUP")) {
            // Reports SIGDISC first, then hangup() closes the call and sends HUP back before
            // releasing the channel.
            if (tracker != null) tracker.vcallStateChanged(vcallStates.SIGDISC, vcallImpl.this);
            hangup();
        }
    }

    /** Answer an incoming call offer. */
    public boolean receiveCall(vcallCommChan commchan, JSONObject msg)
    {
        // Refuses a second call while one is active; the receiver is registered before start() so
        // later ICE and HUP messages arrive here.
        if (localPeer != null){
            Log.e(TAG, "receiveCall() called out of state");
            return false;
        }
        Log.e(TAG, "receiveCall() called");

        chan = commchan;
        chan.setCommChanReceiver(this);

        start();

            SessionDescription remoteSdp;
            remoteSdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(msg.optString("type", " ")),
                    msg.optString("sdp", " "));
            // The offer becomes the remote description before the answer is created; candidates
            // stay queued until the answer succeeds.
            localPeer.setRemoteDescription(new LogedSdpObserver("remoteSetRemoteDesc"), remoteSdp);

        // On success: report ACTIVE, set the answer as the local description, send it as {type,
        // sdp}, then flush the queued remote candidates.
        localPeer.createAnswer(new LogedSdpObserver("remoteCreateOffer") {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                if (tracker != null) tracker.vcallStateChanged(vcallStates.ACTIVE, vcallImpl.this);

                super.onCreateSuccess(sessionDescription);
                localPeer.setLocalDescription(new LogedSdpObserver("localSetRemoteDesc"), sessionDescription);

                JSONObject jsonSdp = new JSONObject();

                try {
                    jsonSdp.put("type", sessionDescription.type);
                    jsonSdp.put("sdp", sessionDescription.description);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                chan.send(jsonSdp);
                importRemoteCandidates();
            }
        }, sdpConstraints);
        return true;
    }

    /** Start call (initiator loop)*/
    public boolean call(vcallCommChan commchan)
    {
        // Same guard as receiveCall(); the caller side flushes queued candidates only when the
        // ANSWER message arrives.
        if (localPeer != null){
            Log.e(TAG, "call() called out of state");
            return false;
        }
        Log.e(TAG, "call() called ");

        chan = commchan;
        chan.setCommChanReceiver(this);

        start();

        localPeer.createOffer(new LogedSdpObserver("vcallIMP/locCrOfr") {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                String sdpString = sessionDescription.description;
                // The rewritten SDP is both set locally and sent, so both ends work from the same
                // codec order.
                String sdpPreferH264 = preferH264(sdpString);
                sessionDescription = new SessionDescription(sessionDescription.type, sdpPreferH264);
                localPeer.setLocalDescription(new LogedSdpObserver("vcallIMP/locSetLD"), sessionDescription);

                JSONObject jsonSdp = new JSONObject();

                try {
                    jsonSdp.put("type", sessionDescription.type);
                    jsonSdp.put("sdp", sessionDescription.description);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e(TAG,sdpString);
                Log.e(TAG,String.valueOf(sessionDescription.type));
                Log.e(TAG,sdpPreferH264);
                Log.e(TAG,String.valueOf(sessionDescription.type));
                chan.send(jsonSdp);
            }
        }, sdpConstraints);
        return true;
    }

    /** End call. */
    public boolean hangup(){
        // Only tears down an active call.
        if (localPeer == null) {
            Log.e(TAG, "hangup() called out of state");
            return false;
        }
        Log.e(TAG, "hangup() called");

        // Resets queueing so candidates arriving after this point are stored rather than given to
        // a closed peer.
        synchronized (remoteCandidates) {
            remoteCandidates.clear();
            onlyCollectRemoteCandidates = true;
        }

        try {
            if (videoCapturerAndroid != null) videoCapturerAndroid.stopCapture();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Keeps a reference so the peer can be disposed near the end, after localPeer is nulled
        // and renderers are released; nulling localPeer lets call() or receiveCall() start again.
        final PeerConnection closedPeer = localPeer;
        localPeer.close();
        localPeer = null;

        if (tracker != null) tracker.vcallStateChanged(vcallStates.IDLE, vcallImpl.this);

        // Tells the other side with a HUP message, then releases the channel.
        JSONObject message = new JSONObject();
        try {
            message.put("type", "HUP");
            chan.send(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        chan.releaseChan();

        // Renderers are detached from their tracks before being disposed.
        if ((localVideoTrack != null) && (localRenderer != null)) localVideoTrack.removeRenderer(localRenderer);
        if ((remoteVideoTrack != null) && (remoteRenderer != null)) remoteVideoTrack.removeRenderer(remoteRenderer);
        if (localRenderer != null) {
            localRenderer.dispose();
            localRenderer = null;
        }
        if (remoteRenderer != null) {
            remoteRenderer.dispose();
            remoteRenderer = null;
        }
        // The local view is released on the UI thread and the field is nulled, so later calls on
        // this instance run without a local preview.
        if (localVideoView != null) {
            final SurfaceViewRenderer localVideoViewResource = localVideoView;
            localVideoView = null;
            activity.runOnUiThread(() -> {
                localVideoViewResource.release();
                localVideoViewResource.clearImage();
                localVideoViewResource.setVisibility(View.GONE);
            });
        }

        // The peer connection, sources and capturer are disposed before the factory that created
        // them.
        closedPeer.dispose();
        localVideoTrack = null;
        remoteVideoTrack = null;
        localAudioTrack = null;
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (videoCapturerAndroid != null) {
            videoCapturerAndroid.dispose();
            videoCapturerAndroid = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
        }
        return true;
    }

    // Mangle SDP to prefer H264 video codec.
    private static String preferH264(String sdpDescription) {
        // Example: with "m=video 9 UDP/TLS/RTP/SAVPF 96 97 100" and "a=rtpmap:100 H264/90000", the
        // m-line becomes "m=video 9 UDP/TLS/RTP/SAVPF 100 96 97"; other lines are unchanged.
        String[] lines = sdpDescription.split("\r\n");
        int mLineIndex = -1;
        String h264PayloadType = null;
        Pattern h264Pattern = Pattern.compile("^a=rtpmap:(\\d+) H264/90000[\r]?$");
        // Stops as soon as both the first m=video line and the first H264 rtpmap line in the SDP
        // are found.
        for (int i = 0;
             i < lines.length && (mLineIndex == -1 || h264PayloadType == null); ++i) {
            if (lines[i].startsWith("m=video ")) {
                mLineIndex = i;
                continue;
            }
            Matcher codecMatcher = h264Pattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                h264PayloadType = codecMatcher.group(1);
            }
        }
        if (mLineIndex == -1) {
            Log.d(TAG, "No m=video line, so can't prefer H264");
            return sdpDescription;
        }
        if (h264PayloadType == null) {
            Log.d(TAG, "No H264/90000 line, so can't prefer H264");
            return sdpDescription;
        }
        // Fields 0 to 2 are media, port and protocol; payload types start at index 3.
        String[] origLineParts = lines[mLineIndex].split(" ");
        StringBuilder newMLine = new StringBuilder();
        newMLine.append(origLineParts[0]).append(" ");
        newMLine.append(origLineParts[1]).append(" ");
        newMLine.append(origLineParts[2]).append(" ");
        newMLine.append(h264PayloadType);
        // The H264 payload type already placed first is skipped so it is not listed twice.
        for (int i = 3; i < origLineParts.length; ++i) {
            if (!origLineParts[i].equals(h264PayloadType)) {
                newMLine.append(" ").append(origLineParts[i]);
            }
        }
        lines[mLineIndex] = newMLine.toString();
        StringBuilder newSdpDescription = new StringBuilder();
        // Every line, including the last, gets a trailing CRLF when the SDP is rebuilt.
        for (String line : lines) {
            newSdpDescription.append(line).append("\r\n");
        }
        return newSdpDescription.toString();
    }

    public interface OnFirstFrameAvailable
    {
        void firstFrameAvailable();
    }


    /**
     * Holds one listener; each call replaces the previous one, and null turns the notice off.
     */
    public void setOnFirstFrameListener(OnFirstFrameAvailable listener)
    {
        this.firstFrameAvailableListener = listener;
    }
}
