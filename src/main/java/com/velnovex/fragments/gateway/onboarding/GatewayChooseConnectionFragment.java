/*
 * Lets the user choose how the gateway connects, by ethernet or by Wi-Fi. ButterKnife binds the
 * views and routes clicks on the icons and their frames to onViewClicked, which goes back or opens
 * the matching next screen. Both forward paths replace this fragment in R.id.fragment_container,
 * add the move to the back stack and pass on this fragment's own arguments Bundle. When BLE mode
 * is off, it also turns skipping-socket off in SocketManager once the activity is created.
 */
package com.velnovex.fragments.gateway.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.velnovex.VelnovexApp;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.SocketManager;

public class GatewayChooseConnectionFragment extends Fragment {

    /**
     * Used as both the fragment tag and the back-stack name by GatewayAddedFragment when it opens
     * this screen.
     */
    public static String TAG = "GatewayChooseConnectionFragment";

    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.iv_ethernet_cable)
    ImageView ivEthernetCable;
    @BindView(R.id.fm_ethernet_cable)
    FrameLayout fmEthernetCable;
    @BindView(R.id.iv_wifi)
    ImageView ivWifi;
    @BindView(R.id.text)
    AppCompatTextView text;
    @BindView(R.id.fm_wifi)
    FrameLayout fmWifi;
    /**
     * Released in onDestroyView; unbinding also removes the click listeners the binding installed.
     */
    Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gateway_choose_connection, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Acts only when BLE mode is off; with BLE mode on, the SocketManager flag is left
        // unchanged.
        if (!VelnovexApp.sharedInstance().isBleModeOn()) {
            SocketManager.sharedManager().setSkippingSocketOn(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }


    /**
     * Each option's icon and its surrounding frame share one branch, so tapping either area picks
     * the same connection.
     */
    @OnClick({R.id.iv_back, R.id.iv_ethernet_cable, R.id.fm_ethernet_cable, R.id.iv_wifi, R.id.fm_wifi})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                getActivity().onBackPressed();
                break;
            case R.id.iv_ethernet_cable:
            case R.id.fm_ethernet_cable:
                goToEthernetConnection();
                break;

            case R.id.iv_wifi:
            case R.id.fm_wifi:
                goToWifiConnection();
                break;
        }
    }

    private void goToEthernetConnection() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The same Bundle object is reused, so CONNECTED_GATEWAY_ADDRESS travels along with every
        // other key it holds.
        Bundle bundle = getArguments();
        if (getArguments() != null && getArguments().containsKey("CONNECTED_GATEWAY_ADDRESS")) {
            bundle.putString("CONNECTED_GATEWAY_ADDRESS", getArguments().getString("CONNECTED_GATEWAY_ADDRESS"));
        }
        // Unlike the Wi-Fi path, the next fragment comes from
        // GatewayOnboardingConnectionFragment.getNewInstance, which receives the value 0 together
        // with the bundle.
        Fragment fragment = GatewayOnboardingConnectionFragment.getNewInstance( 0, bundle);
        FragmentTransaction t = fm.beginTransaction();
        t.replace(R.id.fragment_container, fragment, GatewayOnboardingConnectionFragment.TAG);
        t.addToBackStack(GatewayOnboardingConnectionFragment.TAG);
        t.commit();
    }

    private void goToWifiConnection() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Bundle bundle = getArguments();
        if (getArguments() != null && getArguments().containsKey("CONNECTED_GATEWAY_ADDRESS")) {
            bundle.putString("CONNECTED_GATEWAY_ADDRESS", getArguments().getString("CONNECTED_GATEWAY_ADDRESS"));
        }
        // Wi-Fi path: the bundle is attached directly with setArguments.
        Fragment fragment = new GatewayChooseWifiFragment();
        fragment.setArguments(bundle);
        FragmentTransaction t = fm.beginTransaction();
        t.replace(R.id.fragment_container, fragment, GatewayChooseWifiFragment.TAG);
        t.addToBackStack(GatewayChooseWifiFragment.TAG);
        t.commit();
    }
}
