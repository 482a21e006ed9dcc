/*
 * Shows the current track's title, subtitle, artwork, elapsed time and duration from the
 * activity's MediaController, and sends play, pause, skip and seek commands back through its
 * transport controls. The host activity must implement OnNowPlayingInteractionListener and calls
 * onConnected once its MediaBrowser connects; if that call arrives before the fragment is
 * attached, mCallOnConnected defers it until attach or resume. Controller callbacks feed
 * onMetadataChanged and onPlaybackStateChanged, which refresh the views and start a self-reposting
 * runnable that updates the elapsed time once a second while audio plays. The repeat and shuffle
 * buttons read and change shared manager state. Pressing play while the music-sync groups contain
 * a bulb that is not white-only shows a one-time dialog.
 */
package com.velnovex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import co.velnovex.logger.Log;

import com.velnovex.activities.MusicSyncSettingsActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.utils.AppHelper;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.experiences.musicsync.RepeatManager;
import com.velnovex.experiences.musicsync.ShuffleManager;
import com.velnovex.experiences.musicsync.utils.MediaDurationUtils;
import com.velnovex.models.VelnovexBulb;
import com.velnovex.utils.FontUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A fragment that shows the media player controls
 */
public class NowPlayingFragment extends Fragment implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, YesNoDialog.OnButtonClickistener {

