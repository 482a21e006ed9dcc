/*
 * Stand-in for Google Play services' FusedLocationProviderClient (play-services-location; a Google
 * host service this host doesn't have): only the members the app calls, handed on to the platform's
 * android.location.LocationManager. getLastLocation gives the newest fix the enabled providers
 * hold; requestLocationUpdates listens to the enabled GPS and network providers on the given looper
 * until the request's number of updates has arrived. Results come as play-services-tasks Tasks.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    // The platform listener of each registered callback, for the whole process as the service keeps them.
    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    private final LocationManager platform;

    FusedLocationProviderClient(Context context) {
        platform = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The enabled providers a request can use: GPS first, then the network. */
    static List<String> providers(LocationManager platform) {
        List<String> out = new ArrayList<>();
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (platform.getAllProviders().contains(p) && platform.isProviderEnabled(p)) out.add(p);
        }
        return out;
    }

    @SuppressLint("MissingPermission")
    public Task<Location> getLastLocation() {
        try {
            Location newest = null;
            for (String p : providers(platform)) {
                Location l = platform.getLastKnownLocation(p);
                // Picks the newest cached platform fix by time, where Play services returns the
                // fused provider's own last location.
                if (l != null && (newest == null || l.getTime() > newest.getTime())) newest = l;
            }
            return Tasks.forResult(newest);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    @SuppressLint("MissingPermission")
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        List<String> providers = providers(platform);
        if (providers.isEmpty()) {
            new Handler(looper).post(() -> callback.onLocationAvailability(new LocationAvailability(false)));
            return Tasks.forResult(null);
        }
        LocationListener listener = new LocationListener() {
            private int left = request.getNumUpdates();

            @Override
            public void onLocationChanged(@NonNull Location location) {
                if (left <= 0) return;
                if (--left == 0) removeLocationUpdates(callback);
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }

            @Override
            public void onProviderDisabled(@NonNull String provider) {
                if (providers(platform).isEmpty()) callback.onLocationAvailability(new LocationAvailability(false));
            }
        };
        try {
            // The request's priority is ignored here: each enabled provider is asked at the
            // request's interval with no minimum distance, while the fused service picks its
            // sources by priority.
            for (String p : providers) platform.requestLocationUpdates(p, request.getInterval(), 0f, listener, looper);
        } catch (SecurityException e) {
            platform.removeUpdates(listener);
            return Tasks.forException(e);
        }
        synchronized (listeners) {
            listeners.put(callback, listener);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) platform.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
