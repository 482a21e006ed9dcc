/*
 * Builds the details page that the IFTTT, Alexa and Google Assistant screens show while cloud
 * polling is off. inflateDetails fills the shared layout with a caller's message, setup label and
 * setup action. It wires the cloud-control button to enableCloudControl, which switches polling on
 * in SqsPollManager and announces it with a local broadcast. The IFTTT screen's own setup action
 * starts IftttIntegrationActivity.
 */
package com.velnovex.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.velnovex.logger.Log;

import com.velnovex.activities.ifttt.IftttIntegrationActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.SqsPollManager;
import com.velnovex.data.utils.AppHelper;

/**
 * Shown by IftttDetailsActivity while cloud polling is off: IFTTT commands reach the lights only
 * through the cloud, so it offers to turn cloud control on, and opens the IFTTT subscription and
 * applets screen.
 */
public class IftttDetailsFragment extends Fragment {

    public static final String TAG = IftttDetailsFragment.class.getSimpleName();

    public static IftttDetailsFragment newInstance() {
        IftttDetailsFragment fragment = new IftttDetailsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public IftttDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Opens the in-app IFTTT screen, where the other two variants open a web page.
        return inflateDetails(inflater, container,
                "IFTTT applets control your lights through the cloud. Turn on cloud control so this phone carries out their commands; they then show up here.",
                getString(R.string.setup_ifttt_now),
                v -> startActivity(new Intent(getActivity(), IftttIntegrationActivity.class)));
    }

    /**
     * The details page the IFTTT, Alexa and Google Assistant screens share: a message, the
     * cloud-control button and a setup button.
     */
    static View inflateDetails(LayoutInflater inflater, ViewGroup container, String message, String setupText, View.OnClickListener setup) {
        // Static and reads no fragment state, so any fragment in the package can build the page
        // with its own text and action.
        View view = inflater.inflate(R.layout.fragment_integration_details, container, false);
        ((TextView) view.findViewById(R.id.tv_integration_message)).setText(message);
        Button setupButton = view.findViewById(R.id.btn_integration_setup);
        setupButton.setText(setupText);
        setupButton.setOnClickListener(setup);
        // The context comes from the clicked view, so the handler holds no reference to a
        // fragment.
        view.findViewById(R.id.btn_enable_cloud).setOnClickListener(v -> enableCloudControl(v.getContext()));
        return view;
    }

    /**
     * Turns polling on, the first time also Wi-Fi only and connecting in the background, as the
     * hosts do for a configuration that asks for polling. The broadcast makes the host switch to
     * the history.
     */
    static void enableCloudControl(Context context) {
        SqsPollManager pollManager = SqsPollManager.sharedInstance();
        // Read before polling is enabled, so the first-time defaults depend on the state as it was
        // before this tap.
        boolean firstTime = pollManager.isSettingFirstTime();
        pollManager.setIsPollingEnabled(true);
        if (firstTime) {
            pollManager.setIsWifiOnly(true);
            pollManager.setConnectInBackground(true);
        }
        Log.i(TAG, "Cloud control turned on");
        // NOTIF_POLLING_ENABLED is one of the actions AlexaHistoryFragment listens for, so an open
        // history list refreshes too.
        AppHelper.sendBroadcast(context, "NOTIF_POLLING_ENABLED", null);
    }
}
