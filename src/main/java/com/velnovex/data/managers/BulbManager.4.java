package com.velnovex.data.managers;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import co.velnovex.logger.Log;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.CustomEffectColor;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Effect;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexRSSIDelegate;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.VelnovexSDKDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Sends lighting commands over the first available transport, in a fixed order: the socket
 * connection, then the SQS message route, then direct BLE through VelnovexSDK.
 */
public class BulbManager implements VelnovexSDKDelegate, VelnovexRSSIDelegate {
    /**
     * With the new strip format, the color indexes and the custom-color flag go to the device as
     * they are. With the old format, the indexes are resolved to RGB values first and
     * useCustomColors is not sent.
     */
    public void applyStripEffectViaBle(Device it, int effectId, int effectMode, int speedMs, int startIndex, int segmentLength, List<Integer> colorIndexes, boolean useCustomColors) {
        if(isNewStripEffectFormatSupported(it)){
            VelnovexSDK.sharedManager().setNewStripDefaultEffect(it.getDeviceID(), effectId, effectMode, speedMs, startIndex, segmentLength, colorIndexes, useCustomColors);
        } else {
            List<VelnovexSDK.StripRGBColor> stripColors = SwatchManager.sharedManager().getStripRgbColorListFromIndexes(colorIndexes);
            VelnovexSDK.sharedManager().setStripDefaultEffectWithLength(it.getDeviceID(), effectId, effectMode, speedMs, startIndex, segmentLength, stripColors);
        }
    }

    /**
     * If a gateway is configured and its BSP lacks the new strip color feature, this returns false
     * whatever the devices are. Otherwise one strip above firmware 468 is enough for true. An
     * empty list gives false.
     */
    public boolean isNewStripEffectFormatSupported(List<Device> devices) {
        if(SocketManager.sharedManager().isGatewayConfigured() && !SocketManager.sharedManager().isNewStripColorFeatureSupportedInThisBsp()){
            return false;
        }
        for(Device it: devices){
            if(it.isStrip() && it.getCurrentFirmwareNumber() > 468){
                return true;
            }
        }
        return false;
    }

    /**
     * Single-device form of the check above, with the same gateway rule and firmware threshold.
     */
    public boolean isNewStripEffectFormatSupported(Device device) {
        if(SocketManager.sharedManager().isGatewayConfigured() && !SocketManager.sharedManager().isNewStripColorFeatureSupportedInThisBsp()){
            return false;
        }
        return device.isStrip() && device.getCurrentFirmwareNumber() > 468;
    }

    /**
     * Same shape as the strip-format check, but it uses the BSP custom-color flag and the firmware
     * threshold is inclusive (473 and up).
     */
    public boolean isNewStripEffectWithCustomColorFormatSupported(List<Device> devices) {
        if(SocketManager.sharedManager().isGatewayConfigured() && !SocketManager.sharedManager().isNewStripEffectCustomColorFeatureSupportedInThisBsp()){
            return false;
        }
        for(Device it: devices){
            if(it.isStrip() && it.getCurrentFirmwareNumber() >= 473){
                return true;
            }
        }
        return false;
    }

    public boolean isNewStripEffectWithCustomColorFormatSupported(Device device) {
        if(SocketManager.sharedManager().isGatewayConfigured() && !SocketManager.sharedManager().isNewStripEffectCustomColorFeatureSupportedInThisBsp()){
            return false;
        }
        return device.isStrip() && device.getCurrentFirmwareNumber() >= 473;
    }

