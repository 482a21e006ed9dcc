/* Stand-in for the streaming host's web API client (not served by any registry): an artist. */
package kaaes.spotify.webapi.android.models;

public class ArtistSimple {
    public String name;
}
