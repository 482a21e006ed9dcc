/*
 * Shows a single MediaPlayerFragment for the id in EXTRA_MEDIA_ID inside the now playing layout,
 * with the picker button hidden. The fragment browses through the MediaBrowser that MediaActivity
 * connects.
 */
package com.velnovex.activities;

import android.os.Bundle;
import android.view.View;

import com.velnovex.blueroots.R;
import com.velnovex.fragments.MediaPlayerFragment;

/**
 * Lists one browsable music item (an album, artist, playlist or Spotify playlist) given by
 * EXTRA_MEDIA_ID; the list's fragment puts the item's name in the title.
 */
public class MediaPlayerActivity extends MediaActivity implements View.OnClickListener {

    public static final String EXTRA_MEDIA_ID = "EXTRA_MEDIA_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);
        findViewById(R.id.up_button).setOnClickListener(this);
        findViewById(R.id.media_picker_button).setVisibility(View.GONE);

        // After recreation the fragment manager restores the tagged fragment, so a new one is
        // added only the first time and never twice.
        if (getSupportFragmentManager().findFragmentByTag("MediaPlayerFragment") == null) {
            // With no id in the intent, newInstance() is used without a media id.
            String mediaId = getIntent().getStringExtra(EXTRA_MEDIA_ID);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mediaId == null ? MediaPlayerFragment.newInstance()
                            : MediaPlayerFragment.newInstance(mediaId), "MediaPlayerFragment")
                    .commit();
        }
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
