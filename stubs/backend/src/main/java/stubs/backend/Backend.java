package stubs.backend;

import fi.iki.elonen.NanoWSD;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Backend stand-in server (stubs/backend): a small working replacement of the app's backend, which can't be had. One
 * port of this machine serves the chat websocket of app.session.SocketManager (path /chat, or /chaos; ?compress=1),
 * the portal REST API of networking/rest (through RestClient), the delivery server's push ack/snooze calls and
 * stand-in sign-in pages (SSO form, GitHub/Apple callbacks). State lives in memory, seeded from seed.json; requests
 * change it and the connected sessions get the notifications (see Store, Conn, Rest).
 *
 * <p>Alone: {@code mvn -q -f stubs/backend/pom.xml compile exec:java [-Dexec.args=PORT]} (no PORT or 0 = a free port);
 * it prints the URLs it listens on.
 *
 * <p>From tests (fresh state from seed.json on every start):
 * <pre>
 *   Backend b = Backend.start(0);                       // 0 = a free port
 *   System.setProperty("stubs.backend", b.restUrl());   // app.settings.ServerConfig then points chat, portal and delivery here
 *   b.restUrl();       // http://127.0.0.1:PORT  portal REST and sign-in pages
 *   b.deliveryUrl();   // http://127.0.0.1:PORT  delivery server (mobile/notification/{token}/ack|snooze)
 *   b.websocketUrl();  // ws://127.0.0.1:PORT/chat  (the app adds /chat itself to the base)
 *   b.outbox("alice"); // what was "sent" to a user: "reset TOKEN", "code 1234 VALUE", "push TOKEN incident NAME", "test TYPE VALUE"
 *   b.stop();
 * </pre>
 * seed.json is read from the class path as stubs/backend/seed.json (the pom puts it there) or else from the file
 * stubs/backend/seed.json under the working directory.
 */
public final class Backend {
    final Store st;
    private final NanoWSD server;

    private Backend(int port, String seed) {
        st = new Store(seed);
        server = new NanoWSD("127.0.0.1", port) {
            @Override
            protected WebSocket openWebSocket(IHTTPSession handshake) { return new Conn(handshake, st); }

            @Override
            protected Response serveHttp(IHTTPSession session) { return new Rest(st).serve(session); }
        };
    }

    public static Backend start(int port) throws IOException {
        String seed;
        try (InputStream in = Backend.class.getClassLoader().getResourceAsStream("stubs/backend/seed.json")) {
            seed = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : Files.readString(Path.of("stubs/backend/seed.json"));
        }
        Backend b = new Backend(port, seed);
        b.server.start(0, true);
        b.st.base = b.restUrl();
        return b;
    }

    public String restUrl() { return "http://127.0.0.1:" + server.getListeningPort(); }

    public String deliveryUrl() { return restUrl(); }

    public String websocketUrl() { return "ws://127.0.0.1:" + server.getListeningPort() + "/chat"; }

    public List<String> outbox(String user) {
        synchronized (st) {
            return new ArrayList<>(st.outbox.getOrDefault(user, List.of()));
        }
    }

    /** The ids of the devices a user registered for push (DEVICE_REGISTER_REQUEST_MESSAGE). */
    public List<String> devices(String user) {
        synchronized (st) {
            List<String> ids = new ArrayList<>();
            for (com.google.gson.JsonObject d : Store.objs(st.users.get(user), "devices")) ids.add(Store.s(d, "id"));
            return ids;
        }
    }

    /** Sets (or, with null, removes) a field of a company, e.g. "warnAppVersion" or "minAppVersion", for a test. */
    public void company(String id, String key, String value) {
        synchronized (st) {
            if (value == null) st.cos.get(id).remove(key);
            else st.cos.get(id).addProperty(key, value);
        }
    }

    /** Turns a feature flag of a company (its ENABLED_FEATURES at the next login) on or off, e.g. "mobileencryptionavailable", for a test. */
    public void feature(String id, String flag, boolean on) {
        synchronized (st) {
            com.google.gson.JsonArray features = st.cos.get(id).getAsJsonArray("features");
            features.remove(new com.google.gson.JsonPrimitive(flag));
            if (on) features.add(flag);
        }
    }

    /** The incidents of a company as the stand-in keeps them (JSON: name, phase, users, policies, snoozed, ...), for a test. */
    public String incidents(String company) {
        synchronized (st) {
            return Store.arr(st.cos.get(company), "incidents").toString();
        }
    }

    public void stop() {
        st.timer.shutdownNow();
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend stand-in listening: REST and delivery " + b.restUrl() + ", websocket " + b.websocketUrl());
        System.out.println("Point the app here with -Dstubs.backend=" + b.restUrl());
        Thread.currentThread().join();
    }
}
