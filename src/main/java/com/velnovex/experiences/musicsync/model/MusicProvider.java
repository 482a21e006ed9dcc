/*
 * Holds one in-memory music catalog per instance key and serves it to a MediaBrowserServiceCompat
 * as browse trees of MediaItems. sharedInstance creates the provider, and retrieveMediaAsync runs
 * retrieveMedia on an AsyncTask. retrieveMedia reads every track from the source into mMusicList
 * and mMusicListById, derives the genre, album and artist maps from the by-ID map, and only then
 * marks the state INITIALIZED. A getChildren call made before that point is parked as a single
 * DelayedSendResultTask, which the loader runs once the catalog is ready. Single-track lookups
 * check the local by-ID map first and fall back to SpotifyHelper.
 */
package com.velnovex.experiences.musicsync.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import androidx.media.MediaBrowserServiceCompat;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.experiences.musicsync.utils.MediaIDHelper;
import com.velnovex.experiences.musicsync.utils.SpotifyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MusicProvider {

    private static final String TAG = "MusicProvider";

    /**
     * One provider per instance key. sharedInstance fills it lazily, and no code here removes
     * entries.
     */
    private static final Map<String, MusicProvider> sMap = new HashMap<>();

    /**
     * Unlike the local getters, this does not check the load state. A null reply from
     * SpotifyHelper becomes a fresh empty list, so the loop in getChildren can iterate the result
     * without a null check.
     */
    public List<MediaMetadataCompat> getMusicsFromSpotifyPlaylist(String spotifyPlaylistId) {
        List<MediaMetadataCompat> resp = SpotifyHelper.sharedInstance().getMusicFor(spotifyPlaylistId);
        if(resp == null) {
            resp = new ArrayList<>();
        }
        return resp;
    }

    /**
     * Goes straight to SpotifyHelper and skips the local catalog, unlike getMusic(String).
     */
    public MediaMetadataCompat getMusicFromSpotify(String spotifyPlaylistId) {
        return SpotifyHelper.sharedInstance().getMusicFromSpotify(spotifyPlaylistId);
    }

    /**
     * Looks in the local map first and falls back to SpotifyHelper only on a miss. Whatever the
     * fallback returns is passed through unchanged.
     */
    public MutableMediaMetadata getMutableMediaMetadata(String mediaId) {
        MutableMediaMetadata mutableMedia = this.mMusicListById.get(mediaId);
        if(mutableMedia == null) {
            mutableMedia = SpotifyHelper.sharedInstance().getMutableMediaMetadataFromSpotify(mediaId);
        }
        return mutableMedia;
    }

    /**
     * Checks only mMusicList and not the state. The list fills while the state is still
     * INITIALIZING, so this can be true before the getters return data.
     */
    public boolean hasMusic() {
        return mMusicList != null && mMusicList.size() > 0;
    }

    // Categorized caches for music access
    private ConcurrentMap<String, List<MediaMetadataCompat>> mMusicListByAlbum;
    // Uri cache to hold artwork uris of music metadata by album
    private ConcurrentMap<String, Uri> mAlbumToUri;

    /**
     * Replaced as a whole, never edited, by buildListsByArtist; the genre and album maps follow
     * the same rule.
     */
    private ConcurrentMap<String, List<MediaMetadataCompat>> mMusicListByArtist;
    // Uri cache to hold artwork uris of music metadata by artist
    private ConcurrentMap<String, Uri> mArtistToUri;

    private ConcurrentMap<String, List<MediaMetadataCompat>> mMusicListByGenre;
    /**
     * The main index from media ID to a mutable holder. The category maps, the search and the
     * shuffle all read from it, and updateMusicArt swaps metadata inside its holders.
     */
    private final ConcurrentMap<String, MutableMediaMetadata> mMusicListById;
    /**
     * Keeps the source's order and any duplicate IDs. getMusic() hands out this same list.
     */
    private List<MediaMetadataCompat> mMusicList;
    /**
     * Backed by a concurrent map, so favorites can change from any thread. IDs are not checked
     * against the catalog.
     */
    private final Set<String> mFavoriteTracks;

    /**
     * Supplies the tracks and the playlist mappings. Playlist lookups ask it on every call instead
     * of caching.
     */
    private MusicProviderSource mSource;

    /**
     * Private, so sharedInstance is the only way to create one. Every map starts empty and the
     * state starts as NON_INITIALIZED.
     */
    private MusicProvider(MusicProviderSource source) {
        this.mAlbumToUri = new ConcurrentHashMap<>();
        this.mArtistToUri = new ConcurrentHashMap<>();
        this.mCurrentState = MusicProvider.State.NON_INITIALIZED;
        this.mSource = source;
        this.mMusicListByGenre = new ConcurrentHashMap<>();
        this.mMusicListByAlbum = new ConcurrentHashMap<>();
        this.mMusicListByArtist = new ConcurrentHashMap<>();
        this.mMusicListById = new ConcurrentHashMap<>();
        this.mMusicList = new ArrayList<>();
        this.mFavoriteTracks = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    }

    /**
     * Get an iterator over the list of genres
     *
     * @return genres
     */
    public Iterable<String> getGenres() {
        // Every category getter returns an empty list until loading finishes, so partly built maps
        // are never seen.
        if (mCurrentState != MusicProvider.State.INITIALIZED) {
            return Collections.emptyList();
        }
        // Returns a live view of the current map's keys. A later rebuild installs a new map, and
        // this view keeps showing the old one.
        return mMusicListByGenre.keySet();
    }

    /**
     * Get an iterator over the list of albums
     *
     * @return albums
     */
    public Iterable<String> getAlbums() {
        if (mCurrentState != MusicProvider.State.INITIALIZED) {
            return Collections.emptyList();
        }
        return mMusicListByAlbum.keySet();
    }

    /**
     * Copies the source's playlist names and sorts them in natural String order, so "Rock", "Jazz"
     * becomes "Jazz", "Rock". Unlike the genre, album and artist keys, this gives a stable order.
     */
    public Iterable<String> getPlaylists() {
        if (mCurrentState != MusicProvider.State.INITIALIZED) {
            return Collections.emptyList();
        }
        Set<String> categories = this.mSource.getPlaylistMappings().keySet();
        List<String> names = new ArrayList<>();
        for (String category : categories) {
            names.add(category);
        }
        Collections.sort(names, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });
        return names;
    }

    /**
     * Get an iterator over the list of artists
     *
     * @return artists
     */
    public Iterable<String> getArtists() {
        if (mCurrentState != MusicProvider.State.INITIALIZED) {
            return Collections.emptyList();
        }
        return mMusicListByArtist.keySet();
    }

    /**
     * Builds a new list on every call from the by-ID holders, so art set by updateMusicArt shows
     * up here, and shuffles it in place.
     */
    public Iterable<MediaMetadataCompat> getShuffledMusic() {
        if (mCurrentState != MusicProvider.State.INITIALIZED) {
            return Collections.emptyList();
        }
        List<MediaMetadataCompat> shuffled = new ArrayList<>(mMusicListById.size());
        for (MutableMediaMetadata mutableMetadata : mMusicListById.values()) {
            shuffled.add(mutableMetadata.metadata);
        }
        Collections.shuffle(shuffled);
        return shuffled;
    }

    /**
     * Get music tracks of the given genre
     */
    public Iterable<MediaMetadataCompat> getMusicsByGenre(String genre) {
        // An unknown genre gives an empty list, not null. The same pattern is used for albums,
        // artists and playlists.
        if (mCurrentState != MusicProvider.State.INITIALIZED || !mMusicListByGenre.containsKey(genre)) {
            return Collections.emptyList();
        }
        return mMusicListByGenre.get(genre);
    }

    /**
     * Get music tracks of the given album
     */
    public Iterable<MediaMetadataCompat> getMusicsByAlbum(String album) {
        if (mCurrentState != MusicProvider.State.INITIALIZED || !mMusicListByAlbum.containsKey(album)) {
            return Collections.emptyList();
        }
        return mMusicListByAlbum.get(album);
    }

    /**
     * Get music tracks of the given playlist
     */
    public Iterable<MediaMetadataCompat> getMusicsFromPlaylist(String playlist) {
        // Returns the source's own list for the playlist, not a copy.
        if (mCurrentState != MusicProvider.State.INITIALIZED || !this.mSource.getPlaylistMappings().containsKey(playlist)) {
            return Collections.emptyList();
        }
        return mSource.getPlaylistMappings().get(playlist);
    }

    /**
     * Get music tracks of the given artist
     */
    public Iterable<MediaMetadataCompat> getMusicsByArtist(String artist) {
        if (mCurrentState != MusicProvider.State.INITIALIZED || !mMusicListByArtist.containsKey(artist)) {
            return Collections.emptyList();
        }
        return mMusicListByArtist.get(artist);
    }

    /**
     * Return all loaded music tracks, or an empty list while not initialized.
     */
    public Iterable<MediaMetadataCompat> getMusic() {
        // Returns the list as read from the source. updateMusicArt changes only the by-ID holders,
        // so the entries here keep their original art.
        if (mCurrentState != MusicProvider.State.INITIALIZED) {
            Log.w(TAG, "MusicProvider is not yet initialized!");
            return Collections.emptyList();
        }
        Log.i(TAG, "MusicProvider is initialized! Returning " + mMusicList.size() + " songs.");
        return mMusicList;
    }

    /**
     * Independent of the load state. A null from SpotifyHelper means no playlists are available
     * yet and becomes an empty list.
     */
    public List<MediaBrowserCompat.MediaItem> getSpotifyPlaylists() {
        List<MediaBrowserCompat.MediaItem> playlists = SpotifyHelper.sharedInstance().getPlaylists();
        if (playlists == null) {
            Log.w(TAG, "Spotify MusicProvider is not yet initialized!");
            return Collections.emptyList();
        }
        Log.i(TAG, "MusicProvider is initialized! Returning " + playlists.size() + " playlists.");
        return playlists;
    }

    /**
     * Simple search implementation. Will return all songs whose title contains the given query.
     *
     * @param query The search query
     * @return The result of the search is returned.
     */
    public Iterable<MediaMetadataCompat> searchMusicBySongTitle(String query) {
        return searchMusic(MediaMetadataCompat.METADATA_KEY_TITLE, query);
    }

    public Iterable<MediaMetadataCompat> searchMusicByAlbum(String query) {
        return searchMusic(MediaMetadataCompat.METADATA_KEY_ALBUM, query);
    }

    public Iterable<MediaMetadataCompat> searchMusicByArtist(String query) {
        return searchMusic(MediaMetadataCompat.METADATA_KEY_ARTIST, query);
    }

    /**
     * Matches case-insensitively by lowercasing both sides with Locale.US, so the result does not
     * depend on the device locale. For example, the query "Love" matches the title "Lovely Day",
     * and an empty query matches every track. Results follow the hash map's iteration order.
     */
    Iterable<MediaMetadataCompat> searchMusic(String metadataField, String query) {
        if (mCurrentState != MusicProvider.State.INITIALIZED) {
            return Collections.emptyList();
        }
        ArrayList<MediaMetadataCompat> result = new ArrayList<>();
        query = query.toLowerCase(Locale.US);
        for (MutableMediaMetadata mutableMetadata : mMusicListById.values()) {
            if (mutableMetadata.metadata.getString(metadataField).toLowerCase(Locale.US)
                    .contains(query)) {
                result.add(mutableMetadata.metadata);
            }
        }
        return result;
    }

    /**
     * No state check, so it works during loading. On a local miss the SpotifyHelper lookup decides
     * the result.
     */
    public MediaMetadataCompat getMusic(String musicId) {
        if(mMusicListById.containsKey(musicId)) {
            return mMusicListById.get(musicId).metadata;
        }
        else {
            return SpotifyHelper.sharedInstance().getMusicFromSpotify(musicId);
        }
    }

    /**
     * Synchronized on the provider, the same lock retrieveMedia and the list builders hold, so an
     * art update never interleaves with a load or rebuild.
     */
    public synchronized void updateMusicArt(String musicId, Bitmap albumArt, Bitmap icon) {
        MediaMetadataCompat metadata = getMusic(musicId);
        if(metadata == null) {
            metadata = getMusicFromSpotify(musicId);
        }
        // The Builder copies every existing key and then overwrites only the two bitmaps.
        metadata = new MediaMetadataCompat.Builder(metadata)

                // set high resolution bitmap in METADATA_KEY_ALBUM_ART. This is used, for
                // example, on the lockscreen background when the media session is active.
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)

                        // set small version of the album art in the DISPLAY_ICON. This is used on
                        // the MediaDescription and thus it should be small to be serialized if
                        // necessary
                .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, icon)

                .build();

        // Finds the holder in the same order as the metadata lookup: local first, then
        // SpotifyHelper. If neither knows the ID, it throws.
        MutableMediaMetadata mutableMetadata = this.mMusicListById.get(musicId);
        if(mutableMetadata == null) {
            mutableMetadata = SpotifyHelper.sharedInstance().getMutableMediaMetadataFromSpotify(musicId);
        }
        if (mutableMetadata == null) {
            throw new IllegalStateException("Unexpected error: Inconsistent data structures in " +
                    "MusicProvider");
        }

        // Later getMusic(id), search and shuffle calls see the new art. Category lists built
        // earlier still hold the old metadata objects until they are rebuilt.
        mutableMetadata.metadata = metadata;
    }

    /**
     * Adding or removing an ID twice has no extra effect, by set semantics.
     */
    public void setFavorite(String musicId, boolean favorite) {
        if (favorite) {
            mFavoriteTracks.add(musicId);
        } else {
            mFavoriteTracks.remove(musicId);
        }
    }

    public boolean isFavorite(String musicId) {
        return mFavoriteTracks.contains(musicId);
    }

    /**
     * The lifecycle goes NON_INITIALIZED to INITIALIZING to INITIALIZED. A failed load falls back
     * to NON_INITIALIZED so it can be retried.
     */
    enum State {
        NON_INITIALIZED, INITIALIZING, INITIALIZED
    }

    /**
     * Volatile, so getters on the main thread see the loader thread's latest state without taking
     * a lock.
     */
    private volatile State mCurrentState = State.NON_INITIALIZED;

    /**
     * The context is used only when a key is first seen; later calls for that key ignore it. Each
     * new provider reads from a LocalMusicProviderSource.
     */
    public static MusicProvider sharedInstance(String instanceKey, Context context) {
        MusicProvider sharedInstance = sMap.get(instanceKey);
        if(sharedInstance == null) {
            sharedInstance = new MusicProvider(new LocalMusicProviderSource(context));
            sMap.put(instanceKey, sharedInstance);
        }
        return sharedInstance;
    }

    /**
     * success is true exactly when the state is INITIALIZED after the load attempt.
     */
    public interface Callback {
        void onMusicCatalogReady(boolean success);
    }

    /**
     * Get the list of music tracks from the source and caches the track information
     * for future reference, keying tracks by musicId and grouping by genre, album and artist.
     */
    public void retrieveMediaAsync(final Callback callback) {
        Log.d(TAG, "retrieveMediaAsync called");
        // When the catalog is already loaded, the callback runs synchronously on the caller's
        // thread, before this method returns.
        if (mCurrentState == State.INITIALIZED) {
            // Nothing to do, execute callback immediately
            if (callback != null) {
                callback.onMusicCatalogReady(true);
            }
            return;
        }
        // Asynchronously load the music catalog in a separate thread
        new AsyncTask<Void, Void, State>() {
            @Override
            protected State doInBackground(Void... params) {
                retrieveMedia();
                // retrieveMedia is synchronized, so a second concurrent call waits for the first.
                // It then finds INITIALIZED and skips, or finds NON_INITIALIZED after a failure
                // and retries.
                return mCurrentState;
            }

            @Override
            protected void onPostExecute(State current) {
                if (callback != null) {
                    callback.onMusicCatalogReady(current == State.INITIALIZED);
                }
            }
        }.execute();
    }

    /**
     * Each builder installs a freshly built map instead of changing the old one, so readers
     * holding the previous map see consistent data. Genres pass no URI cache, so they get no
     * icons.
     */
    private synchronized void buildListsByGenre() {
        this.mMusicListByGenre = buildListsBy(MediaMetadataCompat.METADATA_KEY_GENRE, null);
    }

    /**
     * Clearing first drops album icons from an earlier build. The cache is filled in place, so
     * getIconUriForAlbum keeps reading the same map instance.
     */
    private synchronized void buildListsByAlbum() {
        mAlbumToUri.clear();
        this.mMusicListByAlbum = buildListsBy(MediaMetadataCompat.METADATA_KEY_ALBUM, mAlbumToUri);
    }

    private synchronized void buildListsByArtist() {
        mArtistToUri.clear();
        this.mMusicListByArtist = buildListsBy(MediaMetadataCompat.METADATA_KEY_ARTIST, mArtistToUri);
    }

    /**
     * Null when no track in the album had an icon URI.
     */
    public Uri getIconUriForAlbum(String album) {
        return mAlbumToUri.get(album);
    }

    public Uri getIconUriForArtist(String artist) {
        return mArtistToUri.get(artist);
    }

    /**
     * Groups tracks by the string under filterKey. For example, A and B on album "X" and C on
     * album "Y" give {"X": [A, B], "Y": [C]}. Each list is filled before the map is returned and
     * published.
     */
    private synchronized ConcurrentMap<String, List<MediaMetadataCompat>> buildListsBy(
            String filterKey, ConcurrentMap<String, Uri> uriCache) {
        ConcurrentMap<String, List<MediaMetadataCompat>> categoryListMap = new ConcurrentHashMap<>();
        for (MutableMediaMetadata mutableMetadata : mMusicListById.values()) {
            MediaMetadataCompat m = mutableMetadata.metadata;

            String category = m.getString(filterKey);
            List<MediaMetadataCompat> list = categoryListMap.get(category);
            if (list == null) {
                list = new ArrayList<>();
                categoryListMap.put(category, list);
            }
            list.add(m);
            // Create uri cache for album art Uri
            if (uriCache != null && !uriCache.containsKey(category)) {
                Uri iconUri = m.getDescription().getIconUri();
                if (iconUri != null) {
                    uriCache.put(category, iconUri);
                }
            }
        }
        return categoryListMap;
    }

    /**
     * Get the list of music tracks from the source and caches the track information
     * for future reference, keying tracks by musicId and grouping by genre, album and artist.
     */
    private synchronized void retrieveMedia() {
        try {
            if (mCurrentState == State.NON_INITIALIZED) {
                mCurrentState = State.INITIALIZING;

                Log.v(TAG, "Initializing the music provider source...");
                Iterator<MediaMetadataCompat> tracks = mSource.iterator();
                // Clearing the list stops a retry after a failed load from duplicating tracks. The
                // by-ID map is not cleared, but put overwrites entries by ID.
                mMusicList.clear();
                while (tracks.hasNext()) {
                    MediaMetadataCompat item = tracks.next();
                    mMusicList.add(item);
                    String musicId = item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                    // If two tracks share an ID, the later one replaces the earlier one here,
                    // while mMusicList keeps both.
                    mMusicListById.put(musicId, new MutableMediaMetadata(musicId, item));
                }
                // Must run after the loop, because the builders read mMusicListById.
                buildListsByGenre();
                buildListsByAlbum();
                buildListsByArtist();
                DelayedSendResultTask pendingTask;
                // Setting the state and reading the pending task under the same lock as
                // getChildren means an early request either already stored its task or sees
                // INITIALIZED and answers itself, so none is lost.
                synchronized (mDelayedTaskLock) {
                    mCurrentState = State.INITIALIZED;
                    pendingTask = mDelayedSendResultTask;
                }

                Log.v(TAG, "Music provider source initialized!");

                // Deliver the children requested while the source was still loading.
                if(pendingTask != null) {
                    // Runs on the loading thread after the lock is released. The task calls
                    // getChildren, which now sees INITIALIZED.
                    pendingTask.execute();
                }
            }
        } finally {
            // Reached after an exception from the source or a builder. It resets the state so
            // retrieveMediaAsync can retry, and drops the parked request. The exception still
            // propagates.
            if (mCurrentState != State.INITIALIZED) {
                // Something bad happened, so we reset state to NON_INITIALIZED to allow
                // retries
                Log.w(TAG, "Error while initializing the music source!");
                mCurrentState = State.NON_INITIALIZED;
                mDelayedSendResultTask = null;
            }
        }
    }

    /**
     * Holds at most one parked request; a newer early request overwrites the older one through
     * update.
     */
    private DelayedSendResultTask mDelayedSendResultTask;

    /**
     * Guards the pairing of mCurrentState with mDelayedSendResultTask between getChildren and
     * retrieveMedia.
     */
    private final Object mDelayedTaskLock = new Object();

    /**
     * An inner class, so it can clear the provider's pending slot and call the provider's
     * getChildren.
     */
    private class DelayedSendResultTask {
        private String mMediaId;
        private Resources mResources;
        private MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> mResult;
        
        DelayedSendResultTask(String mediaId, Resources resources, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
            update(mediaId, resources, result);
        }

        /**
         * Empties the pending slot first. The state is INITIALIZED by now, so getChildren builds a
         * real list instead of parking the request again.
         */
        public void execute() {
            Log.i(TAG, "Delivering media item results.");
            mDelayedSendResultTask = null;
            MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result = this.mResult;
            result.sendResult(getChildren(mMediaId, mResources, result));
        }

        /**
         * Replaces all three fields. The earlier Result is no longer referenced, and this code
         * never sends to it.
         */
        public void update(String mediaId, Resources resources, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
            this.mMediaId = mediaId;
            this.mResources = resources;
            this.mResult = result;

        }
    }

    /**
     * Returns null while the catalog loads and parks the request to be sent later.
     * MediaBrowserServiceCompat requires onLoadChildren to call detach() or sendResult() before
     * returning, so a caller that gets null must detach the Result for the later send to work.
     */
    public List<MediaBrowserCompat.MediaItem> getChildren(String mediaId, Resources resources, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {

        synchronized (mDelayedTaskLock) {
            if(State.INITIALIZED != mCurrentState) {
                Log.v(TAG, "MusicProviderSource is not yet initialized!");
                if(mDelayedSendResultTask == null) {
                    Log.v(TAG, "MusicProviderSource is not yet initialized. So creating delayed task which will be executed after loading media!");
                    mDelayedSendResultTask = new DelayedSendResultTask(mediaId, resources, result);
                }
                else {
                    mDelayedSendResultTask.update(mediaId, resources, result);
                }

                return null;
            }
        }

        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();


        // A media ID that is not browsable gets an empty list.
        if (!MediaIDHelper.isBrowseable(mediaId)) {
                    Log.v(TAG, mediaId + " is not browsable!");
            return mediaItems;
        }

        // Exact IDs are checked before the prefix branches. A bare category ID therefore lists its
        // categories, while a category ID with a name appended lists tracks. The root offers
        // genres, artists and albums only.
        if ("__ROOT__".equals(mediaId)) {
            mediaItems.add(createBrowsableMediaItemForRoot(resources));
            mediaItems.add(createBrowsableMediaItemForArtistRoot(resources));
            mediaItems.add(createBrowsableMediaItemForAlbumRoot(resources));
        } else if ("__BY_GENRE__".equals(mediaId)) {
            for (String genre : getGenres()) {
                mediaItems.add(createBrowsableMediaItemForGenre(genre, resources));
            }
        } else if ("__BY_ALBUM__".equals(mediaId)) {
            for (String album : getAlbums()) {
                mediaItems.add(createBrowsableMediaItemForAlbum(album, resources));
            }
        } else if ("__BY_ARTIST__".equals(mediaId)) {
            for (String artist : getArtists()) {
                mediaItems.add(createBrowsableMediaItemForArtist(artist, resources));
            }
        } else if ("__MEDIA_ID_MUSICS_FROM_LOCAL_PLAYLIST__".equals(mediaId)) {
            for (String playlist : getPlaylists()) {
                mediaItems.add(createBrowsableMediaItemForPlaylist(playlist, resources));
            }
        }
        else if("__BY_SPOTIFY_PLAYLIST__".equals(mediaId)) {
            // SpotifyHelper's playlist items are passed through unchanged.
            mediaItems.addAll(getSpotifyPlaylists());
        }


        else if (mediaId.startsWith("__BY_GENRE__")) {
            // Element 1 of the hierarchy is taken as the genre name. The album, artist and
            // playlist branches use the same rule.
            for (MediaMetadataCompat metadata : getMusicsByGenre(MediaIDHelper.getHierarchy(mediaId)[1])) {
                mediaItems.add(createMediaItem(metadata, MediaMetadataCompat.METADATA_KEY_GENRE, "__BY_GENRE__"));
            }
        } else if (mediaId.contains("__ALL_SONGS__")) {
            for (MediaMetadataCompat metadata : getMusic()) {
                mediaItems.add(createMediaItem(metadata, MediaMetadataCompat.METADATA_KEY_TITLE, "__ALL_SONGS__"));
            }
        } else if (mediaId.startsWith("__BY_ALBUM__")) {
            for (MediaMetadataCompat metadata : getMusicsByAlbum(MediaIDHelper.getHierarchy(mediaId)[1])) {
                mediaItems.add(createMediaItem(metadata, MediaMetadataCompat.METADATA_KEY_ALBUM, "__BY_ALBUM__"));
            }
        } else if (mediaId.startsWith("__BY_ARTIST__")) {
            for (MediaMetadataCompat metadata : getMusicsByArtist(MediaIDHelper.getHierarchy(mediaId)[1])) {
                mediaItems.add(createMediaItem(metadata, MediaMetadataCompat.METADATA_KEY_ARTIST, "__BY_ARTIST__"));
            }
        } else if (mediaId.startsWith("__MEDIA_ID_MUSICS_FROM_LOCAL_PLAYLIST__")) {
            String playlist = MediaIDHelper.getHierarchy(mediaId)[1];
            for (MediaMetadataCompat metadata : getMusicsFromPlaylist(playlist)) {
                mediaItems.add(createMediaItemForLocalPlaylist(metadata, playlist, "__MEDIA_ID_MUSICS_FROM_LOCAL_PLAYLIST__"));
                }
        }
        else if(mediaId.startsWith("__BY_SPOTIFY_PLAYLIST__")) {
            String playlist = MediaIDHelper.getHierarchy(mediaId)[1];
            for (MediaMetadataCompat metadata : getMusicsFromSpotifyPlaylist(playlist)) {
                mediaItems.add(createMediaItemForSpotify(metadata, playlist, "__BY_SPOTIFY_PLAYLIST__"));
            }
        }
        else {
            // Any other browsable ID falls back to listing every song.
            for (MediaMetadataCompat metadata : getMusic()) {
                mediaItems.add(createMediaItem(metadata, MediaMetadataCompat.METADATA_KEY_TITLE, "__ALL_SONGS__"));
            }
        }
        Log.i(TAG, "Returning " + mediaItems.size() + " media items for " + mediaId);


        return mediaItems;
    }


    /**
     * The three root entries share one icon resource and differ only in media ID and text.
     */
    private MediaBrowserCompat.MediaItem createBrowsableMediaItemForRoot(Resources resources) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId("__BY_GENRE__")
                .setTitle(resources.getString(R.string.browse_genres))
                .setSubtitle(resources.getString(R.string.browse_genre_subtitle))
                .setIconUri(Uri.parse("android.resource://com.velnovex/drawable/ic_by_genre"))
                .build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    private MediaBrowserCompat.MediaItem createBrowsableMediaItemForAlbumRoot(Resources resources) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId("__BY_ALBUM__")
                .setTitle(resources.getString(R.string.browse_albums))
                .setSubtitle(resources.getString(R.string.browse_album_subtitle))
                .setIconUri(Uri.parse("android.resource://com.velnovex/drawable/ic_by_genre"))
                .build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    private MediaBrowserCompat.MediaItem createBrowsableMediaItemForArtistRoot(Resources resources) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId("__BY_ARTIST__")
                .setTitle(resources.getString(R.string.browse_artists))
                .setSubtitle(resources.getString(R.string.browse_artist_subtitle))
                .setIconUri(Uri.parse("android.resource://com.velnovex/drawable/ic_by_genre"))
                .build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * The ID built here comes back to getChildren, where the matching prefix branch lists that
     * genre's tracks.
     */
    private MediaBrowserCompat.MediaItem createBrowsableMediaItemForGenre(String genre,
                                                                    Resources resources) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(MediaIDHelper.createMediaID(null, "__BY_GENRE__", genre))
                .setTitle(genre)
                .setSubtitle(resources.getString(R.string.browse_musics_subtitle, genre))
                .build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    private MediaBrowserCompat.MediaItem createBrowsableMediaItemForAlbum(String album,
                                                                    Resources resources) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(MediaIDHelper.createMediaID(null, "__BY_ALBUM__", album))
                .setTitle(album)
                .setSubtitle(resources.getString(R.string.browse_musics_subtitle, album))
                .setIconUri(getIconUriForAlbum(album))
                .build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    private MediaBrowserCompat.MediaItem createBrowsableMediaItemForArtist(String artist,
                                                                    Resources resources) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(MediaIDHelper.createMediaID(null, "__BY_ARTIST__", artist))
                .setTitle(artist)
                .setSubtitle(resources.getString(R.string.browse_musics_subtitle, artist))
                .setIconUri(getIconUriForArtist(artist))
                .build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * The subtitle is filled with the playlist's track count, so a 12-track playlist formats the
     * string with 12.
     */
    private MediaBrowserCompat.MediaItem createBrowsableMediaItemForPlaylist(String playlist,
                                                                    Resources resources) {

        List<MediaMetadataCompat> songs = mSource.getPlaylistMappings().get(playlist);
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(MediaIDHelper.createMediaID(null, "__MEDIA_ID_MUSICS_FROM_LOCAL_PLAYLIST__", playlist))
                .setTitle(playlist)
                .setSubtitle(playlist == null ? "" : resources.getString(R.string.browse_musics_subtitle, songs.size() ))
                .build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Copies the metadata and replaces its media ID with one built from the track's own ID, the
     * branch name and the value under type, such as the album name. Each item thus carries its
     * browse path, while the cached metadata stays unchanged.
     */
    private MediaBrowserCompat.MediaItem createMediaItem(MediaMetadataCompat metadata, String type, String hierachy) {
        String tex = metadata.getString(type);
        String status = MediaIDHelper.createMediaID(metadata.getDescription().getMediaId(), hierachy, tex);
        MediaMetadataCompat.Builder trackCopyBuilder = new MediaMetadataCompat.Builder(metadata);

        trackCopyBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, status);
        metadata = trackCopyBuilder.build();


        MediaDescriptionCompat currentDescription = metadata.getDescription();
        return new MediaBrowserCompat.MediaItem(currentDescription, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Same ID rewrite as createMediaItem, but the playlist ID takes the place of a metadata field.
     */
    private MediaBrowserCompat.MediaItem createMediaItemForSpotify(MediaMetadataCompat metadata, String playlist,  String hierachy) {
        String status = MediaIDHelper.createMediaID(metadata.getDescription().getMediaId(), hierachy, playlist);
        MediaMetadataCompat.Builder trackCopyBuilder = new MediaMetadataCompat.Builder(metadata);

        trackCopyBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, status);
        metadata = trackCopyBuilder.build();

        MediaDescriptionCompat currentDescription = metadata.getDescription();

        return new MediaBrowserCompat.MediaItem(currentDescription, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Same rewrite for local playlists, using the playlist name as the category.
     */
    private MediaBrowserCompat.MediaItem createMediaItemForLocalPlaylist(MediaMetadataCompat metadata, String playlist,  String hierachy) {
        String status = MediaIDHelper.createMediaID(metadata.getDescription().getMediaId(), hierachy, playlist);
        MediaMetadataCompat.Builder trackCopyBuilder = new MediaMetadataCompat.Builder(metadata);

        trackCopyBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, status);
        metadata = trackCopyBuilder.build();

        MediaDescriptionCompat currentDescription = metadata.getDescription();

        return new MediaBrowserCompat.MediaItem(currentDescription, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }


}
