/*
 * Serves one websocket session: each incoming frame, gunzipped when binary, is parsed as JSON from
 * its first brace and handled by its MESSAGE type while holding the Store's lock, and every
 * outgoing message goes through send, which gzips it when the session asked for compression. The
 * chaos query settings act on the matching message type: requests from the app can be dropped or
 * delayed on the way in, and messages to the app (or state notifications whose payload carries
 * that key) on the way out, with delays run on the store's timer. Before login only PING and the
 * two login requests are answered. A login that passes the version check sets user and co, which
 * later requests read, then sends the initial state messages and broadcasts the company's user
 * status.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocketFrame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import static stubs.backend.Store.*;

/**
 * Backend stand-in (stubs/backend): one websocket session of the app's SocketManager. Path "/chat", or "/chaos" with
 * method=drop|delay Incoming|Outgoing Message, messageType and delay (the app's chaos test settings); "compress=1"
 * makes replies gzip binary frames. Answers every request type the app sends (app/session/RequestType.java).
 */
final class Conn extends NanoWSD.WebSocket {
    final Store st;
    final boolean gzip;
    final String chaos, chaosType;
    final long delay;
    final Set<String> rooms = new LinkedHashSet<>(); // timeline rooms (filters) this session asked for
    volatile JsonObject user, co;

    Conn(IHTTPSession h, Store st) {
        super(h);
        this.st = st;
        Map<String, List<String>> q = h.getParameters();
        gzip = "1".equals(first(q, "compress"));
        chaos = h.getUri().endsWith("/chaos") ? first(q, "method") : null;
        chaosType = first(q, "messageType");
        delay = Long.parseLong(Objects.requireNonNullElse(first(q, "delay"), "0"));
    }

    static String first(Map<String, List<String>> q, String k) {
        List<String> v = q.get(k);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    @Override
    protected void onOpen() {
        st.conns.add(this);
        send(o("MESSAGE", "MASTER_DATA_VERSION", "VERSION", st.version, "MOBILE_MAJOR_VERSION", 6, "MOBILE_MINOR_VERSION", 0));
    }

    @Override
    protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean byRemote) {
        st.conns.remove(this);
        synchronized (st) {
            if (co != null) st.broadcast(co, state("USER_STATUS_LIST", st.userStatus(co)));
        }
    }

    @Override
    protected void onMessage(WebSocketFrame f) {
        try {
            String text = f.getOpCode() == WebSocketFrame.OpCode.Binary
                    ? new String(new GZIPInputStream(new ByteArrayInputStream(f.getBinaryPayload())).readAllBytes(), StandardCharsets.UTF_8)
                    : f.getTextPayload();
            JsonObject m = JsonParser.parseString(text.substring(text.indexOf('{'))).getAsJsonObject();
            String type = String.valueOf(s(m, "MESSAGE"));
            boolean hit = type.equals(chaosType);
            if (hit && "dropOutgoingMessage".equals(chaos)) return;
            Runnable r = () -> {
                synchronized (st) {
                    try {
                        handle(m, type);
                    } catch (RuntimeException e) {
                        error(type + ": " + e);
                    }
                }
            };
            if (hit && "delayOutgoingMessage".equals(chaos)) st.timer.schedule(r, delay, TimeUnit.MILLISECONDS);
            else r.run();
        } catch (IOException | RuntimeException e) {
            error("Unreadable message: " + e);
        }
    }

    @Override
    protected void onPong(WebSocketFrame pong) {
    }

    @Override
    protected void onException(IOException e) {
    }

