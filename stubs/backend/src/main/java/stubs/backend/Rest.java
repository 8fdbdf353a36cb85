package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;

import static stubs.backend.Store.*;

/**
 * Backend stand-in (stubs/backend): the REST endpoints the app calls (networking/rest/*Service.kt: the portal API and
 * the delivery server's push ack/snooze), the sign-in stand-ins (SSO form, GitHub and Apple callbacks, password reset,
 * activation) and POST /stub/{org}/alert|stakeholder|thirdparty, which inject what monitoring tools, stakeholder
 * senders and third-party feeds would send. Errors answer {"error": ...} with the HTTP status.
 */
final class Rest {
    static final class Http extends RuntimeException {
        final int code;

        Http(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Store st;
    private String verb, me, raw;
    private String[] seg, a = new String[4];
    private Map<String, List<String>> q;
    private JsonObject body;
    private final long now = System.currentTimeMillis();

    Rest(Store st) { this.st = st; }

    Response serve(IHTTPSession s) {
        try {
            verb = s.getMethod().name();
            q = s.getParameters();
            seg = s.getUri().replaceAll("^/+|/+$", "").split("/");
            int length = Integer.parseInt(s.getHeaders().getOrDefault("content-length", "0"));
            raw = new String(s.getInputStream().readNBytes(length), StandardCharsets.UTF_8);
            body = raw.trim().startsWith("{") ? JsonParser.parseString(raw).getAsJsonObject() : new JsonObject();
            synchronized (st) {
                Object r = seg[0].equals("mobile") ? delivery() : seg[0].equals("auth") ? signIn() : seg[0].equals("stub") ? stub()
                        : api(s.getHeaders().getOrDefault("authorization", ""));
                return r instanceof Response res ? res : json(200, el(r));
            }
        } catch (Http e) {
            return json(e.code, o("result", "error", "error", e.getMessage()));
        } catch (IOException | RuntimeException e) {
            return json(500, o("result", "error", "error", String.valueOf(e)));
        }
    }

    static Response json(int code, JsonElement b) {
        return NanoHTTPD.newFixedLengthResponse(Response.Status.lookup(code), "application/json", b.toString());
    }

    static Response html(int code, String text) {
        return NanoHTTPD.newFixedLengthResponse(Response.Status.lookup(code), "text/html", "<html><body>" + text + "</body></html>");
    }

    static Response redirect(String url) {
        Response r = html(302, "<a href=\"" + url + "\">continue</a>");
        r.addHeader("Location", url);
        return r;
    }

    /** Matches verb and path; "*" segments are captured into a[]. */
    private boolean at(String v, String pattern) {
        String[] ps = pattern.split("/"), got = new String[4];
        if (!v.equals(verb) || ps.length != seg.length) return false;
        for (int i = 0, k = 0; i < ps.length; i++) {
            if (ps[i].equals("*")) got[k++] = seg[i];
            else if (!ps[i].equals(seg[i])) return false;
        }
        a = got;
        return true;
    }

    private String first(String k) {
        List<String> v = q.get(k);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private String token(String user) {
        String t = UUID.randomUUID().toString();
        st.tokens.put(t, user);
        return t;
    }

    private String password() {
        String p = s(body, "password");
        if (p == null || p.length() < 6 || !p.equals(s(body, "password_confirm")))
            throw new Http(400, "The passwords must match and have at least 6 characters");
        return p;
    }

    // ---------------------------------------------------------------- delivery server: push notification actions
    private Object delivery() {
        boolean ack = at("GET", "mobile/notification/*/ack");
        if (!ack && !at("POST", "mobile/notification/*/snooze")) throw new Http(404, "Not found");
        JsonObject push = st.pushes.get(a[0]);
        if (push == null) throw new Http(404, "Unknown notification");
        JsonObject c = st.cos.get(s(push, "co")), bridge = null, errors = new JsonObject();
        List<Long> snoozed = new ArrayList<>();
        int count = 0;
        for (String name : strs(push, "incidents")) {
            JsonObject i = incident(c, name);
            if (ack) {
                if (st.ack(c, i, s(push, "user"), false, "Acked from a notification", now)) count++;
                if (bridge == null && i.get("bridge") instanceof JsonObject x) bridge = x;
            } else if ("RESOLVED".equals(s(i, "phase"))) errors.addProperty(name, "Incident is resolved");
            else {
                i.addProperty("snoozed", l(body, "snoozeUntil"));
                st.entityNotify(c, i);
                snoozed.add(l(i, "id"));
            }
        }
        return ack ? o("ack_count", count, "conferencebridge", bridge) : o("SNOOZE_ERRORS", errors, "SNOOZE_INCIDENTS", snoozed);
    }

    // ---------------------------------------------------------------- sign-in stand-ins
    private Object signIn() {
        if (at("POST", "auth/reset")) {
            for (JsonObject u : st.users.values())
                if (find(objs(u, "methods"), "value", s(body, "email")) != null) {
                    String t = UUID.randomUUID().toString();
                    st.resets.put(t, s(u, "username"));
                    st.mail(s(u, "username"), "reset " + t);
                }
            return o("result", "success", "message", "If the address is known, a reset link was sent to it");
        }
        if (at("POST", "auth/reset/*") || at("POST", "auth/set/*")) {
            String name = st.resets.get(a[0]);
            if (name == null) throw new Http(404, "This link is invalid or has expired");
            st.users.get(name).addProperty("password", password());
            st.resets.remove(a[0]);
            List<JsonObject> cs = st.companiesOf(name);
            return o("result", "success", "msg", "Password set", "username", name, "orgslug", cs.isEmpty() ? null : s(cs.get(0), "id"));
        }
        if (at("POST", "auth/activate/*")) {
            JsonObject c = null, invite = null;
            for (JsonObject x : st.cos.values()) if (find(objs(x, "invites"), "token", a[0]) != null) invite = find(objs(c = x, "invites"), "token", a[0]);
            if (invite == null) throw new Http(404, "This invitation is invalid or has been used");
            String name = String.valueOf(s(body, "username")).trim().toLowerCase(Locale.ROOT), pw = password();
            if (st.users.containsKey(name) || !name.matches("[a-z0-9._-]+")) throw new Http(409, "This username is not available");
            JsonObject u = o("username", name, "password", pw, "firstName", s(body, "firstName"), "lastName", s(body, "lastName"),
                    "methods", List.of(o("type", "email", "label", "Work", "value", s(invite, "email"), "verified", "verified")));
            st.addUser(u);
            obj(c, "roles").addProperty(name, "user");
            arr(c, "invites").remove(invite);
            for (JsonObject t : objs(c, "teams")) if (b(t, "isDefault")) arr(t, "members").add(name);
            for (JsonObject t : objs(c, "teams")) if (b(t, "isDefault")) st.teamsChanged(c, t);
            st.userChanged(u);
            return o("result", "success", "msg", "Account created", "username", name);
        }
        // SSO: a sign-in form for the seeded users; success redirects to the app's deep link scheme://sso/{org}/{token}
        if (seg.length >= 2 && seg.length <= 3 && seg[1].endsWith("mobilesso")) {
            if (verb.equals("GET")) return html(200, "<form method=post>User <input name=username> Password <input name=password type=password>"
                    + " <button>Sign in</button></form>");
            Map<String, String> f = new HashMap<>();
            for (String kv : raw.split("&")) if (kv.contains("=")) f.put(kv.split("=", 2)[0], URLDecoder.decode(kv.split("=", 2)[1], StandardCharsets.UTF_8));
            JsonObject u = st.users.get(String.valueOf(f.get("username")).trim().toLowerCase(Locale.ROOT));
            if (u == null || !Objects.equals(s(u, "password"), f.get("password"))) return html(401, "Sign-in failed");
            List<JsonObject> cs = st.companiesOf(s(u, "username"));
            String org = seg.length == 3 ? seg[2] : cs.isEmpty() ? "login" : s(cs.get(0), "id");
            return redirect(seg[1].replace("mobilesso", "quabero") + "://sso/" + org + "/" + token(s(u, "username")));
        }
        // GitHub (?code=) and Apple (?id_token=) callbacks: the value names the linked account of a seeded user
        if (at("GET", "auth/external/signin/*/*")) {
            String id = first(a[0].equals("apple") ? "id_token" : "code");
            for (JsonObject u : st.users.values())
                for (JsonObject ln : objs(u, "linked"))
                    if (a[0].equals(s(ln, "serviceSlug")) && Objects.equals(id, s(ln, "linkedUsername")))
                        return redirect(a[1].replace("mobilesso", "quabero") + "://sso/login/" + a[0] + "/" + token(s(u, "username")));
            return html(404, "No account is linked to " + id);
        }
        throw new Http(404, "Not found");
    }

    // ---------------------------------------------------------------- what monitoring tools, stakeholder senders and feeds send
    private Object stub() {
        JsonObject c = st.cos.get(seg.length > 1 ? seg[1] : "");
        if (c == null) throw new Http(404, "Unknown organization");
        if (at("POST", "stub/*/alert")) {
            String type = Objects.requireNonNullElse(s(body, "message_type"), "CRITICAL").toUpperCase(Locale.ROOT);
            String host = Objects.requireNonNullElse(s(body, "host_name"), ""), service = Objects.requireNonNullElse(s(body, "service"), "");
            String entity = Objects.requireNonNullElse(s(body, "entity_id"), host + "/" + service);
            JsonObject fields = new JsonObject();
            body.entrySet().forEach(e -> { if (e.getValue().isJsonPrimitive()) fields.add(e.getKey(), e.getValue()); });
            JsonObject alert = o("type", type, "message", s(body, "state_message"), "fields", fields);
            for (JsonObject i : objs(c, "incidents"))
                if (!"RESOLVED".equals(s(i, "phase")) && entity.equals(s(i, "entity"))) {
                    st.addAlert(c, i, alert, now, "SYSTEM");
                    if (type.equals("RECOVERY")) st.ack(c, i, "SYSTEM", true, "", now);
                    return o("incident", s(i, "name"));
                }
            if (type.equals("RECOVERY")) return o("result", "no open incident");
            String key = Objects.requireNonNullElse(s(body, "routing_key"), ".+");
            JsonObject route = Objects.requireNonNullElse(find(objs(c, "routes"), "routeKey", key), find(objs(c, "routes"), "routeKey", ".+"));
            JsonObject i = o("routingKey", key, "host", host, "service", service, "entity", entity, "display", Objects.requireNonNullElse(s(body,
                    "entity_display_name"), entity), "monitor", Objects.requireNonNullElse(s(body, "monitoring_tool"), "REST"), "policies", strs(route, "policies"));
            st.newIncident(c, i, alert, "SYSTEM", now);
            return o("incident", s(i, "name"));
        }
        if (at("POST", "stub/*/stakeholder")) {
            if (incident(c, s(body, "incident")) == null) throw new Http(404, "Unknown incident");
            st.stakeholder(c, body, now);
            return o("result", "sent");
        }
        if (at("POST", "stub/*/thirdparty")) {
            boolean page = "STATUS_PAGE_IO_PROVIDER".equalsIgnoreCase(s(body, "PROVIDER"));
            st.append(c, "THIRD_PARTY_MESSAGE", body.deepCopy(), now, null, null,
                    List.of("typethirdpartymessagenotify", page ? "statuspagemessagenotify" : "typedevtimelinemessage"));
            return o("result", "sent");
        }
        throw new Http(404, "Not found");
    }

    // ---------------------------------------------------------------- portal API (Authorization: "Opentoken <token>" or Basic)
    private Object api(String authorization) {
        if (authorization.startsWith("Opentoken ")) me = st.tokens.get(authorization.substring(10).trim());
        else if (authorization.startsWith("Basic ")) {
            String[] up = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            if (up.length == 2 && st.users.containsKey(up[0]) && up[1].equals(s(st.users.get(up[0]), "password"))) me = up[0];
        }
        if (me == null) throw new Http(401, "Unauthorized");
        JsonObject self = st.users.get(me);
        JsonObject c = seg.length > 3 && seg[2].equals("org") ? org(seg[3]) : null;
        if (at("GET", "api/*/config.json")) return o("context", o("roles", st.roles(org(a[0]), me)));
        if (at("PUT", "api/v1/profile")) {
            for (String[] k : new String[][]{{"first", "firstName"}, {"last", "lastName"}}) if (s(body, k[0]) != null) self.addProperty(k[1], s(body, k[0]));
            st.userChanged(self);
            return o("first", s(self, "firstName"), "last", s(self, "lastName"));
        }
        if (at("GET", "api/v2/user/*/*/next_on_call")) return nextOnCall(org(a[1]), member(org(a[1]), a[0]));
        if (at("GET", "api/v2/user/*/*/team_next_on_call")) return teamNextOnCall(org(a[1]), member(org(a[1]), a[0]));
        if (at("GET", "api/v2/user/*/*/schedule")) return schedule(org(a[1]), member(org(a[1]), a[0]));
        if (c == null) throw new Http(404, "Not found");
        // users and teams
        if (at("GET", "api/v2/org/*/users/*")) return voUser(c, member(c, a[1]));
        if (at("PUT", "api/v1/org/*/users/*/roles/*")) {
            if (!"admin".equals(role(c, me))) throw new Http(403, "Only admins can change roles");
            if (!List.of("admin", "alert_admin", "user", "stakeholder").contains(a[2])) throw new Http(400, "Unknown role " + a[2]);
            obj(c, "roles").addProperty(member(c, a[1]), a[2]);
            st.userChanged(st.users.get(a[1]));
            return voUser(c, a[1]);
        }
        if (at("GET", "api/v1/org/*/profile/linked")) {
            List<JsonObject> r = new ArrayList<>();
            for (String[] sv : new String[][]{{"github", "GitHub"}, {"apple", "Apple"}}) {
                JsonObject ln = find(objs(self, "linked"), "serviceSlug", sv[0]);
                r.add(o("serviceSlug", sv[0], "serviceName", sv[1], "linkedUsername", ln == null ? "" : s(ln, "linkedUsername")));
            }
            return o("linkableServices", r);
        }
        if (at("DELETE", "api/v1/org/*/profile/linked/*/*")) {
            for (JsonObject ln : objs(self, "linked"))
                if (a[1].equals(s(ln, "serviceSlug")) && a[2].equals(s(ln, "linkedUsername"))) {
                    arr(self, "linked").remove(ln);
                    return o("result", "success");
                }
            throw new Http(404, "No such linked account");
        }
        if (at("GET", "api/v1/org/*/teams")) {
            List<JsonObject> r = new ArrayList<>();
            for (JsonObject t : objs(c, "teams")) r.add(o("name", s(t, "name"), "slug", s(t, "slug"), "version", l(t, "version") + 1));
            return r;
        }
        if (at("GET", "api/v2/org/*/teams")) {
            List<JsonObject> r = new ArrayList<>();
            for (JsonObject t : objs(c, "teams")) {
                List<JsonObject> ps = new ArrayList<>();
                for (JsonObject p : objs(t, "policies")) ps.add(o("slug", s(p, "slug"), "name", s(p, "name")));
                r.add(o("slug", s(t, "slug"), "name", s(t, "name"), "isDefaultTeam", b(t, "isDefault"), "_policies", ps));
            }
            return r;
        }
        if (at("GET", "api/v1/org/*/teams/*/policies")) {
            List<JsonObject> r = new ArrayList<>();
            for (JsonObject p : objs(teamOf(c, a[1]), "policies")) {
                List<JsonObject> steps = new ArrayList<>(List.of(o("timeout", 0, "entries", List.of(o("kind", "rotation_group", "rotationGroup",
                        o("group_id", s(p, "slug") + "-rotation", "org_slug", s(c, "id"), "team_slug", s(p, "team"), "label", s(p, "name") + " rotation"))))));
                List<JsonObject> later = new ArrayList<>();
                for (String u : strs(p, "escalate")) later.add(o("kind", "user", "user", o("username", u, "firstName", s(st.users.get(u), "firstName"), "lastName", s(st.users.get(u), "lastName"))));
                if (!later.isEmpty()) steps.add(o("timeout", l(p, "escalateAfter"), "entries", later));
                r.add(o("policy", o("slug", s(p, "slug"), "name", s(p, "name")), "groups", steps));
            }
            return r;
        }
        if (at("GET", "api/v1/org/*/teams/*/oncall")) return teamResources(c, teamOf(c, a[1]), window()[0], window()[1]);
        if (at("PUT", "api/v1/org/*/teams/*/admins") || at("DELETE", "api/v1/org/*/teams/*/admins/*")) {
            JsonObject t = teamAdmin(c, a[1]);
            List<String> ok = new ArrayList<>(), failed = new ArrayList<>();
            for (String u : verb.equals("PUT") ? strs(body, "usernames") : List.of(a[2])) {
                if (verb.equals("PUT") ? !strs(t, "members").contains(u) : !arr(t, "admins").remove(new JsonPrimitive(u))) {
                    failed.add(u);
                    continue;
                }
                if (verb.equals("PUT") && !strs(t, "admins").contains(u)) arr(t, "admins").add(u);
                ok.add(u);
                st.userChanged(st.users.get(u));
            }
            st.teamsChanged(c, t);
            if (verb.equals("DELETE") && ok.isEmpty()) throw new Http(404, a[2] + " is not an admin of " + a[1]);
            return verb.equals("PUT") ? o("succeeded", ok, "failed", failed) : o("result", "success");
        }
        if (at("PUT", "api/v1/org/*/teams/*/members")) {
            JsonObject t = teamAdmin(c, a[1]);
            List<String> added = new ArrayList<>(), not = new ArrayList<>();
            for (String u : strs(body, "usernames")) (role(c, u) != null && !strs(t, "members").contains(u) ? added : not).add(u);
            added.forEach(arr(t, "members")::add);
            st.teamsChanged(c, t);
            return o("added", added, "notAdded", not);
        }
        if (at("DELETE", "api/v1/org/*/teams/*/members/*")) {
            JsonObject t = teamAdmin(c, a[1]);
            String gone = a[2], repl = s(body, "replacement");
            repl = repl == null || repl.isEmpty() ? null : member(c, repl);
            if (!strs(t, "members").contains(gone)) throw new Http(404, gone + " is not a member of " + a[1]);
            for (JsonObject p : objs(t, "policies"))
                if (repl == null && strs(p, "rotation").equals(List.of(gone))) throw new Http(400, "A replacement is needed for " + s(p, "name"));
            Map<String, String> before = st.onCallMap(c);
            for (JsonObject p : objs(t, "policies")) {
                JsonArray r = arr(p, "rotation");
                for (int k = 0; k < r.size(); k++) if (r.get(k).getAsString().equals(gone)) {
                    if (repl != null) r.set(k, new JsonPrimitive(repl));
                    else r.remove(k--);
                }
            }
            arr(t, "members").remove(new JsonPrimitive(gone));
            arr(t, "admins").remove(new JsonPrimitive(gone));
            if (repl != null && !strs(t, "members").contains(repl)) arr(t, "members").add(repl);
            st.teamsChanged(c, t);
            st.onCallChanged(c, before);
            return o("result", "success");
        }
        if (at("GET", "api/v2/org/*/routes")) {
            List<JsonObject> r = new ArrayList<>();
            for (JsonObject k : objs(c, "routes")) {
                List<JsonObject> ts = new ArrayList<>();
                for (String sl : strs(k, "policies")) {
                    JsonObject p = policy(c, sl), t = team(c, s(p, "team"));
                    ts.add(o("teamName", s(t, "name"), "teamSlug", s(t, "slug"), "policyName", s(p, "name"), "policySlug", sl));
                }
                r.add(o("id", l(k, "id"), "routeKey", s(k, "routeKey"), "targets", ts));
            }
            return r;
        }
        // contact methods and personal paging policies of /profile/{username}
        if (seg.length >= 7 && seg[4].equals("profile") && seg[6].equals("methods")) return methods(c, self(c, seg[5]));
        if (seg.length >= 7 && seg[4].equals("profile") && seg[6].equals("paging-policies")) return pagingPolicies(self(c, seg[5]));
        // overrides
        if (at("GET", "api/v2/org/*/overrides")) {
            List<JsonObject> r = new ArrayList<>();
            for (JsonObject ov : objs(c, "overrides")) if (l(ov, "end") > now) r.add(overlay(c, ov));
            r.sort(Comparator.comparingLong(x -> l(x, "start")));
            return o("overrides", r);
        }
        if (at("POST", "api/v2/org/*/overrides")) {
            long start = time(s(body, "start")), end = time(s(body, "end"));
            if (end <= start) throw new Http(400, "The end must be after the start");
            JsonObject ov = o("id", ++st.ids, "user", member(c, s(body, "username")), "timezone", s(body, "timezone"));
            Map<String, String> before = st.onCallMap(c);
            st.newOverride(c, ov, start, end - start);
            arr(c, "overrides").add(ov);
            st.onCallChanged(c, before);
            return overlay(c, ov);
        }
        if (at("PUT", "api/v2/org/*/overrides/*") || at("DELETE", "api/v1/org/*/overrides/*")) {
            JsonObject ov = find(objs(c, "overrides"), "id", a[1]);
            if (ov == null) throw new Http(404, "No such override");
            Map<String, String> before = st.onCallMap(c);
            if (verb.equals("DELETE")) arr(c, "overrides").remove(ov);
            else {
                String pol = s(body, "policySlug"), u = s(body, "username");
                if (!obj(ov, "assign").has(pol)) throw new Http(400, "The override has no assignment for " + pol);
                obj(ov, "assign").add(pol, u == null ? JsonNull.INSTANCE : new JsonPrimitive(member(c, u)));
            }
            st.onCallChanged(c, before);
            return verb.equals("DELETE") ? "Override deleted" : overlay(c, ov);
        }
        // incidents
        if (at("GET", "api/v1/org/*/incidents/push")) {
            List<JsonObject> r = new ArrayList<>();
            for (String n : q.getOrDefault("incidentId", List.of())) if (incident(c, n) != null) r.add(pushDetail(c, incident(c, n)));
            return o("incidents", r);
        }
        if (at("GET", "api/v1/org/*/incidents/push/*/details")) {
            JsonObject i = inc(c, a[1]), f = alertFields(c, i, objs(i, "alerts").get(0));
            return o("INCIDENT_ID", l(i, "id"), "INCIDENT_DETAILS", o("detector", s(i, "monitor"), "inputs", s(f, "state_message"),
                    "vo_annotate.u.Alert Details in SignalFx", s(f, "vo_annotate.u.Alert Details in SignalFx")));
        }
        if (at("POST", "api/v1/org/*/incidents")) return manualIncident(c);
        if (at("GET", "api/v1/org/*/ds/similar-incidents/*") || at("GET", "api/v1/org/*/ds/correlated-incidents/*")) {
            JsonObject i = inc(c, a[1]);
            boolean similar = seg[5].startsWith("similar");
            List<JsonObject> r = new ArrayList<>();
            for (JsonObject x : objs(c, "incidents")) {
                if (x == i) continue;
                double score = Objects.equals(s(x, "entity"), s(i, "entity")) ? 1.0 : Objects.equals(s(x, "host"), s(i, "host")) ? 0.6
                        : Objects.equals(s(x, "routingKey"), s(i, "routingKey")) ? 0.3 : 0;
                if (similar && score > 0) r.add(o("incident", info(c, x), "score", score));
                if (!similar && Math.abs(l(x, "start") - l(i, "start")) <= 30 * MIN) r.add(o("incident", info(c, x)));
            }
            r.sort(Comparator.comparingDouble(x -> x.has("score") ? -x.get("score").getAsDouble() : 0));
            return similar ? o("similarIncidents", r) : o("correlatedIncidents", r, "totalIncidents", r.size());
        }
        if (at("GET", "api-reporting/v1/org/*/suggestedResponders")) {
            Map<String, List<JsonObject>> by = new LinkedHashMap<>();
            for (JsonObject x : objs(c, "incidents"))
                if (Objects.equals(s(x, "entity"), first("entity_id")) || Objects.equals(s(x, "host"), first("host_name"))) {
                    Set<String> who = new LinkedHashSet<>(strs(x, "ackUsers"));
                    if (s(x, "resolvedBy") != null) who.add(s(x, "resolvedBy"));
                    for (String u : who) if (role(c, u) != null) by.computeIfAbsent(u, k -> new ArrayList<>())
                            .add(o("incident_id", l(x, "id"), "entity_id", s(x, "entity"), "entity_disp_name", s(x, "display")));
                }
            List<JsonObject> r = new ArrayList<>();
            by.forEach((u, list) -> r.add(o("user_id", new ArrayList<>(st.users.keySet()).indexOf(u) + 1, "username", u, "first_name",
                    s(st.users.get(u), "firstName"), "last_name", s(st.users.get(u), "lastName"),
                    "reason", "Responded to " + list.size() + " similar incident(s)", "similar_incidents", list)));
            return r;
        }
        if (at("GET", "api/v1/org/*/incidents/*/conference-bridge")) {
            if (!(inc(c, a[1]).get("bridge") instanceof JsonObject x)) throw new Http(404, "No conference bridge");
            return x;
        }
        if (at("PUT", "api/v1/org/*/incidents/*/conference-bridge")) {
            JsonObject i = inc(c, a[1]);
            JsonObject br = body.has("url") || body.has("phone") ? o("url", s(body, "url"), "phone", s(body, "phone"), "notes", s(body, "notes")) : st.bridge(c, body);
            if (!br.has("url") && !br.has("phone")) throw new Http(404, "No such conference bridge");
            i.add("bridge", br);
            if (!strs(i, "tags").contains("featurecustomconferencebridge")) arr(i, "tags").add("featurecustomconferencebridge");
            st.entityNotify(c, i);
            return br;
        }
        if (at("GET", "api/v1/org/*/conferencebridges")) return objs(c, "bridges");
        if (at("GET", "api/v1/org/*/incidents/integration-details/servicenow2/*")) {
            if (!(inc(c, a[1]).get("servicenow") instanceof JsonObject x)) throw new Http(404, "No ServiceNow ticket");
            return x;
        }
        // maintenance mode
        if (at("GET", "api/v1/org/*/maintenancemode")) return maintenance(c);
        if (at("POST", "api/v1/org/*/maintenancemode/start") || at("PUT", "api/v1/org/*/maintenancemode/*/end")) {
            if (!List.of("admin", "alert_admin").contains(role(c, me))) throw new Http(403, "Only admins can change maintenance mode");
            boolean start = verb.equals("POST");
            JsonObject m = start ? o("id", UUID.randomUUID().toString(), "names", strs(body, "names"), "purpose", s(body, "purpose"), "startedAt", now,
                    "startedBy", me) : find(objs(c, "maintenance"), "id", a[1]);
            if (m == null) throw new Http(404, "No such maintenance mode");
            if (start && objs(c, "maintenance").size() >= 500) throw new Http(400, "At most 500 maintenance modes");
            if (start) arr(c, "maintenance").add(m);
            else arr(c, "maintenance").remove(m);
            st.broadcast(c, state("MAINTENANCE_MODE_STATE", st.mmState(c)));
            st.append(c, start ? "SYSTEM_ALERT_SUSPENDED" : "SYSTEM_ALERT_RESUMED", o("COMPANY_ID", s(c, "id"), "COMPANY_SUSPENDED", start,
                    "COMPANY_RESUMED", !start, start ? "SUSPENDED_BY" : "RESUMED_BY", me, "SUSPENDED_AT", l(m, "startedAt"), "COMPANY_SUSPENDED_UNTIL", 0,
                    "SUSPENDED_TEAM_LIST", List.of(), "RESUMED_TEAM_LIST", List.of(), "MAINTENANCE_MODE_INSTANCE", mmInstance(m)),
                    now, null, null, List.of("typemaintenancemodenotify", "typesystemmessagenotify"));
            return maintenance(c);
        }
        throw new Http(404, "Not found");
    }

    // ---------------------------------------------------------------- access
    private JsonObject org(String id) {
        JsonObject c = st.cos.get(id);
        if (c == null || role(c, me) == null) throw new Http(403, "Not a member of " + id);
        return c;
    }

    private static String member(JsonObject c, String user) {
        if (user == null || role(c, user) == null) throw new Http(404, "Unknown user " + user);
        return user;
    }

    private JsonObject self(JsonObject c, String user) {
        if (!me.equals(member(c, user)) && !"admin".equals(role(c, me))) throw new Http(403, "Only the user or an admin may do this");
        return st.users.get(user);
    }

    private static JsonObject teamOf(JsonObject c, String slug) {
        JsonObject t = team(c, slug);
        if (t == null) throw new Http(404, "Unknown team " + slug);
        return t;
    }

    private JsonObject teamAdmin(JsonObject c, String slug) {
        JsonObject t = teamOf(c, slug);
        if (!"admin".equals(role(c, me)) && !strs(t, "admins").contains(me)) throw new Http(403, "Only admins of the team may do this");
        return t;
    }

    private static JsonObject inc(JsonObject c, String name) {
        JsonObject i = incident(c, name);
        if (i == null) throw new Http(404, "Unknown incident " + name);
        return i;
    }

    // ---------------------------------------------------------------- contact methods, paging policies
    private Object methods(JsonObject c, JsonObject u) {
        String base = "api/v1/org/*/profile/*/methods";
        JsonObject m = seg.length > 8 ? find(objs(u, "methods"), "id", seg[8]) : null;
        if (seg.length > 8 && m == null) throw new Http(404, "No such contact method");
        if (at("GET", base)) return methodList(u);
        if (at("POST", base)) {
            String value = s(body, "value");
            if (value == null || value.isBlank()) throw new Http(400, "A value is needed");
            JsonObject n = o("type", value.contains("@") ? "email" : "phone", "label", s(body, "label"), "value", value, "verified", "pending", "id", ++st.ids);
            arr(u, "methods").add(n);
            st.userChanged(u);
            return n;
        }
        if (at("POST", base + "/*/*")) {
            st.mail(s(u, "username"), "test " + s(m, "type") + " " + s(m, "value"));
            return o("result", "sent");
        }
        if (at("DELETE", base + "/*/*")) {
            arr(u, "methods").remove(m);
            for (JsonObject p : objs(u, "policies"))
                for (JsonObject step : objs(p, "policySteps")) {
                    JsonArray ns = arr(step, "notifications");
                    for (int k = 0; k < ns.size(); k++) if (s(m, "id").equals(s(ns.get(k).getAsJsonObject(), "contactMethodId"))) ns.remove(k--);
                }
            st.userChanged(u);
            return methodList(u);
        }
        if (at("POST", base + "/*/*/verified")) {
            String code = String.format("%04d", new Random().nextInt(10_000)), attempt = UUID.randomUUID().toString();
            m.addProperty("code", code);
            m.addProperty("attempt", attempt);
            m.addProperty("tries", 0);
            st.mail(s(u, "username"), "code " + code + " " + s(m, "value"));
            return o("attempt_id", attempt);
        }
        if (at("PUT", base + "/*/*/verified")) {
            boolean ok = s(m, "code") != null && s(m, "code").equals(s(body, "code")) && Objects.equals(s(m, "attempt"), s(body, "attempt_id"));
            m.addProperty("tries", l(m, "tries") + 1);
            String status = ok ? "verified" : l(m, "tries") >= 3 ? "invalid" : "unverified";
            if (!status.equals("unverified")) {
                m.addProperty("verified", status);
                m.remove("code");
            }
            st.userChanged(u);
            return o("status", status);
        }
        throw new Http(404, "Not found");
    }

    private static List<JsonObject> methodList(JsonObject u) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject m : objs(u, "methods")) r.add(o("type", s(m, "type"), "label", s(m, "label"), "value", s(m, "value"), "id", l(m, "id"), "verified", s(m, "verified")));
        return r;
    }

