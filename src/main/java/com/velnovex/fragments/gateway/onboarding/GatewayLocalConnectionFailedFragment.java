/*
 * Shows the failure screen for the local connection step, reusing the Wi-Fi connection failed
 * layout with its own title and message and with the scan button made visible. Four buttons reach
 * onViewClicked through ButterKnife. Back defers to the activity, skip goes to
 * GatewayOnboardingSummary, try again restarts GatewayOnboardingConnectionFragment, and scan opens
 * GatewaySetupViaSshFragment. Each forward route passes this fragment's arguments along, so flags
 * written by the connection step, such as local_connection and internet_connectivity, reach the
 * next screen.
 */
package com.velnovex.fragments.gateway.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.velnovex.blueroots.R;

public class GatewayLocalConnectionFailedFragment extends Fragment {

    public static String TAG = "GatewayLocalConnectionFailedFragment";


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_gateway_wifi_connection_failed, container, false);
        // Attaches the four @OnClick ids listed below to onViewClicked through the matching
        // _ViewBinding class.
        ButterKnife.bind(this, view);
        TextView title = (TextView) view.findViewById(R.id.tv_title);
        TextView message = (TextView) view.findViewById(R.id.tv_message);
        // Made visible here so that this screen offers the SSH setup route as well as skip and
        // retry.
        view.findViewById(R.id.btn_scan_gateway).setVisibility(View.VISIBLE);
        title.setText(R.string.err_local_connection);
        message.setText(R.string.msg_fail_ssh);

        return view;

    }

    @OnClick({R.id.gateway_found_back, R.id.btn_skip, R.id.btn_try_again, R.id.btn_scan_gateway})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.gateway_found_back:
                getActivity().onBackPressed();
                break;
            case R.id.btn_skip:
                FragmentManager fragmentManager;
                Fragment fragment;
                FragmentTransaction fragmentTransaction;
                fragmentManager = getActivity().getSupportFragmentManager();
                fragment = new GatewayOnboardingSummary();
                fragment.setArguments(getArguments());
                // Popping first removes the back-stack entry that showed this failure screen, so
                // pressing back from the summary skips over it. The other two forward routes use
                // the same pop-then-replace order.
                fragmentManager.popBackStack();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, fragment, GatewayOnboardingSummary.TAG);
                fragmentTransaction.addToBackStack(GatewayOnboardingSummary.TAG);
                fragmentTransaction.commit();
                break;
            case R.id.btn_try_again:
                FragmentManager fragmentManager1;
                Fragment fragment1;
                FragmentTransaction fragmentTransaction1;
                fragmentManager1 = getActivity().getSupportFragmentManager();
                // connection_type comes from the arguments and falls back to 0 when there are
                // none. getNewInstance writes it back into that same bundle before using the
                // bundle as the new fragment's arguments.
                fragment1 = GatewayOnboardingConnectionFragment.getNewInstance((getArguments() != null)? getArguments().getInt("connection_type"):0, getArguments());
                fragmentManager1.popBackStack();
                fragmentTransaction1 = fragmentManager1.beginTransaction();
                fragmentTransaction1.replace(R.id.fragment_container, fragment1, GatewayOnboardingConnectionFragment.TAG);
                fragmentTransaction1.addToBackStack(GatewayOnboardingConnectionFragment.TAG);
                fragmentTransaction1.commit();
                break;
            case R.id.btn_scan_gateway:
                FragmentManager fragmentManager2;
                Fragment fragment2;
                FragmentTransaction fragmentTransaction2;
                fragmentManager2 = getActivity().getSupportFragmentManager();
                fragment2 = new GatewaySetupViaSshFragment();
                fragment2.setArguments(getArguments());
                fragmentManager2.popBackStack();
                fragmentTransaction2 = fragmentManager2.beginTransaction();
                fragmentTransaction2.replace(R.id.fragment_container, fragment2, GatewaySetupViaSshFragment.TAG);
                fragmentTransaction2.addToBackStack(GatewaySetupViaSshFragment.TAG);
                fragmentTransaction2.commit();
                break;
        }
    }
}
