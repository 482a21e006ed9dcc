package com.velnovex.data.managers;

import android.text.TextUtils;

import co.velnovex.logger.Log;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Effect;
import com.velnovex.data.models.EffectDetail;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.utils.JsonHelper;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexRSSIDelegate;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.VelnovexSDKDelegate;
import java.util.List;

/**
 * Routes bulb and group commands to one transport: the socket if connected, otherwise SQS if
 * available, otherwise BLE through VelnovexSDK.
 */
public class BulbManager implements VelnovexSDKDelegate, VelnovexRSSIDelegate {

    /**
     * Order of precedence: non-light device types are switched on directly, then the device's
     * stored default effect, then its group's stored default effect, and only then the default
     * color.
     */
    public void turnOnBulb(Device device){

        // Plugs, timers, street lights and AC PWM devices are simply switched on
        if (device.isAstronomicalTimer() || device.isSmartPlug() || device.isMeshtekStreetLight() || device.isAcPwm()) {
            if (!device.getIsVirtual()) {
                if (SocketManager.sharedManager().isSocketConnected()) {
                    Log.d("BulbManager", "Sending turn on bulb via socket connection");
                    sendDeviceOnViaSocket(device);
                } else if(SocketManager.sharedManager().isSQSAvailable()){
                    Log.d("BulbManager", "Sending turn on bulb via SQS manager");
                    sendSQSBulbTurnOn(device);
                } else {
                    Log.d("BulbManager", "Sending turn on bulb via ble connection");
                    VelnovexSDK.sharedManager().turnOn(device.getDeviceID());
                }
            }
            // Non-light devices always return here, so they never reach the default effect or
            // color. A virtual one sends nothing at all.
            return;
        }

        // A device-level default effect wins over the group-level one, so this is checked first.
        String defaultEffectId = SharedPrefManager.sharedManager().getSharedDataString("default_id_DEVICE_" + device.getDeviceID());
        if(!TextUtils.isEmpty(defaultEffectId)){
            startDefaultEffectForBulb(device, defaultEffectId);
            return;
        }

        Configuration configuration = ConfigurationManager.sharedInstance().configuration;
        // With no configuration the group can't be looked up, and the default color is not applied
        // either, so nothing is sent.
        if (configuration == null) {
            return;
        }
        Group bulbGroup = configuration.groupByUID(device.getGroupUID());
        // A device whose group UID matches no group falls through to its own default color.
        if (bulbGroup != null) {
            String groupDefaultEffect = SharedPrefManager.sharedManager()
                    .getSharedDataString("default_id_GROUP_" + bulbGroup.getGroupID());
            if(!TextUtils.isEmpty(groupDefaultEffect)){
                startDefaultEffectForBulb(device, groupDefaultEffect);
                return;
            }
        }

        setDefaultColor(device.getDefaultColor(), device.getDefaultBrightness(), device);
    }

