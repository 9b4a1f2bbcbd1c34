// Stand-in for WebRTC's PeerConnection (old 2018 Plan-B org.webrtc API): negotiates by SDP text it generates and parses, keeps descriptions and candidates, reports ICE; carries no media.
package org.webrtc;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PeerConnection {

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public static class IceServer {

        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onIceConnectionChange(IceConnectionState newState);

        void onSignalingChange(SignalingState newState);

        void onIceGatheringChange(IceGatheringState newState);
    }

    /** Codecs offered per media kind, as "payload-type name/clock[/channels]". */
    private static final String[] AUDIO_CODECS = {"111 opus/48000/2"};
    /**
     * WebRTC offers more codecs than these, such as VP9 and PCMU; here createAnswer keeps only
     * offered codecs whose names, ignoring case, appear in these lists.
     */
    private static final String[] VIDEO_CODECS = {"96 VP8/90000", "98 H264/90000"};
    /** Remote video frames are reported at this size (there are no pixels). */
    private static final int REMOTE_WIDTH = 640;
    private static final int REMOTE_HEIGHT = 480;

    private static final SecureRandom random = new SecureRandom();

    /**
     * Kept but never read: this stub gathers no server-reflexive or relay candidates through these
     * servers, unlike WebRTC, which uses them for STUN and TURN.
     */
    private final List<IceServer> iceServers;
    private final MediaConstraints constraints;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private MediaStream remoteStream;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private final String address = hostAddress();
    private final long sessionId = random.nextLong() & Long.MAX_VALUE;
    private int sessionVersion = 1;
    private final String iceUfrag = randomText(4);
    private final String icePwd = randomText(24);

    PeerConnection(List<IceServer> iceServers, MediaConstraints constraints, Observer observer) {
        this.iceServers = new ArrayList<>(iceServers);
        this.constraints = constraints;
        this.observer = observer;
    }

    public synchronized void addStream(MediaStream stream) {
        localStreams.add(stream);
        for (AudioTrack track : stream.audioTracks) senders.add(new RtpSender(track));
        for (VideoTrack track : stream.videoTracks) senders.add(new RtpSender(track));
    }

    public synchronized List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    /** Candidates are kept; one arriving before the remote description is refused. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        // A kept candidate is only stored here and never checked or used to connect, whereas
        // WebRTC hands it to its ICE agent.
        if (remoteDescription == null || signalingState == SignalingState.CLOSED) return false;
        return remoteCandidates.add(candidate);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints offerConstraints) {
        signaling(() -> {
            // The generated text has no a=fingerprint or a=setup lines, which WebRTC puts in its
            // offers and answers for DTLS.
            StringBuilder sdp = new StringBuilder();
            List<String> mids = new ArrayList<>();
            for (String kind : new String[] {"audio", "video"}) {
                boolean receive = offerConstraints.isTrue(kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
                if (sends(kind) || receive) {
                    mids.add(kind);
                    appendSection(sdp, kind, kind, sends(kind), receive, kind.equals("audio") ? AUDIO_CODECS : VIDEO_CODECS);
                }
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, header(mids) + sdp));
        });
    }

    /** Answers the remote offer section by section, with the offered codecs this side knows. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints answerConstraints) {
        SessionDescription offer = remoteOffer();
        signaling(() -> {
            if (offer == null) {
                sdpObserver.onCreateFailure("createAnswer needs a remote offer, state is " + signalingState);
                return;
            }
            StringBuilder sdp = new StringBuilder();
            List<String> mids = new ArrayList<>();
            for (String section : sections(offer.description)) {
                String kind = section.substring(2, section.indexOf(' '));
                String mid = attribute(section, "mid", kind);
                List<String> codecs = new ArrayList<>();
                for (String line : section.split("\r?\n")) {
                    if (line.startsWith("a=rtpmap:") && knownCodec(kind, line)) codecs.add(line.substring(9));
                }
                mids.add(mid);
                appendSection(sdp, kind, mid, sends(kind), remoteSends(section), codecs.toArray(new String[0]));
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, header(mids) + sdp));
        });
    }

    /**
     * Applied at once, so a candidate added right after a remote description is taken; the observers hear of it
     * on the signaling thread. Setting the first local description gathers the host candidate.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        SignalingState state = apply(description, true);
        signaling(() -> {
            if (state == null) {
                sdpObserver.onSetFailure("can't set local " + description.type + " in state " + signalingState);
                return;
            }
            observer.onSignalingChange(state);
            sdpObserver.onSetSuccess();
            if (iceGatheringState == IceGatheringState.NEW) gatherCandidates(description);
            if (state == SignalingState.STABLE) connect();
        });
    }

    /** Applied at once like setLocalDescription; the tracks the remote side sends come as one stream through onAddStream. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        SignalingState state = apply(description, false);
        signaling(() -> {
            if (state == null) {
                sdpObserver.onSetFailure("can't set remote " + description.type + " in state " + signalingState);
                return;
            }
            observer.onSignalingChange(state);
            sdpObserver.onSetSuccess();
            if (remoteStream == null) addRemoteStream(description);
            if (state == SignalingState.STABLE) connect();
        });
    }

    /** Synchronous; anything still queued for this connection is dropped. */
    public synchronized void close() {
        signalingState = SignalingState.CLOSED;
        iceConnectionState = IceConnectionState.CLOSED;
    }

    /** Closes the connection; it can't be used after this. */
    public void dispose() {
        close();
    }

    private void signaling(Runnable task) {
        PeerConnectionFactory.signalingThread.execute(() -> {
            if (signalingState != SignalingState.CLOSED) task.run();
        });
    }

    private synchronized SessionDescription remoteOffer() {
        return signalingState == SignalingState.HAVE_REMOTE_OFFER ? remoteDescription : null;
    }

    /** The new signaling state, or null when the description doesn't fit the current one. */
    private synchronized SignalingState apply(SessionDescription description, boolean local) {
        boolean offer = description.type == SessionDescription.Type.OFFER;
        SignalingState expected = offer ? SignalingState.STABLE : (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER);
        if (signalingState != expected) return null;
        if (local) {
            localDescription = description;
        } else {
            remoteDescription = description;
        }
        signalingState = offer ? (local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER) : SignalingState.STABLE;
        return signalingState;
    }

    private synchronized boolean sends(String kind) {
        for (MediaStream stream : localStreams) {
            if (!(kind.equals("audio") ? stream.audioTracks : stream.videoTracks).isEmpty()) return true;
        }
        return false;
    }

    private void gatherCandidates(SessionDescription local) {
        iceGatheringState = IceGatheringState.GATHERING;
        observer.onIceGatheringChange(iceGatheringState);
        List<String> sections = sections(local.description);
        String mid = sections.isEmpty() ? "" : attribute(sections.get(0), "mid", "");
        // RFC 8445 priority of a host candidate: type preference 126, local preference 65535, component 1.
        long priority = (126L << 24) + (65535L << 8) + (256 - 1);
        // Only one host candidate, on the address from hostAddress and a random port from 49152 to
        // 65535, is reported; WebRTC gathers on each network interface and also through the ICE
        // servers.
        int port = 49152 + random.nextInt(16384);
        observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:" + (random.nextInt(Integer.MAX_VALUE))
                + " 1 udp " + priority + " " + address + " " + port + " typ host generation 0 ufrag " + iceUfrag));
        iceGatheringState = IceGatheringState.COMPLETE;
        observer.onIceGatheringChange(iceGatheringState);
    }

    /** Once an answer makes both descriptions set, the senders get their encodings, ICE connects and remote video starts. */
    private void connect() {
        // ICE reaches CONNECTED at once, with no connectivity checks and no packets sent, unlike
        // WebRTC, which moves on only after checks against the remote candidates succeed.
        if (iceConnectionState != IceConnectionState.NEW) return;
        for (RtpSender sender : getSenders()) sender.negotiated();
        iceConnectionState = IceConnectionState.CHECKING;
        observer.onIceConnectionChange(iceConnectionState);
        iceConnectionState = IceConnectionState.CONNECTED;
        observer.onIceConnectionChange(iceConnectionState);
        if (remoteStream != null) {
            for (VideoTrack track : remoteStream.videoTracks) {
                // Each remote video track gets a single 640 by 480 frame with no pixels, instead
                // of a stream of decoded frames.
                track.deliver(new VideoRenderer.I420Frame(REMOTE_WIDTH, REMOTE_HEIGHT, 0));
            }
        }
    }

    /**
     * All sending remote sections join one stream named by the first msid, and only the first
     * remote description makes it; WebRTC's Plan B makes a stream per stream id and reports new
     * ones after renegotiation.
     */
    private void addRemoteStream(SessionDescription remote) {
        MediaStream stream = null;
        for (String section : sections(remote.description)) {
            if (!remoteSends(section)) continue;
            String kind = section.substring(2, section.indexOf(' '));
            String[] msid = attribute(section, "msid", "default " + kind + attribute(section, "mid", "")).split(" ");
            if (stream == null) stream = new MediaStream(msid[0]);
            if (kind.equals("audio")) stream.addTrack(new AudioTrack(msid[msid.length - 1]));
            if (kind.equals("video")) stream.addTrack(new VideoTrack(msid[msid.length - 1]));
        }
        if (stream == null) return;
        remoteStream = stream;
        observer.onAddStream(stream);
    }

    private String header(List<String> mids) {
        StringBuilder ids = new StringBuilder();
        for (MediaStream stream : localStreams) ids.append(' ').append(stream.id);
        return "v=0\r\n"
                + "o=- " + sessionId + " " + (sessionVersion++) + " IN IP4 " + address + "\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "a=group:BUNDLE " + String.join(" ", mids) + "\r\n"
                + "a=msid-semantic: WMS" + ids + "\r\n";
    }

    private void appendSection(StringBuilder sdp, String kind, String mid, boolean send, boolean receive, String[] codecs) {
        StringBuilder payloadTypes = new StringBuilder();
        for (String codec : codecs) payloadTypes.append(' ').append(codec, 0, codec.indexOf(' '));
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF").append(payloadTypes).append("\r\n");
        sdp.append("c=IN IP4 ").append(address).append("\r\n");
        sdp.append("a=ice-ufrag:").append(iceUfrag).append("\r\n");
        sdp.append("a=ice-pwd:").append(icePwd).append("\r\n");
        sdp.append("a=mid:").append(mid).append("\r\n");
        sdp.append(send ? (receive ? "a=sendrecv" : "a=sendonly") : (receive ? "a=recvonly" : "a=inactive")).append("\r\n");
        for (MediaStream stream : localStreams) {
            for (MediaStreamTrack track : kind.equals("audio") ? stream.audioTracks : stream.videoTracks) {
                sdp.append("a=msid:").append(stream.id).append(' ').append(track.id).append("\r\n");
            }
        }
        for (String codec : codecs) sdp.append("a=rtpmap:").append(codec).append("\r\n");
    }

    /** The media sections ("m=" line onwards) of an SDP text. */
    private static List<String> sections(String sdp) {
        List<String> parts = Arrays.asList(sdp.split("\r?\n(?=m=)"));
        return parts.subList(1, parts.size());
    }

    private static String attribute(String section, String name, String missing) {
        for (String line : section.split("\r?\n")) {
            if (line.startsWith("a=" + name + ":")) return line.substring(name.length() + 3).trim();
        }
        return missing;
    }

    private static boolean remoteSends(String section) {
        return !section.contains("\na=recvonly") && !section.contains("\na=inactive");
    }

    private static boolean knownCodec(String kind, String rtpmap) {
        String name = rtpmap.substring(rtpmap.indexOf(' ') + 1).split("/")[0];
        for (String codec : kind.equals("audio") ? AUDIO_CODECS : VIDEO_CODECS) {
            if (codec.substring(codec.indexOf(' ') + 1).split("/")[0].equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    private static String hostAddress() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!network.isUp() || network.isLoopback()) continue;
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (address instanceof Inet4Address) return address.getHostAddress();
                }
            }
        } catch (SocketException e) {
            // no interface list: only the loopback address is left
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    private static String randomText(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) text.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return text.toString();
    }
}
