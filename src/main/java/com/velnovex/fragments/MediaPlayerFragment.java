/*
 * Lists the children of one media id, read from the host's MediaBrowser, in a RecyclerView, and
 * adds a Spotify login and logout flow on the Spotify playlist tab. The host activity must
 * implement OnMediaPlayerInteractionListener: it supplies the browser and receives item taps.
 * onConnected is the hub. It runs from view creation, onStart, onResume and attach, and again
 * after each Spotify load finishes; it subscribes to mMediaId and registers a controller callback,
 * and onStop undoes both. A single Spotify playlist whose tracks are not cached is fetched in the
 * background first, and then onConnected runs again.
 */
package com.velnovex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.activities.MainActivity;
import com.velnovex.activities.MediaPlayerActivity;
import com.velnovex.adapters.MediaPlayerAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.utils.AppHelper;
import com.velnovex.experiences.musicsync.utils.MediaIDHelper;
import com.velnovex.experiences.musicsync.utils.SpotifyHelper;
import com.velnovex.utils.FontUtil;
import com.velnovex.widgets.CenteredLeftDrawableButton;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;

import java.util.List;

import kaaes.spotify.webapi.android.SpotifyApi;
import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistSimple;
import kaaes.spotify.webapi.android.models.PlaylistTrack;

/**
 * A Fragment that lists all the various browsable queues available
 * from a {@link android.service.media.MediaBrowserService}.
 * <p/>
 */
public class MediaPlayerFragment extends Fragment implements TitleProvider, MediaPlayerAdapter.OnMediaItemSelectedListener, View.OnClickListener {

    private static final String TAG = "MediaPlayerFragment";
    /**
     * Argument key for the media id; it survives fragment recreation, so onCreate can read it
     * back.
     */
    private static final String ARG_MEDIA_ID = "ARG_MEDIA_ID";
    /**
     * The three KEY_ constants are saved-state keys written in onSaveInstanceState and read back
     * in onCreateView.
     */
    private static final String KEY_CALL_ON_CONNECTED = "KEY_CALL_ON_CONNECTED";
    private static final String KEY_MEDIA_ID = "KEY_MEDIA_ID";
    private static final String KEY_TITLE = "KEY_TITLE";

    private MediaPlayerAdapter mBrowserAdapter;
    /**
     * Media id whose children are shown. It is the subscription key and is matched against the
     * marker substrings in getTitle, onConnected and setTitleIfAvailable.
     */
    private String mMediaId;
    private String mTitle;
    /**
     * Host activity, set on attach and cleared on detach; null means onConnected must wait.
     */
    private OnMediaPlayerInteractionListener mListener;
    private AppCompatTextView mEmptyView;
    /**
     * Set when onConnected ran before a listener was attached, so attachListener or onResume
     * replays it. The normal subscribe path does not reset it; only the single Spotify playlist
     * branch of onConnected clears it.
     */
    private boolean mCallOnConnected;

    private CenteredLeftDrawableButton mSpotifyButton;

    /**
     * Visible from view creation until the children load, or until the Spotify tab finds no
     * playlists or a login fetch fails.
     */
    private View mProgressBar;
    private CenteredLeftDrawableButton mSpotifyLogoutButton;

    public MediaPlayerFragment() {
        super();
    }

    /**
     * With the default id, getTitle matches none of its markers and returns the songs tab name.
     */
    public static MediaPlayerFragment newInstance() {
        return newInstance ("__ALL_SONGS__");
    }

    public static MediaPlayerFragment newInstance(String mediaId) {
        MediaPlayerFragment fragment = new MediaPlayerFragment();
        // Setting both the field and the arguments lets the id be used right away and still be
        // restored by onCreate after the system recreates the fragment.
        fragment.mMediaId = mediaId;
        Bundle args = new Bundle();
        args.putString(ARG_MEDIA_ID, mediaId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMediaId = getArguments().getString(ARG_MEDIA_ID);
        }
    }

