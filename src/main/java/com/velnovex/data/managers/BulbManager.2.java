package com.velnovex.data.managers;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import co.velnovex.logger.Log;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Effect;
import com.velnovex.data.models.EffectDetail;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.utils.AppHelper;
import com.velnovex.data.utils.JsonHelper;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexRSSIDelegate;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.VelnovexSDKDelegate;
import com.velnovex.sdk.callbacks.GetGroupIDsCallBack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives bulb connect, disconnect and signal callbacks from VelnovexSDK, and sends on, off and
 * effect commands to groups over one of three paths: socket, then SQS, then BLE.
 */
public class BulbManager implements VelnovexSDKDelegate, VelnovexRSSIDelegate {

    /**
     * Holds one entry per MAC address. Every access goes through a synchronized block on this
     * list.
     */
    private final List<Device> mConnectedDevices = new ArrayList<>();
    /**
     * Devices whose group ID has already been checked, matched by MAC. A device is added only
     * after a successful read that found its group in the configuration.
     */
    private final List<Device> mGroupIdCheckedDevices = new ArrayList<>();
    private Context context;
    private boolean isCommandCenterMode;

    private SparseArray<Integer> firmwareVersionOnServer = new SparseArray<>();
    private boolean isRescueMode;
    private boolean mIsNetworkStatusTimer;

    /**
     * Reads the group IDs stored on a connected bulb and writes the configured group ID if it is
     * missing. Null devices and devices that are not connected over BLE are ignored.
     */
    private void checkDeviceGroupId(final Configuration configuration, final Device deviceInConfig) {
        if (deviceInConfig == null) {
            return;
        }
        if (!VelnovexSDK.sharedManager().isVelnovexConnected(deviceInConfig.getMacAddress())) {
            return;
        }
        Log.d("BulbManager", "checkGroupId: device is not null.." + deviceInConfig.getName());

        boolean isGroupChecked = false;
        for (Device device : mGroupIdCheckedDevices) {
            if (Arrays.equals(deviceInConfig.getMacAddress(), device.getMacAddress())) {
                isGroupChecked = true;
                break;
            }
        }
        // A failed read, or a device with no group in the configuration, is never recorded as
        // checked. So a later call asks the bulb again.
        if (!isGroupChecked) {
            Log.d("BulbManager", "checkGroupId: device is not checked before..");
            VelnovexSDK.sharedManager().getGroupID(deviceInConfig.getMacAddress(), new GetGroupIDsCallBack() {
                @Override
                public void Run(boolean success, ArrayList<Integer> groupID) {
                    if (success) {
                        Log.d("BulbManager", "checkGroupId: response received for getGroupID..");
                        final Group group = configuration.groupByDeviceID(deviceInConfig.getDeviceID());
                        if (group != null) {
                            Log.d("BulbManager", "checkGroupId: group found on server..");
                            // A null or empty list means the bulb has no group, so the configured
                            // ID is written.
                            if (groupID != null && groupID.size() > 0) {
                                boolean foundGroupidFromServer = false;
                                for (Integer integer : groupID) {
                                    if (integer == group.getGroupID()) {
                                        foundGroupidFromServer = true;
                                        break;
                                    }
                                }
                                if (!foundGroupidFromServer) {
                                    Log.d("BulbManager", "checkGroupId: group ids not present..setting...");
                                    // No callback is passed, so the device is marked as checked
                                    // even if this write later fails.
                                    VelnovexSDK.sharedManager().setGroupID(deviceInConfig.getMacAddress(), group.getGroupID(), null);
                                } else {
                                    Log.d("BulbManager", "checkGroupId: group ids present no need to set...");
                                }
                            } else {
                                Log.d("BulbManager", "checkGroupId: group ids is null or empty..setting...");
                                VelnovexSDK.sharedManager().setGroupID(deviceInConfig.getMacAddress(), group.getGroupID(), null);
                            }
                            mGroupIdCheckedDevices.add(deviceInConfig);
                        }
                    } else {
                        Log.d("BulbManager", "checkGroupId: response-fail received for getGroupID..");
                    }
                }
            });
        }

    }

