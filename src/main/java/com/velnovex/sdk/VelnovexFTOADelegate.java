package com.velnovex.sdk;

/**
 * Callbacks from VelnovexFTOA during an update; events arriving while no delegate is set are dropped.
 */
public interface VelnovexFTOADelegate {
    /**
     * Returns last block number received by the module
     * @param lastBlkRec
    * */
    void didRecvTargetBlkNumConfirmation(int lastBlkRec);

    /**
     * Returns True if CRC is OK
     * @param crcStatus
     * */
    void didRecvTargetCRCResult(boolean crcStatus);

    /**
     * Receive firmware version
     * @param macAddress
     * @param firmware
     * @param bootLoader
     * @param stack
     */
    void didRecvFirmwareVersion(byte[] macAddress, int firmware, int bootLoader, int stack);

}