    private Object pagingPolicies(JsonObject u) {
        String base = "api/v2/org/*/profile/*/paging-policies";
        List<JsonObject> ps = objs(u, "policies");
        JsonObject p = seg.length > 7 ? find(ps, "policySlug", seg[7]) : null;
        if (at("POST", base + "/reorder")) {
            for (JsonObject r : objs(body, "policyOrder")) if (find(ps, "policySlug", s(r, "policySlug")) != null)
                find(ps, "policySlug", s(r, "policySlug")).addProperty("policyRank", l(r, "rank"));
        } else if (at("POST", base)) {
            String name = Objects.requireNonNullElse(s(body, "policyName"), "Custom policy"), slug = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
            while (find(ps, "policySlug", slug) != null) slug += "-2";
            JsonObject n = body.deepCopy();
            n.addProperty("policySlug", slug);
            n.addProperty("policyName", name);
            n.addProperty("policyRank", ps.size());
            arr(u, "policies").add(n);
        } else if (seg.length > 7 && p == null) throw new Http(404, "No such paging policy");
        else if (at("GET", base + "/*")) return p;
        else if (at("PUT", base + "/*")) {
            for (String k : List.of("policyName", "policySteps", "policyTimeMask")) if (body.has(k)) p.add(k, body.get(k));
            return p;
        } else if (at("DELETE", base + "/*")) {
            if ("primary-paging-policy".equals(s(p, "policySlug"))) throw new Http(400, "The primary paging policy cannot be deleted");
            arr(u, "policies").remove(p);
        } else if (!at("GET", base)) throw new Http(404, "Not found");
        List<JsonObject> r = objs(u, "policies");
        r.sort(Comparator.comparingLong(x -> l(x, "policyRank")));
        u.add("policies", arr(r));
        return r;
    }

