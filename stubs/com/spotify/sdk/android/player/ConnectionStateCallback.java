/*
 * Stand-in for the streaming host's player SDK (not served by any registry): login and connection
 * events of a player.
 */
package com.spotify.sdk.android.player;

public interface ConnectionStateCallback {
    void onLoggedIn();

    void onLoggedOut();

    void onLoginFailed(Throwable error);

    void onTemporaryError();

    void onConnectionMessage(String message);
}
