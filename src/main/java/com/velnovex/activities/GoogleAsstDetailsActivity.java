/*
 * Shows one screen that puts either a details fragment or a command-history fragment into a single
 * container, depending on whether SQS polling is enabled. On each start it fetches the current
 * account and then the configuration, which sets the polling flags. Local broadcasts about polling
 * changes schedule a delayed fragment refresh. A Bluetooth banner covers the screen when BLE is
 * required but off. The edit buttons mirror the history fragment's edit mode, and the activity
 * supplies that fragment with its recent commands.
 */
package com.velnovex.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.velnovex.logger.Log;

import com.velnovex.VelnovexApp;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.CommandsHistoryManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.managers.SqsPollManager;
import com.velnovex.data.models.Account;
import com.velnovex.data.models.Command;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.fragments.GoogleAsstDetailsFragment;
import com.velnovex.fragments.GoogleAsstHistoryFragment;
import com.velnovex.models.more.MoreItemsFactory;
import com.velnovex.sdk.VelnovexSDK;

import java.util.List;

/**
 * Serves as the history fragment's listener: the fragment obtains its command list through
 * getCommands.
 */
public class GoogleAsstDetailsActivity  extends BaseActivity implements GoogleAsstHistoryFragment.OnGoogleAsstHistoryInteractionListener, View.OnClickListener{
    private static final String LOG_TAG = GoogleAsstDetailsActivity.class.getSimpleName();
    /**
     * A single receiver registered for two actions in onResume and removed in onPause, so
     * broadcasts are only handled while the activity is resumed.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Kept as one instance so a pending post can be cancelled with removeCallbacks before a new
     * one is posted.
     */
    private Runnable mUpdateFragmentRunnable;
    /**
     * Besides being the banner, this view's handler is used to post the delayed fragment refresh.
     */
    private View mEnableBluetoothLayout;
    private View mEditButton;
    private View mEndEditingButton;

    @Override
    void onStatesUpdated() {

    }

    /**
     * Hides the banner and starts the bulb manager with the configured network key, but only when
     * BLE is in use and the SDK is not already connected.
     */
    @Override
    void onBluetoothEnabled() {
        mEnableBluetoothLayout.setVisibility(View.GONE);
        if(SocketManager.sharedManager().shouldUseBle() && !VelnovexSDK.sharedManager().isSDKConnected()) {
            BulbManager.sharedInstance().startBulbManagerWithNetworkKey(
                    ConfigurationManager.sharedInstance().configuration.networkKey);
        }
    }

    /**
     * bringToFront keeps the banner drawn above the fragment container, which shares its parent.
     */
    @Override
    void onBluetoothDisabled() {
        mEnableBluetoothLayout.setVisibility(View.VISIBLE);
        mEnableBluetoothLayout.bringToFront();
    }

    @Override
    void onConfigurationUpdated() {

    }

    @Override
    protected void onStart(){
        super.onStart();
        // Refreshes account and configuration on every start, not only on creation.
        reloadConfiguration();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    /**
     * The calls are chained: the configuration is only requested after a valid Account arrives.
     * Null or wrong-typed responses are logged and stop the chain.
     */
    private void reloadConfiguration() {
        AccountManager.sharedInstance().getCurrentAccount(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                if(object != null && object instanceof Account) {
                    Account account = (Account) object;
                    Log.i(LOG_TAG, "account(fetched)=" + account.jsonRepresentation());
                    ConfigurationManager.sharedInstance().getConfigurationByUID(VelnovexApp.getConfigurationUID(), new ServiceAgentCallback() {
                        @Override
                        public void onSuccess(Object object) {
                            if(object != null && object instanceof Configuration) {
                                Configuration configuration = (Configuration) object;
                                Log.i(LOG_TAG, "configuration(fetched)=" + configuration.jsonRepresentation());
                                // The polling flag is stored before it is read back on the next
                                // line, so the check uses the value just fetched.
                                SqsPollManager.sharedInstance().setIsPollingEnabled(configuration.shouldEnablePolling());
                                // Wi-Fi-only and background-connect defaults are applied only when
                                // polling is on and the manager reports that the setting is being
                                // made for the first time. Later fetches leave the user's values
                                // unchanged.
                                if(SqsPollManager.sharedInstance().isPollingEnabled()
                                        && SqsPollManager.sharedInstance().isSettingFirstTime()) {
                                    SqsPollManager.sharedInstance().setIsWifiOnly(true);
                                    SqsPollManager.sharedInstance().setConnectInBackground(true);
                                }
                            } else {
                                Log.e(LOG_TAG, "getConfigurationByUID received invalid response; response=" + object);
                            }
                        }

                        @Override
                        public void onFailure(Exception error) {
                            Log.e(LOG_TAG, "getConfigurationByUID failed; error=" + error.getLocalizedMessage());
                        }
                    });
                } else {
                    Log.e(LOG_TAG, "getCurrentAccount received invalid response; response=" + object);
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                Log.e(LOG_TAG, "getCurrentAccount failed with error; error=" + error);
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ifttt_details);
        // Must be assigned before the Bluetooth check below, because both branches touch this
        // view.
        mEnableBluetoothLayout = findViewById(R.id.enable_bluetooth_layout);
        Button enableBluetoothButton = (Button) findViewById(R.id.enable_bluetooth_button);
        enableBluetoothButton.setOnClickListener(this);
        // The banner is shown only when Bluetooth is off and BLE is required. In every other case
        // onBluetoothEnabled runs, which may start the bulb manager.
        if(!isBluetoothEnabled() && SocketManager.sharedManager().shouldUseBle()) {
            onBluetoothDisabled();
        } else {
            onBluetoothEnabled();
        }
        View upButton = findViewById(R.id.up_button);
        upButton.setOnClickListener(this);

        mEditButton = findViewById(R.id.edit_button);
        mEditButton.setOnClickListener(this);

        mEndEditingButton = findViewById(R.id.close_editing_button);
        mEndEditingButton.setOnClickListener(this);

        AppCompatTextView titleTextView = (AppCompatTextView) findViewById(R.id.title_textview);
        titleTextView.setText(R.string.title_activity_google_asst_details);

        mUpdateFragmentRunnable = new Runnable() {
            @Override
            public void run() {
                updateFragment();
            }
        };

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(LOG_TAG, "Received broadcast: " + intent.getAction());
                // Debounce: two broadcasts at 0 ms and 500 ms cancel the first post and leave one
                // refresh at about 1500 ms.
                mEnableBluetoothLayout.removeCallbacks(mUpdateFragmentRunnable);
                mEnableBluetoothLayout.postDelayed(mUpdateFragmentRunnable, 1000);
            }
        };

    }

