/*
 * Searches for a new astronomical timer. Connected devices reported by broadcasts, or already
 * connected, are put in a first-in, first-out queue and handled one at a time on mHandler. Each
 * device is skipped if it is already in the configuration; otherwise its type and info are
 * fetched. The first device that proves to be an astronomical timer stops the scan, becomes the
 * listener's found device and leads to AstroFoundFragment. Other devices are disconnected, and the
 * next one is taken while BulbManager is still searching. After 90 seconds the scan stops and Try
 * Again is shown, and nextEvent then starts a fresh search.
 */
package com.velnovex.fragments.astro.onboarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.FontUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AstroSearchFragment extends BaseAstroOnBoardingFragment {

    public static final String TAG = AstroSearchFragment.class.getSimpleName();
    /**
     * The head of the list is the device being processed; afterProcessing removes it. Changes to
     * the list are made inside a lock on the list itself.
     */
    private final List<Device> mProcessBulbsQueue = new ArrayList<>();
    private Handler mHandler;
    /**
     * True while the head of the queue is being processed, so only one device is checked at a
     * time.
     */
    private boolean mProcessingQueue = false;
    private TextView tvSearch;
    private BroadcastReceiver mReceiver;
    /**
     * Kept so both timeout runnables can be removed; a success removes only the Try Again
     * runnable.
     */
    private Runnable mStopScanRunnable;
    private Runnable mShowTimeoutUiRunnable;
    /**
     * Every device handed to onNewVelnovexBulbFound in this scan, pass or fail. Used to keep the same
     * MAC from being queued twice.
     */
    private ArrayList<Device> mFoundVelnovexBulbs = new ArrayList<>();
    /**
     * Set when the timeout shows Try Again; nextEvent then restarts the search instead of moving
     * forward.
     */
    private boolean mTryAgain = false;

    public AstroSearchFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_astro_pairing, container, false);
        TextView title = view.findViewById(R.id.tv_search_title);
        setUpBackAndNext(view);

        mHandler = new Handler();
        TextView pairMessage = view.findViewById(R.id.tv_pair_message);
        tvSearch = view.findViewById(R.id.tv_progress);

        title.setText(R.string.title_search_astro_timer);
        pairMessage.setText(R.string.msg_search_astro_timer);

        FontUtil.overrideFonts(inflater.getContext(), view);
        // Runs after mHandler and tvSearch are set, because the search posts to the one and
        // animates the other.
        startSearchingForVelnovexBulbs();
        return view;
    }

    @Override
    public void nextEvent() {
        // mTryAgain is false after a device was found, so this branch moves on; afterProcessing
        // calls nextEvent for that.
        if (!mTryAgain){
            showNextButton(true);
            setButtonText(getString(R.string.button_next));
            mListener.onNext(new AstroFoundFragment(), AstroFoundFragment.TAG, null, false);
        }else {
            mTryAgain = false;
            showNextButton(false);
            startSearchingForVelnovexBulbs();
        }

    }

    private void setSearchingUI() {
        Drawable[] mDrawables = tvSearch.getCompoundDrawables();
        if (mDrawables.length > 0 && mDrawables[1] instanceof AnimationDrawable)
            ((AnimationDrawable) mDrawables[1]).start();
    }

    private void stopSearchingUI() {
        Drawable[] mDrawables = tvSearch.getCompoundDrawables();
        if (mDrawables.length > 0 && mDrawables[1] instanceof AnimationDrawable)
            ((AnimationDrawable) mDrawables[1]).stop();
    }

    /**
     * Begin scanning for Velnovex Bulbs.
     */
    public void startSearchingForVelnovexBulbs() {
        // Matched by exitSetupMode in stopScanning.
        BulbManager.sharedInstance().enterSetupMode();
        //Start Scan
        Log.d(TAG, "startSearchingForVelnovexBulbs");
        // Clearing the found list lets a retry check devices that failed in the earlier scan.
        mFoundVelnovexBulbs.clear();
        setSearchingUI();
        mProcessingQueue = false;
        // Drops the earlier try's timeouts and queued work so they cannot end this new scan early.
        mHandler.removeCallbacksAndMessages(null);
        synchronized (mProcessBulbsQueue) {
            mProcessBulbsQueue.clear();
        }

        // The receiver is reused if it still exists. stopScanning sets it to null, so a search
        // restarted after a timeout builds a new one.
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String strMacAddress = intent.getStringExtra("data");

                    // Connect and disconnect broadcasts are handled the same way apart from the
                    // log: the device is queued only if BulbManager returns a connected device for
                    // that MAC.
                    if (strMacAddress != null) {
                        byte[] macAddress = Device.stringToMacByteArray(strMacAddress);
                        if ("NOTIF_BULB_MANAGER_BULB_DISCONNECTED".equals(intent.getAction())) {
                            Log.w(TAG, "Got disconnection for: " + VelnovexSDK.bytesToString(macAddress));
                        } else {
                            Log.i(TAG, "Connected to velnovex: " + VelnovexSDK.bytesToString(macAddress));
                        }

                        Device deviceForMac = BulbManager.sharedInstance().getConnectedDevice(macAddress);
                        if (deviceForMac != null) {
                            addToProcessQueue(deviceForMac, true);
                        }
                    }
                }
            };
        }
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, new IntentFilter("NOTIF_BULB_MANAGER_BULB_CONNECTED"));

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, new IntentFilter("NOTIF_BULB_MANAGER_BULB_DISCONNECTED"));

        // The receiver is registered first, so connections made by this search are not missed.
        BulbManager.sharedInstance().searchForStrongestSignalBulbsExcludingMacs(true);

        // Stop Scanning runnable
        mStopScanRunnable = new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "Scan timeout reached. Calling stopScanning()");
                stopScanning();
                // Clears both references once the scan has ended, so a later success finds no Try
                // Again runnable to remove.
                mStopScanRunnable = null;
                mShowTimeoutUiRunnable = null;
            }
        };

        // ShowSearchTimedOutUi runnable
        mShowTimeoutUiRunnable = new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "Scan timeout reached. Calling showSearchTimedOutUi()");
                showSearchTimedOutUi();
            }
        };

        // Both delays are 90000 ms, which is 90 s. Equal delays run in the order they were posted,
        // so scanning stops before Try Again is shown.
        mHandler.postDelayed(mStopScanRunnable, 90000L);
        mHandler.postDelayed(mShowTimeoutUiRunnable, 90000L);

        // Devices connected before this search began are queued too, but only those not yet in the
        // configuration.
        for (Device device : BulbManager.sharedInstance().getAllConnectedDevices()) {
            Log.v(TAG, "Adding already connected bulb to UI...!");
            Device existingDeviceInConfig = ConfigurationManager.sharedInstance().configuration.deviceByMacAddress(device.getMacAddress());
            if (existingDeviceInConfig == null) {
                // This bulb is not yet in the user's setup
                addToProcessQueue(device, true);
            }
        }
    }

    private void showSearchTimedOutUi() {
        stopSearchingUI();
        setButtonText(getString(R.string.btn_try_again));
        mTryAgain = true;
        showNextButton(true);
    }

    /**
     * Stop scanning for velnovex bulbs.
     */
    public void stopScanning() {
        Log.d(TAG, "stopScanning");

        // Disconnects all devices, stops the search, then leaves setup mode, and finally stops
        // listening for broadcasts.
        BulbManager.sharedInstance().disconnectAllBulbs();
        BulbManager.sharedInstance().stopSearchingBulbs();

        // Ends the setup mode entered at the start of startSearchingForVelnovexBulbs.
        BulbManager.sharedInstance().exitSetupMode();

        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
            // Setting this to null tells onDestroy that the scan has already been stopped.
            mReceiver = null;
        }
    }

    /**
     * Adds a device to the list of devices to process.
     *
     * @param device                       The device to add
     * @param processImmediatelyIfPossible Use this to pass in whether to process this device right away.  If you are wanting to use the
     *                                     device in a loop you will want to pass in false to this argument so it doesn't get processed
     *                                     prematurely then call {@link #chooseNextDeviceForProcessingIfAvailable()} manually
     */
    private void addToProcessQueue(final Device device, final boolean processImmediatelyIfPossible) {
        // Posting moves every queue change onto mHandler's thread, even when the call comes from
        // the broadcast receiver.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "addToProcessQueue - " + VelnovexSDK.bytesToString(device.getMacAddress()) +
                        ", processImmediatelyIfPossible: " + processImmediatelyIfPossible);
                synchronized (mProcessBulbsQueue) {
                    // A MAC is skipped if it is already queued or was already checked in this
                    // scan. A device that failed and then reconnects is therefore not checked
                    // again.
                    if (!isDeviceInList(mProcessBulbsQueue, device) && !isDeviceInList(mFoundVelnovexBulbs, device)) {
                        mProcessBulbsQueue.add(device);
                    }

                    // Processing is triggered even when the device was a duplicate, which lets any
                    // other waiting device start.
                    if (processImmediatelyIfPossible) {
                        chooseNextDeviceForProcessingIfAvailable();
                    }
                }
            }
        });
    }

    private boolean isDeviceInList(List<Device> deviceList, Device device) {
        return indexOfDevice(deviceList, device) >= 0;
    }

    /**
     * Matches devices by comparing MAC byte arrays and returns the first index, or -1 when there
     * is no match or the list is empty.
     */
    private int indexOfDevice(List<Device> deviceList, Device device) {
        int counter = 0;
        for (Device indexDevice : deviceList) {
            if (Arrays.equals(indexDevice.getMacAddress(), device.getMacAddress())) {
                return counter;
            }
            counter++;
        }
        return -1;
    }

    /**
     * If there is a bulb in the queue that is not currently being processed, then choose it for processing next.
     */
    private void chooseNextDeviceForProcessingIfAvailable() {
        // Bring all this back to the main or the UI thread
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "chooseNextDeviceForProcessingIfAvailable - " + mProcessBulbsQueue.size() + ", mProcessingQueue: " + mProcessingQueue);
                // The chosen device stays at index 0 while it is processed, which is what lets
                // afterProcessing remove index 0 afterwards.
                if (!mProcessingQueue && mProcessBulbsQueue.size() > 0) {
                    mProcessingQueue = true;

                    // Start processing the next device
                    final Device deviceToProcess = mProcessBulbsQueue.get(0);
                    processDevice(deviceToProcess);
                }
            }
        });
    }


    /**
     * Process a device, checking whether it is an astronomical timer not yet in the configuration
     *
     * @param deviceToProcess The device we want to process
     */
    private void processDevice(final Device deviceToProcess) {
        Log.d(TAG, "processDevice - " + VelnovexSDK.bytesToString(deviceToProcess.getMacAddress()));
        // A device already in the configuration is counted as a failure, so it is disconnected and
        // the next device is taken.
        if (ConfigurationManager.sharedInstance().configuration.deviceByMacAddress(deviceToProcess.getMacAddress()) != null) {
            Log.w(TAG, VelnovexSDK.bytesToString(deviceToProcess.getMacAddress()) + " is already in configuration! Choosing next bulb");

            // afterProcessing is posted rather than called directly, so it runs after the current
            // handler task ends.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    afterProcessing(deviceToProcess, true);
                }
            });
            return;
        }

        onNewVelnovexBulbFound(deviceToProcess, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);
                afterProcessing(deviceToProcess, false);
                // Once a timer is found the Try Again runnable is removed, so a late timeout
                // cannot offer a retry.
                if (mShowTimeoutUiRunnable != null)
                    mHandler.removeCallbacks(mShowTimeoutUiRunnable);
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                afterProcessing(deviceToProcess, true);
            }
        });

    }

    /**
     * Called when the Bulb Manager finds a new velnovex bulb in range.
     * <p>
     * Reports success to the callback only if the device is an astronomical timer
     */
    public void onNewVelnovexBulbFound(final Device bulb, final ServiceAgentCallback callback) {
        Log.d(TAG, "onNewVelnovexBulbFound - " + VelnovexSDK.bytesToString(bulb.getMacAddress()));
        synchronized (mFoundVelnovexBulbs) {
            // The device is recorded before its type is fetched, so it stays blocked from the
            // queue even if the lookup fails.
            mFoundVelnovexBulbs.add(bulb);
        }

        Log.v(TAG, "Getting device type");
        // Get the device type and see what velnovex category it belongs to
        BulbManager.sharedInstance().getDeviceType(bulb, new ServiceAgentCallback() {
            @Override
            public void onSuccess(final Object data) {
                super.onSuccess(data);
                Log.v(TAG, "Device type is: " + data);
                // The type lookup's result is expected to be an Integer.
                final int deviceType = (int) data;
                BulbManager.sharedInstance().updateDeviceInfo(bulb, new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object data1) {
                        super.onSuccess(data1);
                        // The type is set on the device only after updateDeviceInfo succeeds, and
                        // only then is it tested as an astronomical timer.
                        bulb.setDeviceType(deviceType);
                        Log.d(TAG, "Adding device -> " + bulb.getName() + ", model ->" + bulb.getModelNumber());
                        if (bulb.isAstronomicalTimer()) {
                            callback.onSuccess(data1);
                        } else {
                            // Every failure is passed to the caller as a RuntimeException with its
                            // own message.
                            if (callback != null) {
                                callback.onFailure(new RuntimeException("Getting device type is not astro"));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        super.onFailure(error);
                        Log.e(TAG, "Getting device type using getDeviceInfo call failed", error);
                        if (callback != null) {
                            callback.onFailure(new RuntimeException("Getting device type using getDeviceInfo call failed"));
                        }
                    }
                });
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                Log.e(TAG, "Getting device type failed", error);
                if (callback != null) {
                    callback.onFailure(new RuntimeException("Getting device type failed"));
                }
            }
        });
    }

    /**
     * To be called at the end of processing a single device
     * <p>
     * Will carry on to the next device in the queue if one exists
     */
    private void afterProcessing(final Device device, boolean hasFailed) {
        Log.d(TAG, "afterProcessing - " + VelnovexSDK.bytesToString(device.getMacAddress()) + ", hasFailed: " + hasFailed);

        // Remove the item that just got processed from the queue
        synchronized (mProcessBulbsQueue) {
            // Removes the head of the queue, which is the device that was just processed, since
            // only the head is ever taken.
            if (mProcessBulbsQueue.size() > 0) {
                mProcessBulbsQueue.remove(0);
            }
        }

        mProcessingQueue = false;
        // After a failure the device is disconnected. The next one is taken only while BulbManager
        // is still searching; once the scan has ended, the rest of the queue is left.
        if (hasFailed) {
            BulbManager.sharedInstance().disconnectBulb(device);
            if (BulbManager.sharedInstance().isSearching()) {
                chooseNextDeviceForProcessingIfAvailable();
            } else {
                // Searching period has ended, stop processing
                Log.i(TAG, "Searched period has ended. Stop processing items in queue.");
            }
        } else {
            // Scanning stops at once. The posted step then clears pending work, records the device
            // and calls nextEvent, which moves forward because mTryAgain is false.
            stopScanning();
            mHandler.post(() -> {
                mHandler.removeCallbacksAndMessages(null);
                mListener.setFoundDevice(device);
                nextEvent();
            });
        }
    }

    @Override
    public void onDestroy() {
        // Removes the two timeouts, then everything else still pending, so nothing touches the
        // fragment after it is destroyed.
        mHandler.removeCallbacks(mStopScanRunnable);
        mHandler.removeCallbacks(mShowTimeoutUiRunnable);
        mHandler.removeCallbacksAndMessages(null);
        // A scan still running when the screen goes away is ended here.
        if (mReceiver != null) {
            // A non-null receiver means the scan was never stopped, so stopScanning disconnects
            // the devices and leaves setup mode here.
            stopScanning();
        }

        super.onDestroy();
    }
}
