package com.velnovex.data.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import co.velnovex.logger.Log;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.ResetResponse;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.data.utils.AppHelper;
import com.velnovex.sdk.VelnovexRSSIDelegate;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.VelnovexSDKDelegate;
import com.velnovex.sdk.callbacks.IsSuccessCallBack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

public class BulbManager implements VelnovexSDKDelegate, VelnovexRSSIDelegate {
    private static BulbManager instance;

    private final List<Device> mConnectedDevices = new ArrayList<>();
    private Context context;
    private boolean searching;
    private boolean isRestoreMode, isRescueMode, isCommandCenterMode;
    private boolean isInSetupMode;
    private ResetResponse rr;
    private int favoriteIndex;
    private boolean mIsNetworkStatusTimer;
    private Timer mNetworkStatusTimer;
    private SparseArray<Integer> firmwareVersionOnServer = new SparseArray<Integer>();
    private boolean mUsingSocket;
    private Handler mainThread = new Handler(Looper.getMainLooper());
    private final List<Device> mGroupIdCheckedDevices = new ArrayList<>();

    public BulbManager() {
        // Every construction makes the new object the SDK delegate, replacing whichever instance
        // held it before.
        VelnovexSDK.sharedManager().setDelegate(this);
        isInSetupMode = false;
    }

    /**
     * A lazily created singleton. synchronized keeps two threads from creating separate instances.
     */
    public static synchronized BulbManager sharedInstance() {
        if (instance == null) {
            instance = new BulbManager();
        }

        return instance;
    }

