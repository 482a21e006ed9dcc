/*
 * Stand-in for the streaming host's player SDK (not served by any registry): the sink a player
 * hands decoded PCM to. The stand-in player delivers no audio; it only calls start/stop and the
 * pause, resume and flush hooks.
 */
package com.spotify.sdk.android.player;

public interface AudioController {
    /** Returns how many of the samples (shorts) were accepted. */
    int onAudioDataDelivered(short[] samples, int sampleCount, int sampleRate, int channels);

    void onAudioFlush();

    void onAudioPaused();

    void onAudioResumed();

    void start();

    void stop();
}
