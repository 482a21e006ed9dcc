/*
 * Shows an indeterminate spinner in an alert dialog that the user cannot dismiss, for as long as
 * the hosting code keeps it open.
 */
package com.velnovex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.velnovex.blueroots.R;

/**
 * Blocking progress dialog shown while the gateway fetches the network configuration after the
 * credentials were sent to it. BaseActivity dismisses it when the gateway answers or after its
 * timeout.
 */
public class UpdateGatewayFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Non-cancelable, so back presses and outside taps do not close it; only a dismissal from
        // code ends it.
        setCancelable(false);
        ProgressBar progressBar = new ProgressBar(getActivity());
        progressBar.setIndeterminate(true);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sync_gateway)
                .setMessage("The gateway is fetching the latest configuration. Please wait...")
                .setView(progressBar)
                .create();
    }
}
