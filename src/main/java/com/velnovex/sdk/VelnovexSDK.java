package com.velnovex.sdk;
import android.annotation.SuppressLint;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;

import co.velnovex.logger.Log;

import com.velnovex.sdk.callbacks.GetBytesCallBack;
import com.velnovex.sdk.callbacks.GetDevInfoCallBack;
import com.velnovex.sdk.callbacks.GetGroupIDsCallBack;
import com.velnovex.sdk.callbacks.GetNumberCallBack;
import com.velnovex.sdk.callbacks.GetNumbersCallBack;
import com.velnovex.sdk.callbacks.GetTimeCallBack;
import com.velnovex.sdk.callbacks.IsSuccessCallBack;
import com.velnovex.sdk.callbacks.MacAddressListReachableCallback;
import com.velnovex.sdk.callbacks.SimpleCallBack;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javolution.io.Struct;

/**
 * Keeps the SDK's per-device state for velnoVex peripherals and turns the BLE events received by
 * bleDeviceDelegate into calls on the delegate and on VelnovexFTOA.
 */
public class VelnovexSDK {

    /**
     * Assigned only by sharedManager; a VelnovexSDK built through the public constructor is not
     * stored here and does not create mHandler.
     */
    private static VelnovexSDK instance = null;
    /**
     * Receives every RSSI reading, both from scan results and from explicit RSSI updates; each use
     * checks it for null first, so leaving it unset just skips those reports.
     */
    public VelnovexRSSIDelegate rssiDelegate;
    public boolean shouldBleScanRun = true;
	/** The delegate. */
    private VelnovexSDKDelegate delegate;
    /**
     * Polled every 4 seconds by debugLableUpdateFunc, which init schedules; while it is null the
     * timer still fires but does nothing.
     */
    private velnoVexDebugDelegate debugDelegate;
    private boolean meshingPaused;
    /**
     * Every peripheral the SDK has seen, each address appearing once because addSavedDevice
     * rejects duplicates. Copy-on-write, so the heartbeat, mesh checker and retry timer threads
     * can iterate while BLE callbacks add entries. startSearchVelnovex replaces the whole list
     * with an empty one.
     */
    private CopyOnWriteArrayList<VelnovexPeripheral> velnoVexPeripheralArray = new CopyOnWriteArrayList<>();
    /**
     * Created in init and never cancelled in the shown code; it drives debugLableUpdateFunc at a
     * fixed 4 second rate for the life of the instance.
     */
    private Timer debugLabelUpdateTimer;

    /**
     * Set by getDateTime and read later, when a GET_DATE_TIME answer arrives, to decide whether an
     * hour is added. It is SDK-wide, so overlapping requests for different nodes all use the last
     * value given.
     */
    private boolean isDstSupported;
    /**
     * Starts false in init and is read only when proxy mode is off, to log that a group broadcast
     * request was lost.
     */
    private boolean periManagerBroadcastOn;
    /**
     * Created by sharedManager on the calling thread, so its Runnables run on that thread's
     * Looper: the 7 second scan stop, the stack-error report in restartBLEReminder and the DFU
     * disconnect and rescan steps.
     */
    private static Handler mHandler;
    /**
     * Hex digits indexed by a 4-bit value in NibbleToChar; index 10 gives 'A', index 15 gives 'F'.
     */
    private static char[] charArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * processGetDevInfoQuery starts a new device-info query only while this is false; init sets it
     * false.
     */
    private boolean pendingDevInfoQueryFlag;

    /**
     * Random value picked once in init, passed to VelnovexBLEDevice.setDFURandomKey and packed
     * into the enterDFUMode request, so both sides use the same key.
     */
    private int dfuKey;
    private int dummyCount;
    /**
     * When true, startScanProcess fabricates nine peripherals instead of scanning, group sends are
     * skipped, and commissionWithId, getDeviceInfo and manufacturerReset answer their callbacks
     * locally through DUMMY_MODE_STATUS.
     */
    private boolean enableDummyMode;

    /**
     * Serializes resendProxyAPIMsg, which runs on each peripheral's own proxyRetryTimer thread, so
     * two timed-out requests cannot decrement or clear shared state at the same time.
     */
    private final Lock resendLock = new ReentrantLock();

    /**
     * Run by didWriteValueError whenever a write to any node fails, if it is not null; the failing
     * address is not passed on.
     */
    private SimpleCallBack _getWrireValueErrorColoCallBack;

	/** List of velnoVex device found by the SDK */
    private ArrayList<String> knownMacAddrList;
    /**
     * FIFO of addresses waiting for getDeviceInfo. processGetDevInfoQuery removes the head and
     * sends the query, and the answer's callback starts the next one, so queries never overlap.
     */
    private ArrayList<byte[]> getDevInfoQueryMacAddrQueue;

	/** Is velnoVex in FOTA Mode ?*/
    boolean isFOTAModeON = false;

    /**
     * When true, every node that finishes service discovery in proxy mode is sent
     * setConnectionDebugMode with mode 1 before its device-info query.
     */
    private boolean VELNOVEX_EN_CONNECTION_TIME_OUT_DEBUG = false;
    /**
     * Upper bound on directly connected plus proxying nodes while in proxy mode. Reconnect and
     * rescan decisions compare connecedVelnoVexAmount against it. enterFTOAMode lowers it to 1 and
     * exitFOTAMode restores the saved value.
     */
    private int VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE = 4;
    /**
     * Starts equal to VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE, which is 4.
     */
    int oldProxyAmountBeforeFTOA = VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE;
    /**
     * Set by updateStopConnectingMore once the cap is reached in proxy mode; cleared by each path
     * that restarts scanning for more nodes, such as disconnects, connect timeouts, the mesh
     * checker and sleep exit.
     */
    private boolean stopConnectingMore;
    /**
     * Cached count from getConnectedVelnovexAmount, refreshed by updateStopConnectingMore.
     * sleepModeCommon sets it to twice the cap, so reconnect checks treat the SDK as full while
     * asleep; exitSleepModeCommon resets it to 0.
     */
    private int connecedVelnoVexAmount;

    /**
     * Rotating start position shared by getProxyMacAddress and getProxyMacAddressForSocket; it
     * persists between calls, so successive group sends pick different connected nodes.
     */
    private int velnovex_index = 0;

    /**
     * True from init. Group requests go out through a connected bulb only while this is set, and
     * didDisConnectVelnovex runs its reconnect handling only while set.
     */
    private boolean isUsingProxyMode;
    /**
     * True while retrieving known nodes. When false, each routing answer also drives
     * processGetDevInfoQuery, so newly learned nodes get their model and firmware queried.
     */
    private boolean retriveScanMode;

    /**
     * 32-bit network key, written little-endian into bytes 0 to 3 of every outgoing packet. Its
     * upper 16 bits are also XORed into group IDs by get_xor_group_id, so changing the key changes
     * the group ID on the wire.
     */
    private int GLOBAL_NETWORK_ID;

    /**
     * Last peripheral whose proxy request ran out of retries in resendProxyAPIMsg; that method
     * uses it to report the timeout and clear the queue.
     */
    private VelnovexPeripheral timeOutiLumiPeripheral;

    /**
     * Runs MeshConnectionCheckerTask every 10 seconds once timerTaskInit has created it;
     * stopScanAndConnection and sleepModeCommon cancel it and set it back to null.
     */
    private Timer meshConnectionCheckerTimer;

    private Timer gattConnectionHeartBeatTimer;
    /**
     * The heartbeat timer and its task are created together by startHeartBeat and cancelled
     * together by stopHeartBeatForAll, which also nulls both.
     */
    private TimerTask gattConnectionHeartBeatTimerTask;

    /**
     * Sequence byte for group packets, started odd in init and advanced by 2 per packet in
     * insertNetworkKey_SeqnumForGroup and the advertisement builders, so it stays odd.
     */
    private int group_api_seq_num_odd;
    /**
     * Sequence byte for multi-group packets, started even in init and advanced by 2 after each
     * packet in setMultiPackedGroupCmd, so it stays even.
     */
    private int adv_group_pack_multi_seq_num_even;

    /**
     * Mirrors whether VelnovexBLEDevice reports a scan running; startScanProcess does nothing
     * while it is true and stopSearchVelnovex clears it only when the stop succeeds.
     */
    private boolean scanProcessEnabled;

    /**
     * When true, didDisConnectVelnovex skips all reconnect and rescan handling. init,
     * startSearchVelnovex and retrieveIlumis set it false.
     */
    private boolean isJustReset;

    /**
     * Tree-mesh routes keyed by the destination's bytesToMacString text. Each value holds the
     * destination in ownAddress and, in macAddress, the connected node that reported it, which is
     * the next hop used to reach it.
     */
    private HashMap<String, velnoVexRouteResult> treeMeshRouteInfo = new HashMap<>();

    /**
     * Bookkeeping for a multi-target proxy request. processAPIResp removes each target as its
     * answer arrives, and when addrArray becomes empty it cancels retryTimer and resets retryTimes
     * to 0.
     */
    public class macArrayRequet {
        public ArrayList<byte[]> addrArray;
        public Timer retryTimer;
        public int retryTimes;
    }

    /**
     * Also serves as the monitor that processAPIResp holds while it edits addrArray.
     */
    private macArrayRequet pendingArrayRequst = new macArrayRequet();
    /**
     * Addresses and callback for a background reach attempt. isAddrBeingExpected runs the callback
     * when one of these addresses finishes service discovery, and both sleep entry and sleep exit
     * clear the two fields.
     */
    private ArrayList<byte[]> tryToReachMacAddrArray = null;
    private GetBytesCallBack tryReachAtABackgroundCallBack = null;

    /**
     * Registered with VelnovexBLEDevice in init, so every scan result, link change and
     * notification for any node enters the SDK through these methods and is routed from here to
     * the delegate, VelnovexFTOA or processAPIResp.
     */
    private VelnovexServiceDelegate bleDeviceDelegate = new VelnovexServiceDelegate() {

        @Override
        public void bluetoothNotEnabled() {

        }

        // Feeds the reading into the peripheral's running average and forwards the raw value to
        // rssiDelegate. searchDeviceByMAC adds a blank entry for an unknown address, so a reading
        // for a new address also registers that node.
        @Override
        public void updateRSSIValue(byte[] macAddress, int rssi) {
            VelnovexPeripheral peripheral = searchDeviceByMAC(macAddress);
            peripheral.calcuateAverageRSSI(rssi);

            if (rssiDelegate != null) {
                rssiDelegate.didUpdateRSSI(peripheral.macAddress, rssi);
            }
        }

        // Refreshes a scanned node from its advertisement (model hint from the name, flag bits,
        // route count and firmware version), updates its RSSI and reports it through
        // didScanVelnovex.
        @Override
        public void didDiscoverVelnovex(byte[] macAddress, String name, int rssi, int flags,int routingEntryAmount,int firmware_ver) {
            VelnovexPeripheral peripheral = searchDeviceByMAC(macAddress);

            if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(macAddress)) {
                peripheral.isRemoteNode = true;
            }

            // A name containing one of these markers sets the model number; any other name leaves
            // the previous model, for example one read earlier from a device-info answer.
            if (name.contains("Nrdic")) {
                peripheral.modelNumber = 0x41;
            } else if (name.contains("MTGW")) {
                peripheral.modelNumber = 0x57;
            }
            peripheral.routingEntryAmount = routingEntryAmount;
            // flag bit 0: commissioned, bit 1: already connected
            peripheral.isCommissioned = ((flags & 1) == 1);
            peripheral.name = name;
            // Flags 3 give both commissioned and already connected; flags 2 give only already
            // connected; flags 0 clear both.
            peripheral.isAlreadyConnected = (flags & 2) == 2;

            // A firmware version of 0 is treated as unknown. The first nonzero advertised value is
            // stored, and an advertised 0 never replaces a known version, so only a real change
            // from, say, 120 to 121 is logged and forwarded.
            if (peripheral.firmware_ver == 0) {
                peripheral.firmware_ver = firmware_ver;
            } else if (peripheral.firmware_ver != firmware_ver && firmware_ver != 0) {
                VelnovexLog.iLogDebug("[velnoVexSDK_CONNECTION]", peripheral.name + " firmware changed from " + peripheral.firmware_ver + " to " + firmware_ver);
                peripheral.firmware_ver = firmware_ver;

                // While FOTA mode is on, a version change is forwarded to VelnovexFTOA, except for
                // Nordic-platform models.
                if (isFOTAModeON) {
                    VelnovexLog.iLogDebug("[velnoVexSDK_CONNECTION]",peripheral.name+" calling didRecvFirmwareVersion ");
                    if (!isNordicPlatform(peripheral.modelNumber)) {
                        VelnovexFTOA.sharedManager().didRecvFirmwareVersion(macAddress, firmware_ver, 0, 0);
                    }
                }
            }

            // The average is updated before either delegate runs. didScanVelnovex then receives
            // peripheral.RSSI as calcuateAverageRSSI left it, while rssiDelegate gets the raw
            // reading.
            peripheral.calcuateAverageRSSI(rssi);

            if (rssiDelegate != null) {
                rssiDelegate.didUpdateRSSI(peripheral.macAddress, rssi);
            }

            if (delegate != null) {
                delegate.didScanVelnovex(peripheral.macAddress, peripheral.modelNumber, peripheral.isCommissioned, peripheral.isAlreadyConnected, peripheral.RSSI);
            } else {
                VelnovexLog.iLogDebug("[velnoVexSDK_API]", "delegate is null for didScanVelnovex" + peripheral.name);
            }
        }

        // Completes a connection once services are known. It cancels the discovery watchdog, tells
        // the delegate, satisfies a waiting background reach request and, in proxy mode, queries
        // device info. It then resolves the pending connect through
        // filterDelayedUncommissonMessage and refreshes the connection counters.
        @Override
        public void didDiscoverServiceCharacteristics(byte[] macAddress, int modelNumber) {
            VelnovexPeripheral peripheral = searchDeviceByMAC(macAddress);
            peripheral.isRemoteNode = false; //because we're connected to this velnovex now.

            // A node that finished discovery is linked directly, so a leftover flag from relaying
            // a connection-based proxy message is dropped and no longer counts toward the cap.
            if (peripheral.isProxyNodeSendingConnectionBasedMsg ){
                VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]","Clear isProxyNodeSendingConnectionBasedMsg");
                peripheral.isProxyNodeSendingConnectionBasedMsg = false;
            }
            // Cancels the 11 second watchdog armed in didConnectVelnovex; if it kept running,
            // restartBLEReminder would disconnect this freshly working node.
            dismissDisCoverServiceTimer(peripheral);

            if (delegate != null) {
                delegate.didConnectediLumi(peripheral.macAddress);
            }

            isAddrBeingExpected(macAddress);

            Log.d("[velnoVexSDK_API]", "didDiscoverServiceCharacteristics for " + Arrays.toString(macAddress) + " is connected " + VelnovexBLEDevice.sharedManager().isVelnovexConnected(peripheral.macAddress));

            // The device-info query needs a live link and proxy mode; its callback is empty
            // because processAPIResp already stores the commission state, model, firmware and
            // version numbers on the peripheral.
            if (isUsingProxyMode && !peripheral.isRemoteNode && VelnovexBLEDevice.sharedManager().isVelnovexConnected(peripheral.macAddress)) {
                if (VELNOVEX_EN_CONNECTION_TIME_OUT_DEBUG) {
                    setConnectionDebugMode(peripheral.macAddress, (byte) 1);
                }
                getDeviceInfo(peripheral.macAddress, new GetDevInfoCallBack() {
                    @Override
                    public void Run(boolean isSuccess, device_info_t _device_info_t) {

                    }
                });
            }


            // The model number from discovery is passed in the nodeID position, and groupID is 0.
            // filterDelayedUncommissonMessage cancels pendingConnectTimer and runs the connect
            // callback with true, so a connect counts as done only after services are found.
            filterDelayedUncommissonMessage(peripheral.macAddress, peripheral.isCommissioned, 0, modelNumber);