    // ---------------------------------------------------------------- schedules
    private long[] window() {
        long day = 24 * HOUR, from = now / day * day + day * Long.parseLong(Objects.requireNonNullElse(first("days_skip"), "0"));
        return new long[]{from, from + day * Math.max(1, Long.parseLong(Objects.requireNonNullElse(first("days_forward"), "14")))};
    }

    /** The next time after t at which the policy's on-call may change: a shift handover or an override edge. */
    private long next(JsonObject c, JsonObject p, long t) {
        long n = shiftStart(p, t) + shift(p);
        for (JsonObject ov : objs(c, "overrides"))
            if (obj(ov, "assign").has(s(p, "slug"))) for (long x : new long[]{l(ov, "start"), l(ov, "end")}) if (x > t && x < n) n = x;
        return n;
    }

    private long until(JsonObject c, JsonObject p, long t) {
        String u = st.onCall(c, p, t);
        for (int k = 0; k < 400; k++) if (!Objects.equals(u, st.onCall(c, p, t = next(c, p, t)))) return t;
        return 0;
    }

    private JsonObject userRef(String n) {
        JsonObject u = st.users.get(n);
        return o("username", n, "firstName", s(u, "firstName"), "lastName", s(u, "lastName"), "firstname", s(u, "firstName"), "lastname", s(u, "lastName"));
    }

