/*
 * Stand-in for the streaming host's web API client (not served by any registry): a playlist as
 * listed; tracks carries only its track count (total).
 */
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class PlaylistSimple {
    public String id;
    public String name;
    public UserSimple owner;
    public Pager<PlaylistTrack> tracks;
    public List<Image> images;
}
