/*
 * Stand-in for the streaming host's web API client (not served by any registry): an entry of a
 * playlist.
 */
package kaaes.spotify.webapi.android.models;

public class PlaylistTrack {
    public Track track;
}
