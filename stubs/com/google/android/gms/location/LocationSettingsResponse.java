/*
 * Stand-in for Google Play services' LocationSettingsResponse (play-services-location; a Google host
 * service this host doesn't have): the settings client stand-in's answer that the location settings
 * satisfy the request. It carries nothing the app reads.
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
