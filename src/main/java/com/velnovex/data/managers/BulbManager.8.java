package com.velnovex.data.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import co.velnovex.logger.Log;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.models.ILFavorite;
import com.velnovex.data.models.ILFavoriteDetail;
import com.velnovex.data.models.ScheduleItem;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.data.utils.AppHelper;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexRSSIDelegate;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.VelnovexSDKDelegate;
import com.velnovex.sdk.callbacks.GetBytesCallBack;
import com.velnovex.sdk.callbacks.GetNumberCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BulbManager implements VelnovexSDKDelegate, VelnovexRSSIDelegate {

    private Handler mainThread = new Handler(Looper.getMainLooper());
    private Context context;
    private int favoriteIndex;
    private final List<Device> mConnectedDevices = new ArrayList<>();

    /**
     * Applies the favorite's details one at a time, and the position is kept in favoriteIndex, not
     * in a parameter. The detail at index 0 is applied at once and the next is chained straight
     * away. Each later detail is posted 1500 ms after the one before it, so three details apply at
     * about 0, 1500 and 3000 ms. The detail passed in must be the one at favoriteIndex.
     */
    private void applyDelayForFavoriteOperation(final int size, final ILFavoriteDetail detail, final ILFavorite favorite) {


        final Group group = ConfigurationManager.sharedInstance().configuration.groupByGroupID(detail.groupId);
        Log.i("BulbManager","-->> Setting Favorite for group :" + detail.groupId);

        if (favoriteIndex == 0) {

            applyFavoriteAfterDelay(detail, group);
            favoriteIndex++;
            if (favoriteIndex < size) {
                applyDelayForFavoriteOperation(size, favorite.details.details.get(favoriteIndex), favorite);
            }
        } else {
            // new Handler() binds to the calling thread's Looper, so the chain must start on a
            // thread that has one.
            final Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    applyFavoriteAfterDelay(detail, group);
                    favoriteIndex++;
                    if (favoriteIndex < size) {
                        applyDelayForFavoriteOperation(size, favorite.details.details.get(favoriteIndex), favorite);
                    }
                }
            }, 1500);
        }

    }


    private void applyFavoriteAfterDelay(ILFavoriteDetail detail, Group group) {

        if (group != null) {
            if (detail.effectName != null && detail.effectName.length() > 0) {
                Log.i("BulbManager","Set Favorite for bulb: effectName: " + detail.effectName);

            } else {
                Log.i("BulbManager" , "-->> Set Favorite for group: " + group.getName() + ":color:" + detail.color.getColorString() + ":brightness:" + detail.brightness);
                setDefaultColor(detail.color, detail.brightness, group);
            }
        } else {
            Log.i("BulbManager", "Set Favorite for bulb: ERROR: device is null");
        }
    }

    /**
     * Sends every plain-color detail as one packed command. Details with an effect name, or whose
     * device is not found, are skipped. deviceIds and commands are appended in the same branch, so
     * they stay aligned by index.
     */
    public void applyFavoriteWithDelay(final ILFavorite favorite) {

        Log.i("BulbManager", "Setting Favorite:" + favorite.getDescript());

        ArrayList<Integer> deviceIds = new ArrayList<>();
        ArrayList commands = new ArrayList<>();

        for (ILFavoriteDetail detail : favorite.details.details) {
            Device device = ConfigurationManager.sharedInstance().configuration.deviceByObjectID(detail.deviceObjectID);
            if (device != null) {
                if (detail.effectName != null && detail.effectName.length() > 0) {
                    Log.i("BulbManager", "Set Favorite for bulb: effectName: " + detail.effectName);
                } else {
                    Log.i("BulbManager" , "Set Favorite for bulb: " + device.getName() + ":color:" + detail.color.getColorString() + ":brightness:" + detail.brightness);
                    deviceIds.add(device.getDeviceID());
                    // Brightness is folded into the color sent, while the local Device model is
                    // updated with color and brightness separately.
                    VelnovexSDK.VelnovexColor c = detail.color.getVelnovexColorWithBrightness(detail.brightness);
                    device.setColor(detail.color);
                    device.setBrightness(detail.brightness);
                    commands.add(VelnovexPacking.removeAPICommonHeader(VelnovexPacking.setSmoothColor(c, 1.0f, 1)));
                }
            } else {
                Log.i("BulbManager", "Set Favorite for bulb: ERROR: device is null");
            }
        }


        BulbManager.sharedInstance().setMultiPackedGroupCmd(deviceIds, commands);

    }

    /**
     * The transport order is socket, then SQS, then BLE, the same as the other commands here.
     */
    public void checkRtc() {
        if (SocketManager.sharedManager().isSocketConnected()) {
            SocketManager.sharedManager().sendCheckRtcDataWithAction();
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            MessageManager.sharedInstance().createMessageCheckRtcWithId(null);
        } else {
            VelnovexSDK.sharedManager().checkRtc(0xFFFF);
        }
    }

    public void checkSchedule(final ScheduleItem scheduleItem) {
        // Returns without sending if the item, its schedule IDs, its action IDs or its groups are
        // null or empty. Only the first schedule ID and first action ID are used on the BLE path.
        if (scheduleItem == null || scheduleItem.scheduleIds == null || scheduleItem.scheduleIds.size() == 0 || scheduleItem.actionIds == null || scheduleItem.actionIds.size() == 0 || scheduleItem.groups() == null || scheduleItem.groups().size() == 0) {
            return;
        } else {
            // A plain network schedule is checked once for 0xFFFF. Smart plug, astro, street light
            // and AC PWM schedules, and non-network schedules, are checked group by group.
            if (scheduleItem.isNetworkSchedule() && !scheduleItem.isSmartPlugSchedule() && !scheduleItem.isAstroSchedule() && !scheduleItem.isStreetLightSchedule() && !scheduleItem.isAcPwmSchedule()) {
                if (SocketManager.sharedManager().isSocketConnected()) {
                    SocketManager.sharedManager().sendCheckScheduleDataWithAction(scheduleItem, 0xFFFF);
                } else if (SocketManager.sharedManager().isSQSAvailable()) {
                    MessageManager.sharedInstance().createMessageCheckScheduleWithId(scheduleItem, 0xFFFF, null);
                } else {
                    VelnovexSDK.sharedManager().checkSchedule(scheduleItem.scheduleIds.get(0).intValue(), scheduleItem.actionIds.get(0).intValue(), 0xFFFF);
                }
            } else {
                final List<Group> groups = new ArrayList<>();
                // For a network schedule, only groups matching the schedule's type are kept, so a
                // group of another type is never checked. Non-network schedules keep every group.
                if (scheduleItem.isNetworkSchedule()) {
                    for (Group group : scheduleItem.groups()) {
                        if (scheduleItem.isAstroSchedule()) {
                            if (group.isAstroTimer()) {
                                groups.add(group);
                            }
                        } else if (scheduleItem.isSmartPlugSchedule()) {
                            if (group.isSmartPlug()) {
                                groups.add(group);
                            }
                        } else if (scheduleItem.isStreetLightSchedule()) {
                            if (group.isMeshtekStreetLight()) {
                                groups.add(group);
                            }
                        } else if (scheduleItem.isAcPwmSchedule()) {
                            if (group.isAcPwm()) {
                                groups.add(group);
                            }
                        }
                    }
                } else {
                    groups.addAll(scheduleItem.groups());
                }
                // One worker thread sends the per-group checks in order, with 1 s between them and
                // no wait after the last. Three groups go out at about 0, 1 and 2 s.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(() -> {
                    for (int i = 0; i < groups.size(); i++) {
                        Group group = groups.get(i);
                        if ( SocketManager.sharedManager().isSocketConnected()) {
                            SocketManager.sharedManager().sendCheckScheduleDataWithAction(scheduleItem, group.getGroupID());
                        } else if (SocketManager.sharedManager().isSQSAvailable()) {
                            MessageManager.sharedInstance().createMessageCheckScheduleWithId(scheduleItem, group.getGroupID(), null);
                        } else {
                            VelnovexSDK.sharedManager().checkSchedule(scheduleItem.scheduleIds.get(0).intValue(), scheduleItem.actionIds.get(0).intValue(), group.getGroupID());
                        }
                        if (i != groups.size() -1) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                // ignore
                            }
                        }
                    }

                });
            }
        }
    }


    public void getDateTime(Device bulb,final ServiceAgentCallback callback) {


        boolean isDst = isBspSupportDst();
        VelnovexSDK.sharedManager().getDateTime(isDst, bulb.getMacAddress(),(complete, date) -> {
            // Results are handed back on the main thread. A failure passes null to onFailure.
            mainThread.post(() -> {
                if (complete) {
                    callback.onSuccess(date);
                } else {
                    callback.onFailure(null);
                }
            });
        });
    }

    /**
     * Requests alarm slots 0 to 34, 100 ms apart, then waits a further 1500 ms and reports
     * whatever has arrived, about 5 s in all. Replies that come later are not included. Only
     * replies with more than one byte are kept. Entries are joined by a blank line in arrival
     * order. onSuccess is called from the executor thread, never onFailure, and it may be given an
     * empty string.
     */
    public void getAlarmData(Device bulb, final ServiceAgentCallback callback) {
        // StringBuffer methods are synchronized, so appends from reply callbacks and the final
        // toString do not interleave.
        final StringBuffer response = new StringBuffer();

        ExecutorService executor = Executors.newCachedThreadPool();
        executor.execute(() -> {
            for (short i = 0; i < 35; i ++) {
                Log.i("BulbManager","sending command:" + i);
                VelnovexSDK.sharedManager().getAlarmData(bulb.getMacAddress(), i, new GetBytesCallBack() {
                    public void Run(boolean complete, byte[] data) {
                        Log.i("BulbManager","recieved command:");
                        if (complete) {
                            if (complete && (data != null && data.length > 1)) {
                                if (!TextUtils.isEmpty(response)) {
                                    response.append("\n\n");
                                }
                                response.append(new String(data));
                            }
                        }
                    }
                });
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                // ignore
            } finally {
                Log.i("BulbManager","sending response:" + response);
                if (callback != null) {
                    callback.onSuccess(response.toString());
                }
            }
        });

        Log.i("BulbManager", "shut down");
        // shutdown() does not stop the task already submitted; it only refuses new ones.
        if (!executor.isShutdown()) {
            executor.shutdown();
        }
    }

    public void enableDisableStreetLight(final boolean enable, final Device device) {
        if (!device.getIsVirtual()) {
            Log.i("BulbManager", "enableDisableStreetLight-bulb");
            enableDisableStreetLight(enable, device.getDeviceID());
        }
    }

    /**
     * nCommands is the total number of sends: one now, then one each second. With 3 they go at 0,
     * 1 and 2 s; with 1 or less, only the immediate send happens. Virtual devices are skipped.
     */
    public void enableDisableStreetLight(final boolean enable, final Device device, final int nCommands) {
        if (!device.getIsVirtual()) {
            Log.i("BulbManager", "enableDisableStreetLight-bulb");
            enableDisableStreetLight(enable, device.getDeviceID());

            for (int i = 0; i < nCommands - 1; i ++) {
                new Handler().postDelayed(() -> {
                    enableDisableStreetLight(enable, device.getDeviceID());
                }, (i+1)*1000L);
            }
        }
    }


    public void enableDisableStreetLight(final boolean enable, final Group group, final int nCommands) {

        Log.i("BulbManager", "enableDisableStreetLight-group");
        enableDisableStreetLight(enable, group.getGroupID());

        for (int i = 0; i < nCommands - 1; i ++) {
            new Handler().postDelayed(() -> {
                enableDisableStreetLight(enable, group.getGroupID());
            }, (i+1)*1000L);
        }
    }

    /**
     * Three sends in all: now, then at 1 s and 2 s.
     */
    public void enableDisableStreetLightAll(final boolean enable) {

        Log.i("BulbManager", "enableDisableStreetLight-All");
        enableDisableStreetLight(enable, 0xFFFF);

        // resend two times
        int nCommands = 2;
        for (int i = 0; i < nCommands ; i ++) {
            new Handler().postDelayed(() -> {
                enableDisableStreetLight(enable, 0xFFFF);
            }, (i+1)*1000L);
        }
    }

    /**
     * The transport order is socket, then SQS, then BLE. On socket and SQS, a BSP version above 52
     * gets the dedicated call, and older versions get a raw group broadcast. On BLE, the direct
     * call needs a connected device; otherwise the Bwfb variant is used.
     */
    public void enableDisableStreetLight(boolean enable, int groupID) {
        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.i("BulbManager", "Sending enabledisable Streetlight via Socket");
            if (SocketManager.sharedManager().getBspVersion() > 52) {
                SocketManager.sharedManager().setStreetLightDisable(groupID, enable);
            } else {
                SocketManager.sharedManager().sendMessage(VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.enableDisableStreetLightDevice(enable), groupID));
            }
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.i("BulbManager", "Sending enabledisable Streetlight via SQS");
            if (SocketManager.sharedManager().getBspVersion() > 52) {
                MessageManager.sharedInstance().createSetStreetLightDisable(groupID, enable, null);
            } else {
                MessageManager.sharedInstance().createRawMessagePayloadWithId(ConfigurationManager.sharedInstance().configuration.getUID(), VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.enableDisableStreetLightDevice(enable), groupID), null);
            }
        } else {
            Log.i("BulbManager", "Sending enabledisable Streetlight via BLE");
            if (isAtleastOneDeviceConnected()) {
                VelnovexSDK.sharedManager().enableDisableStreetLightDevice(enable, groupID);
            } else {
                VelnovexSDK.sharedManager().enableDisableStreetLightDeviceBwfb(enable, groupID);
            }
        }
    }

    /**
     * Same transport and version rules as enableDisableStreetLight, addressed by device ID instead
     * of group ID. Virtual devices are ignored.
     */
    public void setStreetLightSensorThreshold(int threshold, Device device) {
        if (!device.getIsVirtual()) {
            if (SocketManager.sharedManager().isSocketConnected()) {
                Log.i("BulbManager", "Sending setStreetLightSensorThreshold via Socket");
                if (SocketManager.sharedManager().getBspVersion() > 52) {
                    SocketManager.sharedManager().setStreetLightSensorThreshold(device.getDeviceID(), threshold);
                } else {
                    SocketManager.sharedManager().sendMessage(VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.setStreetLightSensorThreshold(threshold), device.getDeviceID()));
                }
            } else if (SocketManager.sharedManager().isSQSAvailable()) {
                Log.i("BulbManager", "Sending setStreetLightSensorThreshold via SQS");
                if (SocketManager.sharedManager().getBspVersion() > 52) {
                    MessageManager.sharedInstance().createSetStreetSensorThreshold(device.getDeviceID(), threshold, null);
                } else {
                    MessageManager.sharedInstance().createRawMessagePayloadWithId(ConfigurationManager.sharedInstance().configuration.getUID(), VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.setStreetLightSensorThreshold(threshold), device.getDeviceID()), null);
                }
            } else {
                Log.i("BulbManager", "Sending setStreetLightSensorThreshold via BLE");
                if (isAtleastOneDeviceConnected()) {
                    VelnovexSDK.sharedManager().setStreetLightSensorThreshold(threshold, device.getDeviceID());
                } else {
                    VelnovexSDK.sharedManager().setStreetLightSensorThresholdBwfb(threshold, device.getDeviceID());
                }
            }
        }
    }

    @Override
    public void bluetoothNotEnabled() {
        AppHelper.sendBroadcast(context, "VelnovexBlueToothPoweredOff", null);
    }

    @Override
    public void bluetoothStackError() {
        AppHelper.sendBroadcast(context, "VelnovexBlueToothStackError", null);
    }

    /**
     * Does nothing unless the BLE scan is running or a configuration is loaded.
     */
    public void didFindUnpairedVelnovex(final byte[] macAddress, int subType) {

        if (!SocketManager.sharedManager().isBleScanRunning()) {
            return;
        }
        if (ConfigurationManager.sharedInstance().configuration != null){
            final Device localBulb = ConfigurationManager.sharedInstance().configuration.deviceByMacAddress(macAddress);
            if(localBulb == null) {
                String mac = VelnovexSDK.bytesToString(macAddress);
                // 87: light link gateway advertisement
                if (87 == subType) {
                    Log.d("BulbManager", "didFindUnpairedVelnovex: " + subType + "sending broadcast for new gateway seen " + mac);
                    AppHelper.sendBroadcast(context, "NOTIF_UNPAIRED_LIGHT_LINK_SEEN", mac);
                } else if (subType != 0x0) {
                    AppHelper.sendBroadcast(context, "NOTIF_UNPAIRED_VELNOVEX_SEEN", mac);
                }
            } else {
                // For a known device, commissioning is checked 3 s later. Only an explicit false
                // raises the reset broadcast; null raises nothing.
                mainThread.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Boolean treatLikeNew = VelnovexSDK.sharedManager().isVelnovexCommissioned(macAddress);
                        if (treatLikeNew != null && !treatLikeNew){
                            AppHelper.sendBroadcast(context, "NOTIF_MY_BULB_RESET_BY_WALL_SWITCH", String.valueOf(localBulb.getDeviceID()));
                        }
                    }
                }, 3000);
            }
        }
    }

    public boolean isDeviceConnected(Device device) {
        return VelnovexSDK.sharedManager().isVelnovexConnected(device.getMacAddress());
    }

    public boolean isDeviceConnected(byte[] macAddress) {
        return VelnovexSDK.sharedManager().isVelnovexConnected(macAddress);
    }

    /**
     * Looks only at devices in mConnectedDevices. An empty list gives false, which sends BLE
     * street light commands through the Bwfb path.
     */
    public boolean isAtleastOneDeviceConnected() {
        for (Device device : mConnectedDevices) {
            if (VelnovexSDK.sharedManager().isVelnovexConnected(device.getMacAddress())) {
                return true;
            }
        }
        return false;
    }


    public void getDeviceType(final Device device, final ServiceAgentCallback callback) {
        Log.d("BulbManager","getDeviceType - " + VelnovexSDK.bytesToString(device.getMacAddress()));

        VelnovexSDK.sharedManager().getHardwareType(device.getMacAddress(), new GetNumberCallBack(){
            public void Run(boolean result, int type){

                Log.d("BulbManager","getDeviceType - " + "GetNumberCallBack.Run - device: " + VelnovexSDK.bytesToString(device.getMacAddress()) +
                        ", result: " + result + ", type: " + type);

                if(result) {
                    device.setDeviceType(type);

                    // A negative value means no version is available, and the stored firmware is
                    // left unchanged.
                    int ver = VelnovexSDK.sharedManager().getFirmwareVersionIfAvailable(device.getMacAddress());
                    if(ver >= 0){
                        device.setCurrentFirmware(Integer.toString(ver));
                    }

                    if(callback != null)
                        callback.onSuccess(type);

                } else {
                    if(callback != null)
                        callback.onFailure(new Exception("Error retrieving bulb type"));
                }
            }
        });
    }

    /**
     * Socket and BLE send the color alone. The SQS message also carries the device's currently
     * stored brightness.
     */
    public void setSmoothColor(ILColor color, Device device)
    {

        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager","Calling setSmoothColor via socket connection");
            SocketManager socketManager = SocketManager.sharedManager();
            byte[] setcolorData = VelnovexSDK.sharedManager().getByteDataForAPIRequestByMAC(device.getMacAddress(),
                    VelnovexPacking.setSmoothColor(color.getVelnovexColor(), 1.0f,1));
            socketManager.sendMessage(setcolorData);

        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.d("BulbManager","Calling setSmoothColor via SQS manager");
            MessageManager.sharedInstance().createMessagePayloadWithID(ConfigurationManager.sharedInstance().configuration.getUID(), MessageManager.ActionType.DEVICE_SET_COLOR.sVal,
                    device.getUID(), null, color.getColorString(), device.getBrightness());
        } else {
            Log.d("BulbManager","Calling setSmoothColor via ble connection");
            VelnovexSDK.sharedManager().setSmoothColor(device.getMacAddress(), color.getVelnovexColor(), 1.0f,1);
        }

    }

}
