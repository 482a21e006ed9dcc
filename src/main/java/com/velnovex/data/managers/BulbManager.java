/*
 * Connects the app to a mesh of lights and related devices. It acts as the VelnovexSDK delegate,
 * turning scan, connect and disconnect events into local broadcasts, online flags and a list of
 * connected devices. Most commands try three routes in a fixed order: the gateway socket when
 * SocketManager reports it connected, else a MessageManager payload when SQS is available, else
 * direct BLE calls. When no BLE link is up, they often fall back to BWFb variants. Mode flags for
 * setup, rescue, restore and command-center decide how scan results are handled. Default effects
 * are kept in SharedPrefManager keys that several methods read and clear.
 */
package com.velnovex.data.managers;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import co.velnovex.logger.Log;
import com.velnovex.data.models.ColorPattern;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.CustomEffectColor;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Effect;
import com.velnovex.data.models.EffectDetail;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.models.ILFavorite;
import com.velnovex.data.models.ILFavoriteDetail;
import com.velnovex.data.models.ResetResponse;
import com.velnovex.data.models.ScheduleItem;
import com.velnovex.data.models.State;
import com.velnovex.data.models.StripControllerChannel;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.data.utils.AppHelper;
import com.velnovex.data.utils.CompletionCallback;
import com.velnovex.data.utils.JsonHelper;
import com.velnovex.data.utils.PackedCommandQueue;
import com.velnovex.sdk.VelnovexDef;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexRSSIDelegate;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.VelnovexSDKDelegate;
import com.velnovex.sdk.callbacks.GetBytesCallBack;
import com.velnovex.sdk.callbacks.GetDevInfoCallBack;
import com.velnovex.sdk.callbacks.GetGroupIDsCallBack;
import com.velnovex.sdk.callbacks.GetNumberCallBack;
import com.velnovex.sdk.callbacks.IsSuccessCallBack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton that serves as both the SDK delegate and the RSSI delegate. Between callbacks it keeps
 * the connected-device list, the mode flags, the server firmware table and the network status
 * timer. Commands read SocketManager state on every call, so the route can change from one call to
 * the next without any switch being made here.
 */
public class BulbManager implements VelnovexSDKDelegate, VelnovexRSSIDelegate {
    /**
     * Created lazily by sharedInstance(). The constructor is also public, and each new instance
     * registers itself as the SDK delegate, so the most recently built instance receives the
     * callbacks.
     */
    private static BulbManager instance;

    /**
     * Devices this manager treats as connected over BLE. didFindiLumi fills it through
     * addDeviceToConnectedList, and disconnect calls and callbacks empty it. Most accesses lock on
     * the list itself because SDK callbacks and UI calls reach it from different threads. Entries
     * are matched by MAC bytes, not by object identity.
     */
    private final List<Device> mConnectedDevices = new ArrayList<>();
    /**
     * Application context stored by init(). Every broadcast in this class passes this field, so
     * init() must run before the first broadcast.
     */
    private Context context;
    /**
     * True from searchForStrongestSignalBulbsExcludingMacs until stopSearchingBulbs. While it is
     * set, didDisconnectediLumi also reports disconnects of MACs that are not in the
     * configuration.
     */
    private boolean searching;
    /**
     * Scan-handling modes, each set and cleared by its enter and exit methods. didScanVelnovex
     * checks command-center mode first, so it wins over the others. Rescue mode turns commissioned
     * scan hits into deleted-device checks. Restore mode stops automatic connects to commissioned
     * devices.
     */
    private boolean isRestoreMode, isRescueMode, isCommandCenterMode;
    /**
     * While true, didScanVelnovex connects to the uncommissioned devices it sees instead of
     * reporting them as unpaired.
     */
    private boolean isInSetupMode;
    /**
     * Most recent ResetResponse built by the reset methods and passed to their callbacks.
     * resetBulb and resetDevice create it inside the completion handler; resetGroup creates it
     * before anything is sent.
     */
    private ResetResponse rr;
    /**
     * Index in the favorite's detail list reached by applyDelayForFavoriteOperation. applyFavorite
     * resets it to 0, and it advances after each detail is applied.
     */
    private int favoriteIndex;
    /**
     * Tracks whether mNetworkStatusTimer is scheduled. It blocks a second timer chain, and while
     * it is set didDisconnectediLumi does not send its own status broadcast.
     */
    private boolean mIsNetworkStatusTimer;
    private Timer mNetworkStatusTimer;
    /**
     * Newest firmware version per model number, as passed to setFirmwareVersionOnServer. An empty
     * array means server data has not been loaded, which also disables the firmware comparison in
     * didFindiLumi.
     */
    private SparseArray<Integer> firmwareVersionOnServer = new SparseArray<Integer>();
    /**
     * Set by stopBleAndUseSocket and cleared by stopSocketAndUseBle. Each of those returns early
     * when this flag already matches its target state.
     */
    private boolean mUsingSocket;
    /**
     * Handler on the main looper. SDK results and scan handling are posted through it so listeners
     * run on the UI thread.
     */
    private Handler mainThread = new Handler(Looper.getMainLooper());
    /**
     * Devices whose stored group IDs have already been compared with the configuration.
     * checkDeviceGroupId adds a device only after a successful query that found its group, so each
     * such MAC is checked at most once. Nothing in this class removes entries.
     */
    private final List<Device> mGroupIdCheckedDevices = new ArrayList<>();

    /**
     * The delegate is registered at once, so scan and connection callbacks can arrive before
     * init() has stored a context.
     */
    public BulbManager() {
        VelnovexSDK.sharedManager().setDelegate(this);
        isInSetupMode = false;
    }

    /**
     * Synchronized so that two threads cannot both see a null instance and each build a manager.
     */
    public static synchronized BulbManager sharedInstance() {
        if (instance == null) {
            instance = new BulbManager();
        }

        return instance;
    }

