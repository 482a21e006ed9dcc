/*
 * Reads music from the device media store into MediaMetadataCompat entries and groups them by
 * playlist. Each iterator call first collects every playlist's member audio ids, then reads the
 * music tracks sorted by title key, building one metadata object per track and adding it to each
 * playlist whose id list contains it. The results stay in fields, so getPlaylistMappings only has
 * content after iterator has run.
 */
package com.velnovex.experiences.musicsync.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.util.SparseArray;

import co.velnovex.logger.Log;

import com.squareup.picasso.AlbumArtRequestHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Music provider source that reads tracks and playlists from the local media store.
 *
 */
public class LocalMusicProviderSource implements MusicProviderSource {

    private List<MediaMetadataCompat> mTracks = new ArrayList<>();
    /**
     * Maps each media id to its DATA column value; entries are added on every iterator call and
     * never removed.
     */
    private SparseArray<String> mSources = new SparseArray<>();
    private Context mContext;

    /**
     * Playlist name to its tracks, in the title-key order of the track query rather than the
     * playlist's own order; a playlist with no matching track gets no key.
     */
    Map<String, List<MediaMetadataCompat>> mPlaylistContents = new HashMap<>();

    public LocalMusicProviderSource(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        // Get reference to the application context of the app running on the phone.
        mContext = context.getApplicationContext();
    }

    /**
     * All media store reads run on the calling thread, and both cached collections are replaced; a
     * null track cursor yields an empty iterator.
     */
    @Override
    public Iterator<MediaMetadataCompat> iterator() {

        ContentResolver contentResolver = mContext.getContentResolver();

        // Playlist name to the ids of the tracks it contains
        Map<String, List<Integer>> playlistContents = new HashMap<>();

        // Playlist ids and names, ordered by name; a null cursor only skips playlists, and tracks
        // are still read.
        Cursor playlistCursor = contentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] {
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME,
        }, null, null, MediaStore.Audio.Playlists.NAME);

        if (playlistCursor != null) {

            try {
                while (playlistCursor.moveToNext()) {

                    String playlistName = playlistCursor.getString(1);

                    // Get all the track ids in this playlist
                    Cursor trackCursor = contentResolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistCursor.getLong(0)),
                            new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID},
                            MediaStore.Audio.Media.IS_MUSIC + " != 0 ", null, null);

                    // Members are filtered to music entries; a null cursor leaves this playlist
                    // out of playlistContents.
                    if (trackCursor != null) {

                        try {
                            List<Integer> trackIds = new ArrayList<>();

                            while (trackCursor.moveToNext()) {
                                trackIds.add(trackCursor.getInt(0));
                            }

                            // Two playlists with the same name collapse into one key, and the
                            // later id list replaces the earlier one.
                            playlistContents.put(playlistName, trackIds);
                        } finally {
                            if (!trackCursor.isClosed()) {
                                trackCursor.close();
                            }
                        }
                    }

                }
            } finally {
                if (!playlistCursor.isClosed()) {
                    playlistCursor.close();
                }
            }
        }


        // Only music with a non-empty album and artist is read, because NULLIF turns an empty
        // string into NULL; a playlist member lacking either never reaches a playlist.
        Cursor cursor = contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.TRACK,
                        MediaStore.Audio.Media.DATA,
                },
                MediaStore.Audio.Media.IS_MUSIC
                        + "!= 0 AND NULLIF(" + MediaStore.Audio.Media.ALBUM + ", '') IS NOT NULL AND NULLIF(" + MediaStore.Audio.Media.ARTIST + ", '') IS NOT NULL",
                null, MediaStore.Audio.Media.TITLE_KEY);

        // Both caches are emptied before the null check, so a failed query leaves no tracks or
        // playlists from an earlier call.
        mTracks.clear();
        mPlaylistContents.clear();
        if (cursor == null) {
            Log.w("LocalMusicProviderSource", "Error while reading songs list form the media store.");
            return mTracks.iterator();
        }

        try {
            // Column indexes below follow the projection: 0 id, 1 display name, 2 artist, 3 album,
            // 4 album id, 5 duration, 6 track, 7 data.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                int songId = cursor.getInt(0);
                String displayName = cursor.getString(1);
                String artist = cursor.getString(2);
                String album = cursor.getString(3);
                int albumId = cursor.getInt(4);
                int duration = cursor.getInt(5);
                int track = cursor.getInt(6);
                String source = cursor.getString(7);

                // Album art URI for this track's album
                String artBitmapLocation = Uri.withAppendedPath(AlbumArtRequestHandler.ALBUM_ART_IDENTIFIER_URI, String.valueOf(albumId)).toString();

                // Save to the internal cache
                mSources.put(songId, source);

                // Build metadata class as we go
                MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

                builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(songId));
                builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
                builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
                builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artBitmapLocation);
                // The title comes from DISPLAY_NAME rather than the TITLE column, and genre is
                // always empty.
                builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, displayName);
                builder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, "");
                builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, track);
                // The DATA value is also stored under a non-standard key, readable with getString
                // on the built metadata.
                builder.putString("__SOURCE__", source);
                // The track count is the whole query's row count, e.g. 250 on every track when 250
                // songs match, not the album's size.
                builder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, cursor.getCount());
                MediaMetadataCompat metadata = builder.build();

                // Add the track to every playlist that contains it
                for (String playlistName : playlistContents.keySet()) {
                    List<Integer> songIds = playlistContents.get(playlistName);
                    if (songIds.indexOf(songId) >= 0) {
                        List<MediaMetadataCompat> playlistEntry = mPlaylistContents.get(playlistName);
                        if (playlistEntry == null) {
                            playlistEntry = new ArrayList<>();
                        }

                        playlistEntry.add(metadata);
                        mPlaylistContents.put(playlistName, playlistEntry);
                    }
                }
                mTracks.add(metadata);
            }
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return mTracks.iterator();
    }

    @Override
    public Map<String, List<MediaMetadataCompat>> getPlaylistMappings() {
        // Returns the live field rather than a copy, so it is empty before the first iterator call
        // and its contents are replaced by each later one.
        return mPlaylistContents;
    }
}
