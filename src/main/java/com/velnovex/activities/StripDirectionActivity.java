/*
 * Shows the strip-direction fragment in the shared container, adding it only on a first start so
 * that a recreated activity keeps the fragment the FragmentManager restored instead of stacking a
 * second copy over it.
 */
package com.velnovex.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.velnovex.blueroots.R;
import com.velnovex.fragments.StripDirectionFragment;

/**
 * Hosts StripDirectionFragment for a strip ("device_id") or one of its channels ("channel_id",
 * 0 or absent for the whole strip). The fragment finishes this activity once a direction is sent.
 */
public class StripDirectionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares the strip-type layout, which provides R.id.container.
        setContentView(R.layout.activity_strip_type);

        FragmentManager fm = getSupportFragmentManager();
        // The lookup by tag is what stops a rotation or a process restore from adding a duplicate
        // fragment.
        if (fm.findFragmentByTag(StripDirectionFragment.LOG_TAG) == null) {
            int deviceId = getIntent().getIntExtra("device_id", 0);
            int channelId = getIntent().getIntExtra("channel_id", 0);
            fm.beginTransaction()
                    .add(R.id.container, StripDirectionFragment.newInstance(deviceId, channelId, true), StripDirectionFragment.LOG_TAG)
                    .commit();
        }
    }

    /**
     * The three hooks that BaseActivity requires do nothing on this screen.
     */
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
