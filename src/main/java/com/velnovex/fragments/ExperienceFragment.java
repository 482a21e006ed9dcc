/*
 * Shows media playback controls (art, title, timing, seek bar, transport, repeat, shuffle) next to
 * three shortcut buttons for IFTTT, Alexa and Google Assistant. The host activity supplies a
 * MediaBrowser and calls onConnected once it connects. onConnected pushes the controller's current
 * metadata and state into the views and registers mCallback, which routes later changes through
 * the same two private handlers. If onConnected arrives before a listener and view exist,
 * mCallOnConnected defers it to attach, view creation or resume, and the flag survives recreation.
 * Shortcut labels refresh on resume and after local broadcasts about commands or polling.
 */
package com.velnovex.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.velnovex.logger.Log;

import com.velnovex.activities.AlexaDetailsActivity;
import com.velnovex.activities.GoogleAsstDetailsActivity;
import com.velnovex.activities.IftttDetailsActivity;
import com.velnovex.activities.NowPlayingActivity;
import com.velnovex.adapters.IftttHistoryAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.CommandsHistoryManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.MessageManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.managers.SqsPollManager;
import com.velnovex.data.models.Command;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILFavorite;
import com.velnovex.data.utils.AppHelper;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.experiences.musicsync.RepeatManager;
import com.velnovex.experiences.musicsync.ShuffleManager;
import com.velnovex.experiences.musicsync.utils.MediaDurationUtils;
import com.velnovex.models.VelnovexBulb;
import com.velnovex.utils.AssociationUtils;
import com.velnovex.utils.FontUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements the seek bar listener so drags can seek the session, and the dialog listener so the
 * colour tip dialog can report which button was pressed.
 */
public class ExperienceFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, YesNoDialog.OnButtonClickistener {


    private static final String TAG = "ExperienceFragment";


    /**
     * Host activity, set in attachListener and cleared in onDetach; onCreateView calls
     * getMediaBrowser on it, so attachment must come first.
     */
    private OnExperienceInteractionListener mListener;
    private AppCompatImageView mAlbumArtImageView;


    /**
     * Refreshes all three shortcut labels; posted with a delay by mReceiver.
     */
    private Runnable mUpdateTextRunnable;
    /**
     * Self-rescheduling ticker that moves the elapsed label and seek bar once a second while
     * playback runs; created with the view and nulled in onDestroyView.
     */
    private Runnable mElapsedTimeUpdateRunnable;
    /**
     * True when onConnected ran before the fragment could use it; the next attach, view creation
     * or resume retries it, and it is saved under KEY_CALL_ON_CONNECTED across recreation.
     */
    private boolean mCallOnConnected;
    private AppCompatTextView mTitleTextView;
    private AppCompatTextView mSubtitleTextView;
    /**
     * Debounces local broadcasts into one delayed label refresh; registered only between onResume
     * and onPause.
     */
    private BroadcastReceiver mReceiver;
    private AppCompatSeekBar mDurationSeekBar;
    private AppCompatButton mIftttSetupButton;
    private AppCompatButton mAlexaSetupButton;
    private AppCompatButton mGoogleAsstSetupButton;
    private AppCompatTextView mElapsedTimeTextView;
    private AppCompatTextView mDurationTextView;

    private AppCompatButton mRepeatButton;
    private AppCompatButton mShuffleButton;

    private AppCompatImageButton mPlayPauseButton;
    /**
     * Track length in milliseconds from the latest metadata, used to turn positions into seek bar
     * progress and back.
     */
    private long mDuration;
    /**
     * Art URI last handed to Picasso, compared against each new one so an unchanged image is not
     * reloaded.
     */
    private String mArtUrl;

