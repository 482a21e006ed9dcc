/*
 * Stand-in for Google Play services' LocationAvailability (play-services-location; a Google host
 * service this host doesn't have): only the members the app calls. Whether the providers can give
 * a fix at all.
 */
package com.google.android.gms.location;

public final class LocationAvailability {

    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }

    @Override
    public String toString() {
        return "LocationAvailability[isLocationAvailable: " + available + "]";
    }
}
