/*
 * Replacement for the old-package audio-analysis library (be.hogent.tarsos.dsp, not served): the
 * format of the PCM the app feeds, handed on to the served TarsosDSP 2.4 TarsosDSPAudioFormat.
 */
package be.hogent.tarsos.dsp;

import be.tarsos.dsp.io.TarsosDSPAudioFormat;

public class AudioFormat {
    private final TarsosDSPAudioFormat mFormat;

    public AudioFormat(int sampleRate, int sampleSizeInBits, int channels, boolean signed, boolean bigEndian) {
        mFormat = new TarsosDSPAudioFormat(sampleRate, sampleSizeInBits, channels, signed, bigEndian);
    }

    TarsosDSPAudioFormat tarsosFormat() {
        return mFormat;
    }
}
