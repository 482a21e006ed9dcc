/* Stand-in for the streaming host's web API client (not served by any registry): an album. */
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class AlbumSimple {
    public String name;
    public List<Image> images;
}
