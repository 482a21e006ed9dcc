/*
 * Stand-in for the streaming host's player SDK (not served by any registry): what the native
 * player's calls throw (see NativePlayer).
 */
package com.spotify.sdk.android.player;

public class NativeSpotifyException extends Exception {
}
