// Stand-in for the video-call signalling WebSocket server (wss), playing the watch's side of each call.
package standin.server;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

class VideoSignal extends WebSocketServer {
    static final int PORT = 8443;
    private static final String SDP = "v=0\r\no=watch 1 2 IN IP4 api.vendor.example\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0 1\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 api.vendor.example\r\na=mid:0\r\na=sendrecv\r\na=rtpmap:111 opus/48000/2\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 api.vendor.example\r\na=mid:1\r\na=sendrecv\r\na=rtpmap:96 H264/90000\r\n";
    private static final String CANDIDATE = "candidate:1 1 udp 2122260223 watch.local 50000 typ host";

    /** One call: the watch, the account on the other end, who called, the app's socket and when it was answered. */
    private static class Room {
        String deviceId, user;
        boolean fromWatch;
        WebSocket socket;
        long answered;
    }

    private final State state;
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-video");
        t.setDaemon(true);
        return t;
    });

    VideoSignal(State state, SSLContext ssl) throws java.net.UnknownHostException {
        super(new InetSocketAddress(StandInServer.address(), PORT));
        this.state = state;
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        setReuseAddr(true);
    }

    /** Opens a room for a call of the watch with the account; returns the call as the dispatcher keeps it. */
    JSONObject open(String deviceId, String user, boolean fromWatch) throws Exception {
        Room room = new Room();
        room.deviceId = deviceId;
        room.user = user;
        room.fromWatch = fromWatch;
        String name = UUID.randomUUID().toString().replace("-", "");
        rooms.put(name, room);
        return new JSONObject().put("room", name).put("uri", "wss://api.vendor.example:" + PORT + "/vc/" + name)
                .put("turn", "turn://standin:changeit@api.vendor.example:3478").put("fromWatch", fromWatch).put("user", user);
    }

    /** The watch hangs up: the app gets SVRHUP. */
    void hangUp(String deviceId) {
        for (Map.Entry<String, Room> e : rooms.entrySet()) {
            if (e.getValue().deviceId.equals(deviceId)) {
                if (e.getValue().socket != null) e.getValue().socket.send("{\"type\":\"SVRHUP\"}");
                end(e.getKey());
            }
        }
        state.endCall(deviceId, 0);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String name = handshake.getResourceDescriptor().replaceFirst("^/vc/", "");
        Room room = rooms.get(name);
        if (room == null || room.socket != null) {
            conn.send("{\"type\":\"SVRHUP\"}");
            conn.close();
            return;
        }
        room.socket = conn;
        conn.setAttachment(name);
        // The app is told who is in the room once its side is connected. A call from the app finds
        // the watch waiting (the app makes the offer); on a call from the watch the app comes first
        // and the watch joins and makes the offer.
        if (room.fromWatch) {
            later.schedule(() -> send(conn, "SVRNEWP", "pcnt", 1), 300, TimeUnit.MILLISECONDS);
            later.schedule(() -> send(conn, "SVRNEWP", "pcnt", 2), 600, TimeUnit.MILLISECONDS);
            later.schedule(() -> send(conn, "OFFER", "sdp", SDP), 700, TimeUnit.MILLISECONDS);
        } else {
            later.schedule(() -> send(conn, "SVRNEWP", "pcnt", 2), 300, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Room room = rooms.get(String.valueOf((Object) conn.getAttachment()));
        if (room == null) return;
        JSONObject msg;
        try {
            msg = new JSONObject(text);
        } catch (Exception e) {
            return;
        }
        switch (msg.optString("type")) {
            case "OFFER":
                send(conn, "ANSWER", "sdp", SDP);
                room.answered = System.currentTimeMillis();
                sendCandidate(conn);
                break;
            case "ANSWER":
                room.answered = System.currentTimeMillis();
                sendCandidate(conn);
                break;
            case "HUP":
                end(conn.getAttachment());
                conn.close();
                break;
            default:
                // ICE from the app: the watch has its own candidate out already.
                break;
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        if (conn.getAttachment() != null) end(conn.getAttachment());
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
    }

    private void end(String name) {
        Room room = rooms.remove(name);
        if (room != null) {
            state.endCall(room.deviceId, room.answered == 0 ? 0 : (int) Math.max(1, (System.currentTimeMillis() - room.answered) / 1000));
        }
    }

    private static void sendCandidate(WebSocket conn) {
        try {
            conn.send(new JSONObject().put("type", "ICE").put("sdp", CANDIDATE).put("sdpMid", "0").put("sdpMLineIndex", 0).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void send(WebSocket conn, String type, String key, Object value) {
        try {
            if (conn.isOpen()) conn.send(new JSONObject().put("type", type).put(key, value).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
