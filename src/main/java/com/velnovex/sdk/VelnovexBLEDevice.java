/*
 * Runs the SDK's Bluetooth LE side. A scan callback parses advertising records into entries of a
 * static map keyed by address text. Connections then start one at a time from a queue, each
 * watched by an 8-second timer. Service discovery stores the API, OAD and DFU handles and writes
 * their client configuration descriptors. Writes go either through one global queue, with a single
 * outstanding write across all devices, a 5-second callback timeout and a pause between devices,
 * or through per-device queues. GATT callbacks arrive on binder threads while connect and close
 * run on a main-looper Handler, sharing the map, queues and flags.
 */
package com.velnovex.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import co.velnovex.logger.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Handles scanning and advert parsing, one-at-a-time connection setup, service discovery, and GATT
 * writes with a single outstanding write. Devices live in mBLEDevidList keyed by the text from
 * BluetoothDevice.getAddress(). Public methods take six-byte addresses and find an entry only when
 * VelnovexSDK.bytesToString renders them in that same text.
 */
public class VelnovexBLEDevice {

    //Singleton
    private static VelnovexBLEDevice sharedManager;

    //Singleton
    public static VelnovexBLEDevice sharedManager() {
        // Created lazily on the first call, so that call also runs the constructor and therefore
        // initializeBLE, which fetches the adapter and the main-looper Handler.
        if (sharedManager == null) sharedManager = new VelnovexBLEDevice();
        return sharedManager;
    }

    /**
     * Null below Lollipop or when no adapter exists. isBLEAdvertiserSupported reports this, while
     * sendManufacturerBroadcastData and stopAdvertising use it directly.
     */
    BluetoothLeAdvertiser advertiser ;
    /**
     * Built in the constructor. Its failure handler stops advertising under itself when the start
     * failed because advertising was already running.
     */
    AdvertiseCallback advertisingStartCallback;

    //1. Bluetooth
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set true when scanLeDevice starts a scan and false when it stops one. startScanProcess
     * starts a scan only while this is false, so a second call does not restart a running scan.
     */
    private boolean mScanning;
    private Handler mHandler;
    /**
     * Armed by velnovexWriteToAndroid in global-queue mode for each write and cancelled by the
     * write and descriptor callbacks. If neither callback arrives within 5000 ms it fires
     * onWriteCallBackTimerTask. The callbacks and the timeout task touch it inside
     * pendingWriteLock's monitor.
     */
    private Timer onWriteCallBackTimer;
    /**
     * Only its top byte is used, as the network id that parseHelloMessage and parseServiceData
     * compare with advertised ids. For key 0x12345678 that id is 0x12.
     */
    private int ble_device_network_key;
    /**
     * True while a discoverServices call is outstanding. It is set before discoverServices and
     * cleared at the end of onServicesDiscovered, and it holds later requests back only when
     * queueingGattDiscover is on.
     */
    private boolean pendingGattDiscover;
    /**
     * True while a connectGatt is in flight; while set, connectVelnoVex queues new requests.
     */
    private boolean pendingConnectionFlag;
    /**
     * Set by setBledelegate. The scan-time DFU parsing and the disconnect and DFU-service
     * notifications run only while it is non-null.
     */
    private DFUOperationDelegate bledelegate;
    /**
     * Ids of threads that TryLooper has already handled, so Looper.myLooper and Looper.prepare are
     * tried at most once per thread. Entries are only ever added, never removed.
     */
    static private Set<Long> threadHasCalledLoopFlag = new HashSet<Long>();
    /**
     * Main callback target. Scan, connection, discovery and notification paths call it without a
     * null check, so setDelegate has to run before scanning or connecting.
     */
    private VelnovexServiceDelegate delegate;
    /**
     * Static, so every instance shares it. Keys are BluetoothDevice.getAddress() text. Entries are
     * created by scans or connection callbacks and are removed only by closeAllConnection. Puts
     * happen under its monitor, while most lookups use get without it.
     */
    private static HashMap<String, velnoVexDevices> mBLEDevidList = new HashMap<String, velnoVexDevices>();
    /**
     * Addresses whose discoverServices call waits for the current one. It is filled only when
     * queueingGattDiscover is true, and each onServicesDiscovered drains one entry.
     */
    private static Queue<String> pendingGattDiscoverQueue = new LinkedList<String>();
    /**
     * Addresses waiting for the single connect slot, in request order. connectVelnoVex, the state
     * callbacks and the watchdog hold its monitor while they read or change it together with
     * pendingConnectionFlag.
     */
    private static Queue<String> pendingConnectQueue = new LinkedList<String>();
    /**
     * While false, onConnectionStateChange starts discovery at once for each new connection, so
     * discoveries of several devices can overlap.
     */
    private static boolean queueingGattDiscover = false;//turn off by default;
    /**
     * True selects the global write queue and false selects the per-device queues. It is static,
     * and switchConcurrent sets it false once the global queue is idle.
     */
    private static boolean usingGlobalWriteRequestQueue = true;
    /**
     * FIFO of writes waiting for the global slot. Each entry carries its own address bytes, which
     * checkPendingWriteBuffer turns back into a map key.
     */
    private Queue<pendingWriteRequest> globalWriteRequestQueue = new LinkedList<pendingWriteRequest>();
    /**
     * Used only as a synchronized monitor; lock() and unlock() are never called on it.
     */
    private Lock pendingWriteLock = new ReentrantLock();
    /**
     * True while a global-mode write is in flight. It is set when a send starts and cleared by
     * checkPendingWriteBuffer, the write timeout, a failed send or clearPendingReqeustInQueue.
     */
    private boolean globalWriteFlag = false;

    /**
     * These strings are public and non-final, but the UUID constants below are built from them
     * when the class loads. Changing a string afterwards does not change what discovery or routing
     * matches.
     */
    public static String VELNOVEX_API_CHAR_UUID    = "F000F0C1-0451-4000-B000-000000000000";
    public static String VELNOVEX_OAD_CHAR_UUID    = "F000FFC2-0451-4000-B000-000000000000";
    public static String VELNOVEX_SERVICE_UUID     = "F000F0C0-0451-4000-B000-000000000000";
    /**
     * The 16-bit form carried in scan-response service data; it equals bits 32..47 of
     * VELNOVEX_SERVICE_UUID.
     */
    public static int VELNOVEX_SERVICE_UUID_16bit     = 0xf0c0;
    public static String LogSeperator = "-----------------------";
    public static final UUID UUID_VELNOVEX_SERVICE     = UUID.fromString(VELNOVEX_SERVICE_UUID);
    public static final UUID UUID_VELNOVEX_API_CALL    = UUID.fromString(VELNOVEX_API_CHAR_UUID);
    public static final UUID UUID_VELNOVEX_OAD_SERV    = UUID.fromString(VELNOVEX_OAD_CHAR_UUID);

    /**
     * The DFU service and its characteristics, matched in onServicesDiscovered and
     * processCharacteristicData. As above, the UUID copies are fixed when the class loads.
     */
    public static String dfuServiceUUIDString = "00001530-1212-EFDE-1523-785FEABCD123";
    public static String dfuControlPointCharacteristicUUIDString = "00001531-1212-EFDE-1523-785FEABCD123";
    public static String dfuPacketCharacteristicUUIDString = "00001532-1212-EFDE-1523-785FEABCD123";
    public static String dfuVersionCharacteritsicUUIDString = "00001534-1212-EFDE-1523-785FEABCD123";
    public static final UUID UUID_DFU_SERVICE  = UUID.fromString(dfuServiceUUIDString);
    public static final UUID UUID_DFU_CTRL_CHAR  = UUID.fromString(dfuControlPointCharacteristicUUIDString);
    public static final UUID UUID_DFU_PKT_CHAR  = UUID.fromString(dfuPacketCharacteristicUUIDString);
    public static final UUID UUID_DFU_VER_CHAR  = UUID.fromString(dfuVersionCharacteritsicUUIDString);

    // By pass scan name check
    public static boolean VELNOVEX_BLE_SCAN_SKIP_NAME_CHECK = false;

    /**
     * last_velnovex and bleWriteBlockCount track the run of consecutive writes to one device.
     */
    static velnoVexDevices last_velnovex = null;
    static int bleWriteBlockCount = 0;
    /**
     * Pause in milliseconds before the global queue moves to another device after a long run, and
     * before the run count is reset once the queue is idle. It is 800 unless getDelayInterval
     * picks 1200 or 200 for a known model.
     */
    static int delayInterval = 800;
    /**
     * Set by setDFURandomKey. While it is still 0, only DFU adverts whose key is 0 pass the check
     * in onLeScan.
     */
    private int dfuKey = 0;

    /**
     * Selects the characteristic or descriptor that velnovexWriteToAndroid targets. Queued requests
     * keep it, so a buffered write later goes to the same place.
     */
    private enum BLEWriteType {
        WRITE_TYPE_API_DATA,
        WRITE_TYPE_FTOA_DATA,
        WRITE_TYPE_DESCRIPTOR,
        WRITE_TYPE_DFU_CTRL,
        WRITE_TYPE_DFU_PKT,
        WRITE_TYPE_DFU_DESCRIPTOR,
        WRITE_TYPE_API_DATA_NO_RESP
    }

    /**
     * The entry whose DFU control descriptor was found most recently during discovery.
     * writeDFUCtrl always writes to it, whatever address it is given.
     */
    private velnoVexDevices dfuVelnovex;

    /**
     * Posted through mHandler. Each run calls switchConcurrent, which re-posts this every 50 ms
     * until the global queue has nothing in flight or queued, and then leaves global mode.
     */
    Runnable checkGlobalQueue = new Runnable() {
        @Override
        public void run() {
            switchConcurrent();
        }
    };

    /**
     * Cycles 0, 1, 2, 3, 0 in stopSearchVelnovex.
     */
    private int retryConnectCount = 0;
    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                // Handles one advertising record, from the legacy scanner or passed on by
                // mNewLeCallback. Unless the name check is bypassed, only names containing one of
                // four markers get through. The record is walked as AD structures, each a length
                // byte, a type byte and data. Each structure is offered to the hello, heartbeat,
                // firmware and DFU checks independently, so one structure can trigger several
                // callbacks. Entries are added to mBLEDevidList on a hello or a DFU advert.
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

                    int type = device.getType();
                    String devName = device.getName();

                    if (!VELNOVEX_BLE_SCAN_SKIP_NAME_CHECK) {
                        // A null name is rejected here, and an empty name fails every contains
                        // test below. The naming fallback further down therefore runs only when
                        // VELNOVEX_BLE_SCAN_SKIP_NAME_CHECK is true.
                        if (devName == null) return;

                        if (!(devName.contains("Nrdic") || devName.contains("velnoVex") || devName.contains("iDfu") || devName.contains("MTGW")))
                            return;
                    }

