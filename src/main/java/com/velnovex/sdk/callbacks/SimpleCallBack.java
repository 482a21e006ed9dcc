/*
 * Callback with no arguments and no result, invoked through Run.
 */
package com.velnovex.sdk.callbacks;

public interface SimpleCallBack {
    void Run();
}
