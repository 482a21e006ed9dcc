/*
 * Stand-in for RxBonjour 2's JmDNS driver (library not served): searches for one service type with
 * JmDNS (org.jmdns:jmdns) bound to the address the platform gives, and turns JmDNS's resolved and
 * removed callbacks into BonjourEvents (first the gateway that the settings velnovex.gateway.host,
 * .port and .mac name, where multicast can't run): Added once a service is resolved with its host and at least
 * one TXT attribute (so a service whose TXT record is empty is not reported) and again whenever
 * that changes, Removed when a service reported as found goes away.
 */
package de.mannodermaus.rxbonjour.drivers.jmdns;

import de.mannodermaus.rxbonjour.BonjourEvent;
import de.mannodermaus.rxbonjour.BonjourService;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public final class JmDNSDriver {

    private JmDNSDriver() {
    }

    public static JmDNSDriver create() {
        return new JmDNSDriver();
    }

    /**
     * Starts JmDNS on the address when subscribed (blocking: subscribe off the main thread) and
     * closes it, on a background thread, when disposed. fullType is e.g. "_x._tcp.local.".
     */
    public Observable<BonjourEvent> discover(InetAddress address, String fullType) {
        return Observable.create(emitter -> {
            // Where multicast can't run, settings give the one gateway to report.
            String host = System.getProperty("velnovex.gateway.host");
            if (host != null) {
                Map<String, String> txt = new HashMap<>();
                txt.put("tcpport", System.getProperty("velnovex.gateway.port"));
                txt.put("mac_address", System.getProperty("velnovex.gateway.mac"));
                // The real driver reads no such settings. An unset or non-numeric port makes
                // parseInt throw, and an IPv6 host fails the Inet4Address cast; either one ends
                // the stream through onError before JmDNS starts. This event is never put in
                // found, so no Removed ever follows it.
                emitter.onNext(new BonjourEvent.Added(new BonjourService("gateway", fullType,
                        (Inet4Address) InetAddress.getByName(host), Integer.parseInt(txt.get("tcpport")), txt)));
            }
            // The host name only names this searcher on the link; it avoids a reverse DNS lookup.
            JmDNS jmdns = JmDNS.create(address, "rxbonjour-" + address.getHostAddress().replace(':', '-'));
            ObservableEmitter<BonjourEvent> out = emitter.serialize();
            // Last service reported as found, by name. JmDNS resolves found services itself and
            // calls serviceResolved as records arrive: first with host and port but the TXT record
            // still missing (its info then has no properties), again when the TXT record comes.
            Map<String, BonjourService> found = new HashMap<>();
            ServiceListener listener = new ServiceListener() {
                @Override
                public void serviceAdded(ServiceEvent event) {
                    // found by name only; reported once serviceResolved brings host, port and TXT
                }

                @Override
                public void serviceResolved(ServiceEvent event) {
                    ServiceInfo info = event.getInfo();
                    if (info == null || !info.hasData() || !info.getPropertyNames().hasMoreElements()) {
                        return;
                    }
                    BonjourService service = toService(event.getName(), event.getType(), info);
                    synchronized (found) {
                        if (service.equals(found.put(event.getName(), service))) {
                            return;
                        }
                    }
                    out.onNext(new BonjourEvent.Added(service));
                }

                @Override
                public void serviceRemoved(ServiceEvent event) {
                    BonjourService service;
                    synchronized (found) {
                        service = found.remove(event.getName());
                    }
                    if (service != null) {
                        out.onNext(new BonjourEvent.Removed(service));
                    }
                }
            };
            // Set after JmDNS.create returns; a dispose during it runs this cancellable at once.
            emitter.setCancellable(() -> {
                jmdns.removeServiceListener(fullType, listener);
                Schedulers.io().scheduleDirect(() -> {
                    try {
                        jmdns.close();
                    } catch (IOException ignored) {
                        // nothing left to do with a socket that failed to close
                    }
                });
            });
            if (emitter.isDisposed()) {
                return;
            }
            jmdns.addServiceListener(fullType, listener);
        });
    }

    private static BonjourService toService(String name, String type, ServiceInfo info) {
        Map<String, String> txt = new HashMap<>();
        for (Enumeration<String> keys = info.getPropertyNames(); keys.hasMoreElements(); ) {
            String key = keys.nextElement();
            txt.put(key, info.getPropertyString(key));
        }
        Inet4Address[] hosts = info.getInet4Addresses();
        return new BonjourService(name, type, hosts.length > 0 ? hosts[0] : null, info.getPort(), txt);
    }
}
