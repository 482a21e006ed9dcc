/*
 * Replacement for the old-package audio-analysis library (be.hogent.tarsos.dsp, not served): told
 * of each detected onset, its time in seconds and its salience.
 */
package be.hogent.tarsos.dsp.onsets;

public interface OnsetHandler {
    void handleOnset(double time, double salience);
}
