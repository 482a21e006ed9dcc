/*
 * STAND-IN BACKEND, not the product's cloud service. A plain in-memory HTTP server on 127.0.0.1
 * that answers the requests of velnovexServiceAgent, so the app and its tests run without the real
 * backend. It keeps accounts, OAuth tokens (access tokens expire after tokenLifetimeSeconds, so a
 * refresh can be exercised), networks (configurations) with their groups, devices, behaviours,
 * schedules, favourites and virtual groups, device states, sharing, message queues, uploaded files
 * and catalog lists. It stores what it is sent and returns it, its virtual groups marked
 * "isGroupVirtual" (the flag the app reads from the server). It signs in through no identity
 * provider and commands no gateway.
 *
 * start() listens on a port chosen at run time and publishes its address in the system property
 * "velnovex.base_url", which velnovexServiceAgent reads at initialize() and changeBackendTo...().
 */
package com.velnovex.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class BackendStandIn {

    public static final String URL_PROPERTY = "velnovex.base_url";

    /** Lifetime of the access tokens issued from now on. */
    public volatile long tokenLifetimeSeconds = 3600;

    /** Which kinds of object hang under which, and the key they take in their parent's JSON. */
    private static final Map<String, String[][]> CHILDREN = Map.of(
            "configurations", new String[][]{{"groups", "groups"}, {"virtual-groups", "virtualGroups"}, {"schedules", "schedules"}, {"favorites", "favorites"}},
            "groups", new String[][]{{"devices", "devices"}},
            "devices", new String[][]{{"behaviors", "behaviors"}},
            "favorites", new String[][]{{"details", "details"}});
    private static final List<String> KINDS = Arrays.asList("configurations", "groups", "virtual-groups", "devices",
            "behaviors", "schedules", "favorites", "details");
    private static final List<String> CATALOGS = Arrays.asList("effects", "presets", "subscriptions", "assets", "ifttt");
    /** The client's own bookkeeping, which the backend does not keep; "uid" and "rv" are the backend's to set. */
    private static final List<String> CLIENT_KEYS = Arrays.asList("objectID", "isNew", "isDirty", "isDeleted", "isMove",
            "lastUpdated", "uid", "rv");

    private static final class Node {
        final String kind;
        String parent;
        final JsonObject body;

        Node(String kind, String parent, JsonObject body) {
            this.kind = kind;
            this.parent = parent;
            this.body = body;
        }
    }

    private static final class Grant {
        final String account;
        final String refresh;
        final long expiresAt;

        Grant(String account, String refresh, long expiresAt) {
            this.account = account;
            this.refresh = refresh;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, Grant> grants = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, JsonObject> memberships = new LinkedHashMap<>();
    private final Map<String, JsonObject> invitations = new LinkedHashMap<>();
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final Map<String, JsonObject> states = new LinkedHashMap<>();
    private final Map<String, String> heartbeats = new HashMap<>();
    private final Map<String, JsonObject> subscriptions = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> queues = new HashMap<>();
    private final Map<String, JsonArray> catalogs = new HashMap<>();
    private final Map<String, JsonObject> applets = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private JsonObject bsp;

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    private BackendStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
    }

    public static BackendStandIn start() throws IOException {
        BackendStandIn standIn = new BackendStandIn();
        standIn.server.start();
        System.setProperty(URL_PROPERTY, standIn.baseUrl());
        return standIn;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored object with this UID as the backend returns it (children included), or null. */
    public synchronized JsonObject object(String uid) {
        return nodes.containsKey(uid) ? assemble(uid) : null;
    }

    /** The account with this email as the backend returns it, or null. */
    public synchronized JsonObject account(String email) {
        JsonObject account = accountByEmail(email);
        return account != null ? accountView(account) : null;
    }

    /* ---------------------------------------------------------------- HTTP */

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            List<String> path = new ArrayList<>();
            for (String s : exchange.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) path.add(URLDecoder.decode(s, "UTF-8"));
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            Object result;
            synchronized (this) {
                result = route(exchange.getRequestMethod(), path, body, query(exchange.getRequestURI().getRawQuery()),
                        exchange.getRequestHeaders().getFirst("Authorization"));
            }
            if (result instanceof byte[]) {
                out = (byte[]) result;
                type = "application/octet-stream";
            } else {
                out = String.valueOf(result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            out = message(f.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 400;
            out = message(String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static boolean is(List<String> path, String... pattern) {
        if (path.size() != pattern.length) return false;
        for (int i = 0; i < pattern.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(path.get(i))) return false;
        }
        return true;
    }

    private static JsonObject json(byte[] body) {
        if (body.length == 0) return new JsonObject();
        JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        if (!element.isJsonObject()) throw new Fail(400, "a JSON object is expected");
        return element.getAsJsonObject();
    }

    private static JsonObject message(String text) {
        JsonObject json = new JsonObject();
        json.addProperty("message", text);
        return json;
    }

    private static String str(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private String newId() {
        return UUID.randomUUID().toString();
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /* ---------------------------------------------------------------- routes */

    private Object route(String method, List<String> p, byte[] body, Map<String, String> query, String authorization) {
        String first = p.isEmpty() ? "" : p.get(0);
        String joined = "/" + String.join("/", p);

        // Open to anyone
        if (method.equals("POST") && is(p, "oauth", "token")) return token(query(new String(body, StandardCharsets.UTF_8)));
        if (method.equals("POST") && is(p, "accounts")) return signUp(json(body));
        if (method.equals("GET") && is(p, "accounts", "exists")) {
            JsonObject result = new JsonObject();
            result.addProperty("exists", accountByEmail(query.get("email")) != null);
            return result;
        }
        if (method.equals("POST") && is(p, "accounts", "password-reset")) {
            JsonObject account = accountByEmail(str(json(body), "email"));
            if (account != null) account.addProperty("passwordResetRequestedAt", now());
            return new JsonObject();
        }
        if (first.equals("files")) {
            if (method.equals("PUT")) {
                files.put(joined, body);
                return new JsonObject();
            }
            byte[] file = files.get(joined);
            if (file == null) throw new Fail(404, "no such file");
            return file;
        }
        if (is(p, "gateway", "bsp")) {
            if (method.equals("PUT")) bsp = json(body);
            if (bsp == null) throw new Fail(404, "no BSP image on offer");
            return bsp;
        }
        if (CATALOGS.contains(first) && !is(p, "assets", "tokens") && !(is(p, "ifttt", "applets", "*", "*"))) {
            JsonArray list = catalogs.computeIfAbsent(joined, k -> new JsonArray());
            if (method.equals("POST")) list.add(json(body));
            return list;
        }

        JsonObject me = authenticate(authorization);
        String id = p.size() > 1 ? p.get(1) : null;

        if (first.equals("sessions") && is(p, "sessions", "current")) {
            if (method.equals("DELETE")) {
                String access = authorization.substring(7).trim();
                refreshTokens.remove(grants.remove(access).refresh);
                return new JsonObject();
            }
            JsonObject session = new JsonObject();
            session.addProperty("sessionType", "OAuth2");
            session.addProperty("username", str(me, "email"));
            session.addProperty("isExpired", false);
            return session;
        }
        if (first.equals("accounts")) return accounts(method, p, me, json(body));
        if (first.equals("networks")) return networks(method, p, me, json(body));
        if (first.equals("invitations")) return invitations(method, p, me, json(body));
        if (first.equals("queues")) return queues(method, p, body);
        if (is(p, "assets", "tokens")) {
            JsonObject tokens = new JsonObject();
            tokens.addProperty("accessKey", newId());
            tokens.addProperty("secretKey", newId());
            tokens.addProperty("sessionToken", newId());
            tokens.addProperty("expiration", Instant.now().plusSeconds(tokenLifetimeSeconds).truncatedTo(ChronoUnit.SECONDS).toString());
            return tokens;
        }
        if (method.equals("POST") && is(p, "ifttt", "applets", "*", "*")) {
            JsonObject applet = applets.computeIfAbsent(p.get(2), k -> new JsonObject());
            applet.addProperty("uid", p.get(2));
            applet.addProperty("userStatus", p.get(3).equals("enable") ? "enabled" : "disabled");
            return applet;
        }
        if (method.equals("PUT") && is(p, "states")) {
            JsonArray array = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray();
            // States of objects the backend doesn't hold (not yet uploaded) are left out.
            for (JsonElement state : array) {
                String uid = str(state.getAsJsonObject(), "uid");
                if (uid != null && nodes.containsKey(uid)) {
                    node(uid, null, me);
                    states.put(uid, state.getAsJsonObject());
                }
            }
            return array;
        }
        if (KINDS.contains(first) && id != null) return objects(method, p, me, body);
        throw new Fail(404, "no such route: " + method + " " + joined);
    }

    /* ---------------------------------------------------------------- accounts, tokens, sessions */

    private JsonObject accountByEmail(String email) {
        for (JsonObject account : accounts.values()) {
            if (email != null && email.equalsIgnoreCase(str(account, "email"))) return account;
        }
        return null;
    }

    private JsonObject token(Map<String, String> form) {
        String grantType = String.valueOf(form.get("grant_type"));
        String accountUid = null;
        String refresh = null;
        if (grantType.equals("password")) {
            JsonObject account = accountByEmail(form.get("username"));
            if (account != null && String.valueOf(form.get("password")).equals(str(account, "password"))) accountUid = str(account, "uid");
        } else if (grantType.equals("external_provider")) {
            for (JsonObject account : accounts.values()) {
                if (form.get("provider") != null && form.get("provider").equals(str(account, "externalProvider"))
                        && String.valueOf(form.get("token")).equals(str(account, "externalToken"))) accountUid = str(account, "uid");
            }
        } else if (grantType.equals("refresh_token")) {
            refresh = form.get("refresh_token");
            accountUid = refresh != null ? refreshTokens.get(refresh) : null;
        } else {
            throw new Fail(400, "unsupported_grant_type");
        }
        if (accountUid == null || !accounts.containsKey(accountUid)) throw new Fail(401, "invalid_grant");
        if (refresh == null) refresh = newId();
        String access = newId();
        grants.put(access, new Grant(accountUid, refresh, System.currentTimeMillis() + tokenLifetimeSeconds * 1000));
        refreshTokens.put(refresh, accountUid);
        JsonObject result = new JsonObject();
        result.addProperty("access_token", access);
        result.addProperty("token_type", "bearer");
        result.addProperty("expires_in", tokenLifetimeSeconds);
        result.addProperty("refresh_token", refresh);
        return result;
    }

    private JsonObject authenticate(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) throw new Fail(401, "authorization required");
        Grant grant = grants.get(authorization.substring(7).trim());
        if (grant == null) throw new Fail(401, "invalid_token");
        if (System.currentTimeMillis() >= grant.expiresAt) throw new Fail(401, "token expired");
        JsonObject account = accounts.get(grant.account);
        if (account == null) throw new Fail(401, "invalid_token");
        return account;
    }

    private JsonObject signUp(JsonObject body) {
        JsonObject account = new JsonObject();
        if (str(body, "externalProvider") != null) {
            if (str(body, "externalToken") == null) throw new Fail(400, "externalToken is required");
        } else {
            String email = str(body, "email");
            if (email == null || email.isEmpty() || str(body, "password") == null || str(body, "password").isEmpty()) {
                throw new Fail(400, "email and password are required");
            }
            if (accountByEmail(email) != null) throw new Fail(409, "account already exists");
        }
        for (String key : body.keySet()) account.add(key, body.get(key));
        String uid = newId();
        account.addProperty("uid", uid);
        account.addProperty("createdAt", now());
        account.add("mobileDevices", new JsonArray());
        accounts.put(uid, account);
        createNetwork(uid, "Home", "");
        return accountView(account);
    }

    /** An account as the app reads it: no password, and its networks under "configurations". */
    private JsonObject accountView(JsonObject account) {
        JsonObject view = account.deepCopy();
        view.remove("password");
        JsonArray configurations = new JsonArray();
        for (JsonObject m : memberships.values()) {
            if (!str(m, "accountUid").equals(str(account, "uid"))) continue;
            String configUid = str(m, "configurationUid");
            JsonObject entry = new JsonObject();
            entry.addProperty("uid", configUid);
            entry.addProperty("configurationUid", configUid);
            entry.addProperty("uidEx", str(m, "uidEx"));
            entry.addProperty("name", str(nodes.get(configUid).body, "name"));
            entry.add("ownershipType", m.get("ownershipType"));
            entry.add("privilegeType", m.get("privilegeType"));
            configurations.add(entry);
        }
        view.add("configurations", configurations);
        return view;
    }

    private Object accounts(String method, List<String> p, JsonObject me, JsonObject body) {
        String myUid = str(me, "uid");
        if (method.equals("GET") && is(p, "accounts", "*")) {
            if (!p.get(1).equals("me") && !p.get(1).equals(myUid)) throw new Fail(403, "not your account");
            return accountView(me);
        }
        if (method.equals("PUT") && is(p, "accounts", "me", "ifttt")) {
            me.add("iftttEmail", body.get("email"));
            return accountView(me);
        }
        if (method.equals("DELETE") && is(p, "accounts", "me", "mobile-devices", "*")) {
            JsonArray devices = me.getAsJsonArray("mobileDevices");
            for (int i = devices.size() - 1; i >= 0; i--) {
                if (p.get(3).equals(str(devices.get(i).getAsJsonObject(), "uid"))) devices.remove(i);
            }
            return new JsonObject();
        }
        if (method.equals("DELETE") && is(p, "accounts", "*")) {
            if (!p.get(1).equals(myUid)) throw new Fail(403, "not your account");
            if (!String.valueOf(str(body, "password")).equals(str(me, "password"))) throw new Fail(403, "wrong password");
            for (JsonObject m : new ArrayList<>(memberships.values())) {
                if (str(m, "accountUid").equals(myUid)) removeMembership(m);
            }
            grants.values().removeIf(g -> g.account.equals(myUid));
            refreshTokens.values().removeIf(myUid::equals);
            accounts.remove(myUid);
            return new JsonObject();
        }
        throw new Fail(404, "no such account route");
    }

    /* ---------------------------------------------------------------- networks and sharing */

    private String createNetwork(String accountUid, String name, String description) {
        JsonObject configuration = new JsonObject();
        String uid = newId();
        configuration.addProperty("uid", uid);
        configuration.addProperty("rv", 1);
        configuration.addProperty("name", name);
        configuration.addProperty("description", description);
        configuration.addProperty("networkKey", 1 + random.nextInt(Integer.MAX_VALUE - 1));
        configuration.addProperty("accountUID", accountUid);
        nodes.put(uid, new Node("configurations", null, configuration));
        addMembership(accountUid, uid, 1, 1, null);
        return uid;
    }

    private JsonObject addMembership(String accountUid, String configUid, int ownershipType, int privilegeType, String otherName) {
        JsonObject m = new JsonObject();
        m.addProperty("uidEx", newId());
        m.addProperty("accountUid", accountUid);
        m.addProperty("configurationUid", configUid);
        m.addProperty("ownershipType", ownershipType);
        m.addProperty("privilegeType", privilegeType);
        m.addProperty("otherName", otherName);
        memberships.put(str(m, "uidEx"), m);
        return m;
    }

    /** Removing the owner's membership deletes the network, its objects and everyone's access. */
    private void removeMembership(JsonObject m) {
        String configUid = str(m, "configurationUid");
        if (m.get("ownershipType").getAsInt() == 1) {
            deleteTree(configUid);
            memberships.values().removeIf(other -> str(other, "configurationUid").equals(configUid));
            invitations.values().removeIf(inv -> configUid.equals(str(inv, "configurationUid")));
        } else {
            memberships.remove(str(m, "uidEx"));
        }
    }

    private boolean owns(JsonObject me, String configUid) {
        Node configuration = nodes.get(configUid);
        return configuration != null && str(me, "uid").equals(str(configuration.body, "accountUID"));
    }

    private JsonObject membership(JsonObject me, String configUid) {
        for (JsonObject m : memberships.values()) {
            if (str(m, "accountUid").equals(str(me, "uid")) && str(m, "configurationUid").equals(configUid)) return m;
        }
        return null;
    }

    private Object networks(String method, List<String> p, JsonObject me, JsonObject body) {
        if (method.equals("POST") && is(p, "networks")) {
            createNetwork(str(me, "uid"), str(body, "name"), str(body, "description"));
            return accountView(me);
        }
        JsonObject m = p.size() == 2 ? memberships.get(p.get(1)) : null;
        if (m == null) throw new Fail(404, "no such network");
        String configUid = str(m, "configurationUid");
        boolean owner = owns(me, configUid);
        if (!owner && !str(m, "accountUid").equals(str(me, "uid"))) throw new Fail(403, "not your network");
        if (method.equals("DELETE")) {
            removeMembership(m);
            return accountView(me);
        }
        if (method.equals("PUT")) {
            if (body.has("name") || body.has("privilegeType")) {
                if (!owner) throw new Fail(403, "only the owner may change this");
                if (body.has("name")) nodes.get(configUid).body.add("name", body.get("name"));
                if (body.has("privilegeType")) m.add("privilegeType", body.get("privilegeType"));
            }
            if (body.has("otherName")) m.add("otherName", body.get("otherName"));
            return accountView(me);
        }
        throw new Fail(404, "no such network route");
    }

    private Object invitations(String method, List<String> p, JsonObject me, JsonObject body) {
        if (method.equals("POST") && is(p, "invitations")) {
            String configUid = str(body, "configurationUid");
            if (!owns(me, configUid)) throw new Fail(403, "only the owner may invite");
            JsonObject invitation = body.deepCopy();
            invitation.addProperty("uid", newId());
            invitation.addProperty("name", str(body, "email"));
            invitation.addProperty("networkName", str(nodes.get(configUid).body, "name"));
            invitation.addProperty("accountId", str(me, "uid"));
            invitation.addProperty("accountName", str(me, "email"));
            invitations.put(str(invitation, "uid"), invitation);
            return invitation;
        }
        if (method.equals("GET") && is(p, "invitations", "received")) {
            JsonArray received = new JsonArray();
            for (JsonObject invitation : invitations.values()) {
                if (String.valueOf(str(invitation, "email")).equalsIgnoreCase(str(me, "email"))) received.add(invitation);
            }
            return received;
        }
        JsonObject invitation = p.size() > 1 ? invitations.get(p.get(1)) : null;
        if (invitation == null) throw new Fail(404, "no such invitation");
        boolean invitee = String.valueOf(str(invitation, "email")).equalsIgnoreCase(str(me, "email"));
        if (method.equals("POST") && is(p, "invitations", "*", "accept") && invitee) {
            invitations.remove(p.get(1));
            JsonElement level = invitation.get("privilegeType");
            addMembership(str(me, "uid"), str(invitation, "configurationUid"), 2, level != null ? level.getAsInt() : 2, str(invitation, "shareeName"));
            return accountView(me);
        }
        if (method.equals("DELETE") && is(p, "invitations", "*") && (invitee || owns(me, str(invitation, "configurationUid")))) {
            invitations.remove(p.get(1));
            return new JsonObject();
        }
        throw new Fail(403, "not your invitation");
    }

    /* ---------------------------------------------------------------- configurations and their objects */

    /** The node with this UID, of this kind when one is given, in a network the caller belongs to. */
    private Node node(String uid, String kind, JsonObject me) {
        Node node = nodes.get(uid);
        if (node == null || (kind != null && !kind.equals(node.kind))) throw new Fail(404, "no such object: " + uid);
        String root = uid;
        while (nodes.get(root).parent != null) root = nodes.get(root).parent;
        if (membership(me, root) == null) throw new Fail(403, "not your network");
        return node;
    }

    private JsonObject assemble(String uid) {
        Node node = nodes.get(uid);
        JsonObject json = node.body.deepCopy();
        if (node.kind.equals("virtual-groups")) json.addProperty("isGroupVirtual", true);
        String[][] children = CHILDREN.get(node.kind);
        if (children == null) return json;
        for (String[] child : children) {
            JsonArray array = new JsonArray();
            for (Map.Entry<String, Node> entry : nodes.entrySet()) {
                if (uid.equals(entry.getValue().parent) && child[0].equals(entry.getValue().kind)) array.add(assemble(entry.getKey()));
            }
            if (child[0].equals("details")) {
                if (array.size() > 0) json.add(child[1], array.get(array.size() - 1));
            } else {
                json.add(child[1], array);
            }
        }
        return json;
    }

    /** A configuration with the caller's access level. */
    private JsonObject configurationView(String uid, JsonObject me) {
        JsonObject json = assemble(uid);
        JsonObject m = membership(me, uid);
        json.add("accessLevel", m.get("privilegeType"));
        json.addProperty("isShare", m.get("ownershipType").getAsInt() == 2);
        return json;
    }

    /** The body as sent, without the client's bookkeeping. */
    private static JsonObject clean(JsonObject body) {
        for (String key : CLIENT_KEYS) body.remove(key);
        return body;
    }

    /** Every change raises the object's revision, which the app compares with its pending changes. */
    private static void touch(Node node) {
        JsonElement rv = node.body.get("rv");
        node.body.addProperty("rv", rv == null ? 1 : rv.getAsInt() + 1);
    }

    private List<String> descendants(String uid) {
        List<String> found = new ArrayList<>();
        found.add(uid);
        for (int i = 0; i < found.size(); i++) {
            for (Map.Entry<String, Node> entry : nodes.entrySet()) {
                if (found.get(i).equals(entry.getValue().parent)) found.add(entry.getKey());
            }
        }
        return found;
    }

    private void deleteTree(String uid) {
        for (String gone : descendants(uid)) {
            nodes.remove(gone);
            states.remove(gone);
        }
        heartbeats.remove(uid);
        subscriptions.remove(uid);
    }

    private Object objects(String method, List<String> p, JsonObject me, byte[] raw) {
        String kind = p.get(0);
        String uid = p.get(1);
        Node node = node(uid, kind, me);
        boolean configuration = kind.equals("configurations");
        if (p.size() == 2) {
            if (method.equals("DELETE")) {
                if (configuration) throw new Fail(400, "delete networks through /networks");
                deleteTree(uid);
                return new JsonObject();
            }
            if (method.equals("PUT")) {
                JsonObject body = clean(json(raw));
                for (String key : body.keySet()) node.body.add(key, body.get(key));
                touch(node);
            } else if (!method.equals("GET")) {
                throw new Fail(405, "method not allowed");
            }
            return configuration ? configurationView(uid, me) : assemble(uid);
        }
        String sub = p.get(2);
        if (p.size() == 3 && method.equals("POST") && CHILDREN.containsKey(kind)) {
            for (String[] child : CHILDREN.get(kind)) {
                if (!child[0].equals(sub)) continue;
                JsonObject body = clean(json(raw));
                String childUid = newId();
                body.addProperty("uid", childUid);
                body.addProperty("rv", 1);
                nodes.put(childUid, new Node(sub, uid, body));
                return assemble(childUid);
            }
        }
        if (method.equals("PUT") && sub.equals("group") && kind.equals("devices")) {
            String target = str(json(raw), "groupUid");
            node(target, "groups", me);
            node.parent = target;
            touch(node);
            return assemble(uid);
        }
        if (method.equals("PUT") && sub.equals("enabled-devices")) {
            List<Integer> enabled = new ArrayList<>();
            for (JsonElement deviceId : json(raw).getAsJsonArray("deviceIds")) enabled.add(deviceId.getAsInt());
            for (String d : descendants(uid)) {
                Node device = nodes.get(d);
                if (!device.kind.equals("devices")) continue;
                JsonElement deviceId = device.body.get("deviceId");
                device.body.addProperty("isDisabled", deviceId == null || !enabled.contains(deviceId.getAsInt()));
                touch(device);
            }
            return configuration ? configurationView(uid, me) : assemble(uid);
        }
        if (configuration && method.equals("GET") && sub.equals("states")) {
            JsonArray result = new JsonArray();
            for (String d : descendants(uid)) {
                if (states.containsKey(d)) result.add(states.get(d));
            }
            return result;
        }
        if (configuration && method.equals("POST") && sub.equals("heartbeat")) {
            heartbeats.put(uid, now());
            return gatewayStatus(uid);
        }
        if (configuration && method.equals("GET") && sub.equals("gateway-status")) return gatewayStatus(uid);
        if (configuration && sub.equals("subscription")) {
            if (method.equals("POST")) {
                JsonObject subscription = json(raw);
                subscription.addProperty("verifiedAt", now());
                subscriptions.put(uid, subscription);
            }
            JsonObject subscription = subscriptions.get(uid);
            return subscription != null ? subscription : new JsonObject();
        }
        if (configuration && method.equals("GET") && (sub.equals("shares") || sub.equals("invitations"))) {
            JsonArray result = new JsonArray();
            if (sub.equals("invitations")) {
                for (JsonObject invitation : invitations.values()) {
                    if (uid.equals(str(invitation, "configurationUid"))) result.add(invitation);
                }
                return result;
            }
            for (JsonObject m : memberships.values()) {
                if (!uid.equals(str(m, "configurationUid")) || m.get("ownershipType").getAsInt() != 2) continue;
                JsonObject share = new JsonObject();
                share.addProperty("uid", str(m, "uidEx"));
                share.addProperty("email", str(accounts.get(str(m, "accountUid")), "email"));
                share.addProperty("name", str(accounts.get(str(m, "accountUid")), "email"));
                share.addProperty("otherName", str(m, "otherName"));
                share.add("privilegeType", m.get("privilegeType"));
                result.add(share);
            }
            return result;
        }
        throw new Fail(404, "no such route under " + kind);
    }

    private JsonObject gatewayStatus(String configUid) {
        JsonObject status = new JsonObject();
        if (heartbeats.containsKey(configUid)) status.addProperty("lastHeartbeat", heartbeats.get(configUid));
        return status;
    }

    /* ---------------------------------------------------------------- message queues */

    private Object queues(String method, List<String> p, byte[] raw) {
        Map<String, JsonObject> queue = queues.computeIfAbsent(p.size() > 1 ? p.get(1) : "", k -> new LinkedHashMap<>());
        if (method.equals("POST") && is(p, "queues", "*", "messages")) {
            JsonObject message = new JsonObject();
            message.addProperty("messageId", newId());
            message.addProperty("receiptHandle", newId());
            message.addProperty("body", new String(raw, StandardCharsets.UTF_8));
            queue.put(str(message, "receiptHandle"), message);
            return message;
        }
        if (method.equals("DELETE") && is(p, "queues", "*", "messages", "*")) {
            if (queue.remove(p.get(3)) == null) throw new Fail(404, "no such message");
            return new JsonObject();
        }
        JsonArray messages = new JsonArray();
        queue.values().forEach(messages::add);
        if (method.equals("GET") && is(p, "queues", "*", "messages")) return messages;
        if (method.equals("GET") && is(p, "queues", "*")) {
            JsonObject result = new JsonObject();
            String sqs = System.getProperty("velnovex.sqs_url");
            result.addProperty("queueUrl", sqs != null ? sqs + "/" + p.get(1) : baseUrl() + "/queues/" + p.get(1) + "/messages");
            result.add("messages", messages);
            return result;
        }
        throw new Fail(404, "no such queue route");
    }
}
