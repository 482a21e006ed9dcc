/*
 * Keeps one loop that pulls queued messages about once a second while cloud polling is enabled, a
 * suitable network is up and the SDK reports a connected device. A system connectivity receiver
 * registered in init drives onNetworkAvailable and onNetworkLost, which add or drop a local
 * receiver for device connected and disconnected notifications; that receiver starts or stops the
 * loop. Settings are cached in boxed fields loaded lazily from shared prefs and written back by
 * the setters, which re-run shouldStartPolling. The loop is a self-reposting runnable on one
 * Handler, guarded by the polling flag, and sends a throttled heart beat alongside pulls. init
 * must run before any method that reads mContext.
 */
package com.velnovex.data.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.velnovex.logger.Log;

import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.sdk.VelnovexSDK;

import java.util.List;

/**
 * Manager class for polling by SQS process.
 *
 */
public class SqsPollManager {

    private static final String LOG_TAG = SqsPollManager.class.getSimpleName();

    /**
     * Created when the class is loaded, so the Handler built in the constructor binds to the
     * Looper of the thread that first touches this class.
     */
    private static final SqsPollManager instance = new SqsPollManager();

    /**
     * Every run of pullMessageRunnable goes through this Handler, so stopPolling can drop all
     * pending runs with a single removeCallbacks.
     */
    private Handler handler;

    public static SqsPollManager sharedInstance() {
        return instance;
    }

    private Context mContext;
    private BroadcastReceiver mServerAvailableReceiver;
    private BroadcastReceiver mBulbConnectivityReceiver;

    // Status
    private Boolean mIsPollingEnabled = null;
    /**
     * Like mIsPollingEnabled above, these boxed settings use null as not yet read; each getter
     * fills its field from shared prefs on the first call and returns the cached value after that.
     */
    private Boolean mIsWifiOnly = null;
    private Boolean mConnectInBackground = null;
    /**
     * Stored inverted: isSettingFirstTime returns true while this is false.
     */
    private Boolean mIsSettingFirstTimeFlipped = null;
    /**
     * Set by startPolling and cleared by stopPolling; the runnable reposts itself only while it is
     * true.
     */
    private boolean polling = false;
    /**
     * Starts true and nothing in this class assigns it, so the foreground checks in
     * shouldStartPolling and the runnable always pass.
     */
    private boolean inForeground = true;

    // Poll status changes listener
    public interface SqsPollStatusListener {
        void onPollingStarted();
        void onPollingEnabled();
        void onPollingDisabled();
    }
    /**
     * Set in init only when the application context implements the interface; otherwise it stays
     * null and every notification is skipped.
     */
    private SqsPollStatusListener pollStatusListener;

