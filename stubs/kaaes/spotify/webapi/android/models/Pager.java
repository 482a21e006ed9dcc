/*
 * Stand-in for the streaming host's web API client (not served by any registry): one page of a
 * list; total is the length of the whole list.
 */
package kaaes.spotify.webapi.android.models;

import java.util.ArrayList;
import java.util.List;

public class Pager<T> {
    public List<T> items = new ArrayList<>();
    public int total;
}
