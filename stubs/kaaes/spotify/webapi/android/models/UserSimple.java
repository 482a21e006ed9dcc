/* Stand-in for the streaming host's web API client (not served by any registry): a user. */
package kaaes.spotify.webapi.android.models;

public class UserSimple {
    public String id;
}
