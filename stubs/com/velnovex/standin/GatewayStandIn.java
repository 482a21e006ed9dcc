/*
 * STAND-IN GATEWAY, not the product's gateway. A plain TCP server on 127.0.0.1 (port chosen at run
 * time) that speaks SocketManager's line protocol: the app writes "#[{"type":T,"cmd":C,"payload":P}]#"
 * lines; this answers each with one line "[{"type":1,"cmd":"C","payload":{...}}]" (the app reads
 * the "cmd" of heartbeat 9, credentials 3, fetch configuration 5 and internet status 1). It keeps
 * what it was told (credentials, schedules by uid, every message) for tests, and passes lighting
 * commands on to the stand-in bulbs (BulbMeshStandIn): raw SDK packets (type 2, cmd 1, hex payload)
 * and the JSON colour commands (cmd 32 GROUP_ON/DEVICE_ON, cmd 29 GROUP/DEVICE_SET_DEFAULT). It
 * commands no real bulbs and reaches no cloud.
 *
 * How the app finds it: VelnovexNsdManager discovers "_velnoVex._tcp" with TXT "tcpport" and
 * "mac_address". advertiseOverMdns() registers that service with JmDNS bound to 127.0.0.1 (works
 * only where the loopback interface carries multicast: `ip link set lo multicast on` and a route
 * for 224.0.0.251 via lo). Everywhere, start() also publishes the address in the system properties
 * velnovex.gateway.host / velnovex.gateway.port / velnovex.gateway.mac for a discovery replacement
 * (or a test) to read instead.
 */
