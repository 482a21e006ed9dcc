/*
 * Replacement for the old-package audio-analysis library (be.hogent.tarsos.dsp, not served): a
 * step that audio events are fed through; process returns false to stop the chain.
 */
package be.hogent.tarsos.dsp;

public interface AudioProcessor {
    boolean process(AudioEvent audioEvent);

    void processingFinished();
}
