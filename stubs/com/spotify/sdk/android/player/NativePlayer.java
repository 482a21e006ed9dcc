/*
 * Stand-in for the streaming host's player SDK (not served by any registry): the interface of the
 * SDK's native player, declared only so that the tree's NativeSdkPlayer compiles. Nothing here
 * creates a native player; the stand-in Player does not use one.
 */
package com.spotify.sdk.android.player;

interface NativePlayer {
    interface AudioDeliveredCallback {
        int onAudioDelivered(short[] buffer, int channels, int numFrames, int samplesPerSecond);
    }

    interface AudioFlushCallback {
        void onAudioFlush();
    }

    void registerAudioDeliveredCallback(AudioDeliveredCallback callback);

    void registerAudioFlushCallback(AudioFlushCallback callback);

    void pumpEvents();

    void initialize(Config config) throws NativeSpotifyException;

    void login(String accessToken) throws NativeSpotifyException;

    void logout();

    void setConnectionStateCallback(ConnectionStateCallback callback);

    void playUri(String uri) throws NativeSpotifyException;

    void playUri(String uri, int index, int positionSec) throws NativeSpotifyException;

    void playTrackList(String[] uris) throws NativeSpotifyException;

    void playTrackList(String[] uris, int index, int positionSec) throws NativeSpotifyException;

    void queue(String uri) throws NativeSpotifyException;

    void clearQueue() throws NativeSpotifyException;

    void pause() throws NativeSpotifyException;

    void resume() throws NativeSpotifyException;

    void skipToNext() throws NativeSpotifyException;

    void skipToPrevious() throws NativeSpotifyException;

    void seekToPosition(int positionSec) throws NativeSpotifyException;

    void setShuffle(boolean shuffle) throws NativeSpotifyException;

    void setRepeat(boolean repeat) throws NativeSpotifyException;

    void setPlaybackBitrate(PlaybackBitrate bitrate) throws NativeSpotifyException;

    PlayerState getPlayerState();

    void setConnectivityStatus(int connectivityStatus);

    void setPlayerNotificationCallback(NativePlayerNotificationCallback callback);

    void refreshCache();
}
