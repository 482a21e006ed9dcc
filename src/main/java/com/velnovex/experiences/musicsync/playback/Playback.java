/*
 * MusicService holds one implementation per source and calls play, pause, seekTo and stop on
 * whichever is current. Implementations report back only through the Callback set with
 * setCallback.
 */
package com.velnovex.experiences.musicsync.playback;

import android.support.v4.media.session.MediaSessionCompat;

/**
 * A player MusicService can drive: the phone's own music or Spotify. States are the
 * PlaybackStateCompat.STATE_* values.
 */
public interface Playback {

    void start();

    /**
     * Stops playback and releases the player; listeners hear of STOPPED only if notifyListeners.
     */
    void stop(boolean notifyListeners);

    void setState(int state);

    int getState();

    boolean isConnected();

    boolean isPlaying();

    int getCurrentStreamPosition();

    void setCurrentStreamPosition(int pos);

    void updateLastKnownStreamPosition();

    void play(MediaSessionCompat.QueueItem item);

    void pause();

    void seekTo(int position);

    void setCurrentMediaId(String mediaId);

    String getCurrentMediaId();

    void setCallback(Callback callback);

    /**
     * MusicService implements this: a status change or an error republishes its session state, and
     * completion moves to the next track or stops.
     */
    interface Callback {
        /**
         * The current track has played to its end.
         */
        void onCompletion();

        void onPlaybackStatusChanged(int state);

        void onError(String error);
    }
}
