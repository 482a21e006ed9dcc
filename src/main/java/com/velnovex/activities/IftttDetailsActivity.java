/*
 * Shows either an IFTTT details fragment or an IFTTT command history fragment, depending on
 * whether SQS polling is enabled, and keeps a pair of edit buttons in step with the history
 * fragment's edit mode. On each start it fetches the current account and then the configuration by
 * UID, and copies the configuration's polling flag into SqsPollManager. While resumed, a local
 * broadcast receiver listens for polling being turned on or off and schedules a debounced
 * updateFragment, which swaps the fragment when needed. It also carries the same Bluetooth prompt
 * as the other activities, starting the bulb manager when BLE is in use.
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
import com.velnovex.fragments.IftttDetailsFragment;
import com.velnovex.fragments.IftttHistoryFragment;
import com.velnovex.models.more.MoreItemsFactory;
import com.velnovex.sdk.VelnovexSDK;

import java.util.List;

public class IftttDetailsActivity extends BaseActivity implements
        IftttHistoryFragment.OnIftttHistoryInteractionListener,
        View.OnClickListener
{
    private static final String LOG_TAG = IftttDetailsActivity.class.getSimpleName();

    /**
     * Visible only while the history fragment is shown and not editing; mEndEditingButton is its
     * opposite, and updateFragment and onClick keep exactly one of them visible in that case, with
     * both hidden when polling is off.
     */
    private View mEditButton;
    private View mEndEditingButton;

    /**
     * Created once in onCreate so the same instance can be removed and posted again, which is what
     * lets the receiver debounce.
     */
    private Runnable mUpdateFragmentRunnable;

    private BroadcastReceiver mReceiver;

    @Override
    void onBluetoothEnabled()
    {
        // Hides the prompt and, if BLE is the transport and the SDK is not connected, starts the
        // bulb manager with the loaded configuration's network key.
        mEnableBluetoothLayout.setVisibility(View.GONE);
        if (SocketManager.sharedManager().shouldUseBle() &&
                !VelnovexSDK.sharedManager().isSDKConnected()) {
            BulbManager.sharedInstance().startBulbManagerWithNetworkKey(
                    ConfigurationManager.sharedInstance().configuration.networkKey);
        }
    }

    @Override
    void onBluetoothDisabled()
    {
        mEnableBluetoothLayout.setVisibility(View.VISIBLE);
        mEnableBluetoothLayout.bringToFront();
    }

    /**
     * Besides being the Bluetooth prompt, this view is the target that mUpdateFragmentRunnable is
     * posted to and removed from.
     */
    private View mEnableBluetoothLayout;

    @Override
    void onConfigurationUpdated() {}

    @Override
    void onStatesUpdated() {}

    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs on every start, not only on creation, so coming back to the screen fetches polling
        // settings again.
        reloadConfiguration();
    }

    private void reloadConfiguration()
    {
        AccountManager.sharedInstance().getCurrentAccount(
                new ServiceAgentCallback()
                {
                    @Override
                    public void onSuccess(Object response)
                    {
                        // The instanceof check also rules out null; a response of any other type
                        // is logged and ignored, leaving polling settings as they were.
                        if (response != null && (response instanceof Account))
                        {
                            Account account = (Account)response;
                            Log.i(LOG_TAG,"account(fetched)=" + account.jsonRepresentation());

                            // Fetched only after the account request succeeds, so a failed account
                            // lookup leaves the configuration and polling state untouched.
                            ConfigurationManager.sharedInstance().getConfigurationByUID(
                                    VelnovexApp.getConfigurationUID(),
                                    new ServiceAgentCallback()
                                    {
                                        @Override
                                        public void onSuccess(Object response)
                                        {
                                            if (response != null &&
                                                    (response instanceof Configuration))
                                            {
                                                Configuration receivedConfiguration =
                                                        (Configuration)response;

                                                Log.i(LOG_TAG,"configuration(fetched)=" +
                                                        receivedConfiguration.jsonRepresentation());

                                                // The polling flag is written before it is read
                                                // back, so the check below sees the fetched
                                                // configuration's value.
                                                SqsPollManager.
                                                sharedInstance().setIsPollingEnabled(
                                                        receivedConfiguration.
                                                                shouldEnablePolling());
                                                // Wi-Fi-only and background connection are switched
                                                // on only when polling is enabled and this is the
                                                // first time it is set, so on later starts those two
                                                // settings are left as they are.
                                                if(SqsPollManager.sharedInstance().
                                                isPollingEnabled() &&
                                                        SqsPollManager.sharedInstance().
                                                                isSettingFirstTime())
                                                {
                                                    SqsPollManager.
                                                            sharedInstance().setIsWifiOnly(true);
                                                    SqsPollManager.
                                                            sharedInstance().
                                                            setConnectInBackground(true);
                                                }

                                            }
                                            else
                                            {
                                                Log.e(LOG_TAG,"getConfigurationByUID received " +
                                                        "invalid response; response=" + response);
                                            }
                                        }

                                        @Override
                                        public void onFailure(Exception exception)
                                        {
                                            Log.e(LOG_TAG,"getConfigurationByUID failed; error=" +
                                                    exception.getLocalizedMessage());
                                        }
                                    }
                            );

                        }
                        else
                        {
                            Log.e(LOG_TAG,"getCurrentAccount received invalid response; " +
                                    "response=" + response);
                        }
                    }

                    @Override
                    public void onFailure(Exception exception)
                    {
                        // Runs the callback's default failure handling before logging the error.
                        super.onFailure(exception);
                        Log.e(LOG_TAG,"getCurrentAccount failed with error; error=" + exception);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ifttt_details);

        // Bound before the state check because both Bluetooth callbacks use this view.
        mEnableBluetoothLayout = findViewById(R.id.enable_bluetooth_layout);

        Button enableBtButton = (Button)findViewById(R.id.enable_bluetooth_button);
        enableBtButton.setOnClickListener(this);

        if (isBluetoothEnabled())
        {
            onBluetoothEnabled();
        }
        else
        {
            onBluetoothDisabled();
        }

        findViewById(R.id.up_button).setOnClickListener(this);

        mEditButton = findViewById(R.id.edit_button);
        mEditButton.setOnClickListener(this);
        mEndEditingButton = findViewById(R.id.close_editing_button);
        mEndEditingButton.setOnClickListener(this);

        AppCompatTextView textView = findViewById(R.id.title_textview);
        textView.setText(R.string.title_activity_ifttt_details);

        // Wraps updateFragment so the receiver can cancel and reschedule one shared instance.
        mUpdateFragmentRunnable = new Runnable()
        {
            @Override
            public void run() {updateFragment();}
        };

        mReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context,Intent intent)
            {
                Log.i(LOG_TAG,"Received broadcast: " +
                        intent.getAction());

                // Update the UI one second after the last broadcast
                mEnableBluetoothLayout.removeCallbacks(mUpdateFragmentRunnable);
                // Cancelling the pending run before posting collapses a burst into one update:
                // broadcasts at 0 ms and 400 ms give a single updateFragment call at about 1400
                // ms.
                mEnableBluetoothLayout.postDelayed(mUpdateFragmentRunnable,1000);
            }
        };
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Called directly so the screen matches the polling state as soon as it resumes, without
        // waiting for a broadcast.
        updateFragment();

        // Refresh the UI whenever polling is enabled or disabled
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mReceiver,
                new IntentFilter("NOTIF_POLLING_ENABLED"));
        // Both actions go to the same receiver; it is registered here and unregistered in onPause,
        // so broadcasts are handled only while the activity is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mReceiver,
                new IntentFilter("NOTIF_POLLING_DISABLED"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mReceiver = null;
        mUpdateFragmentRunnable = null;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        try
        {
            // One unregister call removes the receiver from both actions registered in onResume;
            // any exception it raises is ignored.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
        catch (Exception e)
        {}
    }

    private void updateFragment()
    {
        // The delayed runnable can fire after the activity has left the foreground; in that case
        // no fragment work or button changes happen.
        if (!isInForeground())
        {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();

        // Polling off selects the details fragment; the history fragment is shown only while
        // polling is on.
        if (!SqsPollManager.sharedInstance().isPollingEnabled())
        {
            String tag = IftttDetailsFragment.TAG;
            Fragment fragment = fm.findFragmentByTag(tag);

            // A fragment already present under the tag is kept, so repeated calls do not recreate
            // it; replace removes whichever fragment was in the container before.
            if (fragment == null)
            {
                fragment = IftttDetailsFragment.newInstance();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.container, fragment, tag);
                ft.commit();
            }
            mEditButton.setVisibility(View.GONE);
            mEndEditingButton.setVisibility(View.GONE);
        }
        else
        {
            String tag = IftttHistoryFragment.TAG;
            Fragment fragment = fm.findFragmentByTag(tag);
            if (fragment == null)
            {
                fragment = IftttHistoryFragment.newInstance();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.container, fragment, tag);
                ft.commit();
            }

            // The cast relies on this tag only ever being used for an IftttHistoryFragment in this
            // class.
            if (((IftttHistoryFragment)fragment).isEditing())
            {
                mEditButton.setVisibility(View.GONE);
                mEndEditingButton.setVisibility(View.VISIBLE);
            }
            else
            {
                mEditButton.setVisibility(View.VISIBLE);
                mEndEditingButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        int viewId = view.getId();
        if (R.id.enable_bluetooth_button == viewId)
        {
            enableBluetooth();
        }
        else if (R.id.up_button == viewId)
        {
            finish();
        }
        else if (R.id.edit_button == viewId)
        {
            // Hands the edit action to the IFTTT item from MoreItemsFactory, with this activity
            // passed in.
            MoreItemsFactory.getIftttItem().onItemClick(this);
        }
        else if (R.id.close_editing_button == viewId)
        {
            FragmentManager fm = getSupportFragmentManager();
            String tag = IftttHistoryFragment.TAG;
            Fragment fragment = fm.findFragmentByTag(tag);
            // The history fragment may be absent, for example while polling is off; the buttons
            // are reset to the non-editing state either way.
            if (fragment != null)
            {
                ((IftttHistoryFragment)fragment).endEditMode();
            }
            mEditButton.setVisibility(View.VISIBLE);
            mEndEditingButton.setVisibility(View.GONE);
        }
    }

    @Override
    public List<Command> getCommands()
    {
        // Supplies the history fragment's list by asking the shared history manager for recent
        // commands under the "ifttt" key.
        return CommandsHistoryManager.sharedInstance().getRecent10Commands(
                "ifttt");
    }
}
