/*
 * Stand-in for the streaming host's player SDK (not served by any registry). There is no streaming
 * host here: the player keeps the state a real one would (track, playing, position) and reports it
 * through the callbacks, but fetches and delivers no audio.
 * Every call is queued on the main thread in call order, so a command given before the
 * initialization callback ran takes effect after it. After initialization the player logs in with
 * the Config's token: onLoggedIn when there is one, onLoginFailed when it is empty; while not
 * logged in, play reports NOT_LOGGED_IN. play fires TRACK_CHANGED then PLAY, pause PAUSE, resume
 * PLAY, seekToPosition (milliseconds) AUDIO_FLUSH.
 */
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Player {
    public interface InitializationObserver {
        void onInitialized(Player player);

        void onError(Throwable error);
    }

    public static class Builder {
        final Config mConfig;
        AudioController mAudioController;

        public Builder(Config config) {
            mConfig = config;
        }

        public Builder setAudioController(AudioController audioController) {
            mAudioController = audioController;
            return this;
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Config mConfig;
    private final AudioController mAudioController;
    private final List<ConnectionStateCallback> mConnectionCallbacks = new CopyOnWriteArrayList<>();
    private final List<PlayerNotificationCallback> mNotificationCallbacks = new CopyOnWriteArrayList<>();

    private volatile boolean mDestroyed;
    private boolean mStarted;
    private boolean mLoggedIn;
    private boolean mPlaying;
    private String mTrackUri;
    private int mPositionMs;
    private long mPlayingSince;

    Player(Builder builder) {
        mConfig = builder.mConfig;
        mAudioController = builder.mAudioController;
    }

    void initialize(final InitializationObserver observer) {
        post(new Runnable() {
            @Override
            public void run() {
                if (observer != null) {
                    observer.onInitialized(Player.this);
                }
                if (mStarted) {
                    return;
                }
                mStarted = true;
                if (mAudioController != null) {
                    mAudioController.start();
                }
                // Any non-empty token counts as logged in without asking a service; the SDK checks
                // the token with its service.
                mLoggedIn = mConfig != null && !TextUtils.isEmpty(mConfig.oauthToken);
                for (ConnectionStateCallback callback : mConnectionCallbacks) {
                    if (mLoggedIn) {
                        callback.onLoggedIn();
                    } else {
                        callback.onLoginFailed(new IllegalStateException("No access token"));
                    }
                }
            }
        });
    }

    void destroy() {
        mDestroyed = true;
        mHandler.removeCallbacksAndMessages(null);
        mConnectionCallbacks.clear();
        mNotificationCallbacks.clear();
        if (mAudioController != null) {
            mAudioController.stop();
        }
    }

    public void addConnectionStateCallback(ConnectionStateCallback callback) {
        mConnectionCallbacks.add(callback);
    }

    public void addPlayerNotificationCallback(PlayerNotificationCallback callback) {
        mNotificationCallbacks.add(callback);
    }

    public void play(final String uri) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!mLoggedIn || TextUtils.isEmpty(uri)) {
                    PlayerNotificationCallback.ErrorType type = mLoggedIn
                            ? PlayerNotificationCallback.ErrorType.TRACK_UNAVAILABLE
                            : PlayerNotificationCallback.ErrorType.NOT_LOGGED_IN;
                    for (PlayerNotificationCallback callback : mNotificationCallbacks) {
                        callback.onPlaybackError(type, uri);
                    }
                    return;
                }
                // Nothing is fetched or checked: any non-empty URI starts playing and the audio
                // controller receives no samples, unlike the SDK, which streams and delivers the
                // track's audio.
                mTrackUri = uri;
                mPositionMs = 0;
                mPlaying = true;
                mPlayingSince = SystemClock.elapsedRealtime();
                notifyEvent(PlayerNotificationCallback.EventType.TRACK_CHANGED);
                notifyEvent(PlayerNotificationCallback.EventType.PLAY);
            }
        });
    }

    public void pause() {
        post(new Runnable() {
            @Override
            public void run() {
                if (!mPlaying) {
                    return;
                }
                mPositionMs = position();
                mPlaying = false;
                if (mAudioController != null) {
                    mAudioController.onAudioPaused();
                }
                notifyEvent(PlayerNotificationCallback.EventType.PAUSE);
            }
        });
    }

    public void resume() {
        post(new Runnable() {
            @Override
            public void run() {
                if (mPlaying || mTrackUri == null) {
                    return;
                }
                mPlaying = true;
                mPlayingSince = SystemClock.elapsedRealtime();
                if (mAudioController != null) {
                    mAudioController.onAudioResumed();
                }
                notifyEvent(PlayerNotificationCallback.EventType.PLAY);
            }
        });
    }

    public void seekToPosition(final int positionMs) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mTrackUri == null) {
                    return;
                }
                mPositionMs = Math.max(0, positionMs);
                mPlayingSince = SystemClock.elapsedRealtime();
                if (mAudioController != null) {
                    mAudioController.onAudioFlush();
                }
                notifyEvent(PlayerNotificationCallback.EventType.AUDIO_FLUSH);
            }
        });
    }

    /** Answers on the main thread, after every command given before it. */
    public void getPlayerState(final PlayerStateCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onPlayerState(state());
            }
        });
    }

    private int position() {
        // Position grows with elapsed time and no track length is known, so it never reaches an
        // end and no end-of-track event is sent, unlike the SDK.
        return mPlaying ? mPositionMs + (int) (SystemClock.elapsedRealtime() - mPlayingSince) : mPositionMs;
    }

    private PlayerState state() {
        PlayerState state = new PlayerState();
        state.playing = mPlaying;
        state.positionInMs = position();
        state.trackUri = mTrackUri;
        state.activeDevice = "local";
        return state;
    }

    private void notifyEvent(PlayerNotificationCallback.EventType type) {
        for (PlayerNotificationCallback callback : mNotificationCallbacks) {
            callback.onPlaybackEvent(type, state());
        }
    }

    private void post(final Runnable task) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
                    task.run();
                }
            }
        });
    }
}
