/*
 * Shows a hub's screen in three stages inside one fragment container: a BLE connecting fragment
 * first, then the hub detail fragment once a connection is reported, then a nearby SSID list when
 * Wi-Fi setup is requested. The hub comes from VelnovexHub.read(), and its first MAC address,
 * turned into a string, is what the connecting and detail fragments receive. Alongside this, a
 * Bluetooth prompt layout is shown or hidden as Bluetooth state changes, and turning Bluetooth on
 * may start the bulb manager.
 */
package com.velnovex.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.fragments.lightlink.ConnectingToBleFragment;
import com.velnovex.fragments.lightlink.HubDetailFragment;
import com.velnovex.fragments.lightlink.NearbySsidListFragment;
import com.velnovex.models.VelnovexHub;
import com.velnovex.sdk.VelnovexSDK;

public class HubDetailActivity extends BaseActivity implements
        View.OnClickListener,
        ConnectingToBleFragment.OnFragmentInteractionListener,
        HubDetailFragment.OnFragmentInteractionListener,
        NearbySsidListFragment.OnFragmentInteractionListener
{
    private final static String LOG_TAG = HubDetailActivity.class.getSimpleName();
    /**
     * Read once in onCreate; the fragment callbacks use it directly, and the activity finishes
     * early when no hub exists.
     */
    private VelnovexHub hub;
    private ConnectingToBleFragment mConnectingToBleFragment;

    private View mEnableBluetoothLayout;

    /**
     * Hides the prompt, then starts the bulb manager with the configuration's network key only
     * when BLE is the chosen transport and the SDK is not yet connected, so an existing session is
     * not restarted; the configuration must already be loaded because its field is read directly.
     */
    @Override
    void onBluetoothEnabled() {
        mEnableBluetoothLayout.setVisibility(View.GONE);

        if (SocketManager.sharedManager().shouldUseBle() &&
                !VelnovexSDK.sharedManager().isSDKConnected()) {
            BulbManager.sharedInstance().startBulbManagerWithNetworkKey(
                    ConfigurationManager.sharedInstance().configuration.networkKey);
        }
    }

    @Override
    void onConfigurationUpdated() {}
    @Override
    void onStatesUpdated() {}

    @Override
    void onBluetoothDisabled() {
        mEnableBluetoothLayout.setVisibility(View.VISIBLE);
        mEnableBluetoothLayout.bringToFront();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub_detail);

        // Runs before the hub check so the prompt view is bound before onBluetoothEnabled or
        // onBluetoothDisabled can use it.
        initBluetiithLayout();

        hub = VelnovexHub.read();
        if(hub == null)
        {
            Log.w(LOG_TAG,"No hub found");
            Toast.makeText(this,"No hub found",Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        // After a restart the fragment manager restores the fragment under this tag, so it is
        // looked up first and only added when absent, which avoids a second copy in the container.
        mConnectingToBleFragment = (ConnectingToBleFragment)fm.findFragmentByTag(ConnectingToBleFragment.TAG);

        if (mConnectingToBleFragment == null)
        {
            mConnectingToBleFragment = ConnectingToBleFragment.newInstance(
                    VelnovexSDK.bytesToString(hub.getAllMacAddresses().get(0)));

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fragment_container, mConnectingToBleFragment, ConnectingToBleFragment.TAG);
            ft.commit();
        }
    }

    private void initBluetiithLayout()
    {
        mEnableBluetoothLayout = findViewById(R.id.enable_bluetooth_layout);

        Button enableBtButton = (Button)findViewById(R.id.enable_bluetooth_button);
        enableBtButton.setOnClickListener(this);

        // Sets the prompt to match the Bluetooth state at creation time.
        if (isBluetoothEnabled())
        {
            onBluetoothEnabled();
        }
        else
        {
            onBluetoothDisabled();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.enable_bluetooth_button)
        {
            enableBluetooth();
        }
    }

    @Override
    public void onConnected() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Replaces without adding to the back stack, so Back leaves the activity instead of
        // returning to the connecting screen.
        ft.replace(R.id.fragment_container,
                HubDetailFragment.newInstance(VelnovexSDK.bytesToString(hub.getAllMacAddresses().get(0)), null),
                HubDetailFragment.TAG);
        ft.commit();
    }

    @Override
    public void onConnectionError()
    {
        // TODO what should happen here?
    }

    @Override
    public void onConfigureWifiClicked()
    {
        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragment_container, NearbySsidListFragment.newInstance(),
                HubDetailFragment.TAG);
        // Unlike the connect step this goes on the back stack, so Back returns to the hub detail
        // fragment.
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onWifiCredentialsProvided(String ssid, String password)
    {
        // Ends the flow right after showing the received values; nothing else is done with them
        // here.
        Toast.makeText(this,"Configuring with: " + ssid + ":" + password,Toast.LENGTH_SHORT).show();
        finish();
    }
}