    /**
     * Parses a colon-separated MAC and stores its octets in reverse order. Example:
     * "01:02:03:04:05:06" gives {6,5,4,3,2,1}. Exactly six fields are read. Fewer fields raise an
     * index error, extra fields are ignored, and a field that is not hex makes parseInt throw
     * NumberFormatException.
     */
    public static byte[] macStringToBytes(String mac) {
        String[] tmpMacStrings = mac.split(":");
        byte[] retMacBytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            // byteValue keeps the low eight bits, so "FF" (255) is stored as -1 in the signed
            // byte.
            retMacBytes[5 - i] = Integer.valueOf(Integer.parseInt(tmpMacStrings[i], 16)).byteValue();
        }
        return retMacBytes;
    }

    public boolean isUsingSocket() {
        return mUsingSocket;
    }

    /**
     * True when the loaded configuration's BSP version is 0x32 or higher, and false when no
     * configuration is loaded. The result is passed as the DST flag to every date/time command in
     * this class.
     */
    public boolean isBspSupportDst() {
        if (ConfigurationManager.sharedInstance().configuration == null) {
            return false;
        }
        return ConfigurationManager.sharedInstance().configuration.getBspVersion() >= 0x32;
    }

    /**
     * Hands control from BLE to the gateway socket, and only when a configuration is loaded. The
     * flag is set first, so repeated calls return early. Queued SDK work is dropped. Each
     * non-deleted device is flagged do-not-connect before it is disconnected, so the SDK will not
     * reconnect it. The radio is then put into deep sleep, and one disconnected broadcast without
     * a MAC goes out.
     */
    public void stopBleAndUseSocket() {
        if (mUsingSocket) return;
        if (ConfigurationManager.sharedInstance().configuration == null) return;

        mUsingSocket = true;

        VelnovexSDK.sharedManager().clearPendingAPIBuffer();
        VelnovexSDK.sharedManager().clearConnectQueue();

        for (Device d : ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices()) {
            VelnovexSDK.sharedManager().setDonotConnectFlag(d.getMacAddress());
            disconnectBulb(d);
        }

        VelnovexSDK.sharedManager().enterDeepSleepMode();
        AppHelper.sendBroadcast(context, "NOTIF_BULB_MANAGER_BULB_DISCONNECTED", null);

        // BLE scanning is marked stopped before the socket is enabled. A gateway connection is
        // opened only if none is up, using the stored default gateway MAC and password.
        SocketManager.sharedManager().setBleScanRunning(false);
        SocketManager.sharedManager().enableSocket();
        if (!SocketManager.sharedManager().isSocketConnected())
            SocketManager.sharedManager().connectToGateway(SocketManager.sharedManager().getDefaultGatewayMac(), SharedPrefManager.sharedManager().getPassword(), 3, context);
    }

    /**
     * Reverses stopBleAndUseSocket. The socket is disabled, the SDK leaves sleep mode,
     * do-not-connect flags are cleared, the network key is synced from the configuration (written
     * only when it differs), and a retrieve starts so devices reconnect over BLE.
     */
    public void stopSocketAndUseBle() {
        if (!mUsingSocket) return;
        if (ConfigurationManager.sharedInstance().configuration == null) return;

        mUsingSocket = false;

        SocketManager.sharedManager().disableSocket();
        VelnovexSDK.sharedManager().exitSleepMode();
        VelnovexSDK.sharedManager().clearAllDonotConnectFlag();

        if (ConfigurationManager.sharedInstance().configuration != null) {
            int networkKey = ConfigurationManager.sharedInstance().configuration.networkKey;
            if (VelnovexSDK.sharedManager().getNetworkKey() != networkKey) {
                VelnovexSDK.sharedManager().setNetworkKey(networkKey);
            }
        }
        // Re-registering before retrieveIlumis ensures the callbacks produced by the retrieve
        // reach this manager.
        VelnovexSDK.sharedManager().setDelegate(this);
        VelnovexSDK.sharedManager().retrieveIlumis();

        AppHelper.sendBroadcast(context, "NOTIF_BULB_MANAGER_BULB_DISCONNECTED", null);
    }

    public boolean isSearching() {
        return searching;
    }

    /**
     * Looks only at the local list. isAtleastOneDeviceConnected checks each entry against the
     * SDK's live link state instead.
     */
    public boolean isConnected() {
        final int size = mConnectedDevices.size();
        return size > 0;
    }

    /**
     * Keeps the application context rather than the one passed in, so an Activity given here is
     * not held by the singleton.
     */
    public void init(Context c) {
        context = c.getApplicationContext();
    }

    /**
     * Starting a scan disables the socket and makes this manager the RSSI delegate.
     * stopSearchingBulbs and exitCommandCenterMode remove that delegate again.
     */
    public void startSearchingBulbs(boolean scanInBackground) {
        SocketManager.sharedManager().disableSocket();

        Log.d("BulbManager", "startSearchingBulbs called");

        VelnovexSDK.sharedManager().setRSSIDelegate(this);

        VelnovexSDK.sharedManager().startSearchVelnovex(scanInBackground);
    }

    /**
     * Brings BLE up for one network. The socket is disabled and the SDK key is changed only if it
     * differs. The SDK then leaves sleep mode and starts retrieving devices; their results come
     * back through didFindiLumi and the other delegate callbacks.
     */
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
     * Drops the BLE link to every non-deleted configured device. While setup mode is on,
     * didScanVelnovex connects only to uncommissioned devices. Without a configuration, only the
     * flag changes.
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
     * Like setup mode, this disconnects every configured device. While rescue mode is on,
     * commissioned devices seen in a scan are only checked against the configuration and may be
     * reported as deleted; they are not connected.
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

    /**
     * Command-center mode takes the RSSI delegate. exitCommandCenterMode sets it to null, which
     * also ends RSSI updates for a scan started earlier.
     */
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

    /**
     * Returns a copy made under the list lock, so callers can iterate while callbacks change the
     * real list.
     */
    public List<Device> getAllConnectedDevices() {
        synchronized (mConnectedDevices) {
            return new ArrayList<>(mConnectedDevices);
        }
    }

    public void exitSetupMode() {
        isInSetupMode = false;
    }

    public void exitRescueMode() {
        isRescueMode = false;
    }

    /**
     * Sets the searching flag and starts a scan. The flag stays true until stopSearchingBulbs.
     */
    public void searchForStrongestSignalBulbsExcludingMacs(boolean scanInBackground) {
        searching = true;
        startSearchingBulbs(scanInBackground);
    }

    /**
     * Stops the SDK scan, clears the flag and removes the RSSI delegate. This also ends RSSI
     * broadcasts in command-center mode if that mode is active.
     */
    public void stopSearchingBulbs() {
        VelnovexSDK.sharedManager().stopSearchVelnovex();
        searching = false;
        VelnovexSDK.sharedManager().setRSSIDelegate(null);
    }

    /**
     * Fire-and-forget connect. Virtual devices and MACs that are already connected are skipped,
     * and no result is reported.
     */
    public void connectBulb(Device d, int numRetry) {
        if (d.getIsVirtual()) return;
        if (VelnovexSDK.sharedManager().isVelnovexConnected(d.getMacAddress())) return;
        VelnovexSDK.sharedManager().connectVelnovex(d.getMacAddress(), null);
    }

    /**
     * A virtual device returns here without the listener being called at all.
     */
    public void connectBulb(Device d, final ServiceAgentCallback listener) {
        if (d.getIsVirtual()) return;
        connectBulb(d.getMacAddress(), listener);
    }

    /**
     * Every outcome reaches the listener on the main thread. An already connected MAC succeeds at
     * once, and the SDK callback maps to onSuccess or onFailure. The listener may be null, in
     * which case results are dropped.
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

    /**
     * The local list is cleared before the SDK is asked to disconnect, so later disconnect
     * callbacks find nothing left to remove.
     */
    public void disconnectAllBulbs() {
        synchronized (mConnectedDevices) {
            mConnectedDevices.clear();
        }
        VelnovexSDK.sharedManager().disconnectAll();
    }

    /**
     * Virtual devices have no BLE link, so only real devices are disconnected.
     */
    public void disconnectBulb(Device d) {
        if (!d.getIsVirtual())
            disconnectDevice(d.getMacAddress());
    }

    /**
     * Removes the MAC from the local list if it is there, then always asks the SDK to disconnect,
     * even for a MAC that was never tracked.
     */
    public void disconnectDevice(byte[] macAddr) {
        int i = indexOfDevice(mConnectedDevices, macAddr);

        if (i >= 0) {
            synchronized (mConnectedDevices) {
                mConnectedDevices.remove(i);
            }
        }

        VelnovexSDK.sharedManager().disconnectVelnovex(macAddr);
    }

    public void dropConnectionWithSlave(byte[] macAddr) {
        VelnovexSDK.sharedManager().dropConnectionWithSlave(macAddr);
    }

    /**
     * Linear search by MAC under the list lock. Returns null when the MAC is not tracked.
     */
    public Device getConnectedDevice(byte[] macAddr) {
        synchronized (mConnectedDevices) {
            for (Device device : mConnectedDevices) {
                if (Arrays.equals(macAddr, device.getMacAddress())) {
                    return device;
                }
            }
            return null;
        }
    }

    /**
     * The broadcast carries only the MAC string. The rssi value is not included, so listeners must
     * get signal strength some other way.
     */
    @Override
    public void didUpdateRSSI(byte[] macAddress, int rssi) {
        Log.i("BulbManager", "didUpdateRSSI called");
        AppHelper.sendBroadcast(context, "NOTIF_RSSI_UPDATED", Device.macAddressString(macAddress));
    }

    /**
     * Scan callback. Model number 0 is dropped here, before any mode is checked. Everything else
     * is handled on the main thread in this order: command-center mode broadcasts every hit; setup
     * mode connects to uncommissioned devices; otherwise uncommissioned hits go to
     * didFindUnpairedVelnovex, and commissioned ones are either checked for deletion in rescue
     * mode or connected when restore mode is off.
     */
    @Override
    public void didScanVelnovex(final byte[] macAddress, final int modelNum, final boolean isCommissioned, final boolean isIgnored, final int rssi) {
        Log.d("BulbManager", "Setup mode:" + isInSetupMode + " modelNum:" + modelNum + " macAddress:" + VelnovexSDK.bytesToString(macAddress));
        if (modelNum == 0)
            return;

        mainThread.post(new Runnable() {
            public void run() {
                if (isCommandCenterMode) {
                    Log.i("BulbManager", "commandcentermode" + isCommissioned);
                    final String deviceMac = Device.macAddressString(macAddress);
                    AppHelper.sendBroadcast(context, "NOTIF_DEVICE_FOUND", deviceMac);
                } else if (isInSetupMode) {
                    // isIgnored is passed as tryConnect's failIfAlreadyConnected, so a device the
                    // scan marks as ignored is not connected.
                    if (!isCommissioned) {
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

    /**
     * A device that joined the mesh is marked online if it is configured, and checked against the
     * configuration so that a removed device triggers the deleted broadcast. It is then reported
     * as connected whether or not it is configured.
     */
    @Override
    public void addedToMesh(byte[] macAddress, byte[] meshAddress) {
        Log.i("BulbManager", "Added to mesh" + VelnovexSDK.bytesToString(macAddress));
        Configuration cfg = ConfigurationManager.sharedInstance().configuration;
        Device dev = cfg != null ? cfg.deviceByMacAddress(macAddress) : null;
        if (dev != null) {
            dev.setIsOnline(true);
        }
        final String deviceMac = Device.macAddressString(macAddress);
        didDeletedFromConfiguration(macAddress);
        AppHelper.sendBroadcast(context, "NOTIF_BULB_MANAGER_BULB_CONNECTED", deviceMac);
    }

    /**
     * Marks a configured device offline and broadcasts its MAC as disconnected. The connected list
     * is not changed here; that happens in didDisconnectediLumi.
     */
    @Override
    public void removedFromMesh(byte[] macAddress) {
        Configuration cfg = ConfigurationManager.sharedInstance().configuration;
        Device dev = cfg != null ? cfg.deviceByMacAddress(macAddress) : null;
        if (dev != null) {
            dev.setIsOnline(false);
        }
        final String deviceMac = Device.macAddressString(macAddress);
        AppHelper.sendBroadcast(context, "NOTIF_BULB_MANAGER_BULB_DISCONNECTED", deviceMac);
    }

    /**
     * Starts a BLE connect only if none of these apply: the SDK is in FOTA mode, the MAC is
     * already connected, the caller passed true for failIfAlreadyConnected, or a connect to this
     * MAC is already in progress. The result of connectVelnovex is only logged, and the rssi
     * argument is not read.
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

    /**
     * SDK callback for a device that answered over BLE; it is ignored while no configuration is
     * loaded. In command-center mode it only broadcasts connected. Otherwise it finds or builds
     * the Device and runs firmware, deletion and group checks for commissioned devices. It then
     * stores type and firmware, adds the device to the connected list and, the first time per
     * configuration, sends date/time and custom effect colors. Last come the connection broadcast
     * and a status broadcast.
     */
    @Override
    public void didFindiLumi(final byte[] macAddress, final boolean isCommissioned, int velnoVexType, int modelNumber) {
        Log.v("BulbManager", "didFindiLumi - " + VelnovexSDK.bytesToString(macAddress) + " - " + isCommissioned + " - " + velnoVexType);
        if (ConfigurationManager.sharedInstance().configuration == null) {
            Log.w("BulbManager", "didFindiLumi received while configuration was not loaded");
            return;
        }

        if (isCommandCenterMode) {
            Log.i("BulbManager", "is in commandcentermode");
            final String deviceMac = Device.macAddressString(macAddress);
            AppHelper.sendBroadcast(context, "NOTIF_BULB_MANAGER_BULB_CONNECTED", deviceMac);
            return;
        }

        // An empty list means this is the first device found since the list was last emptied, and
        // SQS polling is initialised at that moment.
        if (mConnectedDevices.isEmpty()) {
            SqsPollManager.sharedInstance().init(context);
        }

        Device tmpBulb = ConfigurationManager.sharedInstance().configuration.deviceByMacAddress(macAddress);

        // An unknown MAC gets a placeholder Device named after the MAC. It is not added to the
        // configuration, but it still joins the connected list below.
        if (tmpBulb == null) {
            tmpBulb = Device.newDevice();

            tmpBulb.setMacAddress(macAddress);
            tmpBulb.setName("VelnovexBulb(" + tmpBulb.macAddressString() + ")");
            tmpBulb.setModel(Integer.toString(modelNumber));
            Log.i("BulbManager", "Bulb is commissioned but not in this configuration!" + VelnovexSDK.bytesToString(macAddress) + " model number: " + modelNumber);
        }

        // Skipped until server versions are loaded. The device's firmware string is refreshed from
        // the SDK first, so the comparison uses the latest value.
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
                // A model with no server entry (null) skips the check. Example: current firmware
                // 400 against server firmware 410 sends NEEDS_FIRMWARE_UPDATE with the device ID
                // as text. Equal or newer firmware sends nothing.
                if (!("VelnovexBulb(" + tmpBulb.macAddressString() + ")").equals(tmpBulb.getName())) {
                    Integer firmwareVersionFromServer = firmwareVersionOnServer.get(tmpBulb.getModelNumber());
                    Log.i("FirmwareManager", "didFindiLumi \n device firmware  = " + firmwareVersion + "\n bulb model num =" + tmpBulb.getModelNumber() + "\n Firmware on server  = " + firmwareVersionFromServer);
                    if (firmwareVersionFromServer != null && tmpBulb.getCurrentFirmwareNumber() < firmwareVersionFromServer) {
                        final String deviceId = String.valueOf(tmpBulb.getDeviceID());
                        AppHelper.sendBroadcast(context, "NOTIF_DEVICE_NEEDS_FIRMWARE_UPDATE", deviceId);
                    }
                }
            }

            // A commissioned MAC that is not among the non-deleted devices is reported as deleted.
            // A connected device then has its type refreshed and its group ID verified through
            // updateCommissionedDeviceInfo.
            didDeletedFromConfiguration(macAddress);
            Log.d("BulbManager", "checkGroupId:start checkGroupId Check..");
            if (isDeviceConnected(tmpBulb)) {
                Log.d("BulbManager", "checkGroupId: device connected ..");
                updateCommissionedDeviceInfo(macAddress);
            }
        }

        // Type 0 from the SDK leaves the stored device type unchanged.
        if (velnoVexType != 0) {
            Log.i("BulbManager", "setting device type");
            tmpBulb.setDeviceType(velnoVexType);
        }
        final int firmwareVersionIfAvailable = VelnovexSDK.sharedManager().getFirmwareVersionIfAvailable(macAddress);
        if (firmwareVersionIfAvailable >= 0) {
            tmpBulb.setCurrentFirmware(Integer.toString(firmwareVersionIfAvailable));
        }

        // Called after type and firmware are set, so an existing entry for this MAC gets its
        // firmware and model refreshed from this Device.
        addDeviceToConnectedList(tmpBulb);

        // Runs once per configuration. The first connected device triggers a network-wide BLE
        // date/time broadcast, the configuration is recorded as done, and one second later the
        // custom effect colors are sent.
        if (isDeviceConnected(tmpBulb) && !ConfigurationManager.sharedInstance().isDateTimeAlreadySent()) {
            VelnovexSDK.sharedManager().setBroadcastDateTimeSameAsiOSForAllDevices(isBspSupportDst(), Arrays.asList(0xffff));

            ConfigurationManager.sharedInstance().addCurrentConfigToAlreadyDateTimeSendList();
            (new Handler(Looper.getMainLooper())).postDelayed(this::sendCustomColorForEffectsToAllDevices, 1000);
        }

        final String deviceMac = Device.macAddressString(macAddress);
        Log.d("BulbManager", "didFindVelnovex velnovex model num:"+modelNumber);
        // Model 87 gets its own broadcast and is not marked online. Every other model is reported
        // as connected and flagged online.
        if(modelNumber == 87){
            AppHelper.sendBroadcast(context, "NOTIF_UNPAIRED_LIGHT_LINK_CONNECTED", deviceMac);
        }else{
            AppHelper.sendBroadcast(context, "NOTIF_BULB_MANAGER_BULB_CONNECTED", deviceMac);
            tmpBulb.setIsOnline(true);
        }

        sendNetworkConnectionStatus();
    }

    /**
     * Runs only for a device that is in the configuration and still connected according to the
     * SDK. The group ID check is posted 500 ms after the hardware type query answers, on success
     * and on failure alike. No configuration means nothing happens.
     */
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
            if (dev != null && VelnovexSDK.sharedManager().isVelnovexConnected(macAddress)) {
                Log.i("BulbManager", "updateCommissionedDeviceInfo- updating device type");
                Device finalDeviceInConfig = dev;
                getDeviceType(dev, new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        super.onSuccess(result);
                        final int deviceType = (Integer) result;
                        Log.i("BulbManager", "updateCommissionedDeviceInfo-success update device type");
                        // The no-argument Handler binds to the current thread's Looper, so this
                        // callback relies on running on a thread that has one.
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

    /**
     * Reads the group IDs stored on the device and compares them with the group the configuration
     * assigns to it. A missing configured ID is written, and so is one where the device reports no
     * IDs. Failed queries and devices without a configured group are not remembered, so they are
     * queried again on a later connect.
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
                            // Example: configured group 5 with the device reporting [3, 7] leads
                            // to setGroupID(5). A report of [5] sends nothing. Extra IDs already
                            // on the device are never removed here.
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
     * Only reports and changes nothing. When the MAC is not among the configuration's non-deleted
     * devices, a DELETED broadcast carries the MAC string. Without a loaded configuration nothing
     * is sent.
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
     * The status broadcast carries no data. It is skipped when no configuration is loaded or when
     * the configuration has no devices other than the gateway.
     */
    public void sendNetworkConnectionStatus() {
        if (ConfigurationManager.sharedInstance().configuration != null && ConfigurationManager.sharedInstance().configuration.allNonDeletedDevicesExceptGateway()
                .size() != 0) {
            AppHelper.sendBroadcast(context, "NOTIF_NETWORK_CONNECTION_STATUS", null);
        }
    }

    /**
     * Adds by MAC. For a MAC already present, the existing object is kept and only its firmware
     * and model are copied from the new one, so other references to the stored object stay
     * current.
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

    /**
     * Removes every entry with this MAC, not only the first. It goes through the iterator so the
     * list can be changed while it is walked.
     */
    private void removeConnectedDevice(byte[] macAddr) {
        synchronized (mConnectedDevices) {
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
     * Index of the first device whose MAC bytes equal the given ones, or -1. Arrays.equals
     * compares contents, so a fresh byte array from the SDK matches a stored one.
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

    /**
     * In command-center mode the MAC is broadcast and nothing else changes. Otherwise the device
     * leaves the connected list and a configured device is marked offline. The disconnect
     * broadcast goes out for configured MACs, or while searching or rescuing. The status broadcast
     * is sent here only when the periodic timer is not running, since the timer task sends it
     * anyway.
     */
    @Override
    public void didDisconnectediLumi(byte[] macAddress) {

        if (isCommandCenterMode) {
            Log.i("BulbManager", "is in commandcentermode");
            String disconnectedStr = Device.macAddressString(macAddress);
            AppHelper.sendBroadcast(context, "NOTIF_BULB_MANAGER_BULB_DISCONNECTED", disconnectedStr);
            return;
        }

        removeConnectedDevice(macAddress);
        Configuration cfg = ConfigurationManager.sharedInstance().configuration;
        Device disconnectedDevice = cfg != null ? cfg.deviceByMacAddress(macAddress) : null;
        if (disconnectedDevice != null || isSearching() || isRescueMode) {
            AppHelper.sendBroadcast(context, "NOTIF_BULB_MANAGER_BULB_DISCONNECTED", Device.macAddressString(macAddress));
        }

        // when disconnected, mark the bulb as not online
        if (disconnectedDevice != null) {
            disconnectedDevice.setIsOnline(false);
        }

        if (!mIsNetworkStatusTimer) {
            sendNetworkConnectionStatus();
        }
    }

    @Override
    public void didConnectediLumi(byte[] macAddress) {

        // Connect callbacks are ignored until a configuration is loaded, because the device lookup
        // below needs one.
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
     * Replaces the stored table with a copy of the given entries; null leaves the old table
     * untouched. Each connected configured device whose model has a server version above its
     * current firmware then gets a NEEDS_FIRMWARE_UPDATE broadcast. Unlike didFindiLumi, this
     * check does not skip devices with placeholder names.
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
     * Returns 0 for a model with no server entry, so callers cannot tell an unknown model from
     * version 0.
     */
    public Integer getFirmwareVersionOnServerFor(int model) {
        Integer id = firmwareVersionOnServer.get(model);
        if (id != null) {
            return id;
        }
        return 0;
    }

    /**
     * The field is set once at construction and only cleared afterwards, so this is true as soon
     * as one model version has been stored.
     */
    public boolean isFirmwareInfoLoadedFromServer() {
        return firmwareVersionOnServer != null && firmwareVersionOnServer.size() > 0;
    }

    /**
     * Like every SQS helper in this class, this reads the configuration's UID without a null
     * check, so a configuration must be loaded.
     */
    private void sendSQSGroupOn(Group group) {
        MessageManager.sharedInstance().createMessagePayloadWithID(ConfigurationManager.sharedInstance().configuration.getUID(), MessageManager.ActionType.GROUP_ON.sVal, group.getUID(), null, null, group.getBrightness());
    }

    /**
     * Groups that accept only on/off get a plain on command through socket, SQS or BLE. Other
     * groups return to their stored default. If a default effect ID is saved for the group, that
     * effect plays; otherwise the default color and brightness go through setDefaultColor, which
     * also clears stored effect IDs.
     */
    public void turnOnGroup(Group group) {

        String deafultUid = SharedPrefManager.sharedManager().getSharedDataString("default_id_GROUP_" + group.getGroupID());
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
     * Chooses between default effect and default color as turnOnGroup does, but has no on/off-only
     * branch. The socket and BLE routes go through setDefaultColor, which clears stored default
     * effects. The SQS route sends the default color directly and leaves those preferences in
     * place.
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

    /**
     * Gateways whose BSP supports color commands get the structured GROUP_ON message. Older
     * gateways get the raw SDK turn-on packet wrapped for a group broadcast.
     */
    private void sendGroupOnViaSocket(Group group) {
        if (SocketManager.sharedManager().isSocketColorCommandSupportedInThisBsp()) {
            SocketManager.sharedManager().writeColorMessageWithCmd(32, "GROUP_ON", group.getGroupID(), "", 1);
        } else {
            byte[] packet = VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.turnOn(), group.getGroupID());
            SocketManager.sharedManager().sendMessage(packet);
        }
    }

    /**
     * Same two formats as sendGroupOnViaSocket, addressed by device ID. The raw form uses the
     * group-broadcast wrapper with the device ID as its target.
     */
    private void sendDeviceOnViaSocket(Device device) {
        if (SocketManager.sharedManager().isSocketColorCommandSupportedInThisBsp()) {
            SocketManager.sharedManager().writeColorMessageWithCmd(32, "DEVICE_ON", device.getDeviceID(), "", 1);
        } else {
            byte[] packet = VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.turnOn(), device.getDeviceID());
            SocketManager.sharedManager().sendMessage(packet);
        }
    }

    /**
     * Replays a group's stored default effect; an unknown effect UID does nothing. Candlelight is
     * sent as candle mode at full brightness. Other effects read speed, segment length and colors
     * from the saved JSON detail if one exists, otherwise from the older per-key preferences. They
     * then start as a strip effect or a regular effect.
     */
    private void startDefaultEffectForGroup(Group group, String uid) {

        Effect effect = ServerEffectManager.sharedInstance().getEffectFor(uid);
        if (effect != null) {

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
                // JSON details take priority over the older keys. When custom colors are enabled,
                // the indexes are resolved against the new custom color list instead of the swatch
                // indexes.
                if (!TextUtils.isEmpty(defaultEffectDetails)) {
                    EffectDetail effectDetail = EffectDetail.fromJSON(defaultEffectDetails);
                    speed = effectDetail.getEffectSpeed();
                    segmentCount = effectDetail.getSegmentLength();
                    colors = effectDetail.getIndexList();
                    isCustomColorSupported = effectDetail.isCustomColorSupported();

                    stripRGBColorsList = effectDetail.isCustomColorSupported() ? SwatchManager.sharedManager().getStripRgbColorListNewCustomColorIndexes(colors) : SwatchManager.sharedManager().getStripRgbColorListFromIndexes(colors);
                } else {
                    // Older format: colors are stored as RGB JSON and turned back into swatch
                    // indexes for the strip path.
                    speed = SharedPrefManager.sharedManager().getSharedDataInt("default_strip_effect_speedms_" + effect.getUid());
                    segmentCount = SharedPrefManager.sharedManager().getSharedDataInt("default_strip_effect_segment_length_" + effect.getUid());
                    String colorListStr = SharedPrefManager.sharedManager().getSharedDataString("default_strip_effect_colors_" + effect.getUid());
                    stripRGBColorsList = JsonHelper.getRgbColor(colorListStr);
                    colors = SwatchManager.sharedManager().getColorIndexArrayInInt(stripRGBColorsList);
                }

                // Example: a strip effect with index 5 is sent as 133, while index 140 is sent
                // unchanged. The custom-color flag read above is passed as the last argument of
                // startStripEffectwithColors.
                if (effect.isStripEffect()) {
                    Log.d("BulbManager", "===>>> starting with strip effects");
                    // indexes below 128 are shifted into the strip effect range
                    if (effect.getIndex() >= 128) {
                        startStripEffectwithColors(effect.getIndex(), group, segmentCount, speed, 0, 0, colors, isCustomColorSupported);
                    } else {
                        startStripEffectwithColors(effect.getIndex() + 128, group, segmentCount, speed, 0, 0, colors, isCustomColorSupported);
                    }
                } else {

                    Log.d("BulbManager", "===>>> starting with regular effects");
                    int effectIndex = ServerEffectManager.sharedInstance().getIndexForEffect(effect);
                    // A positive stored speed selects the special-effect command with RGB colors.
                    // Speed 0 starts the plain effect by its server index.
                    if (speed > 0) {
                        startSpecialEffectWithColors(effectIndex, group, segmentCount, speed, 0, 0, stripRGBColorsList);
                    } else {
                        startEffect(effectIndex, effect.getName(), group);

                    }
                }
            }
        }
    }

    /**
     * Turns on every non-deleted group of the current configuration in the background. uid is the
     * configuration the caller expects and is checked before each group. No configuration loaded
     * means nothing is started.
     */
    public void turnOnAllGroup(String uid) {
        if (ConfigurationManager.sharedInstance().configuration == null) {
            return;
        }
        ArrayList<Group> groups = ConfigurationManager.sharedInstance().configuration.nonDeletedGroups();
        turnOnAllGroupWithDelay(uid, groups);
    }

    /**
     * Uses one background thread. shutdown right after execute lets the queued task finish but
     * accepts no new tasks. Before each group the loop stops if the current configuration UID no
     * longer equals uid. With more than one group, each turned-on group is followed by a 2 s
     * pause, so 4 groups take about 8 s. An interrupt is printed and the loop continues.
     */
    private void turnOnAllGroupWithDelay(final String uid, final ArrayList<Group> groups) {
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            for (int i = 0; i < groups.size(); i++) {
                String currentUid = ConfigurationManager.sharedInstance().getCurrentConfigUid();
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

    /**
     * Off is the off color at brightness 0.004. On BLE the same command is sent again 300 ms
     * later; socket and SQS send it once. The group's stored defaults stay as they were, so a
     * later turn-on restores them.
     */
    public void turnOffGroup(Group group) {

        ILColor defaultColor = ILColor.getOffColor();
        // off is a default color with a very low brightness
        float defaultBrightness = 0.004F;
        VelnovexSDK.VelnovexColor defaultColor2 = defaultColor.getVelnovexColorWithBrightness(defaultBrightness);

        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling turnOffGroup via socket connection");
            sendGroupDefaultColorViaSocket(group, defaultColor, defaultBrightness);
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.d("BulbManager", "Calling turnOffGroup via SQS manager");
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

    /**
     * Same off command as turnOffGroup but with a single BLE send. On SQS it sends the GROUP_OFF
     * action instead of a default-color message.
     */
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

    /**
     * Targets the whole network. The socket path builds a raw turn-off packet only for the log
     * line and then sends the off default color. SQS addresses the string "65535". BLE sends
     * twice, 200 ms apart.
     */
    public void turnOffAllGroup() {

        ILColor defaultColor = ILColor.getOffColor();
        // off is a default color with a very low brightness
        float defaultBrightness = 0.004F;
        VelnovexSDK.VelnovexColor defaultColor2 = defaultColor.getVelnovexColorWithBrightness(defaultBrightness);
        if (SocketManager.sharedManager().isSocketConnected()) {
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

    private void sendSQSBulbTurnOn(Device device) {
        MessageManager.sharedInstance().createMessagePayloadWithID(ConfigurationManager.sharedInstance().configuration.getUID(), MessageManager.ActionType.DEVICE_ON.sVal, device.getUID(), null, null, device.getBrightness());
    }

    /**
     * Lights are restored in this order: the device's own default effect, then its group's default
     * effect, then the device's default color through setDefaultColor. For the simple-switch
     * types, virtual devices send nothing.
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
            return;
        }

        String defaultEffectId = SharedPrefManager.sharedManager().getSharedDataString("default_id_DEVICE_" + device.getDeviceID());
        if(!TextUtils.isEmpty(defaultEffectId)){
            startDefaultEffectForBulb(device, defaultEffectId);
            return;
        }

        // Without a loaded configuration the method stops here, so neither the group effect nor
        // the default color is sent.
        Configuration configuration = ConfigurationManager.sharedInstance().configuration;
        if (configuration == null) {
            return;
        }
        Group bulbGroup = configuration.groupByUID(device.getGroupUID());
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
     * Device counterpart of startDefaultEffectForGroup. It reads the same data sources and applies
     * the same strip shift (0x80 added to indexes below 0x80, so 5 becomes 133). An unknown effect
     * UID does nothing.
     */
    private void startDefaultEffectForBulb(Device device, String defaultEffectId) {
        Effect defaultEffect = ServerEffectManager.sharedInstance().getEffectFor(defaultEffectId);
        if(defaultEffect != null){
            if ("Candlelight".equals(defaultEffect.getName())) {
                int effectIndex = ServerEffectManager.sharedInstance().getIndexForEffect(defaultEffect);
                setCandleLightEffect(true, device, ILColor.candlelightColor(), effectIndex, 1.0f);
            } else {
                Log.d("BulbManager", "===>>> starting effect with turnOnBulb " + defaultEffect.getName());
                List<Integer> indexList;
                List<VelnovexSDK.StripRGBColor> rgbColors;
                int speedInMs, segmentLength;
                boolean isNewEffectFormat = false;

                String effectDetailString = SharedPrefManager.sharedManager().getSharedDataString("default_effect_details_" + defaultEffect.getUid());
                if (!TextUtils.isEmpty(effectDetailString)) {
                    EffectDetail detail = EffectDetail.fromJSON(effectDetailString);
                    speedInMs = detail.getEffectSpeed();
                    segmentLength = detail.getSegmentLength();
                    indexList = detail.getIndexList();
                    isNewEffectFormat = detail.isCustomColorSupported();
                    List<VelnovexSDK.StripRGBColor> colorsList;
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
                    indexList = SwatchManager.sharedManager().getColorIndexArrayInInt(rgbColors);
                }

                if(defaultEffect.isStripEffect()) {
                    Log.d("BulbManager", "===>>> starting with strip effects");
                    if (defaultEffect.getIndex() >= 0x80) {
                        startStripEffectwithColors(defaultEffect.getIndex(), device, segmentLength, speedInMs, 0, 0, indexList, isNewEffectFormat);
                    } else startStripEffectwithColors(0x80 + defaultEffect.getIndex(), device, segmentLength, speedInMs, 0, 0, indexList, isNewEffectFormat);
                } else {
                    Log.d("BulbManager", "===>>> starting with regular effects");
                    int effectIndex = ServerEffectManager.sharedInstance().getIndexForEffect(defaultEffect);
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
     * Plays the device's own default effect, otherwise sends its default color. Unlike turnOnBulb,
     * this ignores the group's default effect and the simple-switch branch. The SQS route sends
     * the color directly, so only that route keeps stored effect IDs and leaves the device's
     * defaults and off flag unchanged.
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

    /**
     * Sends the off color at brightness 0.004 and marks the device off. Virtual devices are left
     * alone, off flag included.
     */
    public void turnOffBulb(Device device){
        ILColor black = ILColor.getOffColor();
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
            device.setIsOff(true);
        }
    }

    /**
     * Same as turnOffBulb, except the device's off flag is not set.
     */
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
     * BSPs that support color commands get a GROUP_SET_DEFAULT message with the color string and
     * brightness scaled to 0–255; others get the raw default-color packet. Example: brightness 0.5
     * becomes (int)127.5 = 127. Target 65535 covers the whole network.
     */
    private void sendNetworkDefaultColorViaSocket(ILColor color, float brightness) {
        VelnovexSDK.VelnovexColor iColor = color.getVelnovexColorWithBrightness(brightness);
        if(SocketManager.sharedManager().isSocketColorCommandSupportedInThisBsp()) {
            SocketManager.sharedManager().writeColorMessageWithCmd(29, "GROUP_SET_DEFAULT",
                    65535, color.getColorString(), (int) (brightness * 0xff));
        } else {
            SocketManager.sharedManager().sendMessage(VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                    (VelnovexPacking.setDefaultColor(iColor)), 65535)
            );
        }
    }

    /**
     * Same two formats as sendNetworkDefaultColorViaSocket, addressed to the group ID.
     */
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

    /**
     * Same two formats again, addressed to the device ID under the DEVICE_SET_DEFAULT action.
     */
    private void sendDeviceDefaultColorViaSocket(Device device, ILColor color, float brightness) {
        VelnovexSDK.VelnovexColor iColor = color.getVelnovexColorWithBrightness(brightness);
        if(SocketManager.sharedManager().isSocketColorCommandSupportedInThisBsp()){
            SocketManager.sharedManager().writeColorMessageWithCmd(29, "DEVICE_SET_DEFAULT",
                    device.getDeviceID(), color.getColorString(), (int)(brightness*0xff));
        } else {
            SocketManager.sharedManager().sendMessage(VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                    (VelnovexPacking.setDefaultColor(iColor)), device.getDeviceID())
            );
        }
    }

    private void sendSQSGroupSetBrightness(Group group, float brightness){
        MessageManager.sharedInstance().createMessagePayloadWithID(
                ConfigurationManager.sharedInstance().configuration.getUID(),
                MessageManager.ActionType.GROUP_BRIGHTNESS.sVal, group.getUID(),
                null, null, brightness);
    }

    /**
     * Brightness is a 0–1 fraction scaled to 0–255 for socket and BLE (1.0 gives 255, 0.5 gives
     * 127); SQS receives the fraction itself. The group's stored brightness is updated after
     * sending, whichever route ran.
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

    /**
     * Stores the brightness on the device before sending. Routes and scaling match the group
     * overload, and no virtual-device check is made here.
     */
    public void setBrightness(float floatValue, Device device) {
        Log.i("BulbManager", "Set Brightness for Bulb data setBrightness(): " + floatValue);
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
     * A color replaces any default effect: stored effect IDs and older effect details are removed
     * first for the group and for each member. On BLE, setDefaultColor is used while the SDK is
     * connected and setDefaultColorBWFb otherwise. Only light groups record new defaults, and a
     * full-off color or zero brightness leaves the stored values as they were.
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
     * Sets a network-wide default. Every non-gateway group and member loses its stored effect IDs
     * and takes the new defaults in the model, then one command goes to 65535. Groups skip the
     * full-off color and zero brightness as setDefaultColor does, but member lights store both
     * values as given. Plugs, timers, street lights and AC PWM keep their defaults.
     */
    public void setDefaultColorForAllGroups(ILColor color, float brightness) {
        Configuration configuration = ConfigurationManager.sharedInstance().configuration;
        if (configuration == null) {
            return;
        }
        for (Group grp : configuration.nonDeletedGroups()) {
            Log.d("BulbManager", "Groups:" + configuration.nonDeletedGroups().size());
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
     * Candle mode for the whole network. Socket and SQS carry the effect index and color string,
     * while BLE sends the color at the given brightness and does not use effectId.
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
     * Chooses the packet format by what the configured devices support. The new format takes
     * swatch indexes and the custom-color flag. The older format takes RGB colors resolved from
     * the indexes and drops the flag.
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
            VelnovexSDK.sharedManager().setStripDefaultEffectWithLength(65535, type, duration, speed,
                    colorChangeMode, segmentLength, rgbColors);
        }

    }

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

    /**
     * Per-device version. Format support is judged from this device alone rather than from a
     * group's members.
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
     * Returns false whenever a configured gateway lacks the feature, whatever the devices are.
     * Otherwise one strip device with firmware above 468 is enough: 469 qualifies, 468 does not.
     * An empty list gives false.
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

    public boolean isNewStripEffectFormatSupported(Device device) {
        if(SocketManager.sharedManager().isGatewayConfigured() && !SocketManager.sharedManager().isNewStripColorFeatureSupportedInThisBsp()){
            return false;
        }
        return device.isStrip() && device.getCurrentFirmwareNumber() > 468;
    }

    /**
     * Same rule for the custom-color format, checked against the gateway's custom-color feature.
     * The firmware bound here is inclusive: 473 qualifies, 472 does not.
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
     * Previews follow the usual route. On BLE, strip previews pass swatch indexes, while bulb
     * previews convert them to RGB colors first.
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

    /**
     * Socket and SQS receive the ILColor and brightness separately. BLE receives a color already
     * combined with the brightness.
     */
    public void checkColorPreview(int targetId, ILColor color, float brightness, int saturation) {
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
     * Pushes the custom effect colors to all devices. It runs only when some strip supports the
     * custom-color format and the configuration has custom colors. It is posted one second after
     * the first date/time sync, and sendDateTimeAsiOSToGateway also calls it.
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
                // Display orders 52 to 63 inclusive. A missing order is filled with black (0,0,0),
                // so the list always has twelve entries.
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
                    new Handler(Looper.getMainLooper()).postDelayed(() -> addCustomColorForEffectViaBle(65535,1, colorTwoList), 1000);
                } else{
                    // Gateway routes take all twelve colors at once, addressed to 65535.
                    addCustomColorForEffectViaGateway(65535, customColors);
                }
            }
        }
    }

    /**
     * Only logs unless SocketManager says BLE should be used.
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
     * Sends over socket or SQS only. With neither available, the colors are dropped with a log
     * line.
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

    /**
     * Network-wide strip effect; speed is first adjusted per effect by EffectsManager, and a
     * configuration must be loaded. Without new-format support only the first four indexes are
     * kept, so 6 indexes become 4. With custom colors, indexes missing from the new custom color
     * list are removed through the iterator. That changes the caller's list, or the list behind
     * the sublist.
     */
    public void startStripEffectWithColorsForAllGroup(int effectId, int effectMode, int speedMs, int startIndex, int segmentLength, List<Integer> colorIndexes, boolean useCustomColors) {
        speedMs = EffectsManager.getUpdatedSpeedForEffect(effectId, speedMs);
        Configuration configuration = ConfigurationManager.sharedInstance().configuration;
        if(configuration == null){
            return;
        }
        boolean isNewFormatSupported = isNewStripEffectFormatSupported(configuration.allNonDeletedDevices());
        List<Integer> shortenedColorIndexes = colorIndexes;
        if(!isNewFormatSupported && colorIndexes.size() > 4) { //keep only the first 4 colors when the new strip format is not supported
            shortenedColorIndexes = colorIndexes.subList(0, 4);
        }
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
            applyStripEffectViaBleForAllGroups(effectId, effectMode, speedMs, startIndex, segmentLength, shortenedColorIndexes, useCustomColors);
        }
    }

    /**
     * Network-wide special effect; a configuration must be loaded. effectMode, startIndex and
     * segmentLength reach only the BLE packet. Socket and SQS send the effect, speed and colors.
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

    /**
     * Candle-light bulb effects go to setCandleLightEffectAllGroup with the candle color at full
     * brightness. Other effects start by their server index across the whole network.
     */
    public void startEffectForAllGroup(Effect effect){
        Configuration configuration = ConfigurationManager.sharedInstance().configuration;
        if(configuration == null){
            return;
        }

        int effectIndex = ServerEffectManager.sharedInstance().getIndexForEffect(effect);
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
     * Removes the older per-effect keys for speed, segment length and colors. Each is removed only
     * when a stored value is found: a positive number or a non-null string.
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
     * Street lights are driven by brightness alone. Newer BSPs get a dedicated command with
     * brightness scaled to 0–255 (0.4 gives 102). Older ones get a default-color packet with the
     * off color at that brightness. On BLE the normal call needs a live link to some device;
     * without one, the BWFb variant is used.
     */
    public void setStreetLightBrightness(float brightness, Device device) {

        if(!device.getIsVirtual()) {
            ILColor color = ILColor.getOffColor();

            if (SocketManager.sharedManager().isSocketConnected()) {
                Log.d("BulbManager", "Calling setStreetLightBrightness via socket connection");
                if (SocketManager.sharedManager().isStreetLightCommandSupportedInThisBsp()) {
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
     * Group version of the same routing, addressed by group ID, with no virtual check.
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
     * Network version addressed to 65535. The SQS fallback sends GROUP_SET_DEFAULT with the target
     * as the string "65535".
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

    /**
     * Clears the device's stored default effect, then sends the color by route, which virtual
     * devices skip. It stores the new defaults except a full-off color or zero brightness and
     * marks the device on. The model is updated even for a virtual device.
     */
    public void setDefaultColor(ILColor defaultILColor, float defaultBrightness, Device device) {
        Log.i("BulbManager","Setting default color for group: "+device.getName());
        String effectId = SharedPrefManager.sharedManager().getSharedDataString("default_id_DEVICE_" + device.getDeviceID());
        if(!TextUtils.isEmpty(effectId)){
            removeEffectDetailsPreference(effectId);
            SharedPrefManager.sharedManager().removeSharedData("default_id_DEVICE_" + device.getDeviceID());
        }
        VelnovexSDK.VelnovexColor velnovexColor = defaultILColor.getVelnovexColorWithBrightness(defaultBrightness);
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

        if(!defaultILColor.isEqualToColor(ILColor.getFullOffColor())) {
            device.setDefaultColor(defaultILColor);
        }
        if(defaultBrightness != 0) {
            device.setDefaultBrightness(defaultBrightness);
        }
        device.setIsOff(false);
        if(device.isNew){}
    }

    /**
     * Reads the configuration without a null check. A device with no group is left alone. A device
     * flagged off gets the off color instead of the group default.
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

    /**
     * Copies the group's default color and brightness onto the device, skipping full-off and zero.
     * If the group has a stored default effect, that effect plays; otherwise the group's default
     * color is sent. Socket and BLE use setDefaultColor, which clears the device's own default
     * effect; SQS sends the color directly.
     */
    public void setGroupDefaultColor(Group group, Device device) {
        if (group == null) {
            return;
        }

        if (!group.getDefaultColor().isEqualToColor(ILColor.getFullOffColor()))
            device.setDefaultColor(group.getDefaultColor());

        if (group.getDefaultBrightness() != 0)
            device.setDefaultBrightness(group.getDefaultBrightness());

        String effectID = SharedPrefManager.sharedManager().getSharedDataString("default_id_GROUP_" + group.getGroupID());
        if (TextUtils.isEmpty(effectID)) {
            ILColor groupColor = group.getDefaultColor();
            boolean isVirtual = device.getIsVirtual();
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

    /**
     * Sets the live color, not the default. On BLE the pending API buffer is cleared first, so
     * this color is not queued behind commands still waiting. The socket packet is a smooth color
     * with fade 1 and flag 0. The group's color and brightness are stored after sending, except
     * full-off and zero.
     */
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
            VelnovexSDK.sharedManager().clearPendingAPIBuffer();
            VelnovexSDK.sharedManager().setSmoothColor(ic, 1f, group.getGroupID(), 0);
        }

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
     * The device version stores color and brightness before sending, with the same full-off and
     * zero exceptions. Virtual devices get only the model update.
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
     * Color change with acknowledgement, where only the BLE route reports back. On success the
     * model is updated and callback receives the device; on failure it receives an exception. The
     * socket route sends a MAC-addressed packet and SQS sends a message, and neither updates the
     * model nor calls callback.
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
                byte[] packed = VelnovexSDK.sharedManager().getByteDataForAPIRequestByMAC(macAddress, data);
                SocketManager.sharedManager().sendMessage(packed);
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
     * Sends the account credentials to the gateway through the socket or as an SQS sync message.
     * With neither available, nothing is sent.
     */
    public void sendCredentialToGateway() {
        if (SocketManager.sharedManager().isSocketConnected()) {
            SocketManager.sharedManager().sendCredentialToGateway();
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            MessageManager.sharedInstance().createGatewaySyncMessagePayloadWithName(AccountManager.sharedInstance().account.emailAddress, SharedPrefManager.sharedManager().getPassword(), null);
        }
    }

    /**
     * Writes account, time zone and configuration UID to a gateway over BLE and reports the result
     * on the main thread. The size estimate is the four string lengths plus 37, and anything above
     * 155 fails at once. Example: lengths 20, 10, 13 and 36 give 116, which passes. A null MAC
     * returns without a callback. Account and configuration must both be loaded.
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
     * Asks the gateway over BLE whether it can reach the internet. The answer comes back on the
     * main thread. A null MAC or a null callback means no report.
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
     * Passes static IP settings to the gateway over BLE. No result is reported.
     */
    public void setIpOnGatewayViaBle(byte[] macAddress, String ip, String subNetMask, String gateway, String dns) {
        if (macAddress == null)
            return;
        Log.i("BulbManager", "setIpOnGatewayViaBle" );
        VelnovexSDK.sharedManager().sendIpAddress(macAddress, ip, subNetMask, gateway, dns);
    }

    /**
     * If the gateway is not connected, it is connected first, the info is sent, and the link is
     * closed again 500 ms later. A failed connect is only logged.
     */
    public void sendGatewayPairInfo(byte[] macAddress, boolean isPaired, boolean isOnline) {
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
     * Blinks by MAC over BLE only, at full brightness, with pulse 0.25 unless the SDK reports
     * model 96.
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

    /**
     * Blinks at the device's current brightness; astronomical timers use pulse 0.75. Socket and
     * SQS both send the same packed blink command, SQS as a raw message for the configuration. BLE
     * blinks by MAC.
     */
    public void blinkBulbWithMac(Device device, ILColor color, int num) {
        float pulse= 0.25f;
        if (device.isAstronomicalTimer()) {
            pulse = 0.75f;
        }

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

    /**
     * Date/time sync through the gateway, at most once per configuration. It returns when no
     * configuration is loaded or when BLE should be used. The socket route also needs a configured
     * gateway. Each route marks the configuration as synced after sending. Custom effect colors
     * follow one second later, even if neither route sent anything.
     */
    public void sendDateTimeAsiOSToGateway() {
        if (ConfigurationManager.sharedInstance().configuration != null) {
            if (SocketManager.sharedManager().shouldUseBle()) {
                return;
            }
        } else {
            return;
        }

        if (ConfigurationManager.sharedInstance().isDateTimeAlreadySent()) {
            return;
        }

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

        new Handler().postDelayed(() -> {
            sendCustomColorForEffectsToAllDevices();
        }, 1000);
    }

    /**
     * BLE date/time broadcast to the whole network. It is not added to the already-sent list.
     */
    public void sendDateTimeAsIosViaBle() {
        VelnovexSDK.sharedManager().setBroadcastDateTimeSameAsiOSForAllDevices(isBspSupportDst(), Arrays.asList(new Integer[]{65535}));
    }

    /**
     * Same BLE broadcast, addressed to a single device ID.
     */
    public void sendDateTimeAsIos(Device device) {
        VelnovexSDK.sharedManager().setBroadcastDateTimeSameAsiOSForAllDevices(isBspSupportDst(),
                Arrays.asList(new Integer[]{device.getDeviceID()}));
    }

    /**
     * Blinks at full brightness whatever the device's level. BLE addresses the device ID, not the
     * MAC.
     */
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

    /**
     * Blinks a group at the group's brightness. The SQS path sends the GROUP_BLINK action with a
     * fixed color string instead of the color passed in.
     */
    public void blinkGroup(Group group, ILColor color, int num) {
        float pulse = 0.25f;
        if (group.isAstroTimer()) {
            pulse = 0.75f;
        }

        VelnovexSDK.VelnovexColor ic = color.getVelnovexColorWithBrightness(group.getBrightness());

        boolean isVirtual = group.getIsVirtual();
        if (!isVirtual) {
            if (SocketManager.sharedManager().isSocketConnected()) {
                Log.d("BulbManager", "Calling blinkGroup via socket connection");
                byte[] data = VelnovexPacking.blinkWithColor(ic, pulse, num);
                byte[] packed = VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(data, group.getGroupID());
                SocketManager.sharedManager().sendMessage(packed);
            } else if (SocketManager.sharedManager().isSQSAvailable()) {
                Log.d("BulbManager", "Calling blinkGroup via SQS manager");
                MessageManager.sharedInstance().createMessagePayloadWithID(ConfigurationManager.sharedInstance().configuration.getUID(), MessageManager.ActionType.GROUP_BLINK.sVal, group.getUID(), null, "FF0000", group.getBrightness());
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
     * Blinks the whole network five times with the astro-on color at full brightness and pulse
     * 0.75.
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

    /**
     * colorString is not used; only the effect index is sent to the group.
     */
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

    /*
     * @brief blinks the selected light with its identification color, reporting progress on each tick
     * @param device : current light.
     * @param callback : receives the progress count on each tick.
     * @return : void.
     */
    public void blinkBulbWithProgress(Device device, ServiceAgentCallback callback) {
        // The identification color is chosen again on every tick. It starts from the group's
        // default color, else the device's, and is replaced by the fixed on-color for plugs,
        // timers, street lights and AC PWM devices.
        Runnable blinkRunnable = new Runnable() {
            @Override
            public void run() {
                ILColor idColor = null;
                if (ConfigurationManager.sharedInstance().configuration != null) {
                    Group group = ConfigurationManager.sharedInstance().configuration.groupByDeviceID(device.getDeviceID());

                    if (group != null) {
                        idColor = group.getDefaultColor();
                    }
                }
                if(idColor == null) {
                    idColor = device.getDefaultColor();
                }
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

        // Each tick blinks five times and reports a count that rises by 5 (5, 10, 15, ...), which
        // callers can use as progress. onFinish is empty, so no final report is made. callback
        // must not be null.
        new CountDownTimer(5000,1000) {
            int count = 0;
            @Override
            public void onTick(long l) {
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
        // Virtual devices send nothing but are still marked on.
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

        // Speed is adjusted per effect first. Without new-format support the colors are cut to
        // four. When the last flag is true, indexes missing from the new custom color list are
        // removed in place, so the caller's list changes too. This group version has no virtual
        // check.
        speed = EffectsManager.getUpdatedSpeedForEffect(effectToApply, speed);

        if (!isNewStripEffectFormatSupported(group.nonDeletedDevices()) && colors.size() > 4) {
            colors = colors.subList(0, 4);
        }

        if (colors != null && colors.size() > 0 && isOff) {
            for (ListIterator<Integer> iter = colors.listIterator(); iter.hasNext(); ) {
                Integer color = iter.next();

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
        // Same color handling as the group version. The command is skipped for virtual devices,
        // which are still marked on.
        speed = EffectsManager.getUpdatedSpeedForEffect(effectToApply, speed);

        if (!isNewStripEffectFormatSupported(device) && colors.size() > 4) {
            colors = colors.subList(0, 4);
        }

        if (colors != null && colors.size() > 0 && isOff) {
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

        // Socket and SQS carry only effect, speed and colors. dimValue, transition and interval
        // reach only the BLE packet.
        if(SocketManager.sharedManager().isSocketConnected()){

            Log.d("BulbManager", "Calling startSpecial effect via socket connection");

            SocketManager.sharedManager().sendGroupSpecialEffectDataWithAction(group, effectToApply, speed, effectColorData);
        }else if(SocketManager.sharedManager().isSQSAvailable()){

            Log.d("BulbManager", "Calling startSpecial effect via SQS manager");

            MessageManager.sharedInstance().createSpecialEffectPayloadForGroupWithId(group, effectToApply, speed, effectColorData, null);

        }else{
            Log.d("BulbManager", "Calling startSpecial effect via ble connection");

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

        // Device version: routes as in the group version, skipped for virtual devices, and the
        // device is marked on afterwards.
        if(!device.getIsVirtual()) {
            if (SocketManager.sharedManager().isSocketConnected()) {

                Log.d("BulbManager", "Calling startSpecial effect via socket connection");

                SocketManager.sharedManager().sendDeviceSpecialEffectDataWithAction(device, effectToApply, speed, effectColorData);
            } else if (SocketManager.sharedManager().isSQSAvailable()) {

                Log.d("BulbManager", "Calling startSpecial effect via SQS manager");

                MessageManager.sharedInstance().createSpecialEffectPayloadForDeviceWithId(device, effectToApply, speed, effectColorData, null);

            } else {
                Log.d("BulbManager", "Calling startSpecial effect via ble connection");

                VelnovexSDK.sharedManager().sendAPIRequestBroadCastModeThroughBulb(VelnovexPacking.setSpecialEffects(effectToApply, dimValue, speed, transition, interval, effectColorData), device.getDeviceID());
            }
        }

        device.setIsOff(false);
    }

    /**
     * Uploads one color pattern to a single bulb and then starts it. The API buffer is cleared and
     * the pattern is queued for the bulb's MAC. On completion, successful or not, the start
     * command with its common header removed goes out through setMultiPackedGroupCmd.
     */
    public void setPattern(ColorPattern pattern, int index, boolean pagination, int speed, int fadeLevel, Device bulb, ServiceAgentCallback callback) {

        ArrayList<byte[]> deviceList = new ArrayList<>();
        deviceList.add(bulb.getMacAddress());

        VelnovexSDK.sharedManager().clearPendingAPIBuffer();

        // ErrorTypeContinue is passed, so the completion callback runs whatever the outcome.
        PackedCommandQueue queue = new PackedCommandQueue("", "", PackedCommandQueue.PackedCommandQueueErrorType.ErrorTypeContinue);
        queue.addCommand(deviceList, VelnovexPacking.setColorPattern(index,speed,fadeLevel,pattern.colorSchemeArray(),pagination), index);

        queue.start(new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, Object error) {
                ArrayList<Integer> idList = new ArrayList<>();
                ArrayList<byte[]> byteList = new ArrayList<>();
                idList.add(bulb.getDeviceID());
                byteList.add(VelnovexPacking.removeAPICommonHeader(VelnovexPacking.startColorPattern(index)));

                sharedInstance().setMultiPackedGroupCmd(idList, byteList);
            }
        });
    }

    /**
     * Sends one packed command per device ID in a single SDK call. If the SDK refuses while
     * connected, both lists are split into two halves and each half is retried recursively, down
     * to single entries. Example: 5 IDs split into 2 and 3, then 3 into 1 and 2. Both lists must
     * match in length and order, because they are split at the same index.
     */
    public void setMultiPackedGroupCmd(final ArrayList<Integer> deviceIdList, final ArrayList<byte[]> queueList) {
        if (deviceIdList.size() < 1 || queueList.size() < 1) return;

        if (!VelnovexSDK.sharedManager().setMultiPackedGroupCmd(deviceIdList, queueList)) {
            if (!VelnovexSDK.sharedManager().isSDKConnected()) {
                Log.e("BulbManager","IlumuSDK is not connected!");
                return;
            }

            // A single entry cannot be split any further.
            if (deviceIdList.size() < 2) return;

            // Split list in parts
            int pms = 2; // Parts
            int pmsLength = deviceIdList.size() / pms;

            List<List<Integer>> splitDl = new ArrayList<>();
            List<List<byte[]>> splitQl = new ArrayList<>();

            splitDl.add(deviceIdList.subList(0, pmsLength));
            splitDl.add(deviceIdList.subList(pmsLength, deviceIdList.size()));

            splitQl.add(queueList.subList(0, pmsLength));
            splitQl.add(queueList.subList(pmsLength,queueList.size()));

            for (int i = 0; i < splitDl.size(); i++) {
                // Copies are passed because subList views share storage with the parent list.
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

        // Starts a pattern already stored on the device. SQS sends DEVICE_PRESET with the pattern
        // ID as a string. BLE uses the BWFb call when the SDK is not connected.
        if(SocketManager.sharedManager().isSocketConnected()){

            Log.d("BulbManager", "Calling startPattern via socket connection");

            SocketManager.sharedManager().sendMessage(VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.startColorPattern(patternID),device.getDeviceID()));
        }else if(SocketManager.sharedManager().isSQSAvailable()){

            Log.d("BulbManager", "Calling startPattern via SQS manager");

            MessageManager.sharedInstance().createMessagePayloadWithID(ConfigurationManager.sharedInstance().configuration.getUID(), MessageManager.ActionType.DEVICE_PRESET.sVal, device.getUID(), Integer.toString(patternID), null, device.getBrightness());

        }else{
            Log.d("BulbManager", "Calling startPattern via ble connection");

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

        // With on false, candle mode ends by resending the group's current color and brightness
        // through setColor. season reaches only the socket and SQS messages; BLE sends the
        // inactive color at the given brightness.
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

        // Device version: the BLE candle command addresses the MAC, and on false the device's
        // stored color and brightness are resent.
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

        // Shared result handler. On success a ResetResponse with flag false goes to the caller and
        // the device is disconnected; on failure the caller gets an exception.
        // serviceAgentCallback must not be null.
        IsSuccessCallBack resetCB = new IsSuccessCallBack() {
            @Override
            public void run(boolean isSuccess) {

                if (isSuccess) {
                    // There is no data available to provide to the caller.
                    rr = new ResetResponse(null, false);
                    serviceAgentCallback.onSuccess(rr);
                    disconnectBulb(bulb);
                } else {
                    serviceAgentCallback.onFailure(new Exception("Bulb reset failed!"));
                }
            }
        };

        // Socket and SQS report success right after sending, without waiting for a reply. On BLE,
        // a connected device is reset by MAC and gets a real result. Otherwise the reset is
        // broadcast to the device ID now and again after one second, and then success is reported.
        // A virtual device only sets rr, and the callback is not called.
        if (!bulb.getIsVirtual()) {
            if (SocketManager.sharedManager().isSocketConnected()) {

                Log.d("BulbManager", "Calling resetBulb via socket connection");

                SocketManager.sharedManager().sendMessage(VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.manufacturerReset(), bulb.getDeviceID()));

                resetCB.run(true);
            } else if (SocketManager.sharedManager().isSQSAvailable()) {

                Log.d("BulbManager", "Calling resetBulb via SQS manager");

                MessageManager.sharedInstance().createRawMessagePayloadWithId(ConfigurationManager.sharedInstance().configuration.getUID(), VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.manufacturerReset(), bulb.getDeviceID()), null);

                resetCB.run(true);

            } else {

                Log.d("BulbManager", "Calling resetBulb via ble connection");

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
            rr = new ResetResponse(null, true);
        }
    }

    /**
     * Resets by MAC over BLE only. On success the MAC is also removed from the connected list and
     * disconnected.
     */
    public void resetBulb(final byte[] macaddress, final ServiceAgentCallback serviceAgentCallback) {
        IsSuccessCallBack resetCB = new IsSuccessCallBack() {
            @Override
            public void run(boolean isSuccess) {
                if (isSuccess) {
                    // There is no data available to provide to the caller.
                    rr = new ResetResponse(null, false);
                    serviceAgentCallback.onSuccess(rr);
                    disconnectDevice(macaddress);
                } else {
                    serviceAgentCallback.onFailure(new Exception("Bulb reset failed!"));
                }
            }
        };

        VelnovexSDK.sharedManager().manufacturerReset(macaddress, resetCB);
    }

    /**
     * Builds the response with flag true, unlike resetBulb. A group with no members gets onSuccess
     * before anything is sent. On BLE the group reset is sent now and again after one second, and
     * success is reported after the second send.
     */
    public void resetGroup(Group group, ServiceAgentCallback serviceAgentCallback){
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
            sendManufacturerResetGroupViaBle(group);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                sendManufacturerResetGroupViaBle(group);
                serviceAgentCallback.onSuccess(rr);
            }, 1000);

        }
    }

    /**
     * Like resetBulb, but with no direct-link path. Every result is posted to the main thread and
     * the response flag is true. On BLE the broadcast reset is sent now and repeated one second
     * later, and success is reported after the repeat.
     */
    public void resetDevice(Device bulb, ServiceAgentCallback serviceAgentCallback){

        IsSuccessCallBack resetCB = new IsSuccessCallBack() {
            @Override
            public void run(boolean isSuccess) {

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
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                sendManufacturerResetBulbViaBle(bulb);
                resetCB.run(true);
            }, 1000);
            sendManufacturerResetBulbViaBle(bulb);
        }
    }

    /**
     * Reset by device ID through the mesh: the normal call while some device is linked, otherwise
     * the BWFb variant.
     */
    private void sendManufacturerResetBulbViaBle(Device bulb) {
        if (isAtleastOneDeviceConnected()) {
            VelnovexSDK.sharedManager().manufacturerReset(bulb.getDeviceID());
        } else {
            VelnovexSDK.sharedManager().manufacturerResetBwfb(bulb.getDeviceID());
        }
    }

    private void sendManufacturerResetGroupViaBle(Group group) {
        if (isAtleastOneDeviceConnected()) {
            VelnovexSDK.sharedManager().manufacturerReset(group.getGroupID());
        } else {
            VelnovexSDK.sharedManager().manufacturerResetBwfb(group.getGroupID());
        }
    }

    public void manufactureResetNetwork(){

        // 65535 addresses every device in the network
        if (isAtleastOneDeviceConnected()) {
            VelnovexSDK.sharedManager().manufacturerReset(65535);
        } else {
            VelnovexSDK.sharedManager().manufacturerResetBwfb(65535);
        }
    }

    /**
     * Reads firmware, model, BLE stack and bootloader versions from the device by MAC and stores
     * them on the Device before calling back. callback may be null.
     */
    public void updateDeviceInfo(final Device device, final ServiceAgentCallback callback) {
        Log.i("BulbManager", "updateDeviceInfo");
        GetDevInfoCallBack devInfoCallback = new GetDevInfoCallBack() {
            @Override
            public void Run(boolean isSuccess, VelnovexSDK.device_info_t deviceInfo) {
                if (isSuccess) {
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


    /**
     * Commissions the device into the group; gateways succeed at once. For a light whose group has
     * virtual groups, their IDs are written and success waits 3 s per virtual group. That matches
     * setGroupId's three sends one second apart: 2 virtual groups give a 6000 ms delay. With a
     * null callback, the virtual group writes are skipped as well.
     */
    public void pairBulb(Device device, Group group, ServiceAgentCallback callback) {
        // Pair the light bulb to given group

        IsSuccessCallBack pair_bulb_cb = new IsSuccessCallBack() {
            @Override
            public void run(boolean sender) {
                if (callback != null) {
                    if (sender) {
                        if (device.isGateway()) {
                            callback.onSuccess(device);
                        } else {
                            List<Group> vgroups = group.getVirtualGroupsForGroup();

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


    /**
     * Commissions by raw MAC and IDs. The result is posted to the main thread, and callback must
     * not be null.
     */
    public void pairDevice(byte[] macAddress, int deviceID, int groupID, ServiceAgentCallback callback) {
        IsSuccessCallBack pair_bulb_cb = new IsSuccessCallBack() {
            @Override
            public void run(final boolean sender) {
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

    /**
     * The socket route sends the SSID and key as a MAC-addressed request and reports success at
     * once. BLE waits for the SDK's answer. The success path calls callback without a null check,
     * so a callback is required.
     */
    public void setGatewaySsid(final byte[] macAddress, String ssid, final String psk, final ServiceAgentCallback callback) {

        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager","-->> Calling setGatewaySsid via socket connection");
            SocketManager socketmanager = SocketManager.sharedManager();
            byte[] ssidData = VelnovexSDK.sharedManager().getByteDataForAPIRequestByMAC(macAddress, VelnovexPacking.setGatewaySsid(ssid,psk));
            socketmanager.sendMessage(ssidData);
            callback.onSuccess(macAddress);

        } else {
            Log.d("BulbManager","-->>  Calling setGatewaySsid via ble connection");
            VelnovexSDK.sharedManager().setGatewaySsid(macAddress, ssid, psk, new IsSuccessCallBack() {
                @Override
                public void run(final boolean sender) {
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

    /**
     * Forwards the location and the two timestamps to the SDK. Failures come back with an
     * exception whose message is empty.
     */
    public void sendAstroLatLngData(double fLatitude, double fLongitude, boolean bInit, int lastGetTimeLatLng,
                                    int lastGetTimeAstro, byte[] destinationID,
                                    final ServiceAgentCallback callback) {

        VelnovexSDK.sharedManager().sendSetAstroLatLng(fLatitude, fLongitude, bInit, lastGetTimeLatLng, lastGetTimeAstro, destinationID, new IsSuccessCallBack() {
            @Override
            public void run(final boolean sender) {
                if (sender) {
                    if (callback != null) {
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
     * Moves a device to another group on a background thread and reports progress through repeated
     * onSuccess calls from that thread. First all group IDs are cleared three times (25 rising to
     * 40). Then the target group and its virtual groups are written three times each, with
     * progress spread up to 85. Last, if the target group exists, three rounds of schedule
     * deletion and group default color follow. About 1 s passes between steps.
     */
    public void changeGroup(Device device, int currentGroup, int destinationBulbGroup, final ServiceAgentCallback callback) {

        final ExecutorService executorService = Executors.newCachedThreadPool();
        executorService.execute(() -> {

            // Start progress at 25% and clear the group IDs 3 times
            int progress = 25;
            // Three clears at 5 points each take progress from 25 to 40 before any group is
            // written.
            for (int i = 0; i < 3; i++) {

                deleteGroupIds(device);

                progress += 5;
                callback.onSuccess(progress);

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
            // Example: one group gives round(45 / 3) = 15, so 55, 70, 85. Two groups give
            // round(7.5) = 8, so 48, 56, 64, 72, 80, then 88, which is capped to 85.
            for (final int groupid : groupIDArray) {
                for (int i = 0; i < 3; i++) {
                    final int deviceID = device.getDeviceID();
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


            // Makes sure 85 is reported when rounding falls short. Example: seven groups give
            // round(45 / 21) = 2, ending at 82, so 85 is reported here.
            if (progress < 85) {
                progress = 85;
                callback.onSuccess(progress);
            }


            // Each round adds 5, so progress ends at 100 when the target group exists. Without a
            // target group it stops at 85 and no default color is applied.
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

                    device.setDefaultColorAndBrightness(targetGroup.getDefaultColor(), targetGroup.getDefaultBrightness(), false);
                }
            }


        });
        executorService.shutdown();
    }

    /**
     * Clears every group ID on the device, addressed by device ID, once per call through the usual
     * route. The BLE branch has no BWFb fallback.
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
     * Writes targetGroup as an extra group ID into the members of each listed group, addressed by
     * that group's ID. Each group gets three sends one second apart, on a background thread.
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
     * Opposite direction: each listed group's ID is written into targetGroup, which pairBulb
     * passes as a device ID. Each gets three sends one second apart, which is the 3 s per group
     * that pairBulb waits for.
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
     * Removes targetGroup from the members of each listed group, three sends per group, one second
     * apart.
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
     * Removes one group ID from one device, sent three times one second apart on a background
     * thread.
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
     * Rebuilds a device's group membership from the configuration. All IDs are cleared three
     * times, then the group ID and each virtual group ID are written three times, one second
     * apart. After that the group default color is applied and callback receives null. A device
     * with no group ends the task without a callback. A loaded configuration is required.
     */
    public void applyCurrentGroupToDevice(Device device, final ServiceAgentCallback callback) {
        Log.i("BulbManager", "applyCurrentGroupToDevice");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            Group group = ConfigurationManager.sharedInstance().configuration.groupByDeviceID(device.getDeviceID());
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

    /**
     * Applies a favorite group by group, 1.5 s apart: the first detail runs at once and each later
     * one is scheduled by the previous step. At least one detail is required. favoriteIndex is
     * shared with any chain already running.
     */
    public void applyFavorite(ILFavorite group) {
        Log.i("BulbManager", "Setting Favorite:" + group.getDescript());

        int totalSize = group.details.details.size();
        favoriteIndex = 0;
        applyDelayForFavoriteOperation(totalSize, group.details.details.get(0), group);
    }

    /**
     * Recursive step. At index 0 the detail is applied synchronously and the next one is scheduled
     * by the recursive call. Later details are applied inside a Handler callback 1500 ms after the
     * previous step. Example: three details apply at 0, 1.5 and 3 s.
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
            // The no-argument Handler uses the calling thread's Looper, so applyFavorite must be
            // called on a Looper thread.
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


    /**
     * Details that name an effect are only logged. Color details set the group's default color and
     * brightness, which also clears stored default effects. A detail whose group ID is not in the
     * configuration is skipped.
     */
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
     * Builds one smooth-color command per device detail and sends them all in one multi-packed
     * call, which splits itself if the SDK refuses. Each device's color and brightness are set in
     * the model before anything is sent. Effect details and unknown devices are skipped.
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
     * Asks every device to check its clock: through the socket, through SQS, or as a BLE broadcast
     * to 0xFFFF.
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

    /**
     * Needs schedule IDs, action IDs and groups, otherwise nothing happens. A network schedule for
     * plain lights is checked once for the whole network. For network schedules of the special
     * device types, only groups of that kind are checked. Non-network schedules check all their
     * groups, one per second on a background thread. BLE uses only the first schedule ID and the
     * first action ID.
     */
    public void checkSchedule(final ScheduleItem scheduleItem) {
        if (scheduleItem == null || scheduleItem.scheduleIds == null || scheduleItem.scheduleIds.size() == 0 || scheduleItem.actionIds == null || scheduleItem.actionIds.size() == 0 || scheduleItem.groups() == null || scheduleItem.groups().size() == 0) {
            return;
        } else {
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
                        // No pause after the last group, so three groups take about 2 s.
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


    /**
     * Reads the device clock by MAC, using the DST flag from the BSP check. The result is posted
     * to the main thread; failure passes null to onFailure.
     */
    public void getDateTime(Device bulb,final ServiceAgentCallback callback) {


        boolean isDst = isBspSupportDst();
        VelnovexSDK.sharedManager().getDateTime(isDst, bulb.getMacAddress(),(complete, date) -> {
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
     * Requests alarm slots 0 to 34, 100 ms apart, on a background thread, then waits 1.5 s and
     * returns whatever has arrived, joined by blank lines, about 5 s after the call. Answers
     * shorter than two bytes are dropped. StringBuffer's synchronized appends let SDK callbacks
     * add to it from other threads. The callback runs on the worker thread, even if a wait is
     * interrupted.
     */
    public void getAlarmData(Device bulb, final ServiceAgentCallback callback) {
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

        // shutdown lets the already submitted task run to the end.
        Log.i("BulbManager", "shut down");
        if (!executor.isShutdown()) {
            executor.shutdown();
        }
    }

    /**
     * Skipped for virtual devices; sends once.
     */
    public void enableDisableStreetLight(final boolean enable, final Device device) {
        if (!device.getIsVirtual()) {
            Log.i("BulbManager", "enableDisableStreetLight-bulb");
            enableDisableStreetLight(enable, device.getDeviceID());
        }
    }

    /**
     * Sends now, then nCommands - 1 more times at 1 s steps. nCommands 3 sends at 0, 1 and 2 s; 0
     * or 1 sends once. Virtual devices send nothing.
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


    /**
     * Group version of the repeated send. It has no virtual check.
     */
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
     * One send now plus two repeats at 1 and 2 s, three sends in all.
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
     * BSP versions above 52 get the dedicated command; older ones get the raw packet. The int is
     * used only as the broadcast target, so callers pass group IDs, device IDs or 0xFFFF.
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
     * Same BSP split as enableDisableStreetLight, addressed by device ID. Virtual devices are
     * skipped.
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

    /**
     * Forwarded to listeners as a broadcast with no data.
     */
    @Override
    public void bluetoothNotEnabled() {
        AppHelper.sendBroadcast(context, "VelnovexBlueToothPoweredOff", null);
    }

    @Override
    public void bluetoothStackError() {
        AppHelper.sendBroadcast(context, "VelnovexBlueToothStackError", null);
    }

    /**
     * Ignored unless SocketManager marks a BLE scan as running. An unknown MAC is announced as
     * unpaired, with its own broadcast for subtype 87 and nothing for subtype 0. A MAC already in
     * the configuration is checked again after 3 s. If the SDK then reports it as not
     * commissioned, a reset-by-wall-switch broadcast carries its device ID; a null answer sends
     * nothing.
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
     * Checks each tracked device against the SDK's live link state, so a stale list entry does not
     * count. Many methods use this to choose between the normal BLE call and the BWFb variant.
     */
    public boolean isAtleastOneDeviceConnected() {
        for (Device device : mConnectedDevices) {
            if (VelnovexSDK.sharedManager().isVelnovexConnected(device.getMacAddress())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Queries the hardware type by MAC. On success the type and any known firmware version are
     * stored on the Device, and the type goes to the callback.
     */
    public void getDeviceType(final Device device, final ServiceAgentCallback callback) {
        Log.d("BulbManager","getDeviceType - " + VelnovexSDK.bytesToString(device.getMacAddress()));

        VelnovexSDK.sharedManager().getHardwareType(device.getMacAddress(), new GetNumberCallBack(){
            public void Run(boolean result, int type){

                Log.d("BulbManager","getDeviceType - " + "GetNumberCallBack.Run - device: " + VelnovexSDK.bytesToString(device.getMacAddress()) +
                        ", result: " + result + ", type: " + type);

                if(result) {
                    device.setDeviceType(type);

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
     * Sets a device's live color without a separate brightness scale. The socket route addresses
     * the device by MAC, SQS sends the device's stored brightness, and BLE sends by MAC. Fade 1.0
     * and flag 1 are used on the socket and BLE routes.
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


    /**
     * Sets the color of the group using the provided ILColor
     *
     * @param color The ILColor object to use in setting the device bulb color
     * @param group The group to send the color to
     */
    public void setSmoothColor(ILColor color, Group group) {
        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling setSmoothColor via socket connection");
            SocketManager.sharedManager().sendMessage(
                    VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                            VelnovexPacking.setSmoothColor(color.getVelnovexColor(), 1.0f, 1), group.getGroupID()));
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.d("BulbManager", "Calling setSmoothColor via SQS manager");
            MessageManager.sharedInstance().createMessagePayloadWithID(
                    ConfigurationManager.sharedInstance().configuration.getUID(), MessageManager.ActionType.GROUP_SET_COLOR.sVal, group.getUID(), null, color.getColorString(), group.getBrightness());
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
        // Same as the two-argument group overload, with fade passed through instead of 1.0.
        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling setSmoothColor via socket connection");
            SocketManager.sharedManager().sendMessage(
                    VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(
                            VelnovexPacking.setSmoothColor(color.getVelnovexColor(), fade, 1), group.getGroupID()));
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.d("BulbManager", "Calling setSmoothColor via SQS manager");
            MessageManager.sharedInstance().createMessagePayloadWithID(
                    ConfigurationManager.sharedInstance().configuration.getUID(), MessageManager.ActionType.GROUP_SET_COLOR.sVal, group.getUID(), null, color.getColorString(), fade);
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

        // Device overload with a chosen fade. Socket and BLE address the MAC; SQS addresses the
        // device UID.
        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "Calling setSmoothColor via socket connection");
            SocketManager socketManager = SocketManager.sharedManager();
            VelnovexSDK sdk = VelnovexSDK.sharedManager();
            byte[] macAddress = device.getMacAddress();
            byte[] setcolorData = sdk.getByteDataForAPIRequestByMAC(macAddress,
                    VelnovexPacking.setSmoothColor(color.getVelnovexColor(), fade, 1));
            socketManager.sendMessage(setcolorData);
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.d("BulbManager", "Calling setSmoothColor via SQS manager");
            MessageManager.sharedInstance().createMessagePayloadWithID(
                    ConfigurationManager.sharedInstance().configuration.getUID(), MessageManager.ActionType.DEVICE_SET_COLOR.sVal, device.getUID(), null, color.getColorString(), fade);
        } else {
            Log.d("BulbManager", "Calling setSmoothColor via ble connection");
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

        // The length is converted by segmentLengthToLedCount before sending, so 30 becomes 29. On
        // BLE, a connected device is addressed by MAC and any other device by ID through the mesh.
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
        // Overload that also stores length and type on the device.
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
        // Example: 253 and 255 become 76, 252 becomes 67, and any other value, such as 69, is sent
        // unchanged. leds is sent without conversion.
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
        // The converted count goes to the device. The stored length further down is the
        // unconverted value passed in, so 30 is sent as 29 but kept as 30.
        int ledCount = segmentLengthToLedCount(leds);

        // Map the server strip type to the IC value sent to the device
        int ic = siid;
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
        // Stores the server type (siid), not the mapped IC value.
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

        // A length of zero or less becomes 6, which converts to 5.
        if (leds <= 0)
            leds = 6;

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

        // Builds per-channel arrays from the device's channel details, with channels numbered from
        // 1, and sends them in one command. A channel without details gets length 5 (6 converted),
        // IC 0 and ordering 0. A device with no channels sends nothing.
        int channel_count = device.getStripChannelCount();
        if (channel_count == 0)
            return;

        int[] led_counts = new int[channel_count];
        int[] ics = new int[channel_count];
        int[] orderings = new int[channel_count];

        StripControllerChannel details;
        for (int k = 0; k < channel_count; k++) {

            details = device.getChannelDetails(k + 1);
            if (details != null) {
                led_counts[k] = details.getStripLength() <= 0 ?
                        segmentLengthToLedCount(6) :
                        segmentLengthToLedCount(details.getStripLength());

                // The IC comes from the device's overall strip type, so every channel with details
                // gets the same IC. 253, 255 and 76 map to bullet pixel; 252 and 67 to
                // WS2811/WS2818; 75, 69, 78 and 77 to their own ICs. Any other value is sent as
                // is.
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
                led_counts[k] = segmentLengthToLedCount(6);
            }
        }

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

    /**
     * After sending, the controller type is stored in the device's strip type field.
     */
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
        device.setStripType(controllerType);
    }

    /**
     * Builds the debug label. In BLE mode it is the SDK's label for the MAC. Otherwise it is built
     * from the last saved remote state, and only when bidirectional mode is on and the device is
     * neither a BLE remote nor an MR16. Example: a plug with relay 1 shows "Remote State:ON"; a
     * light at brightness 0.42 with no saved color shows "Remote BRG:42%". %S prints in upper
     * case.
     */
    public String getDebugLabel(Device item) {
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
                    // relayState -1 means no relay value is stored, and plugs and timers then show
                    // the placeholder label.
                    if (relay != -1) {
                        return String.format(Locale.ENGLISH, "Remote State:%S", relay == 1 ? "ON" : "OFF");
                    } else {
                        return String.format("Remote RSSI:0 HOPS:0");
                    }
                } else if (item.isMeshtekStreetLight()) {
                    int relay = savedState.relayState;
                    if (relay != -1) {
                        return String.format(Locale.ENGLISH, "Remote State:%S BRG:%d%%", relay == 1 ? "ON" : "OFF", Math.round(savedState.brightness * 100));
                    } else {
                        return String.format(Locale.ENGLISH, "Remote BRG:%d%%", Math.round(savedState.brightness * 100));
                    }
                } else if (item.isAcPwm()) {
                    // The stored brightness fraction is rounded to a percentage and then converted
                    // through ILColor before display.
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
     * Sends the daylight sensor settings and repeats every 200 ms until sendingCount reaches 2. A
     * caller starting at 0 sends three times, at 0, 200 and 400 ms. The route is chosen again for
     * each send, and the no-argument Handler needs a Looper on the calling thread.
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
     * Sends the calibration settings twice, 500 ms apart, on a new thread. The route is chosen
     * again before each send.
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

    /**
     * Sends the street-light level twice, 500 ms apart. Without the dedicated command, the level
     * is sent as the first field of the calibration packet with the other fields set to zero.
     */
    public void sendStreetLightSensorDetails(Device device, int level) {
        new Thread(() -> {
            for (int i = 0; i < 2; i++) {
                if (SocketManager.sharedManager().isSocketConnected()) {
                    Log.d("BulbManager", "Calling sendStreetLightSensorDetails via socket connection");
                    if (SocketManager.sharedManager().isStreetLightCommandSupportedInThisBsp()) {
                        SocketManager.sharedManager().sendStreetLightSensorConfig(device.getDeviceID(), level);
                    } else {
                        byte[] data = VelnovexPacking.sendCaliSensorDetails(level, 0, 0, 0, 0);
                        SocketManager.sharedManager().sendMessage(VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(data, device.getDeviceID()));
                    }
                } else if (SocketManager.sharedManager().isSQSAvailable()) {
                    Log.d("BulbManager", "Calling sendStreetLightSensorDetails via SQS manager");
                    if (SocketManager.sharedManager().isStreetLightCommandSupportedInThisBsp()) {
                        MessageManager.sharedInstance().createSendStreetLightSensorConfigId(device.getDeviceID(), level, null);
                    } else {
                        byte[] data = VelnovexPacking.sendCaliSensorDetails(level, 0, 0, 0, 0);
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
     * Gateway routes only; with plain BLE nothing is sent.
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

    /**
     * Gateway routes only, like deleteGroup.
     */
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
     * Deletes a schedule on a background thread. Socket and SQS work group by group with a 1 s
     * gap: the alarm with the first schedule ID is removed from each group still in the
     * configuration, and the schedule data for that position is deleted either way. BLE hands the
     * item to ScheduleWriteManager and marks it removed.
     */
    public void deleteScheduleItem(ScheduleItem item) {
        Executors.newSingleThreadExecutor().execute(() -> {
            int groupsSize = item.groups().size();
            if (SocketManager.sharedManager().isSocketConnected()) {
                for (int j = 0; j < groupsSize; j++) {
                    Group g = ConfigurationManager.sharedInstance().configuration.groupByGroupID(item.groups().get(j).getGroupID());
                    if (g != null) {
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

    /**
     * BLE sends the delete-all-alarms command twice, one second apart; gateway routes send it
     * once.
     */
    public void deleteAllGroupSchedules(int groupId) {
        Log.i("BulbManager", "Calling deleteEndDeviceSchedules on: " + groupId);
        if (SocketManager.sharedManager().isSocketConnected()) {
            SocketManager.sharedManager().deleteAllGroupSchedules(groupId);
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            MessageManager.sharedInstance().createMessageDeleteAllGroupSchedulePayload(groupId, null);
        } else {
            VelnovexSDK.sharedManager().deleteAllAlarm(groupId);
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
     * The int argument is used only as a broadcast target, and changeGroup passes a device ID
     * here.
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

    /**
     * Writes a schedule. The socket route needs a configured gateway; otherwise SQS is tried. Both
     * send only the first group along with the item. Nothing is sent for a null item or one with
     * no groups.
     */
    public void applySchedule(ScheduleItem item) {
        if (item == null || item.groups().size() == 0) {
            return;
        }
        Group group = item.groups().get(0);
        if (SocketManager.sharedManager().isGatewayConfigured() && SocketManager.sharedManager().isSocketConnected()) {
            Log.d("BulbManager", "-->> creating schedule item via socket size -->> " + item.groups().size());
            SocketManager.sharedManager().sendScheduleData(item, group);
        } else {
            if (SocketManager.sharedManager().isSQSAvailable()) {
                Log.d("BulbManager", "-->> creating schedule item via sqs");
                MessageManager.sharedInstance().createMessageSchedulePayloadWithID(item, group, null);
            } else {
                // On BLE each group is written three times on the calling thread, which sleeps
                // about 5 s per group: calendar schedule, 1 s, schedule, 1 s before the next try.
                // Old-style astro schedules skip the calendar step. Network schedules other than
                // plug schedules use 0xffff and stop after the first pass; plug schedules skip
                // groups that are not plugs.
                Log.d("BulbManager", "-->> creating schedule item via ble");
                for (Group group1 : item.groups()) {
                    int groupId = group1.getGroupID();
                    if (item.isNetworkSchedule() && !item.isSmartPlugSchedule()) {
                        groupId = 0xffff;
                    }

                    if (item.isSmartPlugSchedule() && !group1.isSmartPlug()) {
                        continue;
                    }

                    byte[] calendarScheduleCommands = item.commandsCalenderSchedule();
                    byte[] commands = item.commandsForDevice(group1);
                    int retryCount = 3;
                    while (retryCount > 0) {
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
     * Three rounds, one second apart, on a background thread. Network schedules go to 65535;
     * others go to each group, with 1 s between groups when there are several. The first action ID
     * is sent as the schedule index.
     */
    public void enableDisableSchedule(ScheduleItem gScheduleData, boolean enable) {
        if (gScheduleData == null || gScheduleData.groups().size() == 0)
            return;

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            int retryCount = 3;
            while (retryCount > 0) {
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
        executor.shutdown();
    }

    /**
     * Usual route order. On BLE the BWFb variant is used when no device is linked.
     */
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

    /**
     * Gateway routes only; over BLE the request is only logged as a warning.
     */
    public void sendAddRemoveDeviceInfoToGateway(int command, String macAddress, int type, int addrType) {
        if (SocketManager.sharedManager().isSocketConnected()) {
            Log.i("BulbManager", "Sending sendAddRemoveDeviceInfoToGateway via Socket");
            SocketManager.sharedManager().sendAddRemoveDevice(command, macAddress, type, addrType);
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Log.i("BulbManager", "Sending sendAddRemoveDeviceInfoToGateway via SQS");
            MessageManager.sharedInstance().createAddRemoveDevice(command, macAddress, type, addrType, null);
        } else {
            Log.w("BulbManager", "sendAddRemoveDeviceInfoToGateway not for BLE");
        }
    }

    /**
     * Reads RSSI from the discovery data through the SDK.
     */
    public int getRssiForDevice(byte[] discoveryData) {
        return VelnovexSDK.sharedManager().getVelnovexRSSI(discoveryData);
    }

    //region NETWORK CONNECTION STATUS...
    public void startNetworkConnectionStatusTimer(boolean sendImmediately) {
        Log.i("BulbManager", "startNetworkConnectionStatusTimer");
        // Periodic status broadcast. After 10 s the task sends the status, cancels its Timer and
        // starts a new one, so it repeats every 10 s until stopNetworkConnectionStatusTimer is
        // called. The flag blocks a second chain. sendImmediately adds one extra broadcast 700 ms
        // after the call. The TimerTask runs on the Timer's own thread.
        if (mIsNetworkStatusTimer) {
            Log.i("BulbManager", "already timer is scheduled");
            return;
        }

        if (sendImmediately) {
            new Handler().postDelayed(this::sendNetworkConnectionStatus, 700);
        }

        try {
            mNetworkStatusTimer = new Timer();
            mNetworkStatusTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.i("BulbManager", "startNetworkConnectionStatusTimer run");
                    sendNetworkConnectionStatus();
                    stopNetworkConnectionStatusTimer();
                    startNetworkConnectionStatusTimer(false);
                }
            }, 10000);
            mIsNetworkStatusTimer = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * Cancels and forgets the timer. The flag is cleared only when a timer exists, and the
     * re-arming task calls this before it starts the next timer.
     */
    public void stopNetworkConnectionStatusTimer() {
        Log.i("BulbManager", "stopNetworkConnectionStatusTimer");
        if (mNetworkStatusTimer != null) {
            mIsNetworkStatusTimer = false;
            mNetworkStatusTimer.cancel();
            mNetworkStatusTimer = null;
        }
    }

    public boolean isNetworkStatusTimer() {
        return mIsNetworkStatusTimer;
    }

    /**
     * Counts as connected with a socket link, or with SQS and a gateway status reported as true
     * (null counts as false), or with a live BLE link to at least one tracked device.
     */
    public boolean isNetworkConnected() {
        if (SocketManager.sharedManager().isSocketConnected()) {
            return true;
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            return (SocketManager.sharedManager().getGatewayStatus() != null
                    ? SocketManager.sharedManager().getGatewayStatus() : false);
        } else if (isAtleastOneDeviceConnected()) {
            return true;
        }
        return false;
    }
    //endregion

    private int segmentLengthToLedCount(int segmentLength) {
        // Converts a strip length to the LED count sent to devices by subtracting one: 30 becomes
        // 29, 6 becomes 5. Zero would give -1; VelnovexStripChannelSetLengthWithType and
        // VelnovexMultiChannelStripSetLengths use 6 instead of non-positive lengths before
        // converting.
        return segmentLength - 1;
    }
}