    private SqsPollManager() {
        handler = new Handler();
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        if (mContext instanceof SqsPollStatusListener) {
            pollStatusListener = (SqsPollStatusListener) mContext;
        }

        // Device receivers are added only when polling could start right now; otherwise
        // onNetworkAvailable or a setter adds them later.
        if (shouldStartPolling()) {
            registerBluetoothConnectivityReceivers();
        }

        // Register to make sure we can detect when network becomes unavailable
        mServerAvailableReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    ConnectivityManager cm = (ConnectivityManager)
                            context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    // A null active network means no connection at all, which is handled as a lost
                    // network.
                    boolean isAvailable = activeNetwork != null && activeNetwork.isAvailable() &&
                            activeNetwork.isConnected();
                    if (isAvailable) {
                        onNetworkAvailable();
                    } else {
                        onNetworkLost();
                    }
                }
            }
        };

        // Registered on the application context; nothing in this class unregisters it, so it keeps
        // reporting for as long as that context lives.
        mContext.registerReceiver(mServerAvailableReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * True only when cloud polling is enabled, the active network is available and connected, the
     * Wi-Fi-only rule is met, and background connection is allowed or the app is in the
     * foreground. Example: enabled, Wi-Fi-only on, active network is connected mobile data, so
     * getType differs from TYPE_WIFI and the result is false. The SDK connection is not part of
     * this check; callers test it separately.
     */
    private boolean shouldStartPolling() {
        boolean isCloudEnabled = isPollingEnabled();
        boolean shouldPull = false;

        if (isCloudEnabled) {
            // Do we have a network to actually make a call?
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            if (isWifiOnly()) {
                shouldPull = activeNetwork != null && activeNetwork.isAvailable() &&
                                 activeNetwork.isConnected() &&
                                 activeNetwork.getType() == ConnectivityManager.TYPE_WIFI &&
                                 (isConnectInBackground() || isInForeground());
            } else {
                shouldPull = activeNetwork != null && activeNetwork.isAvailable() &&
                                 activeNetwork.isConnected() &&
                                 (isConnectInBackground() || isInForeground());
            }
        }

        return shouldPull;
    }

    private void registerBluetoothConnectivityReceivers() {
        // unregisterSupportingReceivers nulls this field, which lets a later call register again.
        if (mBulbConnectivityReceiver != null) {
            return;
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);

        // Register to stop polling when device disconnects
        // or re-start polling
        mBulbConnectivityReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (!shouldStartPolling()) {
                    // If has no network, break this chain. We'll handle this later
                    // when network becomes available
                    return;
                }
                // Brings the loop in line with the SDK connection state, so a repeated connected
                // or disconnected notice changes nothing.
                if (isPolling()) {
                    // If polling but not connected -> stop it
                    if (!VelnovexSDK.sharedManager().isSDKConnected()) {
                        Log.i(LOG_TAG, "No device connected. Stopping polling loop.");
                        stopPolling();
                    }
                } else {
                    if (VelnovexSDK.sharedManager().isSDKConnected()) {
                        Log.i(LOG_TAG, "Device connected. Starting polling loop.");
                        startPolling();
                    }
                }
            }
        };

        // One receiver instance serves both notifications, so the single unregisterReceiver call
        // in unregisterSupportingReceivers removes both registrations.
        localBroadcastManager.registerReceiver(mBulbConnectivityReceiver,
                new IntentFilter("NOTIF_BULB_MANAGER_BULB_CONNECTED"));
        localBroadcastManager.registerReceiver(mBulbConnectivityReceiver,
                new IntentFilter("NOTIF_BULB_MANAGER_BULB_DISCONNECTED"));
    }

    /**
     * Runs on every connectivity broadcast without a usable network, including repeats; both steps
     * do nothing when polling is already stopped and the receiver is already gone.
     */
    private void onNetworkLost() {
        Log.v(LOG_TAG, "Network lost. Stop polling.");
        // Network lost. We can't do anything here
        stopPolling();
        // Also cancel any supporting receivers to stop checking further
        unregisterSupportingReceivers();
    }

    private void onNetworkAvailable() {
        if (!shouldStartPolling()) {
            // Polling can't run on this network; clear the flag so it can start again later
            stopPolling();
            return;
        }

        registerBluetoothConnectivityReceivers();

        // The else branch is reached when a loop is already running or the SDK has no device; in
        // both cases only the listener is told.
        if (!isPolling() && VelnovexSDK.sharedManager().isSDKConnected()) {
            startPolling();
        } else {
            if (pollStatusListener != null) {
                pollStatusListener.onPollingStarted();
            }
        }
    }

    private void unregisterSupportingReceivers() {
        if (mBulbConnectivityReceiver == null) {
            return;
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        localBroadcastManager.unregisterReceiver(mBulbConnectivityReceiver);
        // Allow the receiver to be registered again later
        mBulbConnectivityReceiver = null;
    }

    /**
     * Each run checks settings and network, then pulls once or skips. It reposts itself after 1000
     * ms only from the pull callbacks or the skip branches, and only while polling is true. The
     * three early returns before the reachability check post nothing, so the chain ends there
     * until startPolling posts it again.
     */
    private Runnable pullMessageRunnable = new Runnable()
    {
        @Override
        public void run() {
            if (!isPollingEnabled()) {
                return;
            }

            if (isWifiOnly()) {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork == null || !activeNetwork.isAvailable() ||
                        !activeNetwork.isConnected() ||
                        activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
                    return;
                }
            }

            if (!(isConnectInBackground() || isInForeground())) {
                return;
            }

            // isInternetReachable is read as a field of ReachabilityManager; when it is false the
            // pull is skipped but the chain keeps retrying.
            if(!ReachabilityManager.sharedInstance().isInternetReachable) {
                Log.w(LOG_TAG, "Internet not available. Skipping poll");
                if (isPolling()) {
                    // Retry after 1 second
                    handler.postDelayed(pullMessageRunnable, 1000);
                }
                return;
            }

            if(VelnovexSDK.sharedManager().isSDKConnected()) {
                Log.i(LOG_TAG, "Pulling message from polling runnable!");

                // The next run is posted from these callbacks, so the 1000 ms gap counts from when
                // each pull finishes, not from when it began.
                MessageManager.sharedInstance().pullMessageFromQueue(new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // Only the count of pulled messages is used here.
                        List<?> messages = (List<?>) result;
                        Log.i(LOG_TAG, messages.size() + " messages pulled");

                        if (isPolling()) {
                            handler.postDelayed(pullMessageRunnable, 1000);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.i(LOG_TAG, "Error pulling messages!");

                        if (isPolling()) {
                            // Retry after 1 second
                            handler.postDelayed(pullMessageRunnable, 1000);
                        }
                    }
                });

                // Runs right after the pull starts, whatever its outcome. Starting from 0, the
                // first run with a connected device sends a heart beat; the next goes out only
                // once more than 275000 ms have passed, so a run 275001 ms after the last send
                // triggers it while one at exactly 275000 does not.
                if (System.currentTimeMillis() - lastHearBeatMillis > 275000) {
                    lastHearBeatMillis = System.currentTimeMillis();
                    ConfigurationManager.sharedInstance().sendHeartBeat();
                }
            } else {
                Log.i(LOG_TAG, "No device connected. Not making call to pull from SQS.");
                if (isPolling()) {
                    // Retry after 1 second
                    Log.i(LOG_TAG, "Retrying in next 1.0 seconds." );
                    handler.postDelayed(pullMessageRunnable, 1000);
                }
            }
        }
    };

    // Time of the last heart beat, used to throttle heart beats while polling
    private long lastHearBeatMillis = 0;

    /**
     * Posts a run without checking whether one is already queued; every caller in this class
     * checks isPolling first, since a second post would start a second chain of reposts.
     */
    public void startPolling() {
        polling = true;
        handler.post(pullMessageRunnable);
        if (pollStatusListener != null) {
            pollStatusListener.onPollingStarted();
        }
    }

    /**
     * removeCallbacks drops only queued runs; a pull already in flight still completes, but its
     * callback sees polling false and does not repost.
     */
    public void stopPolling() {
        polling = false;
        handler.removeCallbacks(pullMessageRunnable);
    }

    public boolean isPolling() {
        return polling;
    }

    public boolean isPollingEnabled() {
        // Read once from the cloud_enabled pref and cached; later writes to that pref from
        // elsewhere are not seen here.
        if (mIsPollingEnabled == null) {
            mIsPollingEnabled =
                    SharedPrefManager.sharedManager().getSharedDataBoolean("cloud_enabled");
        }
        return mIsPollingEnabled;
    }

    public void setIsPollingEnabled(boolean isEnabled) {
        // Returning early on no change skips the pref write, the receiver changes and the listener
        // callbacks.
        if (this.isPollingEnabled() == isEnabled) {
            return;
        }
        mIsPollingEnabled = isEnabled;

        // The new value is already cached, so the shouldStartPolling shown in this log reflects
        // the resulting state.
        Log.v(LOG_TAG, "setIsPollingEnabled - enabled: " + isEnabled +
                ", shouldStartPolling():" + shouldStartPolling() +
                ", VelnovexSDK.sharedManager().isSDKConnected(): " + VelnovexSDK.sharedManager().isSDKConnected() +
                ", isPolling(): " + isPolling());

        SharedPrefManager.sharedManager()
                .setSharedData("cloud_enabled", Boolean.valueOf(isEnabled));

        if (shouldStartPolling()) {
            registerBluetoothConnectivityReceivers();
            if (!isPolling() && VelnovexSDK.sharedManager().isSDKConnected()) {
                startPolling();
            }
        } else {  // Enabled disabled or has no network
            stopPolling();
            unregisterSupportingReceivers();
        }
        // Disabling also forces Wi-Fi-only off; through setIsWifiOnly this marks the settings as
        // no longer first-time, and because polling is already disabled its own check lands in the
        // stop branch again.
        if (!isEnabled) {
            this.setIsWifiOnly(false);
        }

        if (pollStatusListener != null) {
            // The listener hears the combined result rather than the flag alone: enabling while
            // offline still reports onPollingDisabled.
            if (shouldStartPolling()) {
                pollStatusListener.onPollingEnabled();
            } else {
                pollStatusListener.onPollingDisabled();
            }
        }
    }


    public boolean isWifiOnly() {
        if (mIsWifiOnly == null) {
            mIsWifiOnly =
                    SharedPrefManager.sharedManager().getSharedDataBoolean("only_on_wifi");
        }
        return mIsWifiOnly;
    }

    public boolean isConnectInBackground() {
        if (mConnectInBackground == null) {
            mConnectInBackground =
                    SharedPrefManager.sharedManager().getSharedDataBoolean("connect_in_background");
        }
        return mConnectInBackground;
    }

    public boolean isSettingFirstTime() {
        if (mIsSettingFirstTimeFlipped == null) {
            mIsSettingFirstTimeFlipped =
                    SharedPrefManager.sharedManager().getSharedDataBoolean("is_setting_first_time");
        }
        // Returns true until setIsWifiOnly or setConnectInBackground has run once, since both
        // store true in the flag before anything else.
        return !mIsSettingFirstTimeFlipped;
    }



    public void setIsWifiOnly(boolean isEnabled) {
        // Marked before the no-change check, so even a call with the current value ends the
        // first-time state.
        this.setIsSettingFirstTimeFlipped(true);
        if (this.isWifiOnly() == isEnabled) {
            return;
        }
        Log.v(LOG_TAG, "setIsWifiOnly - wifiOnly: " + this.isWifiOnly() +
                ", shouldStartPolling():" + shouldStartPolling() +
                ", isConnectInBackground():" + isConnectInBackground() +
                ", VelnovexSDK.sharedManager().isSDKConnected(): " + VelnovexSDK.sharedManager().isSDKConnected() +
                ", isPolling(): " + isPolling());

        mIsWifiOnly= isEnabled;
        SharedPrefManager.sharedManager()
                .setSharedData("only_on_wifi", Boolean.valueOf(isEnabled));

        // Turning Wi-Fi-only on while on mobile data makes this false and stops the loop; turning
        // it off there can restart the loop if the SDK is connected.
        if (shouldStartPolling()) {
            registerBluetoothConnectivityReceivers();
            if (!isPolling() && VelnovexSDK.sharedManager().isSDKConnected()) {
                startPolling();
            }
        } else {  // Enabled disabled or has no network
            stopPolling();
            unregisterSupportingReceivers();
        }
    }

    /**
     * Unlike the other setters this starts or stops nothing; the new value takes effect at the
     * next shouldStartPolling call or runnable check.
     */
    public void setConnectInBackground(boolean isEnabled) {
        this.setIsSettingFirstTimeFlipped(true);
        if (this.isConnectInBackground() == isEnabled) {
            return;
        }
        Log.v(LOG_TAG, "setConnectInBackground - wifiOnly: " + this.isWifiOnly() +
                ", shouldStartPolling():" + shouldStartPolling() +
                ", isConnectInBackground():" + isConnectInBackground() +
                ", VelnovexSDK.sharedManager().isSDKConnected(): " + VelnovexSDK.sharedManager().isSDKConnected() +
                ", isPolling(): " + isPolling());

        mConnectInBackground= isEnabled;
        SharedPrefManager.sharedManager()
                .setSharedData("connect_in_background", Boolean.valueOf(isEnabled));

    }

    private void setIsSettingFirstTimeFlipped(boolean value) {
        // Loads the flag if needed and writes only when the value differs, so repeated
        // calls don't touch prefs.
        isSettingFirstTime();
        // The isSettingFirstTime call above guarantees the field is loaded before it is unboxed
        // for this comparison.
        if (mIsSettingFirstTimeFlipped != value) {
            mIsSettingFirstTimeFlipped = value;
            SharedPrefManager.sharedManager().setSharedData("is_setting_first_time", Boolean.valueOf(value));
        }
    }

    /**
     * Read by shouldStartPolling and the runnable; no method here changes the value it returns.
     */
    public boolean isInForeground()
    {
        return inForeground;
    }
}
