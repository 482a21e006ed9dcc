/*
 * Broadcasts from BulbManager drive this screen. A found device is added to the adapter and starts
 * the connection chain, while connect, disconnect and RSSI broadcasts refresh its row, and the
 * details text when it is the selected device. Connections run one at a time through
 * connectNextDevice: on success it asks the device for its model and moves on to the next, and on
 * failure it retries after RETRY_CONNECT_MS. The flags mScanning and mConnecting keep the scan and
 * the chain from starting twice. startScan needs a loaded configuration for the network key, and
 * onDestroy undoes the socket skip set in onCreate.
 */
package com.velnovex.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.adapters.DeviceAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.sdk.VelnovexSDK;

/**
 * Diagnostics: scans over BLE in BulbManager's command center mode, lists the first four devices
 * found (DeviceAdapter) and connects to each, showing its RSSI, model and firmware. Tapping a device
 * shows its details and blinks it. The scan runs while the screen is shown; leaving the screen
 * disconnects the devices and hands the lights back to the usual transport.
 */
public class CommandCenterActivity extends BaseActivity implements DeviceAdapter.OnDeviceListener {

    private static final String LOG_TAG = CommandCenterActivity.class.getSimpleName();
    /**
     * Delay before a failed connection is tried again; a device that keeps failing is retried
     * every three seconds while scanning lasts.
     */
    private static final long RETRY_CONNECT_MS = 3000;

    private final DeviceAdapter mAdapter = new DeviceAdapter(this);
    /**
     * Created with the activity on the main thread; it brings callback results onto the UI thread
     * and carries the delayed retries, all dropped in onDestroy.
     */
    private final Handler mHandler = new Handler();
    private TextView mMessage;
    /**
     * True between startScan and stopScan; connectNextDevice starts nothing while it is false,
     * which ends the retry chain after a stop.
     */
    private boolean mScanning;
    /**
     * True while a connectBulb call is outstanding, so a broadcast arriving meanwhile cannot start
     * a second connection.
     */
    private boolean mConnecting;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action handled here carries the device MAC as text under "data"; a broadcast
            // without it is ignored.
            String mac = intent.getStringExtra("data");
            if (mac == null) {
                return;
            }
            if ("NOTIF_DEVICE_FOUND".equals(intent.getAction())) {
                // Only when addMac reports the MAC as added is the device queried and the
                // connection chain nudged.
                if (mAdapter.addMac(mac)) {
                    // A light the app is already connected to is not connected again here: ask it now.
                    byte[] address = Device.stringToMacByteArray(mac);
                    if (BulbManager.sharedInstance().isDeviceConnected(address)) {
                        showReportedModel(address);
                    }
                    connectNextDevice();
                }
                return;
            }
            // The remaining actions (RSSI, connected, disconnected) refresh the row's connection
            // state.
            mAdapter.updateConnection(mac);
            if ("NOTIF_BULB_MANAGER_BULB_DISCONNECTED".equals(intent.getAction())) {
                // A disconnect frees the device for another attempt, since connectNextDevice takes
                // the first listed device that is not connected.
                connectNextDevice();
            }
            // Details are redrawn only when the broadcast concerns the selected device, so the
            // text keeps describing the tapped one.
            DeviceAdapter.CmdDevice selected = mAdapter.getSelectedDevice();
            if (selected != null && selected.getMacAddress().equals(mac)) {
                showDetails(selected);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_titled_list);
        ((TextView) findViewById(R.id.title_textview)).setText("Command center");
        findViewById(R.id.up_button).setOnClickListener(v -> onBackPressed());
        mMessage = findViewById(R.id.tv_list_message);
        mMessage.setVisibility(View.VISIBLE);
        mMessage.setText("Searching for nearby devices...");

