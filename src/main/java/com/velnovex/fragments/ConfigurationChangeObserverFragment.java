/*
 * Gives fragments a debounced way to react to configuration and state changes, and passes a few
 * helper calls through to the hosting activity. Two local broadcasts,
 * NOTIF_CONFIG_MANAGER_CACHE_SAVED and NOTIF_CONFIG_MANAGER_STATES_CHANGED, post runnables on the
 * root view, and those runnables call the abstract onConfigurationUpdated() or onStatesUpdated().
 * While a touch is in progress, as reported through onTouch, each runnable keeps re-posting itself
 * every second instead of calling the subclass. The receivers and runnables are created in
 * onCreate, registered only between onResume and onPause, and dropped in onDestroy.
 */
package com.velnovex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.velnovex.logger.Log;

import com.velnovex.activities.BaseActivity;
import com.velnovex.activities.DetailActivity;
import com.velnovex.activities.MainActivity;
import com.velnovex.activities.NetworkControlDetailActivity;
import com.velnovex.activities.NewHomeActivity;
import com.velnovex.data.managers.ConfigurationManager;

/**
 * Fragment that provides observer methods to catch configuration changes and state
 * updates for all its child Fragments
 */
public abstract class ConfigurationChangeObserverFragment extends Fragment implements BaseActivity.OnTouchListener {

    private static final String TAG = "ConfigurationChangeObserverFragment";

    /**
     * Set by onTouch and read by both runnables and both receivers on the main thread; true from
     * ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
     */
    private boolean mUserInteracting = false;
    private BroadcastReceiver mConfigurationUpdatedReceiver, mStatesUpdatedReceiver;
    private Runnable mOnConfigurationChangeRunnable;
    private Runnable mOnStateChangeRunnable;

    public abstract void onConfigurationUpdated();

    public abstract void onStatesUpdated();

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // While the user is touching, the runnable re-posts itself rather than calling the
        // subclass, so a list is not redrawn under a finger. If there is no view, the update is
        // dropped.
        mOnConfigurationChangeRunnable = new Runnable() {
            @Override
            public void run() {
                if (mUserInteracting) {
                    final View rootView = getView();

                    if (rootView != null) {
                        // re-post
                        rootView.removeCallbacks(this);
                        // Removing first keeps at most one pending copy, so repeated deferrals
                        // never pile up into several calls once the touch ends.
                        rootView.postDelayed(this, 1000);
                    }

                    return;
                }

                Log.i(TAG, "Calling onConfigurationUpdated()");

                onConfigurationUpdated();
            }
        };

        mOnStateChangeRunnable = new Runnable() {
            @Override
            public void run() {
                if (mUserInteracting) {
                    final View rootView = getView();

                    if (rootView != null) {
                        // re-post
                        rootView.removeCallbacks(this);
                        rootView.postDelayed(this, 1000);
                    }

                    return;
                }

                Log.i(TAG, "Calling onStatesUpdated()");
                onStatesUpdated();
            }
        };

        /** to lessen the number of onConfigurationUpdated() calls, code is submitted to the Android OS event loop
         * when we receive the NOTIF_CONFIG_MANAGER_CACHE_SAVED broadcast to reduce update churn **/
        mConfigurationUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "Received Configuration broadcast: " + intent.getAction());

                // A burst of broadcasts collapses into one call, because each broadcast cancels
                // the pending runnable before posting it again. For example, five saves during a
                // touch leave one run, 1000 ms after the last save, which then keeps deferring
                // each second until the finger lifts.
                long delay = mUserInteracting ? 1000 : 1;

                View rootView = getView();
                // Broadcasts that arrive before the view exists or after it is destroyed are
                // ignored, so no update is queued for them.
                if (rootView != null) {
                    rootView.removeCallbacks(mOnConfigurationChangeRunnable);
                    rootView.postDelayed(mOnConfigurationChangeRunnable, delay);
                }
            }
        };

        // Same debounce as the configuration receiver, but it drives onStatesUpdated() through its
        // own runnable, so one kind of update never cancels the other.
        mStatesUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "Received broadcast: " + intent.getAction());

                long delay = mUserInteracting ? 1000 : 1;

                View rootView = getView();
                if (rootView != null) {

                    rootView.removeCallbacks(mOnStateChangeRunnable);
                    rootView.postDelayed(mOnStateChangeRunnable, delay);
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receivers are already unregistered by onPause at this point; clearing the references
        // lets the anonymous classes, which hold this fragment, be collected.
        mConfigurationUpdatedReceiver = null;
        mStatesUpdatedReceiver = null;

        mOnConfigurationChangeRunnable = null;
        mOnStateChangeRunnable = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering in onResume means subclasses hear about changes only while visible and in
        // the foreground; changes made while paused do not trigger a call on return.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mConfigurationUpdatedReceiver, new IntentFilter("NOTIF_CONFIG_MANAGER_CACHE_SAVED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mStatesUpdatedReceiver, new IntentFilter("NOTIF_CONFIG_MANAGER_STATES_CHANGED"));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Must use the same receiver instances that were registered in onResume, which holds
        // because they are only replaced in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mConfigurationUpdatedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStatesUpdatedReceiver);
    }

    /***
     * Called by {@link BaseActivity} when it receives onTouchEevnts.
     * The user is considered to be interacting when the screen is being touched.
     * For ACTION_UP and ACTION_CANCEL, we resume updates
     * @param event
     */
    @Override
    public void onTouch(MotionEvent event) {

        // Only down, up and cancel change the flag; moves and other actions leave it as it is.
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            mUserInteracting = true;

        } else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
            mUserInteracting = false;
        }
    }


    /**
     * Prefers the access level held by one of the four known host activities and falls back to the
     * cached configuration's accessLevel for any other host.
     */
    protected int getAccessLevel() {
        int accessLevel;

        if (getActivity() instanceof MainActivity) {
            accessLevel = (((MainActivity) getActivity()).getAccessLevel());
        } else if (getActivity() instanceof DetailActivity) {
            accessLevel = ((DetailActivity) getActivity()).getAccessLevel();
        } else if (getActivity() instanceof NetworkControlDetailActivity) {
            accessLevel = ((NetworkControlDetailActivity) getActivity()).getAccessLevel();
        } else if (getActivity() instanceof NewHomeActivity) {
            // This branch returns straight away, so it skips the log line below.
            return ((NewHomeActivity) getActivity()).getAccessLevel();
        } else {
            accessLevel = ConfigurationManager.sharedInstance().configuration.accessLevel;
        }
        Log.i("Check::", "returning level from frag::" + accessLevel);
        return accessLevel;
    }

    /**
     * Outside a BaseActivity the check passes by returning true, so the caller goes ahead.
     */
    public boolean checkBluetoothAndInternetConditions(String groupOrGateway) {
        if (getActivity() instanceof BaseActivity) {
            return ((BaseActivity) getActivity()).checkBluetoothAndInternetConditions(groupOrGateway);

        } else {
            return true;
        }
    }

    protected void showProgressDialog() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showProgressDialog();
        }
    }

    protected void hideProgressDialog() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideProgressDialog();
        }
    }

    /**
     * Outside a BaseActivity this reports Bluetooth as off.
     */
    protected boolean isBluetoothEnabled() {
        if (getActivity() instanceof BaseActivity) {
            return ((BaseActivity) getActivity()).isBluetoothEnabled();
        } else {
            return false;
        }
    }

}
