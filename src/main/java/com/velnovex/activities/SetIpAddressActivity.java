/*
 * Lets the user choose static or DHCP addressing for one device and send the chosen IP, subnet
 * mask and gateway to it over Bluetooth LE. onCreate finds the device from the intent and turns on
 * the socket-skipping flag. It then shows either the form or an enable-Bluetooth overlay, and the
 * spinner enables or disables the three address fields. Save runs validate and then
 * checkConnectionAndSendData. That method sends at once when the device is connected; otherwise it
 * connects and retries through the connect callback and a 5-second timer on mHandler. onDestroy
 * clears pending timers, clears the skip flag and picks socket or BLE again.
 */
package com.velnovex.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.velnovex.logger.Log;

import com.google.android.material.textfield.TextInputLayout;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.serviceagents.ServiceAgentCallback;

public class SetIpAddressActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key for the int device ID read in readExtras; when the extra is absent the ID
     * falls back to 0.
     */
    public static String DATA_DEVICE_ID = "device_id";

    /**
     * Bound to the main looper, so the delayed retry runnables run on the UI thread, and onDestroy
     * can cancel them all with one call.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Device mDevice;
    /**
     * Counts connect failures that lead to an immediate retry; only onFailure increments it and
     * nothing resets it, so the limit covers the whole life of this screen.
     */
    private int connectionTryCount = 0;

    @BindView(R.id.til_ipaddress)
    TextInputLayout tilIpAddress;
    @BindView(R.id.et_ipaddress)
    EditText etIpAddress;
    @BindView(R.id.til_subnetmask)
    TextInputLayout tilSubnetmask;
    @BindView(R.id.et_subnetmask)
    EditText etSubnetMask;
    @BindView(R.id.til_defaultaddress)
    TextInputLayout tilDefaultAddress;
    @BindView(R.id.et_defaultaddress)
    EditText etDefaultAddress;
    @BindView(R.id.spin_type)
    Spinner spinIpType;
    @BindView(R.id.save_button)
    Button btnSave;
    @BindView(R.id.tv_skip_bluetooth_disabled)
    AppCompatTextView tvSkipBluetoothDisabled;
    @BindView(R.id.enable_bluetooth_button)
    Button enableBluetoothButton;
    @BindView(R.id.enable_bluetooth_layout)
    FrameLayout enableBluetoothLayout;
    @BindView(R.id.title_textview)
    AppCompatTextView titleTextview;

    @OnClick(R.id.up_button)
    void onUpButton() {
        onBackPressed();
    }

    /**
     * Hides the overlay so the form can be used and switches the bulb manager to BLE, the
     * transport setIpOnGatewayViaBle sends over.
     */
    @Override
    void onBluetoothEnabled() {
        enableBluetoothLayout.setVisibility(View.GONE);
        // make sure to turn off socket logic
        BulbManager.sharedInstance().stopSocketAndUseBle();
    }

    @Override
    void onBluetoothDisabled() {
        // bringToFront draws the overlay above the form while Bluetooth is off.
        enableBluetoothLayout.setVisibility(View.VISIBLE);
        enableBluetoothLayout.bringToFront();
    }

    /**
     * Configuration and state updates need no handling on this screen.
     */
    @Override
    void onConfigurationUpdated() {

    }

    @Override
    void onStatesUpdated() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setip_address);
        ButterKnife.bind(this);
        readExtras();
        titleTextview.setText(R.string.set_ip_address);

        // Set before the Bluetooth branch below and cleared in onDestroy, so socket skipping spans
        // the whole life of this screen.
        SocketManager.sharedManager().setSkippingSocketOn(true);
        // Applies the current Bluetooth state once at start so the overlay matches it before any
        // change is reported.
        if (isBluetoothEnabled()) {
            onBluetoothEnabled();
        } else {
            onBluetoothDisabled();
        }

        btnSave.setOnClickListener(this);

        // Entries come from R.array.type_ip; sendIpData treats position 0 as "static" and any
        // other position as "dhcp".
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(spinIpType.getContext(), R.array.type_ip, R.layout.spin_right_item);
        adapter.setDropDownViewResource(R.layout.spin_dropdown_right_item_white);
        spinIpType.setAdapter(adapter);
        spinIpType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 (static) enables the three address inputs; any other position
                // disables them, in line with validate skipping its checks for position 1.
                if (position == 0) {
                    showView();
                } else {
                    hideView();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void readExtras() {
        // Looks the device up in the shared configuration; an unknown ID gives null and the
        // activity finishes.
        int deviceId = this.getIntent().getIntExtra(DATA_DEVICE_ID, 0);
        mDevice = ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(deviceId);
        if (mDevice == null) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.save_button) {
            sendIpData();
        }
    }

    /**
     * Sends the settings when mDevice is connected; otherwise it shows a progress dialog, starts a
     * connect and posts runnable to call this method again after 5 seconds. Each call builds its
     * own runnable, so a callback can only cancel the timer of the call that started its connect.
     */
    private void checkConnectionAndSendData(final String ipType, final String ipAddress, final String subnetMask, final String defaultAddress) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                checkConnectionAndSendData(ipType, ipAddress, subnetMask, defaultAddress);
            }
        };

        if (BulbManager.sharedInstance().isDeviceConnected(mDevice)) {
            hideProgressDialog();
            BulbManager.sharedInstance().setIpOnGatewayViaBle(mDevice.getMacAddress(), ipType, ipAddress, subnetMask, defaultAddress);
            Toast.makeText(SetIpAddressActivity.this, "IP Settings sent successfully!", Toast.LENGTH_SHORT).show();
        } else {
            showProgressDialog();
            mProgressDialogFragment.setMessage(getString(R.string.connecting));
            BulbManager.sharedInstance().connectBulb(mDevice.getMacAddress(), new ServiceAgentCallback() {
                @Override
                public void onSuccess(Object object) {
                    super.onSuccess(object);
                    Log.i("SetIpAddressActivity", "on Success");
                    hideProgressDialog();
                    // Cancels this call's pending timer so it does not start another connect after
                    // the settings have been sent.
                    mHandler.removeCallbacks(runnable);
                    BulbManager.sharedInstance().setIpOnGatewayViaBle(mDevice.getMacAddress(), ipType, ipAddress, subnetMask, defaultAddress);
                    Toast.makeText(SetIpAddressActivity.this, "IP settings sent successfully!", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(Exception e) {
                    super.onFailure(e);
                    Log.i("SetIpAddressActivity", "on fail" + e.getMessage());
                    // A failure whose message is a substring of the pending-connect text is
                    // ignored here and left to the 5-second timer. Any other failure, including
                    // one with no message, cancels the timer and retries at once.
                    if (e.getMessage() == null || !"Already has pending connect request velnovex".contains(e.getMessage())) {
                        mHandler.removeCallbacks(runnable);
                        // Compares before incrementing: failures at counts 0, 1 and 2 retry, so
                        // after three retries the fourth failure shows the error toast. Retries
                        // fired by the timer do not change the count.
                        if (connectionTryCount++ < 3) {
                            checkConnectionAndSendData(ipType, ipAddress, subnetMask, defaultAddress);
                        } else {
                            hideProgressDialog();
                            Toast.makeText(SetIpAddressActivity.this, "Unable to send details. Please try again", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            // Fires unless a callback or onDestroy removes it first. Each firing may start another
            // connect.
            mHandler.postDelayed(runnable, 5000);
        }
    }

    private void sendIpData() {
        if (validate()) {
            // Only the spinner position decides the type; the three field texts are sent as typed,
            // even for DHCP, where validate does not check them.
            checkConnectionAndSendData(spinIpType.getSelectedItemPosition() == 0 ? "static" : "dhcp",
                    etIpAddress.getText().toString(),
                    etSubnetMask.getText().toString(),
                    etDefaultAddress.getText().toString());
        }
    }

    /**
     * Returns true at once for DHCP (position 1). For static, checks IP, then mask, then gateway,
     * each first for emptiness and then against Patterns.IP_ADDRESS. It sets an error on the first
     * bad field and stops there; for example an IP of "192.168.1" fails the pattern, and the mask
     * is never checked.
     */
    private boolean validate() {
        if (spinIpType.getSelectedItemPosition() == 1) {
            return true;
        }
        if (TextUtils.isEmpty(etIpAddress.getText().toString())) {
            etIpAddress.setError("Enter IP Address");
            return false;
        } else if (!android.util.Patterns.IP_ADDRESS.matcher(etIpAddress.getText().toString()).matches()) {
            etIpAddress.setError("Enter Valid IP Address");
            return false;
        } else if (TextUtils.isEmpty(etSubnetMask.getText().toString())) {
            etSubnetMask.setError("Enter Net Mask");
            return false;
        } else if (!android.util.Patterns.IP_ADDRESS.matcher(etSubnetMask.getText().toString()).matches()) {
            etSubnetMask.setError("Enter valid Net Mask");
            return false;
        } else if (TextUtils.isEmpty(etDefaultAddress.getText().toString())) {
            etDefaultAddress.setError("Enter Default Gateway");
            return false;
        } else if (!android.util.Patterns.IP_ADDRESS.matcher(etDefaultAddress.getText().toString()).matches()) {
            etDefaultAddress.setError("Enter valid Default Gateway");
            return false;
        }
        return true;
    }

    /**
     * Enables the three input layouts for static addressing.
     */
    private void showView() {
        tilIpAddress.setEnabled(true);
        tilDefaultAddress.setEnabled(true);
        tilSubnetmask.setEnabled(true);
    }

    /**
     * Disables the layouts for DHCP; their text is kept and still passed to
     * checkConnectionAndSendData.
     */
    private void hideView() {
        tilIpAddress.setEnabled(false);
        tilDefaultAddress.setEnabled(false);
        tilSubnetmask.setEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending 5-second retry must not reconnect for a screen that is gone.
        mHandler.removeCallbacksAndMessages(null);
        // on activity finish revert the skip socket flag
        SocketManager.sharedManager().setSkippingSocketOn(false);
        // With the skip flag cleared, returns to the transport SocketManager prefers: socket when
        // shouldUseBle is false, BLE otherwise.
        if (!SocketManager.sharedManager().shouldUseBle()) {
            BulbManager.sharedInstance().stopBleAndUseSocket();
        } else {
            BulbManager.sharedInstance().stopSocketAndUseBle();
        }
    }
}
