package com.velnovex.sdk;

/**
 * Package-private, so only classes in com.velnovex.sdk can implement it. Each event names the device
 * by its raw address bytes.
 */
interface VelnovexServiceDelegate {
    void didDiscoverVelnovex(byte[] bluetoothAddress, String name, int modelNumber, int rssi, int firmwareVersion, int stackVersion);

    void didConnectVelnovex(byte[] bluetoothAddress);

    void didDisConnectVelnovex(byte[] bluetoothAddress, int error);

    void didDiscoverServiceCharacteristics(byte[] bluetoothAddress, int status);

    void didReceiveAPIResult(byte[] bluetoothAddress, byte[] apiResult);

    void didWriteValueError(byte[] bluetoothAddress);

    void bluetoothStackError();

    void bluetoothNotEnabled();

    void updateRSSIValue(byte[] bluetoothAddress,int value);

    void didReceiveFTOANotificaiton(byte[] bluetoothAddress,byte[] value);

}
