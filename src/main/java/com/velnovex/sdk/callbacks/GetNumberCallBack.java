/*
 * Callback that receives a success flag and one integer result.
 */
package com.velnovex.sdk.callbacks;

public interface GetNumberCallBack {
    void Run(boolean success, int number);
}
