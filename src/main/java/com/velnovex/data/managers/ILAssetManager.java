/*
 * Caches firmware asset descriptors and the access tokens needed to fetch them, all through the
 * shared velnovexServiceAgent. checkForAssets first gets tokens if none are held, then calls
 * itself again to fetch descriptors. It serves the cached list for 24 hours, with the last fetch
 * time kept in SharedPrefManager under "LastAssetCheckDate". prepareAssetFileData refreshes the
 * tokens on every call and then downloads firmware for the descriptors matching a device's model;
 * it reads the descriptor list that checkForAssets fills, so that list must already be loaded.
 */
package com.velnovex.data.managers;

import co.velnovex.logger.Log;

import com.velnovex.data.models.Device;
import com.velnovex.data.models.ILAssetDescriptor;
import com.velnovex.data.models.ILAssetTokens;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.data.serviceagents.ServiceAgentProgressCallback;
import com.velnovex.data.serviceagents.velnovexServiceAgent;

import java.util.ArrayList;
import java.util.List;

public class ILAssetManager {

    private static ILAssetManager instance;
    private List<ILAssetDescriptor> assetDescriptors;
    private ILAssetTokens assetTokens;
    /**
     * Epoch milliseconds of the last successful descriptor fetch; 0 means the value has not yet
     * been read from preferences.
     */
    private long lastAssetCheck;
    /**
     * Descriptors matching the device given to the latest fetchFirmwares call; the list is
     * replaced on each call.
     */
    private List<ILAssetDescriptor> currentAssetDescriptor;

    public synchronized static ILAssetManager sharedInstance() {
        if (instance == null) {
            instance = new ILAssetManager();
        }
        return instance;
    }

    /**
     * Compares each target model string with the decimal form of modelNumber, so "12" matches 12
     * but "012" does not; returns the first match, or null when nothing is cached or nothing
     * matches.
     */
    public ILAssetDescriptor getAssetDescriptorFor(int modelNumber) {
        Log.v("ILAssetManager", "Asset Descriptors for:" + modelNumber);
        if (assetDescriptors == null) return null;

        for (ILAssetDescriptor descriptor : assetDescriptors) {

            Log.v("ILAssetManager", "Asset Descriptors for:" + descriptor.getTargetModel() + " are:" + descriptor.getVersion());

            if (descriptor.getTargetModel().equals(String.valueOf(modelNumber))) return descriptor;
        }

        return null;
    }

    public void checkForAssets(final ServiceAgentCallback callback) {
        Log.d("ILAssetManager", "checkForAssets");

        // Reading the stored time lets the 24-hour window survive a restart, but the descriptors
        // live only in memory, so an empty list still triggers a fetch.
        if (0 == lastAssetCheck) {
            long result = SharedPrefManager.sharedManager().getSharedDataLong("LastAssetCheckDate");
            lastAssetCheck = result;
        }

        // Uses the cache only when it is non-empty and under 86,400,000 ms old; for example, a
        // check made 23 hours ago returns the cached list with no network call.
        if (assetDescriptors != null && assetDescriptors.size() > 0 && (System.currentTimeMillis() - lastAssetCheck) < (1000 * 60 * 60 * 24)) {
            Log.d("ILAssetManager", "checkForAssets - Returning cached data");
            if (callback != null)
                callback.onSuccess(assetDescriptors);
            return;
        }

        velnovexServiceAgent agent = velnovexServiceAgent.sharedInstance();

        if (assetTokens == null) {
            agent.getAssetTokens(new ServiceAgentCallback() {
                @Override
                public void onSuccess(Object object) {
                    if (object instanceof ILAssetTokens) {
                        assetTokens = (ILAssetTokens) object;
                        // With tokens now set, this recursive call takes the else branch and
                        // fetches descriptors, or it returns the cache if the time window allows.
                        checkForAssets(callback);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    if (callback != null)
                        callback.onFailure(e);
                }
            });
        } else {
            agent.getAllFirmwareDetails(new ServiceAgentCallback() {
                @Override
                public void onSuccess(Object object) {
                    // The stored time is written to preferences as well, so later sessions honour
                    // the same 24-hour window.
                    assetDescriptors = (List<ILAssetDescriptor>) object; //should be a list of asset descriptors
                    lastAssetCheck = System.currentTimeMillis();
                    SharedPrefManager.sharedManager().setSharedData("LastAssetCheckDate", lastAssetCheck);
                    if (callback != null)
                        callback.onSuccess(assetDescriptors);
                }

                @Override
                public void onFailure(Exception e) {
                    if (callback != null)
                        callback.onFailure(e);
                }
            });
        }
    }

    public void prepareAssetFileData(final Device device, final ServiceAgentProgressCallback callback) {
        Log.d("ILAssetManager", "prepareAssetFileData");

        velnovexServiceAgent agent = velnovexServiceAgent.sharedInstance();

        agent.getAssetTokens(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                assetTokens = (ILAssetTokens) object;
                fetchFirmwares(device, callback);
            }

            @Override
            public void onFailure(Exception e) {
                if (callback != null)
                    callback.onFailure(e);
            }
        });
    }

    private void fetchFirmwares(Device device, final ServiceAgentProgressCallback callback) {
        Log.d("ILAssetManager", "fetchFirmwares");

        final velnovexServiceAgent agent = velnovexServiceAgent.sharedInstance();


        currentAssetDescriptor = new ArrayList<>();

        for (ILAssetDescriptor asset : assetDescriptors) {

            // Parses the target model as an int, unlike getAssetDescriptorFor, so "012" matches
            // model 12 here; a non-numeric value throws NumberFormatException.
            int modelNo = Integer.parseInt(asset.getTargetModel());

            if (device.getModelNumber() == modelNo) {
                currentAssetDescriptor.add(asset);
            }
        }

        Log.e("UpdateFirmware===>>>", "currentAssetDescriptor " + currentAssetDescriptor.size());

        // With no descriptor for this model, the method reports a failure to callback.
        if (currentAssetDescriptor.isEmpty()) {
            Log.e("UpdateFirmware===>>>", "Did not get the descriptor");
            if (callback != null)
                callback.onFailure(new Exception("No asset descriptor for model " + device.getModelNumber()));
            return;
        }

        // Progress, success and failure from the download are each passed on to callback when it
        // is not null.
        agent.getFirmwareWithAccessTokens(assetTokens, currentAssetDescriptor, new ServiceAgentProgressCallback() {
            @Override
            public void onProgress(int progress, String description) {
                if (callback != null)
                    callback.onProgress(progress, description);
            }

            @Override
            public void onSuccess(Object object) {
                if (callback != null)
                    callback.onSuccess(object);
            }

            @Override
            public void onFailure(Exception e) {
                if (callback != null)
                    callback.onFailure(e);
            }
        });
    }
}
