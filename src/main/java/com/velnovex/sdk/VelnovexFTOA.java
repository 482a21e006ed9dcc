/*
 * Relays firmware-update events from the BLE layer to one app-registered VelnovexFTOADelegate held
 * by a shared singleton, forwards firmware bytes to a connected device, and checks image headers
 * before an update. Events that arrive while no delegate is set are dropped.
 */
package com.velnovex.sdk;

import co.velnovex.logger.Log;

public class VelnovexFTOA {

    private VelnovexFTOADelegate FTOAdelegate;
    private static VelnovexFTOA sharedManager;

    /**
     * Creates the shared instance on the first call and returns the same object thereafter;
     * setDelegate on it replaces any earlier delegate.
     */
    public static VelnovexFTOA sharedManager() {
        if (sharedManager == null) {
            sharedManager = new VelnovexFTOA();
        }

        return sharedManager;
    }

    public void setDelegate(VelnovexFTOADelegate delegate) {
        this.FTOAdelegate = delegate;
    }


    /**
     * Writes only when the device with this MAC reports connected; otherwise the data is dropped
     * without any signal to the caller.
     */
    public static void sendFimwareDataByMAC(byte[] macAddress, byte[] fileData) {
        if(VelnovexBLEDevice.sharedManager().isVelnovexConnected(macAddress))
            VelnovexBLEDevice.sharedManager().writeFTOAData(macAddress, fileData);
    }

    public void setReTransmitBlockNum(byte[] macAddress, int lastBlkRec ) {
        // Reading the field once into a local means the null check and the call use the same
        // delegate even if setDelegate runs in between.
        VelnovexFTOADelegate delegate = FTOAdelegate;
        if (delegate != null)
            delegate.didRecvTargetBlkNumConfirmation(lastBlkRec);
    }

    public void setTargetCRCResult(byte[] macAddress, boolean crcStatus) {
        VelnovexFTOADelegate delegate = FTOAdelegate;
        if (delegate != null)
            delegate.didRecvTargetCRCResult(crcStatus);
    }

    public void didRecvFirmwareVersion(byte[] macAddress, int firmware, int bootLoader, int stack) {
        if (FTOAdelegate != null) {
            Log.i("FTOA","didRecvFirmwareVersion");
            FTOAdelegate.didRecvFirmwareVersion(macAddress, firmware, bootLoader, stack);
        }
    }

    /**
     * Returns false at the first failing check and logs why: crc_shadow must equal 0xFFFF;
     * image_byte_size must not exceed 262144 (256*1024), so 262144 passes and 262145 fails; and
     * ver must be non-zero.
     */
    public boolean isFirmwareImageValid(VelnovexSDK.img_hdr_t header) {
        if (header.crc_shadow.get() != 0xFFFF) {
            Log.i("FTOA","Incorrect CRC values");
            return false;
        }

        if (header.image_byte_size.get() > 256*1024) {
            Log.i("FTOA","Image size is too big");
            return false;
        }

        if (header.ver.get() == 0) {
            Log.i("FTOA","Invalid version number");
            return false;
        }

        return true;
    }

}
