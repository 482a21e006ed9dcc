package com.velnovex.data.managers;
import android.os.Handler;
import android.os.Looper;

import co.velnovex.logger.Log;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILFavorite;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexRSSIDelegate;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.VelnovexSDKDelegate;
import com.velnovex.sdk.callbacks.GetDevInfoCallBack;
import com.velnovex.sdk.callbacks.IsSuccessCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends bulb and group commands over the socket, an SQS message or BLE through VelnovexSDK, depending
 * on which is available at send time.
 */
public class BulbManager implements VelnovexSDKDelegate, VelnovexRSSIDelegate {

    private int favoriteIndex;
    /**
     * Used to deliver pairDevice results on the main thread.
     */
    private Handler mainThread = new Handler(Looper.getMainLooper());

    public void updateDeviceInfo(final Device device, final ServiceAgentCallback callback) {
        Log.i("BulbManager", "updateDeviceInfo");
        // The SDK calls this on its own thread, and the result is not posted to the main thread. A
        // null callback means the Device is still updated but no one is told.
        GetDevInfoCallBack devInfoCallback = new GetDevInfoCallBack() {
            @Override
            public void Run(boolean isSuccess, VelnovexSDK.device_info_t deviceInfo) {
                if (isSuccess) {
                    // Firmware and model are stored as decimal strings, so a firmware_ver of 42
                    // becomes "42".
                    device.setCurrentFirmware(Integer.toString(deviceInfo.firmware_ver));
                    device.setModel(Integer.toString(deviceInfo.model_number));
                    device.setBleStackVersionNumber(deviceInfo.ble_stack_ver);
                    device.setBootloaderVersionNumber(deviceInfo.bootlaoder_ver);
                    if (callback != null)
                        callback.onSuccess(device);
                } else {
                    if (callback != null)
                        callback.onFailure(new Exception("Device information update failure."));
                }
            }
        };

        VelnovexSDK.sharedManager().getDeviceInfo(device.getMacAddress(), devInfoCallback);
    }


    public void pairBulb(Device device, Group group, ServiceAgentCallback callback) {
        // Pair the light bulb to given group

        IsSuccessCallBack pair_bulb_cb = new IsSuccessCallBack() {
            @Override
            public void run(boolean sender) {
                // With a null callback nothing after commissioning runs, so a non-gateway bulb
                // also never gets its virtual group IDs written.
                if (callback != null) {
                    if (sender) {
                        // Gateways report success straight away and skip virtual group setup.
                        if (device.isGateway()) {
                            callback.onSuccess(device);
                        } else {
                            List<Group> vgroups = group.getVirtualGroupsForGroup();

                            // A group with no virtual groups reports success immediately, with no
                            // delay.
                            if (vgroups.size() > 0) {
                                Log.i("BulbManager", "Setting virtual groupIds");
                                // Report success only after the virtual group IDs have had time to be written
                                long time = vgroups.size() * 3000L;
                                BulbManager.sharedInstance().setGroupId(vgroups, device.getDeviceID());
                                new Handler(Looper.getMainLooper()).postDelayed(() -> callback.onSuccess(device), time);
                            } else {
                                callback.onSuccess(device);
                            }


                        }
                    } else {
                        callback.onFailure(new Exception("Device pairing failed. - Could not fetch deviceInfo"));
                    }
                }
            }
        };

        Log.d("BulbManager", "during pairing callback -->> " + callback);
        Log.d("BulbManager", "during pairing isSuccessCallBack -->> " + pair_bulb_cb);
        VelnovexSDK.sharedManager().commissionWithId(device.getMacAddress(), group.getGroupID(), device.getDeviceID(), pair_bulb_cb);
    }


