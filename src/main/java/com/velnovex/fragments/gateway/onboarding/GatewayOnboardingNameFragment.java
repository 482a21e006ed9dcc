/*
 * Collects a name for the gateway and passes it on to the pairing screen. Next is rejected with a
 * short toast when the field holds only whitespace. Otherwise the keyboard is hidden and the name
 * is given to the host activity and added to this fragment's own argument Bundle. That same Bundle
 * becomes the pairing screen's arguments, so the connected address put there earlier goes along
 * with it.
 */
package com.velnovex.fragments.gateway.onboarding;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnovex.activities.GatewayOnboardingActivity;
import com.velnovex.blueroots.R;
import com.velnovex.utils.UiUtils;
import com.velnovex.widgets.CenteredLeftDrawableButton;
import com.velnovex.widgets.VelnovexEditText;

/**
 * Class for the fragment for Gateway Naming Screen
 * on boarding process.
 */
public class GatewayOnboardingNameFragment extends Fragment implements View.OnClickListener {
    /**
     * Used as both the fragment tag and the back stack name by the screen that opens this one.
     */
    public static String TAG = "GatewayOnboardingNameFragment";

    private VelnovexEditText gatewayName;

    /**
     * Mandatory constructor.
     */
    public GatewayOnboardingNameFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gateway_onboarding_name, container, false);

        ImageView backBtn =  (ImageView) view.findViewById(R.id.gateway_add_name_back);
        backBtn.setOnClickListener(this);
        CenteredLeftDrawableButton nextBtn = (CenteredLeftDrawableButton) view.findViewById(
                R.id.gateway_add_name_next);
        nextBtn.setOnClickListener(this);
        // Kept in a field because onClick and goToGatewayPairingFragment read its text after the
        // view is built.
        gatewayName = (VelnovexEditText) view.findViewById(R.id.gateway_name_editText);
        return view;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.gateway_add_name_back:
                getActivity().onBackPressed();
                break;
            case R.id.gateway_add_name_next:
                // Trims only for the check: "   " is rejected, while " Lamp " passes and is later
                // passed on with its spaces.
                if (TextUtils.isEmpty(gatewayName.getText().toString().trim())) {
                    Toast.makeText(getContext(), getString(R.string.error_name_empty),
                            Toast.LENGTH_SHORT).show();
                } else {
                    UiUtils.hideSoftKeyboard(gatewayName);
                    goToGatewayPairingFragment();
                }
                break;
            default:
        }
    }

    /**
     * Helping Method to perform the next fragment on
     * Navigation process.
     */
    private void goToGatewayPairingFragment() {
        // Requires the host to be a GatewayOnboardingActivity, since the activity is cast to reach
        // setGatewayName.
        String gateWayNameString = gatewayName.getText().toString();
        ((GatewayOnboardingActivity) getActivity()).setGatewayName(gateWayNameString);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Reuses this fragment's own Bundle instead of a copy, so it must be non-null;
        // "CONNECTED_GATEWAY_ADDRESS" from the intro screen is carried forward alongside
        // "gateway_name".
        Bundle args = getArguments();
        args.putString("gateway_name", gateWayNameString);
        Fragment fragment = new GatewayOnboardingPairFragment();
        fragment.setArguments(args);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(
                R.id.fragment_container,
                fragment,
                GatewayOnboardingPairFragment.TAG);
        fragmentTransaction.addToBackStack(GatewayOnboardingPairFragment.TAG);
        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();
    }
}