    @Override
    protected void onResume(){
        super.onResume();

        // Runs on every resume because broadcasts sent while paused were missed, as the receiver
        // is unregistered then.
        updateFragment();

        // The same receiver is registered under two filters. The single unregisterReceiver call in
        // onPause removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver((mReceiver), new IntentFilter("NOTIF_POLLING_ENABLED"));
        LocalBroadcastManager.getInstance(this).registerReceiver((mReceiver), new IntentFilter("NOTIF_POLLING_DISABLED"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the receiver and runnable references once the activity is destroyed.
        mReceiver = null;
        mUpdateFragmentRunnable = null;
    }

    @Override
    protected  void onPause(){
        super.onPause();
        // Any exception thrown while unregistering is ignored, as noted below.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        } catch (Exception ex){
            //already unregistered
        }
    }

    private void updateFragment() {
        // Returns early when the activity is not in the foreground, for example when the delayed
        // refresh fires after the screen has gone.
        if(!isInForeground()) return;

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // With polling off, the details fragment is shown and both edit buttons are hidden.
        if(!SqsPollManager.sharedInstance().isPollingEnabled()) {
            String tag = GoogleAsstDetailsFragment.TAG;
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            // Looking the fragment up by tag avoids replacing it again on repeated refreshes.
            if(fragment == null ) {
                fragment = GoogleAsstDetailsFragment.newInstance();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container, fragment, tag);
                fragmentTransaction.commit();
            }
            mEditButton.setVisibility(View.GONE);
            mEndEditingButton.setVisibility(View.GONE);
        } else {
            // With polling on, the history fragment is shown instead.
            String tag = GoogleAsstHistoryFragment.TAG;
            GoogleAsstHistoryFragment fragment = (GoogleAsstHistoryFragment) fragmentManager.findFragmentByTag(tag);
            if(fragment == null) {
                fragment = GoogleAsstHistoryFragment.newInstance();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container, fragment, tag);
                fragmentTransaction.commit();
            }
            // Shows exactly one of the two edit buttons, according to the fragment's edit state.
            if(fragment.isEditing()) {
                mEditButton.setVisibility(View.GONE);
                mEndEditingButton.setVisibility(View.VISIBLE);
            } else {
                mEditButton.setVisibility(View.VISIBLE);
                mEndEditingButton.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id, since this activity is the listener for all four
        // buttons.
        int id = v.getId();
        if(R.id.enable_bluetooth_button == id) {
            enableBluetooth();
        } else if (R.id.up_button == id ) {
            finish();
        } else if (R.id.edit_button == id) {
            // Delegates to the factory item's click handler, passing this activity.
            MoreItemsFactory.getIftttItem().onItemClick(this);
        } else if (R.id.close_editing_button == id) {
            // Edit mode is ended only if the history fragment exists. The buttons are reset either
            // way.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(GoogleAsstHistoryFragment.TAG);
            if(fragment != null) {
                ((GoogleAsstHistoryFragment)fragment).endEditMode();
            }
            mEditButton.setVisibility(View.VISIBLE);
            mEndEditingButton.setVisibility(View.GONE);
        }

    }

    @Override
    public List<Command> getCommands() {
        // Returns the ten most recent history entries recorded under "google-action", for the
        // history fragment.
        return CommandsHistoryManager.sharedInstance().getRecent10Commands("google-action");
    }
}
