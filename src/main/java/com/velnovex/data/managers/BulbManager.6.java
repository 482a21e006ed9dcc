package com.velnovex.data.managers;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import co.velnovex.logger.Log;

import com.velnovex.data.models.ColorPattern;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.models.ResetResponse;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.data.utils.CompletionCallback;
import com.velnovex.data.utils.PackedCommandQueue;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexRSSIDelegate;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.VelnovexSDKDelegate;
import com.velnovex.sdk.callbacks.IsSuccessCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/*
*
* Include file for providing interface to GUI to access services provided by velnoVex SDK
* velnoVex manager is implemented as Singleton pattern.
*
* BulbManager provides services to GUI applications to manage user provisioned lights
* BulbManager handles all operations affecting individual lights including getting status,
* setting colors, effects and other customizations.
*/

public class BulbManager implements VelnovexSDKDelegate, VelnovexRSSIDelegate {

    /**
     * Used to deliver reset results to the caller on the main thread.
     */
    private Handler mainThread = new Handler(Looper.getMainLooper());
    /**
     * Holds the last reset result. Every reset method overwrites it, so it reflects only the most
     * recent call.
     */
    private ResetResponse rr;

    /*
     * @brief blinks the selected light with its identification color, reporting progress on each tick
     * @param device : current light.
     * @param callback : receives the progress count on each tick.
     * @return : void.
     */
    public void blinkBulbWithProgress(Device device, ServiceAgentCallback callback) {
        Runnable blinkRunnable = new Runnable() {
            @Override
            public void run() {
                ILColor idColor = null;
                if (ConfigurationManager.sharedInstance().configuration != null) {
                    // The color of the group the light belongs to comes first. The light's own
                    // default color is only used when there is no configuration, no group, or the
                    // group has no default.
                    Group group = ConfigurationManager.sharedInstance().configuration.groupByDeviceID(device.getDeviceID());

                    if (group != null) {
                        idColor = group.getDefaultColor();
                    }
                }
                if(idColor == null) {
                    idColor = device.getDefaultColor();
                }
                // Device-type colors take priority over any group or device default color.
                if(device.isAstronomicalTimer()) {
                    idColor = ILColor.getAstroOnColor();
                }
                else if(device.isSmartPlug()) {
                    idColor = ILColor.getSmartPlugOnColor();
                } else if (device.isMeshtekStreetLight()) {
                    idColor = ILColor.getStreetLightOnColor();
                } else if(device.isAcPwm()) {
                    idColor = ILColor.getAcPwmOnColor();
                }
                Log.i("BulbManager", "-->blinking" + idColor.getColorString());
                blinkBulb(device, idColor, 5);
            }
        };

        // Runs for 5 seconds with a tick about every second. Each tick re-sends the blink.
        // CountDownTimer delivers ticks through a Handler, so this must be called from a thread
        // with a Looper.
        new CountDownTimer(5000,1000) {
            int count = 0;
            @Override
            public void onTick(long l) {
                // Progress grows by 5 on every tick, so the third tick reports 15.
                count += 5;
                blinkRunnable.run();
                Log.i("BulbManager", "-->blinking" + count);
                callback.onSuccess(count);
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    /**
     * @brief starts pre set effect on the selected light.
     * @param effectToApply : effect to apply.
     * @param groupName : not used.
     * @param device : reference to light object.
     * @return : void.
     */
    public void startEffect(int effectToApply, String groupName, Device device) {
        // Transport priority is socket, then SQS, then direct BLE by MAC address.
        if(!device.getIsVirtual()) {
            if (SocketManager.sharedManager().isSocketConnected()) {

                Log.d("BulbManager", "Calling startPattern via socket connection");

                SocketManager.sharedManager().sendDeviceBulbEffectDataWithAction(device, effectToApply);
            } else if (SocketManager.sharedManager().isSQSAvailable()) {

                Log.d("BulbManager", "Calling startPattern via SQS manager");

                MessageManager.sharedInstance().createDeviceBulbEffectPayloadWithId(device, effectToApply, null);

            } else {
                Log.d("BulbManager", "Calling startPattern via ble connection");

                VelnovexSDK.sharedManager().startColorPattern(device.getMacAddress(), effectToApply);
            }
        }

        // Runs for virtual lights too, so the local on/off state changes even though no command is
        // sent.
        device.setIsOff(false);
    }

    /**
     * @brief starts static effect with selected color on the selected group.
     * @param effectToApply : effect to apply.
     * @param group : reference to group object.
     * @param transition : transition index.
     * @param speed : speed index.
     * @param interval : interval
     * @param dimValue : dimming value.
     * @param colors : group of colors to apply.
     * @param isOff : select to apply off after pre set effect.
     * @return void
     */
    public void startStripEffectwithColors(int effectToApply,Group group, int transition, int speed, int interval, int dimValue, List<Integer> colors, boolean isOff){

        // Speed is adjusted for the effect before any transport sees it, so socket, SQS and BLE
        // all receive the same value.
        speed = EffectsManager.getUpdatedSpeedForEffect(effectToApply, speed);

        // Lights that don't support the new strip format receive at most the first 4 colors. For
        // example, a 6-color list becomes elements 0 to 3.
        if (!isNewStripEffectFormatSupported(group.nonDeletedDevices()) && colors.size() > 4) {
            colors = colors.subList(0, 4);
        }

        if (colors != null && colors.size() > 0 && isOff) {
            // iter.remove() changes the list that was passed in. When the list was truncated
            // above, removal goes through the subList view into the caller's list. The caller's
            // list must therefore be modifiable.
            for (ListIterator<Integer> iter = colors.listIterator(); iter.hasNext(); ) {
                Integer color = iter.next();

                // With isOff set, any color that has no entry in the new custom color list is
                // dropped before sending.
                if (SwatchManager.sharedManager().getStripRgbColorFromNewCustomColorList(color) == null) {
                    iter.remove();
                }
            }
        }

        if (SocketManager.sharedManager().isSocketConnected()) {

            Log.d("BulbManager", "Calling startEffect via socket connection");

            SocketManager.sharedManager().sendGroupStripEffectDataWithAction(group, effectToApply, transition, speed, interval, dimValue, colors, isOff);
        } else if (SocketManager.sharedManager().isSQSAvailable()) {

            Log.d("BulbManager", "Calling startEffect via SQS manager");

            MessageManager.sharedInstance().createStripEffectPayloadForGroupWithId(group, effectToApply, transition, speed, interval, dimValue, colors, isOff, null);

        } else {
            Log.d("BulbManager", "Calling startEffect via ble connection");

            applyStripEffectViaBle(group, effectToApply, transition, speed, interval, dimValue, colors, isOff);
        }
    }

    /**
     * @brief starts static effect with selected color on the selected light.
     * @param effectToApply : effect to apply.
     * @param device : reference to light object.
     * @param transition : transition index.
     * @param speed : speed index.
     * @param interval : interval
     * @param dimValue : dimming value.
     * @param colors : group of colors to apply.
     * @param isOff : select to apply off after pre set effect.
     * @return void
     */
    public void startStripEffectwithColors(int effectToApply,Device device, int transition, int speed, int interval, int dimValue, List<Integer> colors, boolean isOff){
        speed = EffectsManager.getUpdatedSpeedForEffect(effectToApply, speed);

        if (!isNewStripEffectFormatSupported(device) && colors.size() > 4) {
            colors = colors.subList(0, 4);
        }

        if (colors != null && colors.size() > 0 && isOff) {
            // Same filtering as the group overload, with the same rule that the list must be
            // modifiable.
            for (ListIterator<Integer> iter = colors.listIterator(); iter.hasNext(); ) {
                Integer color = iter.next();

                if (SwatchManager.sharedManager().getStripRgbColorFromNewCustomColorList(color) == null) {
                    iter.remove();
                }
            }
        }

        if(!device.getIsVirtual()) {
            if (SocketManager.sharedManager().isSocketConnected()) {

                Log.d("BulbManager", "Calling startStaticEffectWithColors via socket connection");

                SocketManager.sharedManager().sendDeviceStripEffectDataWithAction(device, effectToApply, transition, speed, interval, dimValue, colors, isOff);
            } else if (SocketManager.sharedManager().isSQSAvailable()) {

                Log.d("BulbManager", "Calling startStaticEffectWithColors via SQS manager");

                MessageManager.sharedInstance().createStripEffectPayloadForDeviceWithId(device, effectToApply, transition, speed, interval, dimValue, colors, isOff, null);

            } else {
                Log.d("BulbManager", "Calling startStaticEffectWithColors via ble connection");

                applyStripEffectViaBle(device, effectToApply, transition, speed, interval, dimValue, colors, isOff);
            }
        }

        // Runs after any send, and for virtual lights as well.
        device.setIsOff(false);
    }

    /**
     * @breif Start special effects with colors on selected group
     * @param effectToApply : effect to pack (normal, sequential,random.pulse).
     * @param group : selected group.
     * @param transition : transition index
     * @param interval : interval.
     * @param dimValue : dimming value.
     * @param speed : speed index.
     * @param effectColorData : new strip rgb color list with position
     */
    public void startSpecialEffectWithColors(int effectToApply, Group group, int dimValue, int speed, int transition, int interval, List<VelnovexSDK.StripRGBColor> effectColorData){

        if(SocketManager.sharedManager().isSocketConnected()){

            Log.d("BulbManager", "Calling startSpecial effect via socket connection");

            SocketManager.sharedManager().sendGroupSpecialEffectDataWithAction(group, effectToApply, speed, effectColorData);
        }else if(SocketManager.sharedManager().isSQSAvailable()){

            Log.d("BulbManager", "Calling startSpecial effect via SQS manager");

            MessageManager.sharedInstance().createSpecialEffectPayloadForGroupWithId(group, effectToApply, speed, effectColorData, null);

        }else{
            Log.d("BulbManager", "Calling startSpecial effect via ble connection");

            // Only the BLE path sends dimValue, transition and interval. Socket and SQS carry just
            // the effect, speed and colors.
            VelnovexSDK.sharedManager().sendAPIRequestBroadCastModeThroughBulb(VelnovexPacking.setSpecialEffects(effectToApply,dimValue,speed,transition,interval,effectColorData),group.getGroupID());
        }
    }

    /**
     * @breif start special effects with colors.
     * @param effectToApply : effect to pack (normal, sequential,random.pulse).
     * @param device : reference to light object.
     * @param transition : transition index
     * @param interval : interval
     * @param dimValue : dimming value.
     * @param speed : speed index.
     * @param effectColorData : new strip rgb color list with position
     * */
    public void startSpecialEffectWithColors(int effectToApply, Device device, int dimValue, int speed, int transition, int interval, List<VelnovexSDK.StripRGBColor> effectColorData){

        // Virtual lights skip every transport, but they are still marked on.
        if(!device.getIsVirtual()) {
            if (SocketManager.sharedManager().isSocketConnected()) {

                Log.d("BulbManager", "Calling startSpecial effect via socket connection");

                SocketManager.sharedManager().sendDeviceSpecialEffectDataWithAction(device, effectToApply, speed, effectColorData);
            } else if (SocketManager.sharedManager().isSQSAvailable()) {

                Log.d("BulbManager", "Calling startSpecial effect via SQS manager");

                MessageManager.sharedInstance().createSpecialEffectPayloadForDeviceWithId(device, effectToApply, speed, effectColorData, null);

            } else {
                Log.d("BulbManager", "Calling startSpecial effect via ble connection");

                // Broadcast through a connected light and addressed by device ID, so the target
                // does not need its own connection.
                VelnovexSDK.sharedManager().sendAPIRequestBroadCastModeThroughBulb(VelnovexPacking.setSpecialEffects(effectToApply, dimValue, speed, transition, interval, effectColorData), device.getDeviceID());
            }
        }

        device.setIsOff(false);
    }

    public void setPattern(ColorPattern pattern, int index, boolean pagination, int speed, int fadeLevel, Device bulb, ServiceAgentCallback callback) {

        ArrayList<byte[]> deviceList = new ArrayList<>();
        deviceList.add(bulb.getMacAddress());

        // Pending SDK commands are dropped first, so the pattern upload is not queued behind
        // earlier requests.
        VelnovexSDK.sharedManager().clearPendingAPIBuffer();

        PackedCommandQueue queue = new PackedCommandQueue("", "", PackedCommandQueue.PackedCommandQueueErrorType.ErrorTypeContinue);
        // The pattern index serves both as the slot passed to setColorPattern and as the command
        // id in the queue. ErrorTypeContinue keeps the queue running after a failed command.
        queue.addCommand(deviceList, VelnovexPacking.setColorPattern(index,speed,fadeLevel,pattern.colorSchemeArray(),pagination), index);

        queue.start(new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, Object error) {
                // This runs whether or not the upload succeeded, because success is not checked.
                ArrayList<Integer> idList = new ArrayList<>();
                ArrayList<byte[]> byteList = new ArrayList<>();
                idList.add(bulb.getDeviceID());
                // setMultiPackedGroupCmd takes payloads without the common API header, so the
                // header is stripped from the start-pattern packet first.
                byteList.add(VelnovexPacking.removeAPICommonHeader(VelnovexPacking.startColorPattern(index)));

                sharedInstance().setMultiPackedGroupCmd(idList, byteList);
            }
        });
    }

    /**
     * Sends one packed command per device in a single SDK call. The two lists are index-aligned,
     * so deviceIdList.get(i) receives queueList.get(i), and both must have the same length. Empty
     * input does nothing.
     */
    public void setMultiPackedGroupCmd(final ArrayList<Integer> deviceIdList, final ArrayList<byte[]> queueList) {
        if (deviceIdList.size() < 1 || queueList.size() < 1) return;

        // If the SDK rejects the batch while still connected, the lists are halved and each half
        // is retried the same way, recursively. For example, 5 entries split into 2 and 3, and the
        // 3 split into 1 and 2.
        if (!VelnovexSDK.sharedManager().setMultiPackedGroupCmd(deviceIdList, queueList)) {
            if (!VelnovexSDK.sharedManager().isSDKConnected()) {
                Log.e("BulbManager","IlumuSDK is not connected!");
                return;
            }

            // Split list in parts
            int pms = 2; // Parts
            // Integer division puts the odd entry in the second half. The same cut point is used
            // on both lists so ids stay paired with their commands.
            int pmsLength = deviceIdList.size() / pms;

            List<List<Integer>> splitDl = new ArrayList<>();
            List<List<byte[]>> splitQl = new ArrayList<>();

            splitDl.add(deviceIdList.subList(0, pmsLength));
            splitDl.add(deviceIdList.subList(pmsLength, deviceIdList.size()));

            splitQl.add(queueList.subList(0, pmsLength));
            splitQl.add(queueList.subList(pmsLength,queueList.size()));

            for (int i = 0; i < splitDl.size(); i++) {
                // The halves are copied into new lists because subList returns views tied to the
                // parent lists.
                setMultiPackedGroupCmd(new ArrayList<Integer>(splitDl.get(i)),new ArrayList<byte[]>(splitQl.get(i)));
            }
        }
    }
    /**
     * @brief          starts saved pattern on selected light.
     * @param patternID: selected pattern ID.
     * @param device :reference to light object.
     * @return void
     */
    public void startPattern(int patternID, Device device) {

        if(SocketManager.sharedManager().isSocketConnected()){

            Log.d("BulbManager", "Calling startPattern via socket connection");

            SocketManager.sharedManager().sendMessage(VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.startColorPattern(patternID),device.getDeviceID()));
        }else if(SocketManager.sharedManager().isSQSAvailable()){

            Log.d("BulbManager", "Calling startPattern via SQS manager");

            // The SQS message is keyed by the configuration UID and the light UID, with the
            // pattern ID sent as text and the light's current brightness.
            MessageManager.sharedInstance().createMessagePayloadWithID(ConfigurationManager.sharedInstance().configuration.getUID(), MessageManager.ActionType.DEVICE_PRESET.sVal, device.getUID(), Integer.toString(patternID), null, device.getBrightness());

        }else{
            Log.d("BulbManager", "Calling startPattern via ble connection");

            // Uses the connected SDK path when one exists, and the Bwfb variant otherwise. Both
            // address the light by device ID, not by MAC.
            if(VelnovexSDK.sharedManager().isSDKConnected()){

                VelnovexSDK.sharedManager().startColorPattern(patternID, device.getDeviceID());
            }else{

                VelnovexSDK.sharedManager().startColorPatternBWFb(patternID, device.getDeviceID());
            }
        }
    }

