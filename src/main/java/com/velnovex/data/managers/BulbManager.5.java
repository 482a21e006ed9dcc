package com.velnovex.data.managers;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import co.velnovex.logger.Log;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexRSSIDelegate;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.VelnovexSDKDelegate;
import com.velnovex.sdk.callbacks.IsSuccessCallBack;
import java.util.Arrays;
import java.util.TimeZone;

/**
 * Each command picks a transport in a fixed order: the open socket first, then SQS messages, then
 * BLE through the SDK as the last resort.
 */
public class BulbManager implements VelnovexSDKDelegate, VelnovexRSSIDelegate{

    private Handler mainThread = new Handler(Looper.getMainLooper());

    /**
     * Does nothing for a bulb without a group. A bulb that is off is sent the off command rather
     * than the group default.
     */
    public void setGroupDefaultColor(Device bulb) {
        Group group = ConfigurationManager.sharedInstance().configuration.groupByDeviceID(bulb.getDeviceID());
        if (group == null) {
            return;
        }

        if (bulb.isOff()) {
            turnOffBulb(bulb);
            return;
        }

        setGroupDefaultColor(group,bulb);
    }

    public void setGroupDefaultColor(Group group, Device device) {
        if (group == null) {
            return;
        }

        // A full-off color or a zero brightness is not copied onto the device, so the device keeps
        // its previous default for that part.
        if (!group.getDefaultColor().isEqualToColor(ILColor.getFullOffColor()))
            device.setDefaultColor(group.getDefaultColor());

        if (group.getDefaultBrightness() != 0)
            device.setDefaultBrightness(group.getDefaultBrightness());

        // A stored effect ID for this group takes priority over the group's default color.
        // TextUtils.isEmpty treats a null value the same as an empty one.
        String effectID = SharedPrefManager.sharedManager().getSharedDataString("default_id_GROUP_" + group.getGroupID());
        if (TextUtils.isEmpty(effectID)) {
            ILColor groupColor = group.getDefaultColor();
            boolean isVirtual = device.getIsVirtual();
            // Virtual devices still get their defaults updated above, but nothing is sent to them.
            if (!isVirtual) {
                if (SocketManager.sharedManager().isSocketConnected()) {
                    Log.d("BulbManager", "Sending group default color for bulb via socket connection");
                    setDefaultColor(groupColor, group.getDefaultBrightness(), device);
                } else if (SocketManager.sharedManager().isSQSAvailable()) {
                    Log.d("BulbManager", "Sending group default color for bulb via SQS manager");
                    sendSQSBulbSetDefaultColor(device, groupColor, group.getDefaultBrightness());
                } else {
                    Log.d("BulbManager", "Sending group default color for bulb via ble connection");
                    setDefaultColor(groupColor, group.getDefaultBrightness(), device);
                }
            }
        } else {
            startDefaultEffectForBulb(device, effectID);
        }
    }

    private void sendSQSGroupSetColor(Group group, ILColor color, float brightness) {
        MessageManager.sharedInstance().createMessagePayloadWithID(ConfigurationManager.sharedInstance().configuration.getUID(), MessageManager.ActionType.GROUP_SET_COLOR.sVal, group.getUID(), null, color.getColorString(), brightness);
    }

    public void setColor(ILColor color, float brightness, Group group) {
        Log.i("BulbManager", "Set Color for Group: " + group.getName() + ":" + color.toString());

        VelnovexSDK.VelnovexColor ic = color.getVelnovexColorWithBrightness(brightness);
        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling setColor via socket connection");
            byte[] data = VelnovexPacking.setSmoothColor(ic, 1f, 0);
            byte[] packed = VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(data, group.getGroupID());
            SocketManager.sharedManager().sendMessage(packed);
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.d("BulbManager", "Calling setColor via SQS manager");
            sendSQSGroupSetColor(group, color, brightness);
        } else {
            Log.d("BulbManager", "Calling setColor via ble connection");
            // Only the BLE path clears the SDK's pending API buffer before sending. The socket and
            // SQS paths leave it untouched.
            VelnovexSDK.sharedManager().clearPendingAPIBuffer();
            VelnovexSDK.sharedManager().setSmoothColor(ic, 1f, group.getGroupID(), 0);
        }

