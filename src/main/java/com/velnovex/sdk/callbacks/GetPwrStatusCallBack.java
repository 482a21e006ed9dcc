/*
 * Callback that receives success, an on/off status and a duration in seconds.
 */
package com.velnovex.sdk.callbacks;

public interface GetPwrStatusCallBack {
    void Run(boolean success, int onOffStatus, long durationSeconds);
}