    private JsonObject named(JsonObject x) { return o("name", s(x, "name"), "slug", s(x, "slug")); }

    private List<JsonObject> takes(JsonObject c, List<String> teams, String user) {
        List<JsonObject> r = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : obj(c, "takes").entrySet()) {
            JsonObject tk = e.getValue().getAsJsonObject(), p = policy(c, e.getKey());
            if (user != null && !user.equals(s(tk, "user")) && !user.equals(s(tk, "from")) || teams != null && !teams.contains(s(p, "team"))) continue;
            r.add(o("end_time", 0, "sortId", l(tk, "since"), "name", s(team(c, s(p, "team")), "name"), "slug", s(p, "team"), "policySlug", e.getKey(),
                    "policyName", s(p, "name"), "original_user", s(tk, "from"), "override_user", s(tk, "user")));
        }
        return r;
    }

    private JsonObject nextOnCall(JsonObject c, String user) {
        List<JsonObject> on = new ArrayList<>(), off = new ArrayList<>();
        for (JsonObject p : policies(c)) {
            JsonObject take = obj(c, "takes").getAsJsonObject(s(p, "slug"));
            if (!strs(p, "rotation").contains(user) && !user.equals(s(take, "user"))) continue;
            long t = now, when = 0;
            if (user.equals(st.onCall(c, p, now))) when = until(c, p, now);
            else for (int k = 0; k < 400 && when == 0; k++) if (user.equals(st.onCall(c, p, t = next(c, p, t)))) when = t;
            if (when > 0) (user.equals(st.onCall(c, p, now)) ? off : on).add(o("when", when, "name", s(team(c, s(p, "team")), "name"),
                    "slug", s(p, "team"), "policySlug", s(p, "slug"), "policyName", s(p, "name")));
        }
        return o("current_takes", takes(c, null, user), "next_on_call", on, "next_off_call", off);
    }

