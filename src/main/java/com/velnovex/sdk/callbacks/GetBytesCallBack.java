/*
 * Callback that receives a success flag and a byte array result.
 */
package com.velnovex.sdk.callbacks;

public interface GetBytesCallBack {
    void Run(boolean success, byte[] bytesArray);
}
