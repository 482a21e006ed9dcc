/*
 * TEST HELPER for the STAND-IN GATEWAY (stubs/com/velnovex/standin/GatewayStandIn.java): makes the
 * app know where it listens. announce() is the stand-in for an mDNS answer where multicast cannot
 * run (loopback without MULTICAST, as on the build machines): it puts the gateway's address into
 * VelnovexNsdManager's cache of discovered gateways, exactly the entry a discovery of
 * "_velnoVex._tcp" (TXT tcpport, mac_address) would have made. Where the loopback carries
 * multicast, call gateway.advertiseOverMdns() and VelnovexNsdManager.startDiscovery() instead.
 *
 *   GatewayStandIn gw = GatewayStandIn.start(mesh, "aa:bb:cc:dd:ee:01");
 *   LocalGateway.announce(gw);
 *   SocketManager.sharedManager().enableSocket();
 *   SocketManager.sharedManager().connectToGateway(gw.mac(), password, 1, context);
 */
package com.velnovex.standin;

import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/** Reaches the app's classes by name, so this helper compiles whichever of them the build has. */
public final class LocalGateway {

    /**
     * Holds only static members, so no instance is ever made.
     */
    private LocalGateway() {
    }

    /** Returns the SocketDetails entry it made (typed Object for the reason above). */
    @SuppressWarnings("unchecked")
    public static Object announce(GatewayStandIn gateway) throws Exception {
        // TXT values are strings, so the port goes in as decimal text: port 8080 becomes "8080".
        Map<String, String> txt = new HashMap<>();
        txt.put("tcpport", String.valueOf(gateway.port()));
        txt.put("mac_address", gateway.mac());
        // A dotted IPv4 literal is parsed without any DNS lookup and yields an Inet4Address, which
        // both the cast and the BonjourService constructor need.
        Inet4Address host = (Inet4Address) InetAddress.getByName("127.0.0.1");
        Class<?> serviceType = Class.forName("de.mannodermaus.rxbonjour.BonjourService");
        // The service name is "velnoVex-" plus the MAC without colons: "aa:bb:cc:dd:ee:01" gives
        // "velnoVex-aabbccddee01". A class, constructor or field that is missing surfaces as a
        // reflection exception through announce's throws Exception.
        Object service = serviceType.getConstructor(String.class, String.class, Inet4Address.class, int.class, Map.class)
                .newInstance("velnoVex-" + gateway.mac().replace(":", ""), GatewayStandIn.SERVICE_TYPE, host, gateway.port(), txt);
        Class<?> detailsType = Class.forName("com.velnovex.data.models.SocketDetails");
        Object details = detailsType.getConstructor(serviceType).newInstance(service);
        // The public fields are set explicitly after construction, so the entry holds this MAC,
        // the loopback address and this port whatever the constructor took from the service.
        detailsType.getField("macAddress").set(details, gateway.mac());
        detailsType.getField("ipAddress").set(details, host);
        detailsType.getField("port").setInt(details, gateway.port());
        Class<?> nsdType = Class.forName("com.velnovex.data.managers.VelnovexNsdManager");
        Object nsd = nsdType.getMethod("sharedManager").invoke(null);
        // getDeclaredField finds only a field declared on VelnovexNsdManager itself, and
        // setAccessible lets it be read even when private; the map is keyed by MAC, so announcing
        // the same MAC again replaces the earlier entry.
        Field map = nsdType.getDeclaredField("serviceMap");
        map.setAccessible(true);
        ((Map<String, Object>) map.get(nsd)).put(gateway.mac(), details);
        return details;
    }
}