    /**
     * On BLE, strip effects send the color indexes as they are. Other effects send the RGB values
     * resolved from those indexes.
     */
    public void checkEffectPreview(int effectId, boolean isStripEffect, int effectMode, double speed, int startIndex, int segmentLength, int repeatCount, List<Integer> colorIndexes) {
        if(SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling checkEffectPreview via socket connection");
            SocketManager.sharedManager().checkEffectPreview(effectId, isStripEffect, effectMode, speed, startIndex, segmentLength, repeatCount, colorIndexes);
        } else if(SocketManager.sharedManager().isSQSAvailable()){
            Log.d("BulbManager", "Calling checkEffectPreview via SQS manager");
            MessageManager.sharedInstance().checkEffectPreview(effectId, isStripEffect, effectMode, speed, startIndex, segmentLength, repeatCount, colorIndexes, null);
        } else {
            Log.d("BulbManager", "Calling checkEffectPreview via ble connection");
            if(isStripEffect){
                VelnovexSDK.sharedManager().checkEffectPreviewForStripEffect(effectId, effectMode, speed, startIndex, segmentLength, repeatCount, colorIndexes);
            } else {
                List<VelnovexSDK.StripRGBColor> newStripColors = SwatchManager.sharedManager().getStripRgbColorListFromIndexes(colorIndexes);
                VelnovexSDK.sharedManager().checkEffectPreview(effectId, effectMode, speed, startIndex, segmentLength, repeatCount, newStripColors);
            }
        }
    }

    public void checkColorPreview(int targetId, ILColor color, float brightness, int saturation) {
        // Computed on every call, but only the BLE branch uses it. Socket and SQS get the raw
        // color and brightness instead.
        VelnovexSDK.VelnovexColor velnovexColor = color.getVelnovexColorWithBrightness(brightness);
        if(SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling checkColorPreview via socket connection");
            SocketManager.sharedManager().checkColorPreview(targetId, color, brightness, saturation);
        } else if(SocketManager.sharedManager().isSQSAvailable()){
            Log.d("BulbManager", "Calling checkColorPreview via SQS manager");
            MessageManager.sharedInstance().checkColorPreview(targetId, color, brightness, saturation, null);
        }else{
            Log.d("BulbManager", "Calling checkColorPreview via ble connection");
            VelnovexSDK.sharedManager().checkColorPreview(targetId, velnovexColor, saturation);
        }
    }

    /**
     * Does nothing unless some non-deleted, non-gateway device supports custom effect colors and
     * at least one custom color exists.
     */
    private void sendCustomColorForEffectsToAllDevices(){
        Configuration configuration = ConfigurationManager.sharedInstance().configuration;
        if(configuration == null){
            return;
        }
        Log.i("BulbManager","sendCustomColorForEffectsToAllDevices");
        ArrayList<Device> deviceList = configuration.allNonDeletedDevicesExceptGateway();

        if (sharedInstance().isNewStripEffectWithCustomColorFormatSupported(deviceList)) {
            List<CustomEffectColor> customEffectColors = ConfigurationManager.sharedInstance().configuration.customEffectColors;
            if(customEffectColors != null && customEffectColors.size() > 0) {
                List<VelnovexSDK.StripRGBColor> customColors = new ArrayList<>();
                // Builds exactly 12 entries, for display orders 52 to 63. An empty slot is padded
                // with black so each color keeps its position.
                for(int i=52; i < (52+12); i++){
                    CustomEffectColor customEffectColor = ConfigurationManager.sharedInstance().configuration.customEffectColorByDisplayOrder(i);
                    if (customEffectColor != null) {
                        customColors.add(new VelnovexSDK.StripRGBColor(customEffectColor.getColor()));
                    } else {
                        customColors.add(new VelnovexSDK.StripRGBColor(0, 0, 0));
                    }
                }
                if(SocketManager.sharedManager().shouldUseBle()) {
                    // BLE sends the colors in two batches: the first 6, then the rest a second later
                    List<VelnovexSDK.StripRGBColor> colorOneList = customColors.subList(0,6);
                    List<VelnovexSDK.StripRGBColor> colorTwoList = customColors.subList(6,customColors.size());
                    Log.i("BulbManager","sendCustomColorForEffectsToAllDevices via ble");
                    addCustomColorForEffectViaBle(65535,0, colorOneList);
                    // addCustomColorForEffectViaBle re-checks shouldUseBle when the delayed call
                    // runs. If the transport changes within that second, the second batch is only
                    // logged.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> addCustomColorForEffectViaBle(65535,1, colorTwoList), 1000);
                } else{
                    addCustomColorForEffectViaGateway(65535, customColors);
                }
            }
        }
    }

