/*
 * Stand-in for Google Play services' LocationServices (play-services-location; the fused location
 * provider lives in Google's host app, which this host doesn't have): only the members the app
 * calls. The clients it hands out work over the platform's android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