    /** Sends one message; compressed if asked for, and dropped or delayed by the chaos settings. */
    void send(JsonObject m) {
        JsonObject pl = m.get("PAYLOAD") instanceof JsonObject p ? p : null;
        boolean hit = chaosType != null && (chaosType.equals(s(m, "MESSAGE")) || pl != null && pl.has(chaosType) && "STATE_NOTIFY_MESSAGE".equals(s(m, "MESSAGE")));
        if (hit && "dropIncomingMessage".equals(chaos)) return;
        String text = m.toString();
        Runnable r = () -> {
            try {
                if (gzip) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    try (GZIPOutputStream z = new GZIPOutputStream(b)) {
                        z.write(text.getBytes(StandardCharsets.UTF_8));
                    }
                    send(b.toByteArray());
                } else send(text);
            } catch (IOException ignored) {
                // the session is gone
            }
        };
        if (hit && "delayIncomingMessage".equals(chaos)) st.timer.schedule(r, delay, TimeUnit.MILLISECONDS);
        else r.run();
    }

    void reply(String tx, String type, JsonObject payload) { send(o("MESSAGE", type, "TRANSACTION_ID", tx, "PAYLOAD", payload)); }

    void error(String description) { send(o("MESSAGE", "ERROR_MESSAGE", "DESCRIPTION", description)); }

    void handle(JsonObject m, String type) {
        JsonObject p = m.get("PAYLOAD") instanceof JsonObject x ? x : new JsonObject();
        String tx = s(m, "TRANSACTION_ID"), me = s(user, "username");
        long now = System.currentTimeMillis();
        if (type.equals("PING")) {
            send(o("MESSAGE", "PONG", "TRANSACTION_ID", tx));
            return;
        }
        if (type.equals("LOGIN_REQUEST_MESSAGE")) {
            JsonObject u = st.users.get(String.valueOf(s(p, "USER_ID")).trim().toLowerCase(Locale.ROOT));
            if (u == null || !Objects.equals(s(u, "password"), s(p, "PASSWORD")))
                reply(tx, "LOGIN_REPLY_MESSAGE", o("STATUS", "500", "DESCRIPTION", "Authentication failed"));
            else login(tx, "LOGIN_REPLY_MESSAGE", u, s(p, "COMPANY_ID"), null, s(p, "APP_VERSION"));
            return;
        }
        if (type.equals("TOKEN_LOGIN_REQUEST_MESSAGE")) {
            String name = st.tokens.get(s(p, "AUTH_TOKEN")), org = s(p, "COMPANY_ID");
            if (name == null) reply(tx, "TOKEN_LOGIN_REPLY_MESSAGE", o("STATUS", "401", "DESCRIPTION", "Token expired",
                    "REDIR_URL", st.base + "/auth/mobilesso" + (org == null || org.isEmpty() ? "" : "/" + org)));
            else login(tx, "TOKEN_LOGIN_REPLY_MESSAGE", st.users.get(name), org, s(p, "AUTH_TOKEN"), s(p, "APP_VERSION"));
            return;
        }
        if (user == null) {
            error("Not logged in: " + type);
            return;
        }
        switch (type) {
            case "USER_LIST_REQUEST_MESSAGE" -> {
                List<String> ids = p.get("USER_IDS") instanceof JsonArray ? strs(p, "USER_IDS") : null;
                JsonObject t = team(co, s(p, "GROUP_ID"));
                List<JsonObject> list = new ArrayList<>();
                for (String n : obj(co, "roles").keySet())
                    if ((ids == null || ids.contains(n)) && (t == null || strs(t, "members").contains(n))) list.add(st.userJson(co, st.users.get(n)));
                reply(tx, "USER_LIST_REPLY_MESSAGE", o("USER_LIST", list, "GROUP_ID", s(p, "GROUP_ID"), "STATUS", "200", "DESCRIPTION", "OK"));
            }
            case "GROUP_LIST_REQUEST_MESSAGE" -> reply(tx, "GROUP_LIST_REPLY_MESSAGE", o("STATUS", "200", "GROUP_LIST", st.groups(co)));
            case "COMPANY_LIST_REQUEST_MESSAGE" -> reply(tx, "COMPANY_LIST_REPLY_MESSAGE", o("STATUS", "200", "COMPANY_LIST", companyList(me)));
            case "TIMELINE_LIST_REQUEST_MESSAGE" -> timeline(tx, p);
            case "UNSUBSCRIBE_ACTION_MESSAGE" -> rooms.remove(s(p, "ROOM_ID"));
            case "CHAT_ACTION_MESSAGE" -> {
                JsonObject c = obj(p, "CHAT");
                st.chat(co, me, String.valueOf(s(c, "TEXT")), Objects.requireNonNullElse(s(c, "ROOM_ID"), "*"), b(c, "IS_ONCALL"), now, this, tx);
            }
            case "ACK_INCIDENTS_MESSAGE" -> {
                for (String n : strs(p, "INCIDENT_NAMES")) {
                    JsonObject i = incident(co, n);
                    // already in that state: this session still gets the state, which is the answer it waits for
                    if (i != null && !st.ack(co, i, me, b(p, "RESOLVE"), s(p, "ACK_MSG"), now))
                        send(o("MESSAGE", "ENTITY_STATE_NOTIFY_MESSAGE", "PAYLOAD", o("IS_UPDATE", true, "SYSTEM_ALERT_STATE_LIST", List.of(st.entity(co, i)))));
                }
            }
            case "SNOOZE_REQUEST_MESSAGE" -> {
                List<String> done = new ArrayList<>();
                JsonObject errors = new JsonObject();
                long until = l(p, "SNOOZE_UNTIL");
                for (String n : strs(p, "INCIDENT_NAMES")) {
                    JsonObject i = incident(co, n);
                    if (i == null) errors.addProperty(n, "Incident not found");
                    else if ("RESOLVED".equals(s(i, "phase"))) errors.addProperty(n, "Incident is resolved");
                    else {
                        i.addProperty("snoozed", until > now ? until : 0);
                        done.add(n);
                        st.entityNotify(co, i);
                    }
                }
                reply(tx, "SNOOZE_INCIDENT_REPLY_MESSAGE", o("SNOOZED_INCIDENTS", done, "SNOOZE_ERRORS", errors));
            }
            case "ROUTE_INCIDENT_REQUEST_MESSAGE", "ESCALATE_INCIDENT_REQUEST_MESSAGE" -> {
                boolean route = type.startsWith("ROUTE");
                List<String> us = new ArrayList<>(), ps = new ArrayList<>();
                for (JsonObject t : objs(p, "TARGETS")) ("EscalationPolicy".equalsIgnoreCase(s(t, "TYPE")) ? ps : us).add(s(t, "SLUG"));
                for (String slug : strs(p, "TO_TEAM")) for (JsonObject pol : objs(team(co, slug), "policies")) ps.add(s(pol, "slug"));
                int done = 0;
                for (String n : strs(p, "INCIDENT_NAME")) {
                    JsonObject i = incident(co, n);
                    if (i == null || "RESOLVED".equals(s(i, "phase"))) continue;
                    done++;
                    if (route) st.reroute(co, i, us, ps, b(p, "ADD_TARGETS"), me, now);
                    else { // escalate: the later steps of the paged policies are paged too
                        List<String> next = new ArrayList<>();
                        for (String sl : strs(i, "policies")) next.addAll(strs(policy(co, sl), "escalate"));
                        st.reroute(co, i, next, strs(i, "policies"), true, me, now);
                    }
                }
                reply(tx, route ? "ROUTE_INCIDENT_REPLY_MESSAGE" : "ESCALATE_INCIDENT_REPLY_MESSAGE",
                        o("STATUS", done > 0 ? "200" : "404", "DESCRIPTION", done + " incident(s) " + (route ? "rerouted" : "escalated")));
            }
            case "INCIDENT_REQUEST" -> {
                List<JsonObject> list = new ArrayList<>();
                for (String n : strs(p, "INCIDENT_NAMES")) if (incident(co, n) != null) list.add(st.entity(co, incident(co, n)));
                reply(tx, "INCIDENT_REPLY", o("STATUS", "200", "DESCRIPTION", "OK", "INCIDENTS", list));
            }
            case "INCIDENT_DETAIL_REQUEST_MESSAGE" -> {
                JsonObject i = incident(co, s(p, "INCIDENT_ID"));
                if (i == null) reply(tx, "INCIDENT_DETAIL_REPLY_MESSAGE", o("INCIDENT_ID", l(p, "INCIDENT_ID"), "STATUS", "404", "DESCRIPTION", "No such incident"));
                else reply(tx, "INCIDENT_DETAIL_REPLY_MESSAGE", o("INCIDENT_ID", l(i, "id"), "STATUS", "200", "DESCRIPTION", "OK",
                        "INCIDENT_DETAILS", alertFields(co, i, objs(i, "alerts").get(0)), "VO_INCIDENT_DETAILS", vo(i, null)));
            }
            case "ALERT_DETAIL_REQUEST_MESSAGE" -> {
                String uuid = s(p, "VO_UUID");
                for (JsonObject i : objs(co, "incidents"))
                    for (JsonObject a : objs(i, "alerts"))
                        if (a.get("uuid").getAsString().equalsIgnoreCase(uuid)) {
                            reply(tx, "ALERT_DETAIL_REPLY_MESSAGE", o("VO_UUID", uuid, "STATUS", "200", "DESCRIPTION", "OK",
                                    "ALERT_DETAILS", alertFields(co, i, a), "VO_ALERT_DETAILS", vo(i, a)));
                            return;
                        }
                reply(tx, "ALERT_DETAIL_REPLY_MESSAGE", o("VO_UUID", uuid, "STATUS", "404", "DESCRIPTION", "No such alert"));
            }
            case "TAKE_ONCALL_REQUEST_MESSAGE" -> {
                JsonObject pol = policy(co, s(p, "TAKE_FROM_POLICY"));
                String taker = Objects.requireNonNullElse(s(p, "TAKE_USER"), me);
                if (pol == null || role(co, taker) == null) {
                    reply(tx, "TAKE_ONCALL_REPLY_MESSAGE", o("STATUS", "404", "DESCRIPTION", pol == null ? "Unknown policy" : "Unknown user"));
                    return;
                }
                Map<String, String> before = st.onCallMap(co);
                if (b(p, "IS_CLEAR")) obj(co, "takes").remove(s(pol, "slug"));
                else obj(co, "takes").add(s(pol, "slug"), o("user", taker, "from", String.valueOf(s(p, "TAKE_FROM_USER")).matches("null|")
                        ? before.get(s(pol, "slug")) : s(p, "TAKE_FROM_USER"), "since", now, "by", me));
                reply(tx, "TAKE_ONCALL_REPLY_MESSAGE", o("STATUS", "200", "DESCRIPTION", "OK"));
                st.onCallChanged(co, before);
            }
            case "DEVICE_REGISTER_REQUEST_MESSAGE" -> {
                List<JsonObject> keep = new ArrayList<>();
                for (JsonObject d : objs(user, "devices"))
                    if (!Objects.equals(s(d, "id"), s(p, "DEVICE_ID")) && !Objects.equals(s(d, "id"), s(p, "OLD_DEVICE_ID"))) keep.add(d);
                keep.add(o("id", s(p, "DEVICE_ID"), "type", s(p, "DEVICE_TYPE"), "label", s(p, "DEVICE_LABEL"), "appVersion", s(p, "APP_VERSION")));
                user.add("devices", arr(keep));
                reply(tx, "DEVICE_REGISTER_REPLY_MESSAGE", o("STATUS", "200", "DESCRIPTION", "Device registered"));
                st.userChanged(user);
            }
            case "DEVICE_UNREGISTER_REQUEST_MESSAGE" -> {
                List<JsonObject> keep = new ArrayList<>();
                for (JsonObject d : objs(user, "devices")) if (!Objects.equals(s(d, "id"), s(p, "DEVICE_ID"))) keep.add(d);
                boolean found = keep.size() < objs(user, "devices").size();
                user.add("devices", arr(keep));
                reply(tx, "DEVICE_UNREGISTER_REPLY_MESSAGE", o("STATUS", found ? "200" : "404", "DESCRIPTION", found ? "OK" : "Unknown device"));
                if (found) st.userChanged(user);
            }
            default -> error("Unsupported message type: " + type);
        }
    }

    /** Login reply (3xx = choose a company, 303 = SSO only, 200 = logged in) and, once in, the state the app waits for. */
    void login(String tx, String replyType, JsonObject u, String org, String token, String appVersion) {
        String name = s(u, "username"), key = token == null ? "MOBILE_TOKEN" : "SESSION_TOKEN";
        List<JsonObject> mine = st.companiesOf(name);
        JsonObject c = org == null || org.isEmpty() || org.equalsIgnoreCase("login") ? (mine.size() == 1 ? mine.get(0) : null) : st.cos.get(org);
        if (token == null) st.tokens.put(token = UUID.randomUUID().toString(), name);
        if (c == null || role(c, name) == null) {
            reply(tx, replyType, o("STATUS", "300", "DESCRIPTION", "Select a company", "AUTH_OPTIONS", o("COMPANY_LIST", companyList(name)), key, token, "USER_ID", name));
            return;
        }
        if (key.equals("MOBILE_TOKEN") && b(c, "sso")) {
            reply(tx, replyType, o("STATUS", "303", "DESCRIPTION", "This company signs in with SSO"));
            return;
        }
        JsonObject check = older(appVersion, s(c, "minAppVersion")) ? o("STATE", "MIN_VERSION_VIOLATION", "MESSAGE", "Please update the app to " + s(c, "minAppVersion") + " or later")
                : older(appVersion, s(c, "warnAppVersion")) ? o("STATE", "VERSION_ISSUE_WARN", "MESSAGE", "Please update the app soon") : null;
        reply(tx, replyType, o("STATUS", "200", "DESCRIPTION", "OK", "COMPANY_ID", s(c, "id"), "USER_ID", name, key, token, "ACCOUNT_TYPE", "USER",
                "AUTH_OPTIONS", o("COMPANY_LIST", companyList(name)), "ROLES", st.roles(c, name), "ENABLED_FEATURES", strs(c, "features"), "MOBILE_VALIDATION", check));
        if (check != null && "MIN_VERSION_VIOLATION".equals(s(check, "STATE"))) return;
        user = u;
        co = c;
        long seq = l(c, "seq");
        for (Object[] tag : new Object[][]{{"ACCOUNT_STATE", o("FEATURE_LIST", strs(c, "features"))}, {"GROUP_LIST", st.groups(c)},
                {"ONCALL_LIST", st.onCallList(c)}, {"USER_VERSION_LIST", st.userVersions(c)},
                {"CHAT_CHECKPOINT_LIST", List.of(o("ROOM_ID", "*", "NUMBER_MISSED", 0, "LATEST_SEQUENCE", seq))},
                {"SYSTEM_INCIDENT_STATE", st.incidentState(c)}, {"MAINTENANCE_MODE_STATE", st.mmState(c)}})
            send(state((String) tag[0], tag[1]));
        st.broadcast(c, state("USER_STATUS_LIST", st.userStatus(c)));
    }

    /** True when version a is older than b (dotted numbers); false when either is missing or not a version. */
    static boolean older(String a, String b) {
        if (a == null || b == null || !a.matches("\\d+(\\.\\d+)*.*") || !b.matches("\\d+(\\.\\d+)*")) return false;
        String[] x = a.replaceAll("[^0-9.].*", "").split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d < 0;
        }
        return false;
    }

    List<JsonObject> companyList(String name) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject c : st.companiesOf(name)) r.add(o("COMPANY_ID", s(c, "id"), "NAME", s(c, "name"), "VERSION", 0));
        return r;
    }

    JsonObject vo(JsonObject i, JsonObject a) {
        return o("entity_id", s(i, "entity"), "entity_display_name", s(i, "display"), "host_name", s(i, "host"), "monitoring_tool", s(i, "monitor"),
                "routing_key", s(i, "routingKey"), a == null ? "current_phase" : "message_type", a == null ? s(i, "phase") : s(a, "type"));
    }

    /** SELECT_FROM_END: the last MAGNITUDE entries after LIMIT_SEQUENCE; SELECT_BY_SEQUENCE_RANGE: the last MAGNITUDE in [LIMIT, REF]. */
    void timeline(String tx, JsonObject p) {
        String room = Objects.requireNonNullElse(s(p, "ROOM_ID"), "*");
        rooms.add(room);
        JsonObject range = p.get("SELECT_BY_SEQUENCE_RANGE") instanceof JsonObject r ? r : null, end = obj(p, "SELECT_FROM_END");
        long lo = range != null ? l(range, "LIMIT_SEQUENCE") : l(end, "LIMIT_SEQUENCE") + 1, hi = range != null ? l(range, "REF_SEQUENCE") : Long.MAX_VALUE;
        int mag = (int) (range != null ? l(range, "MAGNITUDE") : l(end, "MAGNITUDE"));
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject e : objs(co, "timeline")) {
            long seq = l(e.getAsJsonObject("item").getAsJsonObject("SEQUENCING"), "SEQUENCE");
            if (seq >= lo && seq <= hi && matches(room, e)) hits.add(o(s(e, "kind"), inRoom(e, room)));
        }
        if (mag > 0 && hits.size() > mag) hits = hits.subList(hits.size() - mag, hits.size());
        reply(tx, "TIMELINE_LIST_REPLY_MESSAGE", o("ROOM_ID", room, "STATUS", "200", "DESCRIPTION", "OK", "TIMELINE_LIST", hits));
    }
}
