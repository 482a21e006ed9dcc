/*
 * Adds the channel configuration fragment to the shared container once, and closes the screen as
 * soon as that fragment reports back. The Bluetooth, state and configuration hooks do nothing
 * here.
 */
package com.velnovex.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.velnovex.blueroots.R;
import com.velnovex.data.models.Device;
import com.velnovex.fragments.stripnewcontroller.ConfigureStripChannelsFragment;

/**
 * Hosts ConfigureStripChannelsFragment in edit mode for the "device_id" extra and closes when the
 * channels are done.
 */
public class ConfigureStripChannelsActivity extends BaseActivity implements ConfigureStripChannelsFragment.OnConfigureStripChannelsListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares the strip-type layout, which provides R.id.container.
        setContentView(R.layout.activity_strip_type);

        FragmentManager fm = getSupportFragmentManager();
        // Checking for the tag instead of savedInstanceState also catches a fragment restored
        // after recreation, so it never gets a duplicate.
        if (fm.findFragmentByTag(ConfigureStripChannelsFragment.TAG) == null) {
            // A missing extra gives device id 0.
            int deviceId = getIntent().getIntExtra("device_id", 0);
            fm.beginTransaction()
                    .add(R.id.container, ConfigureStripChannelsFragment.newInstance(deviceId, true), ConfigureStripChannelsFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void onStripChannelConfigured(Device device) {
        // The configured device is ignored, and closing returns to whichever screen started this
        // one.
        finish();
    }

    @Override
    void onBluetoothEnabled() {

    }

    @Override
    void onStatesUpdated() {

    }

    @Override
    void onConfigurationUpdated() {

    }
}