        RecyclerView list = findViewById(R.id.rv_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(mAdapter);
        Button blink = findViewById(R.id.btn_list_action);
        blink.setText("Blink");
        blink.setVisibility(View.VISIBLE);
        // Acts on the current selection; with nothing selected the tap does nothing.
        blink.setOnClickListener(v -> {
            DeviceAdapter.CmdDevice selected = mAdapter.getSelectedDevice();
            if (selected != null) {
                blink(selected);
            }
        });
        // The lights are reached over BLE only while this screen is open.
        SocketManager.sharedManager().setSkippingSocketOn(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        // Registered on resume and removed on pause, so broadcasts sent while paused are missed;
        // rows already in the adapter stay.
        for (String action : new String[]{"NOTIF_DEVICE_FOUND", "NOTIF_RSSI_UPDATED", "NOTIF_BULB_MANAGER_BULB_CONNECTED",
                "NOTIF_BULB_MANAGER_BULB_DISCONNECTED"}) {
            broadcasts.registerReceiver(mReceiver, new IntentFilter(action));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    protected void readyToRunWithAllPermissionsAndBluetoothGpsEnabled() {
        // When Bluetooth is off, onBluetoothEnabled starts the scan later instead.
        if (isBluetoothEnabled()) {
            startScan();
        }
    }

    @Override
    void onBluetoothEnabled() {
        startScan();
    }

    @Override
    void onBluetoothDisabled() {
        super.onBluetoothDisabled();
        stopScan();
        mMessage.setText(R.string.msg_bluetooth_not_available);
    }

    @Override
    void onConfigurationUpdated() {
    }

    @Override
    void onStatesUpdated() {
    }

    private void startScan() {
        // The mScanning check makes the repeated calls from readiness and from Bluetooth being
        // enabled harmless; without a configuration there is no network key to start BulbManager
        // with.
        if (mScanning || ConfigurationManager.sharedInstance().configuration == null) {
            return;
        }
        mScanning = true;
        // The transport is switched to BLE, the manager started with the key and command center
        // mode entered before the search begins.
        BulbManager.sharedInstance().stopSocketAndUseBle();
        BulbManager.sharedInstance().startBulbManagerWithNetworkKey(ConfigurationManager.sharedInstance().configuration.networkKey);
        BulbManager.sharedInstance().enterCommandCenterMode();
        BulbManager.sharedInstance().searchForStrongestSignalBulbsExcludingMacs(false);
    }

    private void stopScan() {
        // Reverses startScan; called from onStop, onBluetoothDisabled and onDestroy, and does
        // nothing when no scan runs.
        if (mScanning) {
            mScanning = false;
            BulbManager.sharedInstance().stopSearchingBulbs();
            BulbManager.sharedInstance().exitCommandCenterMode();
        }
    }

    /**
     * One connection at a time, to the first listed device not connected yet; a failed one is
     * tried again a little later.
     */
    private void connectNextDevice() {
        // The mScanning check here also ends the chain, including delayed retries, once the scan
        // has stopped.
        final byte[] mac = mAdapter.getDisconnectedDevice();
        if (mConnecting || mac == null || !mScanning) {
            return;
        }
        mConnecting = true;
        BulbManager.sharedInstance().connectBulb(mac, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                // Cleared before chaining, so the call below may start the next connection.
                mConnecting = false;
                mAdapter.updateConnection(Device.macAddressString(mac));
                showReportedModel(mac);
                connectNextDevice();
            }

            @Override
            public void onFailure(Exception e) {
                mConnecting = false;
                Log.w(LOG_TAG, "connect " + VelnovexSDK.bytesToString(mac) + " failed: " + e.getMessage());
                // The retry goes through mHandler so onDestroy can remove it; a broadcast calling
                // connectNextDevice before the delay ends may start the next attempt sooner, as
                // mConnecting is already false.
                mHandler.postDelayed(CommandCenterActivity.this::connectNextDevice, RETRY_CONNECT_MS);
            }
        });
    }

    /**
     * Asks the connected device for its type and then its model and firmware, as the search screen
     * does after connecting, and shows what it reports.
     */
    private void showReportedModel(final byte[] mac) {
        // A temporary Device holding only the MAC, used to carry the replies of the two requests.
        final Device bulb = new Device();
        bulb.setMacAddress(mac);
        // The info request is sent only from inside the type callback, so the type is known before
        // the model and firmware are asked for.
        BulbManager.sharedInstance().getDeviceType(bulb, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object type) {
                BulbManager.sharedInstance().updateDeviceInfo(bulb, new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object info) {
                        // The adapter and the message view are touched through mHandler, as the
                        // reply may come off the main thread.
                        mHandler.post(() -> {
                            DeviceAdapter.CmdDevice device = new DeviceAdapter.CmdDevice(Device.macAddressString(mac));
                            device.setModelNumber(bulb.getModelNumber());
                            device.setFirmwareVersion(bulb.getCurrentFirmwareNumber());
                            mAdapter.updateModel(device);
                            // The details are refreshed only if the model just read belongs to the
                            // selected device.
                            if (device.equals(mAdapter.getSelectedDevice())) {
                                showDetails(device);
                            }
                        });
                    }
                });
            }
        });
    }

    private void showDetails(DeviceAdapter.CmdDevice device) {
        byte[] mac = Device.stringToMacByteArray(device.getMacAddress());
        // RSSI and connection state are read from BulbManager at each redraw, so the text shows
        // current values rather than the adapter's.
        mMessage.setText("MAC: " + device.getMacAddress()
                + "\nModel: " + device.getModelNumber()
                + "\nFirmware: " + device.getFirmwareVersion()
                + "\nRSSI: " + BulbManager.sharedInstance().getRssiForDevice(mac)
                + "\n" + (BulbManager.sharedInstance().isDeviceConnected(mac) ? "Connected" : "Not connected"));
    }

    private void blink(DeviceAdapter.CmdDevice device) {
        BulbManager.sharedInstance().blinkBulbWithMac(Device.stringToMacByteArray(device.getMacAddress()), new ILColor(1f, 0f, 0f), 3);
    }

    @Override
    public void onDeviceClick(DeviceAdapter.CmdDevice device) {
        // A tap both shows the device's details and blinks it, so the light in the room can be
        // matched to the row.
        showDetails(device);
        blink(device);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping here keeps the scan from running while the screen is hidden.
        stopScan();
    }

    @Override
    protected void onDestroy() {
        // Pending retries and posts are dropped first so none runs during teardown; the socket
        // skip is lifted before shouldUseBle picks the transport the lights go back to.
        mHandler.removeCallbacksAndMessages(null);
        stopScan();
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