    /**
     * Redraws the list when playback changes, so rows can reflect the current item and state; it
     * is registered in onConnected and unregistered in onStop.
     */
    private final MediaController.Callback mMediaControllerCallback =
            new MediaController.Callback() {
                @Override
                public void onMetadataChanged(MediaMetadata metadata) {
                    super.onMetadataChanged(metadata);
                    // A null metadata update carries nothing to show, so it is ignored.
                    if (metadata == null) {
                        return;
                    }
                    Log.d(TAG, "Received metadata change to media "
                            +  metadata.getDescription().getMediaId());
                    mBrowserAdapter.notifyDataSetChanged();
                    setTitleIfAvailable();
                }

                @Override
                public void onPlaybackStateChanged(PlaybackState state) {
                    super.onPlaybackStateChanged(state);
                    Log.d(TAG, "Received state change: " + state);
                    checkForUserVisibleErrors(false);
                    mBrowserAdapter.notifyDataSetChanged();
                }
            };

    /**
     * Receives the children of mMediaId and replaces the adapter contents with them.
     */
    private final MediaBrowser.SubscriptionCallback mSubscriptionCallback =
            new MediaBrowser.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(String parentId,
                                             List<MediaBrowser.MediaItem> children) {
                    Log.d(TAG, "fragment onChildrenLoaded, parentId=" + parentId +
                            "  count=" + children.size());
                    checkForUserVisibleErrors(children.isEmpty());

                    // Clearing first makes each load replace the list, since the callback can fire
                    // again after a resubscribe.
                    mBrowserAdapter.clear();

                    for (MediaBrowser.MediaItem item : children) {
                        mBrowserAdapter.add(item);
                    }

                    mBrowserAdapter.notifyDataSetChanged();

                    mProgressBar.setVisibility(View.GONE);

                    // Simplifies to: children empty, and either this is not the Spotify root or
                    // playlists are already loaded. On the Spotify root with no playlists the
                    // login button shows instead of the empty text.
                    if( (children.isEmpty() && !"__BY_SPOTIFY_PLAYLIST__".equals(mMediaId) ) ||
                            ( children.isEmpty() && "__BY_SPOTIFY_PLAYLIST__".equals(mMediaId)
                                    && SpotifyHelper.sharedInstance().getPlaylists() != null))
                        mEmptyView.setVisibility(View.VISIBLE);
                    else
                        mEmptyView.setVisibility(View.GONE);
                }

                @Override
                public void onError(String id) {
                    // Load failures only log and show a toast; the list keeps whatever it held.
                    Log.e(TAG, "browse fragment subscription onConnectionError, id=" + id);
                    Toast.makeText(getActivity(), R.string.error_loading_media,
                            Toast.LENGTH_LONG).show();
                    checkForUserVisibleErrors(true);
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Saved state wins over the id that onCreate read from the arguments.
        if (savedInstanceState != null) {
            mCallOnConnected = savedInstanceState.getBoolean(KEY_CALL_ON_CONNECTED);
            mMediaId = savedInstanceState.getString(KEY_MEDIA_ID);
            mTitle = savedInstanceState.getString(KEY_TITLE);
        }

        View rootView = inflater.inflate(
                R.layout.fragment_media_player, container, false);

        FontUtil.overrideFonts(inflater.getContext(),rootView);

        // Inside MediaPlayerActivity the top padding is dropped; the other paddings are kept.
        if (getActivity() instanceof MediaPlayerActivity) {
            rootView.setPadding (rootView.getPaddingLeft(),0,rootView.getPaddingRight(),rootView.getPaddingBottom());
        }

        mEmptyView = (AppCompatTextView) rootView.findViewById(R.id.emptyview);

        RecyclerView mediaList = (RecyclerView) rootView.findViewById(R.id.media_items_recyclerview);

        mediaList.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        mediaList.setHasFixedSize(true);

        mBrowserAdapter = new MediaPlayerAdapter();
        mBrowserAdapter.setOnMediaItemSelectedListener(this);
        mediaList.setAdapter(mBrowserAdapter);

        mProgressBar = rootView.findViewById(R.id.loading_progressbar);
        mProgressBar.setVisibility(View.VISIBLE);

        mEmptyView.setVisibility(View.GONE);

        mSpotifyButton = (CenteredLeftDrawableButton) rootView.findViewById (R.id.spotify_login_button);
        mSpotifyButton.setOnClickListener(this);

        mSpotifyLogoutButton = (CenteredLeftDrawableButton) rootView.findViewById (R.id.spotify_logout_button);
        mSpotifyLogoutButton.setOnClickListener(this);

        // On the Spotify root with no cached playlists, nothing will load until login, so the
        // spinner is hidden and only the login button shows. With playlists cached, the logout
        // button shows and the spinner stays until children arrive. Other tabs never show either
        // button.
        if ("__BY_SPOTIFY_PLAYLIST__".equals(mMediaId)) {
            if (SpotifyHelper.sharedInstance().getPlaylists() == null) {
                mSpotifyButton.setVisibility(View.VISIBLE);
                mSpotifyLogoutButton.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
            } else {
                mSpotifyLogoutButton.setVisibility(View.VISIBLE);
                mSpotifyButton.setVisibility(View.GONE);
            }
        } else {
            mSpotifyLogoutButton.setVisibility(View.GONE);
            mSpotifyButton.setVisibility(View.GONE);
        }

        // mListener is non-null here because onAttach runs before onCreateView; if the browser is
        // not connected yet, onStart, onResume or attach will trigger the subscribe later.
        if (mListener.getMediaBrowser().isConnected()) {
            onConnected();
        }

        setTitleIfAvailable();
        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the adapter from calling back into this fragment once its views are gone.
        mBrowserAdapter.setOnMediaItemSelectedListener(null);
    }

