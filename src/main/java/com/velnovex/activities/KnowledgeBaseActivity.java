/*
 * Hosts a single KnowledgeBaseFragment in a fragment container and, like the other activities,
 * shows a Bluetooth prompt while Bluetooth is off. When Bluetooth is on, BLE is the transport and
 * the SDK is not connected, it starts the bulb manager with the configuration's network key. The
 * only click it handles is the enable-Bluetooth button.
 */
package com.velnovex.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.fragments.KnowledgeBaseFragment;
import com.velnovex.sdk.VelnovexSDK;

public class KnowledgeBaseActivity extends BaseActivity implements
        KnowledgeBaseFragment.OnKnowledgeInteractionListener,
        View.OnClickListener 
{
    private KnowledgeBaseFragment mKnowledgeBaseFragment;

    private View mEnableBluetoothLayout;

    @Override
    void onBluetoothEnabled()
    {
        // The configuration must already be loaded, since its network key field is read directly
        // when the bulb manager is started.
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
    void onBluetoothDisabled()
    {
        mEnableBluetoothLayout.setVisibility(View.VISIBLE);
        mEnableBluetoothLayout.bringToFront();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_knowledge_base);

        // Bound before the state check because both Bluetooth callbacks use this view.
        mEnableBluetoothLayout = findViewById(R.id.enable_bluetooth_layout);

        Button enableBtButton = (Button)findViewById(R.id.enable_bluetooth_button);
        enableBtButton.setOnClickListener(this);

        if (isBluetoothEnabled())
        {
            onBluetoothEnabled();
        }
        else
        {
            onBluetoothDisabled();
        }

        FragmentManager fm = getSupportFragmentManager();
        // Looked up by tag first, so after a restart the restored fragment is reused instead of a
        // second one being added to the container.
        mKnowledgeBaseFragment = (KnowledgeBaseFragment)fm.findFragmentByTag("KnowledgeBaseFragment");

        if (mKnowledgeBaseFragment == null)
        {
            mKnowledgeBaseFragment = KnowledgeBaseFragment.newInstance();

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fragment_container, mKnowledgeBaseFragment, "KnowledgeBaseFragment");
            ft.commit();
        }
    }

    @Override
    public void onClick(View v)
    {
        int viewId = v.getId();
        if (viewId == R.id.enable_bluetooth_button)
        {
            enableBluetooth();
        }
    }
}