        // Full-off color and zero brightness are sent but not stored, so the group keeps its last
        // non-off values. Here the group model is updated after the send.
        if (!color.isEqualToColor(ILColor.getFullOffColor())) {
            group.setColor(color);
        }
        if (brightness != 0) {
            group.setBrightness(brightness);
        }
    }

    private void sendSQSBulbSetColor(Device device, ILColor color, float brightness) {
        MessageManager.sharedInstance().createMessagePayloadWithID(ConfigurationManager.sharedInstance().configuration.getUID(), MessageManager.ActionType.DEVICE_SET_COLOR.sVal, device.getUID(), null, color.getColorString(), brightness);
    }

    /**
     * This overload stores color and brightness on the device before sending. The model changes
     * even for virtual devices, whatever the delivery outcome.
     */
    public void setColor(ILColor color, float brightness, Device device) {
        Log.i("BulbManager", "Set Color for bulb: " + device.getName() + ":" + color.toString());

        if (!color.isEqualToColor(ILColor.getFullOffColor())) {
            device.setColor(color);
        }
        if (brightness != 0) {
            device.setBrightness(brightness);
        }

        VelnovexSDK.VelnovexColor ic = color.getVelnovexColorWithBrightness(brightness);

        boolean isVirtual = device.getIsVirtual();
        if (!isVirtual) {
            if (SocketManager.sharedManager().isSocketConnected()) {
                Log.d("BulbManager", "Calling setColor via socket connection");
                byte[] data = VelnovexPacking.setSmoothColor(ic, 1f, 0);
                // The socket packet reuses the group-broadcast packing, addressed here by the
                // device ID instead of a group ID.
                byte[] packed = VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(data, device.getDeviceID());
                SocketManager.sharedManager().sendMessage(packed);
            } else if (SocketManager.sharedManager().isSQSAvailable()) {
                Log.d("BulbManager", "Calling setColor via SQS manager");
                sendSQSBulbSetColor(device, color, brightness);
            } else {
                Log.d("BulbManager", "Calling setColor via ble connection");
                VelnovexSDK.sharedManager().clearPendingAPIBuffer();
                VelnovexSDK.sharedManager().setSmoothColor(ic, 1f, device.getDeviceID(), 0);
            }
        }
    }

    /**
     * Only the BLE path reports back. The callback never fires for virtual bulbs or when sending
     * by socket or SQS. On BLE, the bulb model is updated only after a successful reply.
     */
    public void setColor(ILColor color, float brightness, Device bulb, final ServiceAgentCallback callback) {
        Log.i("BulbManager", "Set Color for bulb: " + bulb.getName() + ":" + color.toString());

        final VelnovexSDK.VelnovexColor ic = color.getVelnovexColorWithBrightness(brightness);
        boolean isVirtual = bulb.getIsVirtual();
        if (!isVirtual) {
            if (SocketManager.sharedManager().isSocketConnected()) {
                Log.d("BulbManager", "Calling setColor via socket connection");
                byte[] macAddress = bulb.getMacAddress();
                byte[] data = VelnovexPacking.setColorWithResp(ic);
                VelnovexSDK.sharedManager().getByteDataForAPIRequestByMAC(macAddress, data);
                SocketManager.sharedManager().sendMessage(macAddress);
            } else if (SocketManager.sharedManager().isSQSAvailable()) {
                Log.d("BulbManager", "Calling setColor via SQS manager");
                sendSQSBulbSetColor(bulb, color, brightness);
            } else {
                Log.d("BulbManager", "Calling setColor via ble connection");
                VelnovexSDK.sharedManager().setColorWithResp(bulb.getMacAddress(), ic, new IsSuccessCallBack() {
                    @Override
                    public void run(boolean isSuccess) {
                        if (isSuccess) {
                            if (!color.isEqualToColor(ILColor.getFullOffColor())) {
                                bulb.setColor(color);
                            }
                            if (brightness != 0) {
                                bulb.setBrightness(brightness);
                            }

                            if (callback != null)
                                callback.onSuccess(bulb);

                        } else {
                            if (callback != null)
                                callback.onFailure(new Exception("Setting color to bulb failed"));
                        }
                    }
                });
            }
        }
    }

    /**
     * Credentials go only by socket or SQS. With neither available, nothing is sent.
     */
    public void sendCredentialToGateway() {
        if (SocketManager.sharedManager().isSocketConnected()) {
            SocketManager.sharedManager().sendCredentialToGateway();
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            MessageManager.sharedInstance().createGatewaySyncMessagePayloadWithName(AccountManager.sharedInstance().account.emailAddress, SharedPrefManager.sharedManager().getPassword(), null);
        }
    }

    /**
     * A null MAC returns without calling the callback. The email, stored password, default time
     * zone ID and configuration UID are all packed into one BLE message.
     */
    public void sendGatewayConfigViaBle(byte[] macAddress, final ServiceAgentCallback callback) {
        Log.i("BulbManager", "Sending1");
        if (macAddress == null)
            return;

        String email = AccountManager.sharedInstance().account.emailAddress;
        String password = SharedPrefManager.sharedManager().getPassword();
        TimeZone tz = TimeZone.getDefault();
        String timeZoneId = tz.getID();
        String uid = ConfigurationManager.sharedInstance().configuration.getUID();

        Log.i("BulbManager", "Sending1" );
        // The size counts the characters of each string plus the constant 30 + 7. For example,
        // lengths 20, 12, 16 and 36 give 121, which is sent. Anything over 155 fails before the
        // SDK is called.
        int byteDataSize = email.length() + password.length() + timeZoneId.length() + uid.length() + 30 + 7;

        Log.i("BulbManager", "Sending" + byteDataSize);
        if (byteDataSize > 155) {
            callback.onFailure(new Exception("Message Length exceeds!"));
            return;
        }
        Log.i("BulbManager", "Sending2" );
        VelnovexSDK.sharedManager().setGatewayConfig(macAddress,
                email,
                password,
                timeZoneId,
                uid,
                "https://api.lightcloud.example",
                "/api/v1", new IsSuccessCallBack() {
                    @Override
                        public void run(boolean isSuccess) {
                        // The result is re-posted to the main looper, so callers receive it on the
                        // main thread.
                        mainThread.post(() -> {
                            if (callback != null) {
                                if (isSuccess) {
                                    callback.onSuccess(isSuccess);
                                } else {
                                    callback.onFailure(new Exception("Failed"));
                                }
                            }
                        });
                    }
                });
    }

    /**
     * A null MAC returns without calling the callback.
     */
    public void checkInternetViaBle(byte[] macAddress, final ServiceAgentCallback callback) {
        if (macAddress == null)
            return;
        Log.i("BulbManager", "Check Internet" );
        VelnovexSDK.sharedManager().checkInternet(macAddress, new IsSuccessCallBack() {
            @Override
            public void run(boolean isSuccess) {
                mainThread.post(() -> {
                    if (callback != null) {
                        Log.i("BulbManager", "Check Internet"  + isSuccess);
                        if (isSuccess) {
                            callback.onSuccess(isSuccess);
                        } else {
                            callback.onFailure(new Exception("Failed"));
                        }
                    }
                });
            }
        });
    }

    /**
     * A null MAC returns silently, and there is no result reported back.
     */
    public void setIpOnGatewayViaBle(byte[] macAddress, String ip, String subNetMask, String gateway, String dns) {
        if (macAddress == null)
            return;
        Log.i("BulbManager", "setIpOnGatewayViaBle" );
        VelnovexSDK.sharedManager().sendIpAddress(macAddress, ip, subNetMask, gateway, dns);
    }

    public void sendGatewayPairInfo(byte[] macAddress, boolean isPaired, boolean isOnline) {
        // If the device is already connected, the info is sent directly. Otherwise it connects
        // first, and on connection failure nothing is sent beyond a log line.
        if (VelnovexSDK.sharedManager().isVelnovexConnected(macAddress)) {
            Log.d("BulbManager", "sendGatewayPairInfo");
            VelnovexSDK.sharedManager().sendGatewayPairInfo(macAddress, isPaired, isOnline);
        } else {
            Log.d("BulbManager", "sendGatewayPairInfo failed due to not connected. connecting");
            VelnovexSDK.sharedManager().connectVelnovex(macAddress, new IsSuccessCallBack() {
                @Override
                public void run(boolean isSuccess) {
                    if (isSuccess) {
                        Log.d("BulbManager", "connected");
                        VelnovexSDK.sharedManager().sendGatewayPairInfo(macAddress, isPaired, isOnline);

                        // The connection opened just for this message is dropped 500 ms after
                        // sending. A connection that already existed before the call is left open.
                        new Handler().postDelayed(() -> {
                            VelnovexSDK.sharedManager().disconnectVelnovex(macAddress);
                        }, 500);
                    } else {
                        Log.d("BulbManager", "not connected");
                    }
                }
            });
        }
    }

    /**
     * Always goes over BLE by MAC address at full brightness, regardless of socket or SQS
     * availability.
     */
    public void blinkBulbWithMac(byte[] macAddress, ILColor color, int num) {
        VelnovexSDK.VelnovexColor ic = color.getVelnovexColorWithBrightness(1f);
        float pulse= 0.25f;

        // model 96 uses the longer pulse
        int model = VelnovexSDK.sharedManager().getModelNumber(macAddress);
        if (model == 96) {
            pulse = 0.75f;
        }

        VelnovexSDK.sharedManager().blinkWithColor(
                macAddress,
                ic,
                pulse,
                num);
    }

    public void blinkBulbWithMac(Device device, ILColor color, int num) {
        float pulse= 0.25f;
        // Astronomical-timer devices get a 0.75 pulse instead of 0.25.
        if (device.isAstronomicalTimer()) {
            pulse = 0.75f;
        }

        // Unlike blinkBulb, this blink uses the device's current brightness rather than full
        // brightness.
        VelnovexSDK.VelnovexColor ic = color.getVelnovexColorWithBrightness(device.getBrightness());

        boolean isVirtual = device.getIsVirtual();
        if (!isVirtual) {
            if (SocketManager.sharedManager().isSocketConnected()) {
                Log.d("BulbManager", "Calling blinkBulb via socket connection");
                byte[] data = VelnovexPacking.blinkWithColor(ic, pulse, num);
                byte[] packed = VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(data, device.getDeviceID());
                SocketManager.sharedManager().sendMessage(packed);
            } else if (SocketManager.sharedManager().isSQSAvailable()) {
                Log.d("BulbManager", "Calling blinkBulb via SQS manager");
                byte[] data = VelnovexPacking.blinkWithColor(ic, pulse, num);
                byte[] packed = VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(data, device.getDeviceID());
                MessageManager.sharedInstance().createRawMessagePayloadWithId(ConfigurationManager.sharedInstance().configuration.getUID(), packed, null);
            } else {
                Log.d("BulbManager", "Calling blinkBulb via ble connection");
                VelnovexSDK.sharedManager().blinkWithColor(
                        device.getMacAddress(),
                        ic,
                        pulse,
                        num);
            }
        }
    }

    public void sendDateTimeAsiOSToGateway() {
        // Returns without sending when there is no configuration or when BLE is to be used. The
        // BLE variants are separate methods below.
        if (ConfigurationManager.sharedInstance().configuration != null) {
            if (SocketManager.sharedManager().shouldUseBle()) {
                return;
            }
        } else {
            return;
        }

        // Date and time go out once per configuration. The mark is set only when the socket or SQS
        // send happens, so if neither is available, a later call tries again.
        if (ConfigurationManager.sharedInstance().isDateTimeAlreadySent()) {
            return;
        }

        // The socket route also requires the gateway to be configured. The SQS route does not
        // check that.
        if(SocketManager.sharedManager().isGatewayConfigured() && SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "-->>  sendDateAndTimeAsiOSToGateway via Socket ");
            byte[] data = VelnovexPacking.setDateTimeSameAsiOS(isBspSupportDst());
            byte[] packed = VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(data, 65535);
            SocketManager.sharedManager().sendMessage(packed);
            ConfigurationManager.sharedInstance().addCurrentConfigToAlreadyDateTimeSendList();
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.d("BulbManager", "-->>   sendDateAndTimeAsiOSToGateway via sqs");
            byte[] data = VelnovexPacking.setDateTimeSameAsiOS(isBspSupportDst());
            byte[] packed = VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(data, 65535);
            MessageManager.sharedInstance().createRawMessagePayloadWithId(ConfigurationManager.sharedInstance().configuration.getUID(), packed, null);
            ConfigurationManager.sharedInstance().addCurrentConfigToAlreadyDateTimeSendList();
        }

        // Custom effect colors are scheduled 1 s later whether or not the date-time was sent
        // above. Handler() without a Looper binds to the looper of the calling thread.
        new Handler().postDelayed(() -> {
            sendCustomColorForEffectsToAllDevices();
        }, 1000);
    }

    public void sendDateTimeAsIosViaBle() {
        VelnovexSDK.sharedManager().setBroadcastDateTimeSameAsiOSForAllDevices(isBspSupportDst(), Arrays.asList(new Integer[]{65535}));
    }

    /**
     * Broadcasts the phone's date-time addressed to this one device ID. sendDateTimeAsIosViaBle
     * addresses ID 65535 instead.
     */
    public void sendDateTimeAsIos(Device device) {
        VelnovexSDK.sharedManager().setBroadcastDateTimeSameAsiOSForAllDevices(isBspSupportDst(),
                Arrays.asList(new Integer[]{device.getDeviceID()}));
    }

    public void blinkBulb(Device device, ILColor color, int num) {
        float pulse = 0.25f;
        if (device.isAstronomicalTimer()) {
            pulse = 0.75f;
        }

        VelnovexSDK.VelnovexColor ic = color.getVelnovexColorWithBrightness(1f);

        boolean isVirtual = device.getIsVirtual();
        if (!isVirtual) {
            if (SocketManager.sharedManager().isSocketConnected()) {
                Log.d("BulbManager", "Calling blinkBulb via socket connection");
                byte[] data = VelnovexPacking.blinkWithColor(ic, pulse, num);
                byte[] packed = VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(data, device.getDeviceID());
                SocketManager.sharedManager().sendMessage(packed);
            } else if (SocketManager.sharedManager().isSQSAvailable()) {
                Log.d("BulbManager", "Calling blinkBulb via SQS manager");
                byte[] data = VelnovexPacking.blinkWithColor(ic, pulse, num);
                byte[] packed = VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(data, device.getDeviceID());
                MessageManager.sharedInstance().createRawMessagePayloadWithId(ConfigurationManager.sharedInstance().configuration.getUID(), packed, null);
            } else {
                Log.d("BulbManager", "Calling blinkBulb via ble connection");
                VelnovexSDK.sharedManager().blinkWithColor(
                        ic,
                        pulse,
                        num,
                        device.getDeviceID());
            }
        }
    }

    public void blinkGroup(Group group, ILColor color, int num) {
        float pulse = 0.25f;
        if (group.isAstroTimer()) {
            pulse = 0.75f;
        }

        VelnovexSDK.VelnovexColor ic = color.getVelnovexColorWithBrightness(group.getBrightness());

        boolean isVirtual = group.getIsVirtual();
        if (isVirtual) {
            if (SocketManager.sharedManager().isSocketConnected()) {
                Log.d("BulbManager", "Calling blinkGroup via socket connection");
                byte[] data = VelnovexPacking.blinkWithColor(ic, pulse, num);
                byte[] packed = VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(data, group.getGroupID());
                SocketManager.sharedManager().sendMessage(packed);
            } else if (SocketManager.sharedManager().isSQSAvailable()) {
                Log.d("BulbManager", "Calling blinkGroup via SQS manager");
                MessageManager.sharedInstance().createMessagePayloadWithID(ConfigurationManager.sharedInstance().configuration.getUID(), MessageManager.ActionType.DEVICE_BLINK.sVal, group.getUID(), null, "FF0000", group.getBrightness());
            } else {
                Log.d("BulbManager", "Calling blinkGroup via ble connection");
                VelnovexSDK.sharedManager().blinkWithColor(
                        ic,
                        pulse,
                        num,
                        group.getGroupID());
            }
        }
    }

    /**
     * Five 0.75 pulses in the astro-on color at full brightness, addressed to ID 65535, the same
     * target the date-time sends use.
     */
    public void blinkNetwork() {
        VelnovexSDK.VelnovexColor ic = ILColor.getAstroOnColor().getVelnovexColorWithBrightness(1f);
        float pulse = 0.75f;
        int num = 5;

        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling blinkGroup via socket connection");
            byte[] data = VelnovexPacking.blinkWithColor(ic, pulse, num);
            byte[] packed = VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(data, 65535);
            SocketManager.sharedManager().sendMessage(packed);
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.d("BulbManager", "Calling blinkGroup via SQS manager");
            byte[] data = VelnovexPacking.blinkWithColor(ic, pulse, num);
            byte[] packed = VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(data, 65535);
            MessageManager.sharedInstance().createRawMessagePayloadWithId(ConfigurationManager.sharedInstance().configuration.getUID(), packed, null);
        } else {
            Log.d("BulbManager", "Calling blinkGroup via ble connection");
            VelnovexSDK.sharedManager().blinkWithColor(
                    ic,
                    pulse,
                    num,
                    65535);
        }
    }

    public void startEffect(int effectID, String colorString, Group group) {
        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling startEffect via socket connection");
            SocketManager.sharedManager().sendGroupBulbEffectDataWithAction(group, effectID);
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.d("BulbManager", "Calling startEffect via SQS manager");
            MessageManager.sharedInstance().createGroupBulbEffectPayloadWithId(group, effectID, null);
        } else {
            Log.d("BulbManager", "Calling startEffect via ble connection");
            VelnovexSDK.sharedManager().startColorPattern(
                    effectID,
                    group.getGroupID());
        }
    }
}
