/*
 * Connects a MediaBrowser to MusicService only after the permission gate reports ready, and drops
 * the connection on every stop, so it lasts only while the screen is started and permitted. Once
 * connected, the session token becomes this activity's MediaController and every
 * MediaPlayerFragment is told, so fragments can browse through getMediaBrowser and play through
 * getMediaController. Picks from those fragments come back through onMediaItemSelected. Subclasses
 * add only their layout; the three BaseActivity hooks are left empty.
 */
package com.velnovex.activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import co.velnovex.logger.Log;

import com.velnovex.experiences.musicsync.MusicService;
import com.velnovex.fragments.MediaPlayerFragment;

import java.util.Arrays;

/**
 * Base of the music screens: connects a MediaBrowser to MusicService while the screen is started
 * and the permissions are granted (the music ones are added to the base permission gate: reading
 * the phone's music, and the microphone permission the beat capture needs), and makes the
 * service's session this activity's MediaController. Picking a playable item plays it and shows
 * the now playing screen; picking a browsable one lists it in MediaPlayerActivity.
 */
public abstract class MediaActivity extends BaseActivity implements MediaPlayerFragment.OnMediaPlayerInteractionListener {

    private static final String TAG = "MediaActivity";

    private MediaBrowser mMediaBrowser;
    /**
     * True from the connect request until onStop or a failed connection, so a repeated ready call
     * from the permission gate does not call connect again on a browser that is already connecting
     * or connected.
     */
    private boolean mConnectRequested;

    {
        // An instance initializer runs after BaseActivity's constructor and field initializers, so
        // both base permission arrays already exist here and are extended, not replaced.
        mRequiredPermissions = withMusicPermissions(mRequiredPermissions);
        mRequiredPermissions31 = withMusicPermissions(mRequiredPermissions31);
    }

    private static String[] withMusicPermissions(String[] permissions) {
        // Copies the array into one two slots longer: a base of 3 permissions gives 5, with the
        // microphone at index 3 and the audio read permission at index 4. The input array is not
        // changed.
        String[] result = Arrays.copyOf(permissions, permissions.length + 2);
        result[permissions.length] = Manifest.permission.RECORD_AUDIO;
        // API 33 and above read audio with READ_MEDIA_AUDIO; older versions need
        // READ_EXTERNAL_STORAGE.
        result[permissions.length + 1] = Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
        return result;
    }

    private final MediaBrowser.ConnectionCallback mConnectionCallback = new MediaBrowser.ConnectionCallback() {
        @Override
        public void onConnected() {
            Log.d(TAG, "onConnected");
            setMediaController(new MediaController(MediaActivity.this, mMediaBrowser.getSessionToken()));
            onMediaControllerConnected();
        }

        @Override
        public void onConnectionFailed() {
            Log.e(TAG, "Connection to the music service failed");
            // Cleared so the next ready call from the permission gate tries to connect again.
            mConnectRequested = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restored fragments ask for the browser while super.onCreate runs.
        mMediaBrowser = new MediaBrowser(this, new ComponentName(this, MusicService.class), mConnectionCallback, null);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void readyToRunWithAllPermissionsAndBluetoothGpsEnabled() {
        super.readyToRunWithAllPermissionsAndBluetoothGpsEnabled();
        if (!mConnectRequested) {
            mConnectRequested = true;
            mMediaBrowser.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // With the flag cleared on each stop, the browser connects again the next time the gate
        // reports ready after a restart.
        mMediaBrowser.disconnect();
        mConnectRequested = false;
    }

    @Override
    public MediaBrowser getMediaBrowser() {
        return mMediaBrowser;
    }

    /**
     * Called once this activity's MediaController is set. Tells the media lists.
     */
    public void onMediaControllerConnected() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MediaPlayerFragment) {
                ((MediaPlayerFragment) fragment).onConnected();
            }
        }
    }

    @Override
    public void onMediaItemSelected(MediaBrowser.MediaItem item) {
        // A playable item is played only if the controller is already set, but the now playing
        // screen opens either way. An item that is neither playable nor browsable does nothing.
        if (item.isPlayable()) {
            MediaController controller = getMediaController();
            if (controller != null) {
                controller.getTransportControls().playFromMediaId(item.getMediaId(), null);
            }
            // CLEAR_TOP with SINGLE_TOP reuses a now playing screen already in the task instead of
            // stacking another one.
            startActivity(new Intent(this, NowPlayingActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } else if (item.isBrowsable()) {
            startActivity(new Intent(this, MediaPlayerActivity.class)
                    .putExtra(MediaPlayerActivity.EXTRA_MEDIA_ID, item.getMediaId()));
        }
    }

    /**
     * The Spotify login is started from the activity, so its answer is handed on here to the page
     * that lists the Spotify playlists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a MediaPlayerFragment whose ARG_MEDIA_ID argument is exactly that id gets the
        // result; other fragments, and fragments without arguments, are skipped.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            Bundle args = fragment.getArguments();
            if (fragment instanceof MediaPlayerFragment && args != null
                    && "__BY_SPOTIFY_PLAYLIST__".equals(args.getString("ARG_MEDIA_ID"))) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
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
