/*
 * Turns the shared steps layout into a titled page that has only an up button, and adds the
 * favourite fragment with the group and device read from the intent.
 */
package com.velnovex.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velnovex.blueroots.R;
import com.velnovex.fragments.CreateNewFavoriteFragment;

/**
 * Hosts CreateNewFavoriteFragment, with the group "selected_group_id" and the device
 * "selected_device_id" preselected (-1 for none). The fragment saves the favourite and finishes
 * this screen with RESULT_OK, or finishes it on cancel.
 */
public class CreateFavoriteActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_steps);
        ((TextView) findViewById(R.id.title_textview)).setText(R.string.button_create_favorite);
        // Up goes through the back path, so it leaves the same way as the system back button.
        findViewById(R.id.up_button).setOnClickListener(v -> onBackPressed());
        // The fragment has its own create and cancel buttons.
        findViewById(R.id.next_button).setVisibility(View.GONE);

        // Adds the fragment only on first creation, because after recreation the fragment manager
        // restores it and adding it again would stack a second one.
        if (savedInstanceState == null) {
            int groupId = getIntent().getIntExtra("selected_group_id", -1);
            int deviceId = getIntent().getIntExtra("selected_device_id", -1);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, CreateNewFavoriteFragment.newInstance(groupId, deviceId))
                    .commit();
        }
    }

    @Override
    void onBluetoothEnabled() {
    }

    @Override
    void onConfigurationUpdated() {
    }

    @Override
    void onStatesUpdated() {
    }
}