    /**
     * Sends only when BLE is the chosen transport. Otherwise nothing is sent and the call is just
     * logged.
     */
    public void addCustomColorForEffectViaBle(int targetId, int colorOrder, List<VelnovexSDK.StripRGBColor> colors){
        if(SocketManager.sharedManager().shouldUseBle()){
            Log.d("BulbManager", "Calling addCustomColorForEffect via ble connection");
            VelnovexSDK.sharedManager().addCustomColorForEffect(targetId, colorOrder, colors);
        } else {
            Log.d("BulbManager", "Calling addCustomColorForEffect via gateway-not added");
        }
    }

    /**
     * If neither socket nor SQS is available, nothing is sent. There is no BLE fallback here.
     */
    public void addCustomColorForEffectViaGateway(int targetId, List<VelnovexSDK.StripRGBColor> colors){
        if(SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling addCustomColorForEffect via socket connection");
            SocketManager.sharedManager().addCustomColorForEffect(targetId, colors);
        } else if (SocketManager.sharedManager().isSQSAvailable()){
            Log.d("BulbManager", "Calling addCustomColorForEffect via SQS manager");
            MessageManager.sharedInstance().createAddCustomColorForEffect(targetId, colors, null);
        } else {
            Log.d("BulbManager", "Calling addCustomColorForEffect via ble connection-not added");
        }
    }

    public void startStripEffectWithColorsForAllGroup(int effectId, int effectMode, int speedMs, int startIndex, int segmentLength, List<Integer> colorIndexes, boolean useCustomColors) {
        // The speed is adjusted before the configuration check, so it applies on every transport.
        speedMs = EffectsManager.getUpdatedSpeedForEffect(effectId, speedMs);
        Configuration configuration = ConfigurationManager.sharedInstance().configuration;
        if(configuration == null){
            return;
        }
        boolean isNewFormatSupported = isNewStripEffectFormatSupported(configuration.allNonDeletedDevices());
        List<Integer> shortenedColorIndexes = colorIndexes;
        // subList returns a view, not a copy. Anything removed through shortenedColorIndexes below
        // is also removed from the caller's colorIndexes.
        if(!isNewFormatSupported && colorIndexes.size() > 4) { //keep only the first 4 colors when the new strip format is not supported
            shortenedColorIndexes = colorIndexes.subList(0, 4);
        }
        // Drops indexes that have no entry in the new custom color list, but only when custom
        // colors are used. The removal needs a list that supports remove, and it changes the
        // caller's list in place.
        if(shortenedColorIndexes != null && shortenedColorIndexes.size() > 0 && useCustomColors){
            ListIterator<Integer> colorIndexListIterator = shortenedColorIndexes.listIterator();
            while(colorIndexListIterator.hasNext()) {
                Integer colorIndex = colorIndexListIterator.next();
                VelnovexSDK.StripRGBColor stripRGBColor = SwatchManager.sharedManager().getStripRgbColorFromNewCustomColorList(colorIndex);
                if(stripRGBColor == null){
                    colorIndexListIterator.remove();
                }
            }
        }
        if(SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling startStaticEffectWithColorsForAllGroup via socket connection");
            SocketManager.sharedManager().sendStripEffectDataWithAction("GROUP_SET_STRIP_EFFECT", String.valueOf(65535), effectId, effectMode, speedMs, startIndex, segmentLength, shortenedColorIndexes, isNewFormatSupported, useCustomColors);
        } else if (SocketManager.sharedManager().isSQSAvailable()){
            Log.d("BulbManager", "Calling startStaticEffectWithColorsForAllGroup via SQS manager");
            MessageManager.sharedInstance().createStripEffectPayloadWithId("GROUP_SET_STRIP_EFFECT", String.valueOf(65535), effectId, effectMode, speedMs, startIndex, segmentLength, shortenedColorIndexes, isNewFormatSupported, useCustomColors, null);
        } else {
            Log.d("BulbManager", "Calling startStaticEffectWithColorsForAllGroup via ble connection");
            // The BLE path receives useCustomColors and picks the new or old format for each group
            // itself.
            applyStripEffectViaBleForAllGroups(effectId, effectMode, speedMs, startIndex, segmentLength, shortenedColorIndexes, useCustomColors);
        }
    }