    /**
     * Broadcasts a deletion only when the MAC matches none of the non-deleted devices. Nothing is
     * sent while the configuration is null.
     */
    private void didDeletedFromConfiguration(byte[] macAddress) {
        Configuration configuration = ConfigurationManager.sharedInstance().configuration;
        if (configuration != null) {
            boolean deviceExists = false;
            for (Device device : configuration.allNonDeletedDevices()) {
                if (Arrays.equals(macAddress, device.getMacAddress())) {
                    deviceExists = true;
                    break;
                }
            }
            if (!deviceExists) {
                String deletedMacAddress = Device.macAddressString(macAddress);
                AppHelper.sendBroadcast(context, "NOTIF_BULB_MANAGER_BULB_DELETED", deletedMacAddress);
            }
        }
    }

    /**
     * Sends the status only when the configuration has at least one non-gateway device.
     */
    public void sendNetworkConnectionStatus() {
        if (ConfigurationManager.sharedInstance().configuration != null && ConfigurationManager.sharedInstance().configuration.allNonDeletedDevicesExceptGateway()
                .size() != 0) {
            AppHelper.sendBroadcast(context, "NOTIF_NETWORK_CONNECTION_STATUS", null);
        }
    }

    /**
     * Matches by MAC. For an existing entry the stored object is kept and only its firmware and
     * model are refreshed from the new one.
     */
    private void addDeviceToConnectedList(Device device) {
        Log.i("BulbManager", "addDeviceToConnectedList");
        synchronized (mConnectedDevices) {
            int inx = indexOfDevice(mConnectedDevices, device);
            if (inx < 0) {
                mConnectedDevices.add(device);
            } else {
                Device dev = mConnectedDevices.get(inx);
                dev.setCurrentFirmware(Integer.toString(device.getCurrentFirmwareNumber()));
                dev.setModel(device.getModel());
            }
        }
    }

    private void removeConnectedDevice(byte[] macAddr) {
        synchronized (mConnectedDevices) {
            // The iterator's remove is used so that entries can be dropped during the loop. Every
            // entry with the MAC is removed, not just the first.
            for (Iterator<Device> iterator = mConnectedDevices.iterator(); iterator.hasNext(); ) {
                Device device = iterator.next();
                byte[] deviceMac = device.getMacAddress();
                if (Arrays.equals(macAddr, deviceMac)) {
                    iterator.remove();
                }
            }
        }
    }

    private int indexOfDevice(List<Device> devices, Device device) {
        return indexOfDevice(devices, device.getMacAddress());
    }

    /**
     * Returns the position of the first MAC match, or -1. This method does not lock the list, so
     * callers must hold the lock on mConnectedDevices.
     */
    private int indexOfDevice(List<Device> devices, byte[] macAddress) {
        int inx = 0;
        for (Device dev : devices) {
            byte[] devMac = dev.getMacAddress();
            if (Arrays.equals(devMac, macAddress)) {
                return inx;
            } else {
                inx++;
            }
        }
        return -1;
    }

    @Override
    public void didDisconnectediLumi(byte[] macAddress) {

        // In command center mode only the broadcast goes out. The device stays in the connected
        // list and is not marked offline.
        if (isCommandCenterMode) {
            Log.i("BulbManager", "is in commandcentermode");
            String disconnectedStr = Device.macAddressString(macAddress);
            AppHelper.sendBroadcast(context, "NOTIF_BULB_MANAGER_BULB_DISCONNECTED", disconnectedStr);
            return;
        }

        removeConnectedDevice(macAddress);
        Device disconnectedDevice = ConfigurationManager.sharedInstance().configuration.deviceByMacAddress(macAddress);
        // Unknown MACs are still reported while searching or in rescue mode.
        if (disconnectedDevice != null || isSearching() || isRescueMode) {
            AppHelper.sendBroadcast(context, "NOTIF_BULB_MANAGER_BULB_DISCONNECTED", Device.macAddressString(macAddress));
        }

        // when disconnected, mark the bulb as not online
        if (disconnectedDevice != null) {
            disconnectedDevice.setIsOnline(false);
        }

        // While the network status timer runs, the status broadcast is left to it.
        if (!mIsNetworkStatusTimer) {
            sendNetworkConnectionStatus();
        }
    }

