/*
 * Stand-in for Google Play services' LocationCallback (play-services-location; a Google host service
 * this host doesn't have): what the fused client stand-in calls with each result and when location
 * becomes unavailable.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