    /**
     * effectMode, startIndex and segmentLength are only sent on the BLE path. Socket and SQS carry
     * just the effect id, speed and colors.
     */
    public void startSpecialEffectWithColorsForAllGroup(int effectId, int effectMode, int speedMs, int startIndex, int segmentLength, List<VelnovexSDK.StripRGBColor> colors) {
        Configuration configuration = ConfigurationManager.sharedInstance().configuration;
        if(configuration == null){
            return;
        }
        if(SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling startStaticEffectWithColorsForAllGroup via socket connection");
            SocketManager.sharedManager().sendSpecialEffectDataWithAction("GROUP_SET_SPECIAL_EFFECT", String.valueOf(65535), effectId, speedMs, colors);
        } else if (SocketManager.sharedManager().isSQSAvailable()){
            Log.d("BulbManager", "Calling startStaticEffectWithColorsForAllGroup via SQS manager");
            MessageManager.sharedInstance().createSpecialEffectPayloadWithId("GROUP_SET_SPECIAL_EFFECT", String.valueOf(65535), effectId, speedMs, colors,null);
        } else {
            Log.d("BulbManager", "Calling startStaticEffectWithColorsForAllGroup via ble connection");
            VelnovexSDK.sharedManager().sendAPIRequestBroadCastModeThroughBulb(VelnovexPacking.setSpecialEffects(effectId, effectMode, speedMs, startIndex, segmentLength, colors), 65535);
        }
    }

    public void startEffectForAllGroup(Effect effect){
        Configuration configuration = ConfigurationManager.sharedInstance().configuration;
        if(configuration == null){
            return;
        }

        // The index is resolved before the candle-light check, because that branch needs it too.
        int effectIndex = ServerEffectManager.sharedInstance().getIndexForEffect(effect);
        // A candle-light effect is sent as the candlelight color at full brightness (1.0) instead
        // of as a pattern start.
        if(effect.isBulbCandleLightEffect()) {
            setCandleLightEffectAllGroup(ILColor.candlelightColor(), effectIndex, 1.0f);
            return;
        }

        if(SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling startPattern via socket connection");
            SocketManager.sharedManager().sendBulbEffectDataWithAction("GROUP_SET_BULB_EFFECT",String.valueOf(65535), effectIndex);
        }
        else if(SocketManager.sharedManager().isSQSAvailable()){
            Log.d("BulbManager", "Calling startPattern via SQS manager");
            MessageManager.sharedInstance().createBulbEffectPayloadWithId("GROUP_SET_BULB_EFFECT", String.valueOf(65535), effectIndex,null);
        }
        else{
            Log.d("BulbManager", "Calling startPattern via ble connection");
            VelnovexSDK.sharedManager().startColorPattern(effectIndex, 65535);
        }
    }

    /**
     * Removes each saved detail only if a usable value was read. A speed or segment length stored
     * as 0 or less stays in place.
     */
    private void removeEffectDetailsPreference(String effectId){
        int speedMs = SharedPrefManager.sharedManager().getSharedDataInt("default_strip_effect_speedms_"+effectId);
        int segmentLength = SharedPrefManager.sharedManager().getSharedDataInt("default_strip_effect_segment_length_"+effectId);
        String colorIndexes = SharedPrefManager.sharedManager().getSharedDataString("default_strip_effect_colors_"+effectId);
        if(speedMs > 0){
            SharedPrefManager.sharedManager().removeSharedData("default_strip_effect_speedms_"+effectId);
        }
        if(segmentLength > 0){
            SharedPrefManager.sharedManager().removeSharedData("default_strip_effect_segment_length_"+effectId);
        }
        if(colorIndexes != null){
            SharedPrefManager.sharedManager().removeSharedData("default_strip_effect_colors_"+effectId);
        }
    }

