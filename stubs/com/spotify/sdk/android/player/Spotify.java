/*
 * Stand-in for the streaming host's player SDK (not served by any registry): the registry of
 * players, one per owner tag. getPlayer returns the owner's player (made on first use) and tells
 * the observer on the main thread; destroyPlayer ends it.
 */
package com.spotify.sdk.android.player;

import java.util.HashMap;
import java.util.Map;

public final class Spotify {
    private static final Map<Object, Player> sPlayers = new HashMap<>();

    private Spotify() {}

    public static synchronized Player getPlayer(Player.Builder builder, Object owner,
                                                Player.InitializationObserver observer) {
        Player player = sPlayers.get(owner);
        if (player == null) {
            player = new Player(builder);
            sPlayers.put(owner, player);
        }
        player.initialize(observer);
        return player;
    }

    public static synchronized void destroyPlayer(Object owner) {
        Player player = sPlayers.remove(owner);
        if (player != null) {
            player.destroy();
        }
    }
}
