/*
 * Lists the account's networks in a NetworkAdapter and turns the adapter's row events and
 * EditNetworkDialog's answers into server calls. Each add, rename or delete shows the progress
 * dialog and ends in refreshAfter, whose callback reads the account again; refresh hides the
 * dialog and redraws the list. Opening a network stores its uid and name in shared preferences,
 * loads it through ConfigurationManager and restarts the task on NewHomeActivity. Deleting runs in
 * steps: confirmation, a read of the network for its key, the server delete, then an optional bulb
 * reset before the last refresh.
 */
package com.velnovex.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.adapters.NetworkAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.models.Account;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.Device;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.dialogs.EditNetworkDialog;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.models.sharedconfigs.SharedConfig;
import com.velnovex.models.sharedconfigs.SharedConfigImpl;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.InterfaceSerializer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The account's networks, the current one marked: tapping one opens its home, the first row adds a
 * network and a row's edit icon renames or deletes it (EditNetworkDialog). Every change is made on
 * the server and the list is then read again from the account, and kept under "NetworkList"; a
 * deleted network's bulbs are reset first.
 */
public class NetworkActivity extends BaseActivity implements NetworkAdapter.NetworkListEventListener,
        EditNetworkDialog.OnNetworkDialogListener, YesNoDialog.OnButtonClickistener {

    private static final String LOG_TAG = NetworkActivity.class.getSimpleName();
    /**
     * Tags the delete confirmation, so onNoClick acts only on that dialog's answer.
     */
    private static final int REQ_DELETE_NETWORK = 3101;

    private final NetworkAdapter mAdapter = new NetworkAdapter();
    /**
     * The network waiting for delete confirmation. It is set in onDelete and cleared as soon as
     * onNoClick starts the delete.
     */
    private SharedConfig mConfigToDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_titled_list);
        String title = getIntent().getStringExtra("extra_title");
        ((TextView) findViewById(R.id.title_textview)).setText(title != null ? title : getString(R.string.tab_name_network));
        findViewById(R.id.up_button).setOnClickListener(v -> onBackPressed());

        RecyclerView list = findViewById(R.id.rv_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter.setNetworkListEventListener(this);
        list.setAdapter(mAdapter);
        // The cached account is shown at once; refresh then reads the account from the server and
        // shows it again.
        showNetworks();
        refresh();
    }

    @Override
    void onBluetoothEnabled() {
    }

    @Override
    void onConfigurationUpdated() {
    }

    @Override
    void onStatesUpdated() {
    }

    private void showNetworks() {
        List<SharedConfig> networks = new ArrayList<>();
        Account account = AccountManager.sharedInstance().account;
        if (account != null && account.sharedConfigurations != null) {
            for (JSONObject network : account.sharedConfigurations) {
                // Each JSON entry becomes a SharedConfigImpl. Missing keys read as 0 through
                // optInt and as an empty string through optString.
                networks.add(new SharedConfigImpl(network.optInt("privilegeType"), network.optString("uidEx"),
                        network.optString("uid"), network.optString("name"), network.optInt("ownershipType"), ""));
            }
            // The list is cached under NetworkList only when the account has one. With no account
            // the adapter gets an empty list and the cache keeps its last value.
            SharedPrefManager.sharedManager().setSharedData("NetworkList", InterfaceSerializer.getGsonForSharedConfig().toJson(networks));
        }
        // ConfigurationManager.currentConfigUid tells the adapter which row is the open network.
        mAdapter.setNetworkList("", ConfigurationManager.currentConfigUid, networks);
    }

    private void refresh() {
        AccountManager.sharedInstance().getCurrentAccount(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                // Both outcomes hide the progress dialog. This is how the dialog shown before an
                // add, rename or delete goes away, since each of them ends in refresh.
                hideProgressDialog();
                showNetworks();
            }

            @Override
            public void onFailure(Exception e) {
                hideProgressDialog();
                Log.e(LOG_TAG, "getCurrentAccount - onFailure - " + e.getMessage());
            }
        });
    }

    /**
     * A failed change reports the error and shows the list as the server has it.
     */
    private ServiceAgentCallback refreshAfter(final String action) {
        return new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                refresh();
            }

            @Override
            public void onFailure(Exception e) {
                // action fills both the log and the message, e.g. "rename" gives "Could not rename
                // the network, please try again.".
                Log.e(LOG_TAG, action + " - onFailure - " + e.getMessage());
                Toast.makeText(NetworkActivity.this, "Could not " + action + " the network, please try again.", Toast.LENGTH_LONG).show();
                refresh();
            }
        };
    }

    private void showNetworkDialog(SharedConfig config) {
        EditNetworkDialog dialog = new EditNetworkDialog();
        Bundle args = new Bundle();
        // A null config means adding: edit_mode is false and the dialog gets no network.
        args.putBoolean("edit_mode", config != null);
        dialog.setArguments(args);
        dialog.setConfig(config);
        dialog.show(getSupportFragmentManager(), "EditNetworkDialog");
    }

    // region [ NetworkAdapter.NetworkListEventListener ]

    /**
     * Makes the network current, loads it (or its cached copy when offline) and opens its home.
     */
    @Override
    public void onSelectNetwork(final SharedConfig config, boolean enable) {
        // getName() serves as the network's uid throughout. Picking the network that is already
        // open and loaded just closes this screen.
        if (config.getName().equals(ConfigurationManager.currentConfigUid) && ConfigurationManager.sharedInstance().configuration != null) {
            finish();
            return;
        }
        // The uid and display name are stored before loading, so the home title, which reads
        // KEY_CURRENT_NETWORK_NAME, shows the chosen network. An empty display name leaves the
        // stored name as it was.
        SharedPrefManager.sharedManager().setSharedData("KEY_CURRENT_CONFIG_UID", config.getName());
        if (!TextUtils.isEmpty(config.getDisplayName())) {
            SharedPrefManager.sharedManager().setSharedData("KEY_CURRENT_NETWORK_NAME", config.getDisplayName());
        }
        ConfigurationManager.sharedInstance().setCurrentConfigUid(config.getName());
        showProgressDialog();
        ConfigurationManager.sharedInstance().getConfigurationByUID(config.getName(), new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                hideProgressDialog();
                openHome(config);
            }

            @Override
            public void onFailure(Exception e) {
                hideProgressDialog();
                Log.e(LOG_TAG, "getConfigurationByUID - onFailure - " + e.getMessage());
                // A failed load still calls openHome, which shows the error dialog when no usable
                // configuration is there.
                openHome(config);
            }
        });
    }

    private void openHome(SharedConfig config) {
        // With no configuration, or a network key of 0, the network cannot be reached, so an error
        // dialog shows and this screen stays.
        if (ConfigurationManager.sharedInstance().configuration == null || ConfigurationManager.sharedInstance().configuration.networkKey == 0) {
            YesNoDialog.newInstance(getString(R.string.msg_err_unable_to_fetch_network), getString(R.string.title_err_unable_to_fetch_network),
                    getString(R.string.alert_button_ok), null).show(getSupportFragmentManager(), null);
            return;
        }
        // The row's access level is copied onto the configuration; NewHomeActivity reads it, for
        // example to hide adding devices at level 2.
        ConfigurationManager.sharedInstance().configuration.accessLevel = config.getAccessLevel();
        Intent intent = new Intent(this, NewHomeActivity.class);
        // NEW_TASK with CLEAR_TASK removes every screen in the task, this one included, so back
        // from the new home leaves the app.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onEditNetwork(SharedConfig config) {
        showNetworkDialog(config);
    }

    @Override
    public void onAddNetwork() {
        showNetworkDialog(null);
    }

    // endregion

    // region [ EditNetworkDialog.OnNetworkDialogListener ]

    @Override
    public void onEditNetwork(SharedConfig config, String name) {
        // The home title reads KEY_CURRENT_NETWORK_NAME, so renaming the open network stores the
        // new name at once, before the server answers.
        if (config.getName().equals(ConfigurationManager.currentConfigUid)) {
            SharedPrefManager.sharedManager().setSharedData("KEY_CURRENT_NETWORK_NAME", name);
        }
        showProgressDialog();
        AccountManager.sharedInstance().renameNetwork(config.getEmail(), name, name, refreshAfter("rename"));
    }

    @Override
    public void onDelete(SharedConfig config) {
        // The open network cannot be deleted; the user has to switch to another one first.
        if (config.getName().equals(ConfigurationManager.currentConfigUid)) {
            Toast.makeText(this, "Open another network before deleting this one.", Toast.LENGTH_LONG).show();
            return;
        }
        mConfigToDelete = config;
        // Invitation status 3 picks the wording for a shared network.
        YesNoDialog dialog = YesNoDialog.newInstance(getString(config.getInvitationStatus() == 3 ? R.string.msg_delete_network_shared : R.string.msg_delete_network),
                getString(R.string.delete_network), getString(R.string.alert_button_no), getString(R.string.alert_button_yes));
        dialog.setListener(this, REQ_DELETE_NETWORK);
        dialog.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onAddNetwork(String name) {
        showProgressDialog();
        AccountManager.sharedInstance().addNetwork(name, "", refreshAfter("add"));
    }

    // endregion

    @Override
    public void onYesClick(int reqCode) {
    }

    /**
     * The second button ("Yes") confirms. As the first network list's delete: the network's key is
     * read, the network deleted, and then its bulbs reset (resetBulbs).
     */
    @Override
    public void onNoClick(int reqCode) {
        if (reqCode == REQ_DELETE_NETWORK && mConfigToDelete != null) {
            showProgressDialog();
            // The email is kept in a final local because mConfigToDelete is cleared before the
            // callbacks run.
            final String email = mConfigToDelete.getEmail();
            ConfigurationManager.sharedInstance().getConfigurationWithoutCheckingByUID(mConfigToDelete.getName(), new ServiceAgentCallback() {
                @Override
                public void onSuccess(Object result) {
                    Configuration network = (Configuration) result;
                    // The key is passed only when the network still has groups. A network with no
                    // groups, or one that could not be read (key 0), is deleted without a bulb
                    // reset.
                    deleteNetwork(email, network.nonDeletedGroups().size() > 0 ? network.networkKey : 0);
                }

                @Override
                public void onFailure(Exception e) {
                    deleteNetwork(email, 0);
                }
            });
            // Cleared at once, so a second confirmation does nothing.
            mConfigToDelete = null;
        }
    }

    private void deleteNetwork(String email, final int networkKey) {
        final ServiceAgentCallback after = refreshAfter("delete");
        AccountManager.sharedInstance().deleteNetwork(email, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                // With a key, resetBulbs takes over and refreshes when it ends; with 0 the list is
                // refreshed straight away.
                if (networkKey != 0) {
                    resetBulbs(networkKey);
                } else {
                    after.onSuccess(result);
                }
            }

            @Override
            public void onFailure(Exception e) {
                after.onFailure(e);
            }
        });
    }

    /**
     * For 30 s each bulb of the deleted network that connects is reset; then the lights are reached
     * with the open network's key again.
     */
    private void resetBulbs(int networkKey) {
        // Every connection is dropped and the bulb manager restarts with the deleted network's
        // key, so only that network's bulbs connect, in remove mode.
        VelnovexSDK.sharedManager().disconnectAll();
        BulbManager.sharedInstance().enterRemoveMode();
        BulbManager.sharedInstance().startBulbManagerWithNetworkKey(networkKey);
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast carries the bulb's MAC as a string. A MAC that is not among the
                // connected devices is ignored.
                Device bulb = BulbManager.sharedInstance().getConnectedDevice(Device.stringToMacByteArray(intent.getStringExtra("data")));
                if (bulb != null) {
                    BulbManager.sharedInstance().manufactureResetNetwork();
                    BulbManager.sharedInstance().resetBulb(bulb, new ServiceAgentCallback());
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("NOTIF_BULB_MANAGER_BULB_CONNECTED"));
        // After 30000 ms the receiver is removed and remove mode, search and connections end. The
        // manager then starts again with the open network's key if one is loaded, and refresh
        // hides the progress dialog.
        new Handler().postDelayed(() -> {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            BulbManager.sharedInstance().exitRemoveMode();
            BulbManager.sharedInstance().stopSearchingBulbs();
            BulbManager.sharedInstance().disconnectAllBulbs();
            Configuration current = ConfigurationManager.sharedInstance().configuration;
            if (current != null) {
                BulbManager.sharedInstance().startBulbManagerWithNetworkKey(current.networkKey);
            }
            refresh();
        }, 30000);
    }
}
