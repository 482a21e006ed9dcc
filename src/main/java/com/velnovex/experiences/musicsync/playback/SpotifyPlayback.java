package com.velnovex.experiences.musicsync.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.experiences.musicsync.AudioCapture;
import com.velnovex.experiences.musicsync.MusicService;
import com.velnovex.experiences.musicsync.model.MusicProvider;
import com.velnovex.experiences.musicsync.utils.MediaIDHelper;
import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.ConnectionStateCallback;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.PlayerNotificationCallback;
import com.spotify.sdk.android.player.PlayerState;
import com.spotify.sdk.android.player.PlayerStateCallback;
import com.spotify.sdk.android.player.Spotify;

/**
 * Playback backed by the Spotify SDK player. Audio focus, the Wifi lock and the noisy-audio
 * receiver are tied to play, pause and stop. Position and state come mostly from SDK events and a
 * one-second poll.
 */
public class SpotifyPlayback
		implements Playback, AudioManager.OnAudioFocusChangeListener, ConnectionStateCallback, PlayerNotificationCallback {
	// we don't have audio focus, and can't duck (play at a low volume)
	private final static int AUDIO_NO_FOCUS_NO_DUCK = 0;
	// we don't have focus, but can duck (play at a low volume)
	private final static int AUDIO_NO_FOCUS_CAN_DUCK = 1;
	// we have full audio focus
	private final static int AUDIO_FOCUSED = 2;

	private final Context mContext;
	private final MusicProvider mMusicProvider;
	private final WifiManager.WifiLock mWifiLock;
	private final AudioManager mAudioManager;

	private int mState;
	private boolean mPlayOnFocusGain;
	private Playback.Callback mCallback;

	private String mUriToPlay;

	private volatile String mCurrentMediaId;

	/**
	 * Indicates the current position on the stream, expressed in
	 * milliseconds. This is used to store and restore the playback position
	 * when we switch media players.
	 */
	private volatile int mCurrentPosition;

	/**
	 * Whether the "audio becoming noisy" receiver is currently registered.
	 */
	private volatile boolean mAudioNoisyReceiverRegistered;

	private int mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;

	private boolean mIsPlaying;
	/**
	 * Handler() binds to the looper of the constructing thread, so this object must be created on
	 * a thread with a looper.
	 */
	private Handler mHandler = new Handler();

	private final IntentFilter mAudioNoisyIntentFilter = new IntentFilter(
			AudioManager.ACTION_AUDIO_BECOMING_NOISY);
	private final BroadcastReceiver mAudioNoisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
				Log.d("SpotifyPlayback", "Headphones disconnected.");
				if (isPlaying()) {
					// The pause goes through MusicService as a command rather than calling pause()
					// here, so the service handles it like any other pause.
					Intent i = new Intent(context, MusicService.class);
					i.setAction("com.velnovex.ACTION_CMD");
					i.putExtra("CMD_NAME", "CMD_PAUSE");
					mContext.startService(i);
				}
			}
		}
	};

	private Player mPlayer;
	private AudioCapture mAudioCapture;

	public SpotifyPlayback(Context context, MusicProvider musicProvider) {
		mContext = context;
		mMusicProvider = musicProvider;
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// Create the Wifi lock (this does not acquire the lock, this just
		// creates it)
		mWifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "uAmp_lock");
		mState = PlaybackStateCompat.STATE_NONE;
	}

	@Override
	public void start() {}

	@Override
	public void stop(boolean notifyListeners) {
		mState = PlaybackStateCompat.STATE_STOPPED;
		// Listeners learn of STOPPED before focus, the receiver, the player and the capture
		// session are released.
		if (notifyListeners && mCallback != null) {
			mCallback.onPlaybackStatusChanged(mState);
		}
		mCurrentPosition = getCurrentStreamPosition();
		// Give up Audio focus
		giveUpAudioFocus();
		unregisterAudioNoisyReceiver();
		// Relax all resources
		relaxResources(true);
		destroyCurrentAudioCaptureSession();
	}

	@Override
	public void setState(int state) {
		this.mState = state;
	}

	@Override
	public int getState() {
		return this.mState;
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public boolean isPlaying() {
		// True while a play request waits for audio focus or player setup, so a headphone unplug
		// during that window still sends a pause.
		return mPlayOnFocusGain || mPlayer != null && mIsPlaying;
	}

	@Override
	public int getCurrentStreamPosition() {
		return mCurrentPosition;
	}

	@Override
	public void updateLastKnownStreamPosition() {}

	@Override
	public void play(MediaSessionCompat.QueueItem item) {
		// Set before the checks below, so an early return on a bad item leaves this flag set and
		// the noisy receiver registered.
		mPlayOnFocusGain = true;
		tryToGetAudioFocus();
		registerAudioNoisyReceiver();
		if (item.getDescription() == null) {
			if (mCallback != null) {
				mCallback.onError("item.getDescription() is null");
			}
			return;
		}
		String mediaId = item.getDescription().getMediaId();
		if (TextUtils.isEmpty(mediaId)) {
			if (mCallback != null) {
				mCallback.onError("mediaId is null");
			}
			return;
		}
		boolean mediaHasChanged = !TextUtils.equals(mediaId, mCurrentMediaId);
		if (mediaHasChanged) {
			mCurrentPosition = 0;
			mCurrentMediaId = mediaId;
		}

		// Resume only applies to the same media, while paused, with a live player. Anything else
		// reloads the URI from the provider and starts from the beginning.
		if (mState == PlaybackStateCompat.STATE_PAUSED && !mediaHasChanged && mPlayer != null) {
			if (!mWifiLock.isHeld()) {
				mWifiLock.acquire();
			}
			configMediaPlayerState();
		} else {
			mState = PlaybackStateCompat.STATE_STOPPED;
			// The Wifi lock is released here and then acquired again below; the existing player is
			// kept and reused by createMediaPlayerIfNeeded.
			relaxResources(false); // release everything except MediaPlayer
			mUriToPlay = mMusicProvider
					.getMusicFromSpotify(MediaIDHelper.extractMusicIDFromMediaID(mediaId))
					.getString("__SOURCE__");
			// Set before the player exists so configMediaPlayerState, run from onInitialized,
			// skips its own start branch; the play call just below starts this track.
			mIsPlaying = true;
			createMediaPlayerIfNeeded();
			mState = PlaybackStateCompat.STATE_BUFFERING;
			mPlayer.play(mUriToPlay);
			// If we are streaming from the internet, we want to hold a
			// Wifi lock, which prevents the Wifi radio from going to
			// sleep while the song is playing.
			if (!mWifiLock.isHeld()) {
				mWifiLock.acquire();
			}
			if (mCallback != null) {
				mCallback.onPlaybackStatusChanged(mState);
			}
		}
	}

	@Override
	public void pause() {
		// Focus and the Wifi lock are given up only when leaving PLAYING or BUFFERING. The state is
		// still set to PAUSED and listeners notified from any other state.
		if (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_BUFFERING) {
			if (mPlayer != null) {
				mPlayer.pause();
			}
			// while paused, retain the MediaPlayer but give up audio
			// focus
			relaxResources(false);
			giveUpAudioFocus();
		}
		mState = PlaybackStateCompat.STATE_PAUSED;
		if (mCallback != null) {
			mCallback.onPlaybackStatusChanged(mState);
		}
		unregisterAudioNoisyReceiver();
		stopListeningForAudioData();
	}

	@Override
	public void seekTo(int position) {
		Log.d("SpotifyPlayback", "seekTo called with " + position);
		if (mPlayer == null) {
			// If we do not have a current media player, simply update the
			// current position
			mCurrentPosition = position;
		} else {
			// Only a playing stream becomes BUFFERING; a paused one keeps its state through the
			// seek.
			if (mIsPlaying) {
				mState = PlaybackStateCompat.STATE_BUFFERING;
			}
			mCurrentPosition = position;
			mPlayer.seekToPosition(position);
			if (mCallback != null) {
				mCallback.onPlaybackStatusChanged(mState);
			}
		}
	}

	@Override
	public void setCallback(Playback.Callback callback) {
		this.mCallback = callback;
	}

	@Override
	public void setCurrentStreamPosition(int pos) {
		this.mCurrentPosition = pos;
	}

	@Override
	public void setCurrentMediaId(String mediaId) {
		this.mCurrentMediaId = mediaId;
	}

	@Override
	public String getCurrentMediaId() {
		return mCurrentMediaId;
	}

	/**
	 * Try to get the system audio focus.
	 */
	private void tryToGetAudioFocus() {
		Log.d("SpotifyPlayback", "tryToGetAudioFocus");
		if (mAudioFocus != AUDIO_FOCUSED) {
			int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				mAudioFocus = AUDIO_FOCUSED;
			}
		}
	}

	/**
	 * Give up the audio focus.
	 */
	private void giveUpAudioFocus() {
		Log.d("SpotifyPlayback", "giveUpAudioFocus");
		// The focus flag is cleared only if the system grants the abandon. Otherwise the next
		// tryToGetAudioFocus skips its request.
		if (mAudioFocus == AUDIO_FOCUSED && mAudioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;
		}
	}

	/**
	 * Starts/restarts the SpotifyPlayer respecting the current audio focus state. If we have no focus and can't duck, playback is
	 * paused; otherwise a pending play request is carried out, either from the start or by resuming and seeking to the saved position.
	 */
	private void configMediaPlayerState() {
		Log.d("SpotifyPlayback", "configMediaPlayerState. mAudioFocus=" + mAudioFocus);
		if (mAudioFocus == AUDIO_NO_FOCUS_NO_DUCK) {
			// If we don't have audio focus and can't duck, we have to pause,
			if (mState == PlaybackStateCompat.STATE_PLAYING) {
				pause();
			}
		} else { // we have audio focus:
			// If we were playing when we lost focus, we need to resume
			// playing.
			if (mPlayOnFocusGain) {
				if (mPlayer != null && !mIsPlaying) {
					Log.d("SpotifyPlayback", "configMediaPlayerState startMediaPlayer. seeking to " + mCurrentPosition);
					// Position 0 means nothing to resume, so the stored URI is played again.
					// Otherwise the player resumes and seeks, and the state stays BUFFERING until
					// an AUDIO_FLUSH event.
					if (mCurrentPosition == 0) {
            mPlayer.play(mUriToPlay);
            mState = PlaybackStateCompat.STATE_PLAYING;
            startListeningForAudioData();
          } else {
            mPlayer.resume();
            mPlayer.seekToPosition(mCurrentPosition);
            mState = PlaybackStateCompat.STATE_BUFFERING;
					}
				}
				mPlayOnFocusGain = false;
			}
		}
		if (mCallback != null) {
			mCallback.onPlaybackStatusChanged(mState);
		}
	}

	private void startListeningForAudioData() {
		Log.d("SpotifyPlayback", "startListeningForAudioData - " + this.mAudioCapture);
		if (mAudioCapture != null) {
			mAudioCapture.start();
		}
	}

	private void stopListeningForAudioData() {
		Log.d("SpotifyPlayback", "stopListeningForAudioData - " + this.mAudioCapture);
		if (mAudioCapture != null) {
			mAudioCapture.stop();
		}
	}

	private void destroyCurrentAudioCaptureSession() {
		Log.d("SpotifyPlayback", "destroyCurrentAudioCaptureSession - " + this.mAudioCapture);
		if (mAudioCapture != null) {
			mAudioCapture.stop();
			mAudioCapture.release();
			mAudioCapture = null;
		}
	}

	/**
	 * Called by AudioManager on audio focus changes. Updates the focus state and then reconfigures playback through
	 * configMediaPlayerState.
	 */
	@Override
	public void onAudioFocusChange(final int focusChange) {
		Log.d("SpotifyPlayback", "onAudioFocusChange. focusChange=" + focusChange);
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			mAudioFocus = AUDIO_FOCUSED;
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
				focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
				focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			// Focus lost with ducking allowed only changes the focus state. Volume is not lowered,
			// and configMediaPlayerState keeps playing because the focus is not NO_DUCK.
			boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
			mAudioFocus = canDuck ? AUDIO_NO_FOCUS_CAN_DUCK : AUDIO_NO_FOCUS_NO_DUCK;
			// If we are playing, we need to reset media player by calling
			// configMediaPlayerState with mAudioFocus properly set.
			if (mState == PlaybackStateCompat.STATE_PLAYING && !canDuck) {
				// If we don't have audio focus and can't duck, remember to
				// resume playback when focus is regained.
				mPlayOnFocusGain = true;
			}
		} else {
			Log.e("SpotifyPlayback", "onAudioFocusChange: Ignoring unsupported focusChange: " + focusChange);
		}
		// Runs for every focus change, including ignored values, so listeners are notified each
		// time.
		configMediaPlayerState();
	}

	/**
	 * Makes sure the Spotify player exists, creating it together with a new audio capture session if needed.
	 */
	private void createMediaPlayerIfNeeded() {
		Log.d("SpotifyPlayback", "createMediaPlayerIfNeeded. needed? " + (mPlayer == null));

		if (mPlayer == null) {
			String token = SharedPrefManager.sharedManager()
					.getSharedDataString("KEY_SPOTIFY_ACCESS_TOKEN");
			Config playerConfig = new Config(mContext, token, mContext.getString(R.string.spotify_client_id));
			Player.Builder sbuilder = new Player.Builder(playerConfig);
			// A new AudioCapture is made with every new player because its audio controller is
			// handed to the builder. destroyCurrentAudioCaptureSession in stop() releases it.
			mAudioCapture = new AudioCapture();
			sbuilder.setAudioController(mAudioCapture.getSpotifyAudioController());
			// The tag must match the one passed to Spotify.destroyPlayer in relaxResources, or the
			// player is never destroyed. onInitialized may fire after play() has already called
			// mPlayer.play.
			mPlayer = Spotify.getPlayer(sbuilder, "SPOTIFY_PLAYER", new Player.InitializationObserver() {
				@Override
				public void onInitialized(Player player) {
					player.addConnectionStateCallback(SpotifyPlayback.this);
					player.addPlayerNotificationCallback(SpotifyPlayback.this);
					configMediaPlayerState();
				}

				@Override
				public void onError(Throwable throwable) {
					Log.e("SpotifyPlayback", "Spotify player initialisation error", throwable);
					mState = PlaybackStateCompat.STATE_ERROR;
					if (mCallback != null) {
						mCallback.onError("Spotify player initialisation error: " + throwable);
					}
				}
			});
		}
	}

	/**
	 * Releases resources used for playback. This includes the Wifi lock and possibly the Spotify player.
	 * 
	 * @param releaseMediaPlayer
	 *            Indicates whether the Media Player should also be released or not
	 */
	private void relaxResources(boolean releaseMediaPlayer) {
		Log.d("SpotifyPlayback", "relaxResources. releaseMediaPlayer=" + releaseMediaPlayer);

		// stop and release the Media Player, if it's available
		if (releaseMediaPlayer && mPlayer != null) {
			Spotify.destroyPlayer("SPOTIFY_PLAYER");
			mPlayer = null;
		}

		// we can also release the Wifi lock, if we're holding it
		if (mWifiLock.isHeld()) {
			mWifiLock.release();
		}
	}

	private void registerAudioNoisyReceiver() {
		if (!mAudioNoisyReceiverRegistered) {
			mContext.registerReceiver(mAudioNoisyReceiver, mAudioNoisyIntentFilter);
			mAudioNoisyReceiverRegistered = true;
		}
	}

	private void unregisterAudioNoisyReceiver() {
		if (mAudioNoisyReceiverRegistered) {
			mContext.unregisterReceiver(mAudioNoisyReceiver);
			mAudioNoisyReceiverRegistered = false;
		}
	}

	@Override
	public void onLoggedIn() {
		Log.d("SpotifyPlayback", "onLoggedIn");
	}

	@Override
	public void onLoggedOut() {
		Log.d("SpotifyPlayback", "onLoggedOut");
	}

	@Override
	public void onLoginFailed(Throwable throwable) {
		Log.e("SpotifyPlayback", "onLoginFailed", throwable);
	}

	@Override
	public void onTemporaryError() {
		Log.d("SpotifyPlayback", "onTemporaryError");
	}

	@Override
	public void onConnectionMessage(String s) {
		Log.d("SpotifyPlayback", "onPlaybackEvent - " + s);
	}

	@Override
	public void onPlaybackEvent(EventType eventType, PlayerState playerState) {
		Log.d("SpotifyPlayback", "onPlaybackEvent - " + eventType + " - " + playerState);
		switch (eventType) {
			case PLAY:
				this.mState = PlaybackStateCompat.STATE_PLAYING;
				mIsPlaying = true;
				startUpdatingCurrPosition();
			break;
			case PAUSE:
				this.mState = PlaybackStateCompat.STATE_PAUSED;
        mIsPlaying = false;
			break;
      // A seek leaves the state BUFFERING, both here and in seekTo while playing. The flush that
      // follows it is taken as the seek having finished.
      case AUDIO_FLUSH:
        if ((PlaybackStateCompat.STATE_BUFFERING) == this.mState) {
          // Seek occured successfully, restore STATE_PLAYING
          this.mState = PlaybackStateCompat.STATE_PLAYING;
          if (mCallback != null) {
            mCallback.onPlaybackStatusChanged(mState);
          }
        }
			break;
			case TRACK_CHANGED:
				mPlayer.getPlayerState(new PlayerStateCallback() {
					@Override
					public void onPlayerState(PlayerState playerState) {
						Log.d("SpotifyPlayback",
								"onPlaybackEvent - TRACK_CHANGED - onPlayerState - , isPlaying: " + playerState.playing
										+ ", positionInMs: " + playerState.positionInMs + ", shuffling: "
										+ playerState.shuffling + ", repeating: " + playerState.repeating + ", trackUri: "
										+ playerState.trackUri + ", activeDevice: " + playerState.activeDevice);

						int state;
						if (playerState.playing) {
							state = PlaybackStateCompat.STATE_PLAYING;
							mIsPlaying = true;
							mCurrentPosition = playerState.positionInMs;
							startListeningForAudioData();
						} else {
							// Position is reset so a later play starts the track from 0 rather
							// than resuming.
							mCurrentPosition = 0;
							mIsPlaying = false;
							state = PlaybackStateCompat.STATE_PAUSED;
							stopListeningForAudioData();
						}

						// mState changes only when a callback is set; without one the old state is
						// kept.
						if (mCallback != null) {
							mState = state;
							mCallback.onPlaybackStatusChanged(mState);
						}

						mIsPlaying = playerState.playing;
						// A track change that leaves the player stopped is reported as the end of
						// the song.
						if (!mIsPlaying && mCallback != null) {
							mCallback.onCompletion(); // song has ended
						}
					}
				});
		}
	}

	private void startUpdatingCurrPosition() {
		Runnable updateProgressTask = new Runnable() {
			@Override
			public void run() {
				if (mIsPlaying && mPlayer != null) {
					mPlayer.getPlayerState(new PlayerStateCallback() {
						@Override
						public void onPlayerState(PlayerState playerState) {
							if (playerState.playing)
								mCurrentPosition = playerState.positionInMs;

							int state;
							if (playerState.playing) {
								state = PlaybackStateCompat.STATE_PLAYING;
								mIsPlaying = true;
								mCurrentPosition = playerState.positionInMs;
								startListeningForAudioData();
							} else {
								mIsPlaying = false;
								state = PlaybackStateCompat.STATE_PAUSED;
								stopListeningForAudioData();
							}

							if (mCallback != null && mState != state) {
								mState = state;
								mCallback.onPlaybackStatusChanged(mState);
							}
						}
					});
					// Polls once per second while mIsPlaying holds. Each PLAY event starts another
					// chain.
					mHandler.postDelayed(this, 1000);
				} else {
					// Null clears every pending post on this handler, so all polling chains stop
					// together.
					mHandler.removeCallbacksAndMessages(null);
				}
			}
		};
		mHandler.postDelayed(updateProgressTask, 1000);
	}

	@Override
	public void onPlaybackError(ErrorType errorType, String s) {
		Log.d("SpotifyPlayback", "onPlaybackError - " + errorType + " - " + s);
		mState = PlaybackStateCompat.STATE_ERROR;
    Log.e("SpotifyPlayback", "Spotify player error: what=" + errorType + ", extra=" + s);
    if (mCallback != null) {
      mCallback.onError("Spotify player error " + errorType + " (" + s + ")");
    }
	}
}
