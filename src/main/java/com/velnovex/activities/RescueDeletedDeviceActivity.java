/*
 * Puts the light layer into rescue mode, scans with the current network key, and fills
 * RescueDeviceAdapter from local broadcasts: a deleted-device notice adds a row, and connection
 * and signal notices refresh one row. The adapter's buttons call back into onConnect,
 * onDisconnect, onBlink and onReset, which drive BulbManager by MAC. The search starts only once
 * Bluetooth is available and a configuration exists. It stops in onStop, and onDestroy undoes
 * rescue mode and the socket-skipping flag. onDeletedDeviceFound and onDeviceReset are the hooks
 * that subclasses extend.
 */
package com.velnovex.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.adapters.RescueDeviceAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.serviceagents.ServiceAgentCallback;

/**
 * Finds devices still paired to this network but deleted from its configuration (BulbManager's
 * rescue mode reports them as NOTIF_BULB_MANAGER_BULB_DELETED) and lists them (RescueDeviceAdapter):
 * each can be connected, blinked to find it, and reset to factory settings, after which it can be
 * added again like a new device. Leaving the screen ends rescue mode and hands the lights back to
 * the usual transport.
 */
public class RescueDeletedDeviceActivity extends BaseActivity implements RescueDeviceAdapter.OnRescueDeviceListener {

    private static final String LOG_TAG = RescueDeletedDeviceActivity.class.getSimpleName();

    /**
     * Protected, so subclasses can update and count the same rows.
     */
    protected final RescueDeviceAdapter mAdapter = new RescueDeviceAdapter();
    protected TextView mMessage;
    /**
     * True from startSearch until onStop, so repeated permission or Bluetooth callbacks do not
     * start a second scan.
     */
    private boolean mSearching;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The four registered actions carry the MAC in "data". A notice without one refreshes
            // every row. A deleted-device notice adds a row, and any other notice redraws only
            // that MAC's row.
            String mac = intent.getStringExtra("data");
            if (mac == null) {
                mAdapter.notifyDataSetChanged();
            } else if ("NOTIF_BULB_MANAGER_BULB_DELETED".equals(intent.getAction())) {
                onDeletedDeviceFound(mac);
            } else {
                mAdapter.updateDevice(mac);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_titled_list);
        ((TextView) findViewById(R.id.title_textview)).setText("Rescue deleted devices");
        findViewById(R.id.up_button).setOnClickListener(v -> onBackPressed());
        mMessage = findViewById(R.id.tv_list_message);
        mMessage.setVisibility(View.VISIBLE);
        mMessage.setText("Searching for devices deleted from this network...");

