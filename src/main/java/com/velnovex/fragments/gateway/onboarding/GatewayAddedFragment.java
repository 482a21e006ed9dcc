/*
 * Onboarding screen confirming that a gateway was added. Building its view sets the host
 * activity's result to RESULT_OK and, when the host is GatewayOnboardingActivity, asks it to
 * update the location on the server. Back delegates to the activity; next replaces this fragment
 * with GatewayChooseConnectionFragment on the back stack, passing its own arguments along.
 */
package com.velnovex.fragments.gateway.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnovex.activities.GatewayOnboardingActivity;
import com.velnovex.blueroots.R;
import com.velnovex.widgets.CenteredLeftDrawableButton;

public class GatewayAddedFragment extends Fragment implements View.OnClickListener {

    public static String TAG = "GatewayAddedFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_gateway_added, container, false);
        // Runs on every view creation, including when the user returns here from the back stack,
        // so the result is set and updateLocationOnServer is called each time.
        getActivity().setResult(Activity.RESULT_OK);
        if (getActivity() instanceof GatewayOnboardingActivity) {
            ((GatewayOnboardingActivity) getActivity()).updateLocationOnServer();
        }
        ((ImageView)view.findViewById(R.id.gateway_added_back)).setOnClickListener(this);
        ((CenteredLeftDrawableButton)view.findViewById(R.id.gateway_added_next)).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.gateway_added_back:
                // Leaves the choice of popping the back stack or finishing to the activity's own
                // back handling.
                getActivity().onBackPressed();
                break;

            case R.id.gateway_added_next:
                goToChooseGatewayConnection();
                break;
        }
    }

    private void goToChooseGatewayConnection() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The same Bundle object is handed on, so the next fragment sees every key this one
        // received, including CONNECTED_GATEWAY_ADDRESS; when this fragment has no arguments, the
        // next one gets null.
        Bundle bundle = getArguments();
        if (getArguments() != null && getArguments().containsKey("CONNECTED_GATEWAY_ADDRESS")) {
            bundle.putString("CONNECTED_GATEWAY_ADDRESS", getArguments().getString("CONNECTED_GATEWAY_ADDRESS"));
        }
        Fragment fragment = new GatewayChooseConnectionFragment();
        fragment.setArguments(bundle);
        FragmentTransaction t = fm.beginTransaction();
        t.replace(R.id.fragment_container, fragment, GatewayChooseConnectionFragment.TAG);
        // The back-stack entry lets back return to this confirmation screen.
        t.addToBackStack(GatewayChooseConnectionFragment.TAG);
        t.commit();
    }
}