    @Override
    public void didConnectediLumi(byte[] macAddress) {

        if (ConfigurationManager.sharedInstance().configuration == null) {
            return;
        }
        final Device device = ConfigurationManager.sharedInstance().configuration.deviceByMacAddress(macAddress);
        // a known bulb is dropped from BLE while the socket is in use
        if (device != null && isUsingSocket()) {
            disconnectDevice(macAddress);
        }
    }

    /**
     * Replaces the stored table instead of merging, so models missing from the new table are
     * dropped. A null argument keeps the previous table.
     */
    public void setFirmwareVersionOnServer(SparseArray<Integer> firmwareVersionOnServer) {
        if (firmwareVersionOnServer == null) {
            return;
        }
        this.firmwareVersionOnServer.clear();
        int numbersize = firmwareVersionOnServer.size();
        for (int i = 0; i < numbersize; i++) {
            int key = firmwareVersionOnServer.keyAt(i);
            this.firmwareVersionOnServer.put(key, firmwareVersionOnServer.get(key));
            Log.i("FirmwareManager", "setFirmwareVersionOnServer: key = " + key + " value = " + firmwareVersionOnServer.get(key));
        }
        if (ConfigurationManager.sharedInstance().configuration == null) {
            return;
        }

        // Only connected devices whose model has a server version and whose firmware number is
        // lower get an update notice.
        for (Device device : ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices()) {
            if (isDeviceConnected(device)) {
                Integer version = this.firmwareVersionOnServer.get(device.getModelNumber());
                if (version != null) {
                    if (device.getCurrentFirmwareNumber() < version) {
                        String deviceID = String.valueOf(device.getDeviceID());
                        AppHelper.sendBroadcast(context, "NOTIF_DEVICE_NEEDS_FIRMWARE_UPDATE", deviceID);
                    }
                }
            }
        }
    }

    /**
     * Returns 0 for a model with no server entry. A firmware number is never below 0, so no update
     * is flagged for that model.
     */
    public Integer getFirmwareVersionOnServerFor(int model) {
        Integer id = firmwareVersionOnServer.get(model);
        if (id != null) {
            return id;
        }
        return 0;
    }

    public boolean isFirmwareInfoLoadedFromServer() {
        // This is false until a non-empty table has been set.
        return firmwareVersionOnServer != null && firmwareVersionOnServer.size() > 0;
    }

    private void sendSQSGroupOn(Group group) {
        MessageManager.sharedInstance().createMessagePayloadWithID(ConfigurationManager.sharedInstance().configuration.getUID(), MessageManager.ActionType.GROUP_ON.sVal, group.getUID(), null, null, group.getBrightness());
    }

    public void turnOnGroup(Group group) {

        // Each group's default effect is stored under the group ID. An empty value means the group
        // has no default effect.
        String deafultUid = SharedPrefManager.sharedManager().getSharedDataString("default_id_GROUP_" + group.getGroupID());
        // Groups that only accept on/off pick a path by availability: socket first, then SQS, then
        // BLE. Other groups go through their default effect or default color.
        if (group.isGroupSupportsOnlyOnOffCommand()) {
            if (SocketManager.sharedManager().isSocketConnected()) {
                Log.d("BulbManager", "Sending turn OnGroup via socket connection");
                sendGroupOnViaSocket(group);
            } else if (SocketManager.sharedManager().isSQSAvailable()) {
                Log.d("BulbManager", "Sending turn OnGroup via SQS manager");
                sendSQSGroupOn(group);
            } else {
                Log.d("BulbManager", "Sending turn OnGroup via ble connection");
                VelnovexSDK.sharedManager().turnOnGroup(group.getGroupID());
            }
        } else {
            // turn on the group with its default effect if one is set, else with its default color
            if (TextUtils.isEmpty(deafultUid)) {
                setDefaultColor(group.getDefaultColor(), group.getDefaultBrightness(), group);
            } else {
                startDefaultEffectForGroup(group, deafultUid);
            }
        }
    }

