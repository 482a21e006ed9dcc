package com.velnovex.data.managers;

import co.velnovex.logger.Log;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.models.StripControllerChannel;
import com.velnovex.sdk.VelnovexDef;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexRSSIDelegate;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.VelnovexSDKDelegate;
import java.util.Locale;

/**
 * BulbManager contains essential methods to control and configure an Velnovex device.
 */
public class BulbManager implements VelnovexSDKDelegate, VelnovexRSSIDelegate {


    /**
     * Sets the color of the group using the provided ILColor
     *
     * @param color The ILColor object to use in setting the device bulb color
     * @param group The group to send the color to
     */
    public void setSmoothColor(ILColor color, Group group) {
        // Transports are tried in a fixed order: socket first, then SQS, then direct BLE. Exactly
        // one of them carries each command.
        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling setSmoothColor via socket connection");
            SocketManager.sharedManager().sendMessage(
                    VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                            VelnovexPacking.setSmoothColor(color.getVelnovexColor(), 1.0f, 1), group.getGroupID()));
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.d("BulbManager", "Calling setSmoothColor via SQS manager");
            // Over SQS this overload sends the group's brightness where the fade overload sends
            // fade. The socket and BLE paths use a fixed fade of 1.0f instead.
            MessageManager.sharedInstance().createMessagePayloadWithID(
                    ConfigurationManager.sharedInstance().configuration.getUID(), MessageManager.ActionType.DEVICE_SET_COLOR.sVal, group.getUID(), null, color.getColorString(), group.getBrightness());
        } else {
            Log.d("BulbManager", "Calling setSmoothColor via ble connection");
            VelnovexSDK.sharedManager().setSmoothColor(color.getVelnovexColor(),
                    1.0f,
                    group.getGroupID(),
                    1);
        }
    }

    /**
     * Sets the color of the group using the provided ILColor
     *
     * @param color The ILColor object to use in setting the device bulb color
     * @param fade  fade will be performed similar to other devices, taking time to reach the desired values
     * @param group The group to send the color to
     */

    public void setSmoothColor(ILColor color, float fade, Group group) {
        // Same transport order as the overload above. Here the caller's fade is used on all three
        // paths.
        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling setSmoothColor via socket connection");
            SocketManager.sharedManager().sendMessage(
                    VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                            VelnovexPacking.setSmoothColor(color.getVelnovexColor(), fade, 1), group.getGroupID()));
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.d("BulbManager", "Calling setSmoothColor via SQS manager");
            MessageManager.sharedInstance().createMessagePayloadWithID(
                    ConfigurationManager.sharedInstance().configuration.getUID(), MessageManager.ActionType.DEVICE_SET_COLOR.sVal, group.getUID(), null, color.getColorString(), fade);
        } else {
            Log.d("BulbManager", "Calling setSmoothColor via ble connection");
            VelnovexSDK.sharedManager().setSmoothColor(color.getVelnovexColor(),
                    fade,
                    group.getGroupID(),
                    1);
        }
    }

    /**
     * Sets the color of the device using the provided ILColor
     *
     * @param color  The ILColor object to use in setting the device bulb color
     * @param fade   fade will be performed similar to other devices, taking time to reach the desired values
     * @param device The device to send the color to
     */
    public void setSmoothColor(ILColor color, float fade, Device device) {

        // The device overload follows the same socket, SQS, BLE order as the group overloads. SQS
        // and BLE address the device by UID and MAC respectively.
        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling turnOffGroupBWFb via socket connection");
            SocketManager socketManager = SocketManager.sharedManager();
            VelnovexSDK sdk = VelnovexSDK.sharedManager();
            byte[] macAddress = device.getMacAddress();
            sdk.getByteDataForAPIRequestByMAC(macAddress,
                    VelnovexPacking.setSmoothColor(color.getVelnovexColor(), fade, 1));
            socketManager.sendMessage(macAddress);
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.d("BulbManager", "Calling turnOffGroupBWFb via SQS manager");
            MessageManager.sharedInstance().createMessagePayloadWithID(
                    ConfigurationManager.sharedInstance().configuration.getUID(), MessageManager.ActionType.DEVICE_SET_COLOR.sVal, device.getUID(), null, color.getColorString(), fade);
        } else {
            Log.d("BulbManager", "Calling turnOffGroupBWFb via ble connection");
            VelnovexSDK.sharedManager().setSmoothColor(device.getMacAddress(), color.getVelnovexColor(), fade, 1);
        }
    }

    /**
     * Sets the length of a device's strip
     *
     * @param device The device to whom to send the length
     * @param leds   The strip length, converted to an LED count before sending
     */
    public void VelnovexStripSetColorLength(Device device, int leds) {

        // The caller gives a segment length. Every transport below receives the converted LED
        // count.
        int value = segmentLengthToLedCount(leds);
        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling VelnovexStripSetColorLength via socket connection");
            SocketManager.sharedManager().sendMessage(
                    VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                            VelnovexPacking.VelnovexStripSetColorLength(0, value),
                            device.getDeviceID()));
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.d("BulbManager", "-->> Calling VelnovexStripSetColorLength via SQS manager");
            MessageManager.sharedInstance().createRawMessagePayloadWithId(
                    ConfigurationManager.sharedInstance().configuration.getUID(),
                    VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                            VelnovexPacking.VelnovexStripSetColorLength(0, value),
                            device.getDeviceID()),
                    null);
        } else {
            Log.d("BulbManager", "Calling VelnovexStripSetColorLength via ble connection");
            // Only a device with a direct BLE connection is addressed by MAC. Any other device is
            // addressed by its device ID.
            if (isDeviceConnected(device))
                VelnovexSDK.sharedManager().VelnovexStripSetColorLength(device.getMacAddress(),
                        0,
                        value);
            else
                VelnovexSDK.sharedManager().VelnovexStripSetColorLength(device.getDeviceID(),
                        0,
                        value);
        }
    }

    public void VelnovexStripChannelSetColorLength(Device device, int channel, int leds) {

        // Same conversion as VelnovexStripSetColorLength, with the channel passed through to the
        // packer.
        int value = segmentLengthToLedCount(leds);
        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling VelnovexStripChannelSetColorLength via socket connection");
            // Socket and SQS carry the same packed bytes, wrapped for the device ID. SQS sends
            // them as a raw payload.
            SocketManager.sharedManager().sendMessage(
                    VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                            VelnovexPacking.VelnovexStripSetColorLength(0, value, channel),
                            device.getDeviceID()));
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.d("BulbManager", "-->> Calling VelnovexStripChannelSetColorLength via SQS manager");
            MessageManager.sharedInstance().createRawMessagePayloadWithId(
                    ConfigurationManager.sharedInstance().configuration.getUID(),
                    VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                            VelnovexPacking.VelnovexStripSetColorLength(0, value, channel),
                            device.getDeviceID()),
                    null);
        } else {
            Log.d("BulbManager", "Calling VelnovexStripChannelSetColorLength via ble connection");
            if (isDeviceConnected(device))
                VelnovexSDK.sharedManager().VelnovexStripSetColorLengthWithChannel(device.getMacAddress(),
                        0,
                        value, channel);
            else
                VelnovexSDK.sharedManager().VelnovexStripSetColorLengthWithChannel(device.getDeviceID(),
                        0,
                        value, channel);
        }
    }

    /**
     * Sets the length and type of a device's strip
     *
     * @param leds The strip length, converted to an LED count before sending
     * @param siid The LED strip type supported
     */
    public void VelnovexStripSetLengthWithType(Device device, int leds, int siid, int order) {
        // Always stores the new length and type on the device after sending.
        VelnovexStripSetLengthWithType(device, leds, siid, order, true);
    }

    /**
     * Sets the length and type of a device's strip
     *
     * @param device The device to whom to send the data
     * @param leds   The number of LED's in the strip
     * @param siid   The LED strip type supported
     */
    public void VelnovexStripSetMaxLengthWithType(Device device, int leds, int siid, int order) {

        // Map the server strip type to the IC value sent to the device
        int ic = siid;
        // Server types 253 and 255 both become IC 76, and 252 becomes 67. Any other value is sent
        // as is. The two checks cannot both match, so their order does not matter.
        if (siid == 253 || siid == 255) {
            ic = 76;
        }
        if (siid == 252) {
            ic = 67;
        }

        // Unlike VelnovexStripSetLengthWithType, leds goes out here without segmentLengthToLedCount.
        // Callers must pass an LED count already.
        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling VelnovexStripSetLengthWithType via socket connection");
            SocketManager.sharedManager().sendMessage(VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                    VelnovexPacking.VelnovexStripSetLengthWithDirection(0, leds, ic, order), device.getDeviceID()));
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.d("BulbManager", "-->> Calling VelnovexStripSetLengthWithType via SQS manager");
            MessageManager.sharedInstance().createRawMessagePayloadWithId(
                    ConfigurationManager.sharedInstance().configuration.getUID(),
                    VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                            VelnovexPacking.VelnovexStripSetLengthWithDirection(0, leds, ic, order),
                            device.getDeviceID()),
                    null);
        } else {
            Log.d("BulbManager", "Calling VelnovexStripSetLengthWithType via ble connection");
            if (isDeviceConnected(device))
                VelnovexSDK.sharedManager().VelnovexStripSetLengthWithType(device.getMacAddress(),
                        0,
                        leds,
                        ic,
                        order);
            else
                VelnovexSDK.sharedManager().VelnovexStripSetLengthWithType(device.getDeviceID(),
                        0,
                        leds,
                        ic,
                        order);
        }
        // Logs both codes in hex for comparison. For example, server type 253 appears as 0xFD and
        // the device IC as 0x4C.
        Log.i("BulbManager", String.format(Locale.ENGLISH, "Setting Strip type: on End Device: 0x%02X onServer: 0x%02X", ic, siid));
    }

    /**
     * Sets the length and type of a device's strip
     *
     * @param channel The strip channel
     * @param device  The device to whom to send the data
     * @param siid    The LED strip type supported
     * @param order   The strip direction
     */
    public void VelnovexStripChannelSetMaxLengthWithType(Device device, int channel, int leds, int siid, int order) {

        // Map the server strip type to the IC value sent to the device
        int ic = siid;
        // Same server-to-IC mapping as VelnovexStripSetMaxLengthWithType. As there, leds is sent
        // without conversion.
        if (siid == 253 || siid == 255) {
            ic = 76;
        }
        if (siid == 252) {
            ic = 67;
        }

        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling VelnovexStripChannelSetMaxLengthWithType via socket connection");
            SocketManager.sharedManager().sendMessage(VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                    VelnovexPacking.VelnovexMultiStripSlaveConfigStripChannel(channel, leds, ic, order), device.getDeviceID()));
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.d("BulbManager", "-->> Calling VelnovexStripChannelSetMaxLengthWithType via SQS manager");
            MessageManager.sharedInstance().createRawMessagePayloadWithId(
                    ConfigurationManager.sharedInstance().configuration.getUID(),
                    VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                            VelnovexPacking.VelnovexMultiStripSlaveConfigStripChannel(channel, leds, ic, order),
                            device.getDeviceID()),
                    null);
        } else {
            Log.d("BulbManager", "Calling VelnovexStripChannelSetMaxLengthWithType via ble connection");
            // Over BLE the SDK takes the channel last, while the packer above takes it first.
            if (isDeviceConnected(device))
                VelnovexSDK.sharedManager().VelnovexStripChannelSetLengthWithType(device.getMacAddress(), leds, ic, order, channel);
            else
                VelnovexSDK.sharedManager().VelnovexStripChannelSetLengthWithType(device.getDeviceID(), leds, ic, order, channel);
        }
        Log.i("BulbManager", String.format(Locale.ENGLISH, "Setting Strip type: on channel: %d: 0x%02X onServer: 0x%02X", channel, ic, siid));
    }

    /**
     * Sets the length and type of a device's strip
     *
     * @param device      The device to whom to send the data
     * @param leds        The strip length, converted to an LED count before sending
     * @param siid        The LED strip type supported
     * @param updateIfNew Whether to store the length and type on the device
     * @param order       The strip direction
     */
    public void VelnovexStripSetLengthWithType(Device device, int leds,
                                            int siid, int order, boolean updateIfNew) {
        // The conversion applies to what is sent. The stored length below keeps the caller's
        // value.
        int ledCount = segmentLengthToLedCount(leds);

        // Map the server strip type to the IC value sent to the device
        int ic = siid;
        // Same mapping as the other strip-type methods. The unmapped siid is kept for logging and
        // storage.
        if (siid == 253 || siid == 255) {
            ic = 76;
        }
        if (siid == 252) {
            ic = 67;
        }

        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling VelnovexStripSetLengthWithType via socket connection");
            SocketManager.sharedManager().sendMessage(VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                    VelnovexPacking.VelnovexStripSetLengthWithDirection(0, ledCount, ic, order), device.getDeviceID()));
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.d("BulbManager", "-->> Calling VelnovexStripSetLengthWithType via SQS manager");
            MessageManager.sharedInstance().createRawMessagePayloadWithId(
                    ConfigurationManager.sharedInstance().configuration.getUID(),
                    VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                            VelnovexPacking.VelnovexStripSetLengthWithDirection(0, ledCount, ic, order),
                            device.getDeviceID()),
                    null);
        } else {
            Log.d("BulbManager", "Calling VelnovexStripSetLengthWithType via ble connection");
            if (isDeviceConnected(device))
                VelnovexSDK.sharedManager().VelnovexStripSetLengthWithType(device.getMacAddress(),
                        0,
                        ledCount,
                        ic,
                        order);
            else
                VelnovexSDK.sharedManager().VelnovexStripSetLengthWithType(device.getDeviceID(),
                        0,
                        ledCount,
                        ic,
                        order);
        }
        // Only runs after the send has been issued on whichever transport was chosen. It stores
        // the unconverted segment length and the server strip type, not ledCount or ic.
        if (updateIfNew) {
            device.setStripLength(leds);
            device.setStripType(siid);
        }
        Log.i("BulbManager", String.format(Locale.ENGLISH, "Setting Strip type: on End Device: 0x%02X onServer: 0x%02X", ic, siid));
    }

    /**
     * Sets the length and type of a device's strip
     *
     * @param device The device to whom to send the data
     * @param leds   The strip length, converted to an LED count before sending
     * @param siid   The LED strip type supported
     * @param order  The strip direction
     */
    public void VelnovexStripChannelSetLengthWithType(Device device, int channel,
                                                   int leds, int siid, int order) {

        // A non-positive length falls back to 6 segments. This keeps a zero or negative count from
        // reaching the device.
        if (leds <= 0)
            leds = 6;

        // From here on, leds holds the converted LED count, not the segment length the caller
        // passed.
        leds = segmentLengthToLedCount(leds);

        // Map the server strip type to the IC value sent to the device
        int ic = siid;
        if (siid == 253 || siid == 255) {
            ic = 76;
        }
        if (siid == 252) {
            ic = 67;
        }

        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling VelnovexStripChannelSetLengthWithType via socket connection");
            SocketManager.sharedManager().sendMessage(VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                    VelnovexPacking.VelnovexMultiStripSlaveConfigStripChannel(channel, leds, ic, order), device.getDeviceID()));
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.d("BulbManager", "-->> Calling VelnovexStripChannelSetLengthWithType via SQS manager");
            MessageManager.sharedInstance().createRawMessagePayloadWithId(
                    ConfigurationManager.sharedInstance().configuration.getUID(),
                    VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                            VelnovexPacking.VelnovexMultiStripSlaveConfigStripChannel(channel, leds, ic, order),
                            device.getDeviceID()),
                    null);
        } else {
            Log.d("BulbManager", "Calling VelnovexStripChannelSetLengthWithType via ble connection");
            if (isDeviceConnected(device))
                VelnovexSDK.sharedManager().VelnovexStripChannelSetLengthWithType(device.getMacAddress(),
                        leds,
                        ic,
                        order, channel);
            else
                VelnovexSDK.sharedManager().VelnovexStripChannelSetLengthWithType(device.getDeviceID(),
                        leds,
                        ic,
                        order, channel);
        }
        Log.i("BulbManager", String.format(Locale.ENGLISH, "Setting Strip channel: %d type: on End Device: 0x%02X onServer: 0x%02X", channel, ic, siid));

    }

    /**
     * Sets the length and type of a device's strip
     *
     * @param device The device to whom to send the data
     */
    public void VelnovexMultiChannelStripSetLengths(Device device) {

        // With no channels there is nothing to pack, so nothing is sent on any transport.
        int channel_count = device.getStripChannelCount();
        if (channel_count == 0)
            return;

        // All three arrays have one entry per channel in the same order. The packers receive them
        // side by side.
        int[] led_counts = new int[channel_count];
        int[] ics = new int[channel_count];
        int[] orderings = new int[channel_count];

        StripControllerChannel details;
        for (int k = 0; k < channel_count; k++) {

            // Channels are numbered from 1 on the device, but the arrays are indexed from 0.
            // Channel 1 fills index 0.
            details = device.getChannelDetails(k + 1);
            if (details != null) {
                // A missing or non-positive stored length falls back to 6 segments before
                // conversion.
                led_counts[k] = details.getStripLength() <= 0 ?
                        segmentLengthToLedCount(6) :
                        segmentLengthToLedCount(details.getStripLength());

                // The type comes from the device, not the channel, so every channel with details
                // gets the same IC. Old server codes 253/255 and 252 are mapped, as are raw IC
                // codes 76 and 67. 75, 69, 78 and 77 map to their enum ordinals. Any other value
                // is sent unchanged.
                int stripModelNumber = device.getStripType();

                // Map old values to the new IC enumeration
                if (stripModelNumber == 253 ||
                        stripModelNumber == 255 ||
                        stripModelNumber == 76
                ) {
                    ics[k] = VelnovexDef.ic_types_ch_config.LED_STRIP_IC_BULLET_PIXEL.ordinal();
                } else {
                    if (stripModelNumber == 252 ||
                            stripModelNumber == 67
                    ) {
                        ics[k] = VelnovexDef.ic_types_ch_config.LED_STRIP_IC_WS2811_OR_WS2818.ordinal();
                    } else {

                        if (stripModelNumber == 75) {
                            ics[k] = VelnovexDef.ic_types_ch_config.LED_STRIP_IC_SM16704.ordinal();
                        } else {

                            if (stripModelNumber == 69) {
                                ics[k] = VelnovexDef.ic_types_ch_config.LED_STRIP_IC_WS2812B.ordinal();
                            } else {

                                if (stripModelNumber == 78) {
                                    ics[k] = VelnovexDef.ic_types_ch_config.LED_STRIP_IC_UCS8904.ordinal();
                                } else {

                                    if (stripModelNumber == 77) {
                                        ics[k] = VelnovexDef.ic_types_ch_config.LED_STRIP_IC_UCS5603.ordinal();
                                    } else ics[k] = stripModelNumber;
                                }
                            }
                        }
                    }
                }

                orderings[k] = details.getStripDirection();
            } else {
                // A channel with no details still gets the default 6-segment length. Its ics and
                // orderings entries stay at Java's default of 0.
                led_counts[k] = segmentLengthToLedCount(6);
            }
        }

        // The socket and SQS paths address the device by ID only. BLE prefers the MAC when
        // directly connected.
        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling VelnovexMultiChannelStripSetLengths via socket connection");
            SocketManager.sharedManager().sendMessage(VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                    VelnovexPacking.VelnovexMultiChannelStripSetLengths(led_counts, ics, orderings), device.getDeviceID()));
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.d("BulbManager", "Calling VelnovexMultiChannelStripSetLengths via sqs");
            MessageManager.sharedInstance().createRawMessagePayloadWithId(
                    ConfigurationManager.sharedInstance().configuration.getUID(),
                    VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                            VelnovexPacking.VelnovexMultiChannelStripSetLengths(led_counts, ics, orderings),
                            device.getDeviceID()),
                    null);
        } else {
            Log.d("BulbManager", "Calling VelnovexMultiChannelStripSetLengths via ble connection");
            if (isDeviceConnected(device))
                VelnovexSDK.sharedManager().VelnovexMultiChannelStripSetLengths(device.getMacAddress(),
                        led_counts,
                        ics,
                        orderings);
            else
                VelnovexSDK.sharedManager().VelnovexMultiChannelStripSetLengths(device.getDeviceID(),
                        led_counts,
                        ics,
                        orderings);
        }

    }

    public void setPwmLightingControllerType(Device device, int controllerType) {
        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling setPwmLightingControllerType via socket connection" + controllerType);
            SocketManager.sharedManager().sendMessage(VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                    VelnovexPacking.velnovexSetPwmLightingControllerType(controllerType), device.getDeviceID()));
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.d("BulbManager", "-->> Calling setPwmLightingControllerType via SQS manager" + controllerType);
            MessageManager.sharedInstance().createRawMessagePayloadWithId(
                    ConfigurationManager.sharedInstance().configuration.getUID(),
                    VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                            VelnovexPacking.velnovexSetPwmLightingControllerType(controllerType),
                            device.getDeviceID()),
                    null);
        } else {
            Log.d("BulbManager", "Calling setPwmLightingControllerType via ble connection" + controllerType);
            if (isDeviceConnected(device))
                VelnovexSDK.sharedManager().velnovexSetPwmLightingControllerType(device.getMacAddress(),
                        controllerType);
            else
                VelnovexSDK.sharedManager().velnovexSetPwmLightingControllerType(device.getDeviceID(),
                        controllerType);
        }
        // The controller type is stored as the strip type locally after every send, whichever
        // transport was used.
        device.setStripType(controllerType);
    }

}
