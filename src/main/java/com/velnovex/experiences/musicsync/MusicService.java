/*
 * Controllers reach the service through the media session. SessionCallback turns transport
 * commands into buildQueue, moveInQueue and the handle* methods. The active Playback reports back
 * through the Playback.Callback methods, which republish state through updatePlaybackState.
 * mQueue, mQueueIndex and mPlayed form the shared queue state: buildQueue resets all three, and
 * apart from it only moveInQueue changes the index. mPlayback is the player in charge, and
 * handlePlay switches it when a queued item comes from the other source. The service is started on
 * first play and foreground status follows the published state.
 */
package com.velnovex.experiences.musicsync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;

import co.velnovex.logger.Log;

import com.velnovex.activities.NowPlayingActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.experiences.musicsync.model.MusicProvider;
import com.velnovex.experiences.musicsync.playback.LocalPlayback;
import com.velnovex.experiences.musicsync.playback.Playback;
import com.velnovex.experiences.musicsync.playback.SpotifyPlayback;
import com.velnovex.experiences.musicsync.utils.MediaIDHelper;
import com.velnovex.experiences.musicsync.utils.SpotifyHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * The music browser and player behind the music screens. Browsing serves MusicProvider's catalog
 * (the phone's music and the cached Spotify playlists). Playing a track queues the list it was
 * picked from and plays it through LocalPlayback or SpotifyPlayback, whose audio capture drives
 * the lights; the repeat and shuffle settings pick the next track. While playing the service runs
 * in the foreground. It also takes the pause command SpotifyPlayback sends when headphones are
 * unplugged (action ACTION_CMD, extra CMD_NAME = CMD_PAUSE).
 */
public class MusicService extends MediaBrowserServiceCompat implements Playback.Callback {

    private static final String TAG = "MusicService";
    public static final String ACTION_CMD = "com.velnovex.ACTION_CMD";
    public static final String CMD_NAME = "CMD_NAME";
    public static final String CMD_PAUSE = "CMD_PAUSE";
    private static final String MEDIA_ID_ROOT = "__ROOT__";
    private static final String MEDIA_ID_ALL_SONGS = "__ALL_SONGS__";
    private static final String MEDIA_ID_SPOTIFY = "__BY_SPOTIFY_PLAYLIST__";
    private static final String CHANNEL_ID = "music_sync";
    private static final int NOTIFICATION_ID = 4711;
    /**
     * Set on every published state, whatever the player's state, to tell controllers which
     * transport commands the session accepts; SessionCallback handles each of them.
     */
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_SEEK_TO
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

    private MusicProvider mMusicProvider;
    private MediaSessionCompat mSession;
    private Playback mLocalPlayback;
    private Playback mSpotifyPlayback;
    /**
     * Starts as the local player and is replaced only in handlePlay.
     */
    private Playback mPlayback;
    private final List<MediaSessionCompat.QueueItem> mQueue = new ArrayList<>();
    /**
     * Stays -1 until the first queue is built. Queue item ids equal queue positions, so this index
     * is also the active queue item id.
     */
    private int mQueueIndex = -1;
    /**
     * True between the startService in handlePlay and the next handleStop, so the service is
     * started only once per play session.
     */
    private boolean mStarted;
    private final Random mRandom = new Random();
    /**
     * Queue positions already played in the current shuffle round.
     */
    private final Set<Integer> mPlayed = new HashSet<>();

    /**
     * Stops playback only when Spotify is the current player, then drops the cached playlists and
     * overwrites the stored access token.
     */
    private final BroadcastReceiver mSpotifyLogoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Logged out of Spotify");
            if (mPlayback == mSpotifyPlayback) {
                handleStop();
            }
            SpotifyHelper.sharedInstance().clearPlaylists();
            SharedPrefManager.sharedManager().setSharedData("KEY_SPOTIFY_ACCESS_TOKEN", "");
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        RepeatManager.sharedManager().init(this);
        ShuffleManager.sharedManager().init(this);
        mMusicProvider = MusicProvider.sharedInstance(TAG, this);
        mLocalPlayback = new LocalPlayback(this, mMusicProvider);
        mSpotifyPlayback = new SpotifyPlayback(this, mMusicProvider);
        mLocalPlayback.setCallback(this);
        mSpotifyPlayback.setCallback(this);
        // Both players get this service as callback first, and mPlayback is set before
        // updatePlaybackState runs, because that method reads mPlayback.
        mPlayback = mLocalPlayback;

        mSession = new MediaSessionCompat(this, TAG);
        setSessionToken(mSession.getSessionToken());
        mSession.setCallback(new SessionCallback());
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setSessionActivity(PendingIntent.getActivity(this, 0, new Intent(this, NowPlayingActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // Publishes the local player's initial STATE_NONE so controllers have a state before
        // anything plays.
        updatePlaybackState(null);

        // Stays registered for the service's lifetime and is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mSpotifyLogoutReceiver,
                new IntentFilter("ACTION_LOGGGED_OUT_OF_SPOTIFY"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the pause command is acted on. The plain start sent from handlePlay also arrives
        // here and just keeps the service started.
        if (intent != null && ACTION_CMD.equals(intent.getAction())
                && CMD_PAUSE.equals(intent.getStringExtra(CMD_NAME))) {
            handlePause();
        }
        // If the system kills the service, it is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSpotifyLogoutReceiver);
        // stop(false) releases the player without publishing a state, since the session is
        // released right after.
        mPlayback.stop(false);
        mSession.release();
        super.onDestroy();
    }

    /**
     * Only this app may browse.
     */
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Any other uid gets null, which refuses the connection.
        return clientUid == Process.myUid() ? new BrowserRoot(MEDIA_ID_ROOT, null) : null;
    }

    /**
     * Answers once the catalog is loaded; a failed load answers an empty list.
     */
    @Override
    public void onLoadChildren(@NonNull final String parentId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // detach() lets the result be sent later from the catalog callback; sendResult must then
        // be called exactly once, which the callback always does.
        result.detach();
        mMusicProvider.retrieveMediaAsync(new MusicProvider.Callback() {
            @Override
            public void onMusicCatalogReady(boolean success) {
                List<MediaBrowserCompat.MediaItem> items = success
                        ? mMusicProvider.getChildren(parentId, getResources(), result) : null;
                result.sendResult(items != null ? items : new ArrayList<MediaBrowserCompat.MediaItem>());
            }
        });
    }

    private final class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            // With a queue already built, the current index is played again; whether that resumes
            // or reloads is up to the player.
            if (!mQueue.isEmpty()) {
                handlePlay();
                return;
            }
            // Nothing picked yet: play all of the phone's music.
            mMusicProvider.retrieveMediaAsync(new MusicProvider.Callback() {
                @Override
                public void onMusicCatalogReady(boolean success) {
                    // Builds the all-songs queue only after the catalog is ready; an empty catalog
                    // counts as a failure.
                    if (success && buildQueue(MEDIA_ID_ALL_SONGS)) {
                        handlePlay();
                    } else {
                        updatePlaybackState(getString(R.string.error_loading_media));
                    }
                }
            });
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            if (buildQueue(mediaId)) {
                handlePlay();
            } else {
                updatePlaybackState(getString(R.string.error_loading_media));
            }
        }

        @Override
        public void onPause() {
            handlePause();
        }

        @Override
        public void onStop() {
            handleStop();
        }

        @Override
        public void onSeekTo(long pos) {
            mPlayback.seekTo((int) pos);
        }

        @Override
        public void onSkipToNext() {
            // userSkipped is true, so skipping always wraps. With shuffle on, the direction is
            // ignored and a random unplayed track is chosen.
            if (moveInQueue(1, true)) {
                handlePlay();
            }
        }

        @Override
        public void onSkipToPrevious() {
            // From the first track this wraps to the last: index -1 becomes size - 1.
            if (moveInQueue(-1, true)) {
                handlePlay();
            }
        }
    }

    /**
     * Queues the tracks of the list mediaId belongs to (an album, artist, genre, playlist, Spotify
     * playlist or all songs) and points at the track mediaId names, or at the first track when it
     * names a list. False when there is nothing to play.
     */
    private boolean buildQueue(String mediaId) {
        // Element 0 is the category, and element 1, when present, is the list value.
        String[] hierarchy = MediaIDHelper.getHierarchy(mediaId);
        String category = hierarchy[0];
        String value = hierarchy.length > 1 ? hierarchy[1] : null;
        Iterable<MediaMetadataCompat> tracks;
        switch (category) {
            case "__BY_GENRE__":
                tracks = mMusicProvider.getMusicsByGenre(value);
                break;
            case "__BY_ALBUM__":
                tracks = mMusicProvider.getMusicsByAlbum(value);
                break;
            case "__BY_ARTIST__":
                tracks = mMusicProvider.getMusicsByArtist(value);
                break;
            case "__MEDIA_ID_MUSICS_FROM_LOCAL_PLAYLIST__":
                tracks = mMusicProvider.getMusicsFromPlaylist(value);
                break;
            case MEDIA_ID_SPOTIFY:
                tracks = mMusicProvider.getMusicsFromSpotifyPlaylist(value);
                break;
            default:
                // The root, all songs and any unknown category fall here. The category is
                // rewritten so the queued ids carry the all-songs category.
                category = MEDIA_ID_ALL_SONGS;
                value = null;
                tracks = mMusicProvider.getMusic();
        }
        String musicId = MediaIDHelper.extractMusicIDFromMediaID(mediaId);
        mQueue.clear();
        mPlayed.clear();
        // Index 0 stays when no track's id matches musicId, as when mediaId names a list.
        mQueueIndex = 0;
        for (MediaMetadataCompat track : tracks) {
            MediaDescriptionCompat description = track.getDescription();
            String trackId = description.getMediaId();
            if (trackId.equals(musicId)) {
                mQueueIndex = mQueue.size();
            }
            // Each queued id is rebuilt from the category and value, so handlePlay can later read
            // the source from it. The queue item id is the item's position.
            mQueue.add(new MediaSessionCompat.QueueItem(new MediaDescriptionCompat.Builder()
                    .setMediaId(MediaIDHelper.createMediaID(trackId, category, value))
                    .setTitle(description.getTitle())
                    .setSubtitle(description.getSubtitle())
                    .setIconUri(description.getIconUri())
                    .build(), mQueue.size()));
        }
        mSession.setQueue(mQueue);
        return !mQueue.isEmpty();
    }

    /**
     * Moves by delta in the queue, or with shuffle on to a random track not yet played in this
     * round. Past the end of the queue (or of the round) it starts over when the user skipped or
     * repeat-all is on; otherwise it stays and answers false.
     */
    private boolean moveInQueue(int delta, boolean userSkipped) {
        int size = mQueue.size();
        if (size == 0) {
            return false;
        }
        // Repeat state 2 forces wrapping even when the move was not a user skip.
        boolean wrap = userSkipped || RepeatManager.sharedManager().getRepeatState() == 2;
        int index = mQueueIndex + delta;
        if (ShuffleManager.sharedManager().isShuffleEnabled()) {
            // The current track counts as played before choosing. For example, with size 3
            // starting at 0, the pick is from {1,2} and then from the one left. After the third
            // track all three are played: the move fails, or with wrap the set is cleared and the
            // pick is from the two positions other than the current one.
            mPlayed.add(mQueueIndex);
            if (mPlayed.size() >= size) {
                if (!wrap) {
                    return false;
                }
                mPlayed.clear();
            }
            List<Integer> left = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                // The current position is left out so a track never plays twice in a row, except
                // in a one-track queue where it is the only choice.
                if (!mPlayed.contains(i) && (i != mQueueIndex || size == 1)) {
                    left.add(i);
                }
            }
            index = left.get(mRandom.nextInt(left.size()));
        } else if (index < 0 || index >= size) {
            if (!wrap) {
                return false;
            }
            // With size 5, index -1 becomes 4 and index 5 becomes 0.
            index = (index + size) % size;
        }
        mQueueIndex = index;
        return true;
    }

    private void handlePlay() {
        MediaSessionCompat.QueueItem item = mQueue.get(mQueueIndex);
        String mediaId = item.getDescription().getMediaId();
        // The category in the queued id picks the player; buildQueue puts MEDIA_ID_SPOTIFY there
        // for Spotify playlist tracks.
        Playback playback = MEDIA_ID_SPOTIFY.equals(MediaIDHelper.getHierarchy(mediaId)[0]) ? mSpotifyPlayback : mLocalPlayback;
        if (playback != mPlayback) {
            // stop(false) keeps the old player from publishing STOPPED, which would drop the
            // foreground state between tracks.
            mPlayback.stop(false);
            mPlayback = playback;
        }
        if (!mStarted) {
            // Keeps the service alive when the screens unbind.
            startService(new Intent(getApplicationContext(), MusicService.class));
            mStarted = true;
        }
        mSession.setActive(true);
        MediaMetadataCompat track = mMusicProvider.getMusic(MediaIDHelper.extractMusicIDFromMediaID(mediaId));
        // When the provider has no metadata for the track, the previous metadata stays on the
        // session.
        if (track != null) {
            mSession.setMetadata(track);
        }
        // The resulting state changes come back through onPlaybackStatusChanged.
        mPlayback.play(item);
    }

    private void handlePause() {
        mPlayback.pause();
    }

    private void handleStop() {
        // stop(true) publishes STOPPED, which removes the foreground notification. stopSelf then
        // ends the started state, so the service lives on only while screens are bound.
        mPlayback.stop(true);
        mSession.setActive(false);
        stopSelf();
        mStarted = false;
    }

    @Override
    public void onCompletion() {
        // Repeat state 1 replays the same index. Otherwise the queue advances without a forced
        // wrap, so after the last track playback stops unless repeat state 2 wraps it.
        // LocalPlayback has reset its position to 0, so a replay starts from the beginning.
        if (RepeatManager.sharedManager().getRepeatState() == 1 || moveInQueue(1, false)) {
            handlePlay();
        } else {
            handleStop();
        }
    }

    @Override
    public void onPlaybackStatusChanged(int state) {
        // The state argument is ignored and the current player's state is read again.
        updatePlaybackState(null);
    }

    @Override
    public void onError(String error) {
        updatePlaybackState(error);
    }

    /**
     * Publishes the player's state and position. The session moves the position on by itself
     * while playing, so this runs only on changes.
     */
    private void updatePlaybackState(String error) {
        int state = mPlayback.getState();
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder().setActions(ACTIONS);
        if (error != null) {
            // An error replaces whatever state the player reports.
            state = PlaybackStateCompat.STATE_ERROR;
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, error);
        }
        builder.setState(state, mPlayback.getCurrentStreamPosition(), 1.0f, SystemClock.elapsedRealtime());
        // Skipped while no queue has been built (index -1).
        if (mQueueIndex >= 0) {
            builder.setActiveQueueItemId(mQueueIndex);
        }
        mSession.setPlaybackState(builder.build());

        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING) {
            // The notification is rebuilt on every change so its title follows the session
            // metadata.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // On pause the notification is detached and stays visible while the service leaves the
            // foreground; every other state removes it.
            ServiceCompat.stopForeground(this, state == PlaybackStateCompat.STATE_PAUSED
                    ? ServiceCompat.STOP_FOREGROUND_DETACH : ServiceCompat.STOP_FOREGROUND_REMOVE);
        }
    }

    private Notification buildNotification() {
        // Channels exist only from Android O. Creating one that already exists is allowed, so this
        // runs on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.activity_title_music), NotificationManager.IMPORTANCE_LOW));
        }
        // Without session metadata, the app's music title is shown and no subtitle.
        MediaDescriptionCompat description = mSession.getController().getMetadata() == null
                ? null : mSession.getController().getMetadata().getDescription();
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo_velnovex)
                .setContentTitle(description != null ? description.getTitle() : getString(R.string.activity_title_music))
                .setContentText(description != null ? description.getSubtitle() : null)
                .setContentIntent(mSession.getController().getSessionActivity())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(mSession.getSessionToken()))
                .build();
    }
}