        RecyclerView list = findViewById(R.id.rv_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter.setListener(this);
        list.setAdapter(mAdapter);
        // Socket skipping is set before rescue mode is entered, and onDestroy clears it again
        // before picking the transport to go back to.
        SocketManager.sharedManager().setSkippingSocketOn(true);
        BulbManager.sharedInstance().enterRescueMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        // Each action is registered against the same receiver, so the single unregister call in
        // onPause removes all four.
        for (String action : new String[]{"NOTIF_BULB_MANAGER_BULB_DELETED", "NOTIF_RSSI_UPDATED",
                "NOTIF_BULB_MANAGER_BULB_CONNECTED", "NOTIF_BULB_MANAGER_BULB_DISCONNECTED"}) {
            broadcasts.registerReceiver(mReceiver, new IntentFilter(action));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Notices sent while the screen is paused are lost. The next notice for a MAC, or one
        // without a MAC, redraws the row.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    protected void readyToRunWithAllPermissionsAndBluetoothGpsEnabled() {
        // When Bluetooth is still off, the search waits for onBluetoothEnabled instead.
        if (isBluetoothEnabled()) {
            startSearch();
        }
    }

    @Override
    void onBluetoothEnabled() {
        startSearch();
    }

    @Override
    void onBluetoothDisabled() {
        super.onBluetoothDisabled();
        mMessage.setText(R.string.msg_bluetooth_not_available);
    }

    @Override
    void onConfigurationUpdated() {
    }

    @Override
    void onStatesUpdated() {
    }

    /**
     * The network's bulbs are scanned for with its key; in rescue mode the ones it no longer holds
     * are reported instead of connected.
     */
    private void startSearch() {
        // Without a configuration there is no network key to scan with, so nothing starts and
        // mSearching stays false for a later attempt.
        if (mSearching || ConfigurationManager.sharedInstance().configuration == null) {
            return;
        }
        mSearching = true;
        // The transport is switched to BLE first, because the scan and connections below go over
        // Bluetooth.
        BulbManager.sharedInstance().stopSocketAndUseBle();
        BulbManager.sharedInstance().startBulbManagerWithNetworkKey(ConfigurationManager.sharedInstance().configuration.networkKey);
        BulbManager.sharedInstance().searchForStrongestSignalBulbsExcludingMacs(false);
    }

    protected void onDeletedDeviceFound(String mac) {
        mAdapter.addDevice(mac);
        // The count comes from the adapter after the add. For example, a third device reported
        // gives "3 deleted devices found."
        mMessage.setText(mAdapter.getItemCount() + " deleted devices found.");
    }

    // region [ RescueDeviceAdapter.OnRescueDeviceListener ]

    @Override
    public void onConnect(final String mac) {
        BulbManager.sharedInstance().connectBulb(Device.stringToMacByteArray(mac), new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                // The row is redrawn on success and on failure alike, so it shows the device's
                // current connection state either way.
                mAdapter.updateDevice(mac);
            }

            @Override
            public void onFailure(Exception e) {
                Log.w(LOG_TAG, "connect " + mac + " failed: " + e.getMessage());
                Toast.makeText(RescueDeletedDeviceActivity.this, "Could not connect to " + mac, Toast.LENGTH_SHORT).show();
                mAdapter.updateDevice(mac);
            }
        });
    }

    @Override
    public void onDisconnect(String mac) {
        BulbManager.sharedInstance().disconnectDevice(Device.stringToMacByteArray(mac));
        mAdapter.updateDevice(mac);
    }

    @Override
    public void onBlink(String mac) {
        // The device's MAC is converted to bytes, as in every BulbManager call here, and the blink
        // is fire-and-forget with no callback.
        BulbManager.sharedInstance().blinkBulbWithMac(Device.stringToMacByteArray(mac), new ILColor(1f, 0f, 0f), 3);
    }

    /**
     * A factory reset takes the device off the network, so it leaves the list.
     */
    @Override
    public void onReset(final String mac) {
        // The dialog stays up until the reset callback answers. Both branches hide it on the UI
        // thread, because they touch views and the adapter.
        showProgressDialog();
        BulbManager.sharedInstance().resetBulb(Device.stringToMacByteArray(mac), new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                runOnUiThread(() -> {
                    hideProgressDialog();
                    // The row is removed before onDeviceReset runs, so an override that reads
                    // getItemCount already sees the smaller list.
                    mAdapter.removeMac(mac);
                    onDeviceReset(mac, true);
                });
            }

            @Override
            public void onFailure(Exception e) {
                Log.w(LOG_TAG, "reset " + mac + " failed: " + e.getMessage());
                runOnUiThread(() -> {
                    hideProgressDialog();
                    onDeviceReset(mac, false);
                });
            }
        });
    }

    // endregion

    protected void onDeviceReset(String mac, boolean success) {
        // The default result is a toast; ResetDeletedDeviceActivity overrides this to drive its
        // queue.
        Toast.makeText(this, (success ? "Reset " : "Could not reset ") + mac, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing mSearching lets onBluetoothEnabled or the permission callback start a new scan
        // if the screen is shown again.
        if (mSearching) {
            mSearching = false;
            BulbManager.sharedInstance().stopSearchingBulbs();
        }
    }

    @Override
    protected void onDestroy() {
        // Rescue mode is left and every device is disconnected before the transport is chosen.
        // Once the skipping flag is cleared, SocketManager decides whether lights go back to the
        // socket or stay on BLE.
        BulbManager.sharedInstance().exitRescueMode();
        BulbManager.sharedInstance().disconnectAllBulbs();
        SocketManager.sharedManager().setSkippingSocketOn(false);
        if (!SocketManager.sharedManager().shouldUseBle()) {
            BulbManager.sharedInstance().stopBleAndUseSocket();
        } else {
            BulbManager.sharedInstance().stopSocketAndUseBle();
        }
        super.onDestroy();
    }
}
