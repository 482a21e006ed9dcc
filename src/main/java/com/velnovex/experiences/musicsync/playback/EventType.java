package com.velnovex.experiences.musicsync.playback;

/**
 * Player events a streaming player reports to SpotifyPlayback.onPlaybackEvent.
 */
public enum EventType {
    PLAY,
    PAUSE,
    TRACK_CHANGED,
    AUDIO_FLUSH
}
