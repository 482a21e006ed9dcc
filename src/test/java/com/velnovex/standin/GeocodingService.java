/*
 * TEST HELPER, STAND-IN for the phone's geocoding service (a shadow of android.location.Geocoder,
 * listed in robolectric.properties so every test shares one sandbox): a reverse lookup answers with
 * the places a test made known within 50 km of the point, nearest first. Robolectric's own
 * ShadowGeocoder keeps its answer per Geocoder instance, which the app makes afresh for each lookup.
 */
package com.velnovex.standin;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@Implements(Geocoder.class)
public class GeocodingService {

    /** The places the service knows; a test adds to it and clears it when done. */
    public static final List<Address> places = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> near = new ArrayList<>();
        // Only places strictly under 50,000 m are kept, so a place exactly 50 km from the point is
        // left out.
        for (Address a : places) if (metres(a, latitude, longitude) < 50000) near.add(a);
        // List.sort is stable, so places at an equal distance keep the order they were added in;
        // the distance is worked out again on every comparison.
        near.sort(Comparator.comparingDouble(a -> metres(a, latitude, longitude)));
        // The sublist is copied, so the caller gets a list of its own rather than a view;
        // maxResults 0 gives an empty list, and with five places nearby and maxResults 3 the
        // nearest three come back.
        return new ArrayList<>(near.subList(0, Math.min(maxResults, near.size())));
    }

    private static float metres(Address a, double latitude, double longitude) {
        float[] d = new float[1];
        // distanceBetween writes the distance in metres into d[0]; a one-element array asks for no
        // bearings.
        Location.distanceBetween(a.getLatitude(), a.getLongitude(), latitude, longitude, d);
        return d[0];
    }
}
