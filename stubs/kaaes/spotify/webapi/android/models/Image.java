/* Stand-in for the streaming host's web API client (not served by any registry): cover art. */
package kaaes.spotify.webapi.android.models;

public class Image {
    public String url;
}
