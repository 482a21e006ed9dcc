/*
 * Stand-in for Google Play services' SettingsClient (play-services-location; a Google host service
 * this host doesn't have): only the members the app calls. checkLocationSettings asks the platform's
 * android.location.LocationManager whether a GPS or network provider is on; if none is, it fails as
 * the service does, with a ResolvableApiException whose resolution opens the system's location
 * settings.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {

    private final Context context;

    SettingsClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager platform = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Any enabled GPS or network provider passes whatever the requests' priorities, and an
        // empty request always passes; the service weighs each request's priority.
        if (request.requests.isEmpty() || !FusedLocationProviderClient.providers(platform).isEmpty()) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        PendingIntent settings = PendingIntent.getActivity(context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(
                new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location settings are off", settings)));
    }
}
