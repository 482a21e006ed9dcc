/*
 * Feeds what an Android audio session is playing into TarsosDSP processors. The public constructor
 * registers a Visualizer listener. Each waveform capture goes through dispatch, which converts the
 * bytes to 16-bit samples, updates one shared AudioEvent and runs every registered processor on it
 * in list order. start and stop enable and disable capture; release frees the Visualizer, after
 * which start and stop do nothing.
 */
package com.velnovex.experiences.musicsync.utils;

import android.media.audiofx.Visualizer;

import be.hogent.tarsos.dsp.AudioEvent;
import be.hogent.tarsos.dsp.AudioFormat;
import be.hogent.tarsos.dsp.AudioProcessor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the audio a player is playing to TarsosDSP processors. This class taps an audio session
 * through a Visualizer, whose waveform captures arrive on the constructing thread's looper;
 * subclasses built with the no-argument constructor feed the processors themselves.
 */
public class OutputAudioDispatcher {

    /**
     * Copy-on-write, so a processor can be added while a capture is iterating the list.
     */
    protected final List<AudioProcessor> audioProcessors = new CopyOnWriteArrayList<>();
    protected AudioFormat format;
    protected AudioEvent audioEvent;
    protected long bytesProcessed;

    private Visualizer mVisualizer;
    private short[] mSamples;

    /**
     * Leaves mVisualizer null, so start, stop and release do nothing for such subclasses.
     */
    protected OutputAudioDispatcher() {
    }

    /**
     * Taps the given audio session. captureRate is in milliHertz and captureSize in samples, both
     * within the Visualizer's ranges. Throws a RuntimeException when the Visualizer can't be made
     * (for example without the RECORD_AUDIO permission).
     */
    public OutputAudioDispatcher(int audioSessionId, int captureRate, int captureSize) {
        mVisualizer = new Visualizer(audioSessionId);
        mVisualizer.setCaptureSize(captureSize);
        // The flags ask for waveform captures and no FFT captures, so onFftDataCapture can stay
        // empty.
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                // The Visualizer reports its sampling rate in milliHertz; dividing by 1000 gives
                // Hz, so 44100000 becomes 44100.
                dispatch(waveform, samplingRate / 1000);
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
            }
        }, captureRate, true, false);
    }

    public void addAudioProcessor(AudioProcessor processor) {
        audioProcessors.add(processor);
    }

    /**
     * The waveform is 8-bit unsigned mono; it is widened to 16-bit signed samples.
     */
    private void dispatch(byte[] waveform, int sampleRate) {
        if (mSamples == null || mSamples.length != waveform.length) {
            mSamples = new short[waveform.length];
        }
        for (int i = 0; i < waveform.length; i++) {
            // Masking gives 0-255, subtracting 128 centres it on zero and the shift scales it to
            // 16 bits: byte 0xFF becomes 127 << 8 = 32512, and 0x00 becomes -32768.
            mSamples[i] = (short) (((waveform[i] & 0xFF) - 128) << 8);
        }
        // The format and event are made from the first capture's rate and reused for all later
        // captures.
        if (audioEvent == null) {
            format = new AudioFormat(sampleRate, 16, 1, true, false);
            audioEvent = new AudioEvent(format, 0);
        }
        // Counts two bytes per 16-bit sample to match the format, so bytesProcessed tracks the
        // stream position the processors see.
        bytesProcessed += waveform.length * 2;
        audioEvent.setOverlap(0);
        audioEvent.setBytesProcessed(bytesProcessed);
        audioEvent.setFloatBufferWithShortBuffer(mSamples);
        for (AudioProcessor processor : audioProcessors) {
            processor.process(audioEvent);
        }
    }

    public void start() {
        if (mVisualizer != null) {
            mVisualizer.setEnabled(true);
        }
    }

    public void stop() {
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
        }
    }

    public void release() {
        if (mVisualizer != null) {
            mVisualizer.release();
            mVisualizer = null;
        }
    }
}
