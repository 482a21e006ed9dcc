/*
 * Receives decoded PCM samples as an AudioController. It passes each buffer to the attached DSP
 * audio processors for analysis, then hands the same samples to an inner controller that plays
 * them through an Android AudioTrack. The inner controller copies samples into a ring buffer on
 * the delivering thread. It queues a runnable on a single-thread executor that drains the buffer
 * into the track. It releases the track when the sample rate or channel count changes, and the
 * next delivery creates a new one.
 */
package com.velnovex.experiences.musicsync.utils;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import be.hogent.tarsos.dsp.AudioEvent;
import be.hogent.tarsos.dsp.AudioFormat;
import be.hogent.tarsos.dsp.AudioProcessor;

import com.spotify.sdk.android.player.AudioController;
import com.spotify.sdk.android.player.AudioRingBuffer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class SpotifyOutputAudioDispatcher extends OutputAudioDispatcher implements AudioController {
    private AudioTrackController mAudioTrackController = new AudioTrackController();

    @Override
    public void start() {
    }

    @Override
    public void stop() {
        // Tells every attached processor that no more audio will arrive.
        for(AudioProcessor processor : this.audioProcessors){
            processor.processingFinished();
        }
    }

    @Override
    public void release() {
    }

    @Override
    public int onAudioDataDelivered(short[] samples, int sampleCount, int sampleRate, int channels) {
        // Advances by the array length on each call, which becomes the event's processed-byte
        // position.
        bytesProcessed += samples.length;
        // Format and event are built only on the first call, so they keep the rate and channel
        // count seen then.
        if(audioEvent == null){
            format = new AudioFormat(sampleRate, 16, channels, false, false);
            audioEvent = new AudioEvent(format, 0);
        }
        audioEvent.setOverlap(samples.length / 2);
        audioEvent.setBytesProcessed(bytesProcessed);
        // Converts the 16-bit samples into the event's float buffer before any processor reads it.
        audioEvent.setFloatBufferWithShortBuffer(samples);
        for(AudioProcessor processor : this.audioProcessors){
            processor.process(audioEvent);
        }

        // Returns how many samples the inner ring buffer accepted.
        return this.mAudioTrackController.onAudioDataDelivered(samples, sampleCount, sampleRate, channels);

    }

    @Override
    public void onAudioFlush() {
        // Not implemented.
    }

    @Override
    public void onAudioPaused() {
        // Not implemented.
    }

    @Override
    public void onAudioResumed() {
        // Not implemented.
    }

    /**
     * Plays delivered samples through an AudioTrack, buffering them so that writes to the track
     * happen off the delivering thread.
     */
    class AudioTrackController implements AudioController {
        // Ring buffer for audio frames.
        private final AudioRingBuffer mAudioBuffer;

        // Thread and synchronization around audio
        private final ExecutorService mExecutorService;
        private final Object mPlayingMutex;

        // Running on mExecutorService thread
        private final Runnable mAudioRunnable;


        private AudioTrack mAudioTrack;

        private int mSampleRate;
        private int mChannels;


        public AudioTrackController() {
            // The buffer capacity is 8192 samples, and each drain pass reads at most 4096 of them.
            mAudioBuffer = new AudioRingBuffer(8192);

            // A single thread runs the drain passes one at a time and in order.
            mExecutorService = Executors.newSingleThreadExecutor();

            mPlayingMutex = new Object();

            // peek leaves samples in the buffer and remove drops only what the track accepted, so
            // unwritten samples stay for the next pass.
            mAudioRunnable = new Runnable() {
                final short[] pendingFrames = new short[4096];

                @Override
                public void run() {
                    int framesToRead = mAudioBuffer.peek(pendingFrames);
                    if (framesToRead > 0) {
                        int framesWritten = writeFramesToAudioOutput(pendingFrames, framesToRead);
                        mAudioBuffer.remove(framesWritten);
                    }
                }
            };
        }

        @Override
        public int onAudioDataDelivered(short[] shorts, int sampleCount, int sampleRate, int channelCount) {
            // The old track is released and cleared under mPlayingMutex, the same lock held while
            // a new track is created.
            if (mAudioTrack != null && (mSampleRate != sampleRate || mChannels != channelCount)) {
                // Sample rate or number of channels has changed. Release the |audioTrack| so
                // a new one will be allocated with the updated settings below.
                synchronized (mPlayingMutex) {
                    mAudioTrack.release();
                    mAudioTrack = null;
                }
            }

            mSampleRate = sampleRate;
            mChannels = channelCount;


            // Also null after a creation whose track failed to initialize, so creation is tried
            // again on each delivery.
            if (mAudioTrack == null) {
                createAudioTrack(mSampleRate, mChannels);
            }

            try {
                // Scheduling comes before the write below, so a pass may miss these samples; a
                // later delivery's pass drains them.
                mExecutorService.execute(mAudioRunnable);
            } catch (RejectedExecutionException ignored) {
            }

            return mAudioBuffer.write(shorts, sampleCount);
        }

        @Override
        public void start() {
        }

        @Override
        public void stop() {
            // Queued passes still finish, but later execute calls are rejected and ignored, so no
            // more samples reach the track.
            mExecutorService.shutdown();
        }

        @Override
        public void onAudioFlush() {
            // Buffered samples are dropped first so they are not played after the flush; the next
            // delivery creates a fresh track.
            mAudioBuffer.clear();
            if (mAudioTrack != null) {
                synchronized (mPlayingMutex) {
                    mAudioTrack.pause();
                    mAudioTrack.flush();
                    mAudioTrack.release();
                    mAudioTrack = null;
                }
            }
        }

        @Override
        public void onAudioPaused() {
            if (mAudioTrack != null) {
                // While paused, writes return 0, so nothing leaves the ring buffer and its write
                // accepts fewer samples once it fills.
                mAudioTrack.pause();
            }
        }

        @Override
        public void onAudioResumed() {
            if (mAudioTrack != null) {
                mAudioTrack.play();
            }
        }

        @TargetApi(21)
        private void createAudioTrack(int sampleRate, int channelCount) {
            int channelConfig;
            // Only mono and stereo are mapped; 0 or more than 2 channels throw.
            switch (channelCount) {
                case 0:
                    throw new IllegalStateException("Input source has 0 channels");
                case 1:
                    channelConfig = android.media.AudioFormat.CHANNEL_OUT_MONO;
                    break;
                case 2:
                    channelConfig = android.media.AudioFormat.CHANNEL_OUT_STEREO;
                    break;
                default:
                    throw new IllegalArgumentException(
                            "Unsupported input source has " + channelCount + " channels");
            }

            // This size is in bytes; for example, a minimum of 3528 gives a track buffer of 7056.
            int minBufSize = AudioTrack.getMinBufferSize(
                    sampleRate, channelConfig, android.media.AudioFormat.ENCODING_PCM_16BIT);

            // Double the size of the minimum buffer, size is in bytes and we write frames.
            int audioTrackBufSize = minBufSize * 2;

            float maxVolume = AudioTrack.getMaxVolume();

            synchronized (mPlayingMutex) {
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                        android.media.AudioFormat.ENCODING_PCM_16BIT, audioTrackBufSize,
                        AudioTrack.MODE_STREAM);
                // A track that fails to initialize is released and left null.
                if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    // Set volume to max.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mAudioTrack.setVolume(maxVolume);
                    } else {
                        mAudioTrack.setStereoVolume(maxVolume, maxVolume);
                    }
                    mAudioTrack.play();
                } else {
                    mAudioTrack.release();
                    mAudioTrack = null;
                }
            }
        }

        /**
         * Returns 0 when the track is missing or not playing, or when write reports no frames or
         * an error, so the drain pass removes nothing.
         */
        private int writeFramesToAudioOutput(short[] frames, int framesToWrite) {
            if (isAudioTrackPlaying()) {
                int writtenFrames = mAudioTrack.write(frames, 0, framesToWrite);
                if (writtenFrames > 0) {
                    return writtenFrames;
                }
            }

            return 0;
        }

        private boolean isAudioTrackPlaying() {
            return mAudioTrack != null && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        }
    }
}
