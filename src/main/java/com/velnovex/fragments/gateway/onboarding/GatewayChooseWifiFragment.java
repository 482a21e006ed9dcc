/*
 * Fills a list from WifiManager scan results when the fragment resumes, when Retry is pressed, and
 * whenever the system broadcasts new results; the receiver is registered only between onResume and
 * onPause. Tapping a network asks for its password. sendCredentials then uses the gateway MAC
 * parsed once in onCreateView: it sends over the socket if SocketManager reports it connected, and
 * otherwise switches BulbManager to BLE, connects to the gateway, and sends once that succeeds.
 * The send outcome is posted to the main handler: success hides the progress dialog and opens
 * GatewayWifiConnectedFragment, and failure shows a toast.
 */
package com.velnovex.fragments.gateway.onboarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.activities.BaseActivity;
import com.velnovex.adapters.WiFiListAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.customlistener.InputAlertDialogListener;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.models.WiFiModel;
import com.velnovex.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the Wi-Fi networks the phone sees (the one it is on marked). After the password is
 * entered, the SSID and password go to the gateway at CONNECTED_GATEWAY_ADDRESS (over the open
 * socket, else over BLE after connecting to it), then GatewayWifiConnectedFragment follows with
 * the same arguments.
 */
public class GatewayChooseWifiFragment extends Fragment implements WiFiListAdapter.WifiClickCallback, View.OnClickListener {

    public static String TAG = "GatewayChooseWifiFragment";

