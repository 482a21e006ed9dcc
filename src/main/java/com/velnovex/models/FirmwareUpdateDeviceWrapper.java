/*
 * Plain holder that pairs a Device with an int type, a header string and details for a broken
 * device. All fields are public and mutable.
 */
package com.velnovex.models;

import com.velnovex.data.models.Device;

public class FirmwareUpdateDeviceWrapper {
    public Device mDevice;
    public int type;
    public String header;
    public boolean isBroken;
    public String mBrokenDeviceName;

    /**
     * isBroken stays false and mBrokenDeviceName stays null, which are Java's field defaults.
     */
    public FirmwareUpdateDeviceWrapper(String header, Device device, int type) {
        this.header = header;
        this.mDevice = device;
        this.type = type;
    }

    public FirmwareUpdateDeviceWrapper(String header, Device device, int type, boolean isBroken, String brokenDeviceName) {
        this.isBroken = isBroken;
        this.mBrokenDeviceName = brokenDeviceName;
        this.header = header;
        this.mDevice = device;
        this.type = type;
    }


    /**
     * Both factories use type 1 and a null header. They differ only in the broken flag and the
     * name.
     */
    public static FirmwareUpdateDeviceWrapper getConnctedFirmwareUpdateWrapper(Device device) {
        return new FirmwareUpdateDeviceWrapper(null, device, 1);
    }

    public static FirmwareUpdateDeviceWrapper getBrokenDeviceFirmwareUpdateWrapper(Device device, String deviceName) {
        return new FirmwareUpdateDeviceWrapper(null, device, 1, true, deviceName);
    }

}
