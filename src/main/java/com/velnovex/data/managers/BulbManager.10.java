package com.velnovex.data.managers;
import android.os.Handler;

import co.velnovex.logger.Log;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.models.ScheduleItem;
import com.velnovex.data.models.State;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexRSSIDelegate;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.VelnovexSDKDelegate;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Routes every bulb, group and schedule command over one of three transports, checked fresh on
 * each call in a fixed order: live socket, then SQS, then direct BLE. Some operations have no BLE
 * path and silently do nothing when neither network transport is available.
 */
public class BulbManager implements VelnovexSDKDelegate, VelnovexRSSIDelegate{
    private Timer mNetworkStatusTimer;
    private boolean mIsNetworkStatusTimer;

    public String getDebugLabel(Device item) {
        // In BLE mode the label comes from the SDK. Otherwise it is built from the last saved
        // state, and only for bidirectional, non-BLE-remote, non-MR16 devices.
        if (SocketManager.sharedManager().shouldUseBle()) {
            return VelnovexSDK.sharedManager().getDebugLabel(item.getMacAddress());
        } else {
            State savedState = ConfigurationManager.sharedInstance().getDeviceStateByUid(item.getUID());
            boolean isSocketConnected = savedState != null &&
                    !SocketManager.sharedManager().shouldUseBle() &&
                    ConfigurationManager.sharedInstance().configuration != null &&
                    ConfigurationManager.sharedInstance().configuration.getIsBidirectionalEnabled() &&
                    !item.isBleRemote() &&
                    !item.isMr16();
            if (isSocketConnected) {
                if (item.isAstronomicalTimer() || item.isSmartPlug()) {
                    int relay = savedState.relayState;
                    // A relayState of -1 means no relay state is known, so only brightness (or the
                    // RSSI placeholder) is shown. %S prints its argument in upper case.
                    if (relay != -1) {
                        return String.format(Locale.ENGLISH, "Remote State:%S", relay == 1 ? "ON" : "OFF");
                    } else {
                        return String.format("Remote RSSI:0 HOPS:0");
                    }
                } else if (item.isMeshtekStreetLight()) {
                    int relay = savedState.relayState;
                    if (relay != -1) {
                        // Brightness is a fraction scaled to a whole percent, e.g. 0.456 * 100 =
                        // 45.6, rounded to 46 and printed as "46%".
                        return String.format(Locale.ENGLISH, "Remote State:%S BRG:%d%%", relay == 1 ? "ON" : "OFF", Math.round(savedState.brightness * 100));
                    } else {
                        return String.format(Locale.ENGLISH, "Remote BRG:%d%%", Math.round(savedState.brightness * 100));
                    }
                } else if (item.isAcPwm()) {
                    // AC PWM devices show the converted brightness, not the raw rounded percent
                    // used by the other device types.
                    int brightnessPercentage = ILColor.getActualBrightnessForAcPwm(Math.round(savedState.brightness * 100.0f));
                    int relay = savedState.relayState;
                    if (relay != -1) {
                        return String.format(Locale.ENGLISH, "Remote State:%S BRG:%d%%", relay == 1 ? "ON" : "OFF", brightnessPercentage);
                    } else {
                        return String.format(Locale.ENGLISH, "Remote BRG:%d%%", brightnessPercentage);
                    }

                } else {
                    if (savedState.color != null) {
                        String colorString = savedState.color.getColorString();
                        Log.i("BulbManager", "debug label color:" + colorString + " br:" + savedState.brightness);
                        // The (int) cast truncates, so this log can read one below the label: 45.6
                        // logs as 45 but displays as 46.
                        Log.i("BulbManager", "BR:" + (int) (savedState.brightness * 100));
                        return String.format(Locale.ENGLISH, "Remote COLOR:%S BRG:%d%%", colorString, Math.round(savedState.brightness * 100));
                    } else {
                        return String.format(Locale.ENGLISH, "Remote BRG:%d%%", Math.round(savedState.brightness * 100));
                    }
                }
            } else {
                return String.format("Remote RSSI:0 HOPS:0");
            }
        }
    }