    /**
     * Obtained from the application context in onCreateView; scan returns early while it is null.
     */
    private WifiManager mWifiManager;
    private WiFiListAdapter mAdapter;
    /**
     * Null when no gateway address was passed, in which case sendCredentials stops with a toast.
     * The same array goes to both connectBulb and setGatewaySsid.
     */
    private byte[] mGatewayMac;
    /**
     * Brings the send outcome onto the main thread before it touches views or starts a fragment
     * transaction.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each broadcast rebuilds the whole list from the current scan results.
     */
    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showScanResults();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gateway_choose_wifi, container, false);
        mWifiManager = (WifiManager) inflater.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String address = getArguments() != null ? getArguments().getString("CONNECTED_GATEWAY_ADDRESS") : null;
        // The address string is written last byte first, so the parsed bytes are reversed.
        mGatewayMac = TextUtils.isEmpty(address) ? null : Device.stringToMacByteArray(address);
        GatewayOnboardingPairFragment.reverse(mGatewayMac);

        RecyclerView rv = view.findViewById(R.id.recyclerview);
        rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));
        mAdapter = new WiFiListAdapter(rv.getContext(), this);
        rv.setAdapter(mAdapter);
        view.findViewById(R.id.iv_back).setOnClickListener(this);
        view.findViewById(R.id.btn_retry).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before scanning, so the broadcast for this scan's results is not missed;
        // onPause unregisters it, keeping the register and unregister calls paired.
        requireContext().registerReceiver(mScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        scan();
    }

    @Override
    public void onPause() {
        super.onPause();
        requireContext().unregisterReceiver(mScanReceiver);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            getActivity().onBackPressed();
        } else if (v.getId() == R.id.btn_retry) {
            scan();
        }
    }

    private void scan() {
        if (mWifiManager == null) return;
        // startScan is only a request and its return value is ignored. The cached results are
        // shown at once, and the broadcast replaces them when the new scan finishes.
        mWifiManager.startScan();
        showScanResults();
    }

    /**
     * One row per SSID (strongest first, hidden networks left out).
     */
    private void showScanResults() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        // getSSID returns the name in double quotes, for example "Home" with its quotes, so they
        // are stripped before comparing with ScanResult.SSID; with no connection the empty string
        // matches nothing.
        String connected = info != null && info.getSSID() != null ? info.getSSID().replace("\"", "") : "";
        List<ScanResult> results = new ArrayList<>();
        if (mWifiManager.getScanResults() != null) results.addAll(mWifiManager.getScanResults());
        // Descending by signal level, so a -40 dBm entry comes before a -70 dBm one.
        results.sort((a, b) -> Integer.compare(b.level, a.level));
        Set<String> seen = new HashSet<>();
        ArrayList<WiFiModel> list = new ArrayList<>();
        for (ScanResult r : results) {
            // seen.add returns false for an SSID already listed, so only the strongest access
            // point for each name is kept; entries with an empty SSID are skipped.
            if (!TextUtils.isEmpty(r.SSID) && seen.add(r.SSID)) {
                list.add(new WiFiModel(r, r.SSID.equals(connected)));
            }
        }
        mAdapter.setWifiList(list);
    }

    @Override
    public void onWifiClick(ScanResult scanResult) {
        // onDismiss does nothing, so cancelling the dialog just leaves the list showing.
        UiUtils.showPasswordInputAlert(getActivity(), scanResult.SSID, "Enter the password of this Wi-Fi network",
                "Password", getString(R.string.connect), new InputAlertDialogListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, String input) {
                        dialog.dismiss();
                        sendCredentials(scanResult.SSID, input);
                    }

                    @Override
                    public void onDismiss() {
                    }
                });
    }

    private void sendCredentials(String ssid, String password) {
        if (mGatewayMac == null) {
            Toast.makeText(getContext(), R.string.no_gateway_found, Toast.LENGTH_SHORT).show();
            return;
        }
        // Shown before either path; it is hidden either in the posted success block or in
        // onFailed.
        setProgress(true);
        // One callback shared by both paths, so the socket send and the BLE send end the same way.
        ServiceAgentCallback onSent = new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                mMainHandler.post(() -> {
                    setProgress(false);
                    goToWifiConnected();
                });
            }

            @Override
            public void onFailure(Exception ex) {
                mMainHandler.post(() -> onFailed(ex));
            }
        };
        if (SocketManager.sharedManager().isSocketConnected()) {
            BulbManager.sharedInstance().setGatewaySsid(mGatewayMac, ssid, password, onSent);
        } else {
            // In gateway mode the socket's sleep and do-not-connect flags keep BLE closed: open it first.
            BulbManager.sharedInstance().stopSocketAndUseBle();
            // Connecting has to finish before setGatewaySsid is called, so the send runs from this
            // success callback. A connect failure calls onFailed directly, without going through
            // the main handler.
            BulbManager.sharedInstance().connectBulb(mGatewayMac, new ServiceAgentCallback() {
                @Override
                public void onSuccess(Object result) {
                    BulbManager.sharedInstance().setGatewaySsid(mGatewayMac, ssid, password, onSent);
                }

                @Override
                public void onFailure(Exception ex) {
                    onFailed(ex);
                }
            });
        }
    }

    private void onFailed(Exception ex) {
        Log.w(TAG, "Could not send the Wi-Fi credentials: " + ex.getMessage());
        setProgress(false);
        // The fragment may be detached by the time a failure arrives; the toast is skipped then,
        // but the log and the progress reset still run.
        if (getContext() != null) {
            Toast.makeText(getContext(), "Could not send the Wi-Fi details to the gateway. Please try again.", Toast.LENGTH_LONG).show();
        }
    }

    private void setProgress(boolean show) {
        // Only BaseActivity hosts have a progress dialog; with any other host, nothing is shown.
        if (getActivity() instanceof BaseActivity) {
            if (show) ((BaseActivity) getActivity()).showProgressDialog();
            else ((BaseActivity) getActivity()).hideProgressDialog();
        }
    }

    private void goToWifiConnected() {
        if (getActivity() == null) return;
        Fragment fragment = new GatewayWifiConnectedFragment();
        // Passes the same Bundle on, so the next step receives CONNECTED_GATEWAY_ADDRESS and the
        // other onboarding arguments.
        fragment.setArguments(getArguments());
        // commitAllowingStateLoss lets a result that arrives after the activity saved its state
        // still navigate instead of throwing.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, GatewayWifiConnectedFragment.TAG)
                .addToBackStack(GatewayWifiConnectedFragment.TAG)
                .commitAllowingStateLoss();
    }
}