    /**
     * This method does not check isGroupSupportsOnlyOnOffCommand. The socket and BLE branches both
     * go through setDefaultColor, and only SQS has its own message.
     */
    public void turnOnGroupWithDelay(Group group) {

        String deafultUid = SharedPrefManager.sharedManager().getSharedDataString("default_id_GROUP_" + group.getGroupID());
        if (TextUtils.isEmpty(deafultUid)) {
            ILColor defaultColor = group.getDefaultColor();
            if (SocketManager.sharedManager().isSocketConnected()) {
                Log.d("BulbManager", "Calling turnOnGroupWithDelay via socket connection");
                setDefaultColor(defaultColor, group.getDefaultBrightness(), group);
            } else if (SocketManager.sharedManager().isSQSAvailable()) {
                Log.d("BulbManager", "Calling turnOnGroupWithDelay via SQS manager");
                sendSQSGroupSetDefaultColor(group, defaultColor, group.getDefaultBrightness());
            } else {
                Log.d("BulbManager", "Calling turnOnGroupWithDelay via ble connection");
                setDefaultColor(defaultColor, group.getDefaultBrightness(), group);
            }
        } else {
            startDefaultEffectForGroup(group, deafultUid);
        }

    }

    private void sendGroupOnViaSocket(Group group) {
        if (SocketManager.sharedManager().isSocketColorCommandSupportedInThisBsp()) {
            SocketManager.sharedManager().writeColorMessageWithCmd(32, "GROUP_ON", group.getGroupID(), "", 1);
        } else {
            byte[] packet = VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.turnOn(), group.getGroupID());
            SocketManager.sharedManager().sendMessage(packet);
        }
    }

    private void sendDeviceOnViaSocket(Device device) {
        if (SocketManager.sharedManager().isSocketColorCommandSupportedInThisBsp()) {
            SocketManager.sharedManager().writeColorMessageWithCmd(32, "DEVICE_ON", device.getDeviceID(), "", 1);
        } else {
            // The device ID goes in the target slot of the group broadcast packet.
            byte[] packet = VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.turnOn(), device.getDeviceID());
            SocketManager.sharedManager().sendMessage(packet);
        }
    }

    /**
     * If no effect matches the UID, nothing is sent, and the group is not turned on.
     */
    private void startDefaultEffectForGroup(Group group, String uid) {

        Effect effect = ServerEffectManager.sharedInstance().getEffectFor(uid);
        if (effect != null) {

            // Candlelight is matched by name and always starts with the candlelight color at full
            // brightness. It ignores the saved speed and colors.
            if ("Candlelight".equals(effect.getName())) {
                int effectIndex = ServerEffectManager.sharedInstance().getIndexForEffect(effect);
                setCandleLightEffect(true, group, ILColor.candlelightColor(), effectIndex, 1.0f);
            } else {
                Log.d("BulbManager", "===>>> starting effect with turnOnBulb: " + effect.isStripEffect() + " " + effect.getName());

                int speed = 0;
                int segmentCount = 0;
                // colors to turn on the group with
                List<Integer> colors = null;
                List<VelnovexSDK.StripRGBColor> stripRGBColorsList = null;

                String defaultEffectDetails = SharedPrefManager.sharedManager().getSharedDataString("default_effect_details_" + effect.getUid());
                boolean isCustomColorSupported = false;
                // Saved details hold color indexes. The custom-color flag chooses which swatch
                // table turns them into RGB colors.
                if (!TextUtils.isEmpty(defaultEffectDetails)) {
                    EffectDetail effectDetail = EffectDetail.fromJSON(defaultEffectDetails);
                    speed = effectDetail.getEffectSpeed();
                    segmentCount = effectDetail.getSegmentLength();
                    colors = effectDetail.getIndexList();
                    isCustomColorSupported = effectDetail.isCustomColorSupported();

                    stripRGBColorsList = effectDetail.isCustomColorSupported() ? SwatchManager.sharedManager().getStripRgbColorListNewCustomColorIndexes(colors) : SwatchManager.sharedManager().getStripRgbColorListFromIndexes(colors);
                } else {
                    speed = SharedPrefManager.sharedManager().getSharedDataInt("default_strip_effect_speedms_" + effect.getUid());
                    segmentCount = SharedPrefManager.sharedManager().getSharedDataInt("default_strip_effect_segment_length_" + effect.getUid());
                    String colorListStr = SharedPrefManager.sharedManager().getSharedDataString("default_strip_effect_colors_" + effect.getUid());
                    stripRGBColorsList = JsonHelper.getRgbColor(colorListStr);
                    colors = SwatchManager.sharedManager().getColorIndexArrayInInt(stripRGBColorsList);
                }

                if (effect.isStripEffect()) {
                    Log.d("BulbManager", "===>>> starting with strip effects");
                    // indexes below 128 are shifted into the strip effect range
                    if (effect.getIndex() >= 128) {
                        startStripEffectwithColors(effect.getIndex(), group, segmentCount, speed, 0, 0, colors, isCustomColorSupported);
                    } else {
                        // For example, index 5 is sent as 133.
                        startStripEffectwithColors(effect.getIndex() + 128, group, segmentCount, speed, 0, 0, colors, isCustomColorSupported);
                    }
                } else {

                    Log.d("BulbManager", "===>>> starting with regular effects");
                    int effectIndex = ServerEffectManager.sharedInstance().getIndexForEffect(effect);
                    // A positive saved speed plays the effect with the saved colors. A speed of 0
                    // plays the plain effect.
                    if (speed > 0) {
                        startSpecialEffectWithColors(effectIndex, group, segmentCount, speed, 0, 0, stripRGBColorsList);
                    } else {
                        startEffect(effectIndex, effect.getName(), group);

                    }
                }
            }
        }
    }

    public void turnOnAllGroup(String uid) {
        if (ConfigurationManager.sharedInstance().configuration == null) {
            return;
        }
        ArrayList<Group> groups = ConfigurationManager.sharedInstance().configuration.nonDeletedGroups();
        turnOnAllGroupWithDelay(uid, groups);
    }

    /**
     * Runs on its own single-thread executor so the 2 s pauses do not block the caller. Calling
     * shutdown after execute lets the queued task finish and then frees the thread.
     */
    private void turnOnAllGroupWithDelay(final String uid, final ArrayList<Group> groups) {
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            for (int i = 0; i < groups.size(); i++) {
                String currentUid = ConfigurationManager.sharedInstance().getCurrentConfigUid();
                // The configuration UID is checked again before each group. Switching
                // configuration, or a null UID, stops the loop before the next group.
                if (uid == null || ConfigurationManager.sharedInstance().configuration == null || !uid.equals(currentUid)) {
                    Log.i("BulbManager", "config changed..");
                    break;
                }
                Group group = groups.get(i);
                // gateways are never turned on or off
                if (group.isGateway()) {
                    continue;
                }
                BulbManager.this.turnOnGroup(group);
                // delay between groups when there is more than one
                if (groups.size() > 1) {
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        service.shutdown();
    }

    private void sendSQSGroupOff(Group group) {
        MessageManager.sharedInstance().createMessagePayloadWithID(ConfigurationManager.sharedInstance().configuration.getUID(), MessageManager.ActionType.GROUP_OFF.sVal, group.getUID(), null, null, group.getBrightness());
    }

    public void turnOffGroup(Group group) {

        ILColor defaultColor = ILColor.getOffColor();
        // off is a default color with a very low brightness
        float defaultBrightness = 0.004F;
        // Only the BLE branch uses this packed color. Socket and SQS are sent the color and
        // brightness separately.
        VelnovexSDK.VelnovexColor defaultColor2 = defaultColor.getVelnovexColorWithBrightness(defaultBrightness);

        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling turnOffGroup via socket connection");
            sendGroupDefaultColorViaSocket(group, defaultColor, defaultBrightness);
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.d("BulbManager", "Calling turnOffGroup via SQS manager");
            // This goes out as a set-default-color message, while turnOffGroupWithDelay sends a
            // group-off message over SQS.
            sendSQSGroupSetDefaultColor(group, defaultColor, defaultBrightness);
        } else {
            Log.d("BulbManager", "Calling turnOffGroup via ble connection");
            VelnovexSDK.sharedManager().setDefaultColor(defaultColor2, group.getGroupID());

            // set the default color again after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    VelnovexSDK.sharedManager().setDefaultColor(defaultColor2, group.getGroupID());
                }
            }, 300L);
        }

    }

    public void turnOffGroupWithDelay(Group group) {
        ILColor defaultColor = ILColor.getOffColor();
        // off is a default color with a very low brightness
        float defaultBrightness = 0.004F;
        VelnovexSDK.VelnovexColor defaultColor2 = defaultColor.getVelnovexColorWithBrightness(defaultBrightness);

        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling turnOffGroupWithDelay via socket connection");
            sendGroupDefaultColorViaSocket(group, defaultColor, defaultBrightness);
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.d("BulbManager", "Calling turnOffGroupWithDelay via SQS manager");
            sendSQSGroupOff(group);
        } else {
            Log.d("BulbManager", "Calling turnOffGroupWithDelay via ble connection");
            VelnovexSDK.sharedManager().setDefaultColor(defaultColor2, group.getGroupID());
        }

    }

    public void turnOffAllGroup() {

        ILColor defaultColor = ILColor.getOffColor();
        // off is a default color with a very low brightness
        float defaultBrightness = 0.004F;
        VelnovexSDK.VelnovexColor defaultColor2 = defaultColor.getVelnovexColorWithBrightness(defaultBrightness);
        if (SocketManager.sharedManager().isSocketConnected()) {
            // 0xFFFF addresses every group. Over SQS it is sent as the decimal string "65535".
            byte[] datao = VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.turnOff(), 0xFFFF);
            Log.d("BulbManager==>>", "Calling turnOffAllGroup via socket connection -> " + Arrays.toString(datao));
            sendNetworkDefaultColorViaSocket(defaultColor, defaultBrightness);
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.d("BulbManager==>>", "Calling turnOffAllGroup via sqs connection -> ");
            MessageManager.sharedInstance().createMessagePayloadWithID(
                    ConfigurationManager.sharedInstance().configuration.getUID(),
                    MessageManager.ActionType.GROUP_SET_DEFAULT.sVal,
                    Integer.toString(0xFFFF),
                    null, defaultColor.getColorString(), defaultBrightness);

        } else {
            Log.d("BulbManager==>>", "Calling turnOffAllGroup via ble connection -> ");
            VelnovexSDK.sharedManager().setDefaultColor(defaultColor2, 0xFFFF);
            // send the off color to all groups a second time after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    VelnovexSDK.sharedManager().setDefaultColor(defaultColor2, 0xFFFF);
                }
            }, 200L);
        }

    }

    /**
     * Like the other SQS helpers, this reads the configuration UID and needs a non-null
     * configuration.
     */
    private void sendSQSBulbTurnOn(Device device) {
        MessageManager.sharedInstance().createMessagePayloadWithID(ConfigurationManager.sharedInstance().configuration.getUID(), MessageManager.ActionType.DEVICE_ON.sVal, device.getUID(), null, null, device.getBrightness());
    }

}