    private JsonObject shiftJson(JsonObject p, String user, long change, long until) {
        return o("change", change, "until", until, "username", user, "first_name", s(st.users.get(user), "firstName"),
                "last_name", s(st.users.get(user), "lastName"), "escalation_policy", named(p));
    }

    private JsonObject teamNextOnCall(JsonObject c, String user) {
        List<JsonObject> teams = new ArrayList<>();
        List<String> slugs = new ArrayList<>();
        for (JsonObject t : objs(c, "teams")) {
            if (!strs(t, "members").contains(user)) continue;
            slugs.add(s(t, "slug"));
            List<JsonObject> shifts = new ArrayList<>();
            for (JsonObject p : objs(t, "policies")) {
                String cur = st.onCall(c, p, now);
                long u1 = until(c, p, now), u2 = u1 > 0 ? until(c, p, u1) : 0;
                shifts.add(o("current_on_call_shifts", cur == null ? List.of() : List.of(shiftJson(p, cur, 0, u1)),
                        "next_on_call_shifts", u1 == 0 ? List.of() : List.of(shiftJson(p, st.onCall(c, p, u1), u1, u2))));
            }
            teams.add(o("teamName", s(t, "name"), "teamSlug", s(t, "slug"), "shifts", shifts));
        }
        return o("current_takes", takes(c, slugs, null), "team_shifts", teams);
    }

