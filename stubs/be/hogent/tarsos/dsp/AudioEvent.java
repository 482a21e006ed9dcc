/*
 * Replacement for the old-package audio-analysis library (be.hogent.tarsos.dsp, not served): one
 * buffer of audio, handed on to a served TarsosDSP 2.4 AudioEvent. setFloatBufferWithShortBuffer
 * turns 16-bit PCM samples (interleaved when there are several channels) into floats in [-1, 1).
 */
package be.hogent.tarsos.dsp;

import be.tarsos.dsp.io.TarsosDSPAudioFormat;

public class AudioEvent {
    private final AudioFormat mFormat;
    private final be.tarsos.dsp.AudioEvent mEvent;

    /** frameLength is not used: the length follows from the buffers set. */
    public AudioEvent(AudioFormat format, long frameLength) {
        mFormat = format;
        mEvent = new be.tarsos.dsp.AudioEvent(format.tarsosFormat());
    }

    public void setOverlap(int overlap) {
        mEvent.setOverlap(overlap);
    }

    public void setBytesProcessed(long bytesProcessed) {
        mEvent.setBytesProcessed(bytesProcessed);
    }

    public void setFloatBufferWithShortBuffer(short[] samples) {
        float[] buffer = mEvent.getFloatBuffer();
        if (buffer == null || buffer.length != samples.length) {
            buffer = new float[samples.length];
        }
        for (int i = 0; i < samples.length; i++) {
            buffer[i] = samples[i] / 32768f;
        }
        mEvent.setFloatBuffer(buffer);
    }

    /** The served event behind this one. */
    public be.tarsos.dsp.AudioEvent tarsosEvent() {
        return mEvent;
    }

    public TarsosDSPAudioFormat tarsosFormat() {
        return mFormat.tarsosFormat();
    }
}
