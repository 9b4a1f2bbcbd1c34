// Stand-in for the app's servers: the dispatcher (/japi), uploaded files, OTA, FCM registration and video-call signalling.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    /** The running state's hook, kept where every class loader of this JVM finds it. */
    private static final String HOOK = "standin.server.hook";
    private static final String DIR = System.getProperty("standin.server.dir", "stubs/server");

    private StandInServer() {
    }

    /** Starts the servers once per JVM; a port already taken counts as started. */
    public static synchronized void start() {
        if (System.getProperties().get(HOOK) != null) {
            return;
        }
        try {
            SSLContext ssl = sslContext();
            State state = new State(new JSONObject(new String(Files.readAllBytes(Paths.get(DIR, "watches.json")), StandardCharsets.UTF_8)));
            listen(8020, ssl, state);
            try {
                listen(443, ssl, state);
            } catch (BindException | SecurityException e) {
                System.err.println("Stand-in server: port 443 not available (" + e.getMessage() + ")");
            }
            state.video = new VideoSignal(state, ssl);
            state.video.start();
            BiFunction<String, String, String> hook = state::hook;
            System.getProperties().put(HOOK, hook);
        } catch (BindException e) {
            System.err.println("Stand-in server: port 8020 taken, taken as started");
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in server failed to start", e);
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("Stand-in server listening on 8020, 443 and " + VideoSignal.PORT);
    }

    /** Looks at and changes the running stand-in's state (for tests). */
    @SuppressWarnings("unchecked")
    public static Hook state() {
        start();
        Object hook = System.getProperties().get(HOOK);
        if (hook == null) {
            throw new IllegalStateException("The stand-in server runs outside this JVM");
        }
        return new Hook((BiFunction<String, String, String>) hook);
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(Paths.get(DIR, "keystore.p12").toFile())) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** Where the hosts file points the app's server names: a loopback address of this machine. */
    static InetAddress address() throws java.net.UnknownHostException {
        return InetAddress.getByName("api.vendor.example");
    }

    private static void listen(int port, SSLContext ssl, State state) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-https-" + port);
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", exchange -> answer(exchange, state));
        server.start();
    }

    private static void answer(HttpExchange exchange, State state) {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out;
            int code = 200;
            String type = "application/json";
            if (path.equals("/japi")) {
                JSONObject request;
                try {
                    request = new JSONObject(body);
                } catch (Exception e) {
                    request = new JSONObject();
                }
                out = state.handle(request).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/files/") && state.files.containsKey(path.substring(7))) {
                out = state.files.get(path.substring(7));
                type = path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") || path.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
            } else if (path.startsWith("/api/latestZip/")) {
                JSONObject ota = state.ota(path.split("/")[3]);
                code = ota.has("data") ? 200 : 404;
                out = ota.toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/family/user/")) {
                out = state.fcm(path.substring(13), body).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
                out = "{\"errors\":{\"no_data\":\"Not found\"}}".getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    /** The tests' view of the running stand-in; JSON crosses class loaders as text. */
    public static final class Hook {
        private final BiFunction<String, String, String> hook;

        Hook(BiFunction<String, String, String> hook) {
            this.hook = hook;
        }

        private JSONObject call(String op, String arg) {
            try {
                String out = hook.apply(op, arg);
                return "null".equals(out) ? null : new JSONObject(out);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** The account (password, token, name, phone, image, lang, marketing, fcm registrations), or null. */
        public JSONObject account(String username) {
            return call("account", username);
        }

        public void addAccount(String username, String password, String name, String phone) {
            call("addAccount", "{\"username\":" + JSONObject.quote(username) + ",\"password\":" + JSONObject.quote(password)
                    + ",\"name\":" + JSONObject.quote(name) + ",\"phone\":" + JSONObject.quote(phone) + "}");
        }

        /** The watch (owner, shares, requests, settings, status, track, events, calls, chat, phonebook, call), or null. */
        public JSONObject watch(String id) {
            return call("watch", id);
        }

        public void setOnline(String id, boolean online) {
            call("setOnline", "{\"id\":" + JSONObject.quote(id) + ",\"online\":" + online + "}");
        }

        /** The watch sends a chat message (type text, emoji, pic or audio: content the file in base64) to the family; returns it. */
        public JSONObject chatFromWatch(String id, String type, String content) {
            return call("chatFromWatch", "{\"id\":" + JSONObject.quote(id) + ",\"type\":" + JSONObject.quote(type) + ",\"content\":" + JSONObject.quote(content) + "}");
        }

        /** The watch starts a video call; returns the call (room, uri, turn). */
        public JSONObject callFromWatch(String id) {
            return call("callFromWatch", id);
        }

        /** Answers a /japi request as if another app had sent it (e.g. another account's). */
        public JSONObject request(JSONObject request) {
            return call("request", request.toString());
        }

        /** A valid token of the account: {sToken, exp}. */
        public JSONObject token(String username) {
            return call("token", username);
        }

        /** A new watch like the known one "template" under an id of its own, owned by owner (null: nobody); returns it. */
        public JSONObject newWatch(String template, String owner) {
            return call("newWatch", "{\"template\":" + JSONObject.quote(template) + (owner == null ? "" : ",\"owner\":" + JSONObject.quote(owner)) + "}");
        }

        /** The owner shares the watch with the user, granting the privileges (track, chat, modify). */
        public void share(String id, String user, JSONObject privileges) {
            call("share", "{\"id\":" + JSONObject.quote(id) + ",\"user\":" + JSONObject.quote(user) + ",\"privileges\":" + privileges + "}");
        }

        /** The watch reports an event (type, time in epoch seconds, and the type's fields). */
        public void addEvent(String id, JSONObject event) {
            call("addEvent", "{\"id\":" + JSONObject.quote(id) + ",\"event\":" + event + "}");
        }

        /** The watch ends its video call. */
        public void hangUp(String id) {
            call("hangUp", id);
        }
    }
}
