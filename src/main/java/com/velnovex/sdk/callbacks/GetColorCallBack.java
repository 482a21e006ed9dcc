package com.velnovex.sdk.callbacks;

import com.velnovex.sdk.VelnovexSDK;

/**
 * Receives an VelnovexSDK color result plus a success flag.
 */
public interface GetColorCallBack {
    void Run(boolean success, VelnovexSDK.VelnovexColor color);
}
