/*
 * Shows Mr16TypeFragment for the device id passed as the device_id extra, which is 0 if absent.
 * The fragment is added under its LOG_TAG so later creations can find it. The Bluetooth, state and
 * configuration callbacks do nothing.
 */
package com.velnovex.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnovex.blueroots.R;
import com.velnovex.fragments.Mr16TypeFragment;

public class Mr16TypeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strip_type);

        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag(Mr16TypeFragment.LOG_TAG);

        // The fragment is added on a fresh start, or after recreation if no fragment with that tag
        // was restored, so the container is not left empty.
        if (savedInstanceState == null || f == null) {
            int deviceId = getIntent().getIntExtra("device_id", 0);

            final FragmentTransaction t = fm.beginTransaction();
            t.add(R.id.container, Mr16TypeFragment.newInstance(deviceId,true), Mr16TypeFragment.LOG_TAG);
            t.commit();
        }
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