    /**
     * @brief enabling candle light mode on group.
     * @param on: candle mode on/off inactive colors are applied.
     * @param group : group on which candle mode should applied.
     * @param inActiveColor : un selected lights color.
     * @param brightness :  brightness value between 1-100%
     * @return void
     */
    public void setCandleLightEffect(boolean on, Group group, ILColor inActiveColor, int season, float brightness){

        if(on) {
            //  candle mode with color
            if (SocketManager.sharedManager().isSocketConnected()) {

                Log.d("BulbManager", "Calling setCandleLightEffect via socket connection");

                SocketManager.sharedManager().sendGroupCandleLightDataWithAction(group, season, inActiveColor);
            } else if (SocketManager.sharedManager().isSQSAvailable()) {

                Log.d("BulbManager", "Calling setCandleLightEffect via SQS manager");

                MessageManager.sharedInstance().createCandleLightEffectPayloadGroupWithId(group, season, inActiveColor, null);

            } else {
                //  send candle mode with color..
                Log.d("BulbManager", "Calling setCandleLightEffect via ble connection");

                // Only the BLE path uses brightness. Socket and SQS send the season instead, and
                // BLE does not send the season.
                VelnovexSDK.sharedManager().setCandleModeWithColor(inActiveColor.getVelnovexColorWithBrightness(brightness),group.getGroupID());
            }
        }else{
            //  send color to group..
            setColor(group.getColor(), group.getBrightness(),group);
        }
    }

