/*
 * Fetches one device location with the fused location client and hands it to a LocationCallback.
 * getLocation first asks for the last known location; when that is null it checks the location
 * settings, then either requests one fresh fix or asks the user to change the settings, whose
 * outcome the host activity must pass to onActivityResult. One shared instance holds the client,
 * the pending request and the caller's listener, so a new getLocation replaces the listener of any
 * earlier call.
 */
package com.velnovex.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

public class LocationManager {

    public static final String TAG=LocationManager.class.getSimpleName();
    private static LocationManager locationManager;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Platform listener for the current update request, kept so cancelRequest can remove it;
     * replaced on every requestLocation.
     */
    private com.google.android.gms.location.LocationCallback mCallback;
    /**
     * Cached between getLocationRequest calls and cleared after each result or loss of
     * availability, so the next request starts from a new object.
     */
    private LocationRequest mLocationRequest;
    private LocationCallback locationCallback;


    /**
     * onLocationFailed receives 0 when the settings check fails or its resolution does not
     * succeed, and 1 when a requested fix arrives without a result or location becomes
     * unavailable.
     */
    public interface LocationCallback {
        public void onLocationFailed(int errorType);
        public void onLocationChanged(Location location);
    }

    private LocationManager() {
    }

    public static LocationManager getInstance() {
        if (locationManager == null) {
            locationManager = new LocationManager();
        }
        return locationManager;
    }

    /**
     * The context must be an Activity: it is cast for the listener registrations, which ties them
     * to that activity, and the isDestroyed check drops the result once the activity is gone.
     */
    public void getLocation(Context mContext, LocationCallback callback) {
        locationCallback=callback;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(((Activity) mContext), location -> {
                    if (!((Activity) mContext).isDestroyed()) {

                        if (location != null) {
                            callback.onLocationChanged(location);
                        } else {
                            checkLocationSetting(mContext);
                        }
                    }
                });
    }

    private void checkLocationSetting(Context mContext) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(getLocationRequest());
        SettingsClient client = LocationServices.getSettingsClient(mContext);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnSuccessListener(((Activity) mContext), locationSettingsResponse ->  requestLocation());
        task.addOnFailureListener(((Activity) mContext), e -> {
            // Resolvable failures open the system settings dialog under request code 123, whose
            // outcome comes back through the activity to onActivityResult; other failures, or a
            // dialog that cannot be started, report 0 at once.
            if (e instanceof ResolvableApiException) {
                try {
                    ((ResolvableApiException) e).startResolutionForResult((Activity) mContext, 123);
                } catch (IntentSender.SendIntentException sendEx) {
                    locationCallback.onLocationFailed(0);
                }
            } else {
                locationCallback.onLocationFailed(0);
            }
        });
    }


    // Builds the single-update, high-accuracy location request
    private LocationRequest getLocationRequest() {
        Log.i(TAG,"creating LocationRequest");
        if (mLocationRequest == null)
            mLocationRequest = LocationRequest.create();
        // Settings are reapplied on each call, so even a cached request asks for high accuracy and
        // a single update, with a 5000 ms interval.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setNumUpdates(1);
        mLocationRequest.setInterval(5000);
        return mLocationRequest;
    }

    @SuppressLint("MissingPermission")
    private void requestLocation() {

        Log.i(TAG,"Requesting Location");

        setLocationCallback();

        // Relies on the client set in getLocation, so getLocation must have run first; the main
        // looper delivers the callbacks on the UI thread.
        mFusedLocationClient.requestLocationUpdates(getLocationRequest(),
                mCallback,
                Looper.getMainLooper() /* Looper */);
    }

    private void setLocationCallback() {
        mCallback = new com.google.android.gms.location.LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Log.e(TAG, "onLocationResult:"+locationResult);
                super.onLocationResult(locationResult);
                // Unregisters itself on the first result, so no later delivery reaches the
                // listener.
                mFusedLocationClient.removeLocationUpdates(this);
                mLocationRequest=null;
                if (locationResult != null) {
                    locationCallback.onLocationChanged(locationResult.getLastLocation());
                }else{
                    locationCallback.onLocationFailed(1);
                }
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
                Log.e(TAG, "onLocationAvailability:"+locationAvailability.toString());
                if(!locationAvailability.isLocationAvailable()){
                    mFusedLocationClient.removeLocationUpdates(this);
                    mLocationRequest=null;
                    locationCallback.onLocationFailed(1);
                }
            }
        };
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code or result, including RESULT_CANCELED, reports 0, so only the
        // settings dialog's result should be forwarded here.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
                requestLocation();
        }else{
            locationCallback.onLocationFailed(0);
        }

    }


    /**
     * Removes the last registered platform listener without notifying the caller; before any
     * request it does nothing.
     */
    public void cancelRequest(){
        if(mCallback!=null)
            mFusedLocationClient.removeLocationUpdates(mCallback);
    }

}