    private List<JsonObject> teamResources(JsonObject c, JsonObject t, long from, long to) {
        List<JsonObject> r = new ArrayList<>();
        int k = 0;
        for (JsonObject p : objs(t, "policies")) {
            JsonObject pol = o("id", ++k, "name", s(p, "name"), "slug", s(p, "slug"));
            List<JsonObject> rolls = new ArrayList<>();
            for (long x = from; x < to && rolls.size() < 200; x = next(c, p, x))
                rolls.add(o("change", x, "until", next(c, p, x), "oncall", st.onCall(c, p, x), "policy", pol, "policyName", s(p, "name")));
            String cur = st.onCall(c, p, now), rot = st.rotation(p, now);
            r.add(o("policy", pol, "policyType", "rotation", "oncall", rot, "overrideoncall", Objects.equals(cur, rot) ? null : cur, "rotation_id", k,
                    "rotation_name", s(p, "name") + " rotation", "shift_id", k, "shift_name", l(p, "shiftHours") + "h shift", "shift_roll", next(c, p, now), "rolls", rolls));
        }
        return r;
    }

    private JsonObject schedule(JsonObject c, String user) {
        long[] w = window();
        List<JsonObject> teams = new ArrayList<>(), ovs = new ArrayList<>();
        for (JsonObject t : objs(c, "teams"))
            if (strs(t, "members").contains(user)) teams.add(o("teamName", s(t, "name"), "teamSlug", s(t, "slug"), "teamResources", teamResources(c, t, w[0], w[1])));
        for (JsonObject ov : objs(c, "overrides"))
            if (l(ov, "end") > now && (user.equals(s(ov, "user")) || obj(ov, "assign").toString().contains("\"" + user + "\""))) ovs.add(overlay(c, ov));
        JsonObject n = nextOnCall(c, user);
        return o("team_schedules", teams, "current_takes", n.get("current_takes"), "next_on_call", n.get("next_on_call"),
                "next_off_call", n.get("next_off_call"), "overrides", ovs);
    }

