/*
 * Stand-in for the streaming host's web API client (not served by any registry): the calls the app
 * makes, answered by SpotifyApi's stand-in service. Blocking; call off the main thread.
 */
package kaaes.spotify.webapi.android;

import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistSimple;
import kaaes.spotify.webapi.android.models.PlaylistTrack;

/**
 * Declares two of the real interface's many calls.
 */
public interface SpotifyService {
    Pager<PlaylistSimple> getMyPlaylists();

    Pager<PlaylistTrack> getPlaylistTracks(String userId, String playlistId);
}