            // The count returned here is dropped; updateStopConnectingMore below recomputes it
            // including nodes that are relaying connection-based messages.
            getConnectedVelnovexCount();
            updateStopConnectingMore();
        }

        // A link exists but services are not yet known, so a watchdog is armed. Any tree-mesh
        // route to this address is removed because the node is now reached directly, and the
        // removal also calls delegate.removedFromMesh.
        @Override
        public void didConnectVelnovex(byte[] macAddress) {
            VelnovexPeripheral velnovex  = searchDeviceByMAC(macAddress);
            dismissDisCoverServiceTimer(velnovex);
            if(velnovex.discoverServiceTimer == null){
                VelnovexLog.iLogDebug("[velnoVexSDK_BLUETOOTH]"," add Discover timer for peripheral of "+velnovex.name);
                velnovex.discoverServiceTimer = new Timer();
                // If services are not discovered within 11000 ms, restartBLEReminder runs.
                // didDiscoverServiceCharacteristics and didDisConnectVelnovex both dismiss this
                // timer.
                velnovex.discoverServiceTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        restartBLEReminder(velnovex); //reminder use this event to remind us re-evalute the task flow
                    }
                }, 11000L);
            }else{
                VelnovexLog.iLogError("[velnoVexSDK_BLUETOOTH]","didConnectVelnovex should not be here at all for peripheral of "+velnovex.name);
            }
            removeTreeMeshRouteByDstAddr(macAddress);
        }

        // Resets per-link state, fails this node's queued proxy requests, drops tree routes that
        // went through it and, in proxy mode, may rescan for a replacement. The do-while(false)
        // lets each case break out to the delegate notification at the end, which runs in every
        // case.
        @Override
        public void didDisConnectVelnovex(final byte[] macAddress, int error_code) {
            VelnovexPeripheral peripheral = searchDeviceByMAC(macAddress);
            do{if(peripheral == null)break;
                // Error 133 keeps the last RSSI; every other code resets it to 0, which
                // isRSSIValid treats as invalid, so the node stops being a proxy candidate in
                // getConnectedPeriphralsWithValidRSSI.
                if (error_code != 133) {
                    peripheral.RSSI = 0;
                }
                peripheral.routingEntryAmount = 0;
                // Each queued proxy request for this node is reported to its callback with
                // VELNOVEX_API_ERROR_PROXY_RETRY_TIMEOUT, then the queue is emptied and the retry
                // timer cancelled.
                clearProxyRequestStatus(peripheral);
                //挂断 Discover Timer
                dismissDisCoverServiceTimer(peripheral);
                peripheral.isRemoteNode = true;
                // Every route whose next hop is this node is removed, since messages relayed
                // through it can no longer be delivered; these removals do not notify the
                // delegate.
                removeDisconnectedTreeMeshRoute(macAddress);
                peripheral.treeMeshEnabled = false;

                // Reconnect handling only runs in proxy mode and not while isJustReset is set. A
                // new scan starts only while fewer than VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE iLumis
                // are connected.
                if (isUsingProxyMode && !isJustReset) {
                    if (peripheral.doNotReconnect == false) {
                        // Code 6 rescans only when this node was not relaying a connection-based
                        // proxy message and the connected amount is below the cap; for example, 2
                        // of 4 connected starts a scan, while 4 of 4 leaves things as they are.
                        if (error_code == 6)
                        {
                            if (peripheral.isProxyNodeSendingConnectionBasedMsg) {
                                VelnovexLog.iLogDebug("[velnoVexSDK_CONNECTION]","Try to reconnect with the disconnect proxy velnovex(1), connectedVelnoVexAmount = %s", String.valueOf(connecedVelnoVexAmount));
                            } else {
                                if (connecedVelnoVexAmount < VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE ) {
                                    VelnovexLog.iLogDebug("[velnoVexSDK_CONNECTION]","Out of range or power off, need to connect with another, connectedVelnoVexAmount = %s", String.valueOf(connecedVelnoVexAmount));
                                    stopConnectingMore = false;
                                    startScanProcess();
                                }
                            }
                            break;
                        } else if (error_code == 133) {
                            break;
                        } else if (error_code == 257) {
                            VelnovexLog.iLogDebug("[velnoVexSDK_CONNECTION]"," Disconnect 257 error ");
                            VelnovexBLEDevice.sharedManager().disconnectVelnoVex(peripheral.macAddress);
                            break;
                        }
                        // Any other code reaches here. A node marked as relaying a
                        // connection-based message is logged and left alone; otherwise the loop
                        // ends without rescanning.
                        if (peripheral.isProxyNodeSendingConnectionBasedMsg) {
                            VelnovexLog.iLogDebug("[velnoVexSDK_CONNECTION]","Try to reconnect with the disconnect proxy velnovex(2), connectedVelnoVexAmount = %s", String.valueOf(connecedVelnoVexAmount));
                            break;
                        }
                    } else {
                        //when velnovex paired with other controller, doNotReconnect will be set
                        if (connecedVelnoVexAmount < VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE) {
                            VelnovexLog.iLogDebug("[velnoVexSDK_CONNECTION]","Should not connect to velnovex paired with other controller, need to connect with another, connectedVelnoVexAmount =  %s", String.valueOf(connecedVelnoVexAmount));
                            stopConnectingMore = false;
                            startScanProcess();
                        }

                        break;
                    }
                }
            }while (false);


            // Reached after every case above, so the delegate hears about every disconnect,
            // including ones in sleep mode or right after a reset.
            if (delegate != null) {
                delegate.didDisconnectediLumi(macAddress);
            }
            // Recomputes connecedVelnoVexAmount so the next timeout or disconnect compares the
            // lowered count against the cap.
            updateStopConnectingMore();
        }

        // Decodes one notification from a connected node and routes it by type. Routing answers,
        // chunked responses, tree-mesh answers and proxy results each take their own branch. All
        // other results fall through to the end and go to processAPIResp for the node that sent
        // them, with an error status also triggering the checks just before that.
        @Override
        public void didReceiveAPIResult(byte[] _macAddress, byte[] data) {
            VelnovexDef.velnovex_api_call_response_t api_resp = null;
            VelnovexLog.iLogInfo("[velnoVexSDK_API]", "Notify data = " + bytesToString(data));
            VelnovexLog.iLogInfo("[velnoVexSDK_API]", "Notify  " + data.length);

            //workaround for a firmware 1.50 bug
            if (data.length == 2 && data[1] == 90 && data[0] == (byte)154) {
                VelnovexLog.iLogError("[velnoVexSDK_CONNECTION]", "Work around fix for firmware 1.50");
                VelnovexFTOA.sharedManager().setTargetCRCResult(_macAddress, true);
                return;
            }

            // The response header is parsed first because its type and status decide which branch
            // below handles the rest of the bytes.
            api_resp = new VelnovexDef.velnovex_api_call_response_t(data);
            // a response too short to hold a status is treated as VELNOVEX_API_ERROR_LAST_DUMMY
            VelnovexApiStatus api_response_code;
            try {
                api_response_code = (VelnovexApiStatus) api_resp.api_response.get();
            }catch (ArrayIndexOutOfBoundsException e){
                api_response_code = VelnovexApiStatus.VELNOVEX_API_ERROR_LAST_DUMMY;
            }

            // A successful routing query answer is handled wholly by processRoutingQuery and never
            // reaches processAPIResp, so no callback is tied to it.
            if ((api_response_code == VelnovexApiStatus.VELNOVEX_API_CMD_OK)
                    && (api_resp.api_type.get() == VelnovexApiCmdType.VELNOVEX_API_CMD_QUERY_ROUTING)) {
                processRoutingQuery(_macAddress, api_resp.payload_size.get(), data);
                return;
            }

            // Chunk notifications each carry part of one larger response. The payload is appended
            // to peripheral.chunkedResp, and the LAST chunk feeds the assembled buffer back into
            // this method as though it had arrived in one notification.
            if ((api_resp.api_type.get() == VelnovexApiCmdType.VELNOVEX_API_CMD_NOTIF_RESP_BLOCK)
                    || (api_resp.api_type.get() == VelnovexApiCmdType.VELNOVEX_API_CMD_NOTIF_RESP_LAST)
                    ) {

                byte[] bytes = new byte[20];
                // Shorter notifications are zero-padded to 20 bytes so the chunk struct always
                // parses; longer ones are cut at 20.
                System.arraycopy(data, 0, bytes, 0, Math.min(data.length, bytes.length));

                VelnovexDef.velnovex_resp_chunk_t result = new VelnovexDef.velnovex_resp_chunk_t(bytes);

                VelnovexPeripheral peripheral = searchDeviceByMAC(_macAddress);
                if (peripheral != null) {

                    // The recursive call for the last chunk runs while this monitor is held; Java
                    // monitors are reentrant, so the nested call can take it again.
                    synchronized (peripheral.chunkedResp) {
                        byte[] chunkData = Unsigned8ArrayToByte(result.resp_data);
                        // The declared payload size is clamped to the bytes actually present:
                        // payload_size 25 against 12 available bytes appends 12, and a negative
                        // value appends nothing.
                        int chunkSize = Math.max(0, Math.min(result.payload_size.get(), chunkData.length));
                        int newSize = peripheral.chunkedResp.length + chunkSize;
                        byte[] mergeResp = new byte[newSize];
                        VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", " mergeResp size = " + newSize);

                        System.arraycopy(peripheral.chunkedResp, 0, mergeResp, 0, peripheral.chunkedResp.length);
                        System.arraycopy(chunkData, 0, mergeResp,
                                peripheral.chunkedResp.length, chunkSize);
                        peripheral.chunkedResp = mergeResp;

                        if ((api_resp.api_type.get() == VelnovexApiCmdType.VELNOVEX_API_CMD_NOTIF_RESP_LAST)
                                ) {
                            VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", "  Received all chunked resp = " + bytesToString(peripheral.chunkedResp));
                            didReceiveAPIResult(_macAddress, peripheral.chunkedResp);
                            // The buffer is emptied only after the assembled response has been
                            // handled, so the next BLOCK notification starts a new message.
                            peripheral.chunkedResp = new byte[0];
                        }
                    }
                }
                return;
            } else if (api_response_code == VelnovexApiStatus.VELNOVEX_API_CMD_OK
                    && (api_resp.api_type.get() == VelnovexApiCmdType.VELNOVEX_API_CMD_TREE_MESH)) {

                // A tree-mesh answer with entries updates routes and stops here. An empty one
                // marks treeMeshEnabled, runs processTreeMeshRoutingQuery with length 0 (which
                // changes no routes but may start a device-info query) and then falls through to
                // the generic processAPIResp call at the end.
                if (api_resp.payload_size.get() != 0) {
                    processTreeMeshRoutingQuery(_macAddress, api_resp.payload_size.get(), data);
                    return;
                } else {
                    VelnovexPeripheral peripheral = searchDeviceByMAC(_macAddress);

                    if (peripheral != null) {
                        peripheral.treeMeshEnabled = true;
                        VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", " treeMeshEnabled confimred " + peripheral.name);
                        processTreeMeshRoutingQuery(_macAddress, api_resp.payload_size.get(), data);
                    }
                }

            } else if (api_resp.api_type.get() == VelnovexApiCmdType.VELNOVEX_API_CMD_PROXY_MSG) {
                // A proxy result wraps the answer of a remote node. The header names the
                // responder, and the payload after it is decoded as that node's read or write
                // response. The result goes to processAPIResp for the responder, not for the
                // connected node that relayed it.
                VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", " ---REcv proxy notify  ---");
                VelnovexDef.velnovex_api_call_proxy_exec_result_response_t proxy_resp = null;
                VelnovexDef.velnovex_api_call_proxy_exec_result_response_t header_parse_result = new VelnovexDef.velnovex_api_call_proxy_exec_result_response_t(data);
                // The header is parsed twice: first to learn its struct size, then from a copy of
                // exactly that size, zero-filled when the notification was shorter.
                byte[] tmpbytes = new byte[header_parse_result.size()];
                System.arraycopy(data, 0, tmpbytes, 0, Math.min(header_parse_result.size(), data.length));
                proxy_resp = new VelnovexDef.velnovex_api_call_proxy_exec_result_response_t(tmpbytes);
                VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", " proxy result  payload_size    ", proxy_resp.payload_size.toString());
                VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", " proxy result  api_type        ", proxy_resp.api_type.toString());
                VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", " proxy result  api_response    ", proxy_resp.api_response.toString());
                VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", " proxy result.size()    " + proxy_resp.size());
                VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", " data.length    " + data.length);

                byte[] responder_addr = Unsigned8ArrayToByte(proxy_resp.responder_addr);
                VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", " proxy result  responder_addr  ", bytesToMacString(responder_addr));
                VelnovexPeripheral respiLumiPeripherl = searchDeviceByMAC(responder_addr);


                byte[] proxy_resp_payload = new byte[20];
                // The copied payload is the smallest of the declared size, the 20-byte buffer and
                // the bytes after the header; payload_size 9 with only 6 bytes after the header
                // copies 6.
                int proxyPayloadLength = Math.min(Math.min(proxy_resp.payload_size.get(), proxy_resp_payload.length),
                        data.length - proxy_resp.size());
                if (proxyPayloadLength > 0) {
                    System.arraycopy(data, proxy_resp.size(), proxy_resp_payload, 0, proxyPayloadLength);
                }
                VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", " proxy_resp_payload = " + bytesToMacString(proxy_resp_payload));

                int sz = 0;
                byte[] proxy_payload = null;
                VelnovexApiCmdType resp_api_type = VelnovexApiCmdType.VELNOVEX_API_CMD_LAST_DUMMY_CMD;
                if (proxy_resp.api_response.get() == VelnovexApiStatus.VELNOVEX_API_PROXY_CMD_OK) {
                    if (proxy_resp.payload_size.get() > 0) {
                        // Payloads up to 7 bytes use the short read layout and report sz as 7;
                        // longer ones use the flood layout and report its full result length,
                        // whatever the declared size.
                        if (proxy_resp.payload_size.get() <= 7) {
                            VelnovexDef.velnoVex_adv_api_read_resp_t _resp = new VelnovexDef.velnoVex_adv_api_read_resp_t(proxy_resp_payload);
                            proxy_payload = VelnovexDef.Unsigned8ArrayToBytes(_resp.result);
                            sz = 7;
                        } else {
                            VelnovexDef.velnoVex_adv_api_read_resp_flood_t _resp = new VelnovexDef.velnoVex_adv_api_read_resp_flood_t(proxy_resp_payload);
                            proxy_payload = VelnovexDef.Unsigned8ArrayToBytes(_resp.result);
                            sz = _resp.result.length;
                        }

                        // A payload too short for the write-response layout throws here.
                        // resp_api_type then stays VELNOVEX_API_CMD_LAST_DUMMY_CMD, and that value is
                        // logged and passed to processAPIResp.
                        try {
                            VelnovexDef.velnoVex_adv_api_write_resp_t _write_resp = new VelnovexDef.velnoVex_adv_api_write_resp_t(proxy_resp_payload);
                            resp_api_type = (VelnovexApiCmdType) _write_resp.api_type.get();
                        }catch (ArrayIndexOutOfBoundsException e){
                            resp_api_type =  VelnovexApiCmdType.VELNOVEX_API_CMD_LAST_DUMMY_CMD;
                        }

                        VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", " resp_api_type = " + resp_api_type.toString());

                        VelnovexApiCmdType pending_api_type;
                        // The type that clears the responder's waiting state is read through the
                        // read layout for read-type APIs and through the write layout otherwise.
                        if (VelnovexApiType.is_api_read_type(resp_api_type)) {

                            VelnovexDef.velnoVex_adv_api_read_resp_t _read_resp = new VelnovexDef.velnoVex_adv_api_read_resp_t(proxy_resp_payload);
                            pending_api_type = (VelnovexApiCmdType) _read_resp.api_type.get();
                            VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", " proxy result read  resp API = %s ", VelnovexApiType.get_velnoVex_API_CMD_STRING((VelnovexApiCmdType) _read_resp.api_type.get()));
                        } else {
                            VelnovexDef.velnoVex_adv_api_write_resp_t _write_resp = new VelnovexDef.velnoVex_adv_api_write_resp_t(proxy_resp_payload);
                            pending_api_type = (VelnovexApiCmdType) _write_resp.api_type.get();
                        }

                        // Cancels the responder's retry timer, resets its waiting count and sends
                        // its next queued proxy request, so queued requests go out one per answer.
                        processPendingProxyRequest(responder_addr, pending_api_type);

                        if (respiLumiPeripherl != null)
                            processAPIResp(respiLumiPeripherl, resp_api_type, VelnovexApiStatus.VELNOVEX_API_CMD_OK, sz, proxy_payload);
                        else
                            VelnovexLog.iLogInfo("[velnoVexSDK_API]"," respiLumiPeripherl is empty ");
                    }
                } else if (proxy_resp.api_response.get() == VelnovexApiStatus.VELNOVEX_API_ERROR_PROXY_ALL_TARGET_UNREACHABLE) {

                    // When no target could be reached, the failure is reported for the destination
                    // named in the response, and processUnreachable may drop the tree route that
                    // pointed through the notifying node. The method returns, so the commission
                    // check below is skipped.
                    VelnovexDef.velnovex_api_call_proxy_unreachable_response_t unreachable_resp = new VelnovexDef.velnovex_api_call_proxy_unreachable_response_t(data);

                    byte[] dst_addr = VelnovexDef.Unsigned8ArrayToBytes(unreachable_resp.dst_addr);

                    byte[] notif_addr = VelnovexDef.Unsigned8ArrayToBytes(unreachable_resp.notifier_addr);

                    VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", " proxy result UNREACHABLE notif_addr = ", bytesToMacString(notif_addr));
                    VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", " proxy result UNREACHABLE dst_addr = ", bytesToMacString(dst_addr));

                    VelnovexPeripheral dstiLumiPeripherl = searchDeviceByMAC(VelnovexDef.Unsigned8ArrayToBytes(unreachable_resp.dst_addr));

                    processAPIResp(dstiLumiPeripherl, (VelnovexApiCmdType) proxy_resp.api_type.get(), VelnovexApiStatus.VELNOVEX_API_ERROR_PROXY_ALL_TARGET_UNREACHABLE, 0, null);
                    processUnreachable(notif_addr, dst_addr);
                    return;
                } else {
                    VelnovexLog.iLogError("[velnoVexSDK_PROXY]", "---  proxy msg error, %s--- ", VelnovexApiType.get_velnoVex_API_ERROR_STRING((VelnovexApiStatus) proxy_resp.api_response.get()));
                }

                // Runs after a successful proxy result and after any other proxy error. A
                // SET_NETWORK_KEY answer completes the commission only if _CommissionCallBack is
                // still set, because a successful dispatch through processAPIResp above has
                // already run and cleared it.
                if (respiLumiPeripherl != null)
                {
                    VelnovexDef.velnoVex_adv_api_write_resp_t _write_resp = new VelnovexDef.velnoVex_adv_api_write_resp_t(proxy_resp_payload);
                    VelnovexApiCmdType  respType = (VelnovexApiCmdType) _write_resp.api_type.get();
                    switch (respType) {
                        case VELNOVEX_API_CMD_SET_NETWORK_KEY: {
                            if (respiLumiPeripherl._CommissionCallBack != null) {
                                respiLumiPeripherl._CommissionCallBack.run(true);

                                respiLumiPeripherl.isCommissioned = true;
                                respiLumiPeripherl._CommissionCallBack = null;
                                respiLumiPeripherl.lastCommissionStatsTimeStamp = System.currentTimeMillis() / 1000;
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
                return;
            } else if (api_response_code != VelnovexApiStatus.VELNOVEX_API_CMD_OK) {
                VelnovexLog.iLogDebug("[velnoVexSDK_API]"," Recv API response = " + api_resp.api_type.toString()
                        + "  Status Code = %s " + api_resp.api_response.toString());
                // An incorrect network key means the node is commissioned into another network, so
                // its link is dropped. The result still continues to processAPIResp below, so the
                // waiting callback is failed.
                switch (api_response_code) {
                    case VELNOVEX_API_ERROR_INCORRECT_NETWORK_KEY:
                        VelnovexLog.iLogError("[velnoVexSDK_CONNECTION]", "Connected to an commissioned velnoVex not belong to us, disconnect ", bytesToString(_macAddress));
                        VelnovexPeripheral perpheral = searchDeviceByMAC(_macAddress);
                        VelnovexBLEDevice.sharedManager().disconnectVelnoVex(perpheral.macAddress);
                        break;
                    case VELNOVEX_API_ERROR_DUPLICATED_SEQ_NUM:
                        VelnovexLog.iLogError("[velnoVexSDK_API]","Duplicated seqnum");
                        break;
                    default:
                        break;
                }
            }

            // For plain results, the payload after the response header is copied into a buffer of
            // the declared size; if fewer bytes arrived, the tail stays zero. For example,
            // payload_size 4 with only 2 bytes after the header gives two real bytes and two
            // zeros.
            VelnovexPeripheral _respiLumiPeripherl = searchDeviceByMAC(_macAddress);

            VelnovexLog.iLogInfo("[velnoVexSDK_API]", "Notify macAddress = " + bytesToMacString(_macAddress));
            byte[] req_payload = new byte[api_resp.payload_size.get()];
            int reqPayloadLength = Math.min(req_payload.length, data.length - api_resp.size());
            if (reqPayloadLength > 0) {
                System.arraycopy(data, api_resp.size(), req_payload, 0, reqPayloadLength);
            }
            // The declared length, not the count actually copied, is passed, so handlers always
            // see payload_size bytes.
            processAPIResp(_respiLumiPeripherl, (VelnovexApiCmdType) api_resp.api_type.get(), api_response_code, req_payload.length, req_payload);
        }

        // Handles firmware-update notifications. Only data-block responses are acted on: an OK
        // status asks VelnovexFTOA to retransmit from the reported block, and the two CRC statuses
        // deliver the verdict. Every other type is only logged.
        @Override
        public void didReceiveFTOANotificaiton(final byte[] _macAddress, byte[] data) {
            VelnovexDef.velnovex_api_call_response_t api_resp2;
            api_resp2 = new VelnovexDef.velnovex_api_call_response_t(data);

            VelnovexLog.iLogDebug("[velnoVexSDK_API]", " Recv FTOA notif status code "
                    + String.valueOf(api_resp2.api_response.get()) + " string " + VelnovexApiType.get_velnoVex_API_ERROR_STRING((VelnovexApiStatus) api_resp2.api_response.get()));
            VelnovexLog.iLogDebug("[velnoVexSDK_API]", " Recv FTOA notif data = " + bytesToMacString(data));

            switch ((VelnovexApiCmdType) api_resp2.api_type.get()) {
                case VELNOVEX_API_CMD_FTOA_SEND_DATA_BLOCK: {
                    if (api_resp2.api_response.get() == VelnovexApiStatus.VELNOVEX_API_CMD_OK) {
                        VelnovexDef.velnovex_api_oad_blk_num_response_t blk_num_parms = new VelnovexDef.velnovex_api_oad_blk_num_response_t(data);

                        VelnovexLog.iLogDebug("[velnoVexSDK_API]", " Recv FTOA set blck num %s", String.valueOf(blk_num_parms.block_number.get()));

                        // The block number sent by the target is handed to VelnovexFTOA as the block
                        // to retransmit.
                        VelnovexFTOA.sharedManager().setReTransmitBlockNum(_macAddress, blk_num_parms.block_number.get());

                    } else if (api_resp2.api_response.get() == VelnovexApiStatus.VELNOVEX_API_STATUS_FTOA_CRC_ERROR) {
                        VelnovexFTOA.sharedManager().setTargetCRCResult(_macAddress, false);
                    } else if (api_resp2.api_response.get() == VelnovexApiStatus.VELNOVEX_API_STATUS_FTOA_CRC_OK) {
                        VelnovexFTOA.sharedManager().setTargetCRCResult(_macAddress, true);
                    }

                }
                break;
                default:
                    break;
            }
        }

        @Override
        public void didWriteValueError(byte[] _macAddress) {
            if (_getWrireValueErrorColoCallBack != null) {
                _getWrireValueErrorColoCallBack.Run();
            }
        }

        @Override
        public void bluetoothStackError() {
            if (delegate != null) {
                // Wall-clock seconds. lastStackErrorTimeStamp starts at 0, so the first error is
                // always reported; an error reported at second 1000 suppresses others until second
                // 1060.
                Date date = new Date();
                long timestamp = date.getTime() / 1000;
                // report at most once every 60 seconds
                if (timestamp >= lastStackErrorTimeStamp + 60) {
                    delegate.bluetoothStackError();
                    lastStackErrorTimeStamp = timestamp;
                }
            }
        }
    };
    /**
     * Seconds of the last stack error passed to the delegate; the 60 second limit in
     * bluetoothStackError compares against it.
     */
    private long lastStackErrorTimeStamp;

    /**
     * Public copy of a device-info answer handed to GetDevInfoCallBack. ble_stack_ver is filled
     * only when the answer was at least one full internal struct long, and stays 0 otherwise.
     */
    public static class device_info_t {
        public int bootlaoder_ver;
        public int firmware_ver;
        public int model_number;
        public int ble_stack_ver;
        public boolean commission_status;
    }

	/** Reverse the order of bytes */
	static public void reverse(byte[] array) {
		if (array == null) {
			return;
		}
		// Swaps from both ends toward the middle; an odd length leaves the centre byte in place,
		// so {1,2,3} becomes {3,2,1}. A one-byte or empty array is left unchanged.
		int i = 0;
		int j = array.length - 1;
		byte tmp;
		while (j > i) {
			tmp = array[j];
			array[j] = array[i];
			array[i] = tmp;
			j--;
			i++;
		}
	}

	/**
	 * Masks to the low 4 bits, so any int, including a sign-extended negative byte, maps to one of
	 * the 16 characters.
	 */
	private static char NibbleToChar(int nibble) {
		return charArray[(nibble & 0x0F)];
	}

	/** Convert bytes to String that displayable and easy readable */
	public static String bytesToString(byte[] bytes) {
		// Prints bytes from last to first, two hex digits each, joined by colons, so {0x01, 0xAB}
		// becomes AB:01. Null or empty input gives the text null. The same text serves as the map
		// key for routes and known addresses.
		if (bytes == null || bytes.length <= 0) {
			return "null";
		}
		// Three characters per byte minus the trailing separator: a 6-byte address needs 17
		// characters.
		char[] result = new char[bytes.length * 3 - 1];

		short b;
		for (int i = 0; i < bytes.length; i++) {
			b = (short) (bytes[bytes.length - 1 - i] & 0x0F);
			result[i * 3 + 1] = NibbleToChar(b);
			// The shift sign-extends negative bytes, which is harmless because NibbleToChar keeps
			// only the low 4 bits; 0xAB >> 4 still yields A.
			b = (short) (bytes[bytes.length - 1 - i] >> 4);
			result[i * 3] = NibbleToChar(b);
			if (i + 1 < bytes.length)
				result[i * 3 + 2] = ':';
		}

		return new String(result);
	}

	/** Round off a number */
	public static double round(double unrounded, int precision) {
		// Goes through Double.toString so the decimal text, not the binary value, is rounded;
		// round(2.675, 2) gives 2.68 with HALF_UP.
		BigDecimal bd = new BigDecimal(Double.toString(unrounded));
		BigDecimal rounded = bd.setScale(precision, RoundingMode.HALF_UP);
		Log.i("AstroTimePacking....", "rounding::" + rounded);
		return rounded.doubleValue();
	}

	public static int getBrightnessLowLimitOfColor(VelnovexColor curColor) {
		int brightness = 0;

		int temp;
		int temp2;

		temp = (curColor.Red > 0) ? (brightness / curColor.Red) : 0;
		temp2 = (curColor.Green > 0) ? (brightness / curColor.Green) : 0;
		temp = Math.max(temp, temp2);

		temp2 = (curColor.Blue > 0) ? (brightness / curColor.Blue) : 0;
		temp = Math.max(temp, temp2);

		temp2 = (curColor.White > 0) ? (brightness / curColor.White) : 0;
		temp = Math.max(temp, temp2);

		if (temp != 255 && temp != 0) {
			temp++;
		}
		return temp;
	}

	public static void enableLoggingToLogcat(boolean enable) {
		VelnovexLog.enableLoggingToLogcat(enable);
	}

	/**
	 * Every instance registers its own bleDeviceDelegate with VelnovexBLEDevice and starts its own
	 * timers in init, replacing whichever delegate was registered before.
	 */
	public VelnovexSDK() {
		init();
	}

	/** Singleton of this class */
	public static VelnovexSDK sharedManager() {
		// Lazily builds the single instance without locking. The Handler is created first, on the
		// calling thread, and binds to that thread's Looper.
		if (instance == null) {
			mHandler = new Handler();
			instance = new VelnovexSDK();
		}
		return instance;

	};

	public boolean isInFOTAMode() { return isFOTAModeON; }

	/**
	 * Prepares for a firmware update. Heartbeats stop, the connection cap is saved and lowered to
	 * 1, and every connected node except addressNotFTOA is disconnected, so the rescans started by
	 * those disconnects stay within a cap of 1.
	 */
	public void enterFTOAMode(byte[] addressNotFTOA) {
		isFOTAModeON = true;

		stopHeartBeatForAll();

		// Saved here and restored by exitFOTAMode; calling enterFTOAMode twice without exiting
		// saves 1, and exit then restores 1.
		oldProxyAmountBeforeFTOA = VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE;
		VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE = 1;

		Iterator<VelnovexPeripheral> it = velnoVexPeripheralArray.iterator();
		while (it.hasNext()) {

			VelnovexPeripheral toConnectVelnovex = it.next();
			// Every connected velnoVex except the given address is dropped, so the one being updated
			// keeps the only link.
			if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(
					toConnectVelnovex.macAddress)
					&& !Arrays.equals(addressNotFTOA, toConnectVelnovex.macAddress))
				disconnectVelnovex(toConnectVelnovex.macAddress);

		}
	}

	/**
	 * Disconnects each peripheral that VelnovexBLEDevice reports as connected; nodes still in a
	 * pending connect are left to their own timeout.
	 */
	public void disconnectAll() {

		Iterator<VelnovexPeripheral> it = velnoVexPeripheralArray.iterator();
		while (it.hasNext()) {

			VelnovexPeripheral toConnectVelnovex = it.next();
			if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(
					toConnectVelnovex.macAddress))
				disconnectVelnovex(toConnectVelnovex.macAddress);

		}
	}

	/**
	 * Reverses enterFTOAMode: heartbeats restart and the saved cap returns. Nodes dropped on entry
	 * are not reconnected here; later scans and the mesh checker bring the count back up.
	 */
	public void exitFOTAMode() {
		isFOTAModeON = false;

		startHeartBeat();

		VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE = oldProxyAmountBeforeFTOA;

	}

	/**
	 * Timer task scheduled by init every 4 seconds; it only asks debugDelegate to refresh its
	 * label.
	 */
	private class debugLableUpdateFunc extends TimerTask {

		debugLableUpdateFunc() {

		}

		@Override
		public void run() {
			if (debugDelegate != null) {
				debugDelegate.updateDebugLabel();
			}
		}

	}

	/**
	 * Cancels and nulls both timer and task so a later startHeartBeat builds fresh ones; a second
	 * call finds the timer null and does nothing.
	 */
	public void stopHeartBeatForAll() {

		VelnovexLog.iLogDebug("[velnoVexSDK_CONNECTION]", " Stop heartbeat for all ");
		if (gattConnectionHeartBeatTimer != null) {
			gattConnectionHeartBeatTimer.cancel();
			gattConnectionHeartBeatTimer = null;
			gattConnectionHeartBeatTimerTask.cancel();
			gattConnectionHeartBeatTimerTask = null;
		}
	}

	/**
	 * Builds a new timer and task on every call; stopHeartBeatForAll cancels only the pair stored
	 * last, so start and stop are used in turn, as in the FOTA enter and exit methods.
	 */
	public void startHeartBeat() {

		VelnovexLog.iLogDebug("[velnoVexSDK_CONNECTION]", " Start heartbeat");
		gattConnectionHeartBeatTimer = new Timer();

		gattConnectionHeartBeatTimerTask = new TimerTask() {
			@Override
			public void run() {

				for (VelnovexPeripheral iter : getConnectedPeriphralsNotConsieringRSSI()) {

					// only model 0x30 gets a heartbeat
					if (iter.modelNumber == 0x30) {

						sendAPIRequestByMAC(iter.macAddress,
								VelnovexPacking.heartBeat());

					} else {
						continue;
					}
				}
			}
		};

		// The first beat comes after 10 seconds, then every 10 seconds, on the timer's own thread
		// rather than mHandler.
		gattConnectionHeartBeatTimer.scheduleAtFixedRate(gattConnectionHeartBeatTimerTask, 10 * 1000, 10 * 1000);

	}

	/**
	 * Refreshes connecedVelnoVexAmount and sets stopConnectingMore once the cap is reached in
	 * proxy mode. With a cap of 4, three linked nodes plus one relaying node set it. The flag is
	 * never cleared here; the rescan paths clear it.
	 */
	private void updateStopConnectingMore() {
		connecedVelnoVexAmount = getConnectedVelnovexAmount();
		if (isUsingProxyMode && connecedVelnoVexAmount >= VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE
				&& !stopConnectingMore) {
			stopConnectingMore = true;
		}
	}

	/**
	 * Counts only nodes with a live link according to VelnovexBLEDevice; relaying nodes are not
	 * included.
	 */
	private int getConnectedVelnovexCount() {
		int count = 0;
		for (VelnovexPeripheral iterated : velnoVexPeripheralArray) {
			if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(iterated.macAddress)) {
				count++;
			}
		}
		return count;
	}

	/** Counts connected iLumis and proxy nodes sending connection based messages */
	private int getConnectedVelnovexAmount() {
		// With three linked nodes and one unlinked node still flagged for a connection-based
		// message, this returns 4 while getConnectedVelnovexCount returns 3.
		int count = 0;
		// Unlike getConnectedVelnovexCount, proxy nodes sending connection-based messages count here
		// even when not directly connected.
		for (VelnovexPeripheral iterated : velnoVexPeripheralArray) {
			if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(iterated.macAddress)
					|| iterated.isProxyNodeSendingConnectionBasedMsg) {
				count++;
			}
		}
		return count;
	}

	// Initialization, do this once only
	private void init() {
		// Tell my SDK is the one who get velnoVex node connect callback
		VelnovexBLEDevice.sharedManager().setDelegate(bleDeviceDelegate);

		getDevInfoQueryMacAddrQueue = new ArrayList<byte[]>();
		knownMacAddrList = new ArrayList<String>();
		this.timeOutiLumiPeripheral = null;
		// nextInt & 0xFE is an even value from 0 to 254, so adding 1 gives an odd start from 1 to
		// 255; for example 0x37 & 0xFE is 0x36, plus 1 is 0x37.
		this.group_api_seq_num_odd = (random.nextInt() & 0xFE) + 1;
		// The same mask without the +1 keeps the multi-group counter even, from 0 to 254.
		this.adv_group_pack_multi_seq_num_even = (random.nextInt() & 0xFE);

		isUsingProxyMode = true;
		stopConnectingMore = false;
        retriveScanMode = true;
		periManagerBroadcastOn = false;
		isJustReset = false;
		connecedVelnoVexAmount = 0;
		enableDummyMode = false;
		dummyCount = 0;
		scanProcessEnabled = false;

		debugLabelUpdateTimer = new Timer();
		debugLabelUpdateTimer.scheduleAtFixedRate(new debugLableUpdateFunc(),
				4 * 1000, 4 * 1000);

		// Heartbeats start at construction, before any node is connected; each tick finds the
		// connected nodes itself.
		startHeartBeat();
		long currentTimeInSecond = new Date().getTime() / 1000;

		VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE = 4;

		// The key is 0 until setNetworkKey is called, and both it and dfuKey are pushed to
		// VelnovexBLEDevice here so its own packets match.
		GLOBAL_NETWORK_ID = 0x00000000;

		dfuKey = random.nextInt();

		VelnovexBLEDevice.sharedManager().setNetworkKey(this.GLOBAL_NETWORK_ID);
		VelnovexBLEDevice.sharedManager().setDFURandomKey(this.dfuKey);

		pendingDevInfoQueryFlag = false;
	}

	/**
	 * Marks the node so that its next disconnect, in proxy mode, looks for a replacement instead
	 * of waiting on it. An address not yet known is added to the list by searchDeviceByMAC first.
	 */
	public void setDonotConnectFlag(final byte[] address) {
		VelnovexPeripheral iterated = searchDeviceByMAC(address);
		iterated.doNotReconnect = true;
	}

	/**
	 * Clears the flag on every known node, including nodes only learned through routing answers.
	 */
	public void clearAllDonotConnectFlag() {
		Iterator<VelnovexPeripheral> iterator = velnoVexPeripheralArray.iterator();
		while (iterator.hasNext()) {
			VelnovexPeripheral iterated = iterator.next();

			if (iterated.doNotReconnect) {
				iterated.doNotReconnect = false;
			}
		}
	}

	/**
	 * Shared by timerTaskInit, sleepModeCommon and stopScanAndConnection; null means no checker is
	 * scheduled.
	 */
	private MeshConnectionCheckerTask connectionCheckerTask = null;

	/**
	 * Starts the mesh checker once. While meshConnectionCheckerTimer is set, later calls do
	 * nothing, so retrieveIlumis can be called repeatedly without stacking timers.
	 */
	@SuppressWarnings("unused")
	private void timerTaskInit() {

		if (meshConnectionCheckerTimer == null) {
			meshConnectionCheckerTimer = new Timer();
			if (connectionCheckerTask == null) {
				connectionCheckerTask = new MeshConnectionCheckerTask();
			}
			meshConnectionCheckerTimer.scheduleAtFixedRate(
					connectionCheckerTask, 10 * 1000, 10 * 1000);
		}
	}

	/**
	 * Stops the checker and scanning, then sets connecedVelnoVexAmount to twice the cap, for
	 * example 8 with a cap of 4. The disconnect and timeout handlers compare it against the cap,
	 * so they see the SDK as full and do not rescan while asleep. Background reach requests are
	 * dropped.
	 */
	private void sleepModeCommon() {

		if (meshConnectionCheckerTimer != null) {
			meshConnectionCheckerTimer.cancel();
			meshConnectionCheckerTimer.purge();
			meshConnectionCheckerTimer = null;
		}
		if (connectionCheckerTask != null) {
			connectionCheckerTask.cancel();
			connectionCheckerTask = null;
		}

		stopSearchVelnovex();
		connecedVelnoVexAmount = VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE * 2;

		tryToReachMacAddrArray = null;
		tryReachAtABackgroundCallBack = null;
	}

	/**
	 * Closes every connection after the common sleep steps, so the resulting disconnect events
	 * already find the inflated count and start no scans.
	 */
	public void enterDeepSleepMode() {
		VelnovexLog.iLogInfo("[velnoVexSDK_BLUETOOTH]", " Will put BLE in sleep mode");
		sleepModeCommon();
		VelnovexBLEDevice.sharedManager().closeAllConnection();
	}

	/**
	 * Resets the count to 0 and clears stopConnectingMore before a fresh scan. stopSearchVelnovex
	 * runs first, so startScanProcess is not blocked by a scan still flagged as running.
	 */
	private void exitSleepModeCommon() {
		VelnovexLog.iLogInfo("[velnoVexSDK_CONNECTION]", " Exiting sleep mode");
		tryToReachMacAddrArray = null;
		tryReachAtABackgroundCallBack = null;
		connecedVelnoVexAmount = 0;
		stopConnectingMore = false;

		stopSearchVelnovex();
		startScanProcess();
	}

	/** Waking up velnoVex from sleep mode */
	public void exitSleepMode() {
		VelnovexLog.iLogInfo("[velnoVexSDK_BLUETOOTH]", " Exiting sleep mode");
		exitSleepModeCommon();
	}

	/**
	 * Reports a node that just finished service discovery to the background reach callback if it
	 * is listed in tryToReachMacAddrArray. Nothing happens unless both fields are set, and a
	 * duplicate address in the array fires the callback once per copy.
	 */
	private void isAddrBeingExpected(byte[] addr) {
		if (tryToReachMacAddrArray == null) {
			return;
		}
		if (tryReachAtABackgroundCallBack == null) {
			return;
		}

		for (byte[] mac : tryToReachMacAddrArray) {
			if (Arrays.equals(addr, mac)) {
				tryReachAtABackgroundCallBack.Run(true, addr);
			}
		}
	}

	/**
	 * Snapshot of nodes with a live link regardless of RSSI; used by the heartbeat, so a node with
	 * RSSI reset to 0 still gets heartbeats.
	 */
	private CopyOnWriteArrayList<VelnovexPeripheral> getConnectedPeriphralsNotConsieringRSSI() {
		CopyOnWriteArrayList<VelnovexPeripheral> temp = new CopyOnWriteArrayList<VelnovexPeripheral>();
		 Iterator<VelnovexPeripheral> it = velnoVexPeripheralArray.iterator();
		    while(it.hasNext()) {
		      VelnovexPeripheral iterated= it.next();
		      if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(iterated.macAddress)) {
		      		temp.add(iterated);
		      }
		    }
		return temp;
	}

	/**
	 * Starts a real scan, stopped 7 seconds later through mHandler, unless one is already running.
	 * In dummy mode it instead adds nine fabricated peripherals with random addresses, which
	 * addSavedDevice skips if an address repeats.
	 */
	private void startScanProcess() {
		Log.d("[velnoVexSDK_API]", "startScanProcess: ");

		if (scanProcessEnabled == false) {
			if (enableDummyMode == false) {
				// The flag takes the result of the start call, so a scan that fails to start
				// leaves it false and the next call tries again.
				scanProcessEnabled = VelnovexBLEDevice.sharedManager()
						.startScanProcess();

				if (scanProcessEnabled) {
					// stop scanning after 7 seconds
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							stopSearchVelnovex();
						}
					}, 7 * 1000);
				}
			} else {
				dummyCount = 0;
				for (int i = 0; i < 9; i++) {
					dummyCount++;
					VelnovexPeripheral iterator = new VelnovexPeripheral();
					int fakeInt = random.nextInt();

					// The six address bytes come from one random int: bytes 4 and 5 repeat bytes 0
					// and 1.
					byte[] b = new byte[6];
					b[0] = (byte) (fakeInt & 0xff);
					b[1] = (byte) ((fakeInt >> 8) & 0xff);
					b[2] = (byte) ((fakeInt >> 16) & 0xff);
					b[3] = (byte) ((fakeInt >> 24) & 0xff);

					b[4] = (byte) (fakeInt & 0xff);
					b[5] = (byte) ((fakeInt >> 8) & 0xff);

					iterator.macAddress = b;
					iterator.isRemoteNode = false;
					iterator.isCommissioned = false;

					addSavedDevice(iterator);
				}

			}

		} else {
			VelnovexLog.iLogDebug("[velnoVexSDK_BLUETOOTH]", " Already in scan mode");
		}
	}

    /** Does this velnoVex device have a positive response to committed request */

	public Boolean isVelnovexCommissioned(byte[] macAddress) {
		// A null address returns null. Any other address is looked up or added by
		// searchDeviceByMAC, and its isCommissioned value is returned, which may itself be null
		// until a scan or device-info answer sets it.
		VelnovexPeripheral iter = searchDeviceByMAC(macAddress);

		if (iter == null) {
			return null;
		}

		if (iter.isCommissioned == null) {
			return null;
		}

		return iter.isCommissioned;
	}

	/** Get firmware version of this velnoVex peripheral if it's available */
	public int getFirmwareVersionIfAvailable(byte[] macAddress) {
		// A null address returns -1; otherwise the stored firmware_ver is returned, and -1 is
		// passed through as is.
		VelnovexPeripheral iter = searchDeviceByMAC(macAddress);

		if (iter == null) {
			return -1;
		}
		if (-1 == iter.firmware_ver) {
			return -1;
		}

		return iter.firmware_ver;

	}

	/**
	 * Start the process for searching Velnovex, forgetting the iLumis found before
	 */

	public void startSearchVelnovex(boolean after) {
		// Forgets every known peripheral by replacing the list, so open links lose their records
		// until events re-add them. Retrieve mode is turned off, so routing answers now also start
		// device-info queries.
		isJustReset = false;
		retriveScanMode = false;
		velnoVexPeripheralArray = new CopyOnWriteArrayList<VelnovexPeripheral>();

		startScanProcess();
	}

	/**
	 * Retrieve iLumis found before
	 */

	public void retrieveIlumis() {
		// Keeps the known list, turns retrieve mode on and starts the periodic mesh checker before
		// scanning.
		isJustReset = false;
        retriveScanMode = true;
		Log.i("[velnoVexSDK_API]", "retrieveVelnovex");

		timerTaskInit();
		startScanProcess();
	}

	/** Stop the process for searching Velnovex */
	public void stopSearchVelnovex() {
		// scanProcessEnabled stays true when VelnovexBLEDevice reports that stopping failed, so
		// startScanProcess keeps treating the scan as running.
		if(scanProcessEnabled) {
			scanProcessEnabled = !VelnovexBLEDevice.sharedManager()
							.stopSearchVelnovex();
		}
	}

	/** Stop scanning, the connection checker and all connections */
	public void stopScanAndConnection() {
		// The checker references are nulled even when cancel was skipped, so a later timerTaskInit
		// can start a new checker.
		stopSearchVelnovex();

		if (connectionCheckerTask != null) {
			connectionCheckerTask.cancel();
		}

		if (meshConnectionCheckerTimer != null) {
			meshConnectionCheckerTimer.cancel();
		}
		connectionCheckerTask = null;
		meshConnectionCheckerTimer = null;

		disconnectAll();
	}

	/**
	 * A connect is pending exactly while pendingConnectTimer is non-null; the timeout task and
	 * filterDelayedUncommissonMessage both null it.
	 */
	public boolean isConnectingToVelnovex(byte[] macAddress) {
		VelnovexPeripheral toConnectVelnovex = this.searchDeviceByMAC(macAddress);

		if (toConnectVelnovex == null) {
			return false;
		} else if (toConnectVelnovex.pendingConnectTimer != null) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Try to connect with velnoVex with a specific mac address asynchronously,
	 * result is indicated afterwards with param _setConnectCallback
	 */
	synchronized public boolean connectVelnovex(byte[] macAddress, final IsSuccessCallBack _setConnectCallback) {
		// Starts an asynchronous connect guarded by a timeout. The callback later runs with true
		// from filterDelayedUncommissonMessage after service discovery, or with false from the
		// timeout. False is returned with no callback when the address is null, a connect is
		// already pending, or more than 2 requests are already queued.
		final VelnovexPeripheral toConnectVelnovex = this.searchDeviceByMAC(macAddress);
		if (toConnectVelnovex == null) {
			VelnovexLog.iLogError("[velnoVexSDK_CONNECTION]",
					"Did not find this device in found devices list: "
							+ bytesToString(macAddress));
			return false;
		}

		if (toConnectVelnovex.pendingConnectTimer != null) {
			VelnovexLog.iLogDebug("[velnoVexSDK_CONNECTION]",
					"Already has pending connect request velnovex "
							+ toConnectVelnovex.name);
			return false;
		}

		final int pendingRequestAmount = VelnovexBLEDevice.sharedManager()
				.getPendingConnectRequestSize();
		// With 3 or more requests already queued the call is refused; with 0, 1 or 2 it goes
		// ahead.
		if (pendingRequestAmount > 2) {
			VelnovexLog.iLogDebug("[velnoVexSDK_CONNECTION]",
					"Already pending queue has max request " + pendingRequestAmount);
			return false;
		}

		// 12 seconds plus 5 seconds per request already pending
		final long timeout = 12000 + pendingRequestAmount * 5000;

		VelnovexLog.iLogDebug("[velnoVexSDK_CONNECTION]", "Try connect to velnovex "
				+ toConnectVelnovex.name + " connecedVelnoVexAmount = "
				+ connecedVelnoVexAmount + " timer = "
				+ toConnectVelnovex.pendingConnectTimer + " timeout= " + timeout);

		toConnectVelnovex._setConnectCallback = _setConnectCallback;
		// The timer is set before connectVelnoVex is called, so the timeout also covers a connect
		// that never reports back, and a non-null timer marks the attempt as pending.
		toConnectVelnovex.pendingConnectTimer = new Timer();
		toConnectVelnovex.pendingConnectTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				VelnovexLog.iLogDebug("[velnoVexSDK_CONNECTION]",
						" Time out when try to connect ",
						VelnovexSDK.bytesToString(toConnectVelnovex.macAddress));
				Log.e("[velnoVexSDK_CONNECTION]",
						" Time out when try to connect to: "
								+ VelnovexSDK.bytesToString(toConnectVelnovex.macAddress));
				// Clears the pending marker first, so isConnectingToVelnovex reports false and a
				// new connect is allowed, then cancels the discovery watchdog and drops the
				// half-open link.
				if (toConnectVelnovex.pendingConnectTimer != null) {
					toConnectVelnovex.pendingConnectTimer.cancel();
					toConnectVelnovex.pendingConnectTimer = null;
				}
				dismissDisCoverServiceTimer(toConnectVelnovex);

				VelnovexBLEDevice.sharedManager().disconnectVelnoVex(
						toConnectVelnovex.macAddress);

				// Below the cap, the timeout starts a scan to find a node to replace the one that
				// never connected.
				if (connecedVelnoVexAmount < VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE) {
					VelnovexLog.iLogDebug("[velnoVexSDK_CONNECTION]",
							" Try to connect with another, connectedVelnoVexAmount = "
									+ connecedVelnoVexAmount);
					stopConnectingMore = false;
					startScanProcess();

				}
				if (toConnectVelnovex._setConnectCallback != null) {
					// notify the caller about the timeout
					toConnectVelnovex._setConnectCallback.run(false);
				}
				toConnectVelnovex._setConnectCallback = null;
			}
		}, timeout);

		// Called last, after the callback and timer are stored, so even an immediate result finds
		// them in place.
		VelnovexBLEDevice.sharedManager().connectVelnoVex(macAddress);

		return true;
	}

	/**
	 * The disconnect is issued in both cases; the return value only tells whether the node was
	 * connected beforehand.
	 */
	public boolean disconnectVelnovex(byte[] macAddress) {
		if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(macAddress)) {
			VelnovexBLEDevice.sharedManager().disconnectVelnoVex(macAddress);
			return true;
		} else {
			VelnovexBLEDevice.sharedManager().disconnectVelnoVex(macAddress);
		}
		return false;
	}

	/**
	 * True when at least one known node has a live link; sendAPIProxyRequestByGroupBWFb passes
	 * this to the advertiser call.
	 */
	public boolean isSDKConnected() {
		for (VelnovexPeripheral iterator : velnoVexPeripheralArray) {
			if (iterator == null)
				continue;

			if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(
					iterator.macAddress)) {
				return true;
			}
		}
		return false;
	}

	/** Is this velnoVex device (denoted by its mac address) being connected to? */
	public boolean isVelnovexConnected(byte[] macAddress) {

		// A node counts as connected when a tree-mesh route leads to it through another connected
		// node, or when it has its own link. getTreeMeshNxtHop also removes a route that names a
		// directly connected node.
		if (macAddress == null) {
			return false;
		}
		if (getTreeMeshNxtHop(macAddress) != null) {
			return true;
		} else {
			return VelnovexBLEDevice.sharedManager().isVelnovexConnected(macAddress);
		}
	}

	/** Clear Pending Connect request Queue */
	public void clearConnectQueue() {
		VelnovexBLEDevice.sharedManager().clearConnectQueue();
	}

	/** Clear the pending API request buffer */
	public void clearPendingAPIBuffer() {
		VelnovexBLEDevice.sharedManager().clearPendingAPIBuffer();
	}

	public int getNetworkKey() {
		return this.GLOBAL_NETWORK_ID;
	}

	/** Network key is a 32 bit integer that seperate indepedent velnoVex Mesh Networks */
	public void setNetworkKey(int networkKey) {
		// Only packets stamped after this call carry the new key. Group IDs from get_xor_group_id
		// also change, because they use the key's upper 16 bits.
		VelnovexLog.iLogDebug("[velnoVexSDK_CONFIG]", "networkKey=" + networkKey);
		this.GLOBAL_NETWORK_ID = networkKey;
		VelnovexBLEDevice.sharedManager().setNetworkKey(this.GLOBAL_NETWORK_ID);
	}

	/**
	 * Same text as bytesToString, reversed byte order included; used as the key for
	 * treeMeshRouteInfo.
	 */
	public String bytesToMacString(byte[] macAddress) {
		return bytesToString(macAddress);
	}

	/**
	 * Narrows each unsigned field to a Java byte, so 255 becomes -1 in the result.
	 */
	private byte[] Unsigned8ArrayToByte(Struct.Unsigned8[] array) {
		byte[] temp = new byte[array.length];
		for (int i = 0; i < array.length; i++) {
			temp[i] = (byte) array[i].get();
		}

		return temp;
	}

	private velnoVexRouteResult getTreeRouteByAddr(byte[] dstAddr) {
		return treeMeshRouteInfo.get(bytesToMacString(dstAddr));
	}

	/**
	 * Drops a tree route only when the notifier is an isNordicPlatform model with tree mesh on and
	 * is the recorded next hop for the unreachable address; routes through other nodes are kept.
	 */
	private void processUnreachable(byte[] sender, byte[] unreachableAddr) {
		VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]",
				" Step 1 remove from tree mesh route if unreachable");

		VelnovexPeripheral peripheral = searchDeviceByMAC(sender);
		if (isNordicPlatform(peripheral.modelNumber)) {
			// check if we have target in our tree mesh list
			if (peripheral.treeMeshEnabled) {

				velnoVexRouteResult routeInfo = getTreeRouteByAddr(unreachableAddr);
				if (routeInfo != null) {

					// check if routed by the nxt device
					if (Arrays.equals(routeInfo.macAddress, sender)) {
						VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", " Remove route from proxy");
						// remove it
						removeTreeMeshRouteByDstAddr(unreachableAddr);
					}
				}
			}
		}
	}

	/**
	 * Shared by init for the sequence seeds and DFU key, and by dummy-mode scanning for fake
	 * addresses.
	 */
	private Random random = new Random();

	/**
	 * Plain color value; a GET_BULB_COLOR answer fills Red, Green, Blue, White and Brightness from
	 * the first five response bytes, in that order.
	 */
	public static class VelnovexColor{
		public int Red;
		public int Green;
		public int Blue;
		public int White;
		public int Brightness;
		public VelnovexColor(int r, int g, int b, int w, int l) {
			this.Red = r;
			this.Green = g;
			this.Blue = b;
			this.White = w;
			this.Brightness = l;
		}
		public VelnovexColor() {			
		}
	}
	/**
	 * Delivers one decoded result to the callback that the matching request stored on the
	 * peripheral, then clears it so each request is answered once. VELNOVEX_API_CMD_OK and
	 * VELNOVEX_API_PROXY_CMD_OK both count as success. After the switch, a multi-target proxy
	 * request waiting for this type is finished: its retry is cancelled, the next queued request
	 * sent and this address removed from pendingArrayRequst.
	 */
	private void processAPIResp(final VelnovexPeripheral peripheral, final VelnovexApiCmdType apiCmdType,
								final VelnovexApiStatus apiCmdStatus,  final int velnovexApiResp_len, final byte[] velnovexApiResp_data)
	{
		boolean apiError = (apiCmdStatus != VelnovexApiStatus.VELNOVEX_API_CMD_OK &&
				            apiCmdStatus != VelnovexApiStatus.VELNOVEX_API_PROXY_CMD_OK);
		Log.i("[velnoVexSDK_API]", "API RESP MSG Resp Size:" + velnovexApiResp_len + apiCmdType + " status " + apiCmdStatus + " respData = " + bytesToMacString(velnovexApiResp_data));

		switch(apiCmdType){
			// Success also marks the node commissioned. Both outcomes record the time in seconds,
			// so lastCommissionStatsTimeStamp reflects the latest attempt whether it worked or
			// not.
			case VELNOVEX_API_CMD_SET_NETWORK_KEY: {
                if(peripheral._CommissionCallBack != null) {
                    if (apiError) {
                        peripheral._CommissionCallBack.run(false);
                    }else {
                        peripheral._CommissionCallBack.run(true);
                        peripheral.isCommissioned = true;
                        VelnovexLog.iLogInfo("[velnoVexSDK_API]", " _CommissionCallBack ok");
                    }
                    peripheral._CommissionCallBack = null;
                    peripheral.lastCommissionStatsTimeStamp = System.currentTimeMillis()/1000;
                }
                else{
                    VelnovexLog.iLogInfo("[velnoVexSDK_API]", " _CommissionCallBack empty");
                }
                break;
			}
			case VELNOVEX_API_CMD_CLEAR_ALL_USER_DATA: {
				if(peripheral._resetCallBack != null) {
					if (apiError) {
						peripheral._resetCallBack.run(false);
					} else {
						peripheral._resetCallBack.run(true);
					}
					peripheral._resetCallBack = null;
				}
				else{
					VelnovexLog.iLogDebug("[velnoVexSDK_API]", " _resetCallBack is null");
				}
				break;
			}
			case VELNOVEX_API_CMD_DELETE_ALARM:{
				if (peripheral._deleteAlarmCallBack != null)
                {
                    VelnovexLog.iLogTrace("[velnoVexSDK_API]","_deleteAlarmCallBack - apiError: " + apiError + ", errorCode: " + apiCmdStatus);
                    // A delete that fails because the alarm does not exist is reported as true,
                    // along with every successful delete.
                    if (!apiError ||  apiCmdStatus == VelnovexApiStatus.VELNOVEX_API_ERROR_CODE_DEL_ARLARM_FAIL_NOEXIST)
                    {
                        peripheral._deleteAlarmCallBack.run(true);
                    }
                    else
                    {
                        peripheral._deleteAlarmCallBack.run(false);
                    }
                    peripheral._deleteAlarmCallBack = null;
                }
				break;
			}
			// Same handling as SET_NETWORK_KEY, shared through _CommissionCallBack, so whichever
			// commission request is pending receives the answer.
			case VELNOVEX_API_CMD_COMMISSION_WITH_ID: {
					if(peripheral._CommissionCallBack != null) {
						if (apiError) {
							peripheral._CommissionCallBack.run(false);
						}else {
							peripheral._CommissionCallBack.run(true);
							VelnovexLog.iLogInfo("[velnoVexSDK_API]", " _CommissionCallBack ok");
							peripheral.isCommissioned = true;
						}
						peripheral._CommissionCallBack = null;
						peripheral.lastCommissionStatsTimeStamp = System.currentTimeMillis() / 1000;
					}
					else{
						VelnovexLog.iLogInfo("[velnoVexSDK_API]", " _CommissionCallBack empty");
					}
					break;
			}
			case VELNOVEX_API_CMD_GET_DATE_TIME: {
				 Date date = new Date();
				if(apiError){
					if( peripheral._getDateTimeCallBack != null){
						peripheral._getDateTimeCallBack.Run(false, date);
					}
				}
				else{
					// Four response bytes form a little-endian count of seconds since the epoch:
					// 10 00 00 00 gives 16 seconds after it.
					long timestamp = byte2Unsigned(velnovexApiResp_data[0]) + (byte2Unsigned(velnovexApiResp_data[1]) << 8)
							+ (byte2Unsigned(velnovexApiResp_data[2]) << 16) + (byte2Unsigned(velnovexApiResp_data[3]) << 24);
					date = new Date(timestamp*1000);
					boolean isDstApplied = TimeZone.getDefault().useDaylightTime();
					boolean isInDstPeriod = TimeZone.getDefault().inDaylightTime(date);

					 // An hour is added only when the caller enabled DST handling, the local zone
					 // uses DST and the date falls outside it; a decoded 10:00 then becomes 11:00.
					 if((isDstSupported) && (isDstApplied && !isInDstPeriod))
						 {
							 Log.d("Handling Dst:Before:" , "" +date);
							 date = new Date((timestamp+ 1 * 3600)*1000 );
							 Log.d("Handling Dst:After:" , "" +date);
						 }
						
					if( peripheral._getDateTimeCallBack != null){
						peripheral._getDateTimeCallBack.Run(true, date);
					}
				}
				// Cleared on both paths, so a late second answer finds no callback.
				peripheral._getDateTimeCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_GET_NEXT_ALARM_TIME: {
				Date date = new Date();
				if(apiError){
					if( peripheral._getAlarmTimeCallBack != null){
						peripheral._getAlarmTimeCallBack.Run(false, date);

					}
				}
				else{
					// Same little-endian seconds decoding as GET_DATE_TIME, without the DST
					// adjustment.
					long timestamp = byte2Unsigned(velnovexApiResp_data[0]) + (byte2Unsigned(velnovexApiResp_data[1]) << 8)
							+ (byte2Unsigned(velnovexApiResp_data[2]) << 16) + (byte2Unsigned(velnovexApiResp_data[3]) << 24);
					date = new Date(timestamp*1000);

					 if( peripheral._getAlarmTimeCallBack != null){
						peripheral._getAlarmTimeCallBack.Run(true, date);

					}
				}
                peripheral._getAlarmTimeCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_GET_ALARM_DATA: {
                // Up to four leading bytes are compared with the empty-slot marker. wrap shares
                // the array, and reverse runs before getInt, so the int is read from the reversed
                // bytes, which amounts to a little-endian read.
                if(!apiError && velnovexApiResp_data != null ){
                    byte[] velnovexApiResp_data_copy  = new byte[velnovexApiResp_data.length];
                    System.arraycopy(velnovexApiResp_data, 0, velnovexApiResp_data_copy, 0, velnovexApiResp_data.length);

                    Log.i("Velnovex_SDK" , " Alarm data  = " + bytesToMacString(velnovexApiResp_data_copy));
                    byte[] bytesFF4 = new byte[Math.min(4,velnovexApiResp_len)];

                    System.arraycopy(velnovexApiResp_data, 0, bytesFF4, 0, Math.min(4,velnovexApiResp_len));
                    ByteBuffer bytesFFbb = ByteBuffer.wrap(bytesFF4);
                    VelnovexSDK.reverse(bytesFF4);
                    int marker = bytesFFbb.getInt();
                    // the bulb answers with this marker when the alarm slot is empty
                    if(marker == 0xDEADBEEF){
                        Log.i("Velnovex_SDK" , "Alarm data no exist for this alarm index");
                        // Reports false with an empty byte array and leaves the switch.
                        if(peripheral._getAlarmDataCallBack != null){
                            peripheral._getAlarmDataCallBack.Run(false, "".getBytes());
                        }
                        break;
                    }
                    VelnovexDef.general_alarm alarm_data = new VelnovexDef.general_alarm(velnovexApiResp_data);

                    final StringBuffer alarm_content = new StringBuffer();
                    final SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yy 'at' hh:mm:ss a");

                    final Calendar c = Calendar.getInstance();

                    alarm_content.append("Schedule : ");

                    // fields are BCD encoded
                    int day = alarm_data.day.get() - (alarm_data.day.get()>>4)*6;
                    // Subtracting 6 per tens digit turns a BCD byte into binary: 0x25 is 37, minus
                    // 2 * 6 gives 25. Month also subtracts 1 because Calendar months count from 0,
                    // so 0x12 becomes 11.
                    int month = alarm_data.month.get() - (alarm_data.month.get()>>4)*6-1;
                    int year = alarm_data.year.get() - (alarm_data.year.get()>>4)*6;
                    int hour = alarm_data.hour.get() - (alarm_data.hour.get()>>4)*6;
                    int minute  = alarm_data.minute.get() - (alarm_data.minute.get()>>4)*6;

                    c.clear();
                    c.set(year ,month , day, hour, minute , 0);
                    // The raw zone offset is added to the Calendar time, plus one hour when the
                    // zone uses DST but this date falls outside it.
                    int tzOffset = TimeZone.getDefault().getRawOffset();
                    boolean isDstApplied = TimeZone.getDefault().useDaylightTime();
                    boolean isInDstPeriod = TimeZone.getDefault().inDaylightTime(c.getTime());
                    if(isDstApplied &&  !isInDstPeriod)
                    {
                        tzOffset += 1 * 60 * 60 * 1000;
                    }
                    c.setTimeInMillis(c.getTimeInMillis() + tzOffset);
                    df.setTimeZone(TimeZone.getDefault());
                    alarm_content.append(df.format(c.getTime()));

                    String daysOfWeekString = " Days Of Week: " + getDaysOfWeekString(alarm_data.daily_mask.get());
                    if(!TextUtils.isEmpty(daysOfWeekString)){
                        alarm_content.append(daysOfWeekString);
                    }

                    if(peripheral._getAlarmDataCallBack != null){
                        String msgStr = alarm_content.toString();
                        // On success the callback gets the formatted schedule text as bytes, not
                        // the raw alarm record.
                        peripheral._getAlarmDataCallBack.Run(true, msgStr.getBytes());
                    }

                }
                else{
                    // put false call back
                    if(peripheral._getAlarmDataCallBack != null){
                        peripheral._getAlarmDataCallBack.Run(false, "".getBytes());
                    }
                }
					
				break;

            }
            // A successful color with no callback waiting is kept in peripheral.colorStatus; when
            // a callback is waiting, it receives the color and the stored one is cleared. A failed
            // answer passes all zeros.
            case VELNOVEX_API_GET_BULB_COLOR:{
				 VelnovexColor colorStatus = new VelnovexColor(0, 0, 0, 0, 0);
				if(!apiError) {

					colorStatus = new VelnovexColor(byte2Unsigned(velnovexApiResp_data[0]), byte2Unsigned(velnovexApiResp_data[1]),
							byte2Unsigned(velnovexApiResp_data[2]), byte2Unsigned(velnovexApiResp_data[3]), byte2Unsigned(velnovexApiResp_data[4]));
				}
				 if(peripheral._getColoCallBack != null){
					if(!apiError){
						peripheral._getColoCallBack.Run(true, colorStatus);
					}
					else{
						peripheral._getColoCallBack.Run(false, colorStatus);
					}
					peripheral._getColoCallBack = null;
					peripheral.colorStatus = null;
				}else{
					 if(!apiError) {
						VelnovexLog.iLogDebug("[velnoVexSDK_API]", " save colorStatus ");
						peripheral.colorStatus = colorStatus;
					}
				}
				break;
			}
            // Any successful answer of this type marks the node as tree-mesh capable, which
            // changes how sendAPIProxyRequestByMAC and getDebugLabel treat it.
            case VELNOVEX_API_CMD_TREE_MESH:{
                if(!apiError && peripheral != null){
                    peripheral.treeMeshEnabled = true;
                }
                break;
            }
            case VELNOVEX_API_CMD_GET_HARDWARE_TYPE:
			{
				 if(peripheral._getHardwareTypeHandler != null) {
					if(apiError) {
						peripheral._getHardwareTypeHandler.Run(false,  0);
					}
					else {
						// Two little-endian bytes: 0x34 0x12 gives 0x1234.
						int hardwareType = byte2Unsigned(velnovexApiResp_data[0]) + (byte2Unsigned(velnovexApiResp_data[1]) << 8);
						peripheral._getHardwareTypeHandler.Run(true, hardwareType);
					}
				}
				peripheral._getHardwareTypeHandler = null;
				break;
			}
			// Copies at most one struct's worth of bytes into a zero-filled buffer, so a short
			// answer parses with zeros in the missing fields. The commission state, model,
			// firmware and version numbers are stored on the peripheral before any callback runs,
			// so even an empty callback updates the node.
			case VELNOVEX_API_CMD_GET_DEVICE_INFO: {
				 VelnovexDef.device_info_t_internal devInfo = new VelnovexDef.device_info_t_internal();
				if( !apiError && velnovexApiResp_data!= null)
				{
					byte[] devInfoByteArray = new byte[devInfo.size()];
					System.arraycopy(velnovexApiResp_data, 0, devInfoByteArray, 0, Math.min(velnovexApiResp_data.length, devInfo.size()));
					devInfo  = new VelnovexDef.device_info_t_internal(devInfoByteArray);
					VelnovexLog.iLogDebug("[velnoVexSDK_API]", " device bootlaoder_ver = " + devInfo.bootloader_ver);
					VelnovexLog.iLogDebug("[velnoVexSDK_API]", " device firmware_ver   = " + devInfo.firmware_ver);
					VelnovexLog.iLogDebug("[velnoVexSDK_API]", " device model_number   = " + devInfo.model_number);
					VelnovexLog.iLogDebug("[velnoVexSDK_API]", " device commission_status =", devInfo.commission_status.toString());
					VelnovexLog.iLogDebug("[velnoVexSDK_API]", " device reset_reason   = " + devInfo.reset_reason);
					VelnovexLog.iLogDebug("[velnoVexSDK_API]", " device ble_stack_ver  = " + devInfo.ble_stack_ver);
					peripheral.isCommissioned = (devInfo.commission_status.get() > 0)? true : false;
					peripheral.modelNumber = devInfo.model_number.get();
					peripheral.firmware_ver = devInfo.firmware_ver.get();
					peripheral.ble_stack_ver = devInfo.ble_stack_ver.get();
					peripheral.bootloader_ver = devInfo.bootloader_ver.get();
					peripheral.isGotDevInfo = true;
                    if(isNordicPlatform(peripheral.modelNumber)){
                        VelnovexBLEDevice velnovexDevice = VelnovexBLEDevice.sharedManager();
                        velnovexDevice.isVelnovexConnected(peripheral.macAddress);
                    }

				}
				 if(peripheral._getDeviceInfoHandler != null) {
					if(apiError) {
						peripheral._getDeviceInfoHandler.Run(false,  null);
					}
					else {
						device_info_t nativedeviceInfo = new device_info_t();
						nativedeviceInfo.bootlaoder_ver = devInfo.bootloader_ver.get();
						nativedeviceInfo.firmware_ver = devInfo.firmware_ver.get();
						nativedeviceInfo.model_number = devInfo.model_number.get();
						nativedeviceInfo.commission_status = (devInfo.commission_status.get() > 0)? true : false;
						devInfo.reset_reason.get();
                        // ble_stack_ver reaches the callback only when the answer was at least one
                        // full struct long; shorter answers leave it 0.
                        if(velnovexApiResp_data.length >= devInfo.size()){
                            VelnovexLog.iLogDebug("[velnoVexSDK_API]", " device ble_stack_ver   = " + devInfo.ble_stack_ver);
                            nativedeviceInfo.ble_stack_ver = devInfo.ble_stack_ver.get();
                            peripheral.ble_stack_ver = nativedeviceInfo.ble_stack_ver;
                        }

						peripheral._getDeviceInfoHandler.Run(true, nativedeviceInfo);
					}
					peripheral._getDeviceInfoHandler  = null;
				}
				break;
			}
            // Only logged; no callback is tied to this report.
            case VELNOVEX_API_DIM_STATUS_REPORT:{
                VelnovexDef.device_dim_status_t el_dimmer_status = new VelnovexDef.device_dim_status_t(velnovexApiResp_data);

                VelnovexLog.iLogDebug("[velnoVexSDK_API]", " DIM Status   " + apiCmdStatus.toString());
                VelnovexLog.iLogDebug("[velnoVexSDK_API]", " temp_Cdegree " +el_dimmer_status.temp_Cdegree);
                VelnovexLog.iLogDebug("[velnoVexSDK_API]", " dim_status   " + el_dimmer_status.dim_status);
                break;
            }
            case VELNOVEX_API_CMD_GET_TEMP_VOLTAGE:{
                VelnovexDef.device_temp_voltage_t el_moc_status = new VelnovexDef.device_temp_voltage_t();

                if(velnovexApiResp_data != null) {
                    el_moc_status = new VelnovexDef.device_temp_voltage_t(velnovexApiResp_data);
                    VelnovexLog.iLogDebug("[velnoVexSDK_API]", "Board Battery = %4f, CPU Temp = %d",
                            el_moc_status.backup_battery_voltagex10.toString(), el_moc_status.cpu_temp_celsius.toString());
                    VelnovexLog.iLogDebug("[velnoVexSDK_API]", "Value1 = %04X, Value2 = %04X",
                            el_moc_status.board_temp_celsius.toString(), el_moc_status.reserved.toString());

                    if (peripheral._getTempVoltage != null) {
                        if (apiError) {
                            peripheral._getTempVoltage.Run(false, 0, 0);
                        } else {
                            // On success the battery field holds ten times the voltage, so a value
                            // of 37 is passed as 3.7.
                            peripheral._getTempVoltage.Run(true, el_moc_status.cpu_temp_celsius.get(),
                                    el_moc_status.backup_battery_voltagex10.get() / 10.0f);
                        }
                        peripheral._getTempVoltage = null;
                    }
                }
                else
                {
                    if (peripheral._getTempVoltage != null) {
                        if (apiError) {
                            peripheral._getTempVoltage.Run(false, 0, 0);
                        } else {
                            peripheral._getTempVoltage.Run(true, el_moc_status.cpu_temp_celsius.get(),
                                    el_moc_status.backup_battery_voltagex10.get());
                        }
                        peripheral._getTempVoltage = null;
                    }
                }
                break;
            }

			case VELNOVEX_API_CMD_GET_GROUP_IDS: {
				if (peripheral._getGroupIDCallbBack != null) {
					ArrayList<Integer> groupIDS = new ArrayList<>();
					if (apiError) {
						peripheral._getGroupIDCallbBack.Run(false, null);
					} else {
						// Two little-endian bytes per slot, with zero marking an empty slot: a
						// 6-byte answer 01 00 00 00 05 00 gives [1, 5].
						int numIDs = velnovexApiResp_len / 2;
						int IDInt;
						for (int idx = 0; idx < numIDs; idx++) {
							IDInt = byte2Unsigned(velnovexApiResp_data[idx * 2]) + (byte2Unsigned(velnovexApiResp_data[idx * 2 + 1]) << 8);
							if (IDInt != 0)
							{
								groupIDS.add(IDInt);
							}
						}
						peripheral._getGroupIDCallbBack.Run(true, groupIDS);
					}
				}
				peripheral._getGroupIDCallbBack = null;
				break;
			}

			
			case VELNOVEX_API_CMD_GET_NODE_ID: {
				if(peripheral._getNodeIDCallbBack != null) {
					if(apiError) {
						peripheral._getNodeIDCallbBack.Run(false, 0);
					}
					else{
						// Same two-byte little-endian decoding as the hardware type.
						int nodeID = byte2Unsigned(velnovexApiResp_data[0]) + (byte2Unsigned(velnovexApiResp_data[1]) << 8);
						peripheral._getNodeIDCallbBack.Run(true, nodeID);
					}
				}
				peripheral._getNodeIDCallbBack  = null;
				break;
			}
			case VELNOVEX_API_CMD_GET_IBEACON_MAJOR_MINOR: {
				if(peripheral._getiBeaconNumberCallBack != null) {
					if(apiError) {
						peripheral._getiBeaconNumberCallBack.Run(false, 0, 0);
					}
					else{
						// Major comes from bytes 0 and 1, minor from bytes 2 and 3, each
						// little-endian.
						int majorNumber = byte2Unsigned(velnovexApiResp_data[0]) + (byte2Unsigned(velnovexApiResp_data[1])<<8);
						int minorNumber =  byte2Unsigned(velnovexApiResp_data[2]) + (byte2Unsigned(velnovexApiResp_data[3])<<8);

						peripheral._getiBeaconNumberCallBack.Run(true, majorNumber, minorNumber);
					}
				}
				peripheral._getiBeaconNumberCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_GET_IBEACON_UUID: {
				if(peripheral._getiBeaconUUIDCallBack != null) {
					if(apiError) {
						peripheral._getiBeaconUUIDCallBack.Run(false, null);
					}
					else{
						// The UUID is made of the 16 response bytes themselves, most significant
						// byte first.
						ByteBuffer uuidBuffer = ByteBuffer.wrap(velnovexApiResp_data);
						// The UUID is built with ByteBuffer's default big-endian order, so the
						// answer needs at least 16 bytes.
						UUID uuid = new UUID(uuidBuffer.getLong(), uuidBuffer.getLong());
						peripheral._getiBeaconUUIDCallBack.Run(true, uuid);
					}
				}
				peripheral._getiBeaconUUIDCallBack = null;
				break;
			}
			// The setter cases from here to SET_IBEACON share one pattern: false for any error
			// status, true otherwise, then the callback is cleared, so a repeated answer does
			// nothing.
			case VELNOVEX_API_CMD_SET_COLOR_PATTERN: {
				if (peripheral._generalSuccessCallBack != null) {
					if (apiError) {
						peripheral._generalSuccessCallBack.run(false);
					} else {
						peripheral._generalSuccessCallBack.run(true);
					}
				}
					peripheral._generalSuccessCallBack = null;
					break;
			}
			// Shares _generalSuccessCallBack with SET_COLOR_PATTERN, so if both are pending only
			// the latest request's callback is kept.
			case VELNOVEX_API_CMD_SET_USER_COLOR_ARRAY: {
				if (peripheral._generalSuccessCallBack != null) {
					if (apiError) {
						peripheral._generalSuccessCallBack.run(false);
					} else {
						peripheral._generalSuccessCallBack.run(true);
					}
				}
				peripheral._generalSuccessCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_MULTI_CONSOLIDATED_API:{
				if (peripheral._consolidatedAPISuccessCallBack != null) {
					if (apiError) {
						peripheral._consolidatedAPISuccessCallBack.run(false);
					} else {
						peripheral._consolidatedAPISuccessCallBack.run(true);
					}
				}
				peripheral._consolidatedAPISuccessCallBack = null;
				break;
			}


			case VELNOVEX_API_CMD_CHANGE_GROUP_ID:{
				if (peripheral._ChangeGroupIdCallBack != null) {
					if (apiError) {
						peripheral._ChangeGroupIdCallBack.run(false);
					} else {
						peripheral._ChangeGroupIdCallBack.run(true);
					}
				}
				peripheral._ChangeGroupIdCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_SET_NODE_ID:{
				if (peripheral._setNodeIDCallBack != null) {
					if (apiError) {
						peripheral._setNodeIDCallBack.run(false);
					} else {
						peripheral._setNodeIDCallBack.run(true);
					}
				}
				peripheral._setNodeIDCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_ADD_GROUP_ID:{
				if (peripheral._setGroupCallBack != null) {
					if (apiError) {
						peripheral._setGroupCallBack.run(false);
					} else {
						peripheral._setGroupCallBack.run(true);
					}
				}
				peripheral._setGroupCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_DEL_GROUP_ID:{
				if (peripheral._delGroupIDCallBack != null) {
					if (apiError) {
						peripheral._delGroupIDCallBack.run(false);
					} else {
						peripheral._delGroupIDCallBack.run(true);
					}
				}
				peripheral._delGroupIDCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_CLEAR_ALL_GROUP_IDS:{
				if (peripheral._delAllGroupIDCallBack != null) {
					if (apiError) {
						peripheral._delAllGroupIDCallBack.run(false);
					} else {
						peripheral._delAllGroupIDCallBack.run(true);
					}
				}
				peripheral._delAllGroupIDCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_SET_COLOR_NEED_RESP:{
				if (peripheral._setColorWithRespCallBack != null) {
					if (apiError) {
						peripheral._setColorWithRespCallBack.run(false);
					} else {
						peripheral._setColorWithRespCallBack.run(true);
					}
				}
				peripheral._setColorWithRespCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_BLINK_WITH_COLOR_NEED_RESP:{
				if (peripheral._blinkWithRespCallBack != null) {
					if (apiError) {
						peripheral._blinkWithRespCallBack.run(false);
					} else {
						peripheral._blinkWithRespCallBack.run(true);
					}
				}
				peripheral._blinkWithRespCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_SET_DATE_TIME:{
				if (peripheral._setDateTimeCallBack != null) {
					if (apiError) {
						peripheral._setDateTimeCallBack.run(false);
					} else {
						peripheral._setDateTimeCallBack.run(true);
					}
				}
				peripheral._setDateTimeCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_SET_DAILY_ALARM:{
				if (peripheral._setDailyAlarmCallBack != null) {
					if (apiError) {
						peripheral._setDailyAlarmCallBack.run(false);
					} else {
						peripheral._setDailyAlarmCallBack.run(true);
					}
				}
				peripheral._setDailyAlarmCallBack = null;
				break;
			}

			case VELNOVEX_API_CMD_SET_CALENDAR_EVENT:{
				if (peripheral._setCalendarEventCallBack != null) {
					if (apiError) {
						peripheral._setCalendarEventCallBack.run(false);
					} else {
						peripheral._setCalendarEventCallBack.run(true);
					}
				}
				peripheral._setCalendarEventCallBack = null;
				break;
			}

			case VELNOVEX_API_CMD_ADD_ACTION:{
				if (peripheral._setActionDataCallBack != null) {
					if (apiError) {
						peripheral._setActionDataCallBack.run(false);
					} else {
						peripheral._setActionDataCallBack.run(true);
					}
				}
				peripheral._setActionDataCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_SET_DEFAULT_ACTION_IDX:{
				if (peripheral._setDefaultActionCallBack != null) {
					if (apiError) {
						peripheral._setDefaultActionCallBack.run(false);
					} else {
						peripheral._setDefaultActionCallBack.run(true);
					}
				}
				peripheral._setDefaultActionCallBack = null;
				break;
			}
			case VELNOVEX_API_CMD_SET_IBEACON: {
				if (peripheral._setiBeaconInfoCallBack != null) {
					if (apiError) {
						peripheral._setiBeaconInfoCallBack.run(false);
					} else {
						peripheral._setiBeaconInfoCallBack.run(true);
					}
				}
				peripheral._setiBeaconInfoCallBack = null;
				break;
			}
			// On an error status every gateway callback is failed, since the status alone cannot
			// tell which request it answers. On success, APP_CMD_TYPE in the payload picks the one
			// matching callback, and an api_response of 0 means success.
			case VELNOVEX_API_CMD_LINUX_HOST_MSG: {
				if (apiError) {
					if (peripheral._setSsidCallBack != null){
						peripheral._setSsidCallBack.run(false);
						peripheral._setSsidCallBack = null;
					}
					if ( peripheral._configCommandLinuxHostCallBack!= null){
						peripheral._configCommandLinuxHostCallBack.run(false);
						peripheral._configCommandLinuxHostCallBack = null;
					}
					if(peripheral._internetCheckLinuxHostCallBack != null){
						peripheral._internetCheckLinuxHostCallBack.run(false);
						peripheral._internetCheckLinuxHostCallBack = null;
					}
				} else {
					Log.i("LinuxHostMsg", "Checking Response");
					VelnovexPacking.gatt_velnovex_linux_host_response_t resp = new VelnovexPacking.gatt_velnovex_linux_host_response_t(velnovexApiResp_data);
					Log.i("LinuxHostMsg", "Resp is " + resp);
					Log.i("LinuxHostMsg", "APP_CMD_TYPE is" + resp.APP_CMD_TYPE.get() + " api_response is:" + resp.api_response.get());
					if (resp.APP_CMD_TYPE.get() == velnoVex_APP_CMD_TYPE.VELNOVEX_APP_CMD_TYPE_SET_SSID_PWD.getValue()) {
						if (peripheral._setSsidCallBack != null) {
							if (resp.api_response.get() != 0) {
								peripheral._setSsidCallBack.run(false);
							} else {
								peripheral._setSsidCallBack.run(true);
							}
							Log.i("LinuxHostMsg", "Setting ssid response");
							peripheral._setSsidCallBack = null;
						}
					}else if (resp.APP_CMD_TYPE.get() == velnoVex_APP_CMD_TYPE.APP_CMD_TYPE_GTW_CONFIG_SETUP.getValue()) {
						if (peripheral._configCommandLinuxHostCallBack!= null) {
							if (resp.api_response.get() != 0) {
								peripheral._configCommandLinuxHostCallBack.run(false);
							} else {
								peripheral._configCommandLinuxHostCallBack.run(true);
							}
							Log.i("LinuxHostMsg", "set config response sent");
							peripheral._configCommandLinuxHostCallBack = null;
						}
					} else if (resp.APP_CMD_TYPE.get() == velnoVex_APP_CMD_TYPE.APP_CMD_TYPE_GTW_CHECK_NWK.getValue()) {
						if (peripheral._internetCheckLinuxHostCallBack != null) {
							if (resp.api_response.get() != 0) {
								peripheral._internetCheckLinuxHostCallBack.run(false);
							} else {
								peripheral._internetCheckLinuxHostCallBack.run(true);
							}
							Log.i("LinuxHostMsg", "check internet response sent");
							peripheral._internetCheckLinuxHostCallBack = null;
						}
					}
				}
				break;
			}

			case VELNOVEX_API_CMD_FTOA_PUSH_IMG_INFO:{
				if (peripheral._sendFTOAHeaderCallBack != null) {
					// The authorization-success status also counts as acceptance of the image
					// header.
					if ((apiCmdStatus != VelnovexApiStatus.VELNOVEX_API_CMD_OK ) && (apiCmdStatus != VelnovexApiStatus.VELNOVEX_API_RESPONSE_FTOA_AUTHORIZATION_SUCCESS) ) {
						// The failure value passed is the enum ordinal of the status.
						peripheral._sendFTOAHeaderCallBack.Run(false, apiCmdStatus.ordinal(), 0);
					} else {
						VelnovexDef.gatt_velnovex_ftoa_resume_response_t gatt_ftoa_incomplete_header_response_data_t =
								new VelnovexDef.gatt_velnovex_ftoa_resume_response_t(velnovexApiResp_data);
						int resume_num = 0;
						int connectionInterval = 0;
						// A resume point is read only when at least 4 bytes arrived and company_id
						// holds the expected marker; the connection interval is read only from a
						// full-length answer. Otherwise both stay 0 and the update starts from
						// block 0.
						if((velnovexApiResp_data != null) && (velnovexApiResp_data.length >= 4) &&
								(gatt_ftoa_incomplete_header_response_data_t.company_id.get() == 0xFACE)) {
							resume_num = gatt_ftoa_incomplete_header_response_data_t.resume_expected_block_num.get();


							if(velnovexApiResp_data.length >= gatt_ftoa_incomplete_header_response_data_t.size()){
								connectionInterval = gatt_ftoa_incomplete_header_response_data_t.connection_interval_msecond.get();
								VelnovexLog.iLogDebug("[velnoVexSDK_API]", " FTOA connectionInterval = " + connectionInterval);
							}

							// 0xFFFF is mapped to block 0.
							if(resume_num == 0xFFFF){
								resume_num = 0;
							}
						}
						peripheral._sendFTOAHeaderCallBack.Run(true, resume_num, connectionInterval);
					}
					peripheral._sendFTOAHeaderCallBack = null;
				}
				break;

			}
			case VELNOVEX_API_CHECK_REACHABLE:{
				if( peripheral._CheckReachableCallBack!= null){

					if(apiError){
						peripheral._CheckReachableCallBack.run(false);
					}
					else{
						// With success, a first byte of 0 reports reachable; any other first byte,
						// or an empty answer, reports not reachable.
						if(velnovexApiResp_len > 0) {
							if (velnovexApiResp_data[0] == 0) {
								// this is online
								peripheral._CheckReachableCallBack.run(true);

							}
							else{
								// offline
								peripheral._CheckReachableCallBack.run(false);
							}
						}
						else{
							// no response data
							peripheral._CheckReachableCallBack.run(false);
						}
					}
					peripheral._CheckReachableCallBack = null;
				}
				break;
			}
			case VELNOVEX_API_CMD_ASTRO_META_DATA:{
				// The same type answers two requests. A waiting lat/lng callback takes it first;
				// otherwise it is read as a schedule count for _astroMetaDataCallBack.
				if(peripheral._astroLatLngCallBack != null){

					if(apiError){
						peripheral._astroLatLngCallBack.run(false);
					}
					else{
						// lat lng set OK
						peripheral._astroLatLngCallBack.run(true);

					}
				}
				else{
					int numSchedules = -1;
					if( peripheral._astroMetaDataCallBack != null){
						if(apiError){
							peripheral._astroMetaDataCallBack.Run(false, 0);
						}
						else{
							// The count is two little-endian bytes; 0x6D 0x01 is 365, the value
							// that ends the sequence below.
							numSchedules =byte2Unsigned(velnovexApiResp_data[0]) + (byte2Unsigned(velnovexApiResp_data[1])<<8);
							peripheral._astroMetaDataCallBack.Run(true, numSchedules);

						}
					}
					// the callback stays registered until the last day of the year is reported
					if(numSchedules == 365){
						peripheral._astroMetaDataCallBack = null;
					}
				}


				break;
			}
			case VELNOVEX_API_CMD_SET_DEFAULT_SCHEDULE:{
				if( peripheral._defaultAstroScheduleCallBack != null){
					if(apiError){
						peripheral._defaultAstroScheduleCallBack.run(false);
					}
					else{
						peripheral._defaultAstroScheduleCallBack.run(true);

					}
					peripheral._defaultAstroScheduleCallBack = null;
				}
				break;
			}

			case VELNOVEX_API_QUERY:
				{
					Log.i("[velnoVexSDK_API]", "PWR_STATUS_Query-Query Response Recieved");
					if( peripheral._getpwrStatusCallback != null){
						if(apiError){
							Log.i("[velnoVexSDK_API]", "PWR_STATUS_Query-Api error");
							peripheral._getpwrStatusCallback.Run(false, 0, 0);
						}
						else{
							Log.i("[velnoVexSDK_API]", "PWR_STATUS_Query-unknown data");
							VelnovexPacking.pwr_status_t pwrstatus = new VelnovexPacking.pwr_status_t(velnovexApiResp_data);
							Log.i("[velnoVexSDK_API]", "PWR_STATUS_Query-pwr_status"+pwrstatus.pwr_status.get());
							Log.i("[velnoVexSDK_API]", "PWR_STATUS_Query-count"+pwrstatus.count.get());
							Log.i("[velnoVexSDK_API]", "PWR_STATUS_Query-status_time in epoch:"+pwrstatus.status_time.get());
							Log.i("[velnoVexSDK_API]", "PWR_STATUS_Query-status_time in time:"+new Date(pwrstatus.status_time.get()*1000L));
							// The status time arrives in seconds and is multiplied by 1000, so the
							// callback gets milliseconds.
							peripheral._getpwrStatusCallback.Run(true, pwrstatus.pwr_status.get(), pwrstatus.status_time.get()*1000L);

						}
						peripheral._getpwrStatusCallback = null;
					}
					break;
				}
			default:
				break;
		}
		//check if the API is the one we waiting
		if(peripheral._sendProxyAPIByMacArrayCallback != null && (peripheral.wait_resp_api_type == apiCmdType || (apiCmdType == VelnovexApiCmdType.VELNOVEX_API_CMD_PROXY_MSG && apiCmdStatus ==  VelnovexApiStatus.VELNOVEX_API_ERROR_PROXY_ALL_TARGET_UNREACHABLE))){
			if(peripheral.proxyRetryTimer != null)
			{
				peripheral.proxyRetryTimer.cancel();
				peripheral.proxyRetryTimer = null;
				peripheral.isProxyNodeSendingConnectionBasedMsg = false;
			}
			// send next pending API
			sendPendingRequest(peripheral);

			if(apiError){
				VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]", " sendProxyAPIByMacArrayCallback result fail mac " + bytesToMacString(peripheral.macAddress));
			}
			else{
				VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]", " sendProxyAPIByMacArrayCallback result ok mac " + bytesToMacString(peripheral.macAddress));
			}
			peripheral._sendProxyAPIByMacArrayCallback.Run(!apiError, peripheral.macAddress);
			peripheral._sendProxyAPIByMacArrayCallback = null;
			// Removes this target from the outstanding set; when the last one answers, the shared
			// retry timer is cancelled and retryTimes reset to 0.
			synchronized (pendingArrayRequst){

				if(pendingArrayRequst.addrArray != null) {
					byte[] targetMac = null;
					for (Object thisMac : pendingArrayRequst.addrArray) {
						if (Arrays.equals((byte[]) thisMac, peripheral.macAddress)) {
							targetMac = (byte[]) thisMac;
							break;
						}
					}

					if (targetMac != null) {

						pendingArrayRequst.addrArray.remove(targetMac);
					}
					if(pendingArrayRequst.addrArray.size() == 0){
						if(pendingArrayRequst.retryTimer != null){
							pendingArrayRequst.retryTimer.cancel();
							pendingArrayRequst.retryTimer = null;
						}
						pendingArrayRequst.retryTimes = 0;
					}
				}
			}
		}

	}

	/**
	 * Builds a seven-character mask from Sunday to Saturday, with a letter for each set bit and a
	 * dash otherwise: 0x3E gives -MTWTF- and 0x7F gives SMTWTFS.
	 */
	public String getDaysOfWeekString(int repeat_weekdays_flag) {
		StringBuilder weekDayStateStr = new StringBuilder();
		if ((VelnovexWeekDays.Sunday.getValue() & repeat_weekdays_flag) != 0) {
			weekDayStateStr.append("S");
		} else {
			weekDayStateStr.append("-");
		}
		if ((VelnovexWeekDays.Monday.getValue() & repeat_weekdays_flag) != 0) {
			weekDayStateStr.append("M");
		} else {
			weekDayStateStr.append("-");
		}
		if ((VelnovexWeekDays.Tuesday.getValue() & repeat_weekdays_flag) != 0) {
			weekDayStateStr.append("T");
		} else {
			weekDayStateStr.append("-");
		}
		if ((VelnovexWeekDays.Wednesday.getValue() & repeat_weekdays_flag) != 0) {
			weekDayStateStr.append("W");
		} else {
			weekDayStateStr.append("-");
		}
		if ((VelnovexWeekDays.Thursday.getValue() & repeat_weekdays_flag) != 0) {
			weekDayStateStr.append("T");
		} else {
			weekDayStateStr.append("-");
		}
		if ((VelnovexWeekDays.Friday.getValue() & repeat_weekdays_flag) != 0) {
			weekDayStateStr.append("F");
		} else {
			weekDayStateStr.append("-");
		}
		if ((VelnovexWeekDays.Saturday.getValue() & repeat_weekdays_flag) != 0) {
			weekDayStateStr.append("S");
		} else {
			weekDayStateStr.append("-");
		}
		return weekDayStateStr.toString();
	}

	/**
	 * Clears the responder's waiting state when the answer has the awaited type or none is
	 * recorded. A mismatch is only logged, which leaves the retry timer running and the queue
	 * untouched.
	 */
	private void processPendingProxyRequest(byte[] mac_address,VelnovexApiCmdType api_type)
	{
		VelnovexPeripheral velnovexDevice = searchDeviceByMAC(mac_address);
		if (velnovexDevice != null) {
			// Just for debug, if target device is not the same as type of pending proxy msg, something must be wrong?
			if (velnovexDevice.wait_resp_api_type != null && velnovexDevice.wait_resp_api_type != api_type) {
				VelnovexLog.iLogError("[velnoVexSDK_PROXY]", " Expecting "+velnovexDevice.wait_resp_api_type.toString()+" but recv "+api_type.toString());
			} else {
				velnovexDevice.isExpectingProxyAPIResponse = 0;

				// close the proxy msg timeout timer
				if (velnovexDevice.proxyRetryTimer != null) {
					velnovexDevice.proxyRetryTimer.cancel();
					velnovexDevice.proxyRetryTimer = null;
					velnovexDevice.isProxyNodeSendingConnectionBasedMsg = false;
				}

				// send next pending proxy msg if its any!
				sendPendingRequest(velnovexDevice);
			}
		}
	}

	private void sendPendingRequest(VelnovexPeripheral velnovexDevice)
	{
		// Sends the head of the queue with resending false, then removes index 0.
		if (velnovexDevice.pendingRequestQueue.size() > 0) {
			if (velnovexDevice.pendingRequestQueue.size() == 0) {
				VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]"," velnovex.pendingRequestQueue count ", String.valueOf(velnovexDevice.pendingRequestQueue.size()));
			}

			VelnovexPendingProxyRequest req = velnovexDevice.pendingRequestQueue.get(0);
			VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]","Sending pending proxy msg   target" , bytesToString(req.targetMacAddress) , " data = " , req.payload.toString(), " api = ", VelnovexApiType.get_velnoVex_API_CMD_STRING(req.api_type));
			sendAPIProxyRequestByMAC(req.targetMacAddress, req.payload, false);
			velnovexDevice.pendingRequestQueue.remove(0);

			VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]"," Left penging proxy msg " ,  String.valueOf(velnovexDevice.pendingRequestQueue.size()));
		}
	}

	/**
	 * Takes one address from the queue and asks for its device info. The callback, whether the
	 * query succeeded or failed, starts the next one, so queries run one at a time until the queue
	 * is empty.
	 */
	private void processGetDevInfoQuery()
	{
		// process pending getDevInfoCallBack for newly saw devices
		if (pendingDevInfoQueryFlag) {
			VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]"," >>>>> duringQuery = 1, try later " );
		} else if (getDevInfoQueryMacAddrQueue.size() > 0) {
			pendingDevInfoQueryFlag = false;

			byte[] macAddrToQuery = getDevInfoQueryMacAddrQueue.get(0);
			getDevInfoQueryMacAddrQueue.remove(0);
			VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]"," >>>>> query for " ,  bytesToMacString(macAddrToQuery));
			VelnovexSDK.sharedManager().getDeviceInfo(macAddrToQuery, new GetDevInfoCallBack()
			{
				@Override
				public void Run(boolean status, device_info_t info) {
					// getDeviceInfo replaces the node's _getDeviceInfoHandler, so a caller's own
					// query to the same node at the same time would lose its callback to this
					// chain.
					if (getDevInfoQueryMacAddrQueue.size() > 0) {
						processGetDevInfoQuery();
					}
				}
			});
		} else {
			VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]"," >>>>> no more" );
		}
	}

	/**
	 * Removes the route and tells the delegate, even when no route existed for that address.
	 */
	private void removeTreeMeshRouteByDstAddr(byte[] dstAddr) {
		synchronized(treeMeshRouteInfo){
			treeMeshRouteInfo.remove(bytesToMacString(dstAddr));
		}

		if(delegate!=null){
			delegate.removedFromMesh(dstAddr);
		}
	}

	/**
	 * Removes every route whose next hop is the disconnected node; unlike
	 * removeTreeMeshRouteByDstAddr, the delegate is not told.
	 */
	private void removeDisconnectedTreeMeshRoute(byte[] disconnected_mac_addr) {

		synchronized(treeMeshRouteInfo){
			Iterator<Map.Entry<String, velnoVexRouteResult>> it = treeMeshRouteInfo.entrySet().iterator();
			while (it.hasNext()) {

				Map.Entry<String, velnoVexRouteResult>  velnoVexRouteResult = it.next();
				if(Arrays.equals(disconnected_mac_addr,velnoVexRouteResult.getValue().macAddress)){
					it.remove();
				}
			}
		}
	}

	/**
	 * Returns the connected node that relays to the target, but only when the stored route names
	 * the target as its owner and a different node as next hop. If the target is itself connected,
	 * the route is removed and null is returned.
	 */
	private byte[] getTreeMeshNxtHop(byte[] targetMacAddr) {
		byte[] nxtHopMacAddr = null;

		velnoVexRouteResult routeResult = treeMeshRouteInfo.get(bytesToMacString(targetMacAddr));

		if(routeResult!=null
				&& Arrays.equals(targetMacAddr,routeResult.ownAddress)
				&& routeResult.macAddress!=null && !Arrays.equals(targetMacAddr,routeResult.macAddress)){

			if(!VelnovexBLEDevice.sharedManager().isVelnovexConnected(targetMacAddr)){
				nxtHopMacAddr = routeResult.macAddress;
			}else{
				VelnovexLog.iLogWarn("[velnoVexSDK_PROXY]", "Found connected mac "+bytesToMacString(targetMacAddr)+" in treeMeshRouteInfo ");
				removeTreeMeshRouteByDstAddr(targetMacAddr);
			}
		}

		return nxtHopMacAddr;
	}

	/**
	 * Reads fixed-size route_query_t entries after the response header. Hops 255 deletes a route
	 * only when it currently goes through the reporting node. Any other count stores a route with
	 * the reporting node as next hop and tells the delegate.
	 */
	private void processTreeMeshRoutingQuery(byte[] macAddr, int routeInfoLength, byte[] routeInfo) {

		velnoVexRouteResult routeResult;

		VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]"," Route info size = " , String.valueOf(routeInfoLength  ));
		int routeEntrySize = new VelnovexDef.route_query_t().size();

		int response_type_route_query_t = routeEntrySize;

		// A length that is not a whole number of entries rejects the whole answer, and no route
		// changes.
		if (routeInfoLength % routeEntrySize != 0) {
			VelnovexLog.iLogError("[velnoVexSDK_PROXY]"," Unexpected route info size = " + routeInfoLength);
			return;
		}

		VelnovexPeripheral velnovexDevice =  searchDeviceByMAC(macAddr);
		Struct apiResponse = new VelnovexDef.velnovex_api_call_response_t();
		short hops = 0;
		byte[] velnovex_mac;
		for (int i = 0; i < routeInfoLength/ routeEntrySize; i++) {

			velnovex_mac = new byte[6];
			// Entry i starts at the header size plus i times the entry size, and its first 6 bytes
			// are the destination address.
			System.arraycopy(routeInfo, apiResponse.size() + i * routeEntrySize, velnovex_mac, 0, 6);

			if (response_type_route_query_t == routeEntrySize) {

				byte[] velnovex_route_info = new byte[10];
				System.arraycopy(routeInfo, apiResponse.size() + i * routeEntrySize, velnovex_route_info, 0, routeEntrySize);
				VelnovexDef.route_query_t struct = new VelnovexDef.route_query_t(velnovex_route_info);
				hops = struct.hops.get();
				int rssi = struct.rssi.get();
			}

			routeResult = new velnoVexRouteResult();
			velnoVexRouteResult existingRoute = treeMeshRouteInfo.get(bytesToMacString(velnovex_mac));

			// a route is only deleted when it currently goes through the reporting node
			if(hops==255 && existingRoute!=null &&
					Arrays.equals(existingRoute.macAddress,macAddr)){

				VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", "Tree Mesh Delete "+
						bytesToMacString(velnovex_mac)+" through "+bytesToMacString(macAddr));
				removeTreeMeshRouteByDstAddr(velnovex_mac);
			}
			else if(hops==255){
				VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", "Tree Mesh ignor delete route = "+bytesToMacString(velnovex_mac)+" hops = "+hops);
			}
			else{
				VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", "Tree Mesh update route = "+bytesToMacString(velnovex_mac)+" hops = "+hops);
				// A newer report from any node replaces the stored route, so the next hop is
				// whichever node reported last, not the one with the fewest hops.
				routeResult.hops = hops;
				routeResult.macAddress = macAddr;
				routeResult.ownAddress = velnovex_mac;

				synchronized(treeMeshRouteInfo){
					treeMeshRouteInfo.put(bytesToMacString(velnovex_mac), routeResult);
				}

				if(delegate!=null){
					delegate.addedToMesh(routeResult.ownAddress,routeResult.macAddress);
				}
			}
		}

		// Outside retrieve mode, queued device-info queries start after each tree-mesh answer as
		// well.
		if (!retriveScanMode) {
			processGetDevInfoQuery();
		}
	}




	/**
	 * Decodes a routing answer whose entry size is inferred from the total length: 6-byte
	 * addresses, 7-byte address plus hop count, or full route_query_t entries. Each destination is
	 * recorded in the reporting node's routeInfoList, added to the peripheral list if new, and
	 * queued once for a device-info query.
	 */
	private void processRoutingQuery(byte[] macAddr, int routeInfoLength, byte[] routeInfo) {
		VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]"," Route info size = " , String.valueOf(routeInfoLength	));

		int routeEntrySize = new VelnovexDef.route_query_t().size();

		int response_type_device_mac_len_v1 = 6 ;
		int response_type_device_mac_len_v2 = 7 ;
		int response_type_route_query_t = routeEntrySize;

		int V1_resp_len = response_type_device_mac_len_v1;
		int V2_resp_len = response_type_device_mac_len_v2;
		int RSSI_resp_len = response_type_route_query_t;

		int route_resp_len = 0;
		boolean rssi_enable = false;
		// The first divisor that fits wins: a 42-byte answer is read as seven 6-byte entries even
		// though six 7-byte entries would also fit.
		if (routeInfoLength % V1_resp_len == 0) {
			route_resp_len = V1_resp_len;
		} else if (routeInfoLength % V2_resp_len == 0) {
			route_resp_len = V2_resp_len;
		} else if (routeInfoLength % RSSI_resp_len == 0) {
			route_resp_len = RSSI_resp_len;
			rssi_enable = true;
		} else {
			VelnovexLog.iLogError("[velnoVexSDK_PROXY]"," Unexpected route info size = " + routeInfoLength);
			return;
		}

		VelnovexPeripheral velnovexDevice =  searchDeviceByMAC(macAddr);

		Struct apiResponse = new VelnovexDef.velnovex_api_call_response_t();
		short hops = 0;
		byte[] velnovex_mac;

		for (int i = 0; i < routeInfoLength / route_resp_len ; i++) {
			velnovex_mac = new byte[6];
			System.arraycopy(routeInfo, apiResponse.size() + i * route_resp_len, velnovex_mac, 0, 6);

			if (route_resp_len == routeEntrySize) {
				byte[] velnovex_route_info = new byte[10];
				System.arraycopy(routeInfo, apiResponse.size() + i * route_resp_len, velnovex_route_info, 0, routeEntrySize);
				VelnovexDef.route_query_t struct = new VelnovexDef.route_query_t(velnovex_route_info);
				if (rssi_enable) {
					hops = struct.hops.get();
					int rssi = struct.rssi.get();
				}
			} else {
				if (route_resp_len == V2_resp_len) {
					// In the 7-byte form the hop count is the last byte of each entry, at offset
					// header + (i + 1) * 7 - 1. In the 6-byte form hops keeps its previous value,
					// 0 at the start.
					hops = routeInfo[apiResponse.size() + (i+1) * route_resp_len - 1];
				}
			}
			VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]"," new_mac = " +  bytesToMacString(velnovex_mac) + " hops = " + hops);
			velnoVexRouteResult routeResult = new velnoVexRouteResult();
			routeResult.hops = hops;
			routeResult.macAddress = velnovex_mac;
			// Keyed by bytesToString of the destination, which getNodeMinHopsMAC uses for its
			// lookups.
			velnovexDevice.routeInfoList.put(bytesToString(velnovex_mac), routeResult);

			VelnovexPeripheral routeDevice =  searchDeviceByMAC(velnovex_mac);
			if (routeDevice != null) {
				VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]"," existing velnovex in peripheral array isRemoteNode = " , String.valueOf(routeDevice.isRemoteNode));
			} else {
				routeDevice = new VelnovexPeripheral();
				routeDevice.macAddress = velnovex_mac;
				addSavedDevice(routeDevice);
				routeDevice.isRemoteNode = true;
			}

			// The text list keeps an address from being queued twice across answers or across
			// reporting nodes.
			if (!knownMacAddrList.contains(bytesToString(routeDevice.macAddress))) {
				knownMacAddrList.add(bytesToString(routeDevice.macAddress));
				getDevInfoQueryMacAddrQueue.add(routeDevice.macAddress);
			} else {
				VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]"," >>>>> exist ");
			}
		}

		if (!retriveScanMode) {
			processGetDevInfoQuery();
		}
	}

	/**
	 * Addresses of every node with a live link, in list order; sendProxyAPIRequestByMACArray uses
	 * them as its proxies.
	 */
	private CopyOnWriteArrayList<byte[]> getAllConnectedMacAddr(){
		CopyOnWriteArrayList<byte[]> result = new CopyOnWriteArrayList<byte[]>();

		for (final VelnovexPeripheral velnovex : velnoVexPeripheralArray) {
			if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(velnovex.macAddress)) {
				result.add(velnovex.macAddress);
			}
		}

		return result;
	}

	/**
	 * Fails every queued proxy request with a retry-timeout status, empties the queue and cancels
	 * the retry timer; called when the owning node disconnects.
	 */
	private void clearProxyRequestStatus(VelnovexPeripheral device) {

		device.isExpectingProxyAPIResponse = 0;

		synchronized(device.pendingRequestQueue){
			Iterator<VelnovexPendingProxyRequest> iter = device.pendingRequestQueue.iterator();
			while(iter.hasNext()){
				VelnovexPendingProxyRequest pending = iter.next();
				processAPIResp(searchDeviceByMAC(pending.targetMacAddress),pending.api_type,VelnovexApiStatus.VELNOVEX_API_ERROR_PROXY_RETRY_TIMEOUT, 0,null);
			}
		}

		// Cleared after the synchronized loop, so requests added while the loop ran are dropped
		// without a callback.
		device.pendingRequestQueue.clear();

		if (device.proxyRetryTimer != null) {
			device.proxyRetryTimer.cancel();
			device.proxyRetryTimer = null;
			device.isProxyNodeSendingConnectionBasedMsg = false;
		}
	}

	/**
	 * Integer.MIN_VALUE comes back only for a null address; any other address returns its stored
	 * RSSI.
	 */
	public int getVelnovexRSSI(byte[] macAddress) {
		int retVal = Integer.MIN_VALUE;

		VelnovexPeripheral velnovex = searchDeviceByMAC(macAddress);

		if(velnovex != null && isRSSIValid(velnovex.RSSI)){
			retVal = velnovex.RSSI;
		}else if (velnovex != null){
			retVal =  velnovex.RSSI;
		}
		return retVal;
	}

	/**
	 * Sends one API packet to a node: over its own link when connected, split into chunks when
	 * longer than 37 bytes, or through proxy routing when not connected. The network key and the
	 * node's next sequence number are written into bytes 0 to 4 first, which modifies the caller's
	 * array.
	 */
	public void sendAPIRequestByMAC(byte[] macAddress, byte[] data) {

		if (!checkBluetoothStatusOK()) {
			return;
		}

		final VelnovexPeripheral velnovex = searchDeviceByMAC(macAddress);
		insertNetworkKey_SeqnumForNodeMac(velnovex, data);

		// translate requested api to human readable string
		VelnovexPacking.gatt_api_base apiFilter = new VelnovexPacking.gatt_velnovex_general_t(data);
		VelnovexLog.iLogInfo("[velnoVexSDK_API]",bytesToMacString(macAddress)+ " ** Calling **",
				VelnovexApiType.get_velnoVex_API_CMD_STRING((VelnovexApiCmdType) apiFilter.message_type.get()));


		if (velnovex == null && !enableDummyMode) {
			VelnovexLog.iLogError("[velnoVexSDK_API]"," non exisiting mac in peri " , bytesToString(macAddress) );
			return;
		}

		// searchDeviceByMAC never returns null for a non-null address, so any address not linked
		// directly takes this proxy branch, including one only just added to the list.
		if (!VelnovexBLEDevice.sharedManager().isVelnovexConnected(velnovex.macAddress)) {
			int hops2RemoteNode = searchRemoteNodeMiniHopsByMAC(velnovex.macAddress);
			// A valid RSSI with hops 255 means the node was heard but no connected node has a
			// route to it; this is only logged and the request still goes through proxies.
			if (isRSSIValid(velnovex.RSSI) && hops2RemoteNode == 255) {
				VelnovexLog.iLogWarn("[velnoVexSDK_API]",velnovex.name+ " is in seperate network");
			}
			sendAPIProxyRequestByMAC(macAddress, data, false);
		} else if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(velnovex.macAddress)){
			// Each chunk gets its own key and sequence number, and the SDK monitor is held so
			// chunks from two chunked sends do not interleave.
			if(data.length>37){

				ArrayList<byte[]> dataChunkArray = changeToDataChunkArray(data);

				synchronized(this){
					for(final byte[] dataChunk : dataChunkArray){
						insertNetworkKey_SeqnumForNodeMac(velnovex, dataChunk);
						if(isNordicPlatform(velnovex.modelNumber)){
							VelnovexBLEDevice.sharedManager().writeAPIData(velnovex.macAddress,dataChunk);
						}else{
							VelnovexBLEDevice.sharedManager().writeAPIData(velnovex.macAddress,dataChunk);
						}
					}
				}
			}else{
				VelnovexBLEDevice.sharedManager().writeAPIData(velnovex.macAddress,data);
			}
		} else {
			if (!enableDummyMode) {
				Log.i("[velnoVexSDK_API]", "sendAPIRequestByMAC dropped due to or invalid peri or char   mac =  "+bytesToString(macAddress)+"isRemoteNode = "+velnovex.isRemoteNode);
			}
		}
	}

	/**
	 * Splits data into 10-byte slices, the last one zero-padded to 10: 25 bytes give slices at
	 * offsets 0, 10 and 20, the last holding 5 real bytes. buildDataChunkPacket wraps each slice
	 * with the total size and its offset.
	 */
	private ArrayList<byte[]> changeToDataChunkArray(byte[] data){
		int chunk_size = 10;
		int total_size = data.length;

		ArrayList<byte[]> result = new ArrayList<byte[]>();

		for(int i = 0;i<total_size;i+=chunk_size){
			int actual_chunk_size = Math.min(chunk_size, total_size-i);
			byte[] chunk = new byte[chunk_size];
			System.arraycopy(data, i, chunk, 0, actual_chunk_size);
			result.add(VelnovexPacking.buildDataChunkPacket(chunk,total_size,i));
		}
		return result;
	}
	
	/**
	 * called for sending api and processing proxy messages
	 */
	private void sendAPIProxyRequestByMAC(final byte[] macAddress , byte[] sendDataX, boolean resending){
		
		// Sends a request for a node through connected nodes. A new request that needs a response
		// while another is in flight is queued. Otherwise it is wrapped as a proxy packet and sent
		// through the target itself when linked with valid RSSI, or through up to two rotating
		// proxies. A response-bearing first send arms a fixed-rate retry timer. resending marks
		// calls from resendProxyAPIMsg.
		if(this.enableDummyMode){
			
		}else{
			
			byte[] backuppacket = sendDataX;
			VelnovexPacking.gatt_velnovex_general_t gatt_velnovex_general = new VelnovexPacking.gatt_velnovex_general_t(sendDataX);
			
			boolean requireResponse = VelnovexApiType.is_proxy_api_require_response((VelnovexApiCmdType) gatt_velnovex_general.message_type.get());
			
			// Tree-mesh requests are fire-and-forget here: no queue entry and no retry timer.
			if( gatt_velnovex_general.message_type.get() == VelnovexApiCmdType.VELNOVEX_API_CMD_TREE_MESH)
				requireResponse = false;
			
			Log.i("Check point","API TYPE::"+gatt_velnovex_general.message_type);
			
			VelnovexPeripheral targetiLumiPeripheral = searchDeviceByMAC(macAddress);
			
			if (targetiLumiPeripheral != null) {
	      
	      // Requests that need a connection get an 11 second retry period, all others 3 seconds.
	      if(VelnovexApiType.is_proxy_api_require_connection((VelnovexApiCmdType) gatt_velnovex_general.message_type.get()))
	        targetiLumiPeripheral.proxy_msg_time_out = 11000L;
	      else
	        targetiLumiPeripheral.proxy_msg_time_out = 3000L;
				// Only one request per target is in flight. While isExpectingProxyAPIResponse is
				// above 0, a new request is copied into pendingRequestQueue and sent later by
				// sendPendingRequest.
				if (!resending && targetiLumiPeripheral.isExpectingProxyAPIResponse > 0 && requireResponse) {
					
					VelnovexPendingProxyRequest aPendingRequest = new VelnovexPendingProxyRequest();					
					aPendingRequest.targetMacAddress = new byte[macAddress.length];
					aPendingRequest.payload = new byte[backuppacket.length];
					
					System.arraycopy( macAddress, 0, aPendingRequest.targetMacAddress, 0, macAddress.length);
					System.arraycopy( backuppacket, 0, aPendingRequest.payload, 0, backuppacket.length);
					aPendingRequest.api_type = (VelnovexApiCmdType) gatt_velnovex_general.message_type.get();					
					aPendingRequest.owner = targetiLumiPeripheral;
					
					targetiLumiPeripheral.pendingRequestQueue.add(aPendingRequest);
					VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]", "----insert proxy msg " + VelnovexApiType.get_velnoVex_API_CMD_STRING( aPendingRequest.api_type ) +
				            "to queue of " + bytesToMacString(targetiLumiPeripheral.macAddress) + "  size = %lu"+ targetiLumiPeripheral.pendingRequestQueue.size());
					
					VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]", "----isExpectingProxyAPIResponse = " + targetiLumiPeripheral.isExpectingProxyAPIResponse +
									  "  pending response type is " + VelnovexApiType.get_velnoVex_API_CMD_STRING(targetiLumiPeripheral.wait_resp_api_type) );
					
					
				} 
        else
        {
					// Only a resend gets a new sequence number here; a first send through
					// sendAPIRequestByMAC already carries the one written there.
					if (resending)
						sendDataX = insertNetworkKey_SeqnumForNodeMac(targetiLumiPeripheral,sendDataX);
					
					ArrayList<byte[]> macAddrList = new ArrayList<byte[]>();
					byte sendPacket[];
					
					// Add the MAC address of the target node
					macAddrList.add( macAddress );
					
					sendPacket = VelnovexPacking.apiProxyByMAC(macAddrList, sendDataX);
	        // Nodes the proxy message is sent through
	        ArrayList<byte[]> macAddrListForProxy = new ArrayList<byte[]>(); 
	        
	        byte[] weakestiLumi = null;
	        
	        
	        // Only connected nodes with a valid RSSI are considered
	       CopyOnWriteArrayList<VelnovexPeripheral>  connectediLumis = getConnectedPeriphralsWithValidRSSI();
	       
	       
	       for (VelnovexPeripheral iLumis : connectediLumis)
	          {
	            // When the target has its own link and a valid RSSI, it is the only route used.
	            if(Arrays.equals(macAddress, iLumis.macAddress))
	            {
	              weakestiLumi = macAddress;
	            
	           
	            } 
	          }
	        
	          if(weakestiLumi != null)  
	          {    
	            macAddrListForProxy.add(weakestiLumi);
	          }
	          else
	          {
	            // Otherwise up to two linked nodes are picked, with the start position rotating
	            // between calls.
	            macAddrListForProxy = getProxyMacAddress(); 
	          }
					
					
					// With no route available, the request fails at once through processAPIResp
					// with a retry-timeout status.
					if( macAddrListForProxy.size() == 0 ){
						VelnovexLog.iLogError("[velnoVexSDK_PROXY]", " could not find proxy node (3)");
						processAPIResp(targetiLumiPeripheral,(VelnovexApiCmdType) gatt_velnovex_general.message_type.get(),VelnovexApiStatus.VELNOVEX_API_ERROR_PROXY_RETRY_TIMEOUT,0,null);
						if (!this.checkBluetoothStatusOK()){
						}
						return;
					}
					
					for (Iterator<byte[]> iterator = macAddrListForProxy.iterator(); iterator.hasNext(); ) {
						byte[] macAddr = iterator.next();
					
						VelnovexPeripheral thisiLumi = searchDeviceByMAC(macAddr);
				    
				    boolean treemeshflag = false;
				    if(thisiLumi != null)
				    {
				      treemeshflag = thisiLumi.treeMeshEnabled;  
				    }
				    
            // Through a tree-mesh node, packets of 13 bytes or less are rebuilt in the tree-mesh
            // proxy format without the common API header; longer ones keep the plain proxy packet.
            if ( (treemeshflag == true) && sendDataX.length <= 13)
            {
              byte[] origPacket = VelnovexPacking.removeAPICommonHeader(sendDataX); 
              sendPacket = VelnovexPacking.apiProxyTreeMeshByMAC( macAddress , origPacket);
            }
            // sendAPIRequestByMAC stamps the outer packet with the proxy's own key and sequence
            // number.
            sendAPIRequestByMAC(macAddr, sendPacket);
						VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", "Send proxy msg through " + bytesToString(macAddr) + " to target " + bytesToString(macAddress));
						
						// Connection-based requests go through the first proxy only, and that
						// proxy is flagged for 11 seconds unless it is the target. Tree-mesh
						// proxies also get a single copy, while requests needing no response are
						// sent twice through each proxy.
						if(VelnovexApiType.is_proxy_api_require_connection((VelnovexApiCmdType) gatt_velnovex_general.message_type.get())){
							  if(!Arrays.equals(macAddress, macAddr)){
							    setConnectionProxyFlag(macAddr);
							  }
								
								//A request to prepare secured connection 
								break;  //only need to send one command
							}
              else if(treemeshflag == true) //only need to send once
							{
							  break;
							}
							else if(!requireResponse)
              {
                // APIs without a response are sent a second time
                VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", "Send again");
                sendAPIRequestByMAC(macAddr, sendPacket); 
              }  
							
					}
					
					// The timer repeats every proxy_msg_time_out milliseconds until
					// processPendingProxyRequest cancels it on an answer, or resendProxyAPIMsg
					// cancels it once the retries run out.
					if (requireResponse) {
						
						if(!resending){
							
							VelnovexPendingProxyRequest aPendingRequest = new VelnovexPendingProxyRequest();
							aPendingRequest.targetMacAddress = new byte[macAddress.length];
							aPendingRequest.payload = new byte[backuppacket.length];
							System.arraycopy(macAddress, 0, aPendingRequest.targetMacAddress, 0, macAddress.length);
							System.arraycopy(backuppacket, 0, aPendingRequest.payload, 0, backuppacket.length);
							aPendingRequest.api_type = (VelnovexApiCmdType) gatt_velnovex_general.message_type.get();
							aPendingRequest.owner = targetiLumiPeripheral;
							
							VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]", " wait resp, push request in retry timers " +
											 VelnovexApiType.get_velnoVex_API_CMD_STRING(aPendingRequest.api_type) + "  targetmac " + bytesToMacString(macAddress));
							
							//1.0 scheduled a local timer to retry
							targetiLumiPeripheral.proxyRetryTimer = new Timer(); 
							
							final VelnovexPendingProxyRequest newRequest = aPendingRequest;  
							  
							targetiLumiPeripheral.proxyRetryTimer.scheduleAtFixedRate(new TimerTask() {
								   @Override
								   public void run() {
									do{
									      resendProxyAPIMsg(newRequest);
									   }while(false);
									}
							  }, targetiLumiPeripheral.proxy_msg_time_out, targetiLumiPeripheral.proxy_msg_time_out);
							
							// A normal request gets a count of 1, which allows one resend before
							// the next tick fails it. Connection-based requests are set to 7,
							// which makes the first tick fail them.
							targetiLumiPeripheral.isExpectingProxyAPIResponse++;
							targetiLumiPeripheral.wait_resp_api_type = aPendingRequest.api_type;
							
							if(VelnovexApiType.is_proxy_api_require_connection((VelnovexApiCmdType) gatt_velnovex_general.message_type.get()))
							{
							  targetiLumiPeripheral.isExpectingProxyAPIResponse = 7;
							}
						
						}
					}
				}
			}else{
				VelnovexLog.iLogError("[velnoVexSDK_PROXY]", " Not find " + bytesToMacString(macAddress));
			}
		}
	}
	

	/**
	 * Marks a proxy as relaying a connection-based message for 11 seconds, during which it counts
	 * toward the cap in getConnectedVelnovexAmount; tree-mesh nodes are skipped. The timer is
	 * stored as the proxy's proxyRetryTimer, which a disconnect or answer cancels together with
	 * the flag.
	 */
	private void setConnectionProxyFlag( byte[] address) {
		
		final VelnovexPeripheral velnovex = searchDeviceByMAC(address);
		if (velnovex.treeMeshEnabled)
		{
			VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]", "Tree mesh enabled, skip set isProxyNodeSendingConnectionBasedMsg for " + bytesToMacString(address));
		}
		else if ( velnovex != null) {
			VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]", "Set isProxyNodeSendingConnectionBasedMsg for " + bytesToMacString(address));
			
			//提前告诉该设备是connection base消息
			velnovex.isProxyNodeSendingConnectionBasedMsg = true;
			velnovex.proxyRetryTimer = new Timer();
			velnovex.proxyRetryTimer.schedule(new TimerTask() {
		      @Override
		      public void run() {      
		        velnovex.isProxyNodeSendingConnectionBasedMsg = false;
		      }
		    }, 11000L);
		}
	}
	
	
	/**
	 * Runs on each retry tick under resendLock. While the count is between 1 and 6 and the target
	 * has a usable hop count, it decrements the count and resends. Otherwise it cancels the timer,
	 * reports the timeout to the commission callback or through processAPIResp, and clears the
	 * owning node's queue.
	 */
	private void resendProxyAPIMsg(VelnovexPendingProxyRequest pendingRequest)
	{
	  
	   if( (pendingRequest == null) || (pendingRequest.owner == null) )
	     return;
	   resendLock.lock(); // block until condition holds
	   int hops = searchRemoteNodeMiniHopsByMAC(pendingRequest.targetMacAddress);
	   
	   // searchRemoteNodeMiniHopsByMAC returns 0 both for a directly linked target and when no
	   // linked node has any routes; both stop retrying, as does 255.
	   if( pendingRequest.owner.isExpectingProxyAPIResponse >0 && pendingRequest.owner.isExpectingProxyAPIResponse<7 && hops != 255 && hops!=0){
		   pendingRequest.owner.isExpectingProxyAPIResponse--;
	     VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]", " Proxy Try again " + VelnovexApiType.get_velnoVex_API_CMD_STRING(pendingRequest.api_type) + " mac = "+ bytesToMacString(pendingRequest.targetMacAddress));
	     this.sendAPIProxyRequestByMAC(pendingRequest.targetMacAddress, pendingRequest.payload,true);
	   }else{
	     
       if(pendingRequest.owner.proxyRetryTimer != null)
       {
           pendingRequest.owner.proxyRetryTimer.cancel();
           pendingRequest.owner.proxyRetryTimer = null;
       }
	     
	     if( hops == 255 || hops==0){
	       VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]", " Remote node is not reachable, no need to try again" + " mac = "+ bytesToMacString(pendingRequest.targetMacAddress));
	     }
  
	     VelnovexLog.iLogError("[velnoVexSDK_PROXY]", "ERROR:  Proxy msg timer out " + pendingRequest.api_type );
	     pendingRequest.owner.isExpectingProxyAPIResponse = 0;
	     
       VelnovexApiCmdType apiType = pendingRequest.api_type;
       // The timed-out request is put at the head, so the log loop below lists it with the rest
       // before the whole queue is cleared.
       pendingRequest.owner.pendingRequestQueue.add(0, pendingRequest);
       
       timeOutiLumiPeripheral = pendingRequest.owner;
       
       // A pending commission is failed directly, with its timestamp recorded; any other request
       // type goes through processAPIResp with the timeout status.
       if (timeOutiLumiPeripheral._CommissionCallBack != null) {
    	   timeOutiLumiPeripheral._CommissionCallBack.run(false);
    	   timeOutiLumiPeripheral._CommissionCallBack = null;
    	   timeOutiLumiPeripheral.lastCommissionStatsTimeStamp = 
					new Date().getTime() / 1000;
    	 } else processAPIResp(timeOutiLumiPeripheral,apiType,VelnovexApiStatus.VELNOVEX_API_ERROR_PROXY_RETRY_TIMEOUT,0,null);
       
       synchronized (timeOutiLumiPeripheral.pendingRequestQueue) 
       {
      Iterator<VelnovexPendingProxyRequest> permItr = timeOutiLumiPeripheral.pendingRequestQueue.iterator();
         while (permItr.hasNext())
         {
           VelnovexPendingProxyRequest aPermRequest = permItr.next();
           VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", "Removing request for " + bytesToMacString(aPermRequest.targetMacAddress) + " and API " + VelnovexApiType.get_velnoVex_API_CMD_STRING(aPermRequest.api_type) );
         }
       }
       
       timeOutiLumiPeripheral.pendingRequestQueue.clear();
	   }
	   resendLock.unlock();
	}
	   
  /**
   * Tells the delegate when Bluetooth is off; callers drop the request when this returns false.
   */
  private boolean checkBluetoothStatusOK() {
    VelnovexBLEDevice bleDevice = VelnovexBLEDevice.sharedManager();
    boolean isBLEOK = bleDevice.isBluetoothEnabled();
    if (isBLEOK == false ) {
      if (this.delegate != null) {
        this.delegate.bluetoothNotEnabled();
      }
      return false;
    }
    return true;
  } 
  
  /**
   * Returns the known peripheral with the given MAC address, adding a new one if none is known yet.
   */
  public VelnovexPeripheral searchDeviceByMAC(byte[] macAddress) {
		if (macAddress == null) {
			return null;
		}
		for (VelnovexPeripheral device : velnoVexPeripheralArray) {
			if (Arrays.equals(device.macAddress, macAddress)) {
				return device;
			}
		}
		// Because an unknown address becomes a new blank peripheral, lookups by any non-null
		// address never return null, and each lookup of a new address grows the list.
		VelnovexPeripheral newDevice = new VelnovexPeripheral();
		newDevice.macAddress = macAddress;
		this.addSavedDevice(newDevice);
		
		return newDevice;
	}
	
	/**
	 * @param velnoVexMacAddr the i lumi mac addr
	 * @return the smallest hop count to the given mac address, or 0 if no connected node has routes
	 */
	private int getNodeMinHopsMAC(byte[] velnoVexMacAddr) {
		
		// Looks only at the routeInfoList of linked nodes. 255 means some node has routes but none
		// to this address, and 0 means no linked node has any routes. Routes of 3 and 1 hops
		// through two proxies give 1.
		int minHops=255;
		Iterator<VelnovexPeripheral> it = velnoVexPeripheralArray.iterator();
		boolean routesNotFount= true;
		
		while(it.hasNext()) {
			VelnovexPeripheral aiLumiPeri = it.next();
			
			// if macaddress is not in Connect ignore it
			if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(aiLumiPeri.macAddress)) {
				int numberOfRoutes= aiLumiPeri.routeInfoList.size(); 
				if (numberOfRoutes > 0) {
					routesNotFount= false;
					velnoVexRouteResult route = aiLumiPeri.routeInfoList.get(bytesToString(velnoVexMacAddr));
					if (route!= null) {
						if (route.hops < minHops) {
							minHops = route.hops;
						}
					}
				}
			}
		} 
		if (routesNotFount) {
			return 0;
		}
		return minHops;
	}
	
	/**
	 * Search remote node mini hops by mac.
	 *
	 * @param remoteNodeMac
	 *        the remote node mac
	 * @return hops 0 means directly connected hops 255 means not reachable
	 */
	private int searchRemoteNodeMiniHopsByMAC(byte[] remoteNodeMac) {
		VelnovexBLEDevice bleDevice = VelnovexBLEDevice.sharedManager();
		if (bleDevice.isVelnovexConnected(remoteNodeMac)) {
			return 0;
		}
		return getNodeMinHopsMAC(remoteNodeMac);
	}
	
	/**
	 * Get connected iLumis with a valid signal strength
	 * @return a CopyOnWriteArrayList that contains connected iLMs with a valid RSSI
	 */
	private CopyOnWriteArrayList<VelnovexPeripheral>  getConnectedPeriphralsWithValidRSSI() {
		CopyOnWriteArrayList<VelnovexPeripheral> output = new CopyOnWriteArrayList<VelnovexPeripheral>();
		for (VelnovexPeripheral velnovex : velnoVexPeripheralArray) {
			if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(velnovex.macAddress) && isRSSIValid(velnovex.RSSI)) {
				output.add(velnovex);
			}
	    }
	  return output;	
	}
	
	/**
	 * Ends a pending connect as a success by cancelling its timeout and running the stored
	 * callback once, then reports the node to didFindiLumi.
	 */
	private void filterDelayedUncommissonMessage(byte[] macAddress, boolean commissioned, int groupID, int nodeID) {
		VelnovexPeripheral velnovex = searchDeviceByMAC(macAddress);
		if(velnovex != null){
			if(velnovex.pendingConnectTimer != null){
				velnovex.pendingConnectTimer.cancel();
				velnovex.pendingConnectTimer = null;
			}
			if(velnovex._setConnectCallback != null){
				velnovex._setConnectCallback.run(true);
				velnovex._setConnectCallback = null;
			}
		}
		if (this.delegate != null) {
			Log.d("VelnovexSDK", "Velnovex model number:" + nodeID);
			this.delegate.didFindiLumi(macAddress, commissioned, groupID, nodeID);
		}
	}
	
	/**
	 * Sets the delegate.
	 *
	 * @param delegate
	 *        the new delegate
	 */
	public void setDelegate(VelnovexSDKDelegate delegate) {
		this.delegate = delegate;
	}
	

	/**
	 * Sets the RSSI delegate.
	 *
	 * @param rssiDelegate
	 *        the new RSSI delegate
	 */
	public void setRSSIDelegate(VelnovexRSSIDelegate rssiDelegate) {
		this.rssiDelegate = rssiDelegate;
	}
	
	private byte[] insertNetworkKey_SeqnumForNodeMac(VelnovexPeripheral targetiLumiPeripheral,
			byte[] sendDataX) {
		
		// Writes the key little-endian into bytes 0 to 3, so key 0x12345678 gives 78 56 34 12.
		sendDataX[0] = (byte) (GLOBAL_NETWORK_ID & 0xFF);
	 	sendDataX[1] = (byte) (GLOBAL_NETWORK_ID >> 8 & 0xFF);
	 	sendDataX[2] = (byte) (GLOBAL_NETWORK_ID >> 16 & 0xFF);
	 	sendDataX[3] = (byte) (GLOBAL_NETWORK_ID >> 24 & 0xFF);
		
		// Only the low byte of the counter is sent; after adding 2, a counter at 254 goes out next
		// as 0.
		sendDataX[4] = (byte)targetiLumiPeripheral.api_seq_num_even;
		
		if( (sendDataX[4] & 0x01) == 1){
			VelnovexLog.iLogError("[velnoVexSDK_API]", " api_seq_num is ODD number= %X" +targetiLumiPeripheral.api_seq_num_even);
		} 
		
		targetiLumiPeripheral.api_seq_num_even+=2;
		
		return sendDataX;
	}
	
	
	/**
	 * Adds the saved device.
	 *
	 * @param newDevice
	 *        the i lumi peripheral
	 */
	private void addSavedDevice(VelnovexPeripheral newDevice) {
		
		// An address already in the list is ignored, so each MAC maps to exactly one peripheral
		// object and its callbacks.
		for (VelnovexPeripheral device : velnoVexPeripheralArray) {
			if (Arrays.equals(device.macAddress, newDevice.macAddress)) {
				return;
			}
		}
		VelnovexLog.iLogInfo("[velnoVexSDK_API]", "addSavedDevice macAddress = " + bytesToString(newDevice.macAddress));
		velnoVexPeripheralArray.add(newDevice);
	}
	
	/**
	 * Called when service discovery times out. Every fourth failure on the same node resets its
	 * count and reports a stack error to the delegate on the mHandler thread. Every failure
	 * disconnects the node.
	 */
	private void restartBLEReminder(final VelnovexPeripheral from) {
		
		from.bluetoothStackErrorCount = from.bluetoothStackErrorCount + 1;
		
		if( from.bluetoothStackErrorCount >= 4) {
			from.bluetoothStackErrorCount=0;
			VelnovexLog.iLogError("[velnoVexSDK_BLUETOOTH]", "Android Bluetooth stack failed to discover services, need to restart Android" );
			if (this.delegate != null) {
				  mHandler.post(new Runnable() {
					  @Override
					  public void run() {
						  delegate.bluetoothStackError();
					  }
				  });
			}
		}
		
		VelnovexLog.iLogError("[velnoVexSDK_BLUETOOTH]", "Android Bluetooth stack failed to discover service from peripheral of ", bytesToString(from.macAddress));
		
		this.disconnectVelnovex(from.macAddress);
	}
	
	/**
	 * Stores the callback in _setGroupCallBack before sending, so the answer handled in
	 * processAPIResp can find it.
	 */
	public void setGroupID(final byte[] macAddress, int groupID, IsSuccessCallBack callback)  {
		VelnovexPeripheral targetVelnovex = searchDeviceByMAC(macAddress);
		if (targetVelnovex != null) {
			targetVelnovex._setGroupCallBack = callback;
		} 
		byte[] setGroupMsg = VelnovexPacking.setGroupID(groupID);
		this.sendAPIRequestByMAC(macAddress, setGroupMsg);
	}
	
	/**
	 * Group-addressed form without a callback, sent as a group packet through a connected bulb.
	 */
	public void setGroupID(int newGroupID, int destGroupID)  {
		byte[] str = VelnovexPacking.setGroupID(newGroupID);
		this.sendAPIRequestBroadCastModeThroughBulb(str, destGroupID);
	}
	
	/**
	 * The BWFb form sends through the phone's own advertiser when supported, falling back to a
	 * connected bulb.
	 */
	public void setGroupIDBWFb(int newGroupID, int destGroupID)  {
		byte[] str = VelnovexPacking.setGroupID(newGroupID);
		this.sendAPIRequestBWFbMode(str, destGroupID);
	}
	
	public void delGroupID(int delGroupID, int destGroupID){
		byte[] str = VelnovexPacking.delGroupID(delGroupID);
		this.sendAPIRequestBroadCastModeThroughBulb(str, destGroupID);
	}
	
	public void delGroupIDBWFb(int delGroupID, int destGroupID)  {
		byte[] str = VelnovexPacking.delGroupID(delGroupID);
		this.sendAPIRequestBWFbMode(str, destGroupID);
	}
	
	public void delAllGroupID(int destGroupID){
		byte[] str = VelnovexPacking.delAllGroupID();
		this.sendAPIRequestBroadCastModeThroughBulb(str, destGroupID);
	}
	
	public void delAllGroupIDBWFb(int destGroupID){
		byte[] str = VelnovexPacking.delAllGroupID();
		this.sendAPIRequestBWFbMode(str, destGroupID);
	}
	
	
	/**
	 * The request is sent only after the callback is stored; the answer lists only nonzero group
	 * IDs.
	 */
	public void getGroupID(final byte[] macAddress, GetGroupIDsCallBack callback) {
		VelnovexPeripheral targetVelnovex = searchDeviceByMAC(macAddress);
		if (targetVelnovex != null) {
			targetVelnovex._getGroupIDCallbBack = callback;
			
			byte[] getGroupMsg = VelnovexPacking.getGroupIDs();
			this.sendAPIRequestByMAC(macAddress, getGroupMsg);
		} 

	}
	
	/**
	 * Sends the commission packet with the current network key, group and node ID. A directly
	 * linked node with firmware_ver 349 or lower gets its callback run with true at once. An
	 * unlinked node gets true right after sending. Other linked nodes wait for the answer in
	 * processAPIResp.
	 */
	public void commissionWithId(final byte[] macAddress, int groupID , int nodeID, IsSuccessCallBack callback) {
		VelnovexPeripheral validiLumi = searchDeviceByMAC(macAddress);
		if(validiLumi != null){
			validiLumi._CommissionCallBack = callback;
			byte[] str = VelnovexPacking.commissionWithId(GLOBAL_NETWORK_ID, groupID, nodeID);
      this.sendAPIRequestByMAC(macAddress, str);
      if(VelnovexBLEDevice.sharedManager().isVelnovexConnected(macAddress)){
      	VelnovexLog.iLogDebug("[velnoVexSDK_API]", "velnovex commissioned; macAddress=" + macAddress+", groupID="+groupID+", nodeID="+nodeID);
      	
      	if(validiLumi.firmware_ver <= 349){
	      		validiLumi._CommissionCallBack.run(true);
      	}
      } else {
      
      	Log.d("[velnoVexSDK_API]", 
      			"during pairing Completion -->> " + callback );
      	Log.d("[velnoVexSDK_API]", 
      			"during pairing Completion -->> " + validiLumi._CommissionCallBack );
      	
      	if(validiLumi._CommissionCallBack ==null )
      		validiLumi._CommissionCallBack = callback;
      	
      	validiLumi._CommissionCallBack.run(true);
      }
		}
		
		// DUMMY MODE
		if(this.enableDummyMode){
			// In dummy mode the callback also runs with the dummy status, so a caller may be
			// called more than once.
			VelnovexLog.iLogDebug("[velnoVexSDK_API]", "DUMMY MODE ENABLED; velnovex=" + validiLumi);
			boolean status = DUMMY_MODE_STATUS();
			if(status == false) {
				VelnovexLog.iLogError("[velnoVexSDK_API]", "Unable to commission velnovex; macAddress=" + macAddress+", groupID="+groupID+", nodeID="+nodeID);
			}
			if(status == true) {
				VelnovexLog.iLogDebug("[velnoVexSDK_API]", "velnovex commissioned; macAddress=" + macAddress+", groupID="+groupID+", nodeID="+nodeID);
			}
			if (callback != null) {
				callback.run(status);
			}
		}
	}
	
	/**
	 * An address counts as reachable when it is linked, has a tree route or appears in
	 * knownMacAddrList. The callback gets true with null when every address is reachable,
	 * otherwise false with the list of unreachable ones.
	 */
	public void isMACAddrListReachable(ArrayList<byte[]> macAddrs, MacAddressListReachableCallback _callback) {
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		
		for (byte[] macAddr : macAddrs) {
			boolean isReachable = VelnovexBLEDevice.sharedManager().isVelnovexConnected(macAddr);
			
			if (!isReachable) {
				velnoVexRouteResult result = getTreeRouteByAddr(macAddr);
				if (result == null) {
					Log.d("REMOT", " macAddr = " + bytesToMacString(macAddr));
					if (!knownMacAddrList.contains(bytesToMacString(macAddr))) {
						list.add(macAddr);
					}
				}
			}
		}
		
		if (list.size() == 0) {
			_callback.completion(true, null);
		} else {
			_callback.completion(false, list);
		}
	}

	public static class StripRGBColor {
		public int Red;
		public int Green;
		public int Blue;

		public StripRGBColor(int r, int g, int b) {
			this.Red = r;
			this.Green = g;
			this.Blue = b;
		}

		/**
		 * Accepts hex with or without a leading #, so FF8000 gives 255, 128, 0; null or empty text
		 * leaves every channel at 0.
		 */
		public StripRGBColor(String hexColor) {
			if (hexColor != null && !TextUtils.isEmpty(hexColor)) {
				if (!hexColor.startsWith("#")) {
					hexColor = "#" + hexColor;
				}
				int xColor = Color.parseColor(hexColor);
				Red = Color.red(xColor);
				Green = Color.green(xColor);
				Blue = Color.blue(xColor);
			} 
		}

		public String getColorString() {
			// The mask drops alpha, so Red 255, Green 128, Blue 0 gives FF8000.
			int xColor = Color.argb(1, Red, Green, Blue);
			return String.format("%06X", (0xFFFFFF & xColor));
		}
	}

	/**
	 * Builds a one-line status: Connect for a directly linked node, Mesh when its tree route goes
	 * through a linked isNordicPlatform node with tree mesh on, otherwise Remote with the minimum
	 * hop count. Negative version numbers print as 0.
	 */
	@SuppressLint("DefaultLocale")
	public String getDebugLabel(byte[] mac_address) {

		VelnovexPeripheral velnovexPeripheral = searchDeviceByMAC(mac_address);
		VelnovexPeripheral closestAdvertiser = null;

		if (velnovexPeripheral == null) {
			return "";
		}

		// Directly connected node: report the connection information
		if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(mac_address)) {
			return String.format("Connect RSSI:%d HOPS:%d BL:0x%02X ST:0x%02X",
					velnovexPeripheral.RSSI,
					searchRemoteNodeMiniHopsByMAC(mac_address),
					(velnovexPeripheral.bootloader_ver < 0 ?

					0 : velnovexPeripheral.bootloader_ver),
					(velnovexPeripheral.ble_stack_ver < 0 ? 0
							: velnovexPeripheral.ble_stack_ver));
		}

		// Mesh route info is only used when the closest advertiser is a
		// connected, tree-mesh enabled Nordic node
		velnoVexRouteResult routeInfo = treeMeshRouteInfo.get(
				bytesToMacString(mac_address));
		if (routeInfo != null) {
			closestAdvertiser = searchDeviceByMAC(routeInfo.macAddress);
		}

		if (closestAdvertiser != null
				&& VelnovexBLEDevice.sharedManager().isVelnovexConnected(
						routeInfo.macAddress)
				&& isNordicPlatform(closestAdvertiser.modelNumber)
				&& closestAdvertiser.treeMeshEnabled) {
			return String.format("Mesh RSSI:%d HOPS:%d BL:0x%02X ST:0x%02X",
					velnovexPeripheral.RSSI, routeInfo.hops,

					(velnovexPeripheral.bootloader_ver < 0 ? 0

					: velnovexPeripheral.bootloader_ver),

					(velnovexPeripheral.ble_stack_ver < 0 ? 0

					: velnovexPeripheral.ble_stack_ver));

		} else {
			return String.format("Remote RSSI:%d HOPS:%d",
					velnovexPeripheral.RSSI,
					searchRemoteNodeMiniHopsByMAC(mac_address));
		}
	}

	/**
	 * -1 only for a null address, since any other address is found or added.
	 */
	public int getModelNumber(byte[] t_mac_addr) {
		VelnovexPeripheral i = searchDeviceByMAC(t_mac_addr);
		if (i != null)
			return i.modelNumber;

		return -1;
	}

	public VelnovexPeripheral getperipheral(byte[] byteArray) {
		return searchDeviceByMAC(byteArray);
	}

	/**
	 * Clears the other two gateway callbacks so the LINUX_HOST_MSG answer cannot complete an older
	 * request.
	 */
	public void setGatewaySsid(byte[] macAddress, String ssid, String password,
			IsSuccessCallBack callBack) {

		Log.d("GatewayWifiConnection",
				"-->>  Calling setGatewaySsid VelnovexSDK for ->"
						+ Arrays.toString(macAddress));

		VelnovexPeripheral i = searchDeviceByMAC(macAddress);

		if (i != null) {

			i._internetCheckLinuxHostCallBack = null;
			i._configCommandLinuxHostCallBack = null;

			i._setSsidCallBack = callBack;
		}

		sendAPIRequestByMAC(macAddress,
				VelnovexPacking.setGatewaySsid(ssid, password));

	}

	public void setGatewayConfig(byte[] macAddress, String ssid,
			String password, String ipaddress, String subnetmask,
			String gateway, String dns, IsSuccessCallBack callBack) {

		Log.d("GatewayWifiConnection",
				"-->>  Calling setGatewayConfig VelnovexSDK for ->"
						+ Arrays.toString(macAddress));

		// Sums the string lengths plus two bytes. Anything over 155 is refused by running the
		// callback with false instead of sending; six 20-character strings give 122 and are sent.
		int totalLength = ssid.length() + password.length()
				+ ipaddress.length() + subnetmask.length() + gateway.length()
				+ dns.length() + 1 + 1;

		VelnovexPeripheral i = searchDeviceByMAC(macAddress);

		if (i != null) {

			i._setSsidCallBack = null;
			i._internetCheckLinuxHostCallBack = null;
			i._configCommandLinuxHostCallBack = callBack;
		}

		if (totalLength <= 155) {
			sendAPIRequestByMAC(macAddress, VelnovexPacking.setGatewayConfig(
					ssid, password, ipaddress, subnetmask, gateway, dns));

		} else {
			callBack.run(false);
		}

	}

	/**
	 * Same callback reset as setGatewaySsid, keeping only the internet-check callback.
	 */
	public void checkInternet(byte[] macAddress, IsSuccessCallBack callBack) {

		Log.d("GatewayWifiConnection",
				"-->>  Calling setGatewaySsid VelnovexSDK for ->"
						+ Arrays.toString(macAddress));

		VelnovexPeripheral i = searchDeviceByMAC(macAddress);

		if (i != null) {
			i._setSsidCallBack = null;
			i._configCommandLinuxHostCallBack = null;
			i._internetCheckLinuxHostCallBack = callBack;
		}

		sendAPIRequestByMAC(macAddress, VelnovexPacking.checkInternetOnGateway());

	}

	public void sendIpAddress(byte[] macAddress, String ipaddress,
			String subnetmask, String gateway, String dns) {

		Log.d("GatewayWifiConnection",
				"-->>  Calling checkInternet VelnovexSDK for ->"
						+ Arrays.toString(macAddress));

		sendAPIRequestByMAC(macAddress,
				VelnovexPacking.setIpOnGateway(ipaddress, subnetmask, gateway, dns));

	}

	public void setCandleModeWithColor(byte[] macAddress, VelnovexColor col) {
		sendAPIRequestByMAC(macAddress,
				VelnovexPacking.setCandleModeWithColor(col));

	}

	public void blinkWithColor(byte[] macAddress, VelnovexColor col,
			float interval, int duration) {
		sendAPIRequestByMAC(macAddress,
				VelnovexPacking.blinkWithColor(col, interval, duration));
	}

	public void setSmoothColor(byte[] macAddress, VelnovexColor col, float speed,
			int duration) {
		sendAPIRequestByMAC(macAddress,
				VelnovexPacking.setSmoothColor(col, speed, duration));

	}

	public void setColorWithResp(byte[] macAddress, VelnovexColor c,
			IsSuccessCallBack callback) {

		VelnovexPeripheral i = searchDeviceByMAC(macAddress);
		if (i != null) {
			i._setColorWithRespCallBack = callback;
		}

		sendAPIRequestByMAC(macAddress, VelnovexPacking.setColorWithResp(c));

	}

	public void startColorPattern(byte[] macAddress, int pattern) {
		sendAPIRequestByMAC(macAddress, VelnovexPacking.startColorPattern(pattern));
	}

	
	/**
	 * opcode is the destination group ID for the group packet.
	 */
	public void setStripDefaultEffectWithLength(int opcode,
			int number_of_segments, int pattern_length, double duration,
			int brightness, int number_of_repetitions,
			List<StripRGBColor> colors) {

		byte[] value = VelnovexStripPacking.stripDefaultEffectWithLength(
				number_of_segments, pattern_length, duration, brightness,
				number_of_repetitions, colors);

		sendAPIRequestBroadCastModeThroughBulb(value, opcode);
	}
	
	public void setNewStripDefaultEffect(int opcode,
			int number_of_segments, int pattern_id, double duration,
			int brightness, int number_of_repetitions,
			List<Integer> colors,boolean isMultiColor) {

		byte[] value = VelnovexStripPacking.newStripDefaultEffect(
				number_of_segments, pattern_id, duration, brightness,
				number_of_repetitions, colors,isMultiColor);

		sendAPIRequestBroadCastModeThroughBulb(value, opcode);
	}

	public void checkEffectPreview(int opcode, int number_of_segments,
			double duration, int pattern_id, int number_of_repetitions,
			int brightness, List<StripRGBColor> colors) {

		byte[] value = VelnovexPacking.checkEffectPreview(number_of_segments,
				duration, pattern_id, number_of_repetitions, brightness, colors);

		sendAPIRequestBroadCastModeThroughBulb(value, opcode);
	}

	public void checkEffectPreviewForStripEffect(int opcode,
			int number_of_segments, double duration, int pattern_id,
			int number_of_repetitions, int brightness, List<Integer> patternId) {

		byte[] value = VelnovexPacking.checkEffectPreviewForStripEffect(
				number_of_segments, duration, pattern_id, number_of_repetitions,
				brightness, patternId);

		sendAPIRequestBroadCastModeThroughBulb(value, opcode);
	}

	public void checkColorPreview(int opcode, VelnovexColor color, int repeate_time) {
		byte[] value = VelnovexPacking.checkColorPreview(color, repeate_time);
		sendAPIRequestBroadCastModeThroughBulb(value, opcode);
	}

	public void addCustomColorForEffect(int opcode, int pattern_id,
			List<StripRGBColor> colors) {

		byte[] value = VelnovexPacking.addCustomColorForEffect(pattern_id, colors);
		sendAPIRequestBroadCastModeThroughBulb(value, opcode);

	}

	public void setBroadcastDateTimeSameAsiOSForAllDevices(
			boolean isDST_Enabled, List<Integer> l) {

		for (int j = 0; j < l.size(); j++) {

			// A fresh packet is built for each group, because sending stamps the array in place
			// with a new sequence number.
			int Id_to_send = l.get(j);

			byte[] value = VelnovexPacking.setDateTimeSameAsiOS(isDST_Enabled);
			sendAPIRequestBroadCastModeThroughBulb(value, Id_to_send);
		}

	}

	public void setDateTimeSameAsAndroid(boolean isDST_Enabled,
			byte[] macAddress, IsSuccessCallBack callback) {

		VelnovexPeripheral i = searchDeviceByMAC(macAddress);
		if (i != null) {
			i._setDateTimeCallBack = callback;
		}

		sendAPIRequestByMAC(macAddress,
				VelnovexPacking.setDateTimeSameAsiOS(isDST_Enabled));
	}

	public void getDateTime(boolean isDST_Enabled, byte[] macAddress,
			GetTimeCallBack callback) {

		VelnovexPeripheral i = searchDeviceByMAC(macAddress);
		if (i != null) {
			i._getDateTimeCallBack = callback;
		}

		// Stored SDK-wide and read only when the answer arrives; see isDstSupported.
		isDstSupported = isDST_Enabled;
		sendAPIRequestByMAC(macAddress, VelnovexPacking.getDateTime());
	}

	public void getHardwareType(byte[] byteArray, GetNumberCallBack callback) {
		VelnovexPeripheral i = searchDeviceByMAC(byteArray);
		if (i != null) {
			i._getHardwareTypeHandler = callback;
		}

		sendAPIRequestByMAC(byteArray, VelnovexPacking.getHardwareType());

	}

	public void getDeviceInfo(byte[] byteArray, GetDevInfoCallBack callback) {
		VelnovexPeripheral i = searchDeviceByMAC(byteArray);
		if (i != null) {
			i._getDeviceInfoHandler = callback;
		}

		sendAPIRequestByMAC(byteArray, VelnovexPacking.getDeviceInfo());
		
		// In dummy mode, after sending, the callback also gets an empty device_info_t right away.
		if (enableDummyMode) {
			VelnovexLog.iLogDebug("[velnoVexSDK_API]",
					"DUMMY MODE ENABLED; velnovex=" + i);

			boolean deviceInfoResult = DUMMY_MODE_STATUS();

			if (!deviceInfoResult) {
				VelnovexLog.iLogError("[velnoVexSDK_API]",
						"Unable to get device info; macAddress=" + byteArray);
			}

			if (deviceInfoResult) {
				VelnovexLog.iLogDebug("[velnoVexSDK_API]",
						"Device info retreived for velnovex; macAddress="
								+ byteArray);

			}

			device_info_t devInfo = new device_info_t();

			if (callback != null) {
				callback.Run(deviceInfoResult, devInfo);
			}
		}
	}

	
	public void getAlarmData(byte[] macAddress, short alarm_id,
			GetBytesCallBack bytesCallBack) {
		VelnovexPeripheral i = searchDeviceByMAC(macAddress);
		if (i != null) {
			i._getAlarmDataCallBack = bytesCallBack;
		}

		byte[] value = VelnovexPacking.getAlarmData(alarm_id);
		sendAPIRequestByMAC(macAddress, value);

	}

	public void deleteAllAlarm(int groupID) {
		byte[] value = VelnovexPacking.deleteAllAlarm();
		sendAPIRequestBroadCastModeThroughBulb(value, groupID);
	}

	public void setSchedule(byte[] value, int groupID) {
		sendAPIRequestBroadCastModeThroughBulb(value, groupID);

	}

	public void setCalenderSchedule(byte[] value, int groupId) {

		sendAPIRequestBroadCastModeThroughBulb(value, groupId);

	}

	public void checkRtc(int opcode) {
		byte[] value = VelnovexPacking.checkRtc();
		sendAPIRequestBroadCastModeThroughBulb(value, opcode);
	}

	public void checkSchedule(int schedule, int duration, int opcode) {
		byte[] value = VelnovexPacking.checkSchedule(schedule, duration);
		sendAPIRequestBroadCastModeThroughBulb(value, opcode);

	}

	/**
	 * Uses the ASTRO answer slot shared with the metadata query; processAPIResp gives the lat/lng
	 * callback priority while it is set.
	 */
	public void sendSetAstroLatLng(double lat, double longi, boolean isDstOn,
			int sunriseOffset,int sunsetOffset, byte[] byteArray, IsSuccessCallBack callback) {

		VelnovexPeripheral i = searchDeviceByMAC(byteArray);
		if (i != null) {
			i._astroLatLngCallBack = callback;
		}

		byte[] value=VelnovexPacking.setAstroLatLng(lat, longi, isDstOn,sunriseOffset,sunsetOffset);
		sendAPIRequestByMAC(byteArray,value);
	}

	public void enableDisableSchedules(int index, boolean enable, int opcode) {

		byte[] value = VelnovexPacking.enableDisableSchedule(index, enable);
		sendAPIRequestBroadCastModeThroughBulb(value, opcode);

	}
	
	public void enableDisableSchedulesBwfb(int index, boolean enable, int opcode) {

		byte[] value = VelnovexPacking.enableDisableSchedule(index, enable);
		sendAPIRequestBWFbMode(value, opcode);

	}

	public void enableDisableStreetLightDevice(boolean enable, int opcode) {
		byte[] value = VelnovexPacking.enableDisableStreetLightDevice(enable);
		sendAPIRequestBroadCastModeThroughBulb(value, opcode);
	}
	
	public void enableDisableStreetLightDeviceBwfb(boolean enable, int opcode) {
		byte[] value = VelnovexPacking.enableDisableStreetLightDevice(enable);
		sendAPIRequestBWFbMode(value, opcode);
	}


	public void setStreetLightSensorThreshold(int threshold, int opcode) {
		byte[] value = VelnovexPacking.setStreetLightSensorThreshold(threshold);
		sendAPIRequestBroadCastModeThroughBulb(value, opcode);
	}

	public void setStreetLightSensorThresholdBwfb(int threshold, int opcode) {
		byte[] value = VelnovexPacking.setStreetLightSensorThreshold(threshold);
		sendAPIRequestBWFbMode(value, opcode);
	}

	public void sendDayLightWalaSensorDetails(int sensorEnable,
			int lumenOnThresh, int lumenOffThresh, int onDelay, int offDelay,
			int holdTime, int opcode) {

		byte[] value = VelnovexPacking.setWalaSensorConfig(sensorEnable,
				lumenOnThresh, lumenOffThresh, onDelay, offDelay, holdTime);
		sendAPIRequestBroadCastModeThroughBulb(value, opcode);

	}

	public void setBrightness(int brightness, int opcode) {

		byte[] value = VelnovexPacking.setBrightness(brightness);
		sendAPIRequestBroadCastModeThroughBulb(value, opcode);
	}

	public void setDefaultColorBWFb(VelnovexColor color, int opcode) {
		byte[] value = VelnovexPacking.setDefaultColor(color);
		sendAPIRequestBWFbMode(value, opcode);
	}

	public void sendGatewayPairInfo(byte[] macAddress, boolean forceMode,
			boolean autoMode) {
		int mode = 0;
		// forceMode wins over autoMode: mode 0 forced, 1 auto, 2 neither.
		if (forceMode) {
			mode = 0;

		} else if (autoMode) {
			mode = 1;
		} else {
			mode = 2;

		}

		Log.i("setGatewayPairingInfo", "in sdk method" + mode);

		sendAPIRequestByMAC(macAddress, VelnovexPacking.setGatewayPairingInfo(mode));

	}

	public void turnOnGroup(final int group_id) {
		sendAPIRequestBroadCastModeThroughBulb(VelnovexPacking.turnOn(), group_id);
	}

	public void turnOn(final int group_id) {
		sendAPIRequestBroadCastModeThroughBulb(VelnovexPacking.turnOn(), group_id);
	}

	/**
	 * Builds the group packet that a bulb would relay, but returns it instead of sending. The
	 * group key and odd sequence go in first, then the advertisement is wrapped and stamped with
	 * the first picked node's key and sequence. An empty array comes back for input of 4 bytes or
	 * less or an empty peripheral list.
	 */
	public byte[] getGroupBroadcastDataForSocket(byte[] bytes, int groupID) {
		insertNetworkKey_SeqnumForGroup(bytes);
		if (bytes.length <= 4)
			return new byte[] {};

		byte[] temp_byte_arr = new byte[bytes.length - 4];
		System.arraycopy(bytes, 4, temp_byte_arr, 0, temp_byte_arr.length);

		byte[] proxy_mac = null;

		// Picks nodes without checking their links, so the stamp uses whichever known node comes
		// next in the rotation.
		ArrayList<byte[]> proxyMacList = getProxyMacAddressForSocket();

		if (proxyMacList.size() == 0) {

			VelnovexLog.iLogError("[velnoVexSDK_PROXY]",
					" could not find proxy node (2)");

			return new byte[] {};
		}

		proxy_mac = proxyMacList.get(0);
		temp_byte_arr = buildGroupAdvPacket(bytes, groupID);

		byte[] rawAdvPack = VelnovexPacking.injectAdvertisementPacket(temp_byte_arr);

		VelnovexPeripheral p = searchDeviceByMAC(proxy_mac);
		
		insertNetworkKey_SeqnumForNodeMac(p, rawAdvPack);

		return rawAdvPack;
	}

	/**
	 * Stamps the packet in place for the target node and returns the same array.
	 */
	public byte[] getByteDataForAPIRequestByMAC(byte[] bytes,
			byte[] forTargetMACAdress) {

		VelnovexPeripheral p = searchDeviceByMAC(forTargetMACAdress);
		insertNetworkKey_SeqnumForNodeMac(p, bytes);

		return bytes;
	}

	public void turnOffGroupWithDelay(final int group_id,
			int delay_quantity_in_ms, int ramp_time_in_ms) {
		byte[] value_data = VelnovexPacking.turnOff(delay_quantity_in_ms,
				ramp_time_in_ms);
		sendAPIRequestBroadCastModeThroughBulb(value_data, group_id);

	}

	public void setCandleModeWithColor(VelnovexColor col, int group_id) {
		byte[] value = VelnovexPacking.setCandleModeWithColor(col);
		sendAPIRequestBroadCastModeThroughBulb(value, group_id);
	}

	public void startColorPattern(int pattern, int group_id) {
		byte[] value = VelnovexPacking.startColorPattern(pattern);
		sendAPIRequestBroadCastModeThroughBulb(value, group_id);
	}

	public void startColorPatternBWFb(int pattern, int group_id) {
		byte[] value = VelnovexPacking.startColorPattern(pattern);
		sendAPIRequestBWFbMode(value, group_id);
	}

	public void setDefaultColor(VelnovexColor color, int opcode) {
		byte[] value = VelnovexPacking.setDefaultColor(color);
		sendAPIRequestBroadCastModeThroughBulb(value, opcode);
	}

	public void blinkWithColor(VelnovexColor color, float interval, int duration,
			int opcode) {
		byte[] value = VelnovexPacking.blinkWithColor(color, interval, duration);
		sendAPIRequestBroadCastModeThroughBulb(value, opcode);
	}

	public void setSmoothColor(VelnovexColor col, float speed, int opcode,
			int duration) {
		byte[] value = VelnovexPacking.setSmoothColor(col, speed, duration);
		sendAPIRequestBroadCastModeThroughBulb(value, opcode);
	}

	public void manufacturerReset(final byte[] macAddress,
			final IsSuccessCallBack callBack) {
		// The reset callback is stored on the node before sending.
		VelnovexPeripheral i = searchDeviceByMAC(macAddress);

		if (i != null) {
			i._resetCallBack = callBack;
		} else {
			if (enableDummyMode) {

				VelnovexLog.iLogDebug("[velnoVexSDK_API]",
						"DUMMY MODE ENABLED; velnovex=" + i);

				boolean isReset = DUMMY_MODE_STATUS();

				if (!isReset) {
					VelnovexLog.iLogError("[velnoVexSDK_API]",
							"Unable to reset velnovex; macAddress=" + macAddress);
				}

				if (isReset) {
					VelnovexLog.iLogDebug("[velnoVexSDK_API]",
							"velnovex reset; macAddress=" + macAddress);

				}

				if (callBack != null)
					callBack.run(isReset);

				return;
			} else {
				if (callBack != null)
					callBack.run(false);
			}
		}

		byte[] resetCommand = VelnovexPacking.manufacturerReset();

		sendAPIRequestByMAC(macAddress, resetCommand);
	}

	public void manufacturerReset(int groupID) {

		byte[] reset_command = VelnovexPacking.manufacturerReset();
		sendAPIRequestBroadCastModeThroughBulb(reset_command, groupID);
	}

	public void manufacturerResetBwfb(int groupID) {
		byte[] reset_command = VelnovexPacking.manufacturerReset();
		sendAPIRequestBWFbMode(reset_command, groupID);
	}

	/**
	 * Packs one equal-length command per group into a single advertisement and injects it through
	 * the first picked proxy. Each entry takes 2 bytes of XORed group ID plus the command, capped
	 * at 24 bytes: three groups with 6-byte commands take (6 + 2) * 3 = 24 and fit, four would
	 * not.
	 */
	public boolean setMultiPackedGroupCmd(ArrayList<Integer> group_list,
			ArrayList<byte[]> list_of_commands_for_each_group) {

		byte[] temp_byte_buf;
		int group_list_size;
		int group_id;
		int command_size;

		// A non-empty group list must match the command list one to one; an empty command list is
		// refused.
		if ((group_list.size() > 0)
				&& (group_list.size() != list_of_commands_for_each_group
						.size())) {
			return false;
		}

		if (list_of_commands_for_each_group.size() == 0) {
			return false;
		}

		if ((list_of_commands_for_each_group.get(0).length + 2)
				* group_list.size() > 24) {
			return false;
		}

		command_size = list_of_commands_for_each_group.get(0).length;

		for (byte[] cmd : list_of_commands_for_each_group) {
			if (cmd.length != command_size) {
				return false;
			}
		}

		group_list_size = group_list.size();

		// Each entry: 2-byte group id (low byte first) followed by the command
		temp_byte_buf = new byte[group_list_size * (2 + command_size)];

		int ptr = 0;

		for (int count_velnovex_grp = 0; count_velnovex_grp < group_list_size; count_velnovex_grp++) {

			// The group ID is XORed with the key's upper 16 bits and stored low byte first.
			group_id = get_xor_group_id(group_list.get(count_velnovex_grp));

			temp_byte_buf[ptr++] = (byte) ((group_id) & 0x00ff);

			temp_byte_buf[ptr++] = (byte) ((group_id >> 8) & 0x00ff);

			System.arraycopy(
					list_of_commands_for_each_group.get(count_velnovex_grp), 0,
					temp_byte_buf, ptr, command_size);

			ptr += command_size;

		}

		byte[] channel_rx_buffer = new byte[temp_byte_buf.length];
		System.arraycopy(temp_byte_buf, 0, channel_rx_buffer, 0,
				temp_byte_buf.length);

		channel_rx_buffer = VelnovexPacking.buildAdvGroupPackMulti(
				channel_rx_buffer, command_size,
				adv_group_pack_multi_seq_num_even);

		// Advanced by 2 after each packet so the counter stays even.
		adv_group_pack_multi_seq_num_even++;
		adv_group_pack_multi_seq_num_even++;

		channel_rx_buffer = VelnovexPacking.buildBLEAdvManufacturerOption(channel_rx_buffer);

		ArrayList<byte[]> mac_d = getProxyMacAddress();

		if (mac_d.size() == 0) {
			if (enableDummyMode) {
				return true;
			}

			VelnovexLog.iLogError("[velnoVexSDK_PROXY]",
					" could not find proxy node (4)");

			if (!checkBluetoothStatusOK()) {
			}

			return false;
		}

		injectAdvertisementPacket(mac_d.get(0), channel_rx_buffer);

		return true;
	}

    private ArrayList<byte[]>getProxyMacAddress()
    {
        ArrayList<byte[]> connectedMacArray = new ArrayList<byte[]>();
        VelnovexPeripheral device = new VelnovexPeripheral();
        int counter = 0;

        // Each call checks every list position at most once and returns at most two connected
        // bulbs. velnovex_index persists between calls, so repeated calls rotate through the list
        // instead of always picking the first entries. An empty list skips the loop, so the modulo
        // below never divides by zero.
        for(int i = 0; i < velnoVexPeripheralArray.size(); i++)
        {
            // velnovex_index can be left past the end if the list shrank since the last call. That
            // slot is skipped, and the modulo below brings the index back in range.
            if(velnovex_index < velnoVexPeripheralArray.size())
            {
                device = velnoVexPeripheralArray.get(velnovex_index);
                if(VelnovexBLEDevice.sharedManager().isVelnovexConnected(device.macAddress))
                {
                    connectedMacArray.add(device.macAddress);
                    VelnovexLog.iLogDebug(new StringBuilder().append("[").append("velnoVexSDK_PROXY").append("]").toString(), new StringBuilder().append("INFO : find proxy node at INDEX " + velnovex_index+" proxyMac = "+ bytesToMacString(device.macAddress)).toString());
                    counter++;

                    if(counter >= 2)break;
                }
            }
            velnovex_index = (velnovex_index+1) % velnoVexPeripheralArray.size();
        }
        return connectedMacArray;
    }

    /**
     * Same rotation as getProxyMacAddress but without the link check, so any known node may be
     * picked. It shares velnovex_index, so calls to either method move the other's start position.
     */
    private ArrayList<byte[]>getProxyMacAddressForSocket()
    {
        ArrayList<byte[]> connectedMacArray = new ArrayList<byte[]>();
        VelnovexPeripheral device = new VelnovexPeripheral();
        int counter = 0;

        for(int i = 0; i < velnoVexPeripheralArray.size(); i++)
        {
            if(velnovex_index < velnoVexPeripheralArray.size())
            {
                device = velnoVexPeripheralArray.get(velnovex_index);
                connectedMacArray.add(device.macAddress);
                VelnovexLog.iLogDebug(new StringBuilder().append("[").append("velnoVexSDK_PROXY").append("]").toString(), new StringBuilder().append("INFO : find proxy node at INDEX " + velnovex_index+" proxyMac = "+ bytesToMacString(device.macAddress)).toString());
                counter++;

                if(counter >= 2)break;
            }
            velnovex_index = (velnovex_index+1) % velnoVexPeripheralArray.size();
        }
        return connectedMacArray;
    }

    /**
     * Reads the leading bytes of a firmware image as a 4-byte size, a 2-byte version and a 2-byte
     * model number, in the declared field order.
     */
    public static class img_hdr_short_t extends VelnovexDef.velnoVex_base {
        public Struct.Unsigned32 image_byte_size = new Struct.Unsigned32();
        public Struct.Unsigned16 ver = new Struct.Unsigned16();
        public Struct.Unsigned16 model_num = new Struct.Unsigned16();
        public img_hdr_short_t()
        {
            super();
        }
        public img_hdr_short_t(byte[] bytes)
        {
            super(bytes);
        }
    }

    /**
     * Copies size, version and model from the image header into an FTOA image-info packet and
     * sends it; the answer is handled under VELNOVEX_API_CMD_FTOA_PUSH_IMG_INFO in processAPIResp.
     * The key and sequence are written here and again by sendAPIRequestByMAC, so the node's
     * counter advances by 4.
     */
    public void sendFimwareHeaderByMAC(byte [] macAddr,byte[] fwData, GetNumbersCallBack FTOACallBack)
    {
        byte[] data = null;

        VelnovexPacking.gatt_velnovex_ftoa_img_info_t pkt= new VelnovexPacking.gatt_velnovex_ftoa_img_info_t();
        pkt.network_key.set(GLOBAL_NETWORK_ID);
        pkt.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_FTOA_PUSH_IMG_INFO);
        img_hdr_short_t nimgHeader = new img_hdr_short_t(fwData);
        pkt.img_info.image_byte_size.set(nimgHeader.image_byte_size.get());
        pkt.img_info.ver.set(nimgHeader.ver.get());
        pkt.img_info.model_num.set(nimgHeader.model_num.get());

        data = VelnovexPacking.extracByteArrayFromByteBuffer(pkt.getByteBuffer());

        VelnovexPeripheral device= searchDeviceByMAC(macAddr);//search the velnovex device through macaddr
        if(device != null) {
            insertNetworkKey_SeqnumForNodeMac(device, data);//insert Network key and SeqeunceNumber
            device._sendFTOAHeaderCallBack  = FTOACallBack;
            // In dummy mode the callback runs with success and block 0 before the packet is even
            // sent.
            if(enableDummyMode) FTOACallBack.Run(true, 0,0);
            sendAPIRequestByMAC(macAddr, data);
        }
    }

    private byte[] buildGroupAdvPacketWithoutManufacturerOption(byte[] data, int dstNodeGroupID)
    {
        byte[] msgptr ;

        // Builds a group advertisement for the phone's own advertiser. The network key is
        // stripped, the header is filled and the two leading id bytes are dropped at the end.
        byte[] newdata = VelnovexPacking.removeAPINetworkKey(data);

        VelnovexDef.velnoVex_adv_api_id_t pktHeader = new VelnovexDef.velnoVex_adv_api_id_t();
        pktHeader.velnovex_id.set(64206);
        pktHeader.msg_type.set((short) VelnovexDef.velnoVex_adv_pkt_type.VELNOVEX_AD_MSG_PROXY_API_GROUP_ID.getValue());
        // The ttl_seq_num byte is 0x40 plus the low 4 bits of the odd group counter: a counter of
        // 0x37 gives 0x47.
        pktHeader.ttl_seq_num.set((short)(0x40 + (group_api_seq_num_odd & 0x0F)));
        group_api_seq_num_odd += 2;
        pktHeader.group_node_id.set(get_xor_group_id(dstNodeGroupID));
        pktHeader.payload_size.set((short) newdata.length);

        for (int i = 0; i < newdata.length; i++) {
            pktHeader.payload[i].set((short) newdata[i]);
        }

        byte[] adData = null;
        int packageSize = pktHeader.getNonPayLoadSize() + newdata.length;

        adData = new byte[packageSize];
        byte[] pktHeaderByte = VelnovexPacking.extracByteArrayFromByteBuffer(pktHeader.getByteBuffer());
        System.arraycopy(pktHeaderByte, 0, adData, 0, packageSize);

        msgptr = adData;
        Log.d(" msgptr = ", bytesToMacString(msgptr));
        // drop the two leading id bytes
        byte[] msgptr_nomfc = new byte[msgptr.length-2];
        System.arraycopy(msgptr,2,msgptr_nomfc,0,msgptr.length-2);
        return msgptr_nomfc;

    }

    private byte[] buildGroupAdvPacket(byte[] data, int dst_group_id)
    {
        byte[] advPkt ;
        byte[] newdata = VelnovexPacking.removeAPINetworkKey(data);
        // Payloads over 22 bytes, after the key is removed, are copied through a DynamicPayload
        // sized to the data; shorter ones use the header's own payload array. Both forms get the
        // same header fields and buildBLEAdvManufacturerOption.
        if(newdata.length > 22){
            VelnovexDef.velnoVex_adv_api_id_t pktHeader = new VelnovexDef.velnoVex_adv_api_id_t();
            pktHeader.velnovex_id.set(64206);
            pktHeader.msg_type.set((short) VelnovexDef.velnoVex_adv_pkt_type.VELNOVEX_AD_MSG_PROXY_API_GROUP_ID.getValue());
            pktHeader.ttl_seq_num.set((short)(0x40 + (group_api_seq_num_odd & 0x0F)));
            group_api_seq_num_odd += 2;
            pktHeader.group_node_id.set(get_xor_group_id(dst_group_id));
            pktHeader.payload_size.set((short) newdata.length);

            VelnovexDef.DynamicPayload dPayload = new VelnovexDef.DynamicPayload(newdata.length);
            for (int i = 0; i < newdata.length; i++) {
                dPayload.payload[i].set((short) newdata[i]);
            }

            // copy the header
            advPkt = new byte[pktHeader.getNonPayLoadSize() + newdata.length];
            byte[] pktHeaderByte = VelnovexPacking.extracByteArrayFromByteBuffer(pktHeader.getByteBuffer());
            System.arraycopy(pktHeaderByte, 0, advPkt, 0, pktHeader.getNonPayLoadSize());

            // copy data to be transferred
            byte[] payloadData = VelnovexPacking.extracByteArrayFromByteBuffer(dPayload.getByteBuffer());
            System.arraycopy(payloadData, 0, advPkt, pktHeader.getNonPayLoadSize(), newdata.length);
            advPkt = VelnovexPacking.buildBLEAdvManufacturerOption(advPkt);

        }
        else //for adv
        {
            VelnovexDef.velnoVex_adv_api_id_t pktHeader = new VelnovexDef.velnoVex_adv_api_id_t();
            pktHeader.velnovex_id.set(64206);
            pktHeader.msg_type.set((short) VelnovexDef.velnoVex_adv_pkt_type.VELNOVEX_AD_MSG_PROXY_API_GROUP_ID.getValue());
            pktHeader.ttl_seq_num.set((short)(0x40 + (group_api_seq_num_odd & 0x0F)));
            group_api_seq_num_odd += 2;
            pktHeader.group_node_id.set(get_xor_group_id(dst_group_id));
            pktHeader.payload_size.set((short) newdata.length);

            for (int i = 0; i < newdata.length; i++) {
                pktHeader.payload[i].set((short) newdata[i]);
            }

            int packageSize = pktHeader.getNonPayLoadSize() + newdata.length;

            advPkt = new byte[packageSize];
            byte[] pktHeaderByte = VelnovexPacking.extracByteArrayFromByteBuffer(pktHeader.getByteBuffer());
            System.arraycopy(pktHeaderByte, 0, advPkt, 0, packageSize);

            advPkt = VelnovexPacking.buildBLEAdvManufacturerOption(advPkt);
        }


        return advPkt;
    }

    private int get_xor_group_id(int group_id)
    {
        // XORs the low 16 bits of the group with the upper 16 bits of the network key: key
        // 0x12340000 and group 0x0001 give 0x1235.
        return (group_id & 0x0000FFFF) ^ ((GLOBAL_NETWORK_ID >> 16) & 0x0000FFFF);
    }

    private void injectAdvertisementPacket(byte[] proxyAddr, byte[] data)
    {
        // Wraps the advertisement with VelnovexPacking.injectAdvertisementPacket and sends it to
        // the chosen node as an ordinary API request, stamped with that node's key and sequence.
        byte []packedData = VelnovexPacking.injectAdvertisementPacket(data);
        sendAPIRequestByMAC(proxyAddr, packedData);
    }
    public void sendAPIRequestBroadCastModeThroughBulb(byte [] data, int dstGroupNodeID)
    {

        // Stamps the group key and next odd sequence into the caller's array, then, in proxy mode,
        // sends it through the first node picked by getProxyMacAddress. In dummy mode, or with
        // proxy mode off, nothing is sent.
        VelnovexPacking.gatt_velnovex_general_t pkt = new VelnovexPacking.gatt_velnovex_general_t(data);
        VelnovexLog.iLogInfo(new StringBuilder().append("[").append("velnoVexSDK_API").append("]").toString(), new StringBuilder()
                .append("** Calling %s Group mode **").append(VelnovexApiType.get_velnoVex_API_CMD_STRING((VelnovexApiCmdType) pkt.message_type.get()))
                .toString());
        //insert network key and sequence number to gatt_api_packet
        insertNetworkKey_SeqnumForGroup(data);

        if(isUsingProxyMode)
        {
            if(!enableDummyMode) sendAPIProxyRequestByGroupViaConnectedBulb(dstGroupNodeID,data, true);
        }else {
            if(periManagerBroadcastOn)
                VelnovexLog.iLogError(new StringBuilder().append("[").append("velnoVexSDK_BLUETOOTH").append("]").toString(), new StringBuilder().append(" Lost broadcast reqeust due to advertising is ON").toString());
        }
    }

    private void sendAPIRequestBWFbMode(byte [] data, int dstGroupNodeID)
    {
        // Same stamping as the bulb path, but the send prefers the phone's own advertiser.
        VelnovexPacking.gatt_velnovex_general_t pkt = new VelnovexPacking.gatt_velnovex_general_t(data);
        VelnovexLog.iLogInfo(new StringBuilder().append("[").append("velnoVexSDK_API").append("]").toString(), new StringBuilder()
                .append("** Calling %s Group mode **").append(VelnovexApiType.get_velnoVex_API_CMD_STRING((VelnovexApiCmdType) pkt.message_type.get()))
                .toString());
        //insert network key and sequence number to gatt_api_packet
        insertNetworkKey_SeqnumForGroup(data);

        if(isUsingProxyMode)
        {
            if(!enableDummyMode) sendAPIProxyRequestByGroupBWFb(dstGroupNodeID, data, true);
        }else
        {
            if(periManagerBroadcastOn) VelnovexLog.iLogError(new StringBuilder().append("[").append("velnoVexSDK_BLUETOOTH").append("]").toString(), new StringBuilder().append(" Lost broadcast reqeust due to advertising is ON").toString());
        }
    }

    private void sendAPIProxyRequestByGroupViaConnectedBulb(int dstNodeGroupID , byte[] proxyData,boolean forwardingMode)
    {
        // Packets of 4 bytes or less carry nothing after the key and are refused with a log.
        if(proxyData.length > 4)
        {
            byte[] adv_proxy_data = new byte[proxyData.length - 4];
            System.arraycopy(proxyData, 4, adv_proxy_data, 0, proxyData.length - 4);

            ArrayList<byte[]> connectedAddr = getProxyMacAddress();
            if (connectedAddr.size()> 0) {
                byte[] dataByte = buildGroupAdvPacket(proxyData, dstNodeGroupID);
                // Only the first of up to two picked nodes is used; the rotation still advances
                // past both.
                injectAdvertisementPacket(connectedAddr.get(0), dataByte);
            } else {
                VelnovexLog.iLogError(new StringBuilder().append("[").append("velnoVexSDK_PROXY").append("]").toString(), " could not find proxy node (2)");
                if(!checkBluetoothStatusOK()) ;
            }
        }
        else
        {
            VelnovexLog.iLogError(new StringBuilder().append("[").append("velnoVexSDK_PROXY").append("]").toString(), " sendAPIProxyRequestByGroupViaConnectedBulb data size <=4 ");
        }
    }

    private void sendAPIProxyRequestByGroupBWFb(int dstNodeGroupID , byte[] proxyData,boolean forwardingMode)
    {
        if(proxyData.length > 4) {
            byte[] adv_proxy_data = new byte[proxyData.length - 4];
            System.arraycopy(proxyData, 4, adv_proxy_data, 0, proxyData.length - 4);

            ArrayList<byte[]> connectedAddr = getProxyMacAddress();
            // With advertiser support, the packet is advertised directly. A start failure stops an
            // already running advertisement when that is the reason, then falls back to a
            // connected bulb. Without support, it goes through a connected bulb at once.
            if (VelnovexBLEDevice.sharedManager().isBLEAdvertiserSupported()) {
                byte[] dataByte = buildGroupAdvPacketWithoutManufacturerOption(proxyData, dstNodeGroupID);
                VelnovexBLEDevice.sharedManager().sendManufacturerBroadcastData(dataByte, isSDKConnected(),new AdvertiseCallback() {
                    @Override
                    public void onStartSuccess(final AdvertiseSettings settingsInEffect) {
                        super.onStartSuccess(settingsInEffect);
                    }

                    @Override
                    public void onStartFailure(final int errorCode) {
                        Log.e("BLE", "Advertising onStartFailure: " + errorCode);
                        super.onStartFailure(errorCode);
                        if (errorCode == ADVERTISE_FAILED_ALREADY_STARTED) {
                            VelnovexBLEDevice.sharedManager().stopAdvertising(this);
                        }
                        //retry through a connected bulb
                        sendAPIProxyRequestByGroupViaConnectedBulb(dstNodeGroupID, proxyData,forwardingMode);
                    }
                });
            } else {
                if (connectedAddr.size() > 0) {
                    byte[] dataByte = buildGroupAdvPacket(proxyData, dstNodeGroupID);
                    injectAdvertisementPacket(connectedAddr.get(0), dataByte);
                } else {
                    VelnovexLog.iLogError(new StringBuilder().append("[").append("velnoVexSDK_PROXY").append("]").toString(), " could not find proxy node (2)");
                    if (!checkBluetoothStatusOK()) ;
                }
            }
        }
        else
        {
            VelnovexLog.iLogError(new StringBuilder().append("[").append("velnoVexSDK_PROXY").append("]").toString(), " sendAPIProxyRequestByGroupViaConnectedBulb data size <=4 ");
        }
    }

    /**
     * Sends one API to many targets through the SDK's linked nodes. Duplicates are removed, then
     * each target goes to itself if linked, to its linked tree-mesh next hop, or round-robin by
     * position. Each proxy gets packets listing its targets, and each target then waits for its
     * answer through processAPIResp. With no linked node, every target fails at once.
     */
    public void sendProxyAPIRequestByMACArray(ArrayList<byte[]> macAddrArray, byte[] data, GetBytesCallBack SendProxyByMacArrayCallBack)
    {
        boolean findTarget =false;
        if(macAddrArray.size() > 0)
        {
            VelnovexLog.iLogInfo(new StringBuilder().append("[").append("velnoVexSDK_API").append("]").toString(),
                    new StringBuilder().append(" ** Calling sendProxyAPIRequestByMACArray **").toString());

            // remove duplicated targets
            ArrayList<byte[]> targetMacArray = new ArrayList<byte[]>();
            for(byte[] b : macAddrArray)
            {
                VelnovexLog.iLogDebug(new StringBuilder().append("[").append("velnoVexSDK_PROXY").append("]").toString(), "Mac addArray target addr = " + bytesToMacString(b));
                findTarget = false;
                for(byte[] tar : targetMacArray)
                {
                    if(Arrays.equals(tar, b))
                    {
                        findTarget = true;
                        VelnovexLog.iLogDebug(new StringBuilder().append("[").append("velnoVexSDK_PROXY").append("]").toString(), "Found duplciated target "+ bytesToMacString(b) );
                        break;
                    }
                }
                if(!findTarget)targetMacArray.add(b);

            }
            VelnovexPacking.gatt_api_base pkt = new VelnovexPacking.gatt_velnovex_general_t(data);

            // using own connection as PROXY
            CopyOnWriteArrayList<byte[]> proxyArray = getAllConnectedMacAddr();

            // With no linked node every distinct target gets its own false callback, and nothing
            // is sent.
            if(proxyArray.size() == 0)
            {
                VelnovexLog.iLogError(new StringBuilder().append("[").append("velnoVexSDK_PROXY").append("]").toString(), " could not find proxy node (1)");
                for(byte[] tar : targetMacArray)
                {
                    SendProxyByMacArrayCallBack.Run(false,tar);
                }
            }
            else {
                // initialize
                ArrayList<ArrayList<byte[]>> proxyMacArray = new  ArrayList<ArrayList<byte[]>>(proxyArray.size());

                for (int i = 0; i < proxyArray.size(); i++) {
                    proxyMacArray.add(new ArrayList<byte[]>());
                }

                for (int j=0; j < targetMacArray.size(); j++) {
                    byte[] macAddr = targetMacArray.get(j);
                    byte[] nxtHop = getTreeMeshNxtHop(macAddr);
                    Boolean addTarget = false;

                    for (int i = 0; i < proxyArray.size(); i++) {
                        byte[] ownProxy = proxyArray.get(i);
                        if (Arrays.equals(macAddr, ownProxy)) {
                            ArrayList<byte[]> proxy = proxyMacArray.get(i);
                            proxy.add(macAddr);
                            addTarget = true;
                            VelnovexLog.iLogDebug(new StringBuilder().append("[").append("velnoVexSDK_PROXY").append("]").toString(), "Added target " + bytesToString(macAddr) + " to own proxy " + bytesToString(ownProxy));
                            break;
                        }
                        else if (nxtHop != null && Arrays.equals(nxtHop, ownProxy)) {
                            ArrayList<byte[]> proxy = proxyMacArray.get(i);
                            proxy.add(macAddr);
                            addTarget = true;
                            VelnovexLog.iLogDebug(new StringBuilder().append("[").append("velnoVexSDK_PROXY").append("]").toString(), "Added target " + bytesToString(macAddr) + " to tree proxy " + bytesToString(ownProxy));
                            break;
                        }
                    }
                    if (!addTarget) {
                        // Round-robin uses the target's index, so with 3 proxies the fifth target
                        // (index 4) goes to proxy 1.
                        int index = j % proxyArray.size();
                        ArrayList<byte[]> proxy = proxyMacArray.get(index);
                        proxy.add(macAddr);
                        VelnovexLog.iLogDebug(new StringBuilder().append("[").append("velnoVexSDK_PROXY").append("]").toString(), "Not connected, Added target " + bytesToString(macAddr) + "to proxy " + bytesToString(proxyArray.get(index)));

                    }
                }

                int proxyNodeAmount = proxyArray.size();
                VelnovexLog.iLogDebug(new StringBuilder().append("[").append("velnoVexSDK_PROXY").append("]").toString(), "proxyNodeAmount = " + proxyNodeAmount);
                VelnovexLog.iLogDebug(new StringBuilder().append("[").append("velnoVexSDK_PROXY").append("]").toString(), "remoteNodeArray.count = " + targetMacArray.size());

                for (int i = 0; i < proxyNodeAmount; i++) {
                    ArrayList<byte[]> targetMACArray = proxyMacArray.get(i);
                    if (targetMACArray.size() > 0) {
                        byte[] proxyNodeMac = proxyArray.get(i);
                        // Packets of 17 bytes or less are sent once per target, each stamped with
                        // that target's sequence number, unless the proxy runs tree mesh; every
                        // send still lists all of this proxy's targets.
                        boolean useBroadcast = data.length <= 17;
                        VelnovexPeripheral nodePeripheral = searchDeviceByMAC(proxyNodeMac);
                        if (nodePeripheral != null && nodePeripheral.treeMeshEnabled) {
                            useBroadcast = false;
                        }

                        if (useBroadcast) {
                            for (byte[] mac : proxyMacArray.get(i)) {
                                VelnovexPeripheral targetPeripheral = searchDeviceByMAC(mac);//search the velnovex device through macaddr
                                insertNetworkKey_SeqnumForNodeMac(targetPeripheral, data);

                                byte[] proxyData = VelnovexPacking.apiProxyByMAC(proxyMacArray.get(i), data);
                                VelnovexLog.iLogDebug(new StringBuilder().append("[").append("velnoVexSDK_PROXY").append("]").toString(),"broadcast proxyNodeMac= "+ bytesToString(proxyNodeMac)+ "   targetMaclist size "+  proxyMacArray.get(i).size());
                                VelnovexLog.iLogDebug(new StringBuilder().append("[").append("velnoVexSDK_PROXY").append("]").toString(),"broadcast packedProxyData = ", bytesToString(proxyData));
                                sendAPIRequestByMAC(proxyNodeMac, proxyData);
                            }
                        }
                        else {
                            // The long form sends one packet stamped with the proxy's own
                            // sequence, and flags the proxy as relaying a connection-based message
                            // when it serves another node.
                            VelnovexPeripheral proxyPeripheral = searchDeviceByMAC(proxyNodeMac);//search the velnovex device through macaddr

                            insertNetworkKey_SeqnumForNodeMac(proxyPeripheral, data);
                            byte[] proxyData = VelnovexPacking.apiProxyByMAC(proxyMacArray.get(i), data);
                            VelnovexLog.iLogDebug(new StringBuilder().append("[").append("velnoVexSDK_PROXY").append("]").toString(),
                                    "proxyNodeMac= "+ bytesToString(proxyNodeMac)+ "   targetMaclist size "+  proxyMacArray.get(i).size() + " list "+proxyMacArray.get(i));
                            VelnovexLog.iLogDebug(new StringBuilder().append("[").append("velnoVexSDK_PROXY").append("]").toString(),"packedProxyData@ = ", bytesToString(proxyData));
                            sendAPIRequestByMAC(proxyNodeMac, proxyData);// send API Request
                            for (byte[] mac : proxyMacArray.get(i)) {
                                if (!Arrays.equals(mac, proxyNodeMac)) {
                                    setConnectionProxyFlag(proxyNodeMac);
                                }
                            }
                        }

                        //for callback
                        for (byte[] macAddr : proxyMacArray.get(i)) {

                            VelnovexPeripheral targetPeripheral = searchDeviceByMAC(macAddr);
                            if (targetPeripheral != null) {
                                targetPeripheral._sendProxyAPIByMacArrayCallback = SendProxyByMacArrayCallBack;
                                targetPeripheral.wait_resp_api_type = (VelnovexApiCmdType) pkt.message_type.get();
                                // A count of 7 matches the connection-based start value in
                                // sendAPIProxyRequestByMAC; the answer in processAPIResp completes
                                // the callback.
                                targetPeripheral.isExpectingProxyAPIResponse = 7;
                            }
                        }
                    }
                    else
                    {
                        VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]", " targetMacList is empty");
                    }
                }
            }
        }
    }

    private byte[] insertNetworkKey_SeqnumForGroup(byte[] data)
    {
        //insert network key and sequence number to gatt_api_packet
        int network_key = GLOBAL_NETWORK_ID;
        // Same key layout as the per-node stamp, but byte 4 takes the low byte of the shared odd
        // counter, which advances by 2, so 255 is followed by 1.
        data[0] = (byte)(network_key & 0xFF);
        data[1] = (byte)((network_key >> 8) & 0xFF);
        data[2] = (byte)((network_key >> 16) & 0xFF);
        data[3] = (byte)((network_key >> 24) & 0xFF);

        data[4] = (byte)group_api_seq_num_odd;
        group_api_seq_num_odd += 2;
        return data;
    }

    public void closeBLE()
    {
        // Enters deep sleep first, so connections close and timers stop before the BLE layer
        // itself is closed.
        enterDeepSleepMode();
        VelnovexBLEDevice.sharedManager().closeBLE();
    }

    /**
     * Cancels and forgets the watchdog; a null device or missing timer is ignored, so callers do
     * not need to check first.
     */
    private void dismissDisCoverServiceTimer(VelnovexPeripheral device)
    {
        if(device != null)
        {
            Timer tmr = device.discoverServiceTimer;
            if(tmr != null)
            {
                tmr.cancel();
                device.discoverServiceTimer = null;
            }
        }
    }
    public void enterDFUMode(final byte[] macAddr)
    {

        // Sends the DFU request with the random key from init, disconnects the node 1.5 seconds
        // later and restarts scanning at 2 seconds, all on the mHandler thread.
        byte[] data = VelnovexPacking.enterDFUMode(dfuKey);

        sendAPIRequestByMAC(macAddr,data);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            VelnovexBLEDevice.sharedManager().disconnectVelnoVex(macAddr);
            }
        }, 1500);
        //restart the scan
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            stopSearchVelnovex();
            startScanProcess();
            }
        }, 2000);


    }
