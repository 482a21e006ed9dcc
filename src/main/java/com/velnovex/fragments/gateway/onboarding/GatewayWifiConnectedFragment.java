/*
 * Shown once the gateway has joined Wi-Fi. When the host activity's intent carries
 * "gateway_choose_wifi" set to true, Next is relabelled Finish, the connection message is blanked
 * and Next simply finishes the activity. Otherwise Next replaces the container with
 * GatewayOnboardingConnectionFragment built from index 1 and this fragment's arguments, and adds
 * it to the back stack. View binding is created in onCreateView and released in onDestroyView.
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

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.velnovex.blueroots.R;
import com.velnovex.widgets.CenteredLeftDrawableButton;

public class GatewayWifiConnectedFragment extends Fragment {
    public static String TAG = GatewayWifiConnectedFragment.class.getSimpleName();
    /**
     * Returned by ButterKnife.bind and released in onDestroyView, after which btnNext is null.
     */
    Unbinder unbinder;
    @BindView(R.id.btn_next)
    CenteredLeftDrawableButton btnNext;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gateway_wifi_connected, container, false);
        unbinder = ButterKnife.bind(this, view);
        // The extra must both exist and be true. An extra present with false follows the normal
        // flow.
        if (getActivity().getIntent().hasExtra("gateway_choose_wifi") && getActivity().getIntent().getExtras().getBoolean("gateway_choose_wifi")) {
            btnNext.setText(R.string.button_finish);
            TextView tvGatewayConnMsg = view.findViewById(R.id.socket_conn_task_message);
            tvGatewayConnMsg.setText("");
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnClick(R.id.btn_next)
    public void onViewClicked() {
        goToCheckInternetConnectionFragment();

    }

    private void goToCheckInternetConnectionFragment() {
        if (getActivity().getIntent().hasExtra("gateway_choose_wifi") && getActivity().getIntent().getExtras().getBoolean("gateway_choose_wifi")) {
            getActivity().finish();
        } else {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            // args is this fragment's own arguments bundle, so a connected gateway address, if
            // present, carries over to the next fragment. Null arguments pass through as null.
            Bundle args = getArguments();

            if (getArguments() != null) {
                if (getArguments().containsKey("CONNECTED_GATEWAY_ADDRESS")) {
                    args.putString("CONNECTED_GATEWAY_ADDRESS", getArguments().getString("CONNECTED_GATEWAY_ADDRESS"));
                }
            }

            Fragment targetFragment = GatewayOnboardingConnectionFragment.getNewInstance(1, args);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragment_container, targetFragment, GatewayOnboardingConnectionFragment.TAG);
            transaction.addToBackStack(GatewayOnboardingConnectionFragment.TAG);
            // Plain commit throws if the activity state has already been saved.
            transaction.commit();
        }
    }
}