    /**
     * If the effect id is unknown, nothing is sent. The callers have already returned, so turning
     * on does nothing in that case.
     */
    private void startDefaultEffectForBulb(Device device, String defaultEffectId) {
        Effect defaultEffect = ServerEffectManager.sharedInstance().getEffectFor(defaultEffectId);
        if(defaultEffect != null){
            // Candlelight is matched by name. It always uses the fixed candlelight color at full
            // brightness 1.0, ignoring any stored speed or colors.
            if ("Candlelight".equals(defaultEffect.getName())) {
                int effectIndex = ServerEffectManager.sharedInstance().getIndexForEffect(defaultEffect);
                setCandleLightEffect(true, device, ILColor.candlelightColor(), effectIndex, 1.0f);
            } else {
                Log.d("BulbManager", "===>>> starting effect with turnOnBulb " + defaultEffect.getName());
                List<Integer> indexList;
                List<VelnovexSDK.StripRGBColor> rgbColors;
                int speedInMs, segmentLength;
                boolean isNewEffectFormat = false;

                // Two storage formats exist. The JSON effect detail keyed by effect UID is
                // preferred, and the separate per-field keys are the fallback. Only the JSON form
                // can set the new effect format.
                String effectDetailString = SharedPrefManager.sharedManager().getSharedDataString("default_effect_details_" + defaultEffect.getUid());
                if (!TextUtils.isEmpty(effectDetailString)) {
                    EffectDetail detail = EffectDetail.fromJSON(effectDetailString);
                    speedInMs = detail.getEffectSpeed();
                    segmentLength = detail.getSegmentLength();
                    indexList = detail.getIndexList();
                    isNewEffectFormat = detail.isCustomColorSupported();
                    List<VelnovexSDK.StripRGBColor> colorsList;
                    // Custom-color details map indexes through the new custom-color table, while
                    // older details use the plain swatch table.
                    if(detail.isCustomColorSupported()){
                        colorsList = SwatchManager.sharedManager().getStripRgbColorListNewCustomColorIndexes(indexList);
                    } else {
                        colorsList = SwatchManager.sharedManager().getStripRgbColorListFromIndexes(indexList);
                    }
                    rgbColors = colorsList;
                } else {
                    speedInMs = SharedPrefManager.sharedManager().getSharedDataInt("default_strip_effect_speedms_" + defaultEffect.getUid());
                    segmentLength = SharedPrefManager.sharedManager().getSharedDataInt("default_strip_effect_segment_length_" + defaultEffect.getUid());
                    String colorString = SharedPrefManager.sharedManager().getSharedDataString("default_strip_effect_colors_" + defaultEffect.getUid());
                    rgbColors = JsonHelper.getRgbColor(colorString);
                    // The fallback derives indexes from the stored colors, so both branches yield
                    // colors and indexes.
                    indexList = SwatchManager.sharedManager().getColorIndexArrayInInt(rgbColors);
                }

                if(defaultEffect.isStripEffect()) {
                    Log.d("BulbManager", "===>>> starting with strip effects");
                    // Strip effects are sent with the 0x80 bit set. A stored index below 0x80 gets
                    // the offset added, so 5 becomes 0x85 (133). An index already at or above 0x80
                    // is passed unchanged, so the offset is never added twice.
                    if (defaultEffect.getIndex() >= 0x80) {
                        startStripEffectwithColors(defaultEffect.getIndex(), device, segmentLength, speedInMs, 0, 0, indexList, isNewEffectFormat);
                    } else startStripEffectwithColors(0x80 + defaultEffect.getIndex(), device, segmentLength, speedInMs, 0, 0, indexList, isNewEffectFormat);
                } else {
                    Log.d("BulbManager", "===>>> starting with regular effects");
                    int effectIndex = ServerEffectManager.sharedInstance().getIndexForEffect(defaultEffect);
                    // A positive stored speed means custom speed and colors were saved, so the
                    // special effect is used. Otherwise the effect starts with its built-in
                    // settings.
                    if(speedInMs > 0){
                        startSpecialEffectWithColors(effectIndex, device, segmentLength, speedInMs, 0, 0, rgbColors);
                    } else {
                        startEffect(effectIndex, defaultEffect.getName(), device);
                    }
                }
            }
        }
    }

    /**
     * Unlike turnOnBulb, this ignores the group default effect and the device type. Socket and BLE
     * both go through setDefaultColor, and only SQS differs. Virtual devices get nothing.
     */
    public void turnOnBulbWithDelay(Device device){
        String defaultEffectId = SharedPrefManager.sharedManager().getSharedDataString("default_id_DEVICE_" + device.getDeviceID());
        if(!TextUtils.isEmpty(defaultEffectId)){
            startDefaultEffectForBulb(device, defaultEffectId);
            return;
        }
        ILColor color = device.getDefaultColor();
        float brightness = device.getDefaultBrightness();
        if (!device.getIsVirtual()) {
            if (SocketManager.sharedManager().isSocketConnected()) {
                Log.d("BulbManager", "Calling turnOnBulbWithDelay via socket connection");
                setDefaultColor(color, brightness, device);
            } else if(SocketManager.sharedManager().isSQSAvailable()){
                Log.d("BulbManager", "Calling turnOnBulbWithDelay via SQS manager");
                sendSQSBulbSetDefaultColor(device, color, brightness);
            } else {
                Log.d("BulbManager", "Calling turnOnBulbWithDelay via ble connection");
                setDefaultColor(color, brightness, device);
            }
        }
    }

