/*
 * Hosts one strip-length fragment for a device, built from the intent's "device_id" and optional
 * "channel_id" extras, and closes itself once that fragment reports that a length was set or
 * cancelled. Back presses go to the fragment this activity created, so the fragment decides what
 * back means. The base class's Bluetooth, state and configuration callbacks do nothing here.
 */
package com.velnovex.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnovex.blueroots.R;
import com.velnovex.data.models.Device;
import com.velnovex.fragments.StripLengthFragment;

public class StripLengthActivity extends BaseActivity implements StripLengthFragment.OnStripLengthSetListener {

    private StripLengthFragment mStripLengthFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strip_length);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment targetFragment = fragmentManager.findFragmentByTag(StripLengthFragment.TAG);

        // The fragment is created only on a fresh start or when no fragment with this tag exists;
        // after a restore the fragment manager re-adds the saved one, so adding again would stack
        // a duplicate.
        if (savedInstanceState == null || targetFragment == null) {

            int deviceId = getIntent().getIntExtra("device_id", 0);

            int channelId = getIntent().getIntExtra("channel_id",0);

            // A missing channel extra defaults to 0, which picks the device-only factory; any
            // nonzero channel uses the channel factory with 0 as its third argument.
            if(channelId != 0)
                mStripLengthFragment = StripLengthFragment.newInstance(deviceId,channelId,0,true);
            else
                mStripLengthFragment = StripLengthFragment.newInstance(deviceId, true);

            // Begin the transaction
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Add the new fragment to the container
            ft.add(R.id.container, mStripLengthFragment, StripLengthFragment.TAG);
            ft.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // This field is set only when onCreate built the fragment, so after a restore it stays
        // null and back presses fall through to the default handling.
        if (mStripLengthFragment != null) {
            mStripLengthFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStripLengthSet(Device device, int stripLength) {
        finish();
    }

    @Override
    public void onCancelStripLength() {
        finish();
    }

    @Override
    void onBluetoothEnabled() {

    }

    @Override
    void onBluetoothDisabled() {

    }

    @Override
    void onStatesUpdated() {

    }

    @Override
    void onConfigurationUpdated() {

    }
}
