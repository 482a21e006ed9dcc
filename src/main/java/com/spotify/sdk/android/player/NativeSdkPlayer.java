/*
 * Connects the NativePlayer interface to native code. A static initializer loads three shared
 * libraries when the class is first used, and nearly every public method forwards its arguments
 * unchanged to a matching private native method. The short playUri and playTrackList overloads
 * pass zero for the index and the start position. Audio goes the other way: callers register
 * delivered and flush callbacks, which are stored in two fields and invoked by the private
 * onAudioDelivered and onAudioFlush methods.
 */
package com.spotify.sdk.android.player;

import com.spotify.jni.NativeObject;

/*package*/ final class NativeSdkPlayer extends NativeObject implements NativePlayer {
    static {
        // Runs once when the class is initialized, so the libraries are loaded before any native
        // method of an instance can be called. If a library is missing, System.loadLibrary throws
        // UnsatisfiedLinkError and the class fails to initialize.
        nativeInit();
    }

    /**
     * Written by registerAudioDeliveredCallback and read by onAudioDelivered. A null value makes
     * onAudioDelivered report 0.
     */
    private NativeSdkPlayer.AudioDeliveredCallback mAudioDeliveredCallback;
    /**
     * Written by registerAudioFlushCallback and read by onAudioFlush. A null value turns flushes
     * into no-ops.
     */
    private NativeSdkPlayer.AudioFlushCallback mAudioFlushCallback;

    @Override
    public native void destroy();

    /**
     * Loads the libraries in a fixed order, gnustl_shared first and spotify_sdk last. A failure
     * stops the remaining loads.
     */
    private static void nativeInit() {
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("spotify_embedded_shared");
        System.loadLibrary("spotify_sdk");
    }

    @Override
    public void registerAudioDeliveredCallback(NativeSdkPlayer.AudioDeliveredCallback callback) {
        // Replaces any earlier callback; passing null unregisters it.
        mAudioDeliveredCallback = callback;
    }

    @Override
    public void registerAudioFlushCallback(NativeSdkPlayer.AudioFlushCallback callback) {
        mAudioFlushCallback = callback;
    }

    @Override
    public void pumpEvents() {
        nativePumpEvents();
    }

    @Override
    public void initialize(Config config) throws NativeSpotifyException {
        nativeInitialize(config);
    }

    @Override
    public void login(String accessToken) throws NativeSpotifyException {
        nativeLogin(accessToken);
    }

    @Override
    public void logout() {
        nativeLogout();
    }

    @Override
    public void setConnectionStateCallback(ConnectionStateCallback connectionStateCallback) {
        nativeSetConnectionStateCallback(connectionStateCallback);
    }

    /**
     * Same as playUri(uri, 0, 0): starts at index 0 and position 0 seconds.
     */
    @Override
    public void playUri(String uri) throws NativeSpotifyException {
        nativePlayUri(uri, 0, 0);
    }

    @Override
    public void playUri(String uri, int index, int positionSec) throws NativeSpotifyException {
        nativePlayUri(uri, index, positionSec);
    }

    /**
     * Same as playTrackList(uri, 0, 0), so the first entry of the array is played from 0 seconds.
     */
    @Override
    public void playTrackList(String[] uri) throws NativeSpotifyException {
        nativePlayTrackList(uri, 0, 0);
    }

    @Override
    public void playTrackList(String[] uri, int index, int positionSec) throws NativeSpotifyException {
        nativePlayTrackList(uri, index, positionSec);
    }

    @Override
    public void queue(String uri) throws NativeSpotifyException {
        nativeQueue(uri);
    }

    @Override
    public void clearQueue() throws NativeSpotifyException {
        nativeClearQueue();
    }

    @Override
    public void pause() throws NativeSpotifyException {
        nativePause();
    }

    @Override
    public void resume() throws NativeSpotifyException {
        nativeResume();
    }

    @Override
    public void skipToNext() throws NativeSpotifyException {
        nativeSkipToNext();
    }

    @Override
    public void skipToPrevious() throws NativeSpotifyException {
        nativeSkipToPrevious();
    }

    @Override
    public void seekToPosition(int positionSec) throws NativeSpotifyException {
        nativeSeekToPosition(positionSec);
    }

    @Override
    public void setShuffle(boolean shuffle) throws NativeSpotifyException {
        nativeSetShuffle(shuffle);
    }

    @Override
    public void setRepeat(boolean repeat) throws NativeSpotifyException {
        nativeSetRepeat(repeat);
    }

    @Override
    public void setPlaybackBitrate(com.spotify.sdk.android.player.PlaybackBitrate playbackBitrate) throws NativeSpotifyException {
        nativeSetPlaybackBitrate(playbackBitrate.getValue());
    }

    @Override
    public PlayerState getPlayerState() {
        return nativeGetPlayerState();
    }

    @Override
    public void setConnectivityStatus(int connectivityStatus) {
        nativeSetConnectivityStatus(connectivityStatus);
    }

    @Override
    public void setPlayerNotificationCallback(NativePlayerNotificationCallback playerNotificationCallback) {
        nativeSetPlayerNotificationCallback(playerNotificationCallback);
    }

    /**
     * Reads the field once into a local, so a concurrent re-registration cannot change the
     * callback between the null check and the call. It returns the callback's result unchanged, or
     * 0 when no callback is registered. For example, with no callback and a buffer holding 1024
     * stereo frames, the result is still 0.
     */
    private int onAudioDelivered(short[] buffer, int channels, int numFrames, int samplesPerSecond) {
        NativeSdkPlayer.AudioDeliveredCallback callback = mAudioDeliveredCallback;
        if (callback != null) {
            return callback.onAudioDelivered(buffer, channels, numFrames, samplesPerSecond);
        } else {
            return 0;
        }
    }

    /**
     * Uses the same single read of the field as onAudioDelivered. With no callback registered, the
     * flush is ignored and nothing is reported back.
     */
    private void onAudioFlush() {
        NativeSdkPlayer.AudioFlushCallback callback = mAudioFlushCallback;
        if (callback != null) {
            callback.onAudioFlush();
        }
    }

    @Override
    public void refreshCache() {
        nativeRefreshCache();
    }

    private native void nativePumpEvents();
    private native void nativeInitialize(Config config) throws NativeSpotifyException;
    private native void nativeLogin(String username) throws NativeSpotifyException;
    private native void nativeLogout();
    private native void nativeSetConnectionStateCallback(ConnectionStateCallback connectionStateCallback);
    private native void nativePlayUri(String uri, int index, int positionSec) throws NativeSpotifyException;
    private native void nativePlayTrackList(String[] uri, int index, int positionSec) throws NativeSpotifyException;
    /**
     * Returns an int, which queue discards.
     */
    private native int nativeQueue(String uri) throws NativeSpotifyException;
    /**
     * Returns an int, which clearQueue discards.
     */
    private native int nativeClearQueue() throws NativeSpotifyException;
    private native void nativePause() throws NativeSpotifyException;
    private native void nativeResume() throws NativeSpotifyException;
    private native void nativeSkipToNext() throws NativeSpotifyException;
    private native void nativeSkipToPrevious() throws NativeSpotifyException;
    private native void nativeSeekToPosition(int positionSec) throws NativeSpotifyException;
    private native void nativeSetShuffle(boolean shuffle) throws NativeSpotifyException;
    private native void nativeSetRepeat(boolean repeat) throws NativeSpotifyException;
    private native void nativeSetPlaybackBitrate(int playbackBitrate) throws NativeSpotifyException;
    private native void nativeSetConnectivityStatus(int connectivityStatus);
    private native com.spotify.sdk.android.player.PlayerState nativeGetPlayerState();
    private native void nativeSetPlayerNotificationCallback(com.spotify.sdk.android.player.NativePlayerNotificationCallback eventCallback);
    private native void nativeRefreshCache();
}