    private void sendSQSBulbSetDefaultColor(Device device, ILColor color, float brightness) {
        MessageManager.sharedInstance().createMessagePayloadWithID(
                ConfigurationManager.sharedInstance().configuration.getUID(),
                MessageManager.ActionType.DEVICE_SET_DEFAULT.sVal,
                device.getUID(), null, color.getColorString(), brightness
        );
    }

    /**
     * Virtual devices are skipped entirely. Nothing is sent for them.
     */
    public void setStreetLightBrightness(float brightness, Device device) {

        if(!device.getIsVirtual()) {
            ILColor color = ILColor.getOffColor();

            if (SocketManager.sharedManager().isSocketConnected()) {
                Log.d("BulbManager", "Calling setStreetLightBrightness via socket connection");
                if (SocketManager.sharedManager().isStreetLightCommandSupportedInThisBsp()) {
                    // The brightness is scaled to 0–255 and truncated. For example, 0.5 gives 127,
                    // since 127.5 is cut down.
                    SocketManager.sharedManager().setStreetLightBrightness(device.getDeviceID(), (int)(255f * brightness));
                } else {
                    SocketManager.sharedManager().sendMessage(
                        VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                            VelnovexPacking.setDefaultColor(color.getVelnovexColorWithBrightness(brightness)), device.getDeviceID()
                        )
                    );
                }
            } else if (SocketManager.sharedManager().isSQSAvailable()) {
                Log.d("BulbManager", "Calling setStreetLightBrightness via SQS manager");
                if (SocketManager.sharedManager().isStreetLightCommandSupportedInThisBsp()) {
                    MessageManager.sharedInstance().createSetStreetLightBrightness(device.getDeviceID(), (int)(255f * brightness), null);
                } else {
                    sendSQSBulbSetDefaultColor(device, color, brightness);
                }
            } else if (isAtleastOneDeviceConnected()) {
                Log.d("BulbManager", "Calling setStreetLightBrightness via ble connection");
                VelnovexSDK.sharedManager().setDefaultColor(
                    color.getVelnovexColorWithBrightness(brightness), device.getDeviceID()
                );
            } else {
                VelnovexSDK.sharedManager().setDefaultColorBWFb(
                    color.getVelnovexColorWithBrightness(brightness), device.getDeviceID());
                Log.d("BulbManager", "Calling setStreetLightBrightness via ble connection bwfb");
            }
        }
    }

    /**
     * Group form of the street-light brightness call, with the same transport order and fallbacks
     * as the device form.
     */
    public void setStreetLightBrightness(float brightness, Group group) {

        ILColor color = ILColor.getOffColor();

        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling setStreetLightBrightness via socket connection");
            if (SocketManager.sharedManager().isStreetLightCommandSupportedInThisBsp()) {
                SocketManager.sharedManager().setStreetLightBrightness(group.getGroupID(), (int)(255f * brightness));
            } else {
                SocketManager.sharedManager().sendMessage(
                    VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                        VelnovexPacking.setDefaultColor(color.getVelnovexColorWithBrightness(brightness)), group.getGroupID()
                    )
                );
            }
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.d("BulbManager", "Calling setStreetLightBrightness via SQS manager");
            if (SocketManager.sharedManager().isStreetLightCommandSupportedInThisBsp()) {
                MessageManager.sharedInstance().createSetStreetLightBrightness(group.getGroupID(), (int)(255f * brightness),null);
            } else {
                sendSQSGroupSetDefaultColor(group, color, brightness);
            }
        } else if (isAtleastOneDeviceConnected()) {
            Log.d("BulbManager", "Calling setStreetLightBrightness via ble connection");
            VelnovexSDK.sharedManager().setDefaultColor(color.getVelnovexColorWithBrightness(brightness), group.getGroupID());
        } else {
            VelnovexSDK.sharedManager().setDefaultColorBWFb(color.getVelnovexColorWithBrightness(brightness), group.getGroupID());
            Log.d("BulbManager", "Calling setStreetLightBrightness via ble connection bwfb");
        }
    }

    /**
     * All-group form of the street-light brightness call. It sends to target 65535 on every
     * transport.
     */
    public void setStreetLightBrightnessAll(float brightness) {
        ILColor color = ILColor.getOffColor();

        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling setStreetLightBrightness via socket connection");
            if (SocketManager.sharedManager().isStreetLightCommandSupportedInThisBsp()) {
                SocketManager.sharedManager().setStreetLightBrightness(65535, (int)(255f * brightness));
            } else {
                SocketManager.sharedManager().sendMessage(
                    VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                        VelnovexPacking.setDefaultColor(color.getVelnovexColorWithBrightness(brightness)), 65535
                    )
                );
            }
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.d("BulbManager", "Calling setStreetLightBrightness via SQS manager");
            if (SocketManager.sharedManager().isStreetLightCommandSupportedInThisBsp()) {
                MessageManager.sharedInstance().createSetStreetLightBrightness(65535, (int)(255f * brightness),null);
            } else {
                MessageManager.sharedInstance().createMessagePayloadWithID(
                    ConfigurationManager.sharedInstance().configuration.getUID(),
                    MessageManager.ActionType.GROUP_SET_DEFAULT.sVal,
                    Integer.toString(65535), null, color.getColorString(), brightness
                );
            }
        } else if (isAtleastOneDeviceConnected()) {
            Log.d("BulbManager", "Calling setStreetLightBrightness via ble connection");
            VelnovexSDK.sharedManager().setDefaultColor(color.getVelnovexColorWithBrightness(brightness), 65535);
        } else {
            VelnovexSDK.sharedManager().setDefaultColorBWFb(color.getVelnovexColorWithBrightness(brightness), 65535);
            Log.d("BulbManager", "Calling setStreetLightBrightness via ble connection bwfb");
        }
    }

    public void setDefaultColor(ILColor defaultILColor, float defaultBrightness, Device device) {
        Log.i("BulbManager","Setting default color for group: "+device.getName());
        // Setting a default color replaces any default effect saved for this device. The effect id
        // key and its detail keys are cleared first.
        String effectId = SharedPrefManager.sharedManager().getSharedDataString("default_id_DEVICE_" + device.getDeviceID());
        if(!TextUtils.isEmpty(effectId)){
            removeEffectDetailsPreference(effectId);
            SharedPrefManager.sharedManager().removeSharedData("default_id_DEVICE_" + device.getDeviceID());
        }
        VelnovexSDK.VelnovexColor velnovexColor = defaultILColor.getVelnovexColorWithBrightness(defaultBrightness);
        // Virtual devices get no command, but the model below is still updated.
        if(!device.getIsVirtual()) {
            if (SocketManager.sharedManager().isSocketConnected()) {
                Log.d("BulbManager", "Calling setDefaultColor via socket connection");
                sendDeviceDefaultColorViaSocket(device, defaultILColor, defaultBrightness);
            } else if (SocketManager.sharedManager().isSQSAvailable()) {
                Log.d("BulbManager", "Calling setDefaultColor via SQS manager");
                sendSQSBulbSetDefaultColor(device, defaultILColor, defaultBrightness);
            } else {
                Log.d("BulbManager", "Calling setDefaultColor via ble connection");
                VelnovexSDK.sharedManager().setDefaultColor(velnovexColor, device.getDeviceID());
            }
        }

        // A full-off color does not overwrite the stored default color, so the previous color is
        // kept.
        if(!defaultILColor.isEqualToColor(ILColor.getFullOffColor())) {
            device.setDefaultColor(defaultILColor);
        }
        // A brightness of 0 does not overwrite the stored default brightness.
        if(defaultBrightness != 0) {
            device.setDefaultBrightness(defaultBrightness);
        }
        // The device is marked on even for a full-off color or zero brightness.
        device.setIsOff(false);
        if(device.isNew){}
    }
}
