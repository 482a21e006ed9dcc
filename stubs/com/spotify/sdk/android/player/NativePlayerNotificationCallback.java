/*
 * Stand-in for the streaming host's player SDK (not served by any registry): the event sink handed
 * to the native player (see NativePlayer); no member is called from Java.
 */
package com.spotify.sdk.android.player;

public interface NativePlayerNotificationCallback {
}
