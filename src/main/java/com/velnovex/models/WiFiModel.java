/*
 * Pairs an Android Wi-Fi ScanResult with an isConnected flag set by the caller; both are fixed at
 * construction.
 */
package com.velnovex.models;

import android.net.wifi.ScanResult;

public class WiFiModel {
    private ScanResult scanResult;
    private boolean isConnected;

    public WiFiModel(ScanResult scanResult, boolean isConnected) {
        this.scanResult = scanResult;
        this.isConnected = isConnected;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public boolean isConnected() {
        return isConnected;
    }
}