    /**
     * @brief enabling candle light mode on light.
     * @param on: candle mode on/off inactive colors are applied.
     * @param device : light on which candle mode should applied.
     * @param inActiveColor : un selected lights color.
     * @param brightness :  brightness value between 1-100%
     * @return void
     */
    public void setCandleLightEffect(boolean on, Device device, ILColor inActiveColor, int season, float brightness){

        if(on) {
            //  candle mode with color
            if (SocketManager.sharedManager().isSocketConnected()) {

                Log.d("BulbManager", "Calling setCandleLightEffect via socket connection");

                SocketManager.sharedManager().sendDeviceCandleLightDataWithAction(device, season, inActiveColor);
            } else if (SocketManager.sharedManager().isSQSAvailable()) {

                Log.d("BulbManager", "Calling setCandleLightEffect via SQS manager");

                MessageManager.sharedInstance().createCandleLightEffectPayloadDeviceWithId(device, season, inActiveColor, null);

            } else {
                //  send candle mode with color..
                Log.d("BulbManager", "Calling setCandleLightEffect via ble connection");

                // The per-light BLE call is addressed by MAC address, while the group call is
                // addressed by group ID.
                VelnovexSDK.sharedManager().setCandleModeWithColor(device.getMacAddress(), inActiveColor.getVelnovexColorWithBrightness(brightness));
            }
        }else{
            //  send color to light..
            setColor(device.getColor(), device.getBrightness(),device);
        }
    }

