// Stand-in for WebRTC's PeerConnectionFactory (old 2018 org.webrtc API): makes the sources, tracks, streams and peer connections of the stand-in, no media.
package org.webrtc;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PeerConnectionFactory {

    /** Observers are called on this one thread, in order, as WebRTC's signaling thread does. */
    static final Executor signalingThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "webrtc-signaling");
        thread.setDaemon(true);
        return thread;
    });

    private static InitializationOptions initializationOptions;

    public static class InitializationOptions {

        final Context applicationContext;
        final boolean enableVideoHwAcceleration;

        private InitializationOptions(Context applicationContext, boolean enableVideoHwAcceleration) {
            this.applicationContext = applicationContext;
            this.enableVideoHwAcceleration = enableVideoHwAcceleration;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {

            private final Context applicationContext;
            private boolean enableVideoHwAcceleration;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setEnableVideoHwAcceleration(boolean enable) {
                enableVideoHwAcceleration = enable;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, enableVideoHwAcceleration);
            }
        }
    }

    public static class Options {
    }

    private final Options options;

    public PeerConnectionFactory(Options options) {
        if (initializationOptions == null) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
        this.options = options;
    }

    public static void initialize(InitializationOptions options) {
        // Only stores the options; WebRTC's initialize also loads and sets up its native library.
        initializationOptions = options;
    }

    /**
     * Empty here; WebRTC's dispose frees the native factory.
     */
    public void dispose() {
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(iceServers, constraints, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(VideoCapturer capturer) {
        VideoSource source = new VideoSource();
        capturer.initialize(source);
        return source;
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id);
        source.addTrack(track);
        return track;
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        // The source is ignored, so the track has no tie to its AudioSource, unlike WebRTC, whose
        // track carries what its source captures.
        return new AudioTrack(id);
    }
}
