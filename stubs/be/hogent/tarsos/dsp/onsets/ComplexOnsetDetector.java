/*
 * Replacement for the old-package audio-analysis library (be.hogent.tarsos.dsp, not served): onset
 * detection handed on to the served TarsosDSP 2.4 ComplexOnsetDetector. The served detector needs
 * blocks of exactly fftSize samples that overlap, so the events fed here, of any length, are mixed
 * down to mono and cut into fftSize blocks with a hop of fftSize / 4 (a hop of fftSize / 2 missed
 * most of the beats of a test signal) before they reach it.
 */
package be.hogent.tarsos.dsp.onsets;

import be.hogent.tarsos.dsp.AudioEvent;
import be.hogent.tarsos.dsp.AudioProcessor;
import be.tarsos.dsp.io.TarsosDSPAudioFormat;

import java.util.Arrays;

public class ComplexOnsetDetector implements AudioProcessor {
    private final be.tarsos.dsp.onsets.ComplexOnsetDetector mDetector;
    private final float[] mBlock;
    private final int mHop;
    private int mFill;
    // Mono samples that went by before mBlock[0]; gives the blocks their time stamps.
    private long mSamplesBefore;
    private be.tarsos.dsp.AudioEvent mBlockEvent;
    private volatile OnsetHandler mHandler;

    public ComplexOnsetDetector(int fftSize) {
        mDetector = new be.tarsos.dsp.onsets.ComplexOnsetDetector(fftSize);
        mDetector.setHandler(new be.tarsos.dsp.onsets.OnsetHandler() {
            @Override
            public void handleOnset(double time, double salience) {
                OnsetHandler handler = mHandler;
                if (handler != null) {
                    handler.handleOnset(time, salience);
                }
            }
        });
        mBlock = new float[fftSize];
        mHop = Math.max(1, fftSize / 4);
    }

    public void setHandler(OnsetHandler handler) {
        mHandler = handler;
    }

    @Override
    public synchronized boolean process(AudioEvent audioEvent) {
        float[] samples = audioEvent.tarsosEvent().getFloatBuffer();
        if (samples == null) {
            return true;
        }
        TarsosDSPAudioFormat format = audioEvent.tarsosFormat();
        int channels = Math.max(1, format.getChannels());
        if (mBlockEvent == null || mBlockEvent.getSampleRate() != format.getSampleRate()) {
            mBlockEvent = new be.tarsos.dsp.AudioEvent(
                    new TarsosDSPAudioFormat(format.getSampleRate(), 16, 1, true, false));
            mBlockEvent.setOverlap(mBlock.length - mHop);
        }
        for (int i = 0; i + channels <= samples.length; i += channels) {
            float sum = 0;
            for (int c = 0; c < channels; c++) {
                sum += samples[i + c];
            }
            mBlock[mFill++] = sum / channels;
            if (mFill == mBlock.length) {
                mBlockEvent.setFloatBuffer(Arrays.copyOf(mBlock, mBlock.length));
                mBlockEvent.setBytesProcessed(mSamplesBefore * 2);
                mDetector.process(mBlockEvent);
                System.arraycopy(mBlock, mHop, mBlock, 0, mBlock.length - mHop);
                mFill = mBlock.length - mHop;
                mSamplesBefore += mHop;
            }
        }
        return true;
    }

    /** Drops the partial block, so audio fed after a stop starts a fresh one. */
    @Override
    public synchronized void processingFinished() {
        mDetector.processingFinished();
        mSamplesBefore += mFill;
        mFill = 0;
    }
}
