package start;

import com.google.gson.JsonParser;
import com.quabero.androidclient.networking.rest.RestUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Calls of the backend stand-in's REST API (system property stubs.backend), as another device or a monitoring tool makes them. */
public final class Rest {
    private Rest() {
    }

    /** GET of the path (after the stand-in's base URL) with the signed-in user's credentials: the reply body. */
    public static String get(String path) {
        return call("GET", path, null, null);
    }

    /**
     * A call of the path as the seeded user (Basic, password = name + "-pass") or, with no user, with the signed-in
     * user's credentials, with the JSON body if there is one: the reply body (an error reply's too).
     */
    public static String call(String method, String path, String user, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("stubs.backend") + "/" + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", user == null ? RestUtil.INSTANCE.getUserAuthenticationCredentials()
                    : "Basic " + Base64.getEncoder().encodeToString((user + ":" + user + "-pass").getBytes(StandardCharsets.UTF_8)));
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A monitoring tool reports a critical disk alert of the host to acme; the stand-in opens an incident: returns its name. */
    public static String alert(String routingKey, String host) {
        String reply = call("POST", "stub/acme/alert", null, "{\"routing_key\":\"" + routingKey + "\",\"host_name\":\"" + host
                + "\",\"service\":\"disk\",\"state_message\":\"DISK CRITICAL on " + host + "\"}");
        return JsonParser.parseString(reply).getAsJsonObject().get("incident").getAsString();
    }
}