    /**
     * The input needs at least six colon-separated hex fields. Fewer fields throw
     * ArrayIndexOutOfBoundsException, and a non-hex field throws NumberFormatException. Any fields
     * after the sixth are ignored.
     */
    public static byte[] macStringToBytes(String mac) {
        String[] tmpMacStrings = mac.split(":");
        byte[] retMacBytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            // The bytes are stored in reverse order, so "01:02:03:04:05:06" becomes {0x06, 0x05,
            // 0x04, 0x03, 0x02, 0x01}. byteValue keeps the low 8 bits, so "FF" is stored as -1.
            retMacBytes[5 - i] = Integer.valueOf(Integer.parseInt(tmpMacStrings[i], 16)).byteValue();
        }
        return retMacBytes;
    }

    public boolean isUsingSocket() {
        return mUsingSocket;
    }

    public boolean isBspSupportDst() {
        if (ConfigurationManager.sharedInstance().configuration == null) {
            return false;
        }
        // Returns false when no configuration is loaded. Otherwise it returns true for BSP
        // versions 0x32 (50) and above.
        return ConfigurationManager.sharedInstance().configuration.getBspVersion() >= 0x32;
    }

    public void stopBleAndUseSocket() {
        if (mUsingSocket) return;
        if (ConfigurationManager.sharedInstance().configuration == null) return;

        // The flag is set before teardown starts. The guard above then makes repeated calls return
        // at once.
        mUsingSocket = true;

        // Pending API calls and queued connects are discarded before the bulbs are flagged and
        // disconnected below.
        VelnovexSDK.sharedManager().clearPendingAPIBuffer();
        VelnovexSDK.sharedManager().clearConnectQueue();

        for (Device d : ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices()) {
            VelnovexSDK.sharedManager().setDonotConnectFlag(d.getMacAddress());
            disconnectBulb(d);
        }

        VelnovexSDK.sharedManager().enterDeepSleepMode();
        AppHelper.sendBroadcast(context, "NOTIF_BULB_MANAGER_BULB_DISCONNECTED", null);

        SocketManager.sharedManager().setBleScanRunning(false);
        SocketManager.sharedManager().enableSocket();
        // A gateway connection is opened only when the socket is not already connected.
        if (!SocketManager.sharedManager().isSocketConnected())
            SocketManager.sharedManager().connectToGateway(SocketManager.sharedManager().getDefaultGatewayMac(), SharedPrefManager.sharedManager().getPassword(), 3, context);
    }

    public void stopSocketAndUseBle() {
        if (!mUsingSocket) return;
        if (ConfigurationManager.sharedInstance().configuration == null) return;

        mUsingSocket = false;

        SocketManager.sharedManager().disableSocket();
        VelnovexSDK.sharedManager().exitSleepMode();
        VelnovexSDK.sharedManager().clearAllDonotConnectFlag();

        if (ConfigurationManager.sharedInstance().configuration != null) {
            int networkKey = ConfigurationManager.sharedInstance().configuration.networkKey;
            // The key is written only when it differs from the SDK's current key.
            if (VelnovexSDK.sharedManager().getNetworkKey() != networkKey) {
                VelnovexSDK.sharedManager().setNetworkKey(networkKey);
            }
        }
        // The delegate is set again before retrieveIlumis, so discovery callbacks reach this
        // instance.
        VelnovexSDK.sharedManager().setDelegate(this);
        VelnovexSDK.sharedManager().retrieveIlumis();

        AppHelper.sendBroadcast(context, "NOTIF_BULB_MANAGER_BULB_DISCONNECTED", null);
    }

    public boolean isSearching() {
        return searching;
    }

    public boolean isConnected() {
        final int size = mConnectedDevices.size();
        return size > 0;
    }

    public void init(Context c) {
        // Only the application context is kept, so the long-lived singleton does not hold a
        // shorter-lived context. This must be called before anything that broadcasts.
        context = c.getApplicationContext();
    }

    public void startSearchingBulbs(boolean scanInBackground) {
        SocketManager.sharedManager().disableSocket();

        Log.d("BulbManager", "startSearchingBulbs called");

        VelnovexSDK.sharedManager().setRSSIDelegate(this);

        VelnovexSDK.sharedManager().startSearchVelnovex(scanInBackground);
    }

    public void startBulbManagerWithNetworkKey(int networkKey) {
        SocketManager.sharedManager().disableSocket();
        if (VelnovexSDK.sharedManager().getNetworkKey() != networkKey) {
            VelnovexSDK.sharedManager().setNetworkKey(networkKey);
        }
        VelnovexSDK.sharedManager().setDelegate(this);
        VelnovexSDK.sharedManager().exitSleepMode();
        VelnovexSDK.sharedManager().retrieveIlumis();
    }

    public void enterRestoreMode() {
        isRestoreMode = true;
    }

    public void exitRestoreMode() {
        isRestoreMode = false;
    }

    /**
     * Entering setup mode disconnects every non-deleted configured bulb. Only scans for
     * uncommissioned bulbs connect after that.
     */
    public void enterSetupMode() {
        isInSetupMode = true;
        Configuration cfg = ConfigurationManager.sharedInstance().configuration;

        if (cfg != null) {
            for (Device x : cfg.allNonDeletedDevices()) {
                disconnectBulb(x);
            }
        }
    }

    /**
     * Entering rescue mode also disconnects every non-deleted configured bulb.
     */
    public void enterRescueMode() {
        isRescueMode = true;
        Configuration cfg = ConfigurationManager.sharedInstance().configuration;
        if (cfg != null) {
            for (Device d : cfg.allNonDeletedDevices()) {
                disconnectBulb(d);
            }
        }
    }

    public void enterCommandCenterMode() {
        isCommandCenterMode = true;
        VelnovexSDK.sharedManager().setRSSIDelegate(this);
    }

    public void exitCommandCenterMode() {
        isCommandCenterMode = false;
        VelnovexSDK.sharedManager().setRSSIDelegate(null);
    }

    public int getMaxBleConnection() {
        return VelnovexSDK.sharedManager().getMaxBleConnectionLimit();
    }

    public List<Device> getAllConnectedDevices() {
        synchronized (mConnectedDevices) {
            // A copy is taken under the lock, so callers can iterate without holding it.
            return new ArrayList<>(mConnectedDevices);
        }
    }

    public void exitSetupMode() {
        isInSetupMode = false;
    }

    public void exitRescueMode() {
        isRescueMode = false;
    }

    public void searchForStrongestSignalBulbsExcludingMacs(boolean scanInBackground) {
        searching = true;
        startSearchingBulbs(scanInBackground);
    }

    public void stopSearchingBulbs() {
        VelnovexSDK.sharedManager().stopSearchVelnovex();
        searching = false;
        // The RSSI delegate is shared with command center mode. Clearing it here or in
        // exitCommandCenterMode stops RSSI callbacks for both.
        VelnovexSDK.sharedManager().setRSSIDelegate(null);
    }

    public void connectBulb(Device d, int numRetry) {
        // Virtual devices have no radio link, so connect and disconnect skip them.
        if (d.getIsVirtual()) return;
        if (VelnovexSDK.sharedManager().isVelnovexConnected(d.getMacAddress())) return;
        VelnovexSDK.sharedManager().connectVelnovex(d.getMacAddress(), null);
    }

    public void connectBulb(Device d, final ServiceAgentCallback listener) {
        if (d.getIsVirtual()) return;
        connectBulb(d.getMacAddress(), listener);
    }

    /**
     * The listener is always invoked through mainThread, even when the bulb is already connected.
     * It may be null.
     */
    public void connectBulb(final byte[] macAddress, final ServiceAgentCallback listener) {
        if (VelnovexSDK.sharedManager().isVelnovexConnected(macAddress)) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onSuccess(macAddress);
                }
            });
            return;
        }

        boolean ok = VelnovexSDK.sharedManager().connectVelnovex(macAddress, new IsSuccessCallBack() {
            @Override
            public void run(boolean isSuccess) {
                if (isSuccess) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.onSuccess(macAddress);
                        }
                    });
                } else {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null)
                                listener.onFailure(new RuntimeException("Could not connect to Device"));
                        }
                    });
                }
            }
        });

        // A false return from connectVelnovex is reported as a failure. The message says a connect
        // request is already pending.
        if (!ok) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onFailure(new RuntimeException("Already has pending connect request ilum"));
                }
            });
        }
    }

    public void disconnectAllBulbs() {
        // The local list is cleared before the SDK disconnects.
        synchronized (mConnectedDevices) {
            mConnectedDevices.clear();
        }
        VelnovexSDK.sharedManager().disconnectAll();
    }

    public void disconnectBulb(Device d) {
        if (!d.getIsVirtual())
            disconnectDevice(d.getMacAddress());
    }

    public void disconnectDevice(byte[] macAddr) {
        int i = indexOfDevice(mConnectedDevices, macAddr);

        if (i >= 0) {
            synchronized (mConnectedDevices) {
                mConnectedDevices.remove(i);
            }
        }

        // The SDK disconnect is issued even when the address is not in the local list.
        VelnovexSDK.sharedManager().disconnectVelnovex(macAddr);
    }

    public void dropConnectionWithSlave(byte[] macAddr) {
        VelnovexSDK.sharedManager().dropConnectionWithSlave(macAddr);
    }

    public Device getConnectedDevice(byte[] macAddr) {
        synchronized (mConnectedDevices) {
            for (Device device : mConnectedDevices) {
                // Addresses are compared by content, not by reference. Returns null when no
                // connected device matches.
                if (Arrays.equals(macAddr, device.getMacAddress())) {
                    return device;
                }
            }
            return null;
        }
    }

    @Override
    public void didUpdateRSSI(byte[] macAddress, int rssi) {
        Log.i("BulbManager", "didUpdateRSSI called");
        // Only the address is broadcast. The rssi value is not included.
        AppHelper.sendBroadcast(context, "NOTIF_RSSI_UPDATED", Device.macAddressString(macAddress));
    }

    @Override
    public void didScanVelnovex(final byte[] macAddress, final int modelNum, final boolean isCommissioned, final boolean isIgnored, final int rssi) {
        Log.d("BulbManager", "Setup mode:" + isInSetupMode + " modelNum:" + modelNum + " macAddress:" + VelnovexSDK.bytesToString(macAddress));
        // Scan results with model number 0 are discarded before any mode handling.
        if (modelNum == 0)
            return;

        // The mode flags are read when the runnable runs on the main thread, not when the scan
        // arrives. A mode change made in between decides how this scan is handled.
        mainThread.post(new Runnable() {
            public void run() {
                // The modes are checked in a fixed order: command center, then setup, then
                // uncommissioned, then rescue. The default connect is skipped while restore mode
                // is on.
                if (isCommandCenterMode) {
                    Log.i("BulbManager", "commandcentermode" + isCommissioned);
                    final String deviceMac = Device.macAddressString(macAddress);
                    AppHelper.sendBroadcast(context, "NOTIF_DEVICE_FOUND", deviceMac);
                } else if (isInSetupMode) {
                    if (!isCommissioned) {
                        // isIgnored is passed as failIfAlreadyConnected, so tryConnect never
                        // connects an ignored bulb.
                        tryConnect(macAddress, isIgnored, rssi);
                    }
                } else if (!isCommissioned) {
                    didFindUnpairedVelnovex(macAddress, modelNum);
                } else {
                    Log.d("BulbManager", "Setup mode: try connect modelNum:" + modelNum + " macAddress:" + VelnovexSDK.bytesToString(macAddress));
                    if (isRescueMode) {
                        Log.d("BulbManager", "isIn Rescue Mode");
                        didDeletedFromConfiguration(macAddress);
                    } else if (!isRestoreMode) {
                        tryConnect(macAddress, isIgnored, rssi);
                    }
                }
            }
        });
    }

    @Override
    public void addedToMesh(byte[] macAddress, byte[] meshAddress) {
        Log.i("BulbManager", "Added to mesh" + VelnovexSDK.bytesToString(macAddress));
        Device dev = ConfigurationManager.sharedInstance().configuration.deviceByMacAddress(macAddress);
        if (dev != null) {
            dev.setIsOnline(true);
        }
        final String deviceMac = Device.macAddressString(macAddress);
        didDeletedFromConfiguration(macAddress);
        AppHelper.sendBroadcast(context, "NOTIF_BULB_MANAGER_BULB_CONNECTED", deviceMac);
    }

    @Override
    public void removedFromMesh(byte[] macAddress) {
        Device dev = ConfigurationManager.sharedInstance().configuration.deviceByMacAddress(macAddress);
        if (dev != null) {
            dev.setIsOnline(false);
        }
        final String deviceMac = Device.macAddressString(macAddress);
        AppHelper.sendBroadcast(context, "NOTIF_BULB_MANAGER_BULB_DISCONNECTED", deviceMac);
    }

    /**
     * The early returns run in order: FOTA mode, already connected, the failIfAlreadyConnected
     * flag, then a connect already in progress. The result of the connect is only logged.
     */
    public void tryConnect(final byte[] macAddress, boolean failIfAlreadyConnected, int rssi) {
        if (VelnovexSDK.sharedManager().isInFOTAMode()) {
            Log.i("BulbManager", "didScanVelnovex - One who called enter FOTA mode will take care of connecting to velnovex. Do nothing.");
            return;
        }

        if (VelnovexSDK.sharedManager().isVelnovexConnected(macAddress)) {
            return;
        }

        if (failIfAlreadyConnected) {
            Log.v("BulbManager", "didScanVelnovex - " + VelnovexSDK.bytesToString(macAddress) + " is already connected to some other device or velnovex");
            return;
        }

        if (VelnovexSDK.sharedManager().isConnectingToVelnovex(macAddress)) {
            // Already trying to connect
            return;
        }

        VelnovexSDK.sharedManager().connectVelnovex(macAddress, new IsSuccessCallBack() {
            @Override
            public void run(boolean isSuccess) {
                if (isSuccess) Log.i("BulbManager", "didScanVelnovex - Connection to " + VelnovexSDK.bytesToString(macAddress) + " succeeded");
                else Log.e("BulbManager", "didScanVelnovex - Connection to " + VelnovexSDK.bytesToString(macAddress) + " failed");
            }
        });
    }

    @Override
    public void didFindiLumi(final byte[] macAddress, final boolean isCommissioned, int velnoVexType, int modelNumber) {
        Log.v("BulbManager", "didFindiLumi - " + VelnovexSDK.bytesToString(macAddress) + " - " + isCommissioned + " - " + velnoVexType);
        if (ConfigurationManager.sharedInstance().configuration == null) {
            Log.w("BulbManager", "didFindiLumi received while configuration was not loaded");
            return;
        }

        // In command center mode the bulb is only announced. It is never added to
        // mConnectedDevices and is not marked online.
        if (isCommandCenterMode) {
            Log.i("BulbManager", "is in commandcentermode");
            final String deviceMac = Device.macAddressString(macAddress);
            AppHelper.sendBroadcast(context, "NOTIF_BULB_MANAGER_BULB_CONNECTED", deviceMac);
            return;
        }

        // The poll manager is initialised when the first bulb is found, that is while the
        // connected list is still empty.
        if (mConnectedDevices.isEmpty()) {
            SqsPollManager.sharedInstance().init(context);
        }

        Device tmpBulb = ConfigurationManager.sharedInstance().configuration.deviceByMacAddress(macAddress);

        if (tmpBulb == null) {
            tmpBulb = Device.newDevice();

            tmpBulb.setMacAddress(macAddress);
            // This default name is what the check below uses to treat a bulb as unnamed. While the
            // bulb keeps it, no firmware-update broadcast is sent.
            tmpBulb.setName("VelnovexBulb(" + tmpBulb.macAddressString() + ")");
            tmpBulb.setModel(Integer.toString(modelNumber));
            Log.i("BulbManager", "Bulb is commissioned but not in this configuration!" + VelnovexSDK.bytesToString(macAddress) + " model number: " + modelNumber);
        }

        if (isCommissioned) {
            if (firmwareVersionOnServer.size() > 0) {
                for (int i = 0; i < firmwareVersionOnServer.size(); i++) {
                    final int key = firmwareVersionOnServer.keyAt(i);
                    firmwareVersionOnServer.get(key);
                }

                // if name contains default, user did not name the bulb yet. So, we forgo firmware updates.  Updates will be considered after user names the bulb.
                int firmwareVersion = VelnovexSDK.sharedManager().getFirmwareVersionIfAvailable(macAddress);
                if (firmwareVersion >= 0) {
                    tmpBulb.setCurrentFirmware(Integer.toString(firmwareVersion));
                }
                if (!("VelnovexBulb(" + tmpBulb.macAddressString() + ")").equals(tmpBulb.getName())) {
                    Integer firmwareVersionFromServer = firmwareVersionOnServer.get(tmpBulb.getModelNumber());
                    Log.i("FirmwareManager", "didFindiLumi \n device firmware  = " + firmwareVersion + "\n bulb model num =" + tmpBulb.getModelNumber() + "\n Firmware on server  = " + firmwareVersionFromServer);
                    // An update is offered only when the server lists a version for this model and
                    // the bulb's current version is lower.
                    if (firmwareVersionFromServer != null && tmpBulb.getCurrentFirmwareNumber() < firmwareVersionFromServer) {
                        final String deviceId = String.valueOf(tmpBulb.getDeviceID());
                        AppHelper.sendBroadcast(context, "NOTIF_DEVICE_NEEDS_FIRMWARE_UPDATE", deviceId);
                    }
                }
            }

            didDeletedFromConfiguration(macAddress);
            Log.d("BulbManager", "checkGroupId:start checkGroupId Check..");
            if (isDeviceConnected(tmpBulb)) {
                Log.d("BulbManager", "checkGroupId: device connected ..");
                updateCommissionedDeviceInfo(macAddress);
            }
        }

        // A type of 0 leaves the device's existing type unchanged.
        if (velnoVexType != 0) {
            Log.i("BulbManager", "setting device type");
            tmpBulb.setDeviceType(velnoVexType);
        }
        final int firmwareVersionIfAvailable = VelnovexSDK.sharedManager().getFirmwareVersionIfAvailable(macAddress);
        if (firmwareVersionIfAvailable >= 0) {
            tmpBulb.setCurrentFirmware(Integer.toString(firmwareVersionIfAvailable));
        }

        addDeviceToConnectedList(tmpBulb);

        // The date and time are broadcast once per configuration. The configuration is recorded
        // right after, and the custom effect colours follow 1000 ms later.
        if (isDeviceConnected(tmpBulb) && !ConfigurationManager.sharedInstance().isDateTimeAlreadySent()) {
            VelnovexSDK.sharedManager().setBroadcastDateTimeSameAsiOSForAllDevices(isBspSupportDst(), Arrays.asList(0xffff));

            ConfigurationManager.sharedInstance().addCurrentConfigToAlreadyDateTimeSendList();
            (new Handler(Looper.getMainLooper())).postDelayed(this::sendCustomColorForEffectsToAllDevices, 1000);
        }

        final String deviceMac = Device.macAddressString(macAddress);
        Log.d("BulbManager", "didFindVelnovex velnovex model num:"+modelNumber);
        // Model 87 gets its own broadcast and is not marked online.
        if(modelNumber == 87){
            AppHelper.sendBroadcast(context, "NOTIF_UNPAIRED_LIGHT_LINK_CONNECTED", deviceMac);
        }else{
            AppHelper.sendBroadcast(context, "NOTIF_BULB_MANAGER_BULB_CONNECTED", deviceMac);
            tmpBulb.setIsOnline(true);
        }

        sendNetworkConnectionStatus();
    }

    private void updateCommissionedDeviceInfo(byte[] macAddress) {
        Configuration cfg = ConfigurationManager.sharedInstance().configuration;
        if (cfg != null) {
            Log.d("BulbManager", "updateCommissionedDeviceInfo- config not null");
            Device dev = null;
            for (Device d : cfg.allNonDeletedDevices()) {
                if (Arrays.equals(macAddress, d.getMacAddress())) {
                    Log.d("BulbManager", "updateCommissionedDeviceInfo-device found in config..");
                    dev = d;
                    break;
                }
            }
            // Only a device that is in the configuration and that the SDK reports as connected is
            // refreshed.
            if (dev != null && VelnovexSDK.sharedManager().isVelnovexConnected(macAddress)) {
                Log.i("BulbManager", "updateCommissionedDeviceInfo- updating device type");
                Device finalDeviceInConfig = dev;
                // The group-id check runs 500 ms later whether the type query succeeds or fails.
                // The returned type is not used here.
                getDeviceType(dev, new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        super.onSuccess(result);
                        final int deviceType = (Integer) result;
                        Log.i("BulbManager", "updateCommissionedDeviceInfo-success update device type");
                        // Handler() with no argument binds to the calling thread's Looper. This
                        // callback must therefore arrive on a thread that has one.
                        new Handler().postDelayed(() -> {
                            checkDeviceGroupId(cfg, finalDeviceInConfig);
                        },500l);

                    }

                    @Override
                    public void onFailure(Exception e) {
                        super.onFailure(e);
                        Log.i("BulbManager", "updateCommissionedDeviceInfo-error update device type");
                        new Handler().postDelayed(() -> {
                            checkDeviceGroupId(cfg, finalDeviceInConfig);
                        },500l);

                    }
                });
            }

        }
    }
}
