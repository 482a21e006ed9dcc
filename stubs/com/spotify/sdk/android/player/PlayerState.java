/*
 * Stand-in for the streaming host's player SDK (not served by any registry): a snapshot of a
 * player's state.
 */
package com.spotify.sdk.android.player;

public class PlayerState {
    public boolean playing;
    public boolean shuffling;
    public boolean repeating;
    public int positionInMs;
    public String trackUri;
    public String activeDevice;
}