    public void pairDevice(byte[] macAddress, int deviceID, int groupID, ServiceAgentCallback callback) {
        IsSuccessCallBack pair_bulb_cb = new IsSuccessCallBack() {
            @Override
            public void run(final boolean sender) {
                // Both outcomes are posted to the main looper, so callers may touch UI directly.
                // callback must not be null.
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (sender) {
                            callback.onSuccess(macAddress);
                        } else {
                            callback.onFailure(new Exception("Device pairing failed. - Could not fetch deviceInfo"));
                        }
                    }
                });
            }
        };

        VelnovexSDK.sharedManager().commissionWithId(macAddress, groupID, deviceID, pair_bulb_cb);
    }

    public void setGatewaySsid(final byte[] macAddress, String ssid, final String psk, final ServiceAgentCallback callback) {

        // Over the socket, success is reported right after sending, with no reply from the
        // gateway. Only the BLE path waits for the SDK's result. In this branch callback must not
        // be null.
        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager","-->> Calling setGatewaySsid via socket connection");
            SocketManager socketmanager = SocketManager.sharedManager();
            VelnovexSDK.sharedManager().getByteDataForAPIRequestByMAC(macAddress, VelnovexPacking.setGatewaySsid(ssid,psk));
            socketmanager.sendMessage(macAddress);
            callback.onSuccess(macAddress);

        } else {
            Log.d("BulbManager","-->>  Calling setGatewaySsid via ble connection");
            VelnovexSDK.sharedManager().setGatewaySsid(macAddress, ssid, psk, new IsSuccessCallBack() {
                @Override
                public void run(final boolean sender) {
                    // In the BLE branch, success calls callback without a null check, while
                    // failure checks first.
                    if (sender) {
                        callback.onSuccess(macAddress);
                        Log.d("BulbManager","-->> Gateway ssid set successfully");
                    } else {
                        if (callback != null)
                            callback.onFailure(new Exception("-->>  Setting ssid to gateway failed"));
                    }
                }
            });
        }

    }

    public void sendAstroLatLngData(double fLatitude, double fLongitude, boolean bInit, int lastGetTimeLatLng,
                                    int lastGetTimeAstro, byte[] destinationID,
                                    final ServiceAgentCallback callback) {

        VelnovexSDK.sharedManager().sendSetAstroLatLng(fLatitude, fLongitude, bInit, lastGetTimeLatLng, lastGetTimeAstro, destinationID, new IsSuccessCallBack() {
            @Override
            public void run(final boolean sender) {
                if (sender) {
                    if (callback != null) {
                        // Success is reported as Boolean.TRUE, and failure as an exception with an
                        // empty message.
                        callback.onSuccess(Boolean.TRUE);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(new Exception(""));
                    }
                }
            }
        });
    }

    /**
     * Runs on a background thread and reports progress through callback.onSuccess(Integer), not on
     * the main thread. callback must not be null. The values run 30, 35, 40, then up to 85, then
     * 90, 95 and 100. If the destination group is not in the configuration, they stop at 85.
     */
    public void changeGroup(Device device, int currentGroup, int destinationBulbGroup, final ServiceAgentCallback callback) {

        // Each call gets its own executor, so overlapping changeGroup calls run at the same time.
        // shutdown() still lets the submitted task run to completion.
        final ExecutorService executorService = Executors.newCachedThreadPool();
        executorService.execute(() -> {

            // Start progress at 25% and clear the group IDs 3 times
            int progress = 25;
            for (int i = 0; i < 3; i++) {

                deleteGroupIds(device);

                progress += 5;
                callback.onSuccess(progress);

                // An interrupt here is caught and ignored, so the loop keeps its full length.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }

            Group targetGroup = ConfigurationManager.sharedInstance().configuration.groupByGroupID(destinationBulbGroup);

            List<Integer> groupIDArray = new ArrayList<>();
            groupIDArray.add(destinationBulbGroup);
            if (targetGroup != null) {
                List<Group> vgroups = targetGroup.getVirtualGroupsForGroup();
                if (vgroups.size() > 0) {
                    for (Group group : vgroups) {
                        groupIDArray.add(group.getGroupID());
                    }
                }
            }

            // Spread progress from 40% to 85% over all group ID writes
            int progIncrement = Math.round((85 - 40) / (groupIDArray.size() * 3f));
            for (final int groupid : groupIDArray) {
                // Each group ID is sent three times, one second apart. No result is read back, so
                // these repeats are the only retry.
                for (int i = 0; i < 3; i++) {
                    final int deviceID = device.getDeviceID();
                    // The transport is chosen again on every attempt: socket first, then SQS, then
                    // BLE. A connection change partway through switches the remaining sends.
                    if (SocketManager.sharedManager().isSocketConnected()) {
                        Log.d("BulbManager","-->> Calling setGroupId via Socket connection");
                        SocketManager.sharedManager()
                                .sendMessage(VelnovexSDK
                                        .sharedManager()
                                        .getGroupBroadcastDataForSocket(VelnovexPacking
                                                .setGroupID(groupid), deviceID));
                    } else if (SocketManager.sharedManager().isSQSAvailable()) {
                        Log.d("BulbManager","-->> Calling setGroupId via SQS connection");
                        MessageManager.sharedInstance().createRawMessagePayloadWithId(ConfigurationManager.sharedInstance().configuration.getUID(),
                                VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking
                                                .setGroupID(groupid),
                                        deviceID), null);
                    } else {
                        Log.d("BulbManager", "-->> Calling setGroupId via Ble");
                        // Over BLE, setGroupID is used when at least one device is connected, and
                        // the BWFb variant is used otherwise.
                        if (this.isAtleastOneDeviceConnected()) {
                            VelnovexSDK.sharedManager().setGroupID(groupid, deviceID);
                        } else {
                            VelnovexSDK.sharedManager().setGroupIDBWFb(groupid, deviceID);
                        }
                    }

                    progress += progIncrement;
                    if (progress > 85) {
                        progress = 85;
                    }
                    callback.onSuccess(progress);

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                    }

                }

            }


            // Brings progress to exactly 85 when rounding left the increments short, so the last
            // phase always starts from 85.
            if (progress < 85) {
                progress = 85;
                callback.onSuccess(progress);
            }


            // Three passes of schedule deletion and default colour. Each adds 5, taking progress
            // from 85 to 100. The whole loop is skipped when targetGroup is null.
            for (int i = 0; i < 3; i++) {
                if (targetGroup != null) {
                    deleteSchedulesOnEndDevice(device.getDeviceID());

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    progress += 5;

                    // Apply the group's default colour
                    setGroupDefaultColor(targetGroup, device);

                    callback.onSuccess(progress);

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }

                    // Updates the local Device model with the group's defaults after the colour
                    // command has gone out.
                    device.setDefaultColorAndBrightness(targetGroup.getDefaultColor(), targetGroup.getDefaultBrightness(), false);
                }
            }


        });
        executorService.shutdown();
    }

    /**
     * Sends one delete-all-group-IDs command on the first transport available. Over BLE it always
     * uses delAllGroupID, with no BWFb variant. Callers repeat it themselves.
     */
    private void deleteGroupIds(Device device) {
        if (SocketManager.sharedManager().isSocketConnected()) {
            SocketManager.sharedManager()
                    .sendMessage(VelnovexSDK
                            .sharedManager()
                            .getGroupBroadcastDataForSocket(VelnovexPacking
                                    .delAllGroupID(), device.getDeviceID()));
            Log.d("BulbManager","-->> Calling delAllGroupID via Socket");
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            MessageManager.sharedInstance().createRawMessagePayloadWithId(ConfigurationManager.sharedInstance().configuration.getUID(),
                    VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking
                                    .delAllGroupID(),
                            device.getDeviceID()), null);
            Log.d("BulbManager","-->> Calling delAllGroupID via SQS");
        } else {
            VelnovexSDK.sharedManager().delAllGroupID(device.getDeviceID());
            Log.d("BulbManager","-->> Calling delAllGroupID via Ble");
        }
    }

    /**
     * Writes the ID targetGroup onto every member addressed by each group in otherGroups. Each
     * group takes about 3 s, and the call returns before any write is sent.
     */
    public void setGroupId(int targetGroup, List<Group> otherGroups) {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {


            for (final Group group : otherGroups) {
                for (int i = 0; i < 3; i++) {
                    if (SocketManager.sharedManager().isSocketConnected()) {
                        Log.d("BulbManager","-->> Calling setGroupId via Socket connection");
                        SocketManager.sharedManager()
                                .sendMessage(VelnovexSDK
                                        .sharedManager()
                                        .getGroupBroadcastDataForSocket(VelnovexPacking
                                                .setGroupID(targetGroup), group.getGroupID()));
                    } else if (SocketManager.sharedManager().isSQSAvailable()) {
                        Log.d("BulbManager","-->> Calling setGroupId via SQS connection");
                        MessageManager.sharedInstance().createRawMessagePayloadWithId(ConfigurationManager.sharedInstance().configuration.getUID(),
                                VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking
                                                .setGroupID(targetGroup),
                                        group.getGroupID()), null);
                    } else {
                        Log.d("BulbManager","-->> Calling setGroupId via Ble");
                        if (this.isAtleastOneDeviceConnected()) {
                            VelnovexSDK.sharedManager().setGroupID(targetGroup, group.getGroupID());
                        } else {
                            VelnovexSDK.sharedManager().setGroupIDBWFb(targetGroup, group.getGroupID());
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }

        });

        executor.shutdown();
    }

    /**
     * Argument order sets direction. This overload writes each listed group's ID onto the address
     * targetGroup, such as a device ID. The int-first overload writes targetGroup onto each listed
     * group's address.
     */
    public void setGroupId(List<Group> otherGroups, int targetGroup) {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {


            for (final Group group : otherGroups) {
                for (int i = 0; i < 3; i++) {
                    if (SocketManager.sharedManager().isSocketConnected()) {
                        Log.d("BulbManager","-->> Calling setGroupId via Socket connection");
                        SocketManager.sharedManager()
                                .sendMessage(VelnovexSDK
                                        .sharedManager()
                                        .getGroupBroadcastDataForSocket(VelnovexPacking
                                                .setGroupID(group.getGroupID()), targetGroup));
                    } else if (SocketManager.sharedManager().isSQSAvailable()) {
                        Log.d("BulbManager","-->> Calling setGroupId via SQS connection");
                        MessageManager.sharedInstance().createRawMessagePayloadWithId(ConfigurationManager.sharedInstance().configuration.getUID(),
                                VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking
                                                .setGroupID(group.getGroupID()),
                                        targetGroup), null);
                    } else {
                        Log.d("BulbManager", "-->> Calling setGroupId via Ble");
                        if (this.isAtleastOneDeviceConnected()) {
                            VelnovexSDK.sharedManager().setGroupID(group.getGroupID(), targetGroup);
                        } else {
                            VelnovexSDK.sharedManager().setGroupIDBWFb(group.getGroupID(), targetGroup);
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }

        });

        executor.shutdown();
    }

    /**
     * Removes the ID targetGroup from the members addressed by each listed group, three sends per
     * group one second apart.
     */
    public void delGroupId(List<Group> otherGroups, int targetGroup) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {

            for (final Group group : otherGroups) {
                for (int i = 0; i < 3; i++) {
                    if (SocketManager.sharedManager().isSocketConnected()) {
                        Log.d("BulbManager","-->> Calling delGroupId via Socket connection");
                        SocketManager.sharedManager()
                                .sendMessage(VelnovexSDK
                                        .sharedManager()
                                        .getGroupBroadcastDataForSocket(VelnovexPacking
                                                        .delGroupID(targetGroup),
                                                group.getGroupID()));
                    } else if (SocketManager.sharedManager().isSQSAvailable()) {
                        Log.d("BulbManager","-->> Calling delGroupId via SQS connection");
                        MessageManager.sharedInstance().createRawMessagePayloadWithId(ConfigurationManager.sharedInstance().configuration.getUID(),
                                VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking
                                                .delGroupID(targetGroup),
                                        group.getGroupID()), null);
                    } else {
                        Log.d("BulbManager","-->> Calling delGroupId via Ble");
                        if (this.isAtleastOneDeviceConnected()) {
                            VelnovexSDK.sharedManager().delGroupID(targetGroup, group.getGroupID());
                        } else {
                            VelnovexSDK.sharedManager().delGroupIDBWFb(targetGroup, group.getGroupID());
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        });

        executor.shutdown();
    }

    /**
     * Removes one group ID from one device, sending it three times about a second apart on the
     * worker thread.
     */
    public void delGroupId(int group, int deviceID) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {

            for (int i = 0; i < 3; i++) {
                if (SocketManager.sharedManager().isSocketConnected()) {
                    Log.d("BulbManager","-->> Calling delGroupId via Socket connection");
                    SocketManager.sharedManager()
                            .sendMessage(VelnovexSDK
                                    .sharedManager()
                                    .getGroupBroadcastDataForSocket(VelnovexPacking
                                            .delGroupID(group), deviceID));
                } else if (SocketManager.sharedManager().isSQSAvailable()) {
                    Log.d("BulbManager","-->> Calling delGroupId via SQS connection");
                    MessageManager.sharedInstance().createRawMessagePayloadWithId(ConfigurationManager.sharedInstance().configuration.getUID(),
                            VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.delGroupID(group),deviceID), null);
                } else {
                    Log.d("BulbManager","-->> Calling delGroupId via Ble");
                    if (this.isAtleastOneDeviceConnected()) {
                        VelnovexSDK.sharedManager().delGroupID(group, deviceID);
                    } else {
                        VelnovexSDK.sharedManager().delGroupIDBWFb(group, deviceID);
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        });

        executor.shutdown();
    }

    /**
     * Clears all group IDs three times, then writes the main group and each virtual group three
     * times each. That takes about 3 s plus 3 s per group ID before callback.onSuccess(null) runs
     * on the worker thread.
     */
    public void applyCurrentGroupToDevice(Device device, final ServiceAgentCallback callback) {
        Log.i("BulbManager", "applyCurrentGroupToDevice");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            Group group = ConfigurationManager.sharedInstance().configuration.groupByDeviceID(device.getDeviceID());
            // When the device belongs to no group, the task ends without calling the callback, so
            // the caller gets neither success nor failure.
            if (group == null) {
                Log.i("BulbManager", "group not found");
                return;
            }
            for (int i = 0; i < 3; i++) {

                if (SocketManager.sharedManager().isSocketConnected()) {
                    Log.d("BulbManager","-->> Calling delGroupId via Socket connection");
                    SocketManager.sharedManager()
                            .sendMessage(VelnovexSDK
                                    .sharedManager()
                                    .getGroupBroadcastDataForSocket(VelnovexPacking
                                            .delAllGroupID(), device.getDeviceID()));
                } else if (SocketManager.sharedManager().isSQSAvailable()) {
                    Log.d("BulbManager","-->> Calling delGroupId via SQS connection");
                    MessageManager.sharedInstance().createRawMessagePayloadWithId(ConfigurationManager.sharedInstance().configuration.getUID(),
                            VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.delAllGroupID(),
                                    device.getDeviceID()), null);
                } else {
                    Log.d("BulbManager","-->> Calling delGroupId via Ble");
                    if (this.isAtleastOneDeviceConnected()) {
                        VelnovexSDK.sharedManager().delAllGroupID(device.getDeviceID());
                    } else {
                        VelnovexSDK.sharedManager().delAllGroupIDBWFb(device.getDeviceID());
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            List<Integer> groupIDArray = new ArrayList<>();
            groupIDArray.add(group.getGroupID());
            if (group.getVirtualGroupsForGroup().size() > 0) {

                for (Group vg : group.getVirtualGroupsForGroup()) {
                    groupIDArray.add(vg.getGroupID());
                }
            }

            for (int groupID : groupIDArray) {
                for (int i = 0; i < 3; i++) {
                    if (SocketManager.sharedManager().isSocketConnected()) {
                        Log.d("BulbManager","-->> Calling setGroupId via Socket connection");
                        SocketManager.sharedManager()
                                .sendMessage(VelnovexSDK
                                        .sharedManager()
                                        .getGroupBroadcastDataForSocket(VelnovexPacking
                                                .setGroupID(groupID),
                                                device.getDeviceID()));
                    } else if (SocketManager.sharedManager().isSQSAvailable()) {
                        Log.d("BulbManager","-->> Calling setGroupId via SQS connection");
                        MessageManager.sharedInstance().createRawMessagePayloadWithId(ConfigurationManager.sharedInstance().configuration.getUID(),
                                VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking
                                                .setGroupID(groupID),
                                        device.getDeviceID()), null);
                    } else {
                        Log.d("BulbManager","-->> Calling setGroupId via Ble");
                        if (this.isAtleastOneDeviceConnected()) {
                            VelnovexSDK.sharedManager().setGroupID(groupID, device.getDeviceID());
                        } else {
                            VelnovexSDK.sharedManager().setGroupIDBWFb(groupID, device.getDeviceID());
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }

            // Apply the default colour
            setGroupDefaultColor(group, device);
            if (callback != null)
                callback.onSuccess(null);
        });
        executor.shutdown();

    }

    public void applyFavorite(ILFavorite group) {
        Log.i("BulbManager", "Setting Favorite:" + group.getDescript());

        // details must hold at least one entry, since get(0) on an empty list throws
        // IndexOutOfBoundsException.
        int totalSize = group.details.details.size();
        // Reset before each favourite is applied. The first detail is passed in directly.
        favoriteIndex = 0;
        applyDelayForFavoriteOperation(totalSize, group.details.details.get(0), group);
    }
}
