/*
 * play either resumes the prepared player or builds a new one, whose prepareAsync ends in
 * onPrepared; that seeks to the stored position and starts unless a pause arrived meanwhile.
 * mState, mCurrentPosition and mCurrentMediaId are shared by every path. The position is read from
 * the player while it runs and kept in the field otherwise, so it survives a release and a reload.
 * Completion, errors and focus changes arrive from MediaPlayer and AudioManager, and every state
 * change is reported to the Callback. releasePlayer is the single teardown for both player and
 * capture.
 */
package com.velnovex.experiences.musicsync.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import co.velnovex.logger.Log;

import com.velnovex.experiences.musicsync.AudioCapture;
import com.velnovex.experiences.musicsync.model.MusicProvider;
import com.velnovex.experiences.musicsync.utils.MediaIDHelper;

import java.io.IOException;

/**
 * Plays the phone's own music (the "__SOURCE__" file of a MusicProvider track) with a MediaPlayer.
 * While it plays, an AudioCapture on the player's audio session turns the beats into light
 * commands. Audio focus and the noisy-audio receiver follow play, pause and stop.
 */
public class LocalPlayback implements Playback, AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "LocalPlayback";

    private final Context mContext;
    private final MusicProvider mMusicProvider;
    private final AudioManager mAudioManager;
    private MediaPlayer mMediaPlayer;
    private AudioCapture mAudioCapture;
    private Callback mCallback;
    private int mState = PlaybackStateCompat.STATE_NONE;
    /**
     * The last known position, used whenever there is no player or it is buffering or stopped.
     */
    private volatile int mCurrentPosition;
    /**
     * Compared in play: a different id resets the position to 0 and forces a reload.
     */
    private volatile String mCurrentMediaId;
    /**
     * Set only on a transient focus loss while playing, so a later focus gain resumes.
     */
    private boolean mResumeOnFocusGain;
    private boolean mNoisyReceiverRegistered;
    /**
     * A resume without reloading needs a player that has finished preparing.
     */
    private boolean mPrepared;

    private final BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Headphones disconnected.");
            if (isPlaying()) {
                pause();
            }
        }
    };

    public LocalPlayback(Context context, MusicProvider musicProvider) {
        mContext = context.getApplicationContext();
        mMusicProvider = musicProvider;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void start() {
    }

    @Override
    public void stop(boolean notifyListeners) {
        // The position is read before the state becomes STOPPED, because getCurrentStreamPosition
        // stops reading the player once it is STOPPED.
        mCurrentPosition = getCurrentStreamPosition();
        mState = PlaybackStateCompat.STATE_STOPPED;
        if (notifyListeners && mCallback != null) {
            mCallback.onPlaybackStatusChanged(mState);
        }
        mAudioManager.abandonAudioFocus(this);
        setNoisyReceiverRegistered(false);
        releasePlayer();
    }

    @Override
    public void setState(int state) {
        mState = state;
    }

    @Override
    public int getState() {
        return mState;
    }

    @Override
    public boolean isConnected() {
        // There is nothing to connect for local files, so start() does nothing and this always
        // answers true.
        return true;
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    @Override
    public int getCurrentStreamPosition() {
        return mMediaPlayer != null && mState != PlaybackStateCompat.STATE_BUFFERING
                && mState != PlaybackStateCompat.STATE_STOPPED ? mMediaPlayer.getCurrentPosition() : mCurrentPosition;
    }

    @Override
    public void setCurrentStreamPosition(int pos) {
        mCurrentPosition = pos;
    }

    @Override
    public void updateLastKnownStreamPosition() {
        mCurrentPosition = getCurrentStreamPosition();
    }

    /**
     * Resumes when the same track is paused; otherwise loads the track and starts it (from the
     * stored position when the track is the current one) once prepared.
     */
    @Override
    public void play(MediaSessionCompat.QueueItem item) {
        String mediaId = item.getDescription().getMediaId();
        if (TextUtils.isEmpty(mediaId)) {
            onError("mediaId is null");
            return;
        }
        boolean mediaHasChanged = !TextUtils.equals(mediaId, mCurrentMediaId);
        if (mediaHasChanged) {
            mCurrentPosition = 0;
            mCurrentMediaId = mediaId;
        }
        // Focus is requested on every play, including a resume.
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // A plain resume only when the same track is paused on a prepared player. Otherwise, for
        // example replaying the same track after stop at 30000 ms, the track is reloaded, and
        // onPrepared seeks back to 30000.
        if (mState == PlaybackStateCompat.STATE_PAUSED && !mediaHasChanged && mMediaPlayer != null && mPrepared) {
            startPlayer();
            return;
        }
        MediaMetadataCompat track = mMusicProvider.getMusic(MediaIDHelper.extractMusicIDFromMediaID(mediaId));
        String source = track == null ? null : track.getString("__SOURCE__");
        if (TextUtils.isEmpty(source)) {
            onError("No local source for " + mediaId);
            return;
        }
        // Any earlier player and its capture are released before the new player replaces them.
        releasePlayer();
        mMediaPlayer = new MediaPlayer();
        mPrepared = false;
        mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        try {
            mMediaPlayer.setDataSource(source);
            // BUFFERING is set before prepareAsync so the state reported below is buffering, and
            // so onPrepared starts playback unless a pause arrives first.
            mState = PlaybackStateCompat.STATE_BUFFERING;
            mMediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Can't play " + source, e);
            onError("Can't play " + source);
            return;
        }
        if (mCallback != null) {
            mCallback.onPlaybackStatusChanged(mState);
        }
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null && mState == PlaybackStateCompat.STATE_PLAYING) {
            mMediaPlayer.pause();
            // The position is saved only if the player was actually playing.
            mCurrentPosition = mMediaPlayer.getCurrentPosition();
        }
        if (mAudioCapture != null) {
            mAudioCapture.stop();
        }
        // PAUSED is set even while buffering, which makes onPrepared only seek, not start.
        mState = PlaybackStateCompat.STATE_PAUSED;
        setNoisyReceiverRegistered(false);
        if (mCallback != null) {
            mCallback.onPlaybackStatusChanged(mState);
        }
    }

    @Override
    public void seekTo(int position) {
        // Stored first so a seek during buffering is applied by onPrepared.
        mCurrentPosition = position;
        if (mMediaPlayer != null && mState != PlaybackStateCompat.STATE_BUFFERING) {
            mMediaPlayer.seekTo(position);
        }
        if (mCallback != null) {
            mCallback.onPlaybackStatusChanged(mState);
        }
    }

    @Override
    public void setCurrentMediaId(String mediaId) {
        mCurrentMediaId = mediaId;
    }

    @Override
    public String getCurrentMediaId() {
        return mCurrentMediaId;
    }

    @Override
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        if (mCurrentPosition > 0) {
            mp.seekTo(mCurrentPosition);
        }
        // Playback does not start here if pause was called while preparing.
        if (mState != PlaybackStateCompat.STATE_PAUSED) {
            startPlayer();
        }
    }

    /**
     * The capture is made once per player, because it is tied to the player's audio session.
     */
    private void startPlayer() {
        mMediaPlayer.start();
        mState = PlaybackStateCompat.STATE_PLAYING;
        setNoisyReceiverRegistered(true);
        // Made once per player; releasePlayer clears it, so the next player gets a capture on its
        // own audio session.
        if (mAudioCapture == null) {
            mAudioCapture = new AudioCapture(mMediaPlayer.getAudioSessionId());
        }
        mAudioCapture.start();
        if (mCallback != null) {
            mCallback.onPlaybackStatusChanged(mState);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The player is kept but the state becomes STOPPED, so the next play of this track reloads
        // it from position 0.
        mCurrentPosition = 0;
        mState = PlaybackStateCompat.STATE_STOPPED;
        if (mAudioCapture != null) {
            mAudioCapture.stop();
        }
        if (mCallback != null) {
            mCallback.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onError("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void onError(String message) {
        Log.e(TAG, message);
        mState = PlaybackStateCompat.STATE_ERROR;
        // The position and media id are kept, so a retry of the same track resumes from the stored
        // position.
        releasePlayer();
        if (mCallback != null) {
            mCallback.onError(message);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Resumes only when the pause came from a transient loss and nothing has changed the
            // state since.
            if (mResumeOnFocusGain && mMediaPlayer != null && mState == PlaybackStateCompat.STATE_PAUSED) {
                startPlayer();
            }
            mResumeOnFocusGain = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss clears the flag, so a later gain does not resume.
            mResumeOnFocusGain = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && isPlaying();
            if (isPlaying()) {
                pause();
            }
        }
    }

    private void releasePlayer() {
        if (mAudioCapture != null) {
            mAudioCapture.stop();
            // The capture is released before the player, because it is bound to the player's audio
            // session.
            mAudioCapture.release();
            mAudioCapture = null;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void setNoisyReceiverRegistered(boolean register) {
        // The flag prevents double registration; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        if (register && !mNoisyReceiverRegistered) {
            mContext.registerReceiver(mNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } else if (!register && mNoisyReceiverRegistered) {
            mContext.unregisterReceiver(mNoisyReceiver);
        }
        mNoisyReceiverRegistered = register;
    }
}
