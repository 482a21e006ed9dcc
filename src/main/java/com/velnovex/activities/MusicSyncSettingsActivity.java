/*
 * Hosts the music sync settings screen. It adds MusicSyncSettingsFragment to the container once,
 * sets the title, and closes the activity when the up button is tapped. The Bluetooth, state and
 * configuration callbacks do nothing.
 */
package com.velnovex.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnovex.blueroots.R;
import com.velnovex.fragments.MusicSyncSettingsFragment;

public class MusicSyncSettingsActivity extends BaseActivity implements MusicSyncSettingsFragment.OnMusicSyncSettingsInteractionListener, View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_sync_settings);

        FragmentManager fm = getSupportFragmentManager();
        // Looking the fragment up by tag keeps a restored instance after recreation instead of
        // stacking a second one on top.
        if (fm.findFragmentByTag("MusicSyncSettingsFragment") == null) {
            MusicSyncSettingsFragment f = MusicSyncSettingsFragment.newInstance();
            FragmentTransaction t = fm.beginTransaction();
            t.add(R.id.container, f, "MusicSyncSettingsFragment");
            t.commit();
        }

        TextView title = findViewById(R.id.title_textview);
        title.setText(R.string.title_activity_music_settings);
        findViewById(R.id.up_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only up_button is registered with this listener, and any other id falls through with no
        // action.
        switch (v.getId()) {
            case R.id.up_button:
                finish();
                break;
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