public void dropConnectionWithSlave(byte[] devMac)
{
    byte[] data = VelnovexPacking.dropConnectionWithSlave();

    sendAPIRequestByMAC(devMac,data);
}

    /**
     * Runs every 10 seconds after timerTaskInit. It refreshes the connection count, logs each
     * linked or relaying node, clears stopConnectingMore when below the cap and then always calls
     * startScanProcess, which does nothing while a scan is already running.
     */
    private class MeshConnectionCheckerTask extends TimerTask
    {

        @Override
        public void run() {

            Log.d("[velnoVexSDK_API]", "executing timer ");
            if (enableDummyMode)
                return;

            int connectedVelnovexCount = getConnectedVelnovexCount();
            meshingPaused = true;
            if (connectedVelnovexCount > 0)
            {
                updateStopConnectingMore();

                int count = 0;
                for (VelnovexPeripheral peripheral : velnoVexPeripheralArray)
                {
                    boolean connected = false;
                    if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(peripheral.macAddress))
                        connected = true;

                    if ((connected == true) || (peripheral.isProxyNodeSendingConnectionBasedMsg == true))
                    {
                        count++;
                        boolean sendingMsg = peripheral.isProxyNodeSendingConnectionBasedMsg;

                        if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(peripheral.macAddress))
                        {
                            VelnovexLog.iLogTrace("[velnoVexSDK_CONFIG]", "Connected with velnovex                  = ", bytesToMacString(peripheral.macAddress));
                        }
                        else if (peripheral.isProxyNodeSendingConnectionBasedMsg)
                        {
                            VelnovexLog.iLogTrace("[velnoVexSDK_CONFIG]", "isProxyNodeSendingConnectionBasedMsg  = ", bytesToMacString(peripheral.macAddress));
                        }
                    }

                }

                VelnovexLog.iLogTrace("[velnoVexSDK_CONFIG]", " ----------- count = "+ count + " --------");
            }

            // The count compared here is the one updateStopConnectingMore refreshed above, or the
            // sleep value when no node is linked.
            if (connecedVelnoVexAmount > VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE)
            {
                VelnovexLog.iLogTrace("[velnoVexSDK_CONFIG]", "Total Connected = "+ connecedVelnoVexAmount+ " max allowed = "+ VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE);
            }
            else if (connecedVelnoVexAmount < VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE)
            {
                VelnovexLog.iLogTrace("[velnoVexSDK_CONFIG]", "Can connect with more proxy node, connecedVelnoVexAmount = " + connecedVelnoVexAmount);
                stopConnectingMore = false;
            }

            startScanProcess();

            VelnovexLog.iLogDebug("[velnoVexSDK_CONFIG]", "Currently connected with "+connecedVelnoVexAmount+" proxy nodes, max allowed = "+VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE);
        }
    }

    public int getMaxBleConnectionLimit() {
        // This is a literal 4, separate from VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE, so changing one
        // does not change the other.
        return 4;
    }

    public  void setConnectionDebugMode(byte[] mac, byte mode)
    {
        sendAPIRequestByMAC(mac, VelnovexPacking.setConnectionDebugMode(mode));
    }


    public void VelnovexStripSetColorLength(byte[] mac,int length,int maxcolor) {
        sendAPIRequestByMAC(mac, VelnovexPacking.VelnovexStripSetColorLength(length, maxcolor));
    }

    public void VelnovexStripSetColorLength(int element,int length,int maxcolor) {
        sendAPIRequestBroadCastModeThroughBulb(VelnovexPacking.VelnovexStripSetColorLength(length, maxcolor), element);
    }

    public void VelnovexStripSetColorLengthWithChannel(byte[] mac,  int channel,int length,int maxcolor) {
        sendAPIRequestByMAC(mac, VelnovexPacking.VelnovexStripSetColorLength(channel,length, maxcolor));
    }

    public void VelnovexStripSetColorLengthWithChannel(int bulb_id,  int channel,int length,int maxcolor) {
        sendAPIRequestBroadCastModeThroughBulb(VelnovexPacking.VelnovexStripSetColorLength(channel, length, maxcolor), bulb_id);
    }

    public void VelnovexStripSetLengthWithType(byte[] mac,int length, int type, int align, int sp)
    {
        sendAPIRequestByMAC(mac, VelnovexPacking.VelnovexStripSetLengthWithDirection(length, type, align, sp));
    }

    public void VelnovexStripSetLengthWithType(int element,int length, int type, int align, int sp)
    {
        sendAPIRequestBroadCastModeThroughBulb(VelnovexPacking.VelnovexStripSetLengthWithDirection(length, type, align, sp),element);
    }

    public void VelnovexStripChannelSetLengthWithType(byte[] mac,int length, int type, int align, int ch)
    {
        sendAPIRequestByMAC(mac, VelnovexPacking.VelnovexMultiStripSlaveConfigStripChannel(ch, length, type, align));
    }

    public void VelnovexStripChannelSetLengthWithType(int element,int length, int type, int align, int ch)
    {
        sendAPIRequestBroadCastModeThroughBulb(VelnovexPacking.VelnovexMultiStripSlaveConfigStripChannel(ch, length, type, align), element);
    }

    public void VelnovexMultiChannelStripSetLengths(int element, int[] segmentLengths, int[] segmentTypes, int[] segmentOverClocking)
    {
        sendAPIRequestBroadCastModeThroughBulb(VelnovexPacking.VelnovexMultiChannelStripSetLengths(segmentLengths, segmentTypes, segmentOverClocking), element);
    }

    public void VelnovexMultiChannelStripSetLengths(byte[] mac, int[] segmentLengths, int[] segmentTypes, int[] segmentOverClocking)
    {
        sendAPIRequestByMAC(mac, VelnovexPacking.VelnovexMultiChannelStripSetLengths(segmentLengths, segmentTypes, segmentOverClocking));
    }

    public void velnovexSetPwmLightingControllerType(byte[] mac,int type)
    {
        sendAPIRequestByMAC(mac, VelnovexPacking.velnovexSetPwmLightingControllerType(type));
    }

    public void velnovexSetPwmLightingControllerType(int element,int type)
    {
        sendAPIRequestBroadCastModeThroughBulb(VelnovexPacking.velnovexSetPwmLightingControllerType(type), element);
    }

    private boolean DUMMY_MODE_STATUS()
    {
        // Every dummy-mode operation reports success.
        return true;
    }

    /**
     * This is the list of the Enum Definitions
     */
    public enum VelnovexWeekDays {
        /**
         * One bit per day, Sunday as bit 0; the combined values are ORs, so 0x3E is Monday to
         * Friday and 0x41 is Saturday and Sunday.
         */
        Sunday(0x01),
        Monday(0x02),
        Tuesday(0x04),
        Wednesday(0x08),
        Thursday(0x10),
        Friday(0x20),
        Saturday(0x40),
        velnoVex_WeekDays(0x3e),
        velnoVex_WeekEnds(0x41),
        velnoVex_EveryDay(0x7F);
        private int value;

        private VelnovexWeekDays(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }


    }

    /**
     * Input unint16 will trancated inside
     */
    public static byte HI_UINT16(int v) {
        // 0x1234 gives 0x12; bits above 16 are dropped.
        return (byte) ((v >> 8) & 0xff);
    }

    /**
     * Input unint16 will trancated inside
     */
    public static byte LO_UINT16(int v) {
        // 0x1234 gives 0x34.
        return (byte) (v & 0xff);
    }



    /**
     * Convert a signed byte to an unsigned int.
     */
    public static int byte2Unsigned(byte b) {
        // -1 becomes 255 and non-negative values are unchanged, the same as b & 0xFF.
        if (b < 0) return b + 256;
        else return b;
    }

    /**
     * One step of a color sequence; loop index and count are narrowed to a signed byte, so 200 is
     * stored as -56.
     */
    public static class color_scheme {
        public VelnovexColor newColor;
        public int sustain_time_msed;
        public int transit_time_msed;
        public byte loopback_index;
        public byte loopback_times;


        public color_scheme(VelnovexColor c, int sustain_time_msed, int tranist_time_msed, int loop_index, int loop_times) {

            newColor = c;
            this.sustain_time_msed = sustain_time_msed;
            transit_time_msed = tranist_time_msed;
            loopback_index = (byte) loop_index;
            loopback_times = (byte) loop_times;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("Red = %d ", newColor.Red));
            sb.append(String.format("Green = %d ", newColor.Green));
            sb.append(String.format("Blue = %d ", newColor.Blue));
            sb.append(String.format("Brightness = %d ", newColor.Brightness));
            sb.append(String.format("sustain_time_msed = %d ", sustain_time_msed));
            sb.append(String.format("transit_time_msed = %d ", transit_time_msed));
            sb.append(String.format("loopback_index = %d ", loopback_index));
            sb.append(String.format("loopback_times = %d ", loopback_times));
            return sb.toString();


        }
    }

    public static class CircadianTimeSlot {
        public int colorSegment;
        public int timeSegment;
        public int brgSegment;

        public CircadianTimeSlot() {
            colorSegment = 0;
            timeSegment = 0;
            brgSegment = 0;
        }
    }

    /**
     * Firmware image header layout.
     */
    public static class img_hdr_t extends VelnovexDef.velnoVex_base {
        public Unsigned16 crc_shadow;
        public Unsigned32 image_byte_size;
        public Unsigned16 ver;


        public img_hdr_t(byte[] bytes) {
            super(bytes);
            // unnamed members still take their place in the struct layout
            new Unsigned16();
            // Field order sets the layout: 2 unnamed bytes, crc_shadow, image_byte_size, ver, 2
            // unnamed bytes, then two 4-byte arrays, 20 bytes in all.
            crc_shadow = new Unsigned16();
            image_byte_size = new Unsigned32();
            ver = new Unsigned16();
            new Unsigned16();
            array(new Unsigned8[4]);
            array(new Unsigned8[4]);
        }
    }

    public static boolean isNordicPlatform(int modelIdInt)
    {
        // A fixed set of model IDs plus every ID from 121 to 141 inclusive; 65 and 130 are
        // included, 66 is not.
        if ((modelIdInt == 65) ||
            (modelIdInt == 94) ||
            (modelIdInt == 81) ||
            (modelIdInt == 85) ||
            (modelIdInt == 73) ||
            (modelIdInt == 82) ||
            (modelIdInt == 88) ||
            (modelIdInt == 89) ||
            (modelIdInt == 87) ||
            (modelIdInt == 95) ||
            (modelIdInt == 100) ||
            (modelIdInt == 69) ||
            (modelIdInt == 68) ||
            (modelIdInt == 96) ||
            (modelIdInt == 102) ||
            (modelIdInt == 109) ||
            (modelIdInt == 106) ||
            (modelIdInt == 103) ||
            (modelIdInt == 110) ||
            (modelIdInt == 92) ||
            (modelIdInt == 115) ||
            (modelIdInt == 121) ||
            (modelIdInt >= 121 && modelIdInt <= 141))
            return true;

        return false;
    }

    private boolean isRSSIValid(int rssi)
    {
        // Only negative readings count as valid; 0, the value stored after most disconnects, does
        // not.
        return rssi < 0;
    }
}