    @Override
    public void onStart() {
        super.onStart();

        MediaBrowser mediaBrowser = mListener.getMediaBrowser();
        Log.d(TAG, "fragment.onStart, media=" + mMediaId
                + "  onConnected=" + mediaBrowser.isConnected());

        // Together with onStop this pairs each start with a fresh subscription and each stop with
        // its removal.
        if (mediaBrowser.isConnected()) {
            onConnected();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        MediaBrowser mediaBrowser = mListener.getMediaBrowser();
        // Undoes the subscribe and callback registration done in onConnected; the guard skips the
        // unsubscribe when no browser, connection or id exists.
        if (mediaBrowser != null && mediaBrowser.isConnected() && mMediaId != null) {
            mediaBrowser.unsubscribe(mMediaId);
        }
        MediaController controller = getActivity().getMediaController();
        if (controller != null) {
            controller.unregisterCallback(mMediaControllerCallback);
        }
    }

    private void checkForUserVisibleErrors(boolean empty) {

    }

    /**
     * The title starts as the category value taken from the media id. For Spotify ids it becomes
     * the last "__"-separated segment: "A__B__C" splits to ["A","B","C"], so the title is "C".
     */
    private void setTitleIfAvailable() {
        mTitle = MediaIDHelper.extractBrowseCategoryValueFromMediaID(mMediaId);
        if (!TextUtils.isEmpty(mTitle)) {
            if (mMediaId.contains("__BY_SPOTIFY_PLAYLIST__")) {
                String[] split = mMediaId.split("__");
                try {
                    mTitle = split[split.length - 1];
                } catch (ArrayIndexOutOfBoundsException ex) {
                    mTitle = "";
                }
            }
        }

        // Writes to a text view in the activity layout, not this fragment's view, so it needs an
        // attached activity.
        if (getActivity() != null && !TextUtils.isEmpty(mTitle)) {
            AppCompatTextView titleTextView = ((AppCompatTextView) getActivity().findViewById(R.id.title_textview));
            titleTextView.setText(mTitle);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }
        // Keeps the deferred-connect flag, the id and the title across recreation.
        outState.putBoolean(KEY_CALL_ON_CONNECTED, mCallOnConnected);
        outState.putString(KEY_MEDIA_ID, mMediaId);
        outState.putString(KEY_TITLE, mTitle);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        // Both attach overloads route to attachListener.
        super.onAttach(activity);
        attachListener(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    private void attachListener(Context context) {
        // Hosts that don't implement the interface fail fast with a RuntimeException, since every
        // lifecycle path here dereferences mListener.
        if (context instanceof OnMediaPlayerInteractionListener) {
            assignListener((OnMediaPlayerInteractionListener) context);
            Log.v(TAG, "fragment attachListener - mCallOnConnected: " + mCallOnConnected);
            // Replays an onConnected that was deferred while detached, but only once the browser
            // is connected.
            if (mCallOnConnected && mListener.getMediaBrowser().isConnected()) {
                onConnected();
            }
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnMediaPlayerInteractionListener");
        }
    }

    private void assignListener(OnMediaPlayerInteractionListener listener) {
        mListener = listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, onConnected sees a null listener and defers instead of subscribing.
        mListener = null;
    }

    @Override
    public CharSequence getTitle(Context context) {
        // The first matching marker wins, tested in this order; ids matching none get the songs
        // tab name.
        if (mMediaId.contains ("__BY_ARTIST__")) {
            return context.getString(R.string.tab_name_artists);
        } else if (mMediaId.contains ("__BY_ALBUM__")) {
            return context.getString(R.string.tab_name_albums);
        } else if (mMediaId.contains ("__BY_SPOTIFY_PLAYLIST__")) {
            return context.getString(R.string.tab_name_spotify);
        } else if (mMediaId.contains ("__MEDIA_ID_MUSICS_FROM_LOCAL_PLAYLIST__")) {
            return context.getString(R.string.tab_name_playlists);
        } else {
            return context.getString(R.string.tab_name_songs);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Retries a connect that was deferred before the listener existed.
        if (mCallOnConnected) {
            onConnected();
        }
    }

    public void onConnected() {
        Log.v (TAG, "onConnected - mMediaId: " + mMediaId);
        // Called too early: the flag makes attachListener or onResume call again later.
        if (mListener == null) {
            Log.w(TAG, "Not attached to activity yet!");
            mCallOnConnected = true;
            return;
        }

        // A single Spotify playlist has an id containing the marker without being exactly the root
        // id.
        if (!"__BY_SPOTIFY_PLAYLIST__".equals(mMediaId) && mMediaId.contains ("__BY_SPOTIFY_PLAYLIST__")) {
            mCallOnConnected = false;
            // Element 1 of the id's hierarchy is the key for the cached tracks and for
            // loadTracksFor.
            String spotifyId = MediaIDHelper.getHierarchy(mMediaId)[1];
            List<?> musicFor = SpotifyHelper.sharedInstance().getMusicFor(spotifyId);

            if (musicFor == null) {
                // Tracks are not cached yet: loadTracksFor fetches them and calls onConnected
                // again, which then finds them and falls through to subscribe.
                loadTracksFor (spotifyId);
                return;
            }
        }

        // Unsubscribing first keeps the many callers of this method from stacking subscriptions on
        // the same id.
        mListener.getMediaBrowser().unsubscribe(mMediaId);
        mListener.getMediaBrowser().subscribe(mMediaId, mSubscriptionCallback);

        // Add MediaController callback so we can redraw the list when metadata changes:
        MediaController controller = getActivity().getMediaController();
        if (controller != null) {
            // Redraws on metadata and playback changes; onStop unregisters it.
            controller.registerCallback(mMediaControllerCallback);
        }
    }

    /**
     * Fetches the tracks for key with the access token saved at login, then caches them under the
     * same key that onConnected looks up.
     */
    private void loadTracksFor(String key) {
        AsyncTask<Void, Void, Pager<PlaylistTrack>> loadTracksTask = new AsyncTask<Void, Void, Pager<PlaylistTrack>>() {
            @Override
            protected Pager<PlaylistTrack> doInBackground(Void... params) {
                SpotifyApi api = new SpotifyApi();
                String access_token = SharedPrefManager.sharedManager().getSharedDataString("KEY_SPOTIFY_ACCESS_TOKEN");
                api.setAccessToken(access_token);
                SpotifyService spotify = api.getService();

                // The key is split on "__". Element 1 is passed as the first argument and element
                // 0 as the second. For example, "a__b" gives ["a","b"].
                String[] ownerIdPlaylistId = key.split("__");
                Pager<PlaylistTrack> result = null;

                // A key without "__" splits to one element, so index 1 throws inside this try.
                // That failure, like any network error, is swallowed and yields null.
                try {
                    result = spotify.getPlaylistTracks(ownerIdPlaylistId[1], ownerIdPlaylistId[0]);
                } catch (Exception e) {
                    // ignored
                }

                return result;
            }

            @Override
            protected void onPostExecute(Pager<PlaylistTrack> result) {
                // On failure the user gets a toast, and any host except MainActivity is closed,
                // since the playlist screen has nothing to show.
                if (result == null) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        Toast.makeText(activity, R.string.could_not_fetch_playlist, Toast.LENGTH_SHORT).show();
                        if (!(activity instanceof MainActivity)) {
                            activity.finish();
                        }
                    }
                    return;
                }
                // Caching before onConnected makes the second pass find the tracks and subscribe
                // rather than loop into another fetch.
                SpotifyHelper.sharedInstance().setMusicFor(key, result);
                onConnected();
            }
        };

        loadTracksTask.execute();
    }

    @Override
    public void onMediaItemSelected(MediaBrowser.MediaItem item) {
        // Taps are forwarded only while attached; after onDetach they are dropped.
        if (mListener != null)
            mListener.onMediaItemSelected(item);
    }

    /**
     * An activity that hosts this fragment must implement
     * {@link OnMediaPlayerInteractionListener} interface
     * to handle interaction events.
     */
    public interface OnMediaPlayerInteractionListener {
        /**
         * Must return the browser used for subscribe and unsubscribe; it must be non-null whenever
         * the fragment starts or creates its view, since those paths call isConnected on it.
         */
        MediaBrowser getMediaBrowser();
        void onMediaItemSelected(MediaBrowser.MediaItem item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.spotify_login_button:
                // Asks for a token-type response with the streaming scope; request code 1337 is
                // the one onActivityResult checks.
                AuthenticationRequest.Builder builder =
                        new AuthenticationRequest.Builder(getString(R.string.spotify_client_id), AuthenticationResponse.Type.TOKEN, "com.velnovex.3.spotify://callback");
                builder.setScopes(new String[]{"streaming"});
                AuthenticationRequest request = builder.build();
                AuthenticationClient.openLoginActivity(getActivity(), 1337, request);
                break;
            case R.id.spotify_logout_button:
                // Tells other components about the logout by broadcast and clears the auth
                // client's cookies. Only the buttons change here; the cached playlists are left as
                // they are.
                AppHelper.sendBroadcast(getActivity(), "ACTION_LOGGGED_OUT_OF_SPOTIFY", null);
                AuthenticationClient.clearCookies(getActivity());
                mSpotifyLogoutButton.setVisibility(View.GONE);
                mSpotifyButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results for the login request started in onClick are handled.
        if(requestCode == 1337) {
            final AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, data);

            switch (response.getType()) {
                // On a token the buttons swap at once and the spinner shows while playlists load.
                case TOKEN:
                    mSpotifyButton.setVisibility(View.GONE);
                    mSpotifyLogoutButton.setVisibility(View.VISIBLE);

                    mProgressBar.setVisibility(View.VISIBLE);

                    Log.i(TAG, "Successfully loggedin to Spotify!");
                    SpotifyApi api = new SpotifyApi();
                    api.setAccessToken(response.getAccessToken());
                    final SpotifyService spotify = api.getService();

                    AsyncTask<Void, Void, Void> getPlaylistTask = new AsyncTask<Void, Void, Void>() {

                        // Carries the playlists from the background step to onPostExecute;
                        // AsyncTask makes the value visible on the main thread.
                        public Pager<PlaylistSimple> mPlaylist;

                        @Override
                        protected Void doInBackground(Void... params) {
                            // The token is saved so loadTracksFor can reuse it later for single
                            // playlists.
                            SharedPrefManager.sharedManager().setSharedData("KEY_SPOTIFY_ACCESS_TOKEN", response.getAccessToken());
                            try {
                                mPlaylist = spotify.getMyPlaylists();
                            } catch (Exception e) {
                                Log.e(TAG, "Could not load Spotify playlists: " + e);
                            }
                            Log.v(TAG, "Spotify playlists: " + mPlaylist);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            // The fetch failed or threw, so the screen goes back to the logged-out
                            // state with the login button.
                            if (mPlaylist == null) {
                                mProgressBar.setVisibility(View.GONE);
                                mSpotifyLogoutButton.setVisibility(View.GONE);
                                mSpotifyButton.setVisibility(View.VISIBLE);
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), R.string.could_not_fetch_playlist, Toast.LENGTH_SHORT).show();
                                }
                                return;
                            }
                            // With playlists cached, onConnected resubscribes the root, and the
                            // children callback then lists them and hides the spinner.
                            SpotifyHelper.sharedInstance().setPlaylist(mPlaylist);
                            Log.v(TAG, "Calling replaceSpotifyFragmentWithMediaPlayerFragment on: " + mListener);
                            onConnected();
                        }
                    };

                    getPlaylistTask.execute();
                    break;
                // A failed login is only logged; the login button stays visible. Other response
                // types are ignored.
                case ERROR:
                    Log.i(TAG, "Spotify login failed!");
                    break;

                default:
            }
        }
    }
}
