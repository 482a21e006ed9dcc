/*
 * Gives the IFTTT screens two shared services: a progress dialog that network callbacks can show
 * and hide, and a reachability hook. A local broadcast receiver for the online and
 * server-available notifications is registered in onResume and removed in onPause. As a result
 * onInternetAvailable fires only while the screen is in front, and only once ReachabilityManager
 * reports that it is ready.
 */
package com.velnovex.activities.ifttt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.velnovex.logger.Log;

import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.dialogs.ProgressDialogFragment;

/**
 * Base of the IFTTT screens: a progress dialog, and onInternetAvailable while resumed whenever
 * ReachabilityManager reports the network or the server back and both are reachable. It extends
 * AppCompatActivity, not BaseActivity, whose abstract hooks are package-private to
 * com.velnovex.activities and so can't be implemented from this package.
 */
public abstract class BaseIftttActivity extends AppCompatActivity {

    /**
     * This resolves to the concrete subclass's simple name, so log lines name the actual screen.
     */
    protected final String LOG_TAG = getClass().getSimpleName();

    private ProgressDialogFragment mProgressDialogFragment = new ProgressDialogFragment();

    /**
     * One receiver serves both actions, and neither broadcast alone calls the hook unless isReady
     * also holds.
     */
    private final BroadcastReceiver mReachabilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_TAG, "Received broadcast: " + intent.getAction());
            if (ReachabilityManager.sharedInstance().isReady()) {
                onInternetAvailable();
            }
        }
    };

    /**
     * Called on the main thread when the internet and the server have become reachable again.
     */
    protected void onInternetAvailable() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // The receiver is registered twice, once per filter, and the single unregisterReceiver in
        // onPause removes both registrations.
        manager.registerReceiver(mReachabilityReceiver, new IntentFilter("com.velnovex.data.reachability.NOTIF_ONLINE"));
        manager.registerReceiver(mReachabilityReceiver, new IntentFilter("com.velnovex.data.reachability.NOTIF_SERVER_AVAILABLE"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReachabilityReceiver);
    }

    /**
     * A dialog already showing is kept, so nested requests show one dialog.
     */
    public void showProgressDialog() {
        try {
            // isAdded is false both before the first show and after a dismissal, so a fresh
            // fragment replaces a dismissed one. showNow commits at once, so a call made right
            // afterwards sees isAdded as true and shows no second dialog.
            if (!mProgressDialogFragment.isAdded()) {
                mProgressDialogFragment = new ProgressDialogFragment();
                mProgressDialogFragment.showNow(getSupportFragmentManager(), "ProgressDialogFragment");
            }
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Showing Progress Error:" + e.getMessage());
        }
    }

    public void hideProgressDialog() {
        try {
            // A visible dialog is dismissed normally; otherwise the state-loss variant is used,
            // which does not throw when the state is already saved.
            if (mProgressDialogFragment.getDialog() != null && mProgressDialogFragment.getDialog().isShowing()) {
                mProgressDialogFragment.dismiss();
            } else {
                mProgressDialogFragment.dismissAllowingStateLoss();
            }
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Hiding Progress Error:" + e.getMessage());
        }
    }
}
