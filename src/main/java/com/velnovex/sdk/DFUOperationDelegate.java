/*
 * Callbacks reporting raw responses, discovered FW version parts, disconnection, and connection
 * once the version is known.
 */
package com.velnovex.sdk;

public interface DFUOperationDelegate {
    void onDFUResonse(byte[] responseData);

    void didDiscoverFWVersion(byte[] fwRevision, int majorRevision, int minorRevision, int buildVersion, int sdkVersion, byte[] moduleFwVersionByteArray);

    void onDeviceDisconnected(byte[] bte);

    void onDeviceConnectedWithVersion();
}