    public void turnOffBulb(Device device){
        ILColor black = ILColor.getOffColor();
        // Off is sent as the off color at brightness 0.004, not 0. On the socket path this scales
        // to (int)(0.004 * 255) = 1.
        VelnovexSDK.VelnovexColor iColor = black.getVelnovexColorWithBrightness(0.004F);
        if(!device.getIsVirtual()){
            if (SocketManager.sharedManager().isSocketConnected()) {
                Log.d("BulbManager", "Calling turnOffBulb via socket connection");
                sendDeviceDefaultColorViaSocket(device, black, 0.004F);
            } else if(SocketManager.sharedManager().isSQSAvailable()){
                Log.d("BulbManager", "Calling turnOffBulb via SQS manager");
                sendSQSBulbSetDefaultColor(device, black, 0.004F);
            } else {
                Log.d("BulbManager", "Calling turnOffBulb via ble connection");
                VelnovexSDK.sharedManager().setDefaultColor(iColor, device.getDeviceID());
            }
            // Only turnOffBulb marks the device off. turnOffBulbWithDelay sends the same commands
            // but leaves the flag alone.
            device.setIsOff(true);
        }
    }

    public void turnOffBulbWithDelay(Device device){
        ILColor black = ILColor.getOffColor();
        VelnovexSDK.VelnovexColor iColor = black.getVelnovexColorWithBrightness(0.004F);
        if(!device.getIsVirtual()){
            if (SocketManager.sharedManager().isSocketConnected()) {
                Log.d("BulbManager", "Calling turnOffBulbWithDelay via socket connection");
                sendDeviceDefaultColorViaSocket(device, black, 0.004F);
            } else if(SocketManager.sharedManager().isSQSAvailable()){
                Log.d("BulbManager", "Calling turnOffBulbWithDelay via SQS manager");
                sendSQSBulbSetDefaultColor(device, black, 0.004F);
            } else {
                Log.d("BulbManager", "Calling turnOffBulbWithDelay via ble connection");
                VelnovexSDK.sharedManager().setDefaultColor(iColor, device.getDeviceID());
            }
        }
    }

