/*
 * Hosts the now-playing screen. onCreate sets up the title bar and the media picker button. It
 * adds a NowPlayingFragment under a fixed tag only if none exists, so a recreated activity reuses
 * the restored fragment instead of adding a second one. When the media controller connects, the
 * fragment is found by the same tag and notified through onConnected. Clicks are routed by view
 * id: the picker opens MediaPickerActivity and the up button finishes.
 */
package com.velnovex.activities;

import android.content.Intent;
import android.media.browse.MediaBrowser;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnovex.blueroots.R;
import com.velnovex.fragments.NowPlayingFragment;

public class NowPlayingActivity extends MediaActivity implements View.OnClickListener, NowPlayingFragment.OnNowPlayingInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);

        findViewById(R.id.up_button).setOnClickListener(this);

        AppCompatTextView appCompatTextView = (AppCompatTextView) findViewById(R.id.title_textview);
        appCompatTextView.setText(R.string.activity_title_music);

        ImageButton mediaPickerButton = (ImageButton) findViewById(R.id.media_picker_button);
        mediaPickerButton.setVisibility(View.VISIBLE);
        mediaPickerButton.setOnClickListener(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // This tag must match the one used in onMediaControllerConnected, or the connection would
        // never reach the fragment.
        Fragment fragment = fragmentManager.findFragmentByTag("NowPlayingFragment");

        if (fragment == null) {
            fragment = NowPlayingFragment.newInstance();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.container, fragment, "NowPlayingFragment");
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onMediaControllerConnected() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("NowPlayingFragment");

        // If no fragment is found under the tag, the connection is not forwarded.
        if (fragment != null) {
            ((NowPlayingFragment) fragment).onConnected();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.media_picker_button:
                startActivity(new Intent(this, MediaPickerActivity.class));
                break;
            case R.id.up_button:
                finish();
                break;
        }
    }

    /**
     * Item selections reported by the fragment are ignored here.
     */
    @Override
    public void onMediaItemSelected(MediaBrowser.MediaItem item) {
    }
}
