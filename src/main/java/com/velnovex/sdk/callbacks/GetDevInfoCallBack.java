/*
 * Callback that receives a success flag and a device_info_t result.
 */
package com.velnovex.sdk.callbacks;

import com.velnovex.sdk.VelnovexSDK;

public interface GetDevInfoCallBack {
    void Run(boolean success, VelnovexSDK.device_info_t device_info);
}
