/*
 * Callback that gets a device's raw address bytes and its new RSSI.
 */
package com.velnovex.sdk;

public interface VelnovexRSSIDelegate {
    void didUpdateRSSI(byte[] bluetoothAddress, int rssi);
}