package com.velnovex.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public final class GatewayStandIn {

    public static final String HOST_PROPERTY = "velnovex.gateway.host";
    public static final String PORT_PROPERTY = "velnovex.gateway.port";
    public static final String MAC_PROPERTY = "velnovex.gateway.mac";
    public static final String SERVICE_TYPE = "_velnoVex._tcp.local.";

    private final BulbMeshStandIn mesh;
    private final String mac;
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private JmDNS jmdns;

    /** Every message the app sent, in order (the JSON object inside the "#[...]#" line). */
    public final List<JsonObject> received = new CopyOnWriteArrayList<>();
    /** The last credentials payload (cmd 3): username, password, configuid, timezone, ... */
    public volatile JsonObject credentials;
    /** Schedules the app set (cmd 8, SET_SCHEDULE), by their "uid"; DELETE_* actions remove them. */
    public final Map<String, JsonObject> schedules = new LinkedHashMap<>();
    /** Set false to stop answering heartbeats (the app then drops the socket after 7 s). */
    public volatile boolean answerHeartbeats = true;
    /** What the internet-status answer (cmd 1) reports. */
    public volatile boolean internetUp = true;

    private GatewayStandIn(BulbMeshStandIn mesh, String mac) throws IOException {
        this.mesh = mesh;
        this.mac = mac.toLowerCase();
        this.server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
    }

    /** Listens on 127.0.0.1 at a free port; mac is the gateway's address as the app stores it ("aa:bb:cc:dd:ee:ff"). */
    public static GatewayStandIn start(BulbMeshStandIn mesh, String mac) throws IOException {
        GatewayStandIn gw = new GatewayStandIn(mesh, mac);
        Thread t = new Thread(gw::acceptLoop, "gateway-stand-in");
        t.setDaemon(true);
        t.start();
        System.setProperty(HOST_PROPERTY, "127.0.0.1");
        System.setProperty(PORT_PROPERTY, String.valueOf(gw.port()));
        System.setProperty(MAC_PROPERTY, gw.mac);
        return gw;
    }

    public int port() {
        return server.getLocalPort();
    }

    public String mac() {
        return mac;
    }

    public boolean hasClient() {
        for (Socket s : clients) if (!s.isClosed()) return true;
        return false;
    }

    /** Registers "_velnoVex._tcp" with TXT tcpport and mac_address on a JmDNS bound to 127.0.0.1. */
    public synchronized void advertiseOverMdns() throws IOException {
        if (jmdns != null) return;
        jmdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "velnovex-gateway-stand-in");
        Map<String, String> txt = new HashMap<>();
        txt.put("tcpport", String.valueOf(port()));
        txt.put("mac_address", mac);
        jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, "velnoVex-" + mac.replace(":", ""), port(), 0, 0, txt));
    }

    /** Waits up to timeoutMillis for a received message matching the test; returns it or null. */
    public JsonObject await(Predicate<JsonObject> test, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            for (JsonObject m : received) if (test.test(m)) return m;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Closes the listening socket, every client link and the mDNS registration. */
    public void stop() {
        try {
            server.close();
            for (Socket s : clients) s.close();
            if (jmdns != null) jmdns.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "gateway-stand-in-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true)) {
            String line;
            while ((line = in.readLine()) != null) {
                String text = line.trim();
                if (text.startsWith("#")) text = text.substring(1);
                if (text.endsWith("#")) text = text.substring(0, text.length() - 1);
                if (text.isEmpty()) continue;
                JsonElement parsed;
                try {
                    parsed = JsonParser.parseString(text);
                } catch (RuntimeException e) {
                    continue;
                }
                JsonArray messages = parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
                if (parsed.isJsonObject()) messages.add(parsed);
                for (JsonElement m : messages) {
                    if (!m.isJsonObject()) continue;
                    received.add(m.getAsJsonObject());
                    JsonObject reply = handle(m.getAsJsonObject());
                    if (reply != null) {
                        JsonArray wrap = new JsonArray();
                        wrap.add(reply);
                        out.println(wrap.toString());
                    }
                }
            }
        } catch (IOException ignored) {
        } finally {
            clients.remove(s);
        }
    }

    /** Acts on one message and returns the answer line's object, or null for none. */
    private JsonObject handle(JsonObject m) {
        int type = intOf(m.get("type")), cmd = intOf(m.get("cmd"));
        JsonElement p = m.get("payload");
        JsonObject payload = p != null && p.isJsonObject() ? p.getAsJsonObject() : new JsonObject();
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 0);
        if (type == 2 && cmd == 1 && p != null && p.isJsonPrimitive()) {
            mesh.fromGateway(hex(p.getAsString()));
        } else if (type == 1) {
            switch (cmd) {
                case 9:
                    if (!answerHeartbeats) return null;
                    break;
                case 3:
                    credentials = payload;
                    break;
                case 1:
                    answer.addProperty("internet", internetUp ? 1 : 0);
                    break;
                case 29: case 32:
                    mesh.gatewayAction(str(payload, "action"), intOf(payload.get("gid")), str(payload, "color"),
                            intOf(payload.get("brightness")));
                    break;
                case 8: schedule(payload); break;
                case 10: synchronized (schedules) { schedules.clear(); } break;
                default: break;
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("type", 1);
        reply.addProperty("cmd", String.valueOf(cmd));
        reply.add("payload", answer);
        return reply;
    }

    private void schedule(JsonObject payload) {
        String action = str(payload, "action"), uid = str(payload, "uid");
        synchronized (schedules) {
            if ("SET_SCHEDULE".equals(action) && uid != null) schedules.put(uid, payload);
            else if ("DELETE_SCHEDULE".equals(action) && uid != null) schedules.remove(uid);
            else if ("DELETE_ALL_SCHEDULES".equals(action)) schedules.clear();
            else if ("DELETE_ALL_GROUP_SCHEDULES".equals(action)) {
                String gid = str(payload, "gid");
                schedules.values().removeIf(s -> s.has("devices") && s.get("devices").isJsonObject()
                        && s.getAsJsonObject("devices").has(gid));
            }
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int intOf(JsonElement e) {
        try {
            return e == null || e.isJsonNull() ? -1 : (int) Double.parseDouble(e.getAsString());
        } catch (RuntimeException ex) {
            return -1;
        }
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