    private JsonObject overlay(JsonObject c, JsonObject ov) {
        List<JsonObject> as = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : obj(ov, "assign").entrySet()) {
            JsonObject p = policy(c, e.getKey());
            as.add(o("id", s(ov, "id") + "-" + e.getKey(), "team", named(team(c, s(p, "team"))), "policy", named(p),
                    "user", e.getValue().isJsonNull() ? null : userRef(e.getValue().getAsString())));
        }
        return o("id", l(ov, "id"), "publicId", "override-" + s(ov, "id"), "start", l(ov, "start"), "end", l(ov, "end"), "timezone", s(ov, "timezone"),
                "sortId", l(ov, "start"), "user", userRef(s(ov, "user")), "assignments", as);
    }

    static long time(String v) {
        if (v != null && v.matches("\\d+")) return Long.parseLong(v);
        for (String f : List.of("yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ssZ"))
            try {
                return OffsetDateTime.parse(String.valueOf(v), DateTimeFormatter.ofPattern(f)).toInstant().toEpochMilli();
            } catch (DateTimeException ignored) {
                // try the next form
            }
        throw new Http(400, "Not a time: " + v);
    }

    // ---------------------------------------------------------------- incidents, users, maintenance
    private JsonObject voUser(JsonObject c, String n) {
        List<String> roles = new ArrayList<>(List.of(role(c, n)));
        if (st.roles(c, n).size() > 1) roles.add("team_admin");
        return o("pending", false, "username", n, "version", l(st.users.get(n), "version"), "roles", roles, "roleDetails", st.roles(c, n),
                "firstName", s(st.users.get(n), "firstName"), "lastName", s(st.users.get(n), "lastName"), "isNew", false);
    }

    private JsonObject info(JsonObject c, JsonObject i) {
        JsonObject e = st.entity(c, i);
        List<JsonObject> paging = new ArrayList<>(), pols = new ArrayList<>();
        for (String u : strs(i, "users")) paging.add(o("username", u, "escalationPolicySlug", "", "startedAt", l(i, "start")));
        for (JsonObject pp : objs(e, "POLICIES_PAGED")) pols.add(o("IS_DISPLAYABLE", true, "POLICY", pp.get("POLICY"), "TEAM", pp.get("TEAM")));
        return o("incidentId", l(i, "id"), "firstAlertAt", l(i, "start"), "entityType", "SERVICE", "entityState", s(e, "CURRENT_STATE"),
                "entityId", s(i, "entity"), "hostName", s(i, "host"), "serviceName", s(i, "service"), "incidentPhase", s(i, "phase"),
                "annotationCount", l(e, "ANNOTATION_COUNT"), "alertCount", l(e, "ALERT_COUNT"), "teamsPaged", e.get("TEAMS_PAGED"), "paging", paging,
                "policies", pols, "monitorType", s(i, "monitor"), "monitorName", s(i, "monitor"), "resolvedBy", s(i, "resolvedBy"),
                "resolvedAt", i.has("resolvedAt") ? l(i, "resolvedAt") : null, "ackedAt", i.has("ackedAt") ? l(i, "ackedAt") : null,
                "ackedBy", Objects.requireNonNullElse(s(i, "ackedBy"), ""), "tags", strs(i, "tags"), "ackData", e.get("ACK_DATA"),
                "isMultiResponder", b(i, "multi"), "isMuted", muted(c, i), "snoozedUntil", l(i, "snoozed"), "isSnoozed", l(i, "snoozed") > now);
    }

    private JsonObject pushDetail(JsonObject c, JsonObject i) {
        JsonObject d = st.incidentItem(c, i, s(i, "ackedBy"));
        d.addProperty("INCIDENT_ID", l(i, "id"));
        d.addProperty("ENTITY_STATE", s(d, "CURRENT_STATE"));
        d.add("ACKED_BY", el(strs(i, "ackUsers")));
        if (i.has("ackedAt")) d.addProperty("ACKED_AT", l(i, "ackedAt"));
        return d;
    }

    private JsonObject manualIncident(JsonObject c) {
        String summary = s(body, "summary"), details = Objects.requireNonNullElse(s(body, "details"), ""), by = Objects.requireNonNullElse(s(body, "userName"), me);
        List<String> us = new ArrayList<>(), ps = new ArrayList<>();
        for (JsonObject t : objs(body, "targets")) ("EscalationPolicy".equalsIgnoreCase(s(t, "type")) ? ps : us).add(s(t, "slug"));
        if (summary == null || summary.isBlank()) throw new Http(400, "A summary is needed");
        if (us.isEmpty() && ps.isEmpty()) throw new Http(400, "Choose at least one user or escalation policy");
        us.forEach(u -> member(c, u));
        for (String p : ps) if (policy(c, p) == null) throw new Http(400, "Unknown escalation policy " + p);
        JsonObject i = o("routingKey", "manual", "host", "manual", "service", summary, "display", summary, "monitor", "Manual", "policies", ps,
                "users", us, "multi", b(body, "isMultiResponder"), "expected", us.size() + ps.size());
        if (body.get("conferenceBridge") instanceof JsonObject cb) i.add("bridge", st.bridge(c, cb));
        st.newIncident(c, i, o("type", "CRITICAL", "message", details.isEmpty() ? summary : details,
                "fields", o("summary", summary, "details", details, "created_by", by)), by, now);
        return o("incidentNumber", s(i, "name"));
    }

    private static JsonObject maintenance(JsonObject c) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject m : objs(c, "maintenance"))
            r.add(o("instanceId", s(m, "id"), "isGlobal", strs(m, "names").isEmpty(), "startedAt", l(m, "startedAt"), "startedBy", s(m, "startedBy"),
                    "purpose", s(m, "purpose"), "targets", List.of(o("type", "RoutingKeys", "purpose", s(m, "purpose"), "names", strs(m, "names")))));
        return o("companyId", s(c, "id"), "activeInstances", r);
    }
}
