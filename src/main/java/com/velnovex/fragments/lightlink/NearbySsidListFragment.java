/*
 * Shows nearby Wi-Fi networks and turns a pick into an SSID and password for the host activity.
 * onResume registers for scan broadcasts and starts a scan. Each broadcast, and the resume itself,
 * refills the adapter from the WifiManager's latest results. A tap on a row opens a password
 * dialog whose confirm button passes the SSID and the typed text to the host through
 * OnFragmentInteractionListener, which onAttach requires.
 */
package com.velnovex.fragments.lightlink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.adapters.SsidListAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.customlistener.InputAlertDialogListener;
import com.velnovex.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Wi-Fi networks the phone sees; picking one asks for its password and hands both to
 * the host.
 */
public class NearbySsidListFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;
    private WifiManager mWifiManager;
    private final SsidListAdapter mAdapter = new SsidListAdapter();
    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showScanResults();
        }
    };

    public static NearbySsidListFragment newInstance() {
        return new NearbySsidListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler_view_with_title, container, false);
        // Taken from the application context, so the service reference is not tied to the
        // activity. onResume and showScanResults depend on it being set here.
        mWifiManager = (WifiManager) inflater.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ((TextView) view.findViewById(R.id.title_textview)).setText("Choose the Wi-Fi network for the hub");
        RecyclerView rv = view.findViewById(R.id.recyclerview);
        rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));
        rv.setAdapter(mAdapter);
        // A row click hands its ScanResult to askPassword.
        mAdapter.setOnItemClickListener(this::askPassword);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts only refresh the list while
        // the fragment is in the foreground. The two calls must stay paired, because unregistering
        // a receiver that was never registered throws IllegalArgumentException.
        requireContext().registerReceiver(mScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The scan finishes later and is announced by the broadcast that mScanReceiver handles.
        mWifiManager.startScan();
        // Fills the list at once with whatever results the system already holds, without waiting
        // for the new scan.
        showScanResults();
    }

    @Override
    public void onPause() {
        super.onPause();
        requireContext().unregisterReceiver(mScanReceiver);
    }

    private void showScanResults() {
        List<ScanResult> visible = new ArrayList<>();
        // getScanResults is read once for the null check and again for the loop. A null answer
        // leaves the list empty rather than failing.
        if (mWifiManager.getScanResults() != null) {
            for (ScanResult r : mWifiManager.getScanResults()) {
                // Rows with an empty SSID are dropped, since there would be no name to show or
                // send.
                if (!TextUtils.isEmpty(r.SSID)) visible.add(r);
            }
        }
        // Replaces the whole list each time, so networks that drop out of the scan disappear.
        mAdapter.setSsidList(visible);
    }

    private void askPassword(ScanResult result) {
        UiUtils.showPasswordInputAlert(getActivity(), result.SSID, "Enter the password of this Wi-Fi network",
                "Password", getString(R.string.connect), new InputAlertDialogListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, String input) {
                        dialog.dismiss();
                        // The typed password is passed as given, even when it is empty. The
                        // listener check covers a dialog confirmed after the fragment has
                        // detached.
                        if (mListener != null) mListener.onWifiCredentialsProvided(result.SSID, input);
                    }

                    @Override
                    public void onDismiss() {
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Makes the host's interface a hard requirement: attaching to any other context fails
            // at once.
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onWifiCredentialsProvided(String ssid, String password);
    }
}
