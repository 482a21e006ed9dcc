/*
 * Stand-in for the streaming host's web API client (not served by any registry). There is no
 * streaming host here: the service it hands out answers every call with an empty page.
 */
package kaaes.spotify.webapi.android;

import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistSimple;
import kaaes.spotify.webapi.android.models.PlaylistTrack;

public class SpotifyApi {
    /** The stand-in service needs no token. */
    public void setAccessToken(String accessToken) {
    }

    public SpotifyService getService() {
        // Every call returns a new, empty Pager (total 0) instead of fetching over HTTP.
        return new SpotifyService() {
            @Override
            public Pager<PlaylistSimple> getMyPlaylists() {
                return new Pager<>();
            }

            @Override
            public Pager<PlaylistTrack> getPlaylistTracks(String userId, String playlistId) {
                return new Pager<>();
            }
        };
    }
}
