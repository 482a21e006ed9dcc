/*
 * Caches playlist and track pages in one shared instance and turns them into media-browser items
 * and playback metadata. setPlaylist stores the playlist page, and getPlaylists builds one
 * browsable item per playlist from it. setMusicFor stores a track page under a list id, and
 * getMusicFor converts that page into metadata. getMusicFor also records each track in an id map,
 * so getMusicFromSpotify and getMutableMediaMetadataFromSpotify only find a track after its list
 * has been converted. clearPlaylists empties all three caches.
 */
package com.velnovex.experiences.musicsync.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import com.velnovex.blueroots.R;
import com.velnovex.experiences.musicsync.model.MutableMediaMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kaaes.spotify.webapi.android.models.ArtistSimple;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistSimple;
import kaaes.spotify.webapi.android.models.PlaylistTrack;

public class SpotifyHelper {

    /**
     * Used only to format the playlist subtitle string.
     */
    private Context mContext;
    /**
     * Track pages keyed by the list id given to setMusicFor; read by getMusicFor.
     */
    private HashMap<String, Pager<PlaylistTrack>> mTracks;
    /**
     * Filled only by getMusicFor, keyed by the decimal string of the track id's hashCode.
     */
    private HashMap<String, MutableMediaMetadata> mMusicListById;

    /**
     * Null means no playlist page has been set, and getPlaylists then returns null instead of a
     * list.
     */
    private Pager<PlaylistSimple> mPlaylist;
    private static SpotifyHelper instance;

    /**
     * Creates the instance on the first call and returns that same one on every later call.
     */
    public static SpotifyHelper sharedInstance() {
        if (SpotifyHelper.instance == null) {
            SpotifyHelper.instance = new SpotifyHelper();
        }

        return SpotifyHelper.instance;
    }

    private SpotifyHelper() {
        this.mTracks = new HashMap<String, Pager<PlaylistTrack>>();
        this.mMusicListById = new HashMap<String, MutableMediaMetadata>();
        this.mContext = com.velnovex.VelnovexApp.sharedInstance();
    }

    /**
     * Returns null before any setPlaylist call and an empty list when the page has null items, so
     * callers can tell "not loaded" from "loaded but empty".
     */
    public List<MediaBrowserCompat.MediaItem> getPlaylists() {
        if (this.mPlaylist == null)
            return null;
        synchronized (this) {
            List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
            if (this.mPlaylist.items != null)
                for (PlaylistSimple playlist: this.mPlaylist.items)
                    mediaItems.add(createBrowsableMediaItemForSpotifyPlaylist(playlist));
            return mediaItems;
        }
    }

    /**
     * Afterwards hasMusic is false and getPlaylists returns null until setPlaylist runs again.
     */
    public void clearPlaylists() {
        this.mTracks.clear();
        this.mMusicListById.clear();
        this.mPlaylist = null;
    }

    public void setPlaylist(Pager<PlaylistSimple> pager) {
        synchronized (this) {
            // A null pager is replaced by an empty Pager, so a finished load never reads as "not
            // loaded".
            this.mPlaylist = pager == null ? new Pager<>() : pager;
        }
    }

    private MediaBrowserCompat.MediaItem createBrowsableMediaItemForSpotifyPlaylist(PlaylistSimple playlistSimple) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        // The third id part joins playlist id, owner id and name with "__"; for example, id "p1",
        // owner "u9" and name "Mix" give "p1__u9__Mix".
        builder.setMediaId(MediaIDHelper.createMediaID(null, "__BY_SPOTIFY_PLAYLIST__", playlistSimple.id + "__" + playlistSimple.owner.id + "__" + playlistSimple.name));
        builder.setTitle(playlistSimple.name);
        // The subtitle shows the playlist's track total, or 0 when tracks is null.
        builder.setSubtitle(mContext.getString(R.string.browse_musics_subtitle, playlistSimple.tracks != null ? playlistSimple.tracks.total : 0));
        // Uses the first image URL, or an empty string when there are no images; the media URI
        // gets the same value.
        builder.setIconUri(Uri.parse(playlistSimple.images.size() > 0 ? playlistSimple.images.get(0).url : ""));
        builder.setMediaUri(Uri.parse(playlistSimple.images.size() > 0 ? playlistSimple.images.get(0).url : ""));
        MediaDescriptionCompat description = builder.build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Returns null when setMusicFor was never called for listId.
     */
    public List<MediaMetadataCompat> getMusicFor(String listId) {
        Pager<PlaylistTrack> pager = this.mTracks.get(listId);
        if (pager == null)
            return null;
        List<MediaMetadataCompat> tracks = new ArrayList<>();

        for (PlaylistTrack track: pager.items) {
            if (track.track == null || track.track.id == null)
                continue;
            // The media id is the track id's hashCode; for example, track id "a" gives 97, stored
            // as "97".
            int id = track.track.id.hashCode();
            String title = track.track.name;
            String artist = "";
            if (track.track.artists != null)
                for (ArtistSimple artistSimple: track.track.artists)
                    artist += artistSimple.name + " ";
            String album = track.track.album.name;
            int duration = (int) track.track.duration_ms;
            int number = track.track.track_number;
            String source = track.track.uri;
            String image = track.track.album.images.size() > 0 ? track.track.album.images.get(0).url : "";
            // Adding the music to the in-memory library
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(id));
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, image);
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
            builder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, "");
            builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, number);
            builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, number);
            builder.putString("__SOURCE__", source);
            // NUM_TRACKS is the playlist total from the pager, not the number of items on this
            // page.
            builder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, pager.total);

            MediaMetadataCompat metadata = builder.build();
            tracks.add(metadata);
            // Registers each converted track for later lookups, and a repeated id overwrites the
            // earlier entry.
            mMusicListById.put(String.valueOf(id), new MutableMediaMetadata(String.valueOf(id), metadata));
        }
        return tracks;
    }

    public void setMusicFor(String listId, Pager<PlaylistTrack> pager) {
        this.mTracks.put(listId, pager);
    }

    public MediaMetadataCompat getMusicFromSpotify(String trackID) {
        // Null when getMusicFor has not converted this id.
        return this.mMusicListById.containsKey(trackID) ? this.mMusicListById.get(trackID).metadata : null;
    }

    public MutableMediaMetadata getMutableMediaMetadataFromSpotify(String trackID) {
        return this.mMusicListById.get(trackID);
    }

    /**
     * True once any setMusicFor call has stored an entry, even one with a null pager.
     */
    public boolean hasMusic() {
        return mTracks != null && this.mTracks.size() > 0;
    }
}
