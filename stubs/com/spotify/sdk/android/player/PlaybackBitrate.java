/*
 * Stand-in for the streaming host's player SDK (not served by any registry): stream quality, as an
 * int for the native player (see NativePlayer).
 */
package com.spotify.sdk.android.player;

public enum PlaybackBitrate {
    LOW(0), NORMAL(1), HIGH(2);

    private final int mValue;

    PlaybackBitrate(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
