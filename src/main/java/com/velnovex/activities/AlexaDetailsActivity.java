/*
 * Shows the Alexa screen. When SqsPollManager polling is off it hosts a details fragment, and when
 * polling is on it hosts a history fragment with edit and end-editing buttons. Each onStart
 * fetches the current account and then the configuration, and copies the configuration's polling
 * flag into SqsPollManager. Local polling broadcasts are received between onResume and onPause,
 * and each one schedules a fragment refresh one second later, so the fragment follows the flag.
 * Bluetooth state shows or hides an enable-Bluetooth overlay and may start the bulb manager.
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
import com.velnovex.fragments.AlexaDetailsFragment;
import com.velnovex.fragments.AlexaHistoryFragment;
import com.velnovex.models.more.MoreItemsFactory;
import com.velnovex.sdk.VelnovexSDK;

import java.util.List;

public class AlexaDetailsActivity extends BaseActivity implements AlexaHistoryFragment.OnAlexaHistoryInteractionListener,
        View.OnClickListener {

    private static final String LOG_TAG = AlexaDetailsActivity.class.getSimpleName();

    /**
     * Overlay shown while Bluetooth is off. It also serves as the view that posts and cancels the
     * delayed fragment refresh.
     */
    private View mEnableBluetoothLayout;
    private View mEditButton;
    private View mEndEditingButton;

    /**
     * The runnable and receiver are created in onCreate and dropped in onDestroy.
     */
    private Runnable mUpdateFragmentRunnable;
    private BroadcastReceiver mReceiver;

    @Override
    void onBluetoothEnabled() {
        mEnableBluetoothLayout.setVisibility(View.GONE);

        // START BULB MANAGER
        if(SocketManager.sharedManager().shouldUseBle() && !VelnovexSDK.sharedManager().isSDKConnected()) {
            BulbManager.sharedInstance().startBulbManagerWithNetworkKey(ConfigurationManager.sharedInstance().configuration.networkKey);
        }
    }

    @Override
    void onBluetoothDisabled() {
        mEnableBluetoothLayout.setVisibility(View.VISIBLE);
        // bringToFront keeps the overlay drawn above the fragment container.
        mEnableBluetoothLayout.bringToFront();
    }

    @Override
    void onStatesUpdated() {

    }

    @Override
    void onConfigurationUpdated() {

    }


    @Override
    protected void onStart() {
        super.onStart();
        // Reloading on every start lets a return to this screen pick up polling changes made
        // elsewhere.
        reloadConfiguration();
    }

    private void reloadConfiguration() {

        // The two fetches are chained: the configuration is requested only after a valid Account
        // arrives.
        AccountManager.sharedInstance().getCurrentAccount(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                // Any response that is not an Account, null included, is only logged, and the
                // configuration fetch is skipped.
                if (response != null && response instanceof Account) {
                    final Account account = (Account) response;
                    Log.i(LOG_TAG, "account(fetched)=" + account.jsonRepresentation());

                    ConfigurationManager.sharedInstance().getConfigurationByUID(VelnovexApp.getConfigurationUID(), new ServiceAgentCallback() {
                        @Override
                        public void onSuccess(Object response) {
                            if (response != null && response instanceof Configuration) {
                                Configuration configuration = (Configuration) response;
                                Log.i(LOG_TAG, "configuration(fetched)=" + configuration.jsonRepresentation());


                                // The polling flag always follows the configuration. Wi-Fi-only
                                // and background connect are set only when polling is on and this
                                // is the first time the setting is made.
                                SqsPollManager.sharedInstance().setIsPollingEnabled(configuration.shouldEnablePolling());
                                if (SqsPollManager.sharedInstance().isPollingEnabled() && SqsPollManager.sharedInstance().isSettingFirstTime()) {
                                    SqsPollManager.sharedInstance().setIsWifiOnly(true);
                                    SqsPollManager.sharedInstance().setConnectInBackground(true);
                                }
                            } else {
                                Log.e(LOG_TAG, "getConfigurationByUID received invalid response; response=" + response);
                            }
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            Log.e(LOG_TAG, "getConfigurationByUID failed; error=" + exception.getLocalizedMessage());
                        }
                    });
                } else {
                    Log.e(LOG_TAG, "getCurrentAccount received invalid response; response=" + response);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);
                Log.e(LOG_TAG, "getCurrentAccount failed with error; error=" + exception);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the activity_ifttt_details layout, with the title text set to the Alexa details
        // string below.
        setContentView(R.layout.activity_ifttt_details);

        mEnableBluetoothLayout = findViewById(R.id.enable_bluetooth_layout);
        ((Button) findViewById(R.id.enable_bluetooth_button)).setOnClickListener(this);

        // The initial overlay state follows the current Bluetooth state, so the BLE start path
        // also runs at creation when Bluetooth is already on.
        if (isBluetoothEnabled()) {
            onBluetoothEnabled();
        } else {
            onBluetoothDisabled();
        }

        findViewById(R.id.up_button).setOnClickListener(this);
        mEditButton = findViewById(R.id.edit_button);
        mEditButton.setOnClickListener(this);
        mEndEditingButton = findViewById(R.id.close_editing_button);
        mEndEditingButton.setOnClickListener(this);

        AppCompatTextView titleTextView = findViewById(R.id.title_textview);
        titleTextView.setText(R.string.title_activity_alexa_details);

        mUpdateFragmentRunnable = new Runnable() {
            @Override
            public void run() {
                AlexaDetailsActivity.this.updateFragment();
            }
        };

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(LOG_TAG, "Received broadcast: " + intent.getAction());
                // Cancelling before reposting merges a burst of broadcasts into one refresh 1000
                // ms after the last one. For example, broadcasts at 0 ms and 400 ms give a single
                // refresh at 1400 ms.
                mEnableBluetoothLayout.removeCallbacks(mUpdateFragmentRunnable);
                mEnableBluetoothLayout.postDelayed(mUpdateFragmentRunnable, 1000);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes at once on resume, since broadcasts sent while paused were not received.
        updateFragment();

        // The same receiver is registered under two filters, one per action. The single unregister
        // in onPause removes both registrations.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(mReceiver, new IntentFilter("NOTIF_POLLING_ENABLED"));
        LocalBroadcastManager.getInstance(this).
                registerReceiver(mReceiver, new IntentFilter("NOTIF_POLLING_DISABLED"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The receiver was already unregistered in onPause, so clearing these fields only drops
        // the references.
        mReceiver = null;
        mUpdateFragmentRunnable = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Any exception from unregistering is caught and ignored.
        try{
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }catch (Exception ex){}
    }

    private void updateFragment() {
        // A delayed refresh can fire after the screen has left the foreground. It does nothing
        // then, and onResume refreshes again later.
        if (!isInForeground()) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Polling off: show the details fragment and hide both edit controls.
        if (!SqsPollManager.sharedInstance().isPollingEnabled()) {
            Fragment fragment = fragmentManager.findFragmentByTag(AlexaDetailsFragment.TAG);

            // The fragment is replaced only when no fragment with this tag exists yet, so repeated
            // refreshes keep the current instance.
            if (fragment == null) {
                fragment = AlexaDetailsFragment.newInstance();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.container, fragment, AlexaDetailsFragment.TAG);
                transaction.commit();
            }

            mEditButton.setVisibility(View.GONE);
            mEndEditingButton.setVisibility(View.GONE);

        } else {

            // Looking up this tag assumes the fragment stored under it is an AlexaHistoryFragment.
            AlexaHistoryFragment fragment = (AlexaHistoryFragment) fragmentManager.findFragmentByTag(AlexaHistoryFragment.TAG);
            if (fragment == null) {
                fragment = AlexaHistoryFragment.newInstance();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.container, fragment, AlexaHistoryFragment.TAG);
                transaction.commit();
            }

            // Button visibility follows the fragment's edit state: the end-editing button shows
            // while it is editing, otherwise the edit button shows.
            if (fragment.isEditing()) {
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
        int id = v.getId();
        if (R.id.enable_bluetooth_button == id) {
            enableBluetooth();
        } else if (R.id.up_button == id) {
            finish();
        } else if (R.id.edit_button == id) {
            // The edit button hands off to the IFTTT item from MoreItemsFactory rather than
            // toggling edit mode here.
            MoreItemsFactory.getIftttItem().onItemClick(this);
        } else if (R.id.close_editing_button == id) {
            // Ends edit mode on the history fragment if it is present. The buttons are reset
            // either way.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(AlexaHistoryFragment.TAG);
            if (fragment != null) {
                ((AlexaHistoryFragment) fragment).endEditMode();
            }
            mEditButton.setVisibility(View.VISIBLE);
            mEndEditingButton.setVisibility(View.GONE);
        }
    }

    @Override
    public List<Command> getCommands() {
        // Called by the history fragment through its listener. It returns CommandsHistoryManager's
        // recent commands for the "alexa" source.
        return CommandsHistoryManager.sharedInstance().getRecent10Commands("alexa");
    }
}
