/*
 * Holds one proxy API request: command type, payload, target MAC and owning peripheral.
 */
package com.velnovex.sdk;

class VelnovexPendingProxyRequest {
    public VelnovexApiCmdType api_type;
    public byte[] payload;
    public byte[] targetMacAddress;
    public VelnovexPeripheral owner;
}