                    // A device of classic type is reported as a stack error and its record is only
                    // logged, never parsed.
                    if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                        VelnovexLog.iLogError("VelnovexBLEDevice", devName + " is recognized as wrong type " + type);
                        delegate.bluetoothStackError();
                        printScanRecard(scanRecord);
                        return;
                    }

                    String macAddress = device.getAddress();
                    velnoVexDevices velnovex = mBLEDevidList.get(macAddress);

                    // While a connection attempt for this address is in flight, its adverts are
                    // ignored entirely, including RSSI, firmware and DFU reports.
                    if (velnovex != null && velnovex.pendingConnectionRequest == true) {
                        return;
                    }

                    int i = 0;
                    // Worked walk for the bytes 02 01 06 03 FF AA BB. The first pass reads length
                    // 2, type 01 and data {06}, then i moves to 3, where length 3, type FF and
                    // data {AA, BB} follow. The loop needs i+1 inside the record so that it can
                    // read a type byte.
                    while (i + 1 < scanRecord.length) {
                        int optionLength = scanRecord[i];
                        // Length bytes of 0x80 and above read as negative values and end the walk.
                        if (optionLength < 0) {
                            break;
                        }
                        // The type byte is sign-extended, so AD type 0xFF (manufacturer specific
                        // data) arrives as -1, which is what the comparisons with 0xffffffff test.
                        // 0x16 is 16-bit service data.
                        int optionType = scanRecord[i + 1];
                        byte[] data = new byte[1];
                        try {
                            // Copies the length-1 data bytes that follow the type, clipped at the
                            // record's end. A length of 0 puts the end index before the start, so
                            // copyOfRange throws IllegalArgumentException and data stays a single
                            // zero byte.
                            data = Arrays.copyOfRange(scanRecord, i + 2, Math.min(i + 1 + optionLength, scanRecord.length));
                        } catch (IllegalArgumentException e) {
                            VelnovexLog.iLogDebug("VelnovexBLEDevice", "Just caught an IllegalArgumentException, scanRecord.length = " + scanRecord.length + "i = " + i + "optinLength = " + optionLength);
                        }

                        velnoVexHelloMessage msg = null;
                        // Manufacturer data goes to parseHelloMessage and service data to
                        // parseServiceData. No other type can produce a hello.
                        if (optionType == 0xffffffff) {
                            msg = parseHelloMessage(data);
                        } else if (optionType == 0x16) {
                            msg = parseServiceData(data);
                        }

                        if (null != msg) {
                            VelnovexLog.iLogDebug("VelnovexBLEDevice", " Receive Hello Message from MAC address " + macAddress);
                            // The model number comes from the first hello only. An entry that
                            // already exists, including one created by a DFU advert or a
                            // connection, keeps its modelNum.
                            if (velnovex == null) {
                                velnovex = new velnoVexDevices();
                                velnovex.device = device;
                                velnovex.modelNum = msg.model_num;
                            }

                            synchronized (mBLEDevidList) {
                                mBLEDevidList.put(macAddress, velnovex);
                            }

                            // Builds a display name from the model and the last three address
                            // octets. For AA:BB:CC:DD:EE:FF, macStringToBytes stores the octets
                            // reversed, so indexes 2, 1, 0 give DD, EE, FF and the name becomes
                            // velnoVexDDEEFF, or NrdicDDEEFF for model 65.
                            if(null == devName || devName .equals("")){
                                String tempName = "velnoVex";
                                if(msg.model_num == 65){
                                    tempName = "Nrdic";
                                }else if(msg.model_num == 87){
                                    tempName = "MTGW";
                                }

                                byte[] macByte = macStringToBytes(macAddress);
                                String mac = String.format("%02X%02X%02X", macByte[2], macByte[1], macByte[0]);

                                devName = tempName + "" + mac;
                            }
                            TryLooper();
                            delegate.didDiscoverVelnovex(macStringToBytes(macAddress), devName, rssi, msg.status, msg.model_num, msg.firmware_ver);
                        }else if (optionType == 0xffffffff) {
                            VelnovexDef.velnoVex_adv_heart_beat_t advdata = new VelnovexDef.velnoVex_adv_heart_beat_t(data);
                            try {
                                int company_id = advdata.velnovex_id.get();
                                if (company_id == 0xface)
                                    delegate.updateRSSIValue(macStringToBytes(macAddress), rssi);
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                        }

                        // Runs for every AD structure long enough to hold a heartbeat, whatever
                        // its type, and reports firmware versions to VelnovexFTOA independently of
                        // the hello handling above.
                        VelnovexDef.velnoVex_adv_heart_beat_t testOK = new VelnovexDef.velnoVex_adv_heart_beat_t();
                        if (data.length >= testOK.size()) {
                            VelnovexDef.velnoVex_adv_heart_beat_t advdata = new VelnovexDef.velnoVex_adv_heart_beat_t(data);
                            int company_id = advdata.velnovex_id.get();
                            short msg_type = advdata.msg_type.get();

                            if (company_id == 0xface && msg_type == VelnovexDef.velnoVex_adv_pkt_type.VELNOVEX_AD_MSG_ROUTE_HEART_BEAT.getValue()) {
                                VelnovexFTOA.sharedManager().didRecvFirmwareVersion(macStringToBytes(macAddress), advdata.firmware_ver.get(), advdata.bootload_ver.get(), advdata.ble_stack_ver.get());
                            }
                        }

                        // DFU adverts are recognised by company id 89 in manufacturer data, and
                        // only while a DFU delegate is set. A new device gets an entry without a
                        // model number.
                        if (optionType == 0xffffffff) {
                            VelnovexDef.velnovex_dfu_manufacture_data_t bledata = new VelnovexDef.velnovex_dfu_manufacture_data_t();
                            bledata = new VelnovexDef.velnovex_dfu_manufacture_data_t(data);
                            try {
                                int company_id = bledata.company_id.get();
                                if (company_id == 89 && bledelegate != null) {
                                    byte[] macAddr = VelnovexDef.Unsigned8ArrayToBytes(bledata.mac_address);
                                    byte[] random_bytes = VelnovexDef.Unsigned8ArrayToBytes(bledata.randomkey8);
                                    // Builds a little-endian key from the first four random bytes,
                                    // so 01 02 03 04 gives 0x04030201.
                                    int recvKey =
                                            (VelnovexSDK.byte2Unsigned(random_bytes[0])) +
                                                    (VelnovexSDK.byte2Unsigned(random_bytes[1]) << 8) +
                                                    (VelnovexSDK.byte2Unsigned(random_bytes[2]) << 16) +
                                                    (VelnovexSDK.byte2Unsigned(random_bytes[3]) << 24);

                                    if (velnovex == null) {
                                        velnovex = new velnoVexDevices();
                                        velnovex.device = device;
                                    }

                                    synchronized (mBLEDevidList) {
                                        mBLEDevidList.put(macAddress, velnovex);
                                    }

                                    VelnovexLog.iLogDebug("DFU", " Save devcie for MAC address " + macAddress + " recvKey " + recvKey + " dfuKey = " + dfuKey);
                                    // Accepts adverts that carry this session's key or a key of 0.
                                    // Devices with other keys still get a map entry but no
                                    // callback.
                                    if (recvKey == dfuKey || recvKey == 0) {
                                        bledelegate.didDiscoverFWVersion(macAddr,
                                                bledata.model_num.get(),
                                                bledata.app_ver.get(),
                                                bledata.bootloader_ver.get(),
                                                bledata.ble_stack_ver.get(),
                                                macStringToBytes(macAddress));
                                    } else {
                                        VelnovexLog.iLogDebug("DFU", "recv dfu key not for me, my key = " + dfuKey);
                                    }
                                }
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                        }

                        // Stops at the end of the record or at a zero length byte, which marks
                        // padding after the last structure.
                        if ((i + optionLength + 1) >= scanRecord.length) {
                            break;
                        } else if (scanRecord[i + optionLength + 1] == 0) {
                            break;
                        }

                        // Skips the length byte plus the length bytes of type and data that it
                        // counts.
                        i += (optionLength + 1);
                    }
                }

            };
    /**
     * Adapts the BluetoothLeScanner callbacks to onLeScan by passing the raw record bytes, so both
     * scanner APIs share one parser. Batch results are fed through one by one, and scan failures
     * are only logged.
     */
    private ScanCallback mNewLeCallback =
            new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    mLeScanCallback.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    for(ScanResult res: results) {
                        mLeScanCallback.onLeScan(res.getDevice(), res.getRssi(), res.getScanRecord().getBytes());
                    }
                };

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    Log.e("VelnovexBLEDevice","Error scanning: "+ errorCode);
                }

            };

    /**
     * Every connectGatt call here passes this one callback object, so each method finds its device
     * through the gatt's address. The methods run on Bluetooth binder threads rather than
     * mHandler's thread, which is why delegate calls are preceded by TryLooper.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Only the connected and disconnected states are handled; other newState values do
        // nothing. Both handled branches end by freeing the connect slot and trying the next
        // queued address, so a state callback for the attempt in flight lets the connect queue
        // advance.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {

            BluetoothDevice dev = gatt.getDevice();
            String macAddress = dev.getAddress();
            byte[] addr = macStringToBytes(macAddress);

            Log.d("BluetoothGattCallback", "===== onConnectionStateChange called for " + macAddress + " , status -->> " + status +" and state -->> "+newState);

            VelnovexLog.iLogDebug("BluetoothGattCallback", LogSeperator + " mGattCallback " + LogSeperator);

            VelnovexLog.iLogDebug("BluetoothGattCallback", String.format("New State: %d and Status:%d", newState, status));

            if (newState == BluetoothProfile.STATE_CONNECTED) {

                // A connected state with a non-zero status counts as a failure. The gatt given
                // here is disconnected and closed, and disconnect(macAddress) also closes any gatt
                // stored on the entry. Status 133 is reported as 0x85, the same value.
                if (status != 0) {
                    VelnovexLog.iLogError("BluetoothGattCallback", "" + " Connection error status = " + status);
                    gatt.disconnect();

                    try {
                        gatt.close();
                    } catch (NullPointerException e) {
                        VelnovexLog.iLogDebug("BluetoothGattCallback", "  gatt.close catch NullPointerException" + e);
                    } catch (RuntimeException e) {
                        VelnovexLog.iLogDebug("BluetoothGattCallback", "  velnovex.gatt.close() error " + e);
                        e.printStackTrace();
                    }

                    if (status == 133) {
                        VelnovexLog.iLogWarn("BluetoothGattCallback", "" + " [0 fail] Steps mac " + macAddress + " Failed to GATT server " + gatt.toString());
                        delegate.didDisConnectVelnovex(addr, 0x85);
                    } else {
                        VelnovexLog.iLogError("BluetoothGattCallback", "" + " Disconnect for error status = " + status);
                    }
                    disconnect(macAddress);
                } else {

                    // A device seen only through this callback gets a fresh entry with no model
                    // number. If the entry already holds a gatt, that gatt is kept, the new one is
                    // not stored, and the bonded devices are only logged.
                    velnoVexDevices velnovex = mBLEDevidList.get(macAddress);

                    if (velnovex == null) {

                        velnovex = new velnoVexDevices();
                        velnovex.device = dev;
                        velnovex.gatt = gatt;
                    } else {

                        if (velnovex.gatt != null) {
                            VelnovexLog.iLogError("BluetoothGattCallback", "" + " Duplicated discover ?");
                            Set<BluetoothDevice> devset = mBluetoothAdapter.getBondedDevices();
                            Iterator<BluetoothDevice> iterator = devset.iterator();
                            while (iterator.hasNext()) {
                                VelnovexLog.iLogError("BluetoothGattCallback", " dev = " + iterator.next().toString());
                            }
                        } else {
                            velnovex.gatt = gatt;
                        }
                    }

                    synchronized (mBLEDevidList) {
                        mBLEDevidList.put(macAddress, velnovex);
                    }

                    // A new link starts with an empty per-device write queue and no write marked
                    // in flight. The global queue is left as it is.
                    velnovex.lock.lock();
                    velnovex.pendingWriteFlag = false;
                    velnovex.writeRequestQueue.clear();
                    velnovex.lock.unlock();

                    // With queueing on, a second connection waits for the current
                    // onServicesDiscovered, and its didConnectVelnovex is then sent from
                    // tryPendingGattDiscoverQueue instead of here.
                    if (queueingGattDiscover && (pendingGattDiscover || pendingGattDiscoverQueue.size() > 0)) {
                        pendingGattDiscoverQueue.add(macAddress);
                    } else {

                        pendingGattDiscover = true;
                        gatt.discoverServices();

                        //dont call delegate.didconnectilumi for velnoVex DFU peripheral
                        TryLooper();
                        // Peripherals whose name marks them as DFU devices still get discovery but
                        // no didConnectVelnovex. They report through bledelegate from
                        // onServicesDiscovered instead.
                        if (!isPeripheralVelnovexDFUDevice(gatt)) {
                            delegate.didConnectVelnovex(addr);
                        }
                    }
                }

                // Frees the connect slot as soon as the link is up. pendingConnectionRequest stays
                // set until discovery finds the API descriptor or the DFU control characteristic.
                synchronized (pendingConnectQueue) {
                    pendingConnectionFlag = false;
                    tryPendingConnectRequestQueue();
                }

            } else if (BluetoothProfile.STATE_DISCONNECTED == newState) {
                VelnovexLog.iLogWarn("BluetoothGattCallback", "" + "[0disc] Steps mac " + macAddress + " Disconnected from GATT server. Status = " + status);
                // Both the gatt given here and, through disconnect, the one stored on the entry
                // are closed. The characteristic handles are then cleared below, so writes fail
                // until the device is discovered again.
                gatt.disconnect();

                try {
                    gatt.close();
                } catch (NullPointerException e) {
                    VelnovexLog.iLogDebug("BluetoothGattCallback", "  gatt.close catch NullPointerException" + e);
                } catch (RuntimeException e) {
                    VelnovexLog.iLogDebug("BluetoothGattCallback", "  velnovex.gatt.close() error " + e);
                    e.printStackTrace();
                }

                disconnect(macAddress);

                velnoVexDevices velnovex = mBLEDevidList.get(macAddress);
                if (velnovex != null) {
                    velnovex.lock.lock();
                    // Characteristic handles belong to the closed link. Clearing them makes
                    // isVelnovexConnected and the write helpers treat the device as unusable until it
                    // is discovered again.
                    velnovex.apiChar = null;
                    velnovex.oadChar = null;
                    velnovex.dfuCtlChar = null;
                    velnovex.dfuPktChar = null;
                    velnovex.dfuVerChar = null;
                    velnovex.pendingConnectionRequest = false;
                    velnovex.lock.unlock();

                    synchronized (mBLEDevidList) {
                        mBLEDevidList.put(macAddress, velnovex);
                    }
                }

                TryLooper();

                // The delegate receives the raw status. Status 0x101 (257) only adds a log line
                // after the call.
                delegate.didDisConnectVelnovex(addr, status);

                if (status == 0x101) {
                    Log.d("BluetoothGattCallback", LogSeperator + " unknown error 257" + LogSeperator);
                }

                // BLE write
                if (velnovex != null) {
                    // Drops the writes still queued for this device. A global-mode write that is
                    // in flight to it is released by the 5000 ms timeout, since no write callback
                    // follows a closed link.
                    velnovex.lock.lock();
                    velnovex.pendingWriteFlag = false;
                    velnovex.writeRequestQueue.clear();
                    velnovex.lock.unlock();
                }

                if (usingGlobalWriteRequestQueue)
                    synchronized (pendingWriteLock) {
                    }

                // Frees the connect slot here too, which covers an attempt that ends in a
                // disconnect without ever connecting.
                synchronized (pendingConnectQueue) {
                    pendingConnectionFlag = false;
                    tryPendingConnectRequestQueue();
                }
                if (bledelegate != null) {
                    bledelegate.onDeviceDisconnected(addr);
                }
            }
        }

        // A descriptor write completes an outstanding write just as a characteristic write does,
        // whatever its status, so the next queued request is sent.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            if (usingGlobalWriteRequestQueue)
                synchronized (pendingWriteLock) {
                    if (onWriteCallBackTimer != null) {
                        onWriteCallBackTimer.cancel();
                        onWriteCallBackTimer = null;
                    }
                }

            checkPendingWriteBuffer(gatt);
        }

        // Stores the velnoVex and DFU handles, enables notification on the API and DFU control
        // characteristics and writes their client configuration descriptors through the write
        // queue. Afterwards it updates the map, tells the delegate, and disconnects when no wanted
        // service or key characteristic was found. The discovery slot is released at the end on
        // both the success and the error path.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("BluetoothGattCallback", "=== onServicesDiscovered === " + gatt);
                if (gatt != null) {

                    List<BluetoothGattService> serviceList = gatt.getServices();
                    BluetoothDevice dev = gatt.getDevice();
                    String devname = dev.getName();
                    String macAddress = dev.getAddress();
                    byte[] macAddr = macStringToBytes(macAddress);

                    velnoVexDevices velnovex = mBLEDevidList.get(macAddress);

                    if (velnovex == null) {

                        velnovex = new velnoVexDevices();
                        VelnovexLog.iLogError("BluetoothGattCallback", " Not found in the list " + macAddress);
                        velnovex.gatt = gatt;
                        velnovex.device = dev;
                    } else {
                        if (velnovex.gatt == null) {
                            velnovex.gatt = gatt;
                        }
                    }

                    // foundCharacteristics is set by the API characteristic or the DFU control
                    // characteristic. The OAD characteristic alone does not count.
                    boolean foundService = false;
                    boolean foundCharacteristics = false;

                    for (BluetoothGattService service : serviceList) {

                        List<BluetoothGattCharacteristic> charList = service.getCharacteristics();

                        if (UUID_VELNOVEX_SERVICE.equals(service.getUuid())) {

                            foundService = true;

                            for (BluetoothGattCharacteristic chara : charList) {

                                if (UUID_VELNOVEX_API_CALL.equals(chara.getUuid())) {

                                    foundCharacteristics = true;
                                    // setCharacteristicNotification only routes notifications
                                    // inside Android. The device starts sending them once the
                                    // 0x2902 client configuration descriptor is written below.
                                    gatt.setCharacteristicNotification(chara, true);
                                    velnovex.apiChar = chara;
                                    List<BluetoothGattDescriptor> desp = chara.getDescriptors();
                                    // Only the first descriptor is examined. When it is not the
                                    // client configuration descriptor, nothing is written and
                                    // pendingConnectionRequest stays set unless the DFU branch
                                    // clears it, so the 8000 ms watchdog in
                                    // connectLEWithMacAddress then fails the attempt.
                                    BluetoothGattDescriptor des = desp.get(0);

                                    int assignedNumber = getAssignedNumber(des.getUuid());
                                    if (assignedNumber == 0x2902) {
                                        velnovex.lock.lock();
                                        if (UUID_VELNOVEX_SERVICE.equals(service.getUuid())) {
                                            velnovex.apiDescriptor = des;
                                        } else if (UUID_VELNOVEX_SERVICE.equals(service.getUuid())) {
                                            velnovex.dfuDescriptor = des;
                                        }
                                        // Clearing this marks the connection attempt as complete,
                                        // so the watchdog in connectLEWithMacAddress leaves it
                                        // alone.
                                        velnovex.pendingConnectionRequest = false;
                                        velnovex.lock.unlock();
                                        int prop = chara.getProperties();
                                        // Indication wins when both are supported. With neither
                                        // supported, the two zero bytes written leave notification
                                        // and indication off.
                                        byte[] value = new byte[2];

                                        if ((prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                                            value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                                        } else if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                                        }

                                        // Goes through the write queue like any data write, and
                                        // its onDescriptorWrite callback is what frees the slot
                                        // for the next request.
                                        if (usingGlobalWriteRequestQueue) {
                                            nonConcurrentWriteOrBufferWrite(BLEWriteType.WRITE_TYPE_DESCRIPTOR, velnovex, macAddr, value);
                                        } else {
                                            concurrentWriteOrBufferWrite(BLEWriteType.WRITE_TYPE_DESCRIPTOR, velnovex, macAddr, value);
                                        }
                                    }
                                } else if (UUID_VELNOVEX_OAD_SERV.equals(chara.getUuid())) {

                                    gatt.setCharacteristicNotification(chara, true);
                                    velnovex.oadChar = chara;
                                    // OAD writes always go without response; velnovexWriteFTOAData
                                    // relies on this setting and sets no write type itself.
                                    chara.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                }
                            }
                        }

                        if (UUID_DFU_SERVICE.equals(service.getUuid())) {
                            foundService = true;
                            // A repeat discovery of a DFU device that already has both DFU handles
                            // returns here. That return skips the map update, the delegate call
                            // and the release of pendingGattDiscover below.
                            if (velnovex.gatt != null && velnovex.dfuPktChar != null && velnovex.dfuCtlChar != null) {
                                return;
                            }

                            for (BluetoothGattCharacteristic chara : charList) {

                                if (UUID_DFU_CTRL_CHAR.equals(chara.getUuid())) {
                                    foundCharacteristics = true;
                                    velnovex.dfuCtlChar = chara;
                                    velnovex.lock.lock();
                                    velnovex.pendingConnectionRequest = false;
                                    velnovex.lock.unlock();
                                    gatt.setCharacteristicNotification(chara, true);

                                    List<BluetoothGattDescriptor> desp = chara.getDescriptors();
                                    BluetoothGattDescriptor des = desp.get(0);

                                    int assignedNumber = getAssignedNumber(des.getUuid());
                                    if (assignedNumber == 0x2902) {
                                        velnovex.dfuDescriptor = des;

                                        int prop = chara.getProperties();
                                        byte[] value = new byte[2];

                                        if ((prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                                            value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                                        } else if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                                        }

                                        if (usingGlobalWriteRequestQueue) {
                                            nonConcurrentWriteOrBufferWrite(BLEWriteType.WRITE_TYPE_DFU_DESCRIPTOR, velnovex, macAddr, value);
                                        } else {
                                            concurrentWriteOrBufferWrite(BLEWriteType.WRITE_TYPE_DFU_DESCRIPTOR, velnovex, macAddr, value);
                                        }

                                        // The most recent DFU device with a control descriptor
                                        // becomes the target of writeDFUCtrl.
                                        dfuVelnovex = velnovex;
                                    }

                                } else if (UUID_DFU_PKT_CHAR.equals(chara.getUuid())) {
                                    velnovex.dfuPktChar = chara;
                                } else if (UUID_DFU_VER_CHAR.equals(chara.getUuid())) {
                                    velnovex.dfuVerChar = chara;
                                }
                            }

                            // Called once for each DFU service in the list, after its handles are
                            // stored, whether or not the descriptor write has completed yet.
                            if (bledelegate != null) {
                                bledelegate.onDeviceConnectedWithVersion();
                            }
                        }
                    }

                    synchronized (mBLEDevidList) {
                        mBLEDevidList.put(macAddress, velnovex);
                    }

                    TryLooper();

                    // Sent even when the check below then disconnects. modelNum is 0 for entries
                    // created without a hello.
                    delegate.didDiscoverServiceCharacteristics(macAddr, velnovex.modelNum);

                    if (foundService == false || foundCharacteristics == false) {
                        VelnovexLog.iLogWarn("BluetoothGattCallback", "" + " [4] Steps mac " + macAddress + " did not find service, disconnect");
                        disconnect(macAddress);
                    }

                }
            } else {

                String macAddress = gatt.getDevice().getAddress();

                VelnovexLog.iLogError("BluetoothGattCallback", "[4fail] Steps mac " + macAddress + " onServicesDiscovered Error status " + status + " try to disconnect and rediscovery?");

                disconnect(macAddress);

            }

            // Also reached after a failed discovery, so a failure does not block the discovery
            // queue.
            pendingGattDiscover = false;
            tryPendingGattDiscoverQueue();

            return;
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            processCharacteristicData(gatt, characteristic);
        }

        // A failed write is reported to the delegate but still frees the slot. The next queued
        // request is sent, and the failed one is not retried.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if (status != BluetoothGatt.GATT_SUCCESS) {

                byte[] macAddr = getMacAddrFromGatt(gatt);

                TryLooper();
                delegate.didWriteValueError(macAddr);
                VelnovexLog.iLogError("VelnovexBLEDevice", "onCharacteristicWrite error: " + status);
            }

            VelnovexLog.iLogDebug("VelnovexBLEDevice", "onCharacteristicWrite value: " + VelnovexSDK.bytesToString(characteristic.getValue()));

            if (usingGlobalWriteRequestQueue)
                synchronized (pendingWriteLock) {
                    if (onWriteCallBackTimer != null) {
                        onWriteCallBackTimer.cancel();
                        onWriteCallBackTimer = null;
                        VelnovexLog.iLogInfo("VelnovexBLEDevice", " cancel onWriteCallBackTimer ");
                    }
                }

            checkPendingWriteBuffer(gatt);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status) {

        }

        // Forwards the result of readRemoteRssi to the SDK's rssiDelegate when one is set.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.d("BluetoothGattCallbackTORCH", "Did read RSSI: "+gatt.getDevice().getAddress());

            if (VelnovexSDK.sharedManager().rssiDelegate != null) {

                VelnovexSDK.sharedManager().rssiDelegate.didUpdateRSSI(
                        macStringToBytes(gatt.getDevice().getAddress()),
                        rssi);
            }
        }

    };

    /**
     * Per-address state: the device, its current gatt, characteristic handles and descriptors, the
     * per-device write queue and the connection flag. Most writers hold lock while they change
     * pendingWriteFlag, writeRequestQueue or pendingConnectionRequest.
     */
    private class velnoVexDevices {

        public BluetoothDevice device;
        public BluetoothGatt gatt;
        public BluetoothGattCharacteristic apiChar;
        public BluetoothGattCharacteristic oadChar;
        public BluetoothGattCharacteristic dfuCtlChar;
        public BluetoothGattCharacteristic dfuPktChar;
        public BluetoothGattCharacteristic dfuVerChar;
        public int modelNum;
        public final Lock lock = new ReentrantLock();
        /**
         * Per-device counterpart of globalWriteFlag, consulted only in per-device write mode.
         */
        public boolean pendingWriteFlag;
        public Queue<pendingWriteRequest> writeRequestQueue = new LinkedList<pendingWriteRequest>();
        /**
         * Set when a connect is queued or started. It is cleared when discovery finds a wanted
         * characteristic, on a disconnect, or when the watchdog fires; onLeScan skips the device
         * while it is set.
         */
        public boolean pendingConnectionRequest = false;

        /**
         * Client configuration descriptors found during discovery. gatt_close does not clear them.
         */
        protected BluetoothGattDescriptor apiDescriptor;
        protected BluetoothGattDescriptor dfuDescriptor;
    }

    /**
     * One buffered write. dataBytes is a clone taken when the request is queued, and macAddrBytes
     * is the caller's array, used later to find the device again.
     */
    private class pendingWriteRequest {
        public byte[] macAddrBytes;
        public byte[] dataBytes;
        public BLEWriteType writeType;
    }

    /**
     * Result of a parsed hello. firmware_ver is filled only by service-data hellos and stays 0 for
     * manufacturer data.
     */
    private class velnoVexHelloMessage {
        public int model_num;
        public int status = 0x00;
        public int firmware_ver = 0;
    }

    public VelnovexBLEDevice(){
        // Runs initializeBLE before any delegate can be set. A disabled adapter therefore produces
        // no callback here, and delayInterval keeps its default until initializeBLE runs again
        // with the adapter on.
        String phoneModel = Build.MANUFACTURER;
        String phoneSeries = Build.MODEL;
        Boolean samsungNote = false;

        if(phoneModel.equals("samsung") && phoneSeries.contains("SM-G900")){
            samsungNote = true;
        }

        initializeBLE();
        pendingGattDiscover = false;
        pendingConnectionFlag = 	false;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            advertiser = (mBluetoothAdapter != null) ? mBluetoothAdapter.getBluetoothLeAdvertiser() : null;
            advertisingStartCallback = new AdvertiseCallback() {
                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    super.onStartSuccess(settingsInEffect);
                }

                @Override
                public void onStartFailure(int errorCode) {
                    Log.e( "BLE", "Advertising onStartFailure: " + errorCode );
                    super.onStartFailure(errorCode);
                    // Stops the advertising already running under this callback; the request that
                    // failed is not retried.
                    if (errorCode == ADVERTISE_FAILED_ALREADY_STARTED) {
                        advertiser.stopAdvertising(advertisingStartCallback);
                    }
                }
            };
        }
    }

    public void setDelegate(VelnovexServiceDelegate delegate) {
        this.delegate = delegate;
    }

    public void setBledelegate(DFUOperationDelegate del) {
        bledelegate = del;
    }

    //handle write callback time out
    private void onWriteCallBackTimerTask() {
        // Runs on the Timer's own thread 5000 ms after a global-mode write that got no callback.
        // Clearing globalWriteFlag and draining lets the queue move on; the timed-out write is not
        // resent.
        VelnovexLog.iLogError("VelnovexBLEDevice", " onWriteCallBackTimer time out, clear globalWriteFlag");
        synchronized (pendingWriteLock) {
            globalWriteFlag = false;

            if (onWriteCallBackTimer != null) {
                onWriteCallBackTimer.cancel();
            }

            onWriteCallBackTimer = null;
        }
        checkPendingWriteBuffer(null);
    }

    //try pending connection request
    private void tryPendingConnectRequestQueue() {
        // Starts at most one queued connection, and only when the slot is free. The callers here
        // hold pendingConnectQueue's monitor. The dequeued entry already carries the
        // pendingConnectionRequest it got when queued.
        if (pendingConnectionFlag == false && pendingConnectQueue.size() > 0) {
            String macAddress = pendingConnectQueue.remove();
            if (macAddress != null) {
                VelnovexLog.iLogInfo("VelnovexBLEDevice", " [0] Steps mac " + macAddress + " trying tryPendingConnectRequestQueue ");
                connectLEWithMacAddress(macAddress);
            }
        }
    }


    //clear queue of connection request
    private void clearPendingReqeustInQueue() {
        // Forgets queued connections and discoveries and frees both slots. Entries keep
        // pendingConnectionRequest, so a device that was queued is refused by connectVelnoVex and
        // skipped by scans until a disconnect clears the flag. The global write flag is reset, but
        // its timer and queued writes are kept.
        pendingGattDiscoverQueue.clear();
        pendingConnectQueue.clear();
        pendingGattDiscover = false;
        pendingConnectionFlag = false;

        if (usingGlobalWriteRequestQueue == true) {
            globalWriteFlag = false;
        }
    }

    //try next velnovex in pending discover queue
    private void tryPendingGattDiscoverQueue() {
        // Starts discovery for the next queued address and reports that connection to the delegate
        // at this point. Unlike the immediate path in onConnectionStateChange, no DFU-name check
        // is applied.
        if (pendingGattDiscoverQueue.size() > 0) {

            String macAddress = pendingGattDiscoverQueue.remove();
            velnoVexDevices velnovex = mBLEDevidList.get(macAddress);

            if (velnovex != null) {

                byte[] addr = macStringToBytes(macAddress);

                VelnovexLog.iLogInfo("VelnovexBLEDevice", " [2] Steps mac " + velnovex.device.getAddress() + " trying pendingGattDiscoverQueue " + velnovex.gatt.toString());

                pendingGattDiscover = true;

                velnovex.gatt.discoverServices();

                TryLooper();

                delegate.didConnectVelnovex(addr);
            }
        }
    }

    //processing notification from API
    private void processCharacteristicData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        // Routes a notification by the characteristic's UUID. API results and OAD notifications go
        // to the delegate on this callback thread, DFU control responses are posted to the main
        // Handler, and DFU packet responses go straight to bledelegate. Null or empty values are
        // dropped.
        byte[] data = characteristic.getValue();
        byte[] macAddr = getMacAddrFromGatt(gatt);

        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data)
                stringBuilder.append(String.format("%02X ", byteChar));

            VelnovexLog.iLogInfo("VelnovexBLEDevice", " receive notify data : " + stringBuilder.toString());

            if (UUID_VELNOVEX_API_CALL.equals(characteristic.getUuid())) {
                TryLooper();
                delegate.didReceiveAPIResult(macAddr, data);
            } else if (UUID_VELNOVEX_OAD_SERV.equals(characteristic.getUuid())) {
                TryLooper();
                delegate.didReceiveFTOANotificaiton(macAddr, data);
            } else if (UUID_DFU_CTRL_CHAR.equals(characteristic.getUuid())) {
                TryLooper();
                Log.d("DFU", "Receive notification");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        bledelegate.onDFUResonse(data);
                    }
                });
            } else if (UUID_DFU_PKT_CHAR.equals(characteristic.getUuid())) {
                TryLooper();
                bledelegate.onDFUResonse(data);
            }
        }
    }

    //initialize bluetooth
    public void initializeBLE() {

        // Creates the main-looper Handler used for every post in this class and fetches the
        // adapter. Without an adapter it returns early and mBluetoothAdapter stays null, so
        // scanning and isBluetoothEnabled return false.
        mHandler = new Handler(Looper.getMainLooper());
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            VelnovexLog.iLogError("VelnovexBLEDevice", "Unable to obtain a BluetoothAdapter.");
            return;
        }

        if (mBluetoothAdapter.isEnabled() == false) {

            VelnovexLog.iLogDebug("VelnovexBLEDevice", LogSeperator + " Enable Bluetooth 1 " + LogSeperator);

            // The disabled adapter is reported only when a delegate is already set.
            if (delegate != null) {
                TryLooper();
                delegate.bluetoothNotEnabled();
                return;
            }
        } else {

            getDelayInterval();
            VelnovexLog.iLogDebug("VelnovexBLEDevice", "OK with BluetoothAdapter.");
            return;
        }
    }

    //scan velnovex device
    public boolean startScanProcess() {

        //initialzie BLE Adapter
        if (mBluetoothAdapter == null) {
            return false;
        }
        //check is Bluetooth is turned on
        if (mBluetoothAdapter.isEnabled() == false) {
            return false;
        }

        // Returns true both when a scan starts here and when one was already running; false means
        // there is no adapter or it is off.
        if(!mScanning){
            scanLeDevice(true);
        }

        VelnovexLog.iLogDebug("VelnovexBLEDevice", "startScanProcess is being called   Done ");

        return true;
    }

    //scan velnovex helper method
    private void scanLeDevice(final boolean enable) {

        try {
            // The value 1 is ScanSettings.SCAN_MODE_BALANCED.
            final int API_SCAN_MODE = 1;

            if (mBluetoothAdapter == null) {
                return;
            }
            //check is Bluetooth is turned on
            if (mBluetoothAdapter.isEnabled() == false) {
                if (delegate != null) {
                    TryLooper();
                    delegate.bluetoothNotEnabled();
                }

                return;
            }

            if (enable) {
                mScanning = true;

                // An empty filter list lets every advert through; name and content checks happen
                // in onLeScan.
                List<ScanFilter> filters;
                filters = new ArrayList<ScanFilter>();
                ScanSettings settings = new ScanSettings.Builder().setScanMode(API_SCAN_MODE).build();
                // Uses the legacy API when no LE scanner is available. Each path stops before it
                // starts, so calling this while a scan runs restarts it with the same callback.
                // Any Throwable from the adapter or scanner is printed and swallowed.
                if(mBluetoothAdapter.getBluetoothLeScanner()==null){
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                }else {
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(mNewLeCallback);
                    mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, mNewLeCallback);
                }

            } else {
                // The flag is cleared before stopping, so it reads false even if the stop throws.
                mScanning = false;
                try {
                    if(mBluetoothAdapter.getBluetoothLeScanner()==null){
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    }
                    else
                        mBluetoothAdapter.getBluetoothLeScanner().stopScan(mNewLeCallback);

                } catch(NullPointerException e){
                    e.printStackTrace();
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    public boolean stopSearchVelnovex(){

        // Always returns true. retryConnectCount advances only when some devices are known and
        // notDeviceConnected finds none connected.
        scanLeDevice(false);

        if (mBLEDevidList.size() != 0 && notDeviceConnected() ) {
            if (retryConnectCount > 2)
                retryConnectCount = 0;
            else
                retryConnectCount++;
        }

        return true;
    }

    private boolean notDeviceConnected() {
        synchronized (mBLEDevidList) {
            for (Map.Entry<String, velnoVexDevices> velnovexDeviceData : mBLEDevidList.entrySet()) {
                velnoVexDevices velnovexDevice = velnovexDeviceData.getValue();
                // A device counts as connected with a gatt plus the API or DFU control
                // characteristic, unlike isVelnovexConnected, which needs the API one.
                if (velnovexDevice != null && velnovexDevice.device != null && velnovexDevice.gatt != null && (velnovexDevice.apiChar != null || velnovexDevice.dfuCtlChar != null)) {
                    return false;
                }
            }
            return true;
        }
    }

    public boolean isVelnovexConnected(byte[] macAddrBytes) {

        // Counts as connected only with a gatt plus the API characteristic, so a device that
        // exposes only DFU returns false.
        String macAddress = bytesToMacString(macAddrBytes);
        velnoVexDevices velnovex = mBLEDevidList.get(macAddress);

        if (velnovex == null) {
            return false;
        }

        if (velnovex.device == null) {
            return false;
        }

        if (velnovex.gatt == null) {
            return false;
        }

        if (velnovex.apiChar != null) {

            return true;
        }

        return false;
    }

    public int getPendingConnectRequestSize() {
        return pendingConnectQueue.size();
    }

    //connect to an Velnovex device
    public int connectVelnoVex(byte[] macAddrBytes) {

        // Returns 0 when the device is unknown, already pending, already queued, or connected at
        // once, and returns the queue length when the request was queued. For example, with one
        // address waiting a new request returns 2. The entry's lock is taken before
        // pendingConnectQueue's monitor.
        int ret = 0;
        String macAddress = bytesToMacString(macAddrBytes);

        VelnovexLog.iLogDebug("[velnoVexSDK_CONNECTION]", "connectVelnoVex " + macAddress);

        velnoVexDevices velnovex = mBLEDevidList.get(macAddress);

        if (velnovex == null) {
            VelnovexLog.iLogWarn("[velnoVexSDK_CONNECTION]", "Device not found. connectVelnoVex Unable to connect.");
            return ret;
        }

        velnovex.lock.lock();

        if (velnovex.pendingConnectionRequest) {
            VelnovexLog.iLogWarn("[velnoVexSDK_CONNECTION]", " [0] Steps mac " + macAddress + " already send connect request ");
        } else {

            synchronized (pendingConnectQueue) {

                VelnovexLog.iLogInfo("[velnoVexSDK_CONNECTION]", " pendingConnectQueue.size() = " + pendingConnectQueue.size());

                // A free slot is not enough: when addresses are already queued, the new request
                // goes behind them so that request order is kept.
                if (pendingConnectionFlag || pendingConnectQueue.size() > 0) {
                    if (pendingConnectQueue.contains(macAddress)) {
                        VelnovexLog.iLogInfo("[velnoVexSDK_CONNECTION]", macAddress + " already save to pendingConnectQueue ");
                    } else { //save the connection request in the pending queue
                        VelnovexLog.iLogInfo("[velnoVexSDK_CONNECTION]", " [0wait] Steps mac " + macAddress + " Save to pendingConnectQueue ");
                        velnovex.pendingConnectionRequest = true;
                        pendingConnectQueue.add(macAddress);
                        ret = pendingConnectQueue.size();
                    }
                } else {
                    connectLEWithMacAddress(macAddress);
                }
            }
        }

        velnovex.lock.unlock();

        return ret;
    }

    /**
     * Calls BluetoothGatt's hidden refresh method by reflection to drop the cached service table.
     * Any exception, including one from a null gatt, gives false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        try {
            BluetoothGatt localBluetoothGatt = gatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
            if (localMethod != null) {
                return ((Boolean) localMethod.invoke(localBluetoothGatt, new Object[0])).booleanValue();
            }
        }
        catch (Exception localException) {
            Log.e("VelnovexBLEDevice", "An exception occured while refreshing device");
        }
        return false;
    }
    //connect velnovex helper methods
    private void connectLEWithMacAddress(final String address) {
        // Takes the connect slot, marks the entry pending and posts connectGatt to mHandler with
        // autoConnect false and, on Android M and later, the LE transport. The gatt it returns is
        // not stored here; onConnectionStateChange stores it.
        pendingConnectionFlag = true;
        final velnoVexDevices velnovex = mBLEDevidList.get(address);

        if (velnovex == null) {
            VelnovexLog.iLogWarn("VelnovexBLEDevice", "Device not found.  Unable to connect.");
            pendingConnectionFlag = false;
            return;
        }

        velnovex.lock.lock();
        velnovex.pendingConnectionRequest = true;
        velnovex.lock.unlock();
        synchronized (mBLEDevidList) {
            mBLEDevidList.put(address, velnovex);
        }
        pendingConnectionFlag = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                VelnovexLog.iLogDebug("BluetoothGattCallback", "Trying to create a new connection." + address);
                BluetoothGatt gatt = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    gatt = velnovex.device.connectGatt(null, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    gatt = velnovex.device.connectGatt(null, false, mGattCallback);
                }
                // Runs right after connectGatt returns, before any connection callback arrives.
                refreshDeviceCache(gatt);
            }
        });

        // Watchdog, not cancelled on success. After 8000 ms it only checks
        // pendingConnectionRequest, which discovery or a disconnect clears. If the flag is still
        // set, it frees the slot and closes any stored gatt. It then completes the SDK
        // peripheral's connect callback with false and tries the next queued address.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                synchronized (pendingConnectQueue) {

                    if (velnovex.pendingConnectionRequest == true) {
                        VelnovexLog.iLogDebug("VelnovexBLEDevice", "[0fail] Steps mac connectGatt call back did not happn." + address);

                        pendingConnectionFlag = false;
                        if (velnovex.gatt != null) {

                            velnovex.gatt.disconnect();
                            gatt_close(velnovex);
                        }

                        byte[] macAddress = macStringToBytes(address);

                        VelnovexPeripheral device = VelnovexSDK.sharedManager().searchDeviceByMAC(macAddress);
                        if (device == null) {
                            VelnovexLog.iLogError("[velnoVexSDK_CONNECTION]", "Did not find this device in found devices list for pending: " + bytesToString(macAddress));
                        } else {
                            VelnovexLog.iLogError("[velnoVexSDK_CONNECTION]", "device found cancelling pending timer: " + bytesToString(macAddress));
                            if (device.pendingConnectTimer != null) {
                                device.pendingConnectTimer.cancel();
                                device.pendingConnectTimer = null;
                            }

                            if (device._setConnectCallback != null) {
                                // The peripheral's pending timer is cancelled and its connect
                                // callback is told false, then both are cleared.
                                device._setConnectCallback.run(false);
                                device._setConnectCallback = null;
                            }
                        }

                        velnovex.pendingConnectionRequest = false;

                        tryPendingConnectRequestQueue();
                    }
                }
            }
        }, 8000);
    }

    //disconnect one Velnovex device
    public void disconnectVelnoVex(byte[] macAddrBytes) {

        // Closes the link through disconnect. The address is removed from the connect queue only
        // when it is at the head, so a copy further back stays queued. The slot is freed only when
        // the queue is then empty.
        String macAddress = bytesToMacString(macAddrBytes);

        disconnect(macAddress);

        VelnovexLog.iLogDebug("[velnoVexSDK_CONNECTION]", "disconnectVelnoVex " + VelnovexSDK.bytesToString(macAddrBytes));

        synchronized (pendingConnectQueue) {

            //remove from pending queue
            String pendingMac = pendingConnectQueue.peek();

            if (pendingMac != null && pendingMac.equals(macAddress)) {
                VelnovexLog.iLogDebug("VelnovexBLEDevice", "[0time out] Steps mac remove from pending queue " + VelnovexSDK.bytesToString(macAddrBytes));
                pendingConnectQueue.remove();
            }

            if (pendingConnectQueue.size() == 0) {
                pendingConnectionFlag = false;
            }
        }
    }

    /**
     * Keeps the entry in the map so it can be reconnected without a new scan. The gatt is closed
     * on the main thread under the entry's monitor, which is separate from velnovex.lock.
     */
    private void disconnect(final String macAddress) {
        final String address = macAddress;
        final velnoVexDevices velnovex = mBLEDevidList.get(address);
        if (velnovex == null) {
            VelnovexLog.iLogError("VelnovexBLEDevice", "Device not found.  Unable to disconnect." + macAddress);
            return;
        }

        velnovex.lock.lock();
        velnovex.pendingConnectionRequest = false;
        velnovex.lock.unlock();
        synchronized (mBLEDevidList) {
            mBLEDevidList.put(macAddress, velnovex);
        }

        clearVelnovexConnectFlag(macAddress);

        // The close runs later on mHandler's thread, so gatt and handles can still be set when
        // this method returns, and isVelnovexConnected may return true until then.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (velnovex) {
                    if (velnovex.gatt != null) {
                        VelnovexLog.iLogDebug("VelnovexBLEDevice", " call gatt disconnect()" + macAddress);
                        velnovex.gatt.disconnect();
                        gatt_close(velnovex);
                    }
                }
            }
        });
    }

    private void clearVelnovexConnectFlag(final String address) {

        // Resets pendingConnectionRequest under both the map's monitor and the entry's lock; the
        // put stores the same object again.
        synchronized (mBLEDevidList) {

            velnoVexDevices velnovex = mBLEDevidList.get(address);

            if (velnovex != null) {
                velnovex.lock.lock();
                velnovex.pendingConnectionRequest = false;
                mBLEDevidList.put(address, velnovex);
                velnovex.lock.unlock();
            }
        }
    }

    private void gatt_close(velnoVexDevices velnovex) {
        // Closes and forgets the gatt and all characteristic handles. Descriptors and the
        // per-device write queue are kept, and a null gatt throws NullPointerException inside the
        // try, which is only logged.
        if (velnovex == null) return;
        try {
            velnovex.gatt.close();
        } catch (NullPointerException e) {
            VelnovexLog.iLogDebug("VelnovexBLEDevice", "  gatt.close catch NullPointerException" + e);
        } catch (RuntimeException e) {
            VelnovexLog.iLogDebug("VelnovexBLEDevice", "  velnovex.gatt.close() error " + e);
            e.printStackTrace();
        }

        velnovex.gatt = null;
        velnovex.apiChar = null;
        velnovex.oadChar = null;
        velnovex.dfuCtlChar = null;
        velnovex.dfuPktChar = null;
        velnovex.dfuVerChar = null;
    }

    /**
     * Needs a gatt on dfuVelnovex; macAddrBytes is used only in the error log.
     */
    public void writeDFUCtrl(byte[] macAddrBytes, byte[] dataBytes) {

        velnoVexDevices velnovex = dfuVelnovex;
        if (velnovex != null && velnovex.gatt != null) {

            if (usingGlobalWriteRequestQueue) {
                // The address passed on is taken from dfuVelnovex's own gatt, so a queued request
                // finds that device again.
                nonConcurrentWriteOrBufferWrite(BLEWriteType.WRITE_TYPE_DFU_CTRL, velnovex, macStringToBytes(velnovex.gatt.getDevice().getAddress()), dataBytes);
            } else {
                concurrentWriteOrBufferWrite(BLEWriteType.WRITE_TYPE_DFU_CTRL, velnovex, macStringToBytes(velnovex.gatt.getDevice().getAddress()), dataBytes);
            }
        } else {
            VelnovexLog.iLogError("VelnovexBLEDevice", "writeDFUCtrl: Did not find velnovex device for the mac " + bytesToMacString(macAddrBytes));
        }
    }

    public void writeAPIData(byte[] macAddrBytes, byte[] dataBytes) {

        String macAddress = bytesToMacString(macAddrBytes);
        velnoVexDevices velnovex = mBLEDevidList.get(macAddress);

        // Writes with response through whichever queue mode is active; an unknown address is only
        // logged. The data array is cloned only when the request has to wait.
        if (velnovex != null) {
            if (usingGlobalWriteRequestQueue) {
                nonConcurrentWriteOrBufferWrite(BLEWriteType.WRITE_TYPE_API_DATA, velnovex, macAddrBytes, dataBytes);
            } else {
                concurrentWriteOrBufferWrite(BLEWriteType.WRITE_TYPE_API_DATA, velnovex, macAddrBytes, dataBytes);
            }
        } else {
            VelnovexLog.iLogError("VelnovexBLEDevice", "Did not find velnovex device for the mac");
        }
    }

    public void writeFTOAData(byte[] macAddrBytes, byte[] dataBytes) {
        String macAddress = bytesToMacString(macAddrBytes);
        velnoVexDevices velnovex = mBLEDevidList.get(macAddress);

        // Same path for the OAD characteristic, whose no-response write type was set during
        // discovery.
        if (velnovex != null) {

            if (usingGlobalWriteRequestQueue) {
                nonConcurrentWriteOrBufferWrite(BLEWriteType.WRITE_TYPE_FTOA_DATA, velnovex, macAddrBytes, dataBytes);
            } else {
                concurrentWriteOrBufferWrite(BLEWriteType.WRITE_TYPE_FTOA_DATA, velnovex, macAddrBytes, dataBytes);
            }
        } else {
            VelnovexLog.iLogError("VelnovexBLEDevice", "writeFTOAData: Did not find velnovex device for the mac");
        }
    }

    public boolean isBluetoothEnabled()  {
        if (mBluetoothAdapter == null) return false;
        if (mBluetoothAdapter.isEnabled()) return true;
        else return false;
    }

    public void closeAllConnection() {

        // Closes every gatt on the calling thread, then empties the map and the connect and
        // discovery queues. Devices then have to be seen by a scan again before they can be
        // connected or written.
        synchronized (mBLEDevidList) {

            for (Map.Entry<String, velnoVexDevices> velnovex_set : mBLEDevidList.entrySet()) {

                velnoVexDevices velnovex = velnovex_set.getValue();

                if (velnovex != null) {

                    VelnovexLog.iLogDebug("VelnovexBLEDevice", " Prepare disconnect device " + velnovex_set.getKey());

                    if (velnovex.gatt != null) {

                        VelnovexLog.iLogDebug("VelnovexBLEDevice", " Close GATT for mac: " + velnovex.device.getAddress());
                        velnovex.gatt.disconnect();
                        gatt_close(velnovex);
                    } else {
                        VelnovexLog.iLogDebug("VelnovexBLEDevice", " Device is not connecte yet");
                    }
                }
            }

            mBLEDevidList.clear();
            clearConnectQueue();
        }
    }

    public void clearPendingAPIBuffer() {

        // Drops queued writes in the active mode only. A write already in flight, its timer and
        // globalWriteFlag are left as they are.
        if (usingGlobalWriteRequestQueue) {
            synchronized (pendingWriteLock) {
                globalWriteRequestQueue.clear();
            }
        } else {
            synchronized (mBLEDevidList) {
                for (Map.Entry<String, velnoVexDevices> velnovex_set : mBLEDevidList.entrySet()) {
                    velnoVexDevices velnovex = velnovex_set.getValue();
                    if (velnovex != null) {
                        velnovex.lock.lock();
                        velnovex.writeRequestQueue.clear();
                        velnovex.lock.unlock();
                    }
                }
            }
        }
    }

    public void clearConnectQueue() {
        clearPendingReqeustInQueue();
    }

    public void closeBLE() {

        // closeAllConnection runs later on mHandler's thread, so the map is still populated when
        // this method returns.
        VelnovexLog.iLogDebug("VelnovexBLEDevice", "closeBLE ....");
        // Post the close call to the Handler's thread
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                closeAllConnection();
            }
        });
    }

    public void setNetworkKey(int key) {
        ble_device_network_key = key;
    }

    //process the data received from hello message
    private velnoVexHelloMessage parseHelloMessage(byte[] SingleAdvData) {

        // Takes the data of one manufacturer-specific structure; data shorter than
        // velnoVex_adv_hello_mac_addr_t gives null. An address hello always yields a message. A
        // heartbeat yields one only when its network id matches ours or is 0xCC, or when our own
        // id is 0x5a.
        VelnovexDef.velnoVex_adv_hello_mac_addr_t testOK = new VelnovexDef.velnoVex_adv_hello_mac_addr_t();
        if (SingleAdvData.length >= testOK.size()) {

            VelnovexDef.velnoVex_adv_hello_mac_addr_t advdata = new VelnovexDef.velnoVex_adv_hello_mac_addr_t(SingleAdvData);
            int company_id = advdata.velnovex_id.get();
            short msg_type = advdata.msg_type.get();
            if (company_id == 0xFACE && msg_type == VelnovexDef.velnoVex_adv_pkt_type.VELNOVEX_AD_MSG_MAC_ADDR.getValue()) {

                VelnovexLog.iLogWarn("VelnovexBLEDevice", " Found mac hello message ");
                velnoVexHelloMessage msg = new velnoVexHelloMessage();
                msg.status = advdata.status.get();
                msg.model_num = advdata.model_num.get();
                return msg;
            } else if (company_id == 0xFACE && msg_type == VelnovexDef.velnoVex_adv_pkt_type.VELNOVEX_AD_MSG_ROUTE_HEART_BEAT.getValue()) {

                VelnovexLog.iLogWarn("VelnovexBLEDevice", " Found heartbeat message ");

                VelnovexDef.velnoVex_adv_heart_beat_t testOK2 = new VelnovexDef.velnoVex_adv_heart_beat_t();
                VelnovexDef.velnoVex_adv_heart_beat_t advdata2 = new VelnovexDef.velnoVex_adv_heart_beat_t(SingleAdvData);
                // The network id is the key's top byte. Key 0x5A000001 gives 0x5A, and with that
                // id a heartbeat passes whatever network it carries.
                int network_id = (ble_device_network_key >> 24) & 0x000000ff;
                if ((advdata2.network_id.get() == network_id) || (advdata2.network_id.get() == 0xCC) || (network_id == 0x5a)) {

                    velnoVexHelloMessage msg = new velnoVexHelloMessage();
                    msg.status = advdata2.status.get();
                    msg.model_num = advdata2.model_num.get();

                    return msg;
                }
            }
        }
        return null;
    }

    /**
     * Takes the data of one 16-bit service data structure; only the velnoVex 16-bit UUID yields a
     * message.
     */
    private velnoVexHelloMessage parseServiceData(byte[] SingleAdvData) {
        VelnovexDef.velnoVex_scanresp_servicedata_t testOK = new VelnovexDef.velnoVex_scanresp_servicedata_t();
        testOK = new VelnovexDef.velnoVex_scanresp_servicedata_t(SingleAdvData);
        int service_uuid = testOK.service_uuid.get();

        if (service_uuid == VELNOVEX_SERVICE_UUID_16bit) {
            // The network filter applies only when the data is longer than 12 bytes and
            // firmware_ver is at least 0x146, so shorter or older adverts pass from any network.
            // With key 0x12000000, an advertised id of 0x12 or 0xCC passes and 0x34 gives null.
            if (SingleAdvData.length > 12 && testOK.firmware_ver.get() >= 0x146) {
                int network_id = (ble_device_network_key >> 24) & 0x000000ff;
                int adv_network_id = testOK.network_id.get();
                if ((adv_network_id != network_id) && (adv_network_id != 0xCC)) {
                    return null;
                }
            }
            velnoVexHelloMessage msg = new velnoVexHelloMessage();
            msg.status = testOK.status.get();
            // For service-data hellos, model_num is filled from routing_entry_amount.
            msg.model_num = testOK.routing_entry_amount.get();
            msg.firmware_ver = (SingleAdvData.length > 12) ? testOK.firmware_ver.get() : 0;
            return msg;
        }
        return null;
    }

    public void setDFURandomKey(int rahdomKey) {
        dfuKey = rahdomKey;
    }

    //write data to Velnovex device
    private void concurrentWriteOrBufferWrite(BLEWriteType command, velnoVexDevices velnovex, byte[] macAddrBytes, byte[] dataBytes) {
        // Per-device mode keeps one outstanding write per device and queues the rest in order
        // under velnovex.lock. Data is cloned when queued, so the caller may reuse its array.
        velnovex.lock.lock();

        if (velnovex.pendingWriteFlag || velnovex.writeRequestQueue.size() > 0) {
            VelnovexLog.iLogDebug("VelnovexBLEDevice", command + " concurrent buffer write request of " + bytesToString(macAddrBytes));
            pendingWriteRequest req = new pendingWriteRequest();
            req.macAddrBytes = macAddrBytes;
            req.dataBytes = dataBytes.clone();
            req.writeType = command;
            if (velnovex.writeRequestQueue.add(req)) {
                VelnovexLog.iLogDebug("VelnovexBLEDevice", "concurrent buffer request OK size = " + velnovex.writeRequestQueue.size());
            } else {
                VelnovexLog.iLogDebug("VelnovexBLEDevice", "concurrent buffer request failed");
            }
        } else {
            // A write that fails to start leaves the flag clear and is not queued, so it is lost
            // rather than retried.
            if (velnovexWriteToAndroid(command, velnovex, dataBytes)) {
                velnovex.pendingWriteFlag = true;
            }
        }
        velnovex.lock.unlock();
    }

    private void nonConcurrentWriteOrBufferWrite(BLEWriteType command, velnoVexDevices velnovex, byte[] macAddrBytes, byte[] dataBytes) {
        // Sends at once only when the global slot is free and nothing is queued. A request for the
        // device written last goes straight out. For another device, isNeedInsertWaitInterval
        // decides; when a pause is needed, the request is queued behind the delayed drain that
        // method posted, and globalWriteFlag stays set until that drain. For example, after five
        // writes to A a write to B waits delayInterval ms, but after two it goes at once.
        synchronized (pendingWriteLock) {

            VelnovexLog.iLogDebug("VelnovexBLEDevice", "globalWriteFlag " + globalWriteFlag);
            if (globalWriteFlag == false && globalWriteRequestQueue.size() == 0) {
                globalWriteFlag = true;

                //check if need insert waiting interval to handle write blocks of BLE
                if (velnovex != null && velnovex != last_velnovex && (velnovex.gatt == null || !isNeedInsertWaitInterval(velnovex.gatt, command))) {
                    if (velnovexWriteToAndroid(command, velnovex, dataBytes)) {
                        last_velnovex = velnovex;
                        bleWriteBlockCount++;
                        VelnovexLog.iLogDebug("VelnovexBLEDevice", " bleWriteBlockCount = " + bleWriteBlockCount);
                    }
                    // A send that fails is not queued; velnovexWriteToAndroid has already cleared
                    // the flag and posted a drain.
                    return;
                }
                if (velnovex == last_velnovex) {
                    if (velnovexWriteToAndroid(command, velnovex, dataBytes)) {
                        last_velnovex = velnovex;
                        bleWriteBlockCount++;
                        VelnovexLog.iLogDebug("VelnovexBLEDevice", " bleWriteBlockCount = " + bleWriteBlockCount);
                    }
                    return;
                }
            }

            VelnovexLog.iLogDebug("VelnovexBLEDevice", "nonConcurrent buffer write request of " + bytesToString(macAddrBytes));
            pendingWriteRequest req = new pendingWriteRequest();
            req.macAddrBytes = macAddrBytes;
            // The data is cloned so the caller may reuse its array, while macAddrBytes is kept by
            // reference.
            req.dataBytes = dataBytes.clone();
            req.writeType = command;
            if (globalWriteRequestQueue.add(req)) {
                VelnovexLog.iLogDebug("VelnovexBLEDevice", "nonConcurrent buffer request OK size = " + globalWriteRequestQueue.size() + " add data = " + VelnovexSDK.bytesToString(dataBytes));
            } else {
                VelnovexLog.iLogDebug("VelnovexBLEDevice", "nonConcurrent buffer request failed");
            }
        }
    }

    private void switchConcurrent() {
        synchronized (pendingWriteLock) {
            // Leaves global mode only when nothing is in flight or queued; otherwise it re-posts
            // checkGlobalQueue after 50 ms and checks again.
            if (globalWriteFlag == true || globalWriteRequestQueue.size() > 0)
                mHandler.postDelayed(checkGlobalQueue, 50);
            else
                usingGlobalWriteRequestQueue = false;

        }
    }

    //writing data to BLE write call, times out and call onWriteCallTimer
    private boolean velnovexWriteToAndroid(BLEWriteType command, velnoVexDevices velnovex, byte[] dataBytes) {

        // Starts one GATT write of the given kind and returns whether Android accepted it. In
        // global mode it first arms the 5000 ms callback timeout. A call made while a timer is
        // still armed only cancels that timer and writes nothing, then takes the failure path,
        // which clears globalWriteFlag and posts checkPendingWriteBuffer after 50 ms.
        boolean timerReentry = false;

        //set up a write call back time out in case no callback for write
        if (usingGlobalWriteRequestQueue) {
            if (onWriteCallBackTimer != null) {

                onWriteCallBackTimer.cancel();
                onWriteCallBackTimer = null;
                timerReentry = true;
                VelnovexLog.iLogError("VelnovexBLEDevice", " onWriteCallBackTimer reenter ");
            } else {

                final velnoVexDevices tmpilumi = velnovex;
                final byte[] tmpDataBytes = dataBytes;
                onWriteCallBackTimer = new Timer();
                onWriteCallBackTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        VelnovexLog.iLogError("VelnovexBLEDevice", " onWriteCallBackTimer time out, velnovex name " + tmpilumi.device.getAddress() + " data " + VelnovexSDK.bytesToString(tmpDataBytes));
                        onWriteCallBackTimerTask();
                    }
                }, 5000);
            }
        }

        boolean ret = false;

        if (timerReentry == false) {
            switch (command) {
                case WRITE_TYPE_API_DATA:
                    // The write type is set on every call because the same characteristic object
                    // also serves the no-response case.
                    ret = velnovexWriteData(velnovex, dataBytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    break;
                case WRITE_TYPE_API_DATA_NO_RESP:
                    ret = velnovexWriteData(velnovex, dataBytes, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    break;
                case WRITE_TYPE_FTOA_DATA:
                    ret = velnovexWriteFTOAData(velnovex, dataBytes);
                    break;
                case WRITE_TYPE_DESCRIPTOR:
                    ret = velnovexWriteDescriptor(velnovex, dataBytes);
                    break;
                case WRITE_TYPE_DFU_CTRL:
                    ret = velnovexWriteDFUCtrl(velnovex, dataBytes);
                    break;
                case WRITE_TYPE_DFU_PKT:
                    ret = velnovexWriteDFUPkt(velnovex, dataBytes);
                    break;
                case WRITE_TYPE_DFU_DESCRIPTOR:
                    ret = velnovexWriteDFUDescriptor(velnovex, dataBytes);
                    break;
            }
        }

        if (usingGlobalWriteRequestQueue && ret == false) {
            if (onWriteCallBackTimer != null) {
                onWriteCallBackTimer.cancel();
                onWriteCallBackTimer = null;
            }
            globalWriteFlag = false;
            VelnovexLog.iLogError("VelnovexBLEDevice", " failed write " + command);

            //retry to write another data if availbale
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkPendingWriteBuffer(null);
                }
            }, 50);
        }
        return ret;
    }

    /**
     * Writes the API CCCD and sets the API characteristic back to write-with-response. Returns
     * true only when writeDescriptor accepted the request, and every exit releases velnovex.lock.
     */
    private boolean velnovexWriteDescriptor(velnoVexDevices velnovex, byte[] data) {

        boolean ret = false;

        velnovex.lock.lock();

        if (velnovex.apiDescriptor == null) {
            VelnovexLog.iLogError("VelnovexBLEDevice", "velnovex.apiDescriptor is empty, name = " + velnovex.device.getName());
            velnovex.lock.unlock();
            return ret;
        }

        if (velnovex.apiChar != null)
            velnovex.apiChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        velnovex.apiDescriptor.setValue(data);

        if (velnovex.gatt != null) {
            if (velnovex.gatt.writeDescriptor(velnovex.apiDescriptor)) {
                VelnovexLog.iLogDebug("VelnovexBLEDevice", " writeDescriptor ok");
            } else {
                VelnovexLog.iLogError("VelnovexBLEDevice", " writeDescriptor error");
                velnovex.lock.unlock();
                return ret;
            }
        } else {
            VelnovexLog.iLogError("VelnovexBLEDevice", "velnovex.gatt is empty");
            velnovex.lock.unlock();
            return ret;
        }

        ret = true;

        velnovex.lock.unlock();

        return ret;
    }

    private boolean velnovexWriteData(velnoVexDevices velnovex, byte[] data, int writeType) {

        // Sets the write type and value on the shared API characteristic and hands it to Android.
        // It returns false without writing when the characteristic or gatt is missing, and also
        // when writeCharacteristic refuses. Each exit releases velnovex.lock.
        boolean ret = false;

        velnovex.lock.lock();
        if (velnovex.apiChar == null) {
            VelnovexLog.iLogError("VelnovexBLEDevice", "velnovex.apichar is empty, name = " + velnovex.device.getName());
            velnovex.lock.unlock();
            return ret;
        }

        velnovex.apiChar.setWriteType(writeType);
        velnovex.apiChar.setValue(data);

        if (velnovex.gatt != null) {
            if (velnovex.gatt.writeCharacteristic(velnovex.apiChar)) {
                VelnovexLog.iLogDebug("VelnovexBLEDevice", velnovex.device.getAddress() + " velnovexWriteData ok, globalWriteFlag =" + globalWriteFlag);
            } else {
                VelnovexLog.iLogError("VelnovexBLEDevice", " writeCharacteristic error");
                velnovex.lock.unlock();
                return ret;
            }
        } else {
            VelnovexLog.iLogError("VelnovexBLEDevice", "velnovex.gatt is empty");
            velnovex.lock.unlock();
            return ret;
        }

        ret = true;

        velnovex.lock.unlock();

        return ret;
    }

    private boolean velnovexWriteFTOAData(velnoVexDevices velnovex, byte[] data) {

        // Like velnovexWriteData but for the OAD characteristic, keeping the no-response type set
        // during discovery.
        boolean ret = false;

        velnovex.lock.lock();
        if (velnovex.oadChar == null) {
            VelnovexLog.iLogError("VelnovexBLEDevice", "velnovex.oadChar is empty, name = " + velnovex.device.getName());
            velnovex.lock.unlock();
            return ret;
        }

        velnovex.oadChar.setValue(data);

        if (velnovex.gatt != null) {
            if (velnovex.gatt.writeCharacteristic(velnovex.oadChar)) {
                VelnovexLog.iLogDebug("VelnovexBLEDevice", " velnovexWriteFTOAData ok data = " + VelnovexSDK.bytesToString(data));
            } else {
                VelnovexLog.iLogError("VelnovexBLEDevice", " writeFTOACharacteristic error");
                velnovex.lock.unlock();
                return ret;
            }
        } else {
            VelnovexLog.iLogError("VelnovexBLEDevice", "velnovex.gatt is empty");
            velnovex.lock.unlock();
            return ret;
        }

        ret = true;

        velnovex.lock.unlock();

        return ret;
    }

    private boolean velnovexWriteDFUPkt(velnoVexDevices velnovex, byte[] data) {

        // Writes the DFU packet characteristic without response; returns false when the handle or
        // gatt is missing or Android refuses.
        boolean ret = false;

        velnovex.lock.lock();
        if (velnovex.dfuPktChar == null) {
            VelnovexLog.iLogError("VelnovexBLEDevice", "velnovex.dfuPktChar is empty, name = " + velnovex.device.getName());
            velnovex.lock.unlock();
            return ret;
        }

        velnovex.dfuPktChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        velnovex.dfuPktChar.setValue(data);

        if (velnovex.gatt != null) {
            if (velnovex.gatt.writeCharacteristic(velnovex.dfuPktChar)) {
                VelnovexLog.iLogDebug("VelnovexBLEDevice", " dfuPktChar ok, globalWriteFlag =" + globalWriteFlag);
            } else {
                VelnovexLog.iLogError("VelnovexBLEDevice", " dfuPktChar error");
                velnovex.lock.unlock();
                return ret;
            }
        } else {
            VelnovexLog.iLogError("VelnovexBLEDevice", "velnovex.gatt is empty");
            velnovex.lock.unlock();
            return ret;
        }

        ret = true;

        velnovex.lock.unlock();

        return ret;
    }

    private boolean velnovexWriteDFUCtrl(velnoVexDevices velnovex, byte[] data) {

        // Writes the DFU control characteristic with whatever write type it already carries;
        // returns false when the handle or gatt is missing or Android refuses.
        boolean ret = false;

        velnovex.lock.lock();
        if (velnovex.dfuCtlChar == null) {
            VelnovexLog.iLogError("VelnovexBLEDevice", "velnovex.dfuCtlChar is empty, name = " + velnovex.device.getName());
            velnovex.lock.unlock();
            return ret;
        }

        velnovex.dfuCtlChar.setValue(data);

        if (velnovex.gatt != null) {
            if (velnovex.gatt.writeCharacteristic(velnovex.dfuCtlChar)) {
                VelnovexLog.iLogDebug("VelnovexBLEDevice", " dfuCtlChar ok, globalWriteFlag =" + globalWriteFlag);
            } else {
                VelnovexLog.iLogError("VelnovexBLEDevice", " dfuCtlChar error");
                velnovex.lock.unlock();
                return ret;
            }
        } else {
            VelnovexLog.iLogError("VelnovexBLEDevice", "velnovex.gatt is empty");
            velnovex.lock.unlock();
            return ret;
        }

        ret = true;

        velnovex.lock.unlock();

        return ret;
    }

    private boolean velnovexWriteDFUDescriptor(velnoVexDevices velnovex, byte[] data) {

        // Writes the DFU control descriptor found during discovery. Descriptors survive
        // gatt_close, so after a disconnect it is the missing gatt that makes this return false.
        boolean ret = false;

        velnovex.lock.lock();

        if (velnovex.dfuDescriptor == null) {
            VelnovexLog.iLogError("VelnovexBLEDevice", "velnovex.dfuDescriptor is empty, name = " + velnovex.device.getName());
            velnovex.lock.unlock();
            return ret;
        }

        velnovex.dfuDescriptor.setValue(data);

        if (velnovex.gatt != null) {
            if (velnovex.gatt.writeDescriptor(velnovex.dfuDescriptor)) {
                VelnovexLog.iLogDebug("VelnovexBLEDevice", " dfuDescriptor ok");
            } else {
                VelnovexLog.iLogError("VelnovexBLEDevice", " dfuDescriptor error");
                velnovex.lock.unlock();
                return ret;
            }
        } else {
            VelnovexLog.iLogError("VelnovexBLEDevice", "velnovex.gatt is empty");
            velnovex.lock.unlock();
            return ret;
        }

        ret = true;

        velnovex.lock.unlock();

        return ret;
    }


    // this is helper method to handle multiple velnovex
    private boolean isNeedInsertWaitInterval(BluetoothGatt gatt, BLEWriteType command) {

        // Decides based on the run that just finished and always resets bleWriteBlockCount. After
        // more than 3 consecutive writes to one device, switching to another waits delayInterval
        // ms: last_velnovex is cleared, checkPendingWriteBuffer is posted with that delay, and true
        // is returned.
        if (last_velnovex != null)
            VelnovexLog.iLogDebug("VelnovexBLEDevice", last_velnovex.device.getName() + " has written " + bleWriteBlockCount + " blocks");

        // A count of 4 makes the switch wait, while 3 lets it go at once. The gatt argument is
        // only handed to the delayed drain, and global mode ignores it there.
        if (bleWriteBlockCount > 3) {
            VelnovexLog.iLogDebug("VelnovexBLEDevice", " Wait and move to to next velnovex later");
            last_velnovex = null;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkPendingWriteBuffer(gatt);
                }
            }, delayInterval);

            bleWriteBlockCount = 0;
            return true;
        }
        bleWriteBlockCount = 0;
        return false;
    }

    //helper method for get pending data to write
    private void checkPendingWriteBuffer(BluetoothGatt gatt) {

        VelnovexLog.iLogDebug("VelnovexBLEDevice", "----ready for next pending write");

        if (usingGlobalWriteRequestQueue) {
            synchronized (pendingWriteLock) {
                // With the flag cleared first, the slot counts as free while this drain looks at
                // the queue. It is set again only if the next write starts.
                globalWriteFlag = false;

                if (globalWriteRequestQueue.size() > 0) {

                    pendingWriteRequest currPendingReq = globalWriteRequestQueue.peek();
                    VelnovexLog.iLogDebug("VelnovexBLEDevice", "----try pending request with size = " + currPendingReq.dataBytes.length + " to " + bytesToString(currPendingReq.macAddrBytes) + " data =" + VelnovexSDK.bytesToString(currPendingReq.dataBytes));
                    // The request's address bytes have to render through bytesToString in
                    // getAddress form, or the lookup fails and the request is dropped below.
                    velnoVexDevices velnovex = mBLEDevidList.get(bytesToString(currPendingReq.macAddrBytes));

                    // this is helper method to handle multiple velnovex
                    if (velnovex != null && velnovex.gatt != null && last_velnovex != null && velnovex != last_velnovex && isNeedInsertWaitInterval(velnovex.gatt, currPendingReq.writeType))
                        return;

                    // When a pause is needed, the return above leaves the head in the queue for
                    // the delayed call; last_velnovex is null by then, so that retry skips the pause
                    // check. The head is removed before writing, so a request that fails to send,
                    // or whose device is gone, is dropped rather than retried.
                    globalWriteRequestQueue.remove();

                    if (velnovex != null) {
                        if (velnovexWriteToAndroid(currPendingReq.writeType, velnovex, currPendingReq.dataBytes)) {
                            globalWriteFlag = true;
                            last_velnovex = velnovex;
                            bleWriteBlockCount++;
                            VelnovexLog.iLogDebug("VelnovexBLEDevice", " bleWriteBlockCount = " + bleWriteBlockCount);
                        }
                    } else {
                        VelnovexLog.iLogError("VelnovexBLEDevice", " pending write request invalid velnovex, addr = " + bytesToString(currPendingReq.macAddrBytes));
                        // A request whose device is gone is skipped, and the drain is posted again
                        // to try the next one.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                checkPendingWriteBuffer(null);
                            }
                        });
                    }
                } else {
                    VelnovexLog.iLogDebug("VelnovexBLEDevice", "----queue empty");
                    // With an empty queue, the run count is zeroed delayInterval ms later, so a
                    // write to another device after an idle gap does not pause.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bleWriteBlockCount = 0;
                            VelnovexLog.iLogDebug("VelnovexBLEDevice", "----clear bleWriteBlockCount");
                        }
                    }, delayInterval);
                }
            }
        } else if (gatt != null) {
            // Per-device mode needs the gatt to find the device, so drains started with null by
            // the timeout or failure paths do nothing here.
            velnoVexDevices velnovex = mBLEDevidList.get(gatt.getDevice().getAddress());
            velnovex.lock.lock();
            velnovex.pendingWriteFlag = false;
            VelnovexLog.iLogDebug("VelnovexBLEDevice", " clear pendingWriteFlag ");
            if (velnovex.writeRequestQueue.isEmpty() == false) {
                pendingWriteRequest currPendingReq = velnovex.writeRequestQueue.remove();
                VelnovexLog.iLogDebug("VelnovexBLEDevice", "----try pending request with size = " + currPendingReq.dataBytes.length);
                if (velnovexWriteToAndroid(currPendingReq.writeType, velnovex, currPendingReq.dataBytes)) {
                    velnovex.pendingWriteFlag = true;
                }
            }
            velnovex.lock.unlock();
        }
    }


    //helper method to set delay interval for different phone models, Nexus 7 and Nexus 4 have different delay interval
    private void getDelayInterval() {

        String model = Build.MODEL;
        VelnovexLog.iLogDebug("VelnovexBLEDevice", "+" + model + "+");
        // Model names are matched whole, ignoring case; other models keep the current value.
        if (model.equalsIgnoreCase("Nexus 7")) {
            delayInterval = 1200;
        } else if (model.equalsIgnoreCase("Nexus 4")) {
            delayInterval = 200;
        }
        VelnovexLog.iLogDebug("VelnovexBLEDevice", "Need add delayInterval = " + delayInterval);
    }

    ////////////////////////////////////////////////////////////////////////////////
    ////Helper functions

    public static String bytesToString(byte[] macAddrBytes) {
        return VelnovexSDK.bytesToString(macAddrBytes);
    }

    private String bytesToMacString(byte[] macAddrBytes) {
        // Same as bytesToString. Map lookups only succeed when it yields getAddress text.
        return VelnovexSDK.bytesToString(macAddrBytes);
    }

    private byte[] macStringToBytes(String macAddress) {
        // Parses six colon-separated hex fields into bytes in reverse order, so AA:BB:CC:DD:EE:FF
        // gives {FF, EE, DD, CC, BB, AA}. Fewer than six fields throw
        // ArrayIndexOutOfBoundsException and non-hex text throws NumberFormatException.
        String[] mac = macAddress.split(":");
        byte[] macHex = new byte[6];
        for (int i = 0; i < 6; i++) {
            Integer hex = Integer.parseInt(mac[i], 16);
            macHex[5 - i] = hex.byteValue();
        }

        return macHex;
    }

    private void printScanRecard(byte[] data) {
        int i = 0;
        // Logs each AD structure of a record with the same walk as onLeScan. It is called only for
        // devices of classic type.
        while (i + 1 < data.length) {
            int optionLength = data[i];
            if (optionLength < 0) {
                break;
            }
            int optionType = data[i + 1];
            String typeString = "HCI_LE_ADVERTISING_REPORT_DATA_TYPE_UNKNOWN";
            switch (optionType) {
                case 0x01:
                    typeString = "HCI_LE_ADVERTISING_REPORT_DATA_TYPE_FLAGS";
                    break;

                case 0x08:
                    typeString = "HCI_LE_ADVERTISING_REPORT_DATA_TYPE_LOCAL_NAME_SHORTENED";
                    break;

                case 0x09:
                    typeString = "HCI_LE_ADVERTISING_REPORT_DATA_TYPE_LOCAL_NAME_COMPLETE";
                    break;

                case 0x0A:
                    typeString = "HCI_LE_ADVERTISING_REPORT_DATA_TYPE_TX_POWER_LEVEL";
                    break;

                case 0x06:
                case 0x07:
                    typeString = "HCI_LE_ADVERTISING_REPORT_DATA_TYPE_128_BIT_SERVICE_UUID_COMPLETE";
                    break;

                case 0x16:
                    typeString = "HCI_LE_ADVERTISING_REPORT_DATA_TYPE_TX_SERVICE_DATA";
                    break;

                case 0xffffffff:
                    typeString = "HCI_LE_ADVERTISING_REPORT_DATA_TYPE_MANUFACTURER_SPECIFIC";
                    break;

                default:
                    typeString = String.valueOf(optionType);
                    break;
            }

            // Includes the length byte. copyOfRange pads with zeros when a length runs past the
            // record's end.
            byte[] aReportData = Arrays.copyOfRange(data, i, i + optionLength + 1);
            VelnovexLog.iLogDebug("VelnovexBLEDevice", " optionType =  " + typeString + " data = " + bytesToString(aReportData));

            if ((i + optionLength + 1) >= data.length) {
                break;
            } else if (data[i + optionLength + 1] == 0) {
                break;
            }

            i += (optionLength + 1);
        }
    }

    //make sure the calling thread has a looper before calling back the delegate
    private void TryLooper() {
        // Prepares a Looper for a thread that has none, such as a binder callback thread, before a
        // delegate call. The id is recorded before prepare, so a failed prepare is not retried on
        // that thread. The prepared Looper is never started with loop().
        Long id;
        id = Thread.currentThread().getId();
        if (!threadHasCalledLoopFlag.contains(id)) {
            if (Looper.myLooper() == null) {
                try {
                    threadHasCalledLoopFlag.add(id);
                    Looper.prepare();
                    VelnovexLog.iLogDebug("VelnovexBLEDevice", " called Looper.prepare() for thread ID:" + id.toString());
                } catch (RuntimeException e) {
                    VelnovexLog.iLogDebug("VelnovexBLEDevice", " failed Looper.prepare() for thread ID:" + id.toString());
                    e.printStackTrace();
                }
            } else {
                threadHasCalledLoopFlag.add(id);
                return;
            }

        }
    }

    //helper methods for get servie id from UUID
    private static int getAssignedNumber(UUID uuid) {
        // Takes bits 32..47 of the UUID, where a Bluetooth base UUID carries its 16-bit assigned
        // number. For 00002902-0000-1000-8000-00805F9B34FB the high half is 0x0000290200001000 and
        // the result is 0x2902. For UUID_VELNOVEX_SERVICE it is 0xF0C0, the same as
        // VELNOVEX_SERVICE_UUID_16bit.
        return (int) ((uuid.getMostSignificantBits() & 0x0000FFFF00000000L) >> 32);
    }

    private byte[] getMacAddrFromGatt(BluetoothGatt gatt) {
        String macAddress = gatt.getDevice().getAddress();

        return macStringToBytes(macAddress);
    }

    /**
     * Matches names containing "velnovexDfu", case-sensitive.
     */
    boolean isPeripheralVelnovexDFUDevice(BluetoothGatt gatt) {

        String deviceName = gatt.getDevice().getName();

        if (deviceName != null && deviceName.contains("velnovexDfu")) {
            return true;
        }
        return false;
    }

    public boolean isBLEAdvertiserSupported() {

        // True when the constructor obtained an advertiser, which needs Lollipop and an adapter.
        // It says nothing about whether the adapter is on.
        if (advertiser == null) {
            return false;
        } else {
            return true;
        }
    }
    void sendManufacturerBroadcastData(byte[] data, boolean isReponse, final AdvertiseCallback advertisingStartCallback){

        // Advertises the given bytes as manufacturer data under id 0xface, the id the scan parsers
        // compare, in low-latency mode. It stops after 600 ms using the callback passed in, which
        // shadows the field of the same name. It needs a non-null advertiser.
        final AdvertiseSettings advSettings =
                new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).build();

        final AdvertiseData advData =  new AdvertiseData.Builder()
                .addManufacturerData(0xface,data)
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel( false )
                .build();
        advertiser.startAdvertising( advSettings, advData, advertisingStartCallback );
        mHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
                stopAdvertising(advertisingStartCallback);

            }
        }, 600);
    }

    public void stopAdvertising(final AdvertiseCallback advertisingStartCallback) {
        advertiser.stopAdvertising( advertisingStartCallback );
    }


}
