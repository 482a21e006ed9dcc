/*
 * Hosts MediaPickerPagesAdapter's pages in a ViewPager, where picks reach MediaActivity's
 * handlers, and closes on the up button.
 */
package com.velnovex.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velnovex.adapters.MediaPickerPagesAdapter;
import com.velnovex.blueroots.R;

/**
 * Lets the user pick music from the pages of MediaPickerPagesAdapter: playlists, artists, songs,
 * albums and Spotify.
 */
public class MediaPickerActivity extends MediaActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_picker);
        ((TextView) findViewById(R.id.title_textview)).setText(R.string.activity_title_music);
        findViewById(R.id.up_button).setOnClickListener(this);

        ViewPager pager = findViewById(R.id.tabs_viewpager);
        pager.setAdapter(new MediaPickerPagesAdapter(this, getSupportFragmentManager()));
        // Opens on the third page (index 2), not on the first.
        pager.setCurrentItem(2);
    }

    @Override
    public void onClick(View v) {
        // The up button is the only view with this listener, so any click here closes the screen.
        finish();
    }
}
