/*
 * Stand-in for RxBonjour 2's BonjourService (library not served): one discovered service with its
 * IPv4 host (null when none is known), port and TXT records.
 */
package de.mannodermaus.rxbonjour;

import java.net.Inet4Address;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * The library's class also carries an IPv6 host and exposes name, type and port. This stub keeps
 * no IPv6 host and has getters only for the TXT records and the IPv4 host.
 */
public final class BonjourService {

    private final String name;
    private final String type;
    private final Inet4Address v4Host;
    private final int port;
    private final Map<String, String> txtRecords;

    public BonjourService(String name, String type, Inet4Address v4Host, int port, Map<String, String> txtRecords) {
        this.name = name;
        this.type = type;
        this.v4Host = v4Host;
        this.port = port;
        this.txtRecords = Collections.unmodifiableMap(txtRecords);
    }

    /** TXT attributes by key; never null, empty when the service has none. */
    public Map<String, String> getTxtRecords() {
        return txtRecords;
    }

    public Inet4Address getV4Host() {
        return v4Host;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BonjourService)) {
            return false;
        }
        BonjourService other = (BonjourService) o;
        return port == other.port && Objects.equals(name, other.name) && Objects.equals(type, other.type)
                && Objects.equals(v4Host, other.v4Host) && txtRecords.equals(other.txtRecords);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, v4Host, port, txtRecords);
    }

    @Override
    public String toString() {
        return "BonjourService{name='" + name + "', type='" + type + "', v4Host=" + v4Host
                + ", port=" + port + ", txtRecords=" + txtRecords + '}';
    }
}
