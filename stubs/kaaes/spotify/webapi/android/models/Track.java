/*
 * Stand-in for the streaming host's web API client (not served by any registry): a track; uri is
 * what the player plays.
 */
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Track {
    public String id;
    public String name;
    public String uri;
    public List<ArtistSimple> artists;
    public AlbumSimple album;
    public long duration_ms;
    public int track_number;
}
