/*
 * Stand-in for RxBonjour 2 (not served by any registry): only what the app calls. A Builder takes
 * the Android platform (address, multicast lock) and the JmDNS driver; newDiscovery(type) is an
 * RxJava 2 Observable of found/lost BonjourEvents, searched for by JmDNS (org.jmdns:jmdns) while
 * it is subscribed. Subscribe off the main thread (JmDNS starts with blocking network calls).
 */
package de.mannodermaus.rxbonjour;

import de.mannodermaus.rxbonjour.drivers.jmdns.JmDNSDriver;
import de.mannodermaus.rxbonjour.platforms.android.AndroidPlatform;

import io.reactivex.Observable;

import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RxBonjour {

    /** "_name._tcp" or "_name._udp", optionally followed by ".local" and/or a final dot. */
    private static final Pattern TYPE = Pattern.compile("(_[A-Za-z0-9_-]+\\._(?:tcp|udp))(?:\\.local)?\\.?");

    private final AndroidPlatform platform;
    private final JmDNSDriver driver;

    private RxBonjour(AndroidPlatform platform, JmDNSDriver driver) {
        this.platform = platform;
        this.driver = driver;
    }

    /**
     * Emits a BonjourEvent.Added for every service of the type that is resolved and a
     * BonjourEvent.Removed for every one that goes away, until disposed. A malformed type gives
     * an IllegalArgumentException through onError.
     */
    public Observable<BonjourEvent> newDiscovery(String type) {
        Matcher m = TYPE.matcher(type == null ? "" : type);
        if (!m.matches()) {
            return Observable.error(new IllegalArgumentException("Not a service type: " + type));
        }
        // A trailing ".local" or final dot is dropped before ".local." is added, so "_http._tcp",
        // "_http._tcp.local" and "_http._tcp." all become "_http._tcp.local.".
        String fullType = m.group(1) + ".local.";
        return Observable.defer(() -> {
            // If getInetAddress throws, discoveryStarted never runs and the error reaches onError.
            // Once started, doFinally releases the lock on complete, error or dispose.
            InetAddress address = platform.getInetAddress();
            platform.discoveryStarted();
            return driver.discover(address, fullType)
                    .doFinally(platform::discoveryStopped);
        });
    }

    public static final class Builder {
        private AndroidPlatform platform;
        private JmDNSDriver driver;

        public Builder platform(AndroidPlatform platform) {
            this.platform = platform;
            return this;
        }

        public Builder driver(JmDNSDriver driver) {
            this.driver = driver;
            return this;
        }

        public RxBonjour create() {
            if (platform == null || driver == null) {
                throw new IllegalStateException("RxBonjour needs a platform and a driver");
            }
            return new RxBonjour(platform, driver);
        }
    }
}
