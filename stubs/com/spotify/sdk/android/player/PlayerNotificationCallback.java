/*
 * Stand-in for the streaming host's player SDK (not served by any registry): playback events and
 * errors of a player. The event and error types are the ones the stand-in player reports.
 */
package com.spotify.sdk.android.player;

public interface PlayerNotificationCallback {
    enum EventType { TRACK_CHANGED, PLAY, PAUSE, AUDIO_FLUSH }

    enum ErrorType { NOT_LOGGED_IN, TRACK_UNAVAILABLE }

    void onPlaybackEvent(EventType eventType, PlayerState playerState);

    void onPlaybackError(ErrorType errorType, String message);
}
