/*
 * Stand-in for RxBonjour 2's Android platform (library not served): gives the address JmDNS binds
 * to and holds a Wi-Fi multicast lock while a discovery runs (Android drops multicast otherwise).
 * The address is the system property "velnovex.mdns.address" when set (a literal address or a host
 * name), else the device's Wi-Fi IPv4 address, else the loopback address (a host run).
 */
package de.mannodermaus.rxbonjour.platforms.android;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class AndroidPlatform {

    public static final String ADDRESS_PROPERTY = "velnovex.mdns.address";

    private final WifiManager wifiManager;
    private WifiManager.MulticastLock multicastLock;

    private AndroidPlatform(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static AndroidPlatform create(Context context) {
        return new AndroidPlatform(context);
    }

    /** May block (name lookup): call it off the main thread. */
    public InetAddress getInetAddress() throws UnknownHostException {
        String configured = System.getProperty(ADDRESS_PROPERTY);
        // Unlike the library, a set property wins over Wi-Fi. Surrounding blanks are trimmed, and
        // a blank value counts as unset.
        if (configured != null && !configured.trim().isEmpty()) {
            return InetAddress.getByName(configured.trim());
        }
        int ip = 0;
        try {
            ip = wifiManager == null ? 0 : wifiManager.getConnectionInfo().getIpAddress();
        } catch (RuntimeException e) {
            // no Wi-Fi state available (permission or service missing): fall through
        }
        if (ip != 0) {
            // WifiInfo gives the IPv4 address as an int in little-endian byte order.
            return InetAddress.getByAddress(new byte[]{
                    (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
        }
        return InetAddress.getLoopbackAddress();
    }

    public synchronized void discoveryStarted() {
        if (wifiManager == null) {
            return;
        }
        try {
            if (multicastLock == null) {
                multicastLock = wifiManager.createMulticastLock("rxbonjour");
                multicastLock.setReferenceCounted(true);
            }
            multicastLock.acquire();
        } catch (RuntimeException e) {
            // without CHANGE_WIFI_MULTICAST_STATE the search still runs, it may just hear less
        }
    }

    public synchronized void discoveryStopped() {
        try {
            if (multicastLock != null && multicastLock.isHeld()) {
                multicastLock.release();
            }
        } catch (RuntimeException ignored) {
            // the lock was not held
        }
    }
}