    /*
     * Invoked by GUI layer to reset selected light. Light identifier is passed as first argument
     * and completion callback is second argument which is invoked on completion.
     */
    public void resetBulb(final Device bulb, final ServiceAgentCallback serviceAgentCallback) {

        IsSuccessCallBack resetCB = new IsSuccessCallBack() {
            @Override
            public void run(boolean isSuccess) {

                if (isSuccess) {
                    // There is no data available to provide to the caller.
                    rr = new ResetResponse(null, false);
                    serviceAgentCallback.onSuccess(rr);
                    // The light is disconnected only after the caller has been told of success.
                    disconnectBulb(bulb);
                } else {
                    serviceAgentCallback.onFailure(new Exception("Bulb reset failed!"));
                }
            }
        };

        if (!bulb.getIsVirtual()) {
            if (SocketManager.sharedManager().isSocketConnected()) {

                Log.d("BulbManager", "Calling resetBulb via socket connection");

                SocketManager.sharedManager().sendMessage(VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.manufacturerReset(), bulb.getDeviceID()));

                // Over socket or SQS, success is reported as soon as the reset is sent. The light
                // itself never confirms it.
                resetCB.run(true);
            } else if (SocketManager.sharedManager().isSQSAvailable()) {

                Log.d("BulbManager", "Calling resetBulb via SQS manager");

                MessageManager.sharedInstance().createRawMessagePayloadWithId(ConfigurationManager.sharedInstance().configuration.getUID(), VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.manufacturerReset(), bulb.getDeviceID()), null);

                resetCB.run(true);

            } else {

                Log.d("BulbManager", "Calling resetBulb via ble connection");

                // A directly connected light is reset through the SDK call that reports the real
                // result. Otherwise the reset is sent twice, one second apart, and success is
                // assumed after the second send.
                if (isDeviceConnected(bulb.getMacAddress())) {
                    VelnovexSDK.sharedManager().manufacturerReset(bulb.getMacAddress(), resetCB);
                } else {
                    sendManufacturerResetBulbViaBle(bulb);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        sendManufacturerResetBulbViaBle(bulb);
                        resetCB.run(true);
                    }, 1000);
                }
            }
        }else {
            // Virtual lights send nothing and leave serviceAgentCallback uncalled. Only rr is
            // updated.
            rr = new ResetResponse(null, true);
        }
    }

    public void resetBulb(final byte[] macaddress, final ServiceAgentCallback serviceAgentCallback) {
        IsSuccessCallBack resetCB = new IsSuccessCallBack() {
            @Override
            public void run(boolean isSuccess) {
                if (isSuccess) {
                    // There is no data available to provide to the caller.
                    rr = new ResetResponse(null, false);
                    serviceAgentCallback.onSuccess(rr);
                    // Disconnects by MAC address, because there is no Device object here.
                    disconnectDevice(macaddress);
                } else {
                    serviceAgentCallback.onFailure(new Exception("Bulb reset failed!"));
                }
            }
        };

        VelnovexSDK.sharedManager().manufacturerReset(macaddress, resetCB);
    }

    public void resetGroup(Group group, ServiceAgentCallback serviceAgentCallback){
        // The same ResetResponse is given to every success callback of this call.
        rr = new ResetResponse(null, true);
        if(group.nonDeletedDevices().size() < 1){
            serviceAgentCallback.onSuccess(rr);
        }
        if (SocketManager.sharedManager().isSocketConnected()) {

            Log.d("BulbManager", "-->> Calling resetBulb via socket connection");

            SocketManager.sharedManager().sendMessage(VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.manufacturerReset(), group.getGroupID()));

            serviceAgentCallback.onSuccess(rr);
        } else if (SocketManager.sharedManager().isSQSAvailable()) {

            Log.d("BulbManager", "-->>  Calling resetBulb via SQS manager");

            MessageManager.sharedInstance().createRawMessagePayloadWithId(ConfigurationManager.sharedInstance().configuration.getUID(), VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.manufacturerReset(), group.getGroupID()), null);

            serviceAgentCallback.onSuccess(rr);
        } else {

            Log.d("BulbManager", "-->>  Calling resetBulb via ble connection");
            // The group is reset by group ID. It is sent twice, one second apart, and success is
            // reported after the second send.
            sendManufacturerResetGroupViaBle(group);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                sendManufacturerResetGroupViaBle(group);
                serviceAgentCallback.onSuccess(rr);
            }, 1000);

        }
    }

    public void resetDevice(Device bulb, ServiceAgentCallback serviceAgentCallback){

        IsSuccessCallBack resetCB = new IsSuccessCallBack() {
            @Override
            public void run(boolean isSuccess) {

                // The SDK result is posted to the main thread, so onSuccess, onFailure and the
                // disconnect run there whichever thread reported the result.
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isSuccess) {
                            // There is no data available to provide to the caller.
                            Log.d("BulbManager", "-->> Calling resetBulb success");
                            rr = new ResetResponse(null, true);
                            serviceAgentCallback.onSuccess(rr);
                            disconnectDevice(bulb.getMacAddress());

                        } else {
                            serviceAgentCallback.onFailure(new Exception("-->> Bulb reset failed!"));
                        }
                    }
                });
            }
        };

        if(SocketManager.sharedManager().isSocketConnected()){

            Log.d("BulbManager", "-->> Calling resetBulb via socket connection");

            SocketManager.sharedManager().sendMessage(VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.manufacturerReset(), bulb.getDeviceID()));



            resetCB.run(true);
        }else if(SocketManager.sharedManager().isSQSAvailable()){

            Log.d("BulbManager", "-->>  Calling resetBulb via SQS manager");

            MessageManager.sharedInstance().createRawMessagePayloadWithId(ConfigurationManager.sharedInstance().configuration.getUID(), VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.manufacturerReset(), bulb.getDeviceID()), null);

            resetCB.run(true);

        }else{

            Log.d("BulbManager", "-->>  Calling resetBulb via ble connection");
            // The reset is sent once now and again after one second, and success is reported after
            // the second send without any confirmation from the light.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                sendManufacturerResetBulbViaBle(bulb);
                resetCB.run(true);
            }, 1000);
            sendManufacturerResetBulbViaBle(bulb);
        }
    }

    private void sendManufacturerResetBulbViaBle(Device bulb) {
        // With any light connected, the reset travels through the SDK's connected path. With none
        // connected, the Bwfb variant is used, addressed by the same device ID.
        if (isAtleastOneDeviceConnected()) {
            VelnovexSDK.sharedManager().manufacturerReset(bulb.getDeviceID());
        } else {
            VelnovexSDK.sharedManager().manufacturerResetBwfb(bulb.getDeviceID());
        }
    }

    private void sendManufacturerResetGroupViaBle(Group group) {
        // Same choice as for a single light, but addressed by group ID.
        if (isAtleastOneDeviceConnected()) {
            VelnovexSDK.sharedManager().manufacturerReset(group.getGroupID());
        } else {
            VelnovexSDK.sharedManager().manufacturerResetBwfb(group.getGroupID());
        }
    }

    public void manufactureResetNetwork(){

        // 65535 addresses every device in the network
        if (isAtleastOneDeviceConnected()) {
            // This sends no callback and gives no confirmation.
            VelnovexSDK.sharedManager().manufacturerReset(65535);
        } else {
            VelnovexSDK.sharedManager().manufacturerResetBwfb(65535);
        }
    }
}