    public ExperienceFragment() {


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        getArguments();


        // Built here rather than with the view so the receiver can reference a stable instance for
        // removeCallbacks.
        mUpdateTextRunnable = new Runnable() {

            @Override
            public void run() {
                updateSetupIftttButton();
                updateSetupAlexaButton();
                updateSetupGoogleAsstButton();
            }


        };

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "Received broadcast: " + intent.getAction());
                View v = getView();
                if (v != null) {
                    // Removing the pending refresh before reposting collapses a burst of
                    // broadcasts into a single refresh one second after the last one.
                    v.removeCallbacks(mUpdateTextRunnable);
                    v.postDelayed(mUpdateTextRunnable, 1000);
                }
            }
        };




    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Restores a deferred connection request, so a fragment recreated before the browser
        // connected still syncs later.
        if (savedInstanceState != null) {
            mCallOnConnected = savedInstanceState.getBoolean("KEY_CALL_ON_CONNECTED");
        }
        View view = inflater.inflate(R.layout.fragment_experience, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);

        mAlbumArtImageView = (AppCompatImageView) view.findViewById(R.id.music_sync_experience_button);

        mAlbumArtImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), NowPlayingActivity.class));
            }
        });

        //Initialize IFTTT related stuff
        mIftttSetupButton = (AppCompatButton) view.findViewById(R.id.setup_ifttt_button);
        mIftttSetupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With polling on, the button opens the details screen; otherwise it sends the
                // user to a web page to set the service up.
                if(SqsPollManager.sharedInstance().isPollingEnabled()) {
                    startActivity(new Intent(getActivity(), IftttDetailsActivity.class));
                } else {
                    //Open Ifttt Web page
                    AppHelper.openWeb(getActivity(), "https://ifttt.com/velnovex");
                }

            }
        });

        //Initialize Alexa related stuff
        mAlexaSetupButton = (AppCompatButton) view.findViewById(R.id.setup_alexa_button);
        mAlexaSetupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SqsPollManager.sharedInstance().isPollingEnabled()) {
                    startActivity(new Intent(getActivity(), AlexaDetailsActivity.class));
                } else {
                    //Open Alexa Web page
                    AppHelper.openWeb(getActivity(), "https://www.lightmaker.example/alexa");
                }

            }
        });

        //Initialize Google Asst related stuff
        mGoogleAsstSetupButton = (AppCompatButton) view.findViewById(R.id.setup_google_asst_button);
        mGoogleAsstSetupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SqsPollManager.sharedInstance().isPollingEnabled()) {
                    startActivity(new Intent(getActivity(), GoogleAsstDetailsActivity.class));
                } else {
                    //Open Google Asst Web page
                    AppHelper.openWeb(getActivity(), "https://www.lightmaker.example/google");
                }

            }
        });

        (view.findViewById(R.id.ifttt_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), IftttDetailsActivity.class));
            }
        });

        (view.findViewById(R.id.alexa_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), AlexaDetailsActivity.class));
            }
        });

        (view.findViewById(R.id.google_asst_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), GoogleAsstDetailsActivity.class));
            }
        });

        //Initialise music related stuff
        mTitleTextView = (AppCompatTextView) view.findViewById(R.id.song_title_textview);
        mSubtitleTextView = (AppCompatTextView) view.findViewById(R.id.song_sub_title_textview);
        mElapsedTimeTextView = (AppCompatTextView) view.findViewById(R.id.elapsed_time_textview);
        mDurationTextView = (AppCompatTextView) view.findViewById(R.id.duration_textview);
        mDurationSeekBar = (AppCompatSeekBar) view.findViewById(R.id.duration_seekbar);
        mDurationSeekBar.setOnSeekBarChangeListener(this);

        mRepeatButton = (AppCompatButton) view.findViewById(R.id.repeat_button);
        mRepeatButton.setOnClickListener(this);

        mShuffleButton = (AppCompatButton) view.findViewById(R.id.shuffle_button);
        mShuffleButton.setOnClickListener(this);

        // Repeat and shuffle live in shared managers, so the buttons are painted from their
        // current state rather than defaults.
        updateShuffleStateUi();
        updateRepeatStateUi();


        view.findViewById(R.id.prev_button).setOnClickListener(this);
        view.findViewById(R.id.next_button).setOnClickListener(this);

        mPlayPauseButton = (AppCompatImageButton) view.findViewById(R.id.play_pause_button);
        mPlayPauseButton.setOnClickListener(this);

        // Stops quietly when the activity, controller or state is missing. It reposts itself every
        // 1000 ms only while PLAYING or BUFFERING and cancels itself otherwise, so the ticking
        // ends on its own after a pause.
        mElapsedTimeUpdateRunnable = new Runnable() {
            @Override
            public void run() {


                if(getActivity() == null || mDurationSeekBar == null) {
                   return;
                }

                MediaController mediaController = getActivity().getMediaController();
                if(mediaController == null) {
                    return;
                }


                PlaybackState playbackState = mediaController.getPlaybackState();
                if(playbackState == null) {
                    return;
                }
                long elapsedTime = playbackState.getPosition();
                setFormattedTime(elapsedTime, mElapsedTimeTextView);


                // MediaDurationUtils converts the position and mDuration into the seek bar's
                // progress value.
                int progress = MediaDurationUtils.getProgressPercentage(elapsedTime, mDuration);
                mDurationSeekBar.setProgress(progress);
                if(PlaybackState.STATE_PLAYING == playbackState.getState()||
                        PlaybackState.STATE_BUFFERING == playbackState.getState()
                ) {
                    mDurationSeekBar.postDelayed(this, 1000);
                } else {
                    mDurationSeekBar.removeCallbacks(this);
                }
            }
        };

        //Sync with the media browser if it is already connected
        if(mListener.getMediaBrowser().isConnected()) {
            onConnected();
        }




        return view;
    }

    private void updateShuffleStateUi() {
        if(ShuffleManager.sharedManager().isShuffleEnabled()) {
            mShuffleButton.setBackgroundResource(R.drawable.btn_gray);
        } else {
            mShuffleButton.setBackgroundResource(R.drawable.btn_transparent);
        }
    }

    /**
     * Maps the shared repeat state to the button: 0 is transparent with the plain label, 1 is gray
     * with the repeat-one label, 2 is gray with the plain label; any other value leaves the button
     * as it was.
     */
    private void updateRepeatStateUi() {
        int state = RepeatManager.sharedManager().getRepeatState();
        switch (state) {
            case 0: // no repeat
                mRepeatButton.setBackgroundResource(R.drawable.btn_transparent);
                mRepeatButton.setText(R.string.button_repeat);
                break;
            case 1: // repeat one
                mRepeatButton.setBackgroundResource(R.drawable.btn_gray);
                mRepeatButton.setText(R.string.button_repeat_one);
                break;
            case 2: // repeat all
                mRepeatButton.setBackgroundResource(R.drawable.btn_gray);
                mRepeatButton.setText(R.string.button_repeat);
                break;

        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mElapsedTimeUpdateRunnable = null;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        attachListener(activity);
    }

    @Override
    public void onAttach(Context activity){
        super.onAttach(activity);
        attachListener(activity);
    }


    /**
     * Rejects hosts that do not implement the interface, since the fragment cannot reach the media
     * browser without it. A deferred onConnected is retried here only if the browser is already
     * connected.
     */
    private void attachListener(Context activity) {
        if(activity instanceof OnExperienceInteractionListener) {
            mListener = (OnExperienceInteractionListener)activity;
            Log.v(TAG, "fragment attachListener - mCallOnConnected: " + mCallOnConnected);

            // onConnected still bails out here when there is no view yet, keeping the flag set for
            // onCreateView or onResume.
            if(mCallOnConnected) {
                if(mListener.getMediaBrowser().isConnected()) {
                    onConnected();
                }
            }
        } else {
            throw new RuntimeException(activity.toString() + " must implement OnExperienceInteractionListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registrations in onResume, so no broadcast reaches the fragment while it
        // is paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Managers may have changed while another screen was in front; the null check skips
        // repainting before a view exists.
        if(mRepeatButton != null) {
            updateRepeatStateUi();
            updateShuffleStateUi();
        }

        // Retries a connection that arrived while the view was not ready; onConnected clears the
        // flag once it succeeds.
        if(mCallOnConnected) {
            onConnected();
        }

        updateSetupIftttButton();
        updateSetupAlexaButton();
        updateSetupGoogleAsstButton();



        // One receiver serves three actions: command cache saved, polling enabled and polling
        // disabled. Any of them triggers the same delayed refresh.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((mReceiver),
                new IntentFilter("NOTIF_COMMANDS_HISTORY_MANAGER_CACHE_SAVED"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((mReceiver),
                new IntentFilter("NOTIF_POLLING_ENABLED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((mReceiver),
                new IntentFilter("NOTIF_POLLING_DISABLED"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mReceiver = null;
        mUpdateTextRunnable = null;
    }

    /**
     * Shows the setup prompt when polling is off. When polling is on it shows the newest IFTTT
     * command from getRecent10Commands, taking element 0 as the newest, or the history label if
     * none exists. The Alexa and Google methods below follow the same steps with their own source
     * keys.
     */
    private void updateSetupIftttButton() {
        if (mIftttSetupButton != null) {
            List<Command> commands = CommandsHistoryManager.sharedInstance().getRecent10Commands("ifttt");
            if (SqsPollManager.sharedInstance().isPollingEnabled()) {
                //Set button to recent command
                if(commands.size() > 0) {
                    //set to recent ifttt command
                    Command command = commands.get(0);
                    Spannable commandString = getStringFor(command);
                    mIftttSetupButton.setText(commandString);

                } else {
                    mIftttSetupButton.setText(R.string.history);
                }
            } else {
                mIftttSetupButton.setText(R.string.setup_ifttt_now);
            }
        }
    }

    private void updateSetupAlexaButton() {
        if (mAlexaSetupButton != null) {
            List<Command> commands = CommandsHistoryManager.sharedInstance().getRecent10Commands("alexa");
            if (SqsPollManager.sharedInstance().isPollingEnabled()) {
                //Set button to recent command
                if(commands.size() > 0) {
                    //set to recent alexa command
                    Command command = commands.get(0);
                    Spannable commandString = getStringFor(command);

                    mAlexaSetupButton.setText(commandString);
                } else {
                    mAlexaSetupButton.setText(R.string.history);
                }
            } else {
                mAlexaSetupButton.setText(R.string.setup_alexa_now);
            }
        }
    }

    private void updateSetupGoogleAsstButton() {
        if (mGoogleAsstSetupButton != null) {
            List<Command> commands = CommandsHistoryManager.sharedInstance().getRecent10Commands("google-action");
            if (SqsPollManager.sharedInstance().isPollingEnabled()) {
                //Set button to recent command
                if(commands.size() > 0) {
                    //set to recent google action command
                    Command command = commands.get(0);
                    Spannable commandString = getStringFor(command);

                    mGoogleAsstSetupButton.setText(commandString);
                } else {
                    mGoogleAsstSetupButton.setText(R.string.history);
                }
            } else {
                mGoogleAsstSetupButton.setText(R.string.setup_google_asst_now);
            }
        }
    }


    /**
     * Builds "<action> - <targets>". Example: a brightness command at 0.5 aimed at All gives "Set
     * brightness 50 - All". In the target text, "--GROUPS--" and "--FAVORITE--" markers are
     * overlaid with small icons. Icon size and context come from the IFTTT button even when the
     * text is for another button, so that view must exist.
     */
    public Spannable getStringFor(Command command) {
        // Action types not listed in the switch leave the label empty, giving a result that starts
        // with " - ".
        MessageManager.ActionType actionType = MessageManager.ActionType.actionTypeFor(command.getAction());
        String commandString = "";
        switch (actionType) {
            case DEVICE_ON:
            case GROUP_ON:
                commandString = "Lights ON";
                break;
            case DEVICE_OFF:
            case GROUP_OFF:
                commandString = "Lights OFF";
                break;
            case GROUP_SET_COLOR:
            case DEVICE_SET_COLOR:
                commandString = "Set color";
                break;
            case DEVICE_BRIGHTNESS:
            case GROUP_BRIGHTNESS:
                // Brightness is a fraction scaled to a whole percent and truncated; 0.756 becomes
                // 75.
                int percentage = (int) (command.getBrightness() * 100);
                commandString = "Set brightness "+ percentage;
                break;
            case DEVICE_EFFECT:
            case GROUP_EFFECT:
            case DEVICE_PRESET:
            case GROUP_PRESET:
                commandString = "Set " + command.getSource();
                break;
            case DEVICE_BLINK:
            case GROUP_BLINK:
                commandString = "Blink";
                break;
            case FAVORITE:
                // Resolves the favourite by UID, then by object ID, then by numeric favourite ID.
                // Non-numeric sources fall back to ID 0; with no match the label becomes "Set
                // favorite".
                ILFavorite fav = ConfigurationManager.sharedInstance().configuration.favoriteByUID(command.getSource());
                if(fav == null) {
                    fav = ConfigurationManager.sharedInstance().configuration.favoriteByObjectID(command.getSource());
                }
                if(fav == null) {
                    int favoriteId = 0;
                    try {
                        favoriteId = Integer.parseInt(command.getSource());
                    } catch (Exception e) {
                        //do nothing
                    }
                    fav = ConfigurationManager.sharedInstance().configuration.favoriteByFavoriteId(favoriteId);
                }
                if(fav != null) {
                    commandString = "Set " + fav.getDescript();
                } else {
                    commandString = "Set favorite";
                }
                break;
        }

        String bulbsInfo;
        if (MessageManager.ActionType.FAVORITE.equals(actionType)) {
            // Favourites skip group resolution; the text is a marker plus the bulb count, e.g.
            // "--FAVORITE-- 3", and the marker is later drawn as an icon.
            bulbsInfo = "--FAVORITE-- " + command.getBulbs().size();
        } else {
            bulbsInfo = IftttHistoryAdapter.getGroupsInfo(command.getBulbs());
        }
        Spannable groupsSpannable = new SpannableStringBuilder(bulbsInfo);
        //Replace the strings with small images
        if ("All".equals(command.getTargetName()) && !MessageManager.ActionType.FAVORITE.equals(actionType)) {
            groupsSpannable = new SpannableStringBuilder("All");
        } else if (bulbsInfo.contains("--GROUPS--") || bulbsInfo.contains("--FAVORITE--")) {
            // Each "--GROUPS--" marker, in order, takes the next location from this list to choose
            // its icon, so marker count and list size must match.
            ArrayList<String> locations = IftttHistoryAdapter.getLocationsFor(command.getBulbs());
            //The count of --GROUPS-- should be equal to locations.size() else something is terribly wrong!

            int groupLocationIndex = 0;
            int beginIndex = 0;
            while (bulbsInfo.indexOf("--GROUPS--", beginIndex) >= 0) {

                int startIndex = bulbsInfo.indexOf("--GROUPS--", beginIndex);
                int endIndex = startIndex + "--GROUPS--".length();
                beginIndex = endIndex;
                // Text size in pixels truncated to int, e.g. 42.7 gives 42, so each icon is about
                // one line of text high.
                int iconSize = (int) (mIftttSetupButton.getTextSize() * 1.0f);

                ImageSpan imageSpan = new ImageSpan(mIftttSetupButton.getContext(), IftttHistoryAdapter.decodeSampledBitmapFromResource(mIftttSetupButton.getContext().getResources(), AssociationUtils.getResIdForLocationForDashboard(locations.get(groupLocationIndex)), iconSize, iconSize));
                // The span covers the marker's characters, so the icon is drawn in their place
                // while the underlying text is unchanged.
                groupsSpannable.setSpan(imageSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                groupLocationIndex++;
            }

            beginIndex = 0;
            // Same replacement for favourite markers, always using the favourite icon.
            while (bulbsInfo.indexOf("--FAVORITE--", beginIndex) >= 0) {

                int startIndex = bulbsInfo.indexOf("--FAVORITE--", beginIndex);
                int endIndex = startIndex + "--FAVORITE--".length();
                beginIndex = endIndex;
                int iconSize = (int) (mIftttSetupButton.getTextSize() * 1.0f);

                ImageSpan imageSpan = new ImageSpan(mIftttSetupButton.getContext(), IftttHistoryAdapter.decodeSampledBitmapFromResource(mIftttSetupButton.getContext().getResources(), R.drawable.icon_favorite_small, iconSize, iconSize));
                groupsSpannable.setSpan(imageSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            }

        }

        SpannableStringBuilder actionStringSpannable = new SpannableStringBuilder(commandString + " - ");

        actionStringSpannable.append(groupsSpannable);
        return actionStringSpannable;
    }

    /**
     * Forwards controller events to the fragment's handlers; null metadata is dropped before it is
     * logged or forwarded.
     */
    private final MediaController.Callback mCallback = new MediaController.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            Log.d(TAG, "Received playback state change to state " + state.getState());
            ExperienceFragment.this.onPlaybackStateChanged(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            Log.d(TAG, "onMetadataChanged " + metadata);
            if (metadata == null) {
                return;
            }
            Log.d(TAG, "Received metadata state change to media="
                    + metadata.getDescription().getMediaId()
                    +" song=" + metadata.getDescription().getTitle());
            ExperienceFragment.this.onMetadataChanged(metadata);
        }
    };



    @Override
    public void onStop() {
        super.onStop();
        // Undoes the registration made in onConnected so a stopped fragment gets no callbacks; a
        // later onConnected must register again.
        MediaController mediaController = getActivity().getMediaController();
        if(mediaController != null) {
            mediaController.unregisterCallback(mCallback);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Guards against a null bundle so the flag write below cannot fail.
        if (outState == null) {
            outState = new Bundle();
        }


        outState.putBoolean("KEY_CALL_ON_CONNECTED", mCallOnConnected);

        super.onSaveInstanceState(outState);
    }


    /**
     * Called by the host once the media browser connects. Without a listener or view it only
     * records the request in mCallOnConnected. Otherwise it clears the flag, replays the
     * controller's current metadata and state so the views match at once, and then registers
     * mCallback for later changes.
     */
    public void onConnected() {
        if(mListener == null || getView() == null) {
            Log.w(TAG, "Not attached to activity yet!");
            mCallOnConnected = true;
            return;
        }

        mCallOnConnected = false;

        MediaController mediaController = getActivity().getMediaController();
        Log.d(TAG, "onConnected, mediaController==null? " + (mediaController==null));
        if(mediaController!= null){
            onMetadataChanged(mediaController.getMetadata());
            onPlaybackStateChanged(mediaController.getPlaybackState());
            mediaController.registerCallback(mCallback);
        }


    }

    /**
     * Only PAUSED, STOPPED and NONE show the play icon. Every other state, ERROR included, shows
     * pause and restarts the elapsed ticker, which then ends itself if the state is not PLAYING or
     * BUFFERING.
     */
    private void onPlaybackStateChanged(PlaybackState state) {
        Log.d(TAG, "onPlaybackStateChanged "+state);

        if (getActivity() == null) {
            Log.w(TAG, "onPlaybackStateChanged called when getActivity null," +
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
                Log.e(TAG, "error playbackstate: " + state.getErrorMessage());
                // The error message is shown to the user as a long toast as well as logged.
                Toast.makeText(getActivity(), state.getErrorMessage(),
                        Toast.LENGTH_LONG).show();
                break;
        }

        if (enablePlay) {
            mPlayPauseButton.setImageDrawable(
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_play_arrow_white_48dp));
        } else {
            mPlayPauseButton.setImageDrawable(
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_pause_white_48dp));
            mDurationSeekBar.post(mElapsedTimeUpdateRunnable);
        }
    }

    private void onMetadataChanged(MediaMetadata metadata) {
        Log.d(TAG, "onMetadataChanged: "+metadata);
        if (getActivity() == null) {
            Log.w(TAG, "onMetadataChanged called when getActivity null," +
                    "this should not happen if the callback was properly unregistered. Ignoring.");
            return;
        }

        if (metadata == null) {
            return;
        }

        // The handler writes to views, so it returns early when no view hierarchy exists.
        if(getView() == null) {
            Log.w(TAG, "Not attached to view hierarchy yet");
            return;
        }

        mDuration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);

        Log.v(TAG, "Song duration: " + String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(mDuration),
                TimeUnit.MILLISECONDS.toSeconds(mDuration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mDuration))));

        // A zero or negative duration hides the seek bar and both time labels, because progress
        // cannot be computed without a length. A positive one shows them, sets the total, and
        // starts the ticker.
        if(mDuration <= 0) {
            mDurationSeekBar.setVisibility(View.GONE);
            mDurationTextView.setVisibility(View.GONE);
            mElapsedTimeTextView.setVisibility(View.GONE);
        } else {
            mDurationSeekBar.setVisibility(View.VISIBLE);
            mDurationTextView.setVisibility(View.VISIBLE);
            mElapsedTimeTextView.setVisibility(View.VISIBLE);

            setFormattedTime(mDuration, mDurationTextView);
            mDurationSeekBar.post(mElapsedTimeUpdateRunnable);
        }

        mTitleTextView.setText(metadata.getDescription().getTitle());

        mSubtitleTextView.setText(metadata.getDescription().getSubtitle());

        String artUrl = null;
        if (metadata.getDescription().getIconUri() != null) {
            artUrl = metadata.getDescription().getIconUri().toString();
        }

        // A new, non-empty art URI is loaded at 720x720 with center crop, with the default music
        // icon as placeholder and error image. An empty URI shows the default icon, and an
        // unchanged URI leaves the current image in place.
        if (!TextUtils.equals(artUrl, mArtUrl) && !TextUtils.isEmpty(artUrl)) {
            mArtUrl = artUrl;
            Picasso.get().load(Uri.parse(mArtUrl)).resize(720, 720).noFade().centerCrop().error(R.drawable.experience_music_icon).placeholder(R.drawable.experience_music_icon).into(mAlbumArtImageView);
        } else if(TextUtils.isEmpty(artUrl) || !TextUtils.equals(mArtUrl, artUrl)) {
            mAlbumArtImageView.setImageResource(R.drawable.experience_music_icon);
        }
    }

    /**
     * Sets the textview content to formatted time from given milliseconds
     * @param timeInMillis time in milliseconds
     * @param textView textview to update
     */
    private void setFormattedTime(long timeInMillis, AppCompatTextView textView) {
        // Minutes plus leftover seconds, each at least two digits. Example: 125000 ms is 2
        // minutes, and 125 minus 120 leaves 5 seconds, giving "02:05"; minutes are not wrapped
        // into hours.
        textView.setText(String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(timeInMillis),
                TimeUnit.MILLISECONDS.toSeconds(timeInMillis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInMillis))));
    }

    /**
     * Transport helpers do nothing when the activity has no media controller.
     */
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
    public void onClick(View view) {
        // With no controller or no state, the state counts as NONE, so play/pause takes the play
        // branch.
        MediaController controller = getActivity().getMediaController();
        PlaybackState stateObj = controller == null ? null : controller.getPlaybackState();
        final int state = stateObj == null ? PlaybackState.STATE_NONE : stateObj.getState();

        Log.d(TAG, "Button pressed, in state " + state);
        switch (view.getId()) {

            // Cycles none (0), then all (2), then one (1), then back to none; other values are
            // left unchanged.
            case R.id.repeat_button: {
                // Cycle: none (0) -> all (2) -> one (1) -> none (0)
                int repeatState = RepeatManager.sharedManager().getRepeatState();
                if (0 == repeatState) {
                    RepeatManager.sharedManager().setRepeatState(2);
                } else if (2 == repeatState) {
                    RepeatManager.sharedManager().setRepeatState(1);
                } else if (1 == repeatState) {
                    RepeatManager.sharedManager().setRepeatState(0);
                }
                updateRepeatStateUi();
                break;
            }
            case R.id.shuffle_button: {
                boolean prevState = ShuffleManager.sharedManager().isShuffleEnabled();
                boolean newState = !prevState;
                ShuffleManager.sharedManager().setShuffleEnabled(newState);
                updateShuffleStateUi();
                break;
            }
            case R.id.prev_button:
                playPrevSong();
                break;
            case R.id.next_button:
                playNextSong();
                break;
            case R.id.play_pause_button:
                Log.d(TAG, "Play button pressed, in state " + state);
                // Starting playback from PAUSED, STOPPED or NONE also checks whether to show the
                // colour tip. Other states not listed here, such as ERROR, make the button do
                // nothing.
                if (state == PlaybackState.STATE_PAUSED ||
                        state == PlaybackState.STATE_STOPPED ||
                        state == PlaybackState.STATE_NONE) {
                    playMedia();
                    showPopupIfRequired();
                } else if (state == PlaybackState.STATE_PLAYING ||
                        state == PlaybackState.STATE_BUFFERING ||
                        state == PlaybackState.STATE_CONNECTING) {
                    pauseMedia();
                }
                break;
        }
    }

    private void playNextSong() {
        MediaController controller = getActivity().getMediaController();
        if(controller != null) {
            controller.getTransportControls().skipToNext();
        }
    }

    private void playPrevSong() {
        MediaController controller = getActivity().getMediaController();
        if(controller != null) {
            controller.getTransportControls().skipToPrevious();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //Seek to the position the seekbar was dragged to
        long updatedElapsedTime = MediaDurationUtils.progressToTimer(mDurationSeekBar.getProgress(), mDuration);
        setFormattedTime(updatedElapsedTime, mElapsedTimeTextView);


        MediaController controller = getActivity().getMediaController();
        if(controller != null) {
            controller.getTransportControls().seekTo(updatedElapsedTime);
        }
    }

    /**
     * Shows the colour tip dialog once if any selected music sync group has a colour bulb.
     */
    private void showPopupIfRequired() {
        // Uses the group object IDs stored comma-separated for music sync, skipping IDs that no
        // longer resolve. With nothing stored it uses every non-deleted group.
        List<Group> selectedGroupList = new ArrayList<>();
        String filterAppliedItemsString = SharedPrefManager.sharedManager().getSharedDataString("KEY_MUSIC_SYNC_SELECTED_GROUPS");
        if(!TextUtils.isEmpty(filterAppliedItemsString)) {
            String groupIdsList[] = filterAppliedItemsString.split(",");
            for(String groupId : groupIdsList) {
                Group group = ConfigurationManager.sharedInstance().configuration.groupByObjectID(groupId);
                if (group != null) {
                    selectedGroupList.add(group);
                }
            }
        } else {
            selectedGroupList.addAll(ConfigurationManager.sharedInstance().configuration.nonDeletedGroups());
        }

        // Stops at the first bulb that is not white-only; both loops break so the remaining groups
        // are not scanned.
        boolean nonWhiteExists = false;
        for(Group group : selectedGroupList) {
            List<Device> deviceList = group.nonDeletedDevices();
            for(Device device : deviceList) {
                VelnovexBulb velnovexBulb = new VelnovexBulb(device);
                if(!velnovexBulb.isWhiteOnly()) {
                    nonWhiteExists = true;
                    break;
                }
            }

            if(nonWhiteExists) {
                break;
            }
        }

        if(nonWhiteExists) {
            boolean shown = SharedPrefManager.sharedManager().getSharedDataBoolean("KEY_WHITE_ONLY_WARNING_SHOWN");
            if (!shown) {
                // The flag is written before the dialog is shown, so the tip appears at most once
                // even if the dialog is dismissed without a choice.
                SharedPrefManager.sharedManager().setSharedData("KEY_WHITE_ONLY_WARNING_SHOWN", Boolean.TRUE);
                YesNoDialog warnPopup = YesNoDialog.newInstance(getString(R.string.music_sync_works_best_with_colors),
                        getString(R.string.title_colors), getString(android.R.string.ok), getString(R.string.alert_button_learn_more));

                // Setting this fragment as target lets the dialog report its buttons to onYesClick
                // and onNoClick; 45 is the request code it receives.
                warnPopup.setTargetFragment(this, 45);
                warnPopup.show(getFragmentManager(), "YesNoDialog");
            }
        }
    }

    @Override
    public void onYesClick(int arg) {


    }

    /**
     * The dialog's no button is the one that opens a web page; the yes handler above does nothing.
     */
    @Override
    public void onNoClick(int arg) {
        AppHelper.openWeb(getActivity(), "https://www.lightmaker.example/color");
    }

    /**
     * Must be implemented by the hosting activity to provide the media browser.
     */
    public interface OnExperienceInteractionListener {
        public MediaBrowser getMediaBrowser();
    }
}
