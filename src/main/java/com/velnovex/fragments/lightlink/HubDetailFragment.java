/*
 * Builds a fixed detail screen from two arguments and forwards its only button press to the host
 * activity, which must implement the nested listener or attaching fails.
 */
package com.velnovex.fragments.lightlink;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnovex.blueroots.R;

/**
 * Shows the connected hub (name from its MAC, the MAC and its Wi-Fi network when known) with a
 * button that asks the host to configure the hub's Wi-Fi.
 */
public class HubDetailFragment extends Fragment {

    public static final String TAG = HubDetailFragment.class.getSimpleName();
    private static final String ARG_MAC = "ARG_MAC";
    private static final String ARG_SSID = "ARG_SSID";

    private OnFragmentInteractionListener mListener;

    /**
     * mac as VelnovexSDK.bytesToString writes it; ssid is the hub's Wi-Fi network, or null when
     * it has none yet.
     */
    public static HubDetailFragment newInstance(String mac, String ssid) {
        HubDetailFragment fragment = new HubDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MAC, mac);
        args.putString(ARG_SSID, ssid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hub_detail, container, false);
        // For example, "AA:BB:CC:DD:EE:FF" is 17 characters and substring(12) gives "EE:FF", so
        // the name shown is LightLink-EE:FF; a string of 12 characters or fewer is used whole.
        String mac = getArguments().getString(ARG_MAC, "");
        // Null or empty both display as "not configured".
        String ssid = getArguments().getString(ARG_SSID);
        // Same naming as VelnovexHub.getName: the last two bytes of the address.
        ((TextView) view.findViewById(R.id.tv_name)).setText("LightLink-" + (mac.length() > 12 ? mac.substring(12) : mac));
        ((TextView) view.findViewById(R.id.tv_mac)).setText(mac);
        ((TextView) view.findViewById(R.id.tv_wifi_name)).setText("Wi-Fi: " + (TextUtils.isEmpty(ssid) ? "not configured" : ssid));
        view.findViewById(R.id.btn_next).setOnClickListener(v -> {
            // mListener is null after onDetach, so a tap that late is ignored.
            if (mListener != null) mListener.onConfigureWifiClicked();
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host without the listener throws at once, so the listener is set whenever
        // the fragment is attached.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onConfigureWifiClicked();
    }
}
