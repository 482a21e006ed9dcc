/*
 * Callback that receives a success flag and an iBeacon UUID.
 */
package com.velnovex.sdk.callbacks;

import java.util.UUID;

public interface GetiBeaconUUIDCallBack {
    void Run(boolean success, UUID uuid);
}
