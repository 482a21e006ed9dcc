/*
 * Hosts the gateway onboarding flow as a series of fragments in fragment_container and keeps the
 * Bluetooth and socket state that flow needs. onCreate marks socket use as skipped and shows the
 * enable-Bluetooth panel when BLE is needed but off. It then either opens the Wi-Fi choice step
 * directly, when the intent asks for it, or starts discovery on VelnovexNsdManager and adds the
 * intro step. processBackPress walks back through the back stack with special cases for the added
 * and summary steps. onDestroy clears the skip flag and may switch from BLE back to the socket.
 */
package com.velnovex.activities;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnovex.VelnovexApp;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.VelnovexNsdManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.fragments.gateway.onboarding.GatewayAddedFragment;
import com.velnovex.fragments.gateway.onboarding.GatewayChooseConnectionFragment;
import com.velnovex.fragments.gateway.onboarding.GatewayChooseWifiFragment;
import com.velnovex.fragments.gateway.onboarding.GatewayOnboardingIntroFragment;
import com.velnovex.fragments.gateway.onboarding.GatewayOnboardingSummary;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.LocationManager;

public class GatewayOnboardingActivity extends BaseActivity implements View.OnClickListener {

    private GatewayOnboardingIntroFragment gatewayOnboardingIntroFragment;
    private View mEnableBluetoothLayout;
    /**
     * Both fields start as empty strings rather than null; gatewayName is public as well as
     * exposed through the accessors at the end of the class.
     */
    public String gatewayName = "";
    private String gatewayMac = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_onboard);

        mEnableBluetoothLayout = findViewById(R.id.enable_bluetooth_layout);
        Button button = (Button) findViewById(R.id.enable_bluetooth_button);
        findViewById(R.id.tv_skip_bluetooth_disabled).setOnClickListener(this);
        button.setOnClickListener(this);
        // Set before the Bluetooth check and cleared in onDestroy, so it stays on for the whole
        // life of this screen. The enable panel appears only when Bluetooth is off and BLE is
        // required; otherwise onBluetoothEnabled runs as if Bluetooth had just come on.
        SocketManager.sharedManager().setSkippingSocketOn(true);
        //show or hide enable bluetooth
        if (!isBluetoothEnabled() && SocketManager.sharedManager().shouldUseBle())
            onBluetoothDisabled();
        else
            onBluetoothEnabled();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // When gateway_choose_wifi is present but false, no fragment is added and discovery does
        // not start.
        if (getIntent() != null && getIntent().hasExtra("gateway_choose_wifi")) {
            if (getIntent().getExtras().getBoolean("gateway_choose_wifi")) {
                Bundle bundle = new Bundle();
                // The gateway address argument is the socket's initial default MAC, or the stored
                // CURRENT_GATEWAY_DEFAULT_MAC when that is empty.
                String mac = SocketManager.sharedManager().getInitialDefaultGatewayMac();
                bundle.putString("CONNECTED_GATEWAY_ADDRESS",
                        TextUtils.isEmpty(mac) ? SharedPrefManager.sharedManager().getSharedDataString("CURRENT_GATEWAY_DEFAULT_MAC") : mac);
                Fragment wifiFragment = new GatewayChooseWifiFragment();
                wifiFragment.setArguments(bundle);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.fragment_container, wifiFragment, GatewayChooseWifiFragment.TAG);
                transaction.commit();
            }
        } else {
            // Discovery starts on every create without the extra, but the intro fragment is added
            // only when none with its tag is already in the manager.
            VelnovexNsdManager.sharedManager().startDiscovery();
            gatewayOnboardingIntroFragment = (GatewayOnboardingIntroFragment) fragmentManager.findFragmentByTag("GatewayOnboardingIntroFragment");
            // If the Fragment is non-null, then it is currently being
            // retained across a configuration change.
            if (gatewayOnboardingIntroFragment == null) {
                gatewayOnboardingIntroFragment = GatewayOnboardingIntroFragment.newInstance();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.fragment_container, gatewayOnboardingIntroFragment, "GatewayOnboardingIntroFragment");
                transaction.commit();
            }
        }
    }

    @Override
    void onConfigurationUpdated() {

    }

    @Override
    void onStatesUpdated() {

    }

    @Override
    void onBluetoothEnabled() {
        // Hides the panel and, when BLE is in use and the SDK is not yet connected, starts
        // BulbManager with the configuration's network key.
        mEnableBluetoothLayout.setVisibility(View.GONE);
        if (SocketManager.sharedManager().shouldUseBle() && !VelnovexSDK.sharedManager().isSDKConnected()) {
            BulbManager.sharedInstance().startBulbManagerWithNetworkKey(ConfigurationManager.sharedInstance().configuration.networkKey);
        }
    }

    @Override
    void onBluetoothDisabled() {
        super.onBluetoothDisabled();
        mEnableBluetoothLayout.setVisibility(View.VISIBLE);
        mEnableBluetoothLayout.bringToFront();
    }

    @Override
    public void onBackPressed() {
        processBackPress();
    }

    private void processBackPress() {
        // With one back-stack entry or none, back falls to the default behaviour; otherwise the
        // visible step decides.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            Fragment choosePassword = getSupportFragmentManager().findFragmentByTag(GatewayAddedFragment.TAG);
            Fragment onBoardingSumary = getSupportFragmentManager().findFragmentByTag(GatewayOnboardingSummary.TAG);
            // On the added step, back leaves the whole flow instead of returning to earlier steps.
            if (choosePassword instanceof GatewayAddedFragment && choosePassword.isVisible()) {
                finish();
            } else if (onBoardingSumary instanceof GatewayOnboardingSummary && onBoardingSumary.isVisible()) {
                if (((GatewayOnboardingSummary) onBoardingSumary).isConnectionChangeRequired()) {
                    // Pops every entry above the one named GatewayChooseConnectionFragment.TAG,
                    // scanning from the top; popBackStack is asynchronous, so the count stays
                    // fixed during the loop. E.g. with four entries and that name at index 1,
                    // indices 3 and 2 are popped; without a match, everything above index 0 is
                    // popped.
                    for (int i = getSupportFragmentManager().getBackStackEntryCount() - 1; i > 0; i--) {
                        if (GatewayChooseConnectionFragment.TAG.equals(getSupportFragmentManager().getBackStackEntryAt(i).getName())) {
                            break;
                        }
                        getSupportFragmentManager().popBackStack();
                    }
                } else {
                    finish();
                }
            } else {
                getSupportFragmentManager().popBackStack();
            }
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Requests the current location and pushes its latitude and longitude to the configuration
     * with no callback; a null location, a destroyed activity or a failure sends nothing.
     */
    public void updateLocationOnServer() {
        LocationManager.getInstance().getLocation(this, new LocationManager.LocationCallback() {
            @Override
            public void onLocationChanged(Location currentLocation) {
                if (currentLocation != null && !isDestroyed()) {
                    ConfigurationManager.sharedInstance().updateConfigurationLatLng(currentLocation.getLatitude(), currentLocation.getLongitude(), null);
                }
            }

            @Override
            public void onLocationFailed(int errorCode) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_skip_bluetooth_disabled:
                mEnableBluetoothLayout.setVisibility(View.GONE);
                break;
            // The panel is hidden right after enableBluetooth is called, without waiting for
            // Bluetooth to come on.
            case R.id.enable_bluetooth_button:
                enableBluetooth();
                mEnableBluetoothLayout.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the flag set in onCreate; then, outside BLE mode and with a configured gateway,
        // control moves from BLE back to the socket.
        SocketManager.sharedManager().setSkippingSocketOn(false);
        if(!VelnovexApp.sharedInstance().isBleModeOn()) {
            if (SocketManager.sharedManager().isGatewayConfigured()) {
                BulbManager.sharedInstance().stopBleAndUseSocket();
            }
        }
    }

    public void setGatewayName(String name) {
        this.gatewayName = name;
    }

    public String getGatewayName() {
        return gatewayName;
    }

    public void setGatewayMac(String mac) {
        this.gatewayMac = mac;
    }

    public String getGatewayMac() {
        return gatewayMac;
    }
}