    /**
     * 65535 is the id used here for network-wide commands. Command 29 carries the color string and
     * brightness scaled to 0–255, e.g. 0.5 becomes 127.
     */
    private void sendNetworkDefaultColorViaSocket(ILColor color, float brightness) {
        VelnovexSDK.VelnovexColor iColor = color.getVelnovexColorWithBrightness(brightness);
        if(SocketManager.sharedManager().isSocketColorCommandSupportedInThisBsp()) {
            SocketManager.sharedManager().writeColorMessageWithCmd(29, "GROUP_SET_DEFAULT",
                    65535, color.getColorString(), (int) (brightness * 0xff));
        } else {
            // When the BSP lacks the socket color command, the raw SDK packet is wrapped in a
            // group broadcast frame instead.
            SocketManager.sharedManager().sendMessage(VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                    (VelnovexPacking.setDefaultColor(iColor)), 65535)
            );
        }
    }

    private void sendGroupDefaultColorViaSocket(Group group, ILColor color, float brightness) {
        VelnovexSDK.VelnovexColor iColor = color.getVelnovexColorWithBrightness(brightness);
        if(SocketManager.sharedManager().isSocketColorCommandSupportedInThisBsp()) {
            SocketManager.sharedManager().writeColorMessageWithCmd(29, "GROUP_SET_DEFAULT",
                    group.getGroupID(), color.getColorString(), (int) (brightness * 0xff));
        } else {
            SocketManager.sharedManager().sendMessage(VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                    (VelnovexPacking.setDefaultColor(iColor)), group.getGroupID())
            );
        }
    }

    private void sendDeviceDefaultColorViaSocket(Device device, ILColor color, float brightness) {
        VelnovexSDK.VelnovexColor iColor = color.getVelnovexColorWithBrightness(brightness);
        if(SocketManager.sharedManager().isSocketColorCommandSupportedInThisBsp()){
            SocketManager.sharedManager().writeColorMessageWithCmd(29, "DEVICE_SET_DEFAULT",
                    device.getDeviceID(), color.getColorString(), (int)(brightness*0xff));
        } else {
            // The device id goes into the same slot as a group id in the broadcast frame.
            SocketManager.sharedManager().sendMessage(VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                    (VelnovexPacking.setDefaultColor(iColor)), device.getDeviceID())
            );
        }
    }

    /**
     * SQS payloads address by configuration UID and group UID, not numeric ids. Brightness is sent
     * unscaled, and a loaded configuration is required.
     */
    private void sendSQSGroupSetBrightness(Group group, float brightness){
        MessageManager.sharedInstance().createMessagePayloadWithID(
                ConfigurationManager.sharedInstance().configuration.getUID(),
                MessageManager.ActionType.GROUP_BRIGHTNESS.sVal, group.getUID(),
                null, null, brightness);
    }

    /**
     * Brightness is a 0–1 float truncated to 0–255 for socket and BLE, e.g. 0.75 becomes 191. The
     * group's local value is updated after sending, on every path.
     */
    public void setBrightness(float floatValue, Group group) {
        Log.i("BulbManager", "Set Brightness for Group: " + floatValue);

        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling setBrightness via socket connection");
            SocketManager.sharedManager().sendMessage(VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.setBrightness((int) (floatValue * 0xff)), group.getGroupID()));
        } else if(SocketManager.sharedManager().isSQSAvailable()){
            Log.d("BulbManager", "Calling setBrightness via SQS manager");
            sendSQSGroupSetBrightness(group, floatValue);
        } else {
            Log.d("BulbManager", "Calling setBrightness via ble connection");
            VelnovexSDK.sharedManager().setBrightness((int) (floatValue * 0xff), group.getGroupID()); // set brightness to the group of bulb
        }
        group.setBrightness(floatValue);
    }

    private void sendSQSBulbSetBrightness(Device device, float floatValue){
        MessageManager.sharedInstance().createMessagePayloadWithID(
                ConfigurationManager.sharedInstance().configuration.getUID(),
                MessageManager.ActionType.DEVICE_BRIGHTNESS.sVal, device.getUID(),
                null, null, floatValue);
    }

    public void setBrightness(float floatValue, Device device) {
        Log.i("BulbManager", "Set Brightness for Bulb data setBrightness(): " + floatValue);
        // Unlike the group version, the device's local brightness is updated before sending.
        device.setBrightness(floatValue);
        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling setBrightness via socket connection");
            SocketManager.sharedManager().sendMessage(VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.setBrightness((int) (floatValue * 0xff)), device.getDeviceID()));
        } else if(SocketManager.sharedManager().isSQSAvailable()){
            Log.d("BulbManager", "Calling setBrightness via SQS manager");
            sendSQSBulbSetBrightness(device, floatValue);
        } else {
            Log.d("BulbManager", "Calling setBrightness via ble connection");
            VelnovexSDK.sharedManager().setBrightness((int) (floatValue * 0xff), device.getDeviceID());
        }

    }

    private void sendSQSGroupSetDefaultColor(Group group, ILColor color, float brightness){
        MessageManager.sharedInstance().createMessagePayloadWithID(
                ConfigurationManager.sharedInstance().configuration.getUID(),
                MessageManager.ActionType.GROUP_SET_DEFAULT.sVal, group.getUID(),
                null, color.getColorString(), brightness);
    }

    /**
     * Stored default effects for the group and each non-deleted device are cleared first. This
     * makes turnOnBulb fall through to this color instead of restarting an effect.
     */
    public void setDefaultColor(ILColor color, float brightness, Group group) {
        Log.i("BulbManager", "Setting default color for group: " + group.getName() + " color:" + color.getColorString());
        String effectId = SharedPrefManager.sharedManager().getSharedDataString("default_id_GROUP_" + group.getGroupID());
        if(!TextUtils.isEmpty(effectId)){
            removeEffectDetailsPreference(effectId);
            SharedPrefManager.sharedManager().removeSharedData("default_id_GROUP_" + group.getGroupID());
        }
        for(Device device: group.nonDeletedDevices()){
            effectId = SharedPrefManager.sharedManager().getSharedDataString("default_id_DEVICE_" + device.getDeviceID());
            if(!TextUtils.isEmpty(effectId)){
                removeEffectDetailsPreference(effectId);
                SharedPrefManager.sharedManager().removeSharedData("default_id_DEVICE_" + device.getDeviceID());
            }
        }
        VelnovexSDK.VelnovexColor iColor = color.getVelnovexColorWithBrightness(brightness);
        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling group setDefaultColor via socket connection");
            sendGroupDefaultColorViaSocket(group, color, brightness);
        } else if(SocketManager.sharedManager().isSQSAvailable()){
            Log.d("BulbManager", "Calling group setDefaultColor via SQS manager");
            sendSQSGroupSetDefaultColor(group, color, brightness);
        } else {
            Log.d("BulbManager", "Calling group setDefaultColor via ble connection");
            // Without an SDK connection, the BWFb variant of the call is used instead.
            if (VelnovexSDK.sharedManager().isSDKConnected()) {
                VelnovexSDK.sharedManager().setDefaultColor(iColor, group.getGroupID());
            } else {
                VelnovexSDK.sharedManager().setDefaultColorBWFb(iColor, group.getGroupID());
            }
        }

        // Keep the group's default state for light groups
        if(!(group.isSmartPlug() || group.isAstroTimer() || group.isMeshtekStreetLight() || group.isAcPwm())) {
            if (!color.isEqualToColor(ILColor.getFullOffColor())) {
                group.setDefaultColor(color);
            }
            if (brightness != 0) {
                group.setDefaultBrightness(brightness);
            }
        }
        if(group.isNew){
        }
    }

    /**
     * Local defaults are updated for every non-gateway group first. Then one network-wide command
     * to 65535 is sent rather than one per group.
     */
    public void setDefaultColorForAllGroups(ILColor color, float brightness) {
        Configuration configuration = ConfigurationManager.sharedInstance().configuration;
        if (configuration == null) {
            return;
        }
        for (Group grp : configuration.nonDeletedGroups()) {
            Log.d("BulbManager", "Groups:" + configuration.nonDeletedGroups().size());
            // Gateway groups keep their stored effect and defaults untouched.
            if(grp.isGateway())
                continue;
            String effectId = SharedPrefManager.sharedManager().getSharedDataString("default_id_GROUP_" + grp.getGroupID());
            if(!TextUtils.isEmpty(effectId)){
                removeEffectDetailsPreference(effectId);
                SharedPrefManager.sharedManager().removeSharedData("default_id_GROUP_" + grp.getGroupID());
            }
            if(!(grp.isSmartPlug() || grp.isAstroTimer() || grp.isMeshtekStreetLight() || grp.isAcPwm())) {
                if (!color.isEqualToColor(ILColor.getFullOffColor())) {
                    grp.setDefaultColor(color);
                }
                if (brightness != 0) {
                    grp.setDefaultBrightness(brightness);
                }
            }
            for(Device device: grp.nonDeletedDevices()){
                effectId = SharedPrefManager.sharedManager().getSharedDataString("default_id_DEVICE_" + device.getDeviceID());
                if(!TextUtils.isEmpty(effectId)){
                    removeEffectDetailsPreference(effectId);
                    SharedPrefManager.sharedManager().removeSharedData("default_id_DEVICE_" + device.getDeviceID());
                }
                // Unlike groups, light devices store the color and brightness unconditionally,
                // including full-off and 0.
                if (!(device.isSmartPlug() || device.isAstronomicalTimer() || device.isMeshtekStreetLight() || device.isAcPwm())) {
                    device.setDefaultColor(color);
                    device.setDefaultBrightness(brightness);
                }

            }
        }

        VelnovexSDK.VelnovexColor iColor = color.getVelnovexColorWithBrightness(brightness);

        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling network via socket connection::" + color.getColorString() + " b:" + brightness);
            sendNetworkDefaultColorViaSocket(color, brightness);
        } else if(SocketManager.sharedManager().isSQSAvailable()){
            Log.d("BulbManager", "Calling network via SQS manager::" + color.getColorString() + " b:" + brightness);
            // The SQS target is the string "65535" in place of a group UID.
            MessageManager.sharedInstance().createMessagePayloadWithID(
                    ConfigurationManager.sharedInstance().configuration.getUID(),
                    MessageManager.ActionType.GROUP_SET_DEFAULT.sVal, Integer.toString(65535),
                    null, color.getColorString(), brightness);
        } else {
            Log.d("BulbManager", "Calling network via ble connection::" + color.getColorString() + " b:" + brightness);
            if (VelnovexSDK.sharedManager().isSDKConnected()) {
                VelnovexSDK.sharedManager().setDefaultColor(iColor, 65535);
            } else {
                VelnovexSDK.sharedManager().setDefaultColorBWFb(iColor, 65535);
            }
        }


    }

    /**
     * Brightness is used only on the BLE path. Socket and SQS send just the effect id and the
     * color string.
     */
    public void setCandleLightEffectAllGroup(ILColor color, int effectId, float brightness) {
        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling setCandleLightEffect via socket connection");
            SocketManager.sharedManager().sendCandleLightDataWithAction("GROUP_SET_CANDLELIGHT_EFFECT", String.valueOf(65535), effectId, color.getColorString());
        } else if(SocketManager.sharedManager().isSQSAvailable()){
            Log.d("BulbManager", "Calling setCandleLightEffect via SQS manager");
            MessageManager.sharedInstance().createCandleLightEffectPayloadWithId("GROUP_SET_CANDLELIGHT_EFFECT",
                    String.valueOf(65535), effectId, color.getColorString(), null);
        } else {
            Log.d("BulbManager", "Calling setCandleLightEffect via ble connection");
            VelnovexSDK.sharedManager().setCandleModeWithColor(color.getVelnovexColorWithBrightness(brightness), 65535);
        }
    }

    /**
     * The format is chosen from all non-deleted devices in the configuration. Without a
     * configuration nothing is sent.
     */
    public void applyStripEffectViaBleForAllGroups(int type, int duration, int speed, int colorChangeMode, int segmentLength,
                                                   List<Integer> indexList, boolean isNewEffectFormat) {
        Configuration configuration = ConfigurationManager.sharedInstance().configuration;
        if (configuration == null) {
            return;
        }
        if(isNewStripEffectFormatSupported(configuration.allNonDeletedDevices())){
            VelnovexSDK.sharedManager().setNewStripDefaultEffect(65535, type, duration, speed,
                    colorChangeMode, segmentLength, indexList, isNewEffectFormat);
        } else {
            // List of RGB colors for ble call
            List<VelnovexSDK.StripRGBColor> rgbColors = SwatchManager.sharedManager().getStripRgbColorListFromIndexes(indexList);
            // The old format takes RGB colors, so indexes are converted and isNewEffectFormat is
            // dropped.
            VelnovexSDK.sharedManager().setStripDefaultEffectWithLength(65535, type, duration, speed,
                    colorChangeMode, segmentLength, rgbColors);
        }

    }

    /**
     * Same as the network-wide version, but the format check covers only this group's non-deleted
     * devices.
     */
    public void applyStripEffectViaBle(Group group, int type, int duration, int speed, int colorChangeMode, int segmentLength,
                                       List<Integer> indexList, boolean isNewEffectFormat) {
        if(isNewStripEffectFormatSupported(group.nonDeletedDevices())){
            VelnovexSDK.sharedManager().setNewStripDefaultEffect(group.getGroupID(), type, duration, speed,
                    colorChangeMode, segmentLength, indexList, isNewEffectFormat);
        } else {
            // List of RGB colors for ble call
            List<VelnovexSDK.StripRGBColor> rgbColors = SwatchManager.sharedManager().getStripRgbColorListFromIndexes(indexList);
            VelnovexSDK.sharedManager().setStripDefaultEffectWithLength(group.getGroupID(), type, duration, speed,
                    colorChangeMode, segmentLength, rgbColors);
        }
    }
}
