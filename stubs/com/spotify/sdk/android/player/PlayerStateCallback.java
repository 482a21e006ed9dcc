/*
 * Stand-in for the streaming host's player SDK (not served by any registry): answer to
 * Player.getPlayerState.
 */
package com.spotify.sdk.android.player;

public interface PlayerStateCallback {
    void onPlayerState(PlayerState playerState);
}
