/*
 * Callback that receives a success flag plus iBeacon major and minor values.
 */
package com.velnovex.sdk.callbacks;

public interface GetiBeanconNumberCallBack {
    void Run(boolean success, int major, int minor);
}
