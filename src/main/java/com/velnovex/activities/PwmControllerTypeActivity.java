/*
 * Shows PwmControllerTypeFragment in edit mode for the device given by the "device_id" extra, and
 * closes once the fragment reports the type as set.
 */
package com.velnovex.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.velnovex.blueroots.R;
import com.velnovex.data.models.Device;
import com.velnovex.fragments.PwmControllerTypeFragment;

/**
 * Hosts PwmControllerTypeFragment in edit mode for the "device_id" extra; the fragment goes back
 * (closing this activity) once the type is sent.
 */
public class PwmControllerTypeActivity extends BaseActivity implements PwmControllerTypeFragment.OnControllerTypeSetListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares the strip-type layout, which provides R.id.container.
        setContentView(R.layout.activity_strip_type);

        FragmentManager fm = getSupportFragmentManager();
        // The fragment is added only when none is already tagged, because after a recreation the
        // fragment manager restores the old one and a second add would stack two copies in the
        // container.
        if (fm.findFragmentByTag(PwmControllerTypeFragment.LOG_TAG) == null) {
            // A missing extra gives 0, which is passed to the fragment as it is.
            int deviceId = getIntent().getIntExtra("device_id", 0);
            fm.beginTransaction()
                    .add(R.id.container, PwmControllerTypeFragment.newInstance(deviceId, true), PwmControllerTypeFragment.LOG_TAG)
                    .commit();
        }
    }

    @Override
    public void onTypeSet(Device device) {
        // Closing here is what ends the screen after the type is sent, since nothing else finishes
        // this activity.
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
