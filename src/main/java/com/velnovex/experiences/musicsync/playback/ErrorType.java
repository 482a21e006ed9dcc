package com.velnovex.experiences.musicsync.playback;

/**
 * Kinds of error a streaming player reports to SpotifyPlayback.onPlaybackError.
 */
public enum ErrorType {
    ERROR_UNKNOWN,
    ERROR_PLAYBACK,
    TRACK_UNAVAILABLE
}
