/*
 * Builds an in-memory model of users and companies from a seed JSON string, then mutates those
 * JsonObjects in place as incidents, acks, reroutes and chats arrive. The constructor gathers each
 * company's seeded alerts, acks, resolves, chats and stakeholder messages as timed events and
 * replays them sorted by time, so sequence numbers follow event time. A policy's on-call user
 * comes from an active take, else from the rotation slot picked by shift arithmetic, which an
 * overlapping override may reassign. Each timeline entry takes the company's next sequence number
 * and goes to each of its connections whose room filter matches the entry's tags.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Backend stand-in (stubs/backend): the in-memory state, loaded fresh from seed.json on every start and changed by the
 * requests, and the JSON shapes of the app's websocket model classes built from it. Callers hold the Store's lock.
 */
final class Store {
    static final long MIN = 60_000L, HOUR = 60 * MIN;
    static final Map<String, String> NOTIFY = Map.of("CHAT", "CHAT_NOTIFY_MESSAGE", "INCIDENT", "INCIDENT_NOTIFY_MESSAGE",
            "ALERT", "ALERT_NOTIFY_MESSAGE", "PAGE", "PAGING_NOTIFY_MESSAGE", "ONCALL", "ONCALL_NOTIFY_MESSAGE",
            "STAKEHOLDER_MESSAGE", "STAKEHOLDER_MESSAGE_NOTIFY_MESSAGE", "SYSTEM_ALERT_SUSPENDED", "SYSTEM_ALERT_SUSPENDED_NOTIFY",
            "SYSTEM_ALERT_RESUMED", "SYSTEM_ALERT_RESUMED_NOTIFY", "THIRD_PARTY_MESSAGE", "THIRD_PARTY_NOTIFY");
    final Map<String, JsonObject> users = new LinkedHashMap<>(), cos = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>(), resets = new HashMap<>(); // token -> username
    final Map<String, JsonObject> pushes = new HashMap<>();                      // push token -> {co, user, incidents}
    final Map<String, List<String>> outbox = new HashMap<>();                    // username -> mails, texts, pushes sent
    final List<Conn> conns = new CopyOnWriteArrayList<>();
    final String version = UUID.randomUUID().toString();
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "backend-stand-in-timer");
        t.setDaemon(true);
        return t;
    });
    String base; // http://host:port of this server
    long ids = 1000;

    Store(String seedJson) {
        JsonObject seed = JsonParser.parseString(seedJson).getAsJsonObject();
        long now = System.currentTimeMillis();
        for (JsonObject u : objs(seed, "users")) {
            addUser(u);
            if (u.has("setToken")) resets.put(s(u, "setToken"), s(u, "username")); // a "set password" link of a user with no password yet
        }
        for (JsonObject c : objs(seed, "companies")) {
            cos.put(s(c, "id"), c);
            c.add("takes", new JsonObject());
            for (JsonObject t : objs(c, "teams")) for (JsonObject p : objs(t, "policies")) p.addProperty("team", s(t, "slug"));
            for (JsonObject ov : objs(c, "overrides")) newOverride(c, ov, (now / HOUR + l(ov, "startInHours")) * HOUR, l(ov, "hours") * HOUR);
            List<Map.Entry<Long, Runnable>> ev = new ArrayList<>();
            for (JsonObject i : objs(c, "incidents")) {
                String name = s(i, "id");
                long start = now - l(i, "agoMin") * MIN;
                c.addProperty("nextId", Math.max(l(c, "nextId"), l(i, "id") + 1));
                i.add("name", el(name));
                i.add("entity", el(s(i, "host") + "/" + s(i, "service")));
                i.add("start", el(start));
                List<JsonObject> alerts = objs(i, "alerts");
                i.add("alerts", new JsonArray());
                i.add("users", el(oncallOf(c, strs(i, "policies"), start)));
                if (i.has("bridge")) i.add("bridge", bridge(c, i.getAsJsonObject("bridge")));
                if (i.has("bridge")) arr(i, "tags").add("featurecustomconferencebridge"); // the app reads this tag as "a bridge is attached"
                if (i.has("servicenow")) arr(i, "tags").add("servicenow-servicenow2"); // the app reads "servicenow-<service>" as "a ticket is linked"
                for (JsonObject a : alerts) ev.add(Map.entry(now - l(a, "agoMin") * MIN, () -> addAlert(c, i, a, now - l(a, "agoMin") * MIN, "SYSTEM")));
                for (JsonObject k : objs(i, "acks")) ev.add(Map.entry(now - l(k, "agoMin") * MIN, () -> ack(c, i, s(k, "user"), false, s(k, "message"), now - l(k, "agoMin") * MIN)));
                JsonObject r = i.getAsJsonObject("resolved");
                if (r != null) ev.add(Map.entry(now - l(r, "agoMin") * MIN, () -> ack(c, i, s(r, "user"), true, "", now - l(r, "agoMin") * MIN)));
            }
            for (JsonObject m : objs(c, "chats")) ev.add(Map.entry(now - l(m, "agoMin") * MIN, () -> chat(c, s(m, "user"),
                    s(m, "text"), m.has("incident") ? "*&tag=incident" + s(m, "incident") : "*", false, now - l(m, "agoMin") * MIN, null, null)));
            for (JsonObject m : objs(c, "stakeholder")) ev.add(Map.entry(now - l(m, "agoMin") * MIN, () -> stakeholder(c, m, now - l(m, "agoMin") * MIN)));
            ev.sort(Map.Entry.comparingByKey());
            ev.forEach(e -> e.getValue().run());
        }
    }

    void addUser(JsonObject u) {
        users.put(s(u, "username"), u);
        u.addProperty("version", 1);
        for (JsonObject m : objs(u, "methods")) m.addProperty("id", ++ids);
        u.add("policies", arr(List.of(o("policyName", "Primary Paging Policy", "policySlug", "primary-paging-policy",
                "policyRank", 0, "policyTimeMask", o("timeMaskType", "primary"),
                "policySteps", List.of(step(5, "push", null), step(5, "email", method(u, "email")))))));
    }

    // ---------------------------------------------------------------- JSON helpers (null values are left out)
    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) j.add((String) kv[i], el(kv[i + 1]));
        return j;
    }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement e) return e;
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        if (v instanceof Iterable<?> it) {
            JsonArray a = new JsonArray();
            for (Object x : it) a.add(el(x));
            return a;
        }
        return new JsonPrimitive(String.valueOf(v));
    }

    static JsonArray arr(Iterable<?> items) { return (JsonArray) el(items); }

    static String s(JsonObject j, String k) {
        JsonElement e = j == null ? null : j.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long l(JsonObject j, String k) {
        JsonElement e = j == null ? null : j.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    static boolean b(JsonObject j, String k) {
        JsonElement e = j == null ? null : j.get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static JsonArray arr(JsonObject j, String k) {
        if (!(j.get(k) instanceof JsonArray)) j.add(k, new JsonArray());
        return j.getAsJsonArray(k);
    }

    static JsonObject obj(JsonObject j, String k) {
        if (!(j.get(k) instanceof JsonObject)) j.add(k, new JsonObject());
        return j.getAsJsonObject(k);
    }

    static List<JsonObject> objs(JsonObject j, String k) {
        List<JsonObject> r = new ArrayList<>();
        if (j != null && j.get(k) instanceof JsonArray a) for (JsonElement e : a) if (e.isJsonObject()) r.add(e.getAsJsonObject());
        return r;
    }

    static List<String> strs(JsonObject j, String k) {
        List<String> r = new ArrayList<>();
        if (j != null && j.get(k) instanceof JsonArray a) for (JsonElement e : a) if (!e.isJsonNull()) r.add(e.getAsString());
        return r;
    }

    static JsonObject find(List<JsonObject> list, String k, Object v) {
        for (JsonObject j : list) if (String.valueOf(v).equalsIgnoreCase(s(j, k))) return j;
        return null;
    }

    static JsonObject state(String tag, Object value) {
        return o("MESSAGE", "STATE_NOTIFY_MESSAGE", "PAYLOAD", o(tag, value));
    }

    static JsonObject step(int delay, String type, Long methodId) {
        return o("nextStepDelay", delay, "notifications", List.of(o("notificationType", type, "contactMethodId", methodId)));
    }

    // ---------------------------------------------------------------- lookups
    static Long method(JsonObject u, String type) {
        JsonObject m = find(objs(u, "methods"), "type", type);
        return m == null ? null : l(m, "id");
    }

    static String role(JsonObject c, String user) { return s(obj(c, "roles"), user); }

    List<JsonObject> companiesOf(String user) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject c : cos.values()) if (role(c, user) != null) r.add(c);
        return r;
    }

    static List<JsonObject> policies(JsonObject c) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject t : objs(c, "teams")) r.addAll(objs(t, "policies"));
        return r;
    }

    static JsonObject policy(JsonObject c, String slug) { return find(policies(c), "slug", slug); }

    static JsonObject team(JsonObject c, String slug) { return find(objs(c, "teams"), "slug", slug); }

    static JsonObject incident(JsonObject c, String name) { return find(objs(c, "incidents"), "name", name); }

    JsonObject bridge(JsonObject c, JsonObject b) {
        JsonObject preset = b.has("url") ? null : find(objs(c, "bridges"), "id", s(b, "id"));
        return preset != null ? o("url", s(preset, "url"), "phone", s(preset, "phone"), "notes", s(preset, "notes"), "id", l(preset, "id")) : b;
    }

    void mail(String to, String text) { outbox.computeIfAbsent(to, k -> new ArrayList<>()).add(text); }

    // ---------------------------------------------------------------- on-call: takes, then overrides, then rotation
    String onCall(JsonObject c, JsonObject p, long t) {
        JsonObject take = obj(c, "takes").getAsJsonObject(s(p, "slug"));
        if (take != null && t >= l(take, "since")) return s(take, "user");
        String u = rotation(p, t);
        if (u == null) return null;
        for (JsonObject ov : objs(c, "overrides")) {
            JsonElement a = obj(ov, "assign").get(s(p, "slug"));
            if (u.equals(s(ov, "user")) && l(ov, "start") <= t && t < l(ov, "end") && a != null && !a.isJsonNull()) return a.getAsString();
        }
        return u;
    }

    static String rotation(JsonObject p, long t) {
        List<String> r = strs(p, "rotation");
        return r.isEmpty() ? null : r.get((int) Math.floorMod(Math.floorDiv(t - rotationStart(), shift(p)), r.size()));
    }

    /** Where the shifts are counted from: 1970-01-01 UTC, or the time (ms) that system property stubs.backend.rotationStart names. */
    static long rotationStart() { return Long.getLong("stubs.backend.rotationStart", 0L); }

    static long shift(JsonObject p) { return Math.max(1, l(p, "shiftHours")) * HOUR; }

    static long shiftStart(JsonObject p, long t) { return rotationStart() + Math.floorDiv(t - rotationStart(), shift(p)) * shift(p); }

    List<String> oncallOf(JsonObject c, List<String> policySlugs, long t) {
        List<String> r = new ArrayList<>();
        for (String sl : policySlugs) {
            JsonObject p = policy(c, sl);
            String u = p == null ? null : onCall(c, p, t);
            if (u != null && !r.contains(u)) r.add(u);
        }
        return r;
    }

    Map<String, String> onCallMap(JsonObject c) {
        Map<String, String> m = new HashMap<>();
        for (JsonObject p : policies(c)) m.put(s(p, "slug"), onCall(c, p, System.currentTimeMillis()));
        return m;
    }

    /** After a change of takes, overrides or rotations: timeline ON/OFF entries and a fresh ONCALL_LIST. */
    void onCallChanged(JsonObject c, Map<String, String> before) {
        long t = System.currentTimeMillis();
        Map<String, String> after = onCallMap(c);
        boolean changed = false;
        for (JsonObject p : policies(c)) {
            String was = before.get(s(p, "slug")), is = after.get(s(p, "slug"));
            if (Objects.equals(was, is)) continue;
            changed = true;
            for (String[] x : new String[][]{{was, "OFF"}, {is, "ON"}})
                if (x[0] != null) append(c, "ONCALL", oncallItem(c, p, x[0], x[1]), t, null, null, List.of("typeoncallnotify", "typesystemmessagenotify"));
        }
        if (changed) broadcast(c, state("ONCALL_LIST", onCallList(c)));
    }

    JsonObject oncallItem(JsonObject c, JsonObject p, String user, String st) {
        return o("GROUP_ID", s(p, "team"), "USER_ID", user, "STATE", st, "TEAM_NAME", s(team(c, s(p, "team")), "name"),
                "POLICY_NAME", s(p, "name"), "POLICY_SLUG", s(p, "slug"), "ROOM_ID", "*");
    }

    JsonArray onCallList(JsonObject c) {
        List<JsonObject> r = new ArrayList<>();
        onCallMap(c).forEach((sl, u) -> { if (u != null) r.add(oncallItem(c, policy(c, sl), u, "ON")); });
        return arr(r);
    }

    void newOverride(JsonObject c, JsonObject ov, long start, long length) {
        ov.addProperty("start", start);
        ov.addProperty("end", start + length);
        JsonObject assign = new JsonObject();
        for (JsonObject p : policies(c)) if (strs(p, "rotation").contains(s(ov, "user"))) assign.add(s(p, "slug"), JsonNull.INSTANCE);
        ov.add("assign", assign);
    }

    // ---------------------------------------------------------------- timeline and notifications
    void broadcast(JsonObject c, JsonObject msg) { for (Conn k : conns) if (k.co == c) k.send(msg); }

    /** Adds a timeline entry and sends it, as its notify message, to each session once per subscribed room it matches. */
    void append(JsonObject c, String kind, JsonObject item, long t, Conn sender, String tx, List<String> tags) {
        long seq = l(c, "seq") + 1;
        c.addProperty("seq", seq);
        item.add("SEQUENCING", o("SEQUENCE", seq, "SERVICE_TIME", t));
        JsonObject e = o("kind", kind, "item", item, "tags", tags);
        arr(c, "timeline").add(e);
        for (Conn k : conns)
            if (k.co == c) for (String room : k.rooms.isEmpty() ? List.of("*") : List.copyOf(k.rooms))
                if (matches(room, e)) k.send(o("MESSAGE", NOTIFY.get(kind), "TRANSACTION_ID", k == sender ? tx : null, "PAYLOAD", o(kind, inRoom(e, room))));
    }

    static JsonObject inRoom(JsonObject e, String room) {
        JsonObject it = e.getAsJsonObject("item").deepCopy();
        it.addProperty("ROOM_ID", room);
        return it;
    }

    /** A room id is a filter such as "*&amp;tag=incident101&amp;tag2=typeincidentnotify": one "tag" and one "tag2" must match. */
    static boolean matches(String room, JsonObject e) {
        List<String> tags = strs(e, "tags"), a = new ArrayList<>(), b = new ArrayList<>();
        for (String part : room.toLowerCase(Locale.ROOT).split("&")) {
            if (part.startsWith("tag=")) a.add(part.substring(4));
            if (part.startsWith("tag2=")) b.add(part.substring(5));
        }
        return (a.isEmpty() || a.stream().anyMatch(tags::contains)) && (b.isEmpty() || b.stream().anyMatch(tags::contains));
    }

    void chat(JsonObject c, String user, String text, String room, boolean onCall, long t, Conn sender, String tx) {
        List<String> own = new ArrayList<>();
        for (String part : room.toLowerCase(Locale.ROOT).split("&")) if (part.startsWith("tag=") && !part.startsWith("tag=type")) own.add(part.substring(4));
        Matcher m = Pattern.compile("#(\\w+)").matcher(text);
        while (m.find()) own.add(m.group(1).toLowerCase(Locale.ROOT));
        List<String> tags = new ArrayList<>(List.of("typechatnotify", "typechathumannotify"));
        tags.addAll(own);
        append(c, "CHAT", o("TEXT", text, "USER_ID", user, "IS_ONCALL", onCall, "IS_ROBOT", false,
                "CHAT_SOURCE", o("CONTEXT", "", "SERVICE", "", "USER", user), "TAGS", own), t, sender, tx, tags);
    }

    void stakeholder(JsonObject c, JsonObject m, long t) {
        append(c, "STAKEHOLDER_MESSAGE", o("TEXT", s(m, "text"), "AUTHOR", s(m, "author"), "TITLE", s(m, "title"),
                "RECIPIENTS", strs(m, "recipients"), "TAGS", List.of("incident" + s(m, "incident")), "INCIDENT_NAME", s(m, "incident")),
                t, null, null, List.of("typestakeholdermessagenotify", "incident" + s(m, "incident")));
    }

    // ---------------------------------------------------------------- incidents
    JsonObject newIncident(JsonObject c, JsonObject i, JsonObject alert, String actor, long t) {
        String name = String.valueOf(l(c, "nextId"));
        c.addProperty("nextId", l(c, "nextId") + 1);
        i.addProperty("id", Long.parseLong(name));
        i.addProperty("name", name);
        if (!i.has("entity")) i.addProperty("entity", s(i, "host") + "/" + s(i, "service"));
        i.addProperty("start", t);
        arr(i, "users");
        for (String u : oncallOf(c, strs(i, "policies"), t)) if (!strs(i, "users").contains(u)) arr(i, "users").add(u);
        arr(c, "incidents").add(i);
        addAlert(c, i, alert, t, actor);
        return i;
    }

    /** The first alert triggers the incident (timeline entry and pages); later ones update it. */
    void addAlert(JsonObject c, JsonObject i, JsonObject a, long t, String actor) {
        JsonArray alerts = arr(i, "alerts");
        a.addProperty("uuid", "alert-" + s(c, "id") + "-" + s(i, "name") + "-" + (alerts.size() + 1));
        a.addProperty("time", t);
        alerts.add(a);
        String type = String.valueOf(s(a, "type")).toLowerCase(Locale.ROOT);
        String sev = type.equals("critical") || type.equals("warning") || type.equals("recovery") ? type : type.equals("ok") ? "recovery" : "info";
        append(c, "ALERT", alertItem(c, i, a), t, null, null, List.of("typealertnotify", "type" + sev + "alertnotify",
                "incident" + s(i, "name"), "routing" + s(i, "routingKey")));
        if (alerts.size() == 1) trigger(c, i, actor, strs(i, "users"), t);
        else entityNotify(c, i);
    }

    void trigger(JsonObject c, JsonObject i, String actor, List<String> paged, long t) {
        i.addProperty("phase", "UNACKED");
        for (String k : List.of("ackedBy", "ackedAt", "ackMsg", "ackUsers")) i.remove(k);
        incidentEntry(c, i, actor, t);
        for (String u : paged) {
            String tok = UUID.randomUUID().toString();
            pushes.put(tok, o("co", s(c, "id"), "user", u, "incidents", List.of(s(i, "name"))));
            mail(u, "push " + tok + " incident " + s(i, "name"));
            List<JsonObject> ms = new ArrayList<>();
            JsonObject usr = users.get(u);
            List<JsonObject> steps = usr == null || objs(usr, "policies").isEmpty() ? List.of() : objs(objs(usr, "policies").get(0), "policySteps");
            for (JsonObject st : steps.isEmpty() ? List.<JsonObject>of() : objs(steps.get(0), "notifications")) {
                JsonObject m = find(objs(usr, "methods"), "id", s(st, "contactMethodId"));
                ms.add(o("TYPE", s(st, "notificationType"), "LABEL", m == null ? "" : s(m, "label"), "DETAIL", m == null ? "" : s(m, "value")));
            }
            append(c, "PAGE", o("ID", "#" + s(i, "name"), "USER_ID", u, "STARTED", t, "ATTEMPT_NUMBER", 1, "CANCELLATION", false,
                    "TAGS", List.of(), "METHODS", ms), t, null, null, List.of("typepagingnotify", "typesystemmessagenotify", "incident" + s(i, "name")));
        }
        entityNotify(c, i);
    }

    void incidentEntry(JsonObject c, JsonObject i, String actor, long t) {
        append(c, "INCIDENT", incidentItem(c, i, actor), t, null, null, List.of("typeincidentnotify", "typesystemmessagenotify",
                "incident" + s(i, "name"), "routing" + s(i, "routingKey")));
    }

    void entityNotify(JsonObject c, JsonObject i) {
        broadcast(c, o("MESSAGE", "ENTITY_STATE_NOTIFY_MESSAGE", "PAYLOAD", o("IS_UPDATE", true, "SYSTEM_ALERT_STATE_LIST", List.of(entity(c, i)))));
    }

    /** Acknowledge or resolve; false when the incident is already in that state. */
    boolean ack(JsonObject c, JsonObject i, String user, boolean resolve, String msg, long t) {
        String phase = s(i, "phase");
        if ("RESOLVED".equals(phase) || !resolve && strs(i, "ackUsers").contains(user)) return false;
        if (resolve) {
            i.addProperty("phase", "RESOLVED");
            i.addProperty("resolvedBy", user);
            i.addProperty("resolvedAt", t);
        } else {
            arr(i, "ackUsers").add(user);
            if (!"ACKED".equals(phase)) {
                i.addProperty("phase", "ACKED");
                i.addProperty("ackedBy", user);
                i.addProperty("ackedAt", t);
                i.addProperty("ackMsg", msg == null ? "" : msg);
            }
        }
        incidentEntry(c, i, user, t);
        entityNotify(c, i);
        return true;
    }

    /** Reroute (or, with add, add responders): pages the users and the on-call of the policies; the incident is triggered again. */
    void reroute(JsonObject c, JsonObject i, List<String> toUsers, List<String> toPolicies, boolean add, String actor, long t) {
        if (!add) {
            i.add("users", new JsonArray());
            i.add("policies", new JsonArray());
        }
        List<String> paged = new ArrayList<>(toUsers);
        for (String u : oncallOf(c, toPolicies, t)) if (!paged.contains(u)) paged.add(u);
        for (String p : toPolicies) if (!strs(i, "policies").contains(p)) arr(i, "policies").add(p);
        for (String u : paged) if (!strs(i, "users").contains(u)) arr(i, "users").add(u);
        trigger(c, i, actor, paged, t);
    }

    // ---------------------------------------------------------------- websocket shapes
    JsonObject entity(JsonObject c, JsonObject i) {
        List<JsonObject> al = objs(i, "alerts");
        JsonObject first = al.isEmpty() ? new JsonObject() : al.get(0), last = al.isEmpty() ? new JsonObject() : al.get(al.size() - 1);
        List<String> teams = new ArrayList<>();
        List<JsonObject> paged = new ArrayList<>();
        for (String sl : strs(i, "policies")) {
            JsonObject p = policy(c, sl);
            if (p == null) continue;
            JsonObject t = team(c, s(p, "team"));
            if (!teams.contains(s(t, "slug"))) teams.add(s(t, "slug"));
            paged.add(o("POLICY", o("NAME", s(p, "name"), "SLUG", sl), "TEAM", o("NAME", s(t, "name"), "SLUG", s(t, "slug")),
                    "REQUIRES_ACK", b(i, "multi"), "IS_DISPLAYABLE", true));
        }
        boolean recovered = "RECOVERY".equalsIgnoreCase(s(last, "type"));
        return o("ENTITY_ID", s(i, "entity"), "HOST", s(i, "host"), "SERVICE", s(i, "service"), "LAST_UUID", s(last, "uuid"),
                "FIRST_ALERT_UUID", s(first, "uuid"), "CURRENT_ALERT_PHASE", s(i, "phase"), "ACK_MSG", s(i, "ackMsg"), "ACK_USER", Objects.requireNonNullElse(s(i, "ackedBy"), ""),
                "CURRENT_STATE", s(last, "type"), "STATE_START_TIME", l(last, "time"), "ALERT_COUNT", al.size(), "LAST_TIMESTAMP", l(last, "time"),
                "INFO_URL", "", "NOTIFICATIONTYPE", recovered ? "RECOVERY" : "PROBLEM", "VO_ALERT_TYPE", s(last, "type"),
                "INCIDENT_NAME", s(i, "name"), "INCIDENT_TIMESTAMP", l(i, "start"), "ANNOTATION_COUNT", annotations(i).size(),
                "ACK_TIMESTAMP", l(i, "ackedAt"), "RESOLVED_AT", l(i, "resolvedAt"), "MONITOR_TYPE", s(i, "monitor"), "MONITOR_NAME", s(i, "monitor"),
                "TEAMS_PAGED", teams, "USERS_PAGED", strs(i, "users"), "SNOOZED_UNTIL", l(i, "snoozed"),
                "ACK_DATA", o("ACKS_EXPECTED", b(i, "multi") ? Math.max(1, l(i, "expected")) : 1, "ACKS_RECEIVED", strs(i, "ackUsers").size(), "ACK_USERS", strs(i, "ackUsers")),
                "IS_MULTI_RESPONDER", b(i, "multi"), "IS_MUTED", muted(c, i), "POLICIES_PAGED", paged, "TAGS", strs(i, "tags"));
    }

    JsonObject incidentItem(JsonObject c, JsonObject i, String actor) {
        JsonObject e = entity(c, i);
        List<JsonObject> al = objs(i, "alerts");
        for (Object[] kv : new Object[][]{{"USER", actor}, {"ENTITY_SLUG", s(i, "entity")}, {"ENTITY_TYPE", s(i, "service") == null ? "HOST" : "SERVICE"},
                {"CURRENT_PHASE", s(i, "phase")}, {"LATEST_ALERT_UUID", s(e, "LAST_UUID")}, {"INCIDENT_ID", s(i, "name")},
                {"ENTITY_DISPLAY_NAME", s(i, "display")}, {"ROUTING_KEY", s(i, "routingKey")}, {"ALERT_COUNT", al.size()}})
            if (kv[1] != null) e.add((String) kv[0], el(kv[1]));
        return e;
    }

    /** All fields of an alert as strings, as the alert detail maps show them. */
    static JsonObject alertFields(JsonObject c, JsonObject i, JsonObject a) {
        JsonObject f = o("entity_id", s(i, "entity"), "entity_display_name", s(i, "display"), "host_name", s(i, "host"),
                "service", s(i, "service"), "monitoring_tool", s(i, "monitor"), "routing_key", s(i, "routingKey"), "message_type", s(a, "type"),
                "state_message", s(a, "message"), "state_start_time", String.valueOf(l(a, "time") / 1000), "incident_id", s(i, "name"),
                "vo_uuid", s(a, "uuid"), "vo_organization_id", s(c, "id"));
        if (a.get("fields") instanceof JsonObject x) x.entrySet().forEach(en -> f.addProperty(en.getKey(), en.getValue().getAsString()));
        return f;
    }

    static List<String> annotations(JsonObject i) {
        List<String> r = new ArrayList<>();
        for (JsonObject a : objs(i, "alerts")) if (a.get("fields") instanceof JsonObject x) for (String k : x.keySet()) if (k.startsWith("vo_annotate.")) r.add(k);
        return r;
    }

    JsonObject alertItem(JsonObject c, JsonObject i, JsonObject a) {
        JsonObject f = alertFields(c, i, a);
        String host = s(i, "host"), type = s(a, "type");
        for (Object[] kv : new Object[][]{{"VO_UUID", s(a, "uuid")}, {"VO_ALERT_TYPE", type}, {"VO_DISPLAY_ALERT_TYPE", type},
                {"NOTIFICATIONTYPE", "RECOVERY".equalsIgnoreCase(type) ? "RECOVERY" : "PROBLEM"}, {"SERVICEDISPLAYNAME", s(i, "service")},
                {"VO_ALERT_RCV_TIME", String.valueOf(l(a, "time") / 1000)}, {"VO_ORGANIZATION_ID", s(c, "id")}, {"VO_INCIDENT_NAME", s(i, "name")},
                {"VO_ENTITY_SLUG", s(i, "entity")}, {"VO_TAGS", String.join(",", strs(i, "tags"))}, {"MONITOR_TYPE", s(i, "monitor")},
                {"SERVICEOUTPUT", s(a, "message")}, {"HOSTDISPLAYNAME", host}, {"HOSTSTATE", "RECOVERY".equalsIgnoreCase(type) ? "UP" : "DOWN"},
                {"HOSTOUTPUT", s(a, "message")}, {"TIMESTAMP", l(a, "time")}, {"ENTITY_ID", s(i, "entity")}, {"ENTITY_DISPLAY_NAME", s(i, "display")},
                {"ROUTING_KEY", s(i, "routingKey")}, {"ANNOTATIONS", annotations(o("alerts", List.of(a)))},
                {"EXTENDED_DISPLAY", List.of(List.of("Host", "HOSTDISPLAYNAME", "str"), List.of("Message", "SERVICEOUTPUT", "str"), List.of("Received", "VO_ALERT_RCV_TIME", "tse"))}})
            if (kv[1] != null) f.add((String) kv[0], el(kv[1]));
        return f;
    }

    static boolean muted(JsonObject c, JsonObject i) {
        for (JsonObject m : objs(c, "maintenance")) if (strs(m, "names").isEmpty() || strs(m, "names").contains(s(i, "routingKey"))) return true;
        return false;
    }

    JsonObject incidentState(JsonObject c) {
        List<JsonObject> trig = new ArrayList<>(), acked = new ArrayList<>(), res = new ArrayList<>();
        List<JsonObject> all = objs(c, "incidents");
        all.sort(Comparator.comparingLong(i -> -l(i, "start")));
        for (JsonObject i : all) {
            JsonObject e = entity(c, i);
            switch (String.valueOf(s(i, "phase"))) {
                case "UNACKED" -> trig.add(e);
                case "ACKED" -> acked.add(e);
                default -> { e.addProperty("NAME", s(i, "name")); e.addProperty("TS", l(i, "start")); res.add(e); }
            }
        }
        return o("TRIGGERED_INCIDENTS", trig, "ACKNOWLEDGED_INCIDENTS", acked, "RESOLVED_INCIDENT_NAMES", res);
    }

    JsonObject mmState(JsonObject c) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject m : objs(c, "maintenance")) r.add(mmInstance(m));
        return o("COMPANY_ID", s(c, "id"), "ACTIVE_INSTANCES", r);
    }

    static JsonObject mmInstance(JsonObject m) {
        return o("INSTANCE_ID", s(m, "id"), "IS_GLOBAL", strs(m, "names").isEmpty(), "STARTED_AT", l(m, "startedAt"), "STARTED_BY", s(m, "startedBy"),
                "PURPOSE", s(m, "purpose"), "TARGETS", List.of(o("TYPE", "RoutingKeys", "NAMES", strs(m, "names"))));
    }

    JsonArray roles(JsonObject c, String user) {
        List<JsonObject> r = new ArrayList<>(List.of(o("name", role(c, user))));
        for (JsonObject t : objs(c, "teams")) if (strs(t, "admins").contains(user)) r.add(o("name", "team_admin", "teamSlug", s(t, "slug")));
        return arr(r);
    }

    boolean engaged(String user) {
        for (Conn k : conns) if (k.user != null && user.equals(s(k.user, "username"))) return true;
        return false;
    }

    JsonObject userJson(JsonObject c, JsonObject u) {
        List<JsonObject> phones = new ArrayList<>(), mails = new ArrayList<>();
        for (JsonObject m : objs(u, "methods")) {
            if ("phone".equals(s(m, "type"))) phones.add(o("LABEL", s(m, "label"), "VALUE", s(m, "value")));
            if ("email".equals(s(m, "type"))) mails.add(o("LABEL", s(m, "label"), "VALUE", s(m, "value")));
        }
        List<String> devices = new ArrayList<>();
        for (JsonObject d : objs(u, "devices")) devices.add(s(d, "label"));
        String n = s(u, "username");
        return o("USER_ID", n, "FIRST_NAME", s(u, "firstName"), "LAST_NAME", s(u, "lastName"), "VERSION", l(u, "version"),
                "ENGAGEMENT", engaged(n) ? 1 : 0, "STATUS", "active", "PHONE_LIST", phones, "EMAIL_LIST", mails,
                "USER_ROLES", roles(c, n), "CONNECTED_DEVICES", devices);
    }

    JsonArray userVersions(JsonObject c) {
        List<JsonObject> r = new ArrayList<>();
        for (String n : obj(c, "roles").keySet()) r.add(o("USER_ID", n, "VERSION", l(users.get(n), "version")));
        return arr(r);
    }

    JsonArray userStatus(JsonObject c) {
        List<JsonObject> r = new ArrayList<>();
        for (String n : obj(c, "roles").keySet()) r.add(o("USER_ID", n, "ENGAGEMENT", engaged(n) ? 1 : 0, "STATUS", engaged(n) ? "online" : "offline"));
        return arr(r);
    }

    JsonArray groups(JsonObject c) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject t : objs(c, "teams"))
            r.add(o("GROUP_ID", s(t, "slug"), "NAME", s(t, "name"), "USER_ID_LIST", strs(t, "members"), "VERSION", l(t, "version") + 1, "IS_DEFAULT", b(t, "isDefault")));
        return arr(r);
    }

    /** A user's data changed: its version goes up and the companies' sessions get USER_VERSION_LIST (the app then asks for it). */
    void userChanged(JsonObject u) {
        u.addProperty("version", l(u, "version") + 1);
        for (JsonObject c : companiesOf(s(u, "username"))) broadcast(c, state("USER_VERSION_LIST", userVersions(c)));
    }

    void teamsChanged(JsonObject c, JsonObject t) {
        t.addProperty("version", l(t, "version") + 1);
        broadcast(c, state("GROUP_LIST", groups(c)));
    }
}