    private AppCompatTextView mTitleTextView;
    private AppCompatTextView mSubtitleTextView;
    private ImageView mAlbumArtImageView;
    private AppCompatTextView mElapsedTimeTextView;
    private AppCompatTextView mDurationTextView;
    private AppCompatSeekBar mDurationSeekBar;
    private AppCompatButton mRepeatButton;
    private AppCompatButton mShuffleButton;
    private AppCompatImageButton mPlayPauseButton;
    private OnNowPlayingInteractionListener mListener;
    /**
     * Set when onConnected arrives before a listener is attached, and kept in saved instance
     * state, so attachListener or onResume can replay the connection later.
     */
    private boolean mCallOnConnected;
    /**
     * Built in onCreateView and cleared in onDestroyView; it is posted on the seek bar and reposts
     * itself while playback runs.
     */
    private Runnable mElapsedTimeUpdateRunnable;
    /**
     * Last artwork URI handed to Picasso, compared against new metadata so the same image is not
     * reloaded on every metadata update.
     */
    private String mArtUrl;
    /**
     * Registered in onConnected and unregistered in onStop, and forwards controller events to the
     * private handlers of the same name. Null metadata is dropped here before its description is
     * read for logging.
     */
    private final MediaController.Callback mCallback = new MediaController.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            Log.d("NowPlayingFragment", "Received playback state change to state " + state.getState());
            NowPlayingFragment.this.onPlaybackStateChanged(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            Log.d("NowPlayingFragment", "onMetadataChanged " + metadata);
            if (metadata == null) {
                return;
            }
            Log.d("NowPlayingFragment", "Received metadata state change to media="
                    + metadata.getDescription().getMediaId() + " song=" +
                    metadata.getDescription().getTitle());
            NowPlayingFragment.this.onMetadataChanged(metadata);
        }
    };
    /**
     * Track length in milliseconds from the latest metadata. A value of zero or less hides the
     * time views, and it scales seek bar progress in both directions.
     */
    private long mDuration;

    public NowPlayingFragment() {
        // Required empty public constructor
    }

    public static NowPlayingFragment newInstance() {
        NowPlayingFragment fragment = new NowPlayingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Restores the deferred-connect flag before any attach or resume logic reads it, so a
        // recreated fragment still replays onConnected.
        if (savedInstanceState != null) {
            mCallOnConnected = savedInstanceState.getBoolean("KEY_CALL_ON_CONNECTED");
        }
        View rootView = inflater.inflate(R.layout.fragment_now_playing, container, false);
        FontUtil.overrideFonts(inflater.getContext(), rootView);
        mTitleTextView = (AppCompatTextView) rootView.findViewById(R.id.song_title_textview);
        mSubtitleTextView = (AppCompatTextView) rootView.findViewById(R.id.song_sub_title_textview);
        mAlbumArtImageView = (ImageView) rootView.findViewById(R.id.album_art_imageview);
        mElapsedTimeTextView = (AppCompatTextView) rootView.findViewById(R.id.elapsed_time_textview);
        mDurationTextView = (AppCompatTextView) rootView.findViewById(R.id.duration_textview);

        mDurationSeekBar = (AppCompatSeekBar) rootView.findViewById(R.id.duration_seekbar);
        mDurationSeekBar.setOnSeekBarChangeListener(this);

        mRepeatButton = (AppCompatButton) rootView.findViewById(R.id.repeat_button);
        mRepeatButton.setOnClickListener(this);

        mShuffleButton = (AppCompatButton) rootView.findViewById(R.id.shuffle_button);
        mShuffleButton.setOnClickListener(this);
        // Sets the buttons from the shared shuffle and repeat managers at once, because that state
        // lives outside the fragment.
        updateShuffleStateUi();
        updateRepeatStateUi();

        rootView.findViewById(R.id.prev_button).setOnClickListener(this);
        rootView.findViewById(R.id.next_button).setOnClickListener(this);
        rootView.findViewById(R.id.settings_button).setOnClickListener(this);

        mPlayPauseButton = (AppCompatImageButton) rootView.findViewById(R.id.play_pause_button);
        mPlayPauseButton.setOnClickListener(this);

        // Reads the position from the controller on each run instead of counting locally, so the
        // display stays correct after seeks and skips. Each run reposts itself one second later
        // only while the state is playing or buffering, and otherwise removes pending copies, so
        // the loop ends by itself when playback pauses or stops.
        mElapsedTimeUpdateRunnable = new Runnable() {
            @Override
            public void run() {

                // Posted runs can outlive the activity or the views, so they return quietly in
                // that case.
                if (getActivity() == null || null == mDurationSeekBar) {
                    return;
                }

                MediaController controller = getActivity().getMediaController();
                if (null == controller) {
                    return;
                }

                PlaybackState playbackState = controller.getPlaybackState();
                if (null == playbackState) {
                    return;
                }

                long currentPosition = playbackState.getPosition();

                // update time text views and seek bar
                setFormattedTime(currentPosition, mElapsedTimeTextView);

                // MediaDurationUtils turns the position and mDuration into the seek bar's progress
                // value. This is the inverse of the conversion in onStopTrackingTouch.
                int progressInPercentage = MediaDurationUtils.getProgressPercentage(
                        currentPosition, mDuration);
                mDurationSeekBar.setProgress(progressInPercentage);

                if (PlaybackState.STATE_PLAYING == controller.getPlaybackState().getState() ||
                        PlaybackState.STATE_BUFFERING == controller.getPlaybackState().getState()) {
                    // this will update this elapsed time every second
                    mDurationSeekBar.postDelayed(this, 1000);
                } else {
                    mDurationSeekBar.removeCallbacks(this);
                }
            }
        };

        return rootView;
    }

    private void updateShuffleStateUi() {
        if (ShuffleManager.sharedManager().isShuffleEnabled()) {
            mShuffleButton.setBackgroundResource(R.drawable.btn_gray);
        } else {
            mShuffleButton.setBackgroundResource(R.drawable.btn_transparent);
        }
    }

    /**
     * Maps repeat values to the button's look. 0 is transparent with the normal label, 2 is gray
     * with the normal label, and 1 is gray with the repeat-one label. Any other value leaves the
     * button as it was.
     */
    private void updateRepeatStateUi() {
        int repeatState = RepeatManager.sharedManager().getRepeatState();
        switch (repeatState) {
            case 0: // no repeat
                mRepeatButton.setBackgroundResource(R.drawable.btn_transparent);
                mRepeatButton.setText(R.string.button_repeat);
                break;
            case 2: // repeat all
                mRepeatButton.setBackgroundResource(R.drawable.btn_gray);
                mRepeatButton.setText(R.string.button_repeat);
                break;
            case 1: // repeat one
                mRepeatButton.setBackgroundResource(R.drawable.btn_gray);
                mRepeatButton.setText(R.string.button_repeat_one);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next onCreateView builds a new runnable.
        mElapsedTimeUpdateRunnable = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachListener(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    /**
     * A host that does not implement the listener gets a RuntimeException. If a connection was
     * deferred and the host's browser is already connected, onConnected is replayed here instead
     * of waiting for onResume.
     */
    private void attachListener(Context context) {
        if (context instanceof OnNowPlayingInteractionListener) {
            mListener = (OnNowPlayingInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnNowPlayingInteractionListener");
        }
        Log.v("NowPlayingFragment", "fragment attachListener - mCallOnConnected: " + mCallOnConnected);
        if (mCallOnConnected && mListener.getMediaBrowser().isConnected()) {
            onConnected();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops controller events while the fragment is not visible. They start again only through
        // onConnected.
        MediaController controller = getActivity().getMediaController();
        if (controller != null) {
            controller.unregisterCallback(mCallback);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Guards against a null bundle so the flag can always be written.
        if (outState == null) {
            outState = new Bundle();
        }
        outState.putBoolean("KEY_CALL_ON_CONNECTED", mCallOnConnected);
        super.onSaveInstanceState(outState);
    }

    /**
     * Without a listener, only the request is recorded and the method returns. Otherwise it clears
     * the flag, pulls the current metadata and playback state to fill the views without waiting
     * for the next change, and then registers mCallback for later updates.
     */
    public void onConnected() {
        if (mListener == null) {
            Log.w("NowPlayingFragment", "Not attached to activity yet!");
            mCallOnConnected = true;
            return;
        }
        mCallOnConnected = false;
        MediaController controller = getActivity().getMediaController();
        Log.d("NowPlayingFragment", "onConnected, mediaController==null? " + (controller == null));
        if (controller != null) {
            onMetadataChanged(controller.getMetadata());
            onPlaybackStateChanged(controller.getPlaybackState());
            controller.registerCallback(mCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The views exist only after onCreateView. The shared repeat and shuffle state may have
        // changed while the fragment was paused, so the buttons are refreshed from the managers.
        if (null != mRepeatButton) {
            updateRepeatStateUi();
            updateShuffleStateUi();
        }
        MediaController mediaController = getActivity().getMediaController();
        Log.d("NowPlayingFragment", "onConnected, mediaController==null? " +
                (mediaController == null));

        // Replays a connection that arrived while the fragment could not handle it.
        if (mCallOnConnected) {
            onConnected();
        }
    }

    /**
     * Paused, stopped and none show the play icon. Every other state, error included, shows the
     * pause icon and posts the elapsed-time runnable, which keeps running only while playing or
     * buffering. An error state also shows its message in a toast.
     */
    private void onPlaybackStateChanged(PlaybackState state) {
        Log.d("NowPlayingFragment", "onPlaybackStateChanged " + state);
        if (getActivity() == null) {
            Log.w("NowPlayingFragment", "onPlaybackStateChanged called when getActivity null," +
                    "this should not happen if the callback was properly unregistered. Ignoring.");
            return;
        }
        if (state == null) {
            return;
        }
        boolean enablePlay = false;
        switch (state.getState()) {
            case PlaybackState.STATE_PAUSED:
            case PlaybackState.STATE_STOPPED:
            case PlaybackState.STATE_NONE:
                enablePlay = true;
                break;
            case PlaybackState.STATE_ERROR:
                Log.e("NowPlayingFragment", "error playbackstate: " + state.getErrorMessage());
                Toast.makeText(getActivity(), state.getErrorMessage(), Toast.LENGTH_LONG).show();
                break;
        }

        if (enablePlay) {
            mPlayPauseButton.setImageDrawable(
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_play_arrow_white_48dp));
        } else {
            mPlayPauseButton.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                    R.drawable.ic_pause_white_48dp));
            mDurationSeekBar.post(mElapsedTimeUpdateRunnable);
        }
    }

    private void onMetadataChanged(MediaMetadata metadata) {
        Log.d("NowPlayingFragment", "onMetadataChanged: " + metadata);
        if (getActivity() == null) {
            Log.w("NowPlayingFragment", "onMetadataChanged called when getActivity null," +
                    "this should not happen if the callback was properly unregistered. Ignoring.");
            return;
        }
        if (metadata == null) {
            return;
        }

        // MediaMetadata.getLong returns 0 when the duration key is absent, which takes the
        // hidden-views branch below.
        mDuration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);

        Log.v("NowPlayingFragment", "Song duration: " + String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(mDuration),
                TimeUnit.MILLISECONDS.toSeconds(mDuration) - TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(mDuration))));

        if (mDuration <= 0) {
            mDurationSeekBar.setVisibility(View.GONE);
            mDurationTextView.setVisibility(View.GONE);
            mElapsedTimeTextView.setVisibility(View.GONE);
        } else {
            mDurationSeekBar.setVisibility(View.VISIBLE);
            mDurationTextView.setVisibility(View.VISIBLE);
            mElapsedTimeTextView.setVisibility(View.VISIBLE);

            setFormattedTime(mDuration, mDurationTextView);

            // Starts the elapsed-time loop now that mDuration is known.
            mDurationSeekBar.post(mElapsedTimeUpdateRunnable);
        }

        mTitleTextView.setText(metadata.getDescription().getTitle());
        mSubtitleTextView.setText(metadata.getDescription().getSubtitle());
        // A new, non-empty icon URI is loaded with Picasso at 720x720, center-cropped, with the
        // default album image as placeholder and error image. The same URI as last time keeps the
        // current image. A null or empty URI shows the default image.
        String artUrl = null;
        if (metadata.getDescription().getIconUri() != null) {
            artUrl = metadata.getDescription().getIconUri().toString();
        }
        if (!TextUtils.equals(artUrl, mArtUrl) && !TextUtils.isEmpty(artUrl)) {
            mArtUrl = artUrl;
            Picasso.get()
                    .load(Uri.parse(artUrl))
                    .resize(720, 720)
                    .noFade()
                    .centerCrop()
                    .error(R.drawable.music_default_album_image)
                    .placeholder(R.drawable.music_default_album_image)
                    .into(mAlbumArtImageView);
        } else if (!TextUtils.isEmpty(artUrl) && TextUtils.equals(mArtUrl, artUrl)) {
            // no change
        } else {
            mAlbumArtImageView.setImageResource(R.drawable.music_default_album_image);
        }
    }

    /**
     * Formats milliseconds as minutes and leftover seconds. For example, 125000 ms gives 2 minutes
     * and 125 - 120 = 5 seconds, so "02:05". Minutes are not capped at 59: 3725000 ms shows as
     * "62:05".
     */
    private void setFormattedTime(long duration, AppCompatTextView textView) {
        textView.setText(
                String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(duration),
                        TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(
                                TimeUnit.MILLISECONDS.toMinutes(duration))));
    }

    private void playMedia() {
        MediaController controller = getActivity().getMediaController();
        if (controller != null) {
            controller.getTransportControls().play();
        }
    }

    private void pauseMedia() {
        MediaController controller = getActivity().getMediaController();
        if (controller != null) {
            controller.getTransportControls().pause();
        }
    }

    @Override
    public void onClick(View v) {
        // With no controller or no playback state, the state is treated as STATE_NONE, so the play
        // button then attempts to play.
        MediaController mediaController = getActivity().getMediaController();
        PlaybackState stateObj = mediaController == null ? null : mediaController.getPlaybackState();
        final int state = stateObj == null ? PlaybackState.STATE_NONE : stateObj.getState();
        Log.d("NowPlayingFragment", "Button pressed, in state " + state);
        switch (v.getId()) {
            case R.id.play_pause_button:
                Log.d("NowPlayingFragment", "Play button pressed, in state " + state);
                // Paused, stopped and none check for the colour popup and then play. Playing,
                // buffering and connecting pause. Any other state does nothing.
                if (state == PlaybackState.STATE_PAUSED ||
                        state == PlaybackState.STATE_STOPPED ||
                        state == PlaybackState.STATE_NONE) {
                    showPopupIfRequired();
                    playMedia();
                } else if (state == PlaybackState.STATE_PLAYING ||
                        state == PlaybackState.STATE_BUFFERING ||
                        state == PlaybackState.STATE_CONNECTING) {
                    pauseMedia();
                }
                break;
            case R.id.next_button:
                playNextSong();
                break;
            case R.id.prev_button:
                playPrevSong();
                break;
            case R.id.repeat_button:
                // cycle: none -> all -> one -> none
                int repeatState = RepeatManager.sharedManager().getRepeatState();
                // A value outside 0, 1 and 2 is left unchanged, and the button is only redrawn.
                if (0 == repeatState) {
                    RepeatManager.sharedManager().setRepeatState(2);
                } else if (2 == repeatState) {
                    RepeatManager.sharedManager().setRepeatState(1);
                } else if (1 == repeatState) {
                    RepeatManager.sharedManager().setRepeatState(0);
                }
                updateRepeatStateUi();
                break;
            case R.id.shuffle_button:
                // Flips the shared shuffle flag and redraws from the manager's new value.
                boolean isShuffleEnable = !ShuffleManager.sharedManager().isShuffleEnabled();
                ShuffleManager.sharedManager().setShuffleEnabled(isShuffleEnable);
                updateShuffleStateUi();
                break;
            case R.id.settings_button:
                Intent musicSyncSettingsIntent = new Intent(
                        getActivity(), MusicSyncSettingsActivity.class);
                startActivity(musicSyncSettingsIntent);
                break;

        }
    }

    /**
     * Builds the group list from the comma-separated IDs stored in preferences, skipping IDs the
     * configuration no longer knows. For example, "a,b" with only "a" present yields one group.
     * When nothing is stored, every non-deleted group is checked.
     */
    private void showPopupIfRequired() {
        // First, we get a list of groups
        List<Group> groups = new ArrayList<>();
        String selectedGrpStr = SharedPrefManager.sharedManager().
                getSharedDataString("KEY_MUSIC_SYNC_SELECTED_GROUPS");
        if (!TextUtils.isEmpty(selectedGrpStr)) {
            String[] selectedGroups = selectedGrpStr.split(",");

            for (String groupId : selectedGroups) {
                Group group = ConfigurationManager.sharedInstance()
                        .configuration.groupByObjectID(groupId);
                if (null != group) {
                    groups.add(group);
                }
            }
        } else {
            groups.addAll(ConfigurationManager.sharedInstance().configuration.nonDeletedGroups());
        }

        // Then, we check if there are any non white only bulbs
        boolean hasColorBulb = false;
        // Stops scanning at the first device that is not white-only; one such bulb is enough to
        // show the dialog.
        for (Group grp : groups) {
            for (Device device : grp.nonDeletedDevices()) {
                VelnovexBulb bulb = new VelnovexBulb(device);

                if (!bulb.isWhiteOnly()) {
                    hasColorBulb = true;
                    break;
                }
            }
            if (hasColorBulb) {
                break;
            }
        }

        // And if there are, and we haven't shown this popup yet, we display it here
        if (hasColorBulb) {
            if (SharedPrefManager.sharedManager().getSharedDataBoolean("KEY_WHITE_ONLY_WARNING_SHOWN")) {
                // nothing to do
            } else {
                // The flag is written before the dialog is shown, so the dialog appears at most
                // once even if it is dismissed without a choice.
                SharedPrefManager.sharedManager().setSharedData("KEY_WHITE_ONLY_WARNING_SHOWN", true);

                YesNoDialog dialog = YesNoDialog.newInstance(
                        getString(R.string.music_sync_works_best_with_colors),
                        getString(R.string.title_colors),
                        getString(android.R.string.ok),
                        getString(R.string.alert_button_learn_more));
                // The target fragment routes the dialog's button presses back to onYesClick and
                // onNoClick here.
                dialog.setTargetFragment(this, 456);
                dialog.show(getFragmentManager(), "YesNoDialog");
            }
        }
    }

    @Override
    public void onYesClick(int requestCode) {
        // Do nothing
    }

    @Override
    public void onNoClick(int requestCode) {
        // The dialog's negative button carries the learn-more label, so this handler opens a web
        // page instead of declining.
        AppHelper.openWeb(getActivity(), "https://www.bulbvendor.example/color");
    }

    private void playNextSong() {
        MediaController controller = getActivity().getMediaController();
        if (controller != null) {
            controller.getTransportControls().skipToNext();
        }
    }

    private void playPrevSong() {
        MediaController controller = getActivity().getMediaController();
        if (controller != null) {
            controller.getTransportControls().skipToPrevious();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Ignored, we only care when the user stops touching the progress bar
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Ignored, we only care when the user stops touching the progress bar
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Converts the final progress back into milliseconds with mDuration and updates the
        // elapsed label at once, before the seek reaches the controller.
        long timeInMillis = MediaDurationUtils.progressToTimer(mDurationSeekBar.getProgress(), mDuration);
        setFormattedTime(timeInMillis, mElapsedTimeTextView);

        // forward or backward to certain seconds
        MediaController controller = getActivity().getMediaController();
        if (controller != null) {
            controller.getTransportControls().seekTo(timeInMillis);
        }
    }

    /**
     * The only thing the host must supply is its MediaBrowser, which attachListener uses to check
     * whether a deferred connection can be replayed.
     */
    public interface OnNowPlayingInteractionListener {
        MediaBrowser getMediaBrowser();
    }
}
