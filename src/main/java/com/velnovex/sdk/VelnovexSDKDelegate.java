package com.velnovex.sdk;

/**
 * Callbacks the SDK sends to its user. Every one names the device by its raw Bluetooth address
 * bytes. didFindiLumi takes commissionStatus before rssi, while didScanVelnovex takes rssi first.
 * Arguments therefore can't be forwarded from one to the other in the same order.
 */
public interface VelnovexSDKDelegate {

    ///
    ///This will be sent to the delegate of this SDK when an velnoVex is found, together with its commission status
    ///<param name="bluetoothAddress">
    ///The bluetooth address of the velnoVex
    ///</param>
    ///<param name="commissionStatus"></param>
    void didFindiLumi(byte[] bluetoothAddress, boolean commissionStatus, int rssi, int modelNumber);

    ///
    ///This will be sent to the delegate of this SDK when an velnoVex is scanned
    ///<param name="bluetoothAddress">
    ///The bluetooth address of the velnoVex
    ///</param>
    ///<param name="commissionStatus"></param>
    void didScanVelnovex(byte[] bluetoothAddress, int rssi, boolean commissionStatus, boolean treemesh_enabled, int model_num);

    ///
    ///This will be sent to the delegate of this SDK, if the velnoVex successfully connected with the SDK
    ///<param name="bluetoothAddress">
    ///The bluetooth address of the velnoVex
    ///</param>
    void didConnectediLumi(byte[] bluetoothAddress);

    ///
    ///This will be sent to the delegate of this SDK, if the velnoVex disconnects
    ///<param name="bluetoothAddress">
    ///The bluetooth address of the velnoVex that is disconnected
    ///</param>
    void didDisconnectediLumi(byte[] bluetoothAddress);


    ///
    ///This will be sent to the delegate of this SDK, the velnoVex is added to a mesh network
    ///<param name="bluetoothAddress">
    ///The bluetooth address of the velnoVex that is added to the mesh
    ///</param>
    ///<param name="mesh">
    ///The id given to the mesh
    ///</param>
    void addedToMesh(byte[] bluetoothAddress, byte[] mesh);

    ///
    ///This will be sent to the delegate of this SDK, the velnoVex is removed from the mesh network
    ///<param name="bluetoothAddress">
    ///The bluetooth address of the velnoVex that is removed
    ///</param>
    void removedFromMesh(byte[] bluetoothAddress);

    ///
    ///This will be sent to the delegate of this SDK, the bluetooth stack has an internal error
    void bluetoothStackError();

    ///
    ///This will be sent to the delegate of this SDK, the bluetooth on the phone is not enabled
    void bluetoothNotEnabled();
}
