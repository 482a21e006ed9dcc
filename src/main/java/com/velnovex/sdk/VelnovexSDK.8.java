package com.velnovex.sdk;
import android.graphics.Color;
import android.text.TextUtils;

import co.velnovex.logger.Log;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class VelnovexSDK {
    public class macArrayRequet {
        public ArrayList<byte[]> addrArray;
        public Timer retryTimer;
        public int retryTimes;
    }

    /**
     * Copy-on-write lets the timer task iterate a snapshot while other threads add or remove
     * peripherals, without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<VelnovexPeripheral> velnoVexPeripheralArray = new CopyOnWriteArrayList();
    private int VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE = 4;
    private int connecedVelnoVexAmount;
    private boolean stopConnectingMore;
    private boolean enableDummyMode;
    private velnoVexDebugDelegate debugDelegate;
    private boolean meshingPaused;

    private class MeshConnectionCheckerTask extends TimerTask
    {

        @Override
        public void run() {

            Log.d("[velnoVexSDK_API]", "executing timer ");
            // Dummy mode skips the whole check, including meshingPaused and the scan restart.
            if (enableDummyMode)
                return;

            int connectedVelnovexCount = getConnectedVelnovexCount();
            // This is set on every run that gets past the dummy-mode check, whether or not
            // anything is connected.
            meshingPaused = true;
            if (connectedVelnovexCount > 0)
            {
                // This runs only when at least one device is connected.
                updateStopConnectingMore();

                int count = 0;
                for (VelnovexPeripheral peripheral : velnoVexPeripheralArray)
                {
                    boolean connected = false;
                    if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(peripheral.macAddress))
                        connected = true;

                    // A peripheral counts if it is connected directly or is still flagged as
                    // sending a connection-based message. The count is only logged.
                    if ((connected == true) || (peripheral.isProxyNodeSendingConnectionBasedMsg == true))
                    {
                        count++;
                        boolean sendingMsg = peripheral.isProxyNodeSendingConnectionBasedMsg;

                        if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(peripheral.macAddress))
                        {
                            VelnovexLog.iLogTrace("[velnoVexSDK_CONFIG]", "Connected with velnovex                  = ", bytesToMacString(peripheral.macAddress));
                        }
                        else if (peripheral.isProxyNodeSendingConnectionBasedMsg)
                        {
                            VelnovexLog.iLogTrace("[velnoVexSDK_CONFIG]", "isProxyNodeSendingConnectionBasedMsg  = ", bytesToMacString(peripheral.macAddress));
                        }
                    }

                }

                VelnovexLog.iLogTrace("[velnoVexSDK_CONFIG]", " ----------- count = "+ count + " --------");
            }

            // Only a count strictly below the limit clears stopConnectingMore. At exactly the
            // limit, or above it, the flag keeps whatever value it already had.
            if (connecedVelnoVexAmount > VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE)
            {
                VelnovexLog.iLogTrace("[velnoVexSDK_CONFIG]", "Total Connected = "+ connecedVelnoVexAmount+ " max allowed = "+ VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE);
            }
            else if (connecedVelnoVexAmount < VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE)
            {
                VelnovexLog.iLogTrace("[velnoVexSDK_CONFIG]", "Can connect with more proxy node, connecedVelnoVexAmount = " + connecedVelnoVexAmount);
                stopConnectingMore = false;
            }

            // Scanning restarts on every run outside dummy mode, even when the connection limit is
            // already reached.
            startScanProcess();

            VelnovexLog.iLogDebug("[velnoVexSDK_CONFIG]", "Currently connected with "+connecedVelnoVexAmount+" proxy nodes, max allowed = "+VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE);
        }
    }

    public int getMaxBleConnectionLimit() {
        // This is a literal 4, separate from VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE, so changing one
        // does not change the other.
        return 4;
    }

    public  void setConnectionDebugMode(byte[] mac, byte mode)
    {
        sendAPIRequestByMAC(mac, VelnovexPacking.setConnectionDebugMode(mode));
    }


    /**
     * Overloads taking a MAC send to that one device. Those taking an int send in broadcast mode
     * through the given bulb.
     */
    public void VelnovexStripSetColorLength(byte[] mac,int length,int maxcolor) {
        sendAPIRequestByMAC(mac, VelnovexPacking.VelnovexStripSetColorLength(length, maxcolor));
    }

    public void VelnovexStripSetColorLength(int element,int length,int maxcolor) {
        sendAPIRequestBroadCastModeThroughBulb(VelnovexPacking.VelnovexStripSetColorLength(length, maxcolor), element);
    }

    public void VelnovexStripSetColorLengthWithChannel(byte[] mac,  int channel,int length,int maxcolor) {
        sendAPIRequestByMAC(mac, VelnovexPacking.VelnovexStripSetColorLength(channel,length, maxcolor));
    }

    public void VelnovexStripSetColorLengthWithChannel(int bulb_id,  int channel,int length,int maxcolor) {
        sendAPIRequestBroadCastModeThroughBulb(VelnovexPacking.VelnovexStripSetColorLength(channel, length, maxcolor), bulb_id);
    }

    public void VelnovexStripSetLengthWithType(byte[] mac,int length, int type, int align, int sp)
    {
        sendAPIRequestByMAC(mac, VelnovexPacking.VelnovexStripSetLengthWithDirection(length, type, align, sp));
    }

    public void VelnovexStripSetLengthWithType(int element,int length, int type, int align, int sp)
    {
        sendAPIRequestBroadCastModeThroughBulb(VelnovexPacking.VelnovexStripSetLengthWithDirection(length, type, align, sp),element);
    }

    /**
     * The packer takes the channel first, ahead of length, type and align.
     */
    public void VelnovexStripChannelSetLengthWithType(byte[] mac,int length, int type, int align, int ch)
    {
        sendAPIRequestByMAC(mac, VelnovexPacking.VelnovexMultiStripSlaveConfigStripChannel(ch, length, type, align));
    }

    public void VelnovexStripChannelSetLengthWithType(int element,int length, int type, int align, int ch)
    {
        sendAPIRequestBroadCastModeThroughBulb(VelnovexPacking.VelnovexMultiStripSlaveConfigStripChannel(ch, length, type, align), element);
    }

    public void VelnovexMultiChannelStripSetLengths(int element, int[] segmentLengths, int[] segmentTypes, int[] segmentOverClocking)
    {
        sendAPIRequestBroadCastModeThroughBulb(VelnovexPacking.VelnovexMultiChannelStripSetLengths(segmentLengths, segmentTypes, segmentOverClocking), element);
    }

    public void VelnovexMultiChannelStripSetLengths(byte[] mac, int[] segmentLengths, int[] segmentTypes, int[] segmentOverClocking)
    {
        sendAPIRequestByMAC(mac, VelnovexPacking.VelnovexMultiChannelStripSetLengths(segmentLengths, segmentTypes, segmentOverClocking));
    }

    public void velnovexSetPwmLightingControllerType(byte[] mac,int type)
    {
        sendAPIRequestByMAC(mac, VelnovexPacking.velnovexSetPwmLightingControllerType(type));
    }

    public void velnovexSetPwmLightingControllerType(int element,int type)
    {
        sendAPIRequestBroadCastModeThroughBulb(VelnovexPacking.velnovexSetPwmLightingControllerType(type), element);
    }

    private boolean DUMMY_MODE_STATUS()
    {
        return true;
    }

    /**
     * This is the list of the Enum Definitions
     */
    public enum VelnovexWeekDays {
        /**
         * These are bit flags, one bit per day, and can be combined with OR.
         */
        Sunday(0x01),
        Monday(0x02),
        Tuesday(0x04),
        Wednesday(0x08),
        Thursday(0x10),
        Friday(0x20),
        Saturday(0x40),
        /**
         * 0x3e is Monday through Friday (0x02+0x04+0x08+0x10+0x20). 0x41 is Sunday and Saturday,
         * and 0x7F is all seven days.
         */
        velnoVex_WeekDays(0x3e),
        velnoVex_WeekEnds(0x41),
        velnoVex_EveryDay(0x7F);
        private int value;

        private VelnovexWeekDays(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }


    }

    /**
     * Input unint16 will trancated inside
     */
    public static byte HI_UINT16(int v) {
        // This takes the high byte of the low 16 bits. For example, 0x1234 gives 0x12 and 0x12345
        // gives 0x23. Bytes are signed, so 0xAB reads as -85.
        return (byte) ((v >> 8) & 0xff);
    }

    /**
     * Input unint16 will trancated inside
     */
    public static byte LO_UINT16(int v) {
        // For example, 0x1234 gives 0x34; everything above bit 7 is dropped.
        return (byte) (v & 0xff);
    }



    /**
     * Convert a signed byte to an unsigned int.
     */
    public static int byte2Unsigned(byte b) {
        // This undoes sign extension: -1 becomes 255 and -128 becomes 128. Non-negative bytes pass
        // through unchanged.
        if (b < 0) return b + 256;
        else return b;
    }








    //------------  Color Scheming Function   -------------------------------------------------

    public static class VelnovexColor {
        public int Brightness;
        public int Red;
        public int Green;
        public int Blue;
        public int White;

        public VelnovexColor(int r, int g, int b, int w, int br) {
            Red = r;
            Green = g;
            Blue = b;
            White = w;
            Brightness = br;
        }

        public VelnovexColor() {
        }
    }

    public static class StripRGBColor {
        public int Red;
        public int Green;
        public int Blue;

        public StripRGBColor(int r, int g, int b) {
            Red = r;
            Green = g;
            Blue = b;
        }

        public StripRGBColor(String hex) {
            if (hex != null) {

                // A null or empty string leaves all three components at 0.
                if (TextUtils.isEmpty(hex))
                    return;

                // Bare hex such as "FF8800" gets the "#" that Color.parseColor needs. Anything
                // other than 6 or 8 hex digits then makes it throw IllegalArgumentException, and
                // an 8-digit value's alpha is dropped.
                if (hex.startsWith("#") == false)
                    hex = "#" + hex;

                int color = Color.parseColor(hex);
                Red = Color.red(color);
                Green = Color.green(color);
                Blue = Color.blue(color);
            }
        }

        public String getColorString() {
            // Masking drops the alpha byte, leaving six uppercase hex digits without "#". For
            // example, (255, 136, 0) gives "FF8800".
            return String.format("%06X", 0xFFFFFF & Color.argb(1, Red, Green, Blue));
        }
    }

    public static class color_scheme {
        public VelnovexColor newColor;
        public int sustain_time_msed;
        public int transit_time_msed;
        public byte loopback_index;
        public byte loopback_times;


        public color_scheme(VelnovexColor c, int sustain_time_msed, int tranist_time_msed, int loop_index, int loop_times) {

            newColor = c;
            this.sustain_time_msed = sustain_time_msed;
            transit_time_msed = tranist_time_msed;
            // Only the low 8 bits are kept, so 200 is stored, and printed by toString, as -56.
            loopback_index = (byte) loop_index;
            loopback_times = (byte) loop_times;
        }

        @Override
        public String toString() {
            // This needs a non-null newColor. White is not printed.
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("Red = %d ", newColor.Red));
            sb.append(String.format("Green = %d ", newColor.Green));
            sb.append(String.format("Blue = %d ", newColor.Blue));
            sb.append(String.format("Brightness = %d ", newColor.Brightness));
            sb.append(String.format("sustain_time_msed = %d ", sustain_time_msed));
            sb.append(String.format("transit_time_msed = %d ", transit_time_msed));
            sb.append(String.format("loopback_index = %d ", loopback_index));
            sb.append(String.format("loopback_times = %d ", loopback_times));
            return sb.toString();


        }
    }

    public static class CircadianTimeSlot {
        public int colorSegment;
        public int timeSegment;
        public int brgSegment;

        public CircadianTimeSlot() {
            colorSegment = 0;
            timeSegment = 0;
            brgSegment = 0;
        }
    }

    /**
     * Firmware image header layout.
     */
    public static class img_hdr_t extends VelnovexDef.velnoVex_base {
        public Unsigned16 crc_shadow;
        public Unsigned32 image_byte_size;
        public Unsigned16 ver;


        /**
         * By member type the layout is 2 unnamed bytes, crc_shadow 2, image_byte_size 4, ver 2, 2
         * unnamed, then two 4-byte arrays: 20 bytes in all. Reordering these calls moves every
         * later offset.
         */
        public img_hdr_t(byte[] bytes) {
            super(bytes);
            // unnamed members still take their place in the struct layout
            new Unsigned16();
            crc_shadow = new Unsigned16();
            image_byte_size = new Unsigned32();
            ver = new Unsigned16();
            new Unsigned16();
            array(new Unsigned8[4]);
            array(new Unsigned8[4]);
        }
    }

    public static class img_hdr_short_t extends VelnovexDef.velnoVex_base {
        /**
         * Field initializers run after super(bytes) returns, so these members are created in
         * declaration order: size 4, ver 2, model_num 2.
         */
        public Unsigned32 image_byte_size = new Unsigned32();
        public Unsigned16 ver = new Unsigned16();
        public Unsigned16 model_num = new Unsigned16();


        public img_hdr_short_t() {
        }

        public img_hdr_short_t(byte[] bytes) {
            super(bytes);

        }
    }

    /**
     * struct device info
     */
    public static class device_info_t {
        public int bootlaoder_ver;
        public int firmware_ver;
        public int ble_stack_ver;
        public int model_number;
        public boolean commission_status;
    }

    public static boolean isNordicPlatform(int modelIdInt)
    {
        // True for the listed model IDs plus every ID from 121 through 141 inclusive. Any other
        // value, including 0 and negatives, gives false.
        if ((modelIdInt == 65) ||
            (modelIdInt == 94) ||
            (modelIdInt == 81) ||
            (modelIdInt == 85) ||
            (modelIdInt == 73) ||
            (modelIdInt == 82) ||
            (modelIdInt == 88) ||
            (modelIdInt == 89) ||
            (modelIdInt == 87) ||
            (modelIdInt == 95) ||
            (modelIdInt == 100) ||
            (modelIdInt == 69) ||
            (modelIdInt == 68) ||
            (modelIdInt == 96) ||
            (modelIdInt == 102) ||
            (modelIdInt == 109) ||
            (modelIdInt == 106) ||
            (modelIdInt == 103) ||
            (modelIdInt == 110) ||
            (modelIdInt == 92) ||
            (modelIdInt == 115) ||
            (modelIdInt == 121) ||
            (modelIdInt >= 121 && modelIdInt <= 141))
            return true;

        return false;
    }

    private class debugLableUpdateFunc extends  TimerTask
    {
        @Override
        public void run() {
            // This does nothing until a delegate is set.
            if (debugDelegate != null)
                debugDelegate.updateDebugLabel();
        }
    }

    private boolean isRSSIValid(int rssi)
    {
        // Only negative readings count as valid; 0 and positive values are rejected.
        return rssi < 0;
    }


}
