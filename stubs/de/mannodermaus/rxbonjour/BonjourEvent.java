/*
 * Stand-in for RxBonjour 2's BonjourEvent (library not served): a found (Added) or lost (Removed)
 * service, emitted by RxBonjour.newDiscovery.
 */
package de.mannodermaus.rxbonjour;

public abstract class BonjourEvent {

    private final BonjourService service;

    BonjourEvent(BonjourService service) {
        this.service = service;
    }

    public BonjourService getService() {
        return service;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + service + "}";
    }

    /** The service was found and resolved (host, port and TXT records are known). */
    public static final class Added extends BonjourEvent {
        public Added(BonjourService service) {
            super(service);
        }
    }

    /** The service went away; it carries what was last known of it. */
    public static final class Removed extends BonjourEvent {
        public Removed(BonjourService service) {
            super(service);
        }
    }
}
