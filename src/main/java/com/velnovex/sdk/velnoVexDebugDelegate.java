/*
 * Single no-argument callback that a listener implements to refresh a debug label.
 */
package com.velnovex.sdk;

public interface velnoVexDebugDelegate {
    void updateDebugLabel();
}
