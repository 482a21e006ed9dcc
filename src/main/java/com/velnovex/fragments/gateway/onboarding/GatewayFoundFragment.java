/*
 * Shows the screen saying a gateway was found, with a back arrow and a next button that both use
 * this fragment as their click listener. Back hands off to the activity's back handling. Next
 * opens GatewayOnboardingNameFragment in fragment_container and passes it this fragment's own
 * arguments bundle unchanged.
 */
package com.velnovex.fragments.gateway.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnovex.blueroots.R;

public class GatewayFoundFragment extends Fragment implements View.OnClickListener {
    public static String TAG = "GatewayFoundFragment";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_gateway_found, container, false);
        ImageView gatewayFoundBack = view.findViewById(R.id.gateway_found_back);
        gatewayFoundBack.setOnClickListener(this);
        TextView gatewayFoundNext = view.findViewById(R.id.gateway_found_next);
        gatewayFoundNext.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {

        super.onResume();
    }


    @Override
    public void onClick(View v) {
        // Only the two ids registered in onCreateView reach here; any other id falls through with
        // no action.
        switch (v.getId()) {
            case R.id.gateway_found_back:
                getActivity().onBackPressed();
                break;

            case R.id.gateway_found_next:
                FragmentManager fragmentManager;
                Fragment fragment;
                FragmentTransaction fragmentTransaction;
                fragmentManager = getActivity().getSupportFragmentManager();
                fragment = new GatewayOnboardingNameFragment();
                // The naming step gets the same arguments Bundle, so whatever earlier steps stored
                // there carries forward.
                fragment.setArguments(getArguments());
                fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.replace(R.id.fragment_container, fragment, GatewayOnboardingNameFragment.TAG);
                // Nothing is popped first, unlike on the failure screen, so pressing back on the
                // naming step returns to this screen.
                fragmentTransaction.addToBackStack(GatewayOnboardingNameFragment.TAG);
                fragmentTransaction.commit();

                break;
        }
    }
}