    /**
     * Sends once, then re-sends until sendingCount reaches 2. Starting from 0, that is three sends
     * at about 0, 200 and 400 ms. The transport is re-chosen on each send.
     */
    public void setDayLightHarvestingSensorDetails(final int sendingCount, final Device device, final int enable,
                                                   final int lightSensor, final int threshHoldValue, final int delayTime,
                                                   final int samplingTime, final int stepSize) {
        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling setDayLightHarvestingSchedule via socket connection");
            SocketManager.sharedManager().sendSensorConfig(device.getDeviceID(), enable, lightSensor, stepSize, threshHoldValue,
                    delayTime, samplingTime);
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.d("BulbManager", "Calling setDayLightHarvestingSchedule via SQS manager");
            MessageManager.sharedInstance().createSendSensorConfigId(device.getDeviceID(), enable, lightSensor, stepSize, threshHoldValue,
                    delayTime, samplingTime, null);
        } else {
            Log.d("BulbManager", "Calling setDayLightHarvestingSchedule via ble connection");
            VelnovexSDK.sharedManager().sendDayLightWalaSensorDetails(enable, lightSensor, threshHoldValue,
                    delayTime, samplingTime, stepSize, device.getDeviceID());
        }

       // resend twice more, 200 ms apart
       if (sendingCount < 2) {
           // new Handler() binds to the calling thread's Looper, so this method must be called
           // from a thread that has one.
           new Handler().postDelayed(new Runnable() {
               @Override
               public void run() {
                   setDayLightHarvestingSensorDetails(sendingCount+1, device, enable, lightSensor, threshHoldValue,
                           delayTime, samplingTime, stepSize);
               }
           }, 200);
       }

    }

    /**
     * Runs on its own thread and sends twice, 500 ms apart. The transport is re-chosen each time,
     * so the two sends may take different paths.
     */
    public void sendCaliSensorDetails(Device item, int operationMode, int sensingLux, int sensingTime,
                                      int targetLux, int maxBrightness) {
        new Thread(() -> {
            for (int i = 0; i < 2; i++) {
                if (SocketManager.sharedManager().isSocketConnected()) {
                    Log.d("BulbManager", "Calling sendCaliSensorDetails via socket connection");
                    SocketManager.sharedManager().sendCaliSensorConfig(item.getDeviceID(), operationMode,
                            sensingLux, sensingTime, targetLux, maxBrightness);
                } else if (SocketManager.sharedManager().isSQSAvailable()) {
                    Log.d("BulbManager", "Calling sendCaliSensorDetails via SQS manager");
                    MessageManager.sharedInstance().createSendCaliSensorConfigId(item.getDeviceID(),
                            operationMode, sensingLux, sensingTime, targetLux, maxBrightness, null);
                } else {
                    Log.d("BulbManager", "Calling sendCaliSensorDetails via ble connection");
                    // The BLE packing takes the values in a different order (mode, maxBrightness,
                    // time, sensingLux, targetLux) from the socket and SQS calls. Keep each order
                    // as it is.
                    VelnovexSDK.sharedManager().sendAPIRequestBroadCastModeThroughBulb(VelnovexPacking.sendCaliSensorDetails(
                            operationMode, maxBrightness, sensingTime, sensingLux, targetLux), item.getDeviceID());
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void sendStreetLightSensorDetails(Device device, int level) {
        new Thread(() -> {
            for (int i = 0; i < 2; i++) {
                if (SocketManager.sharedManager().isSocketConnected()) {
                    Log.d("BulbManager", "Calling sendStreetLightSensorDetails via socket connection");
                    if (SocketManager.sharedManager().isStreetLightCommandSupportedInThisBsp()) {
                        SocketManager.sharedManager().sendStreetLightSensorConfig(device.getDeviceID(), level);
                    } else {
                        // When the gateway firmware lacks the street-light command, the level is
                        // carried in a calibration-sensor packet with all other fields zero. The
                        // BLE path always uses this form.
                        byte[] data = VelnovexPacking.sendCaliSensorDetails(level, 0, 0, 0, 0);
                        SocketManager.sharedManager().sendMessage(VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(data, device.getDeviceID()));
                    }
                } else if (SocketManager.sharedManager().isSQSAvailable()) {
                    Log.d("BulbManager", "Calling sendStreetLightSensorDetails via SQS manager");
                    if (SocketManager.sharedManager().isStreetLightCommandSupportedInThisBsp()) {
                        MessageManager.sharedInstance().createSendStreetLightSensorConfigId(device.getDeviceID(), level, null);
                    } else {
                        byte[] data = VelnovexPacking.sendCaliSensorDetails(level, 0, 0, 0, 0);
                        // Raw SQS payloads are addressed by the configuration UID, so
                        // configuration must be non-null here.
                        MessageManager.sharedInstance().createRawMessagePayloadWithId(ConfigurationManager.sharedInstance().configuration.getUID(),
                                VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(data, device.getDeviceID()), null);
                    }
                } else {
                    Log.d("BulbManager", "Calling sendStreetLightSensorDetails via ble connection");
                    byte[] data = VelnovexPacking.sendCaliSensorDetails(level, 0, 0, 0, 0);
                    VelnovexSDK.sharedManager().sendAPIRequestBroadCastModeThroughBulb(data, device.getDeviceID());
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * There is no BLE path; the group is only deleted through the gateway.
     */
    public void deleteGroup(int groupId) {
        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.i("BulbManager", "sending deleteGroup on socket");
            SocketManager.sharedManager().sendDeleteGroup(groupId);
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.i("BulbManager", "sending deleteGroup on sqs");
            MessageManager.sharedInstance().createDeleteGroup(ConfigurationManager.sharedInstance().configuration.getUID(), groupId, null);
        }
    }

    public void rebootGateway() {
        if (SocketManager.sharedManager().isSocketConnected()) {
            SocketManager.sharedManager().sendRebootGateway();
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            MessageManager.sharedInstance().createRebootGateway(ConfigurationManager.sharedInstance().configuration.getUID(), null);
        }
    }

    public void deleteGateway() {
        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.i("BulbManager", "sending deleteGateway on socket");
            SocketManager.sharedManager().sendDeleteGateway();
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.i("BulbManager", "sending deleteGateway on sqs");
            MessageManager.sharedInstance().createDeleteGateway(ConfigurationManager.sharedInstance().configuration.getUID(), null);
        }
    }

    /**
     * Runs off the calling thread. Per group, an alarm delete for the first schedule id is
     * broadcast if the group is known locally. The stored schedule data for that index is removed
     * either way, followed by a 1 s pause.
     */
    public void deleteScheduleItem(ScheduleItem item) {
        Executors.newSingleThreadExecutor().execute(() -> {
            int groupsSize = item.groups().size();
            if (SocketManager.sharedManager().isSocketConnected()) {
                for (int j = 0; j < groupsSize; j++) {
                    Group g = ConfigurationManager.sharedInstance().configuration.groupByGroupID(item.groups().get(j).getGroupID());
                    if (g != null) {
                        // scheduleIds must hold at least one entry whenever a group is found.
                        byte[] data = VelnovexPacking.deleteAlarm(item.scheduleIds.get(0));
                        SocketManager.sharedManager().sendMessage(VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(data, g.getGroupID()));
                    }
                    SocketManager.sharedManager().deleteScheduleData(item, j);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Log.d("BulbManager", "-->> onSuccess: deleting schedule item via SOCKET");
            } else if (SocketManager.sharedManager().isSQSAvailable()) {
                for (int j = 0; j < groupsSize; j++) {
                    Group g = ConfigurationManager.sharedInstance().configuration.groupByGroupID(item.groups().get(j).getGroupID());
                    if (g != null) {
                        byte[] data = VelnovexPacking.deleteAlarm(item.scheduleIds.get(0));
                        MessageManager.sharedInstance().createRawMessagePayloadWithId(ConfigurationManager.sharedInstance().configuration.getUID(),
                                VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(data, g.getGroupID()), null);
                    }
                    MessageManager.sharedInstance().createMessageDeleteSchedulePayloadWithID(item, j, null);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.d("BulbManager", "-->> onSuccess: deleting schedule item via SQS");
            } else {
                ScheduleWriteManager.sharedInstance().deleteSchedules(item);
                ScheduleWriteManager.sharedInstance().onScheduleRemoved(item.getUID());
                Log.d("BulbManager", "-->> onSuccess: deleting schedule item via BLE");
            }
        });
    }

    public void deleteAllGroupSchedules(int groupId) {
        Log.i("BulbManager", "Calling deleteEndDeviceSchedules on: " + groupId);
        if (SocketManager.sharedManager().isSocketConnected()) {
            SocketManager.sharedManager().deleteAllGroupSchedules(groupId);
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            MessageManager.sharedInstance().createMessageDeleteAllGroupSchedulePayload(groupId, null);
        } else {
            VelnovexSDK.sharedManager().deleteAllAlarm(groupId);
            // BLE has no acknowledgement here, so the delete is repeated once after 1 s. That
            // repeat uses the calling thread's Looper.
            new Handler().postDelayed(() -> VelnovexSDK.sharedManager().deleteAllAlarm(groupId), 1000);
        }
    }

    public void deleteAllSchedules(int groupId) {
        Log.i("BulbManager", "Calling deleteAllSchedules on: " + groupId);
        if (SocketManager.sharedManager().isSocketConnected()) {
            SocketManager.sharedManager().deleteAllSchedules(groupId);
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            MessageManager.sharedInstance().createMessageDeleteAllSchedulePayload(groupId, null);
        } else {
            VelnovexSDK.sharedManager().deleteAllAlarm(groupId);
            new Handler().postDelayed(() -> VelnovexSDK.sharedManager().deleteAllAlarm(groupId), 1000);
        }
    }

    /**
     * The int parameter is used directly as the broadcast destination id.
     */
    public void deleteSchedulesOnEndDevice(int macAddress) {
        Log.i("BulbManager", "Calling delete all alarms on" + macAddress);
        if (SocketManager.sharedManager().isSocketConnected()) {
            SocketManager.sharedManager().sendMessage(VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.deleteAllAlarm(), macAddress));
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            MessageManager.sharedInstance().createRawMessagePayloadWithId(ConfigurationManager.sharedInstance().configuration.getUID(),
                    VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.deleteAllAlarm(), macAddress), null);
        } else {
            VelnovexSDK.sharedManager().deleteAllAlarm(macAddress);
        }
    }

    public void applySchedule(ScheduleItem item) {
        if (item == null || item.groups().size() == 0) {
            return;
        }
        Group group = item.groups().get(0);
        // The socket path also requires a configured gateway. Without one, a connected socket
        // falls through to SQS or BLE.
        if (SocketManager.sharedManager().isGatewayConfigured() && SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "-->> creating schedule item via socket size -->> " + item.groups().size());
            // Socket and SQS receive only the first group. The BLE branch below walks every group.
            SocketManager.sharedManager().sendScheduleData(item, group);
        } else {
            if (SocketManager.sharedManager().isSQSAvailable()) {
                Log.d("BulbManager", "-->> creating schedule item via sqs");
                MessageManager.sharedInstance().createMessageSchedulePayloadWithID(item, group, null);
            } else {
                Log.d("BulbManager", "-->> creating schedule item via ble");
                for (Group group1 : item.groups()) {
                    int groupId = group1.getGroupID();
                    // A network-wide, non-smart-plug schedule is sent to the broadcast id 0xffff,
                    // using the commands built for the first group.
                    if (item.isNetworkSchedule() && !item.isSmartPlugSchedule()) {
                        groupId = 0xffff;
                    }

                    // A smart-plug schedule is only written to smart-plug groups; all other groups
                    // are skipped.
                    if (item.isSmartPlugSchedule() && !group1.isSmartPlug()) {
                        continue;
                    }

                    byte[] calendarScheduleCommands = item.commandsCalenderSchedule();
                    byte[] commands = item.commandsForDevice(group1);
                    int retryCount = 3;
                    // Each group is written three times. This blocks the calling thread: for a
                    // non-astro schedule, three 1 s calendar pauses plus two 1 s gaps come to
                    // about 5 s per group.
                    while (retryCount > 0) {
                        // The calendar schedule precedes the schedule itself, except for astro
                        // schedules of the older format.
                        if (!item.isAstroSchedule() || item.isAstroNewSchedule()) {
                            try {
                                VelnovexSDK.sharedManager().setCalenderSchedule(calendarScheduleCommands, groupId);
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                Log.e("BulbManager", "Thread inturrupted.." + e.getMessage());
                            }
                        }

                        VelnovexSDK.sharedManager().setSchedule(commands, groupId);
                        retryCount--;

                        if (retryCount > 0) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                Log.e("BulbManager", "Thread inturrupted.." + e.getMessage());
                            }
                        }
                    }
                    // a network-wide schedule is sent once for all groups
                    if (groupId == 0xffff)
                        break;
                }
            }
        }
    }

    /**
     * Runs on a separate executor. The whole enable or disable is repeated three times, 1 s apart,
     * with a further 1 s between groups when there is more than one.
     */
    public void enableDisableSchedule(ScheduleItem gScheduleData, boolean enable) {
        if (gScheduleData == null || gScheduleData.groups().size() == 0)
            return;

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            int retryCount = 3;
            while (retryCount > 0) {
                // The schedule is addressed by its first action id, so actionIds must be
                // non-empty.
                int index = gScheduleData.actionIds.get(0);
                if (gScheduleData.isNetworkSchedule())
                    enableDisableSchedule(index, enable, 65535);
                else {
                    List<Group> groups = gScheduleData.groups();
                    for (Group group : groups) {
                        enableDisableSchedule(index, enable, group.getGroupID());
                        if (groups.size() > 1) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
                retryCount--;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        // shutdown lets the queued task finish and then releases the executor's thread.
        executor.shutdown();
    }

    public void enableDisableSchedule(int index, boolean enable, int endDeviceId) {
        String logMessage = enable ? "Enable Schedule" : "Disable Schedule";
        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.i("BulbManager", "Sending " + logMessage + " via socket");
            SocketManager.sharedManager().sendEnableDisableSchedule(enable, index, endDeviceId);
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.i("BulbManager", "Sending " + logMessage + " via SQS");
            MessageManager.sharedInstance().createEnableDisableSchedule(enable, index, endDeviceId, null);
        } else {
            Log.i("BulbManager", "Sending " + logMessage + " via Ble");
            // With no directly connected device, the Bwfb variant of the SDK call is used instead.
            if (isAtleastOneDeviceConnected()) {
                VelnovexSDK.sharedManager().enableDisableSchedules(index, enable, endDeviceId);
            } else {
                VelnovexSDK.sharedManager().enableDisableSchedulesBwfb(index, enable, endDeviceId);
            }
        }
    }

    public void enterRemoveMode() {
    }

    public void exitRemoveMode() {
    }

    public void sendAddRemoveDeviceInfoToGateway(int command, String macAddress, int type, int addrType) {
        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.i("BulbManager", "Sending sendAddRemoveDeviceInfoToGateway via Socket");
            SocketManager.sharedManager().sendAddRemoveDevice(command, macAddress, type, addrType);
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.i("BulbManager", "Sending sendAddRemoveDeviceInfoToGateway via SQS");
            MessageManager.sharedInstance().createAddRemoveDevice(command, macAddress, type, addrType, null);
        } else {
            // Adding or removing a device is gateway-only; over BLE this just logs.
            Log.w("BulbManager", "sendAddRemoveDeviceInfoToGateway not for BLE");
        }
    }

    public int getRssiForDevice(byte[] discoveryData) {
        return VelnovexSDK.sharedManager().getVelnovexRSSI(discoveryData);
    }

    //region NETWORK CONNECTION STATUS...
    public void startNetworkConnectionStatusTimer(boolean sendImmediately) {
        Log.i("BulbManager", "startNetworkConnectionStatusTimer");
        // The flag keeps a second start from stacking another timer while one is pending.
        if (mIsNetworkStatusTimer) {
            Log.i("BulbManager", "already timer is scheduled");
            return;
        }

        if (sendImmediately) {
            // The optional early send comes 700 ms later, through the calling thread's Looper.
            new Handler().postDelayed(this::sendNetworkConnectionStatus, 700);
        }

        try {
            mNetworkStatusTimer = new Timer();
            // The timer fires once after 10 s. The task sends the status, stops itself and starts
            // again, which clears the flag and gives a repeating 10 s cycle on a new Timer each
            // round.
            mNetworkStatusTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.i("BulbManager", "startNetworkConnectionStatusTimer run");
                    sendNetworkConnectionStatus();
                    stopNetworkConnectionStatusTimer();
                    startNetworkConnectionStatusTimer(false);
                }
            }, 10000);
            // The flag is set only after scheduling succeeds; a failure leaves it false so a later
            // start can retry.
            mIsNetworkStatusTimer = true;
        } catch (Exception ignored) {
        }
    }

    public void stopNetworkConnectionStatusTimer() {
        Log.i("BulbManager", "stopNetworkConnectionStatusTimer");
        if (mNetworkStatusTimer != null) {
            // The flag is cleared before cancelling so that the restart inside the task passes the
            // guard.
            mIsNetworkStatusTimer = false;
            mNetworkStatusTimer.cancel();
            mNetworkStatusTimer = null;
        }
    }

    public boolean isNetworkStatusTimer() {
        return mIsNetworkStatusTimer;
    }

    public boolean isNetworkConnected() {
        if (SocketManager.sharedManager().isSocketConnected()) {
            return true;
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            // Over SQS the network counts as connected only when the gateway status is known and
            // true; a null status counts as disconnected.
            return (SocketManager.sharedManager().getGatewayStatus() != null
                    ? SocketManager.sharedManager().getGatewayStatus() : false);
        } else if (isAtleastOneDeviceConnected()) {
            return true;
        }
        return false;
    }
    //endregion

    private int segmentLengthToLedCount(int segmentLength) {
        // An LED count is one less than the segment length, e.g. 8 gives 7.
        return segmentLength - 1;
    }

}
