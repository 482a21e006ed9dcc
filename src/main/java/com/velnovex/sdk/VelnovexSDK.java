package com.velnovex.sdk;
import android.os.Handler;

import co.velnovex.logger.Log;

import com.velnovex.sdk.callbacks.GetBytesCallBack;
import com.velnovex.sdk.callbacks.GetDevInfoCallBack;
import com.velnovex.sdk.callbacks.SimpleCallBack;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps the SDK's per-device state for velnoVex peripherals and turns the BLE events received by
 * bleDeviceDelegate into calls on the delegate and on VelnovexFTOA.
 */
public class VelnovexSDK {

    private static VelnovexSDK instance = null;
    public VelnovexRSSIDelegate rssiDelegate;
    public boolean shouldBleScanRun = true;
    private VelnovexSDKDelegate delegate;
    private velnoVexDebugDelegate debugDelegate;
    private boolean meshingPaused;
    /**
     * CopyOnWriteArrayList lets callbacks iterate the peripherals while another thread adds to the
     * list, without ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<VelnovexPeripheral> velnoVexPeripheralArray = new CopyOnWriteArrayList<>();
    private Timer debugLabelUpdateTimer;

    private boolean isDstSupported;
    private boolean periManagerBroadcastOn;
    private static Handler mHandler;
    /**
     * Uppercase hex digits, indexed by nibble value 0 to 15.
     */
    private static char[] charArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    private boolean pendingDevInfoQueryFlag;

    private int dfuKey;
    private int dummyCount;
    private boolean enableDummyMode;

    private final Lock resendLock = new ReentrantLock();

    private SimpleCallBack _getWrireValueErrorColoCallBack;

    private ArrayList<String> knownMacAddrList;
    private ArrayList<byte[]> getDevInfoQueryMacAddrQueue;

    boolean isFOTAModeON = false;

    private boolean VELNOVEX_EN_CONNECTION_TIME_OUT_DEBUG = false;
    private int VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE = 4;
    /**
     * Starts equal to VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE, which is 4.
     */
    int oldProxyAmountBeforeFTOA = VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE;
    private boolean stopConnectingMore;
    private int connecedVelnoVexAmount;

    private int velnovex_index = 0;

    private boolean isUsingProxyMode;
    private boolean retriveScanMode;

    private int GLOBAL_NETWORK_ID;

    private VelnovexPeripheral timeOutiLumiPeripheral;

    private Timer meshConnectionCheckerTimer;

    private Timer gattConnectionHeartBeatTimer;
    private TimerTask gattConnectionHeartBeatTimerTask;

    private int group_api_seq_num_odd;
    private int adv_group_pack_multi_seq_num_even;

    private boolean scanProcessEnabled;

    private boolean isJustReset;

    private HashMap<String, velnoVexRouteResult> treeMeshRouteInfo = new HashMap<>();

    /**
     * A pending request for a list of MAC addresses, with its retry timer and retry count.
     */
    public class macArrayRequet {
        public ArrayList<byte[]> addrArray;
        public Timer retryTimer;
        public int retryTimes;
    }

    private macArrayRequet pendingArrayRequst = new macArrayRequet();
    private ArrayList<byte[]> tryToReachMacAddrArray = null;
    private GetBytesCallBack tryReachAtABackgroundCallBack = null;

    private VelnovexServiceDelegate bleDeviceDelegate = new VelnovexServiceDelegate() {

        @Override
        public void bluetoothNotEnabled() {

        }

        @Override
        public void updateRSSIValue(byte[] macAddress, int rssi) {
            VelnovexPeripheral peripheral = searchDeviceByMAC(macAddress);
            peripheral.calcuateAverageRSSI(rssi);

            if (rssiDelegate != null) {
                rssiDelegate.didUpdateRSSI(peripheral.macAddress, rssi);
            }
        }

        @Override
        public void didDiscoverVelnovex(byte[] macAddress, String name, int rssi, int flags,int routingEntryAmount,int firmware_ver) {
            VelnovexPeripheral peripheral = searchDeviceByMAC(macAddress);

            if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(macAddress)) {
                peripheral.isRemoteNode = true;
            }

            // "Nrdic" is tested first, so a name containing both markers gets 0x41.
            if (name.contains("Nrdic")) {
                peripheral.modelNumber = 0x41;
            } else if (name.contains("MTGW")) {
                peripheral.modelNumber = 0x57;
            }
            peripheral.routingEntryAmount = routingEntryAmount;
            // flag bit 0: commissioned, bit 1: already connected
            peripheral.isCommissioned = ((flags & 1) == 1);
            peripheral.name = name;
            peripheral.isAlreadyConnected = (flags & 2) == 2;

            // The first report is stored as is. After that, a changed version is taken only when
            // it is nonzero, so a 0 from a later scan never clears a known version.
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

        @Override
        public void didDiscoverServiceCharacteristics(byte[] macAddress, int modelNumber) {
            VelnovexPeripheral peripheral = searchDeviceByMAC(macAddress);
            // Because this is set here, the !isRemoteNode check below always passes for this
            // peripheral.
            peripheral.isRemoteNode = false; //because we're connected to this velnovex now.

            if (peripheral.isProxyNodeSendingConnectionBasedMsg ){
                VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]","Clear isProxyNodeSendingConnectionBasedMsg");
                peripheral.isProxyNodeSendingConnectionBasedMsg = false;
            }
            dismissDisCoverServiceTimer(peripheral);

            if (delegate != null) {
                delegate.didConnectediLumi(peripheral.macAddress);
            }

            isAddrBeingExpected(macAddress);

            Log.d("[velnoVexSDK_API]", "didDiscoverServiceCharacteristics for " + Arrays.toString(macAddress) + " is connected " + VelnovexBLEDevice.sharedManager().isVelnovexConnected(peripheral.macAddress));

            if (isUsingProxyMode && !peripheral.isRemoteNode && VelnovexBLEDevice.sharedManager().isVelnovexConnected(peripheral.macAddress)) {
                if (VELNOVEX_EN_CONNECTION_TIME_OUT_DEBUG) {
                    setConnectionDebugMode(peripheral.macAddress, (byte) 1);
                }
                // The device info result is not used here.
                getDeviceInfo(peripheral.macAddress, new GetDevInfoCallBack() {
                    @Override
                    public void Run(boolean isSuccess, device_info_t _device_info_t) {

                    }
                });
            }


            filterDelayedUncommissonMessage(peripheral.macAddress, peripheral.isCommissioned, 0, modelNumber);

            getConnectedVelnovexCount();
            updateStopConnectingMore();
        }

        @Override
        public void didConnectVelnovex(byte[] macAddress) {
            VelnovexPeripheral velnovex  = searchDeviceByMAC(macAddress);
            // Any earlier timer is dismissed first. A new timer is armed only if that left
            // discoverServiceTimer null; otherwise the existing timer is kept and an error is
            // logged.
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

        @Override
        public void didDisConnectVelnovex(final byte[] macAddress, int error_code) {
            VelnovexPeripheral peripheral = searchDeviceByMAC(macAddress);
            // The do/while(false) lets each break skip the remaining reconnect logic. The delegate
            // notification and updateStopConnectingMore below still run, even when the peripheral
            // is unknown.
            do{if(peripheral == null)break;
                // Error 133 keeps the last RSSI; every other code resets it to 0.
                if (error_code != 133) {
                    peripheral.RSSI = 0;
                }
                peripheral.routingEntryAmount = 0;
                clearProxyRequestStatus(peripheral);
                //挂断 Discover Timer
                dismissDisCoverServiceTimer(peripheral);
                peripheral.isRemoteNode = true;
                removeDisconnectedTreeMeshRoute(macAddress);
                peripheral.treeMeshEnabled = false;

                // Reconnect handling only runs in proxy mode and not while isJustReset is set. A
                // new scan starts only while fewer than VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE iLumis
                // are connected.
                if (isUsingProxyMode && !isJustReset) {
                    if (peripheral.doNotReconnect == false) {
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
                            // For code 257, an explicit disconnect is issued for this peripheral
                            // before leaving.
                            VelnovexBLEDevice.sharedManager().disconnectVelnoVex(peripheral.macAddress);
                            break;
                        }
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


            if (delegate != null) {
                delegate.didDisconnectediLumi(macAddress);
            }
            updateStopConnectingMore();
        }

        @Override
        public void didReceiveAPIResult(byte[] _macAddress, byte[] data) {
            VelnovexDef.velnovex_api_call_response_t api_resp = null;
            VelnovexLog.iLogInfo("[velnoVexSDK_API]", "Notify data = " + bytesToString(data));
            VelnovexLog.iLogInfo("[velnoVexSDK_API]", "Notify  " + data.length);

            //workaround for a firmware 1.50 bug
            if (data.length == 2 && data[1] == 90 && data[0] == (byte)154) {
                VelnovexLog.iLogError("[velnoVexSDK_CONNECTION]", "Work around fix for firmware 1.50");
                // This two-byte notification counts as a successful CRC result. It returns before
                // the response struct is built.
                VelnovexFTOA.sharedManager().setTargetCRCResult(_macAddress, true);
                return;
            }

            api_resp = new VelnovexDef.velnovex_api_call_response_t(data);
            // a response too short to hold a status is treated as VELNOVEX_API_ERROR_LAST_DUMMY
            VelnovexApiStatus api_response_code;
            try {
                api_response_code = api_resp.api_response.get();
            }catch (ArrayIndexOutOfBoundsException e){
                api_response_code = VelnovexApiStatus.VELNOVEX_API_ERROR_LAST_DUMMY;
            }

            // Routing query results are handled before any chunk or proxy handling and return
            // early.
            if ((api_response_code == VelnovexApiStatus.VELNOVEX_API_CMD_OK)
                    && (api_resp.api_type.get() == VelnovexApiCmdType.VELNOVEX_API_CMD_QUERY_ROUTING)) {
                processRoutingQuery(_macAddress, api_resp.payload_size.get(), data);
                return;
            }

            if ((api_resp.api_type.get() == VelnovexApiCmdType.VELNOVEX_API_CMD_NOTIF_RESP_BLOCK)
                    || (api_resp.api_type.get() == VelnovexApiCmdType.VELNOVEX_API_CMD_NOTIF_RESP_LAST)
                    ) {

                // Chunks are parsed from a fixed 20-byte buffer. Longer notifications are cut to
                // 20 bytes and shorter ones leave a zeroed tail, so the chunk struct always gets a
                // full-size input.
                byte[] bytes = new byte[20];
                System.arraycopy(data, 0, bytes, 0, Math.min(data.length, bytes.length));

                VelnovexDef.velnovex_resp_chunk_t result = new VelnovexDef.velnovex_resp_chunk_t(bytes);

                VelnovexPeripheral peripheral = searchDeviceByMAC(_macAddress);
                if (peripheral != null) {

                    // Chunks pile up in peripheral.chunkedResp until a NOTIF_RESP_LAST chunk
                    // arrives. The merged buffer is then fed back through didReceiveAPIResult as
                    // one notification, and it is cleared only after that call returns.
                    synchronized (peripheral.chunkedResp) {
                        byte[] chunkData = Unsigned8ArrayToByte(result.resp_data);
                        // The declared payload_size is clamped to what resp_data holds, and to
                        // zero from below, so a bad size can't overrun. Example: with 16 bytes
                        // buffered, a chunk declaring 12 gives newSize 28, and the chunk is copied
                        // at offset 16, as long as resp_data holds at least 12 bytes.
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
                            peripheral.chunkedResp = new byte[0];
                        }
                    }
                }
                return;
            } else if (api_response_code == VelnovexApiStatus.VELNOVEX_API_CMD_OK
                    && (api_resp.api_type.get() == VelnovexApiCmdType.VELNOVEX_API_CMD_TREE_MESH)) {

                if (api_resp.payload_size.get() != 0) {
                    processTreeMeshRoutingQuery(_macAddress, api_resp.payload_size.get(), data);
                    return;
                } else {
                    // A TREE_MESH reply with no payload confirms tree mesh is on. Unlike the
                    // branch above, it does not return, so the reply also reaches the generic
                    // processAPIResp at the end.
                    VelnovexPeripheral peripheral = searchDeviceByMAC(_macAddress);

                    if (peripheral != null) {
                        peripheral.treeMeshEnabled = true;
                        VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", " treeMeshEnabled confimred " + peripheral.name);
                        processTreeMeshRoutingQuery(_macAddress, api_resp.payload_size.get(), data);
                    }
                }

            } else if (api_resp.api_type.get() == VelnovexApiCmdType.VELNOVEX_API_CMD_PROXY_MSG) {
                VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", " ---REcv proxy notify  ---");
                VelnovexDef.velnovex_api_call_proxy_exec_result_response_t proxy_resp = null;
                VelnovexDef.velnovex_api_call_proxy_exec_result_response_t header_parse_result = new VelnovexDef.velnovex_api_call_proxy_exec_result_response_t(data);
                // The header is parsed twice. The first parse only learns its size; the second
                // reads a copy of exactly that many bytes, zero-padded if data is shorter.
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
                // The payload starts right after the header and is capped at 20 bytes and at what
                // data holds. Example: a 10-byte header, 25 bytes of data and payload_size 18 copy
                // min(18, 20, 15) = 15 bytes. If data is shorter than the header, the length is
                // negative, nothing is copied and the buffer stays zero.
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
                        // Payloads of up to 7 bytes use the read-response layout and are always
                        // reported as 7 bytes. Larger ones use the flood layout and report its
                        // full result length.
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
                            resp_api_type = _write_resp.api_type.get();
                        }catch (ArrayIndexOutOfBoundsException e){
                            resp_api_type =  VelnovexApiCmdType.VELNOVEX_API_CMD_LAST_DUMMY_CMD;
                        }

                        VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", " resp_api_type = " + resp_api_type.toString());

                        VelnovexApiCmdType pending_api_type;
                        if (VelnovexApiType.is_api_read_type(resp_api_type)) {

                            VelnovexDef.velnoVex_adv_api_read_resp_t _read_resp = new VelnovexDef.velnoVex_adv_api_read_resp_t(proxy_resp_payload);
                            pending_api_type = _read_resp.api_type.get();
                            VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", " proxy result read  resp API = %s ", VelnovexApiType.get_velnoVex_API_CMD_STRING(_read_resp.api_type.get()));
                        } else {
                            VelnovexDef.velnoVex_adv_api_write_resp_t _write_resp = new VelnovexDef.velnoVex_adv_api_write_resp_t(proxy_resp_payload);
                            pending_api_type = _write_resp.api_type.get();
                        }

                        // The pending proxy request for the responder is processed before the
                        // response is passed on, even when the responder is not a known
                        // peripheral.
                        processPendingProxyRequest(responder_addr, pending_api_type);

                        if (respiLumiPeripherl != null)
                            processAPIResp(respiLumiPeripherl, resp_api_type, VelnovexApiStatus.VELNOVEX_API_CMD_OK, sz, proxy_payload);
                        else
                            VelnovexLog.iLogInfo("[velnoVexSDK_API]"," respiLumiPeripherl is empty ");
                    }
                } else if (proxy_resp.api_response.get() == VelnovexApiStatus.VELNOVEX_API_ERROR_PROXY_ALL_TARGET_UNREACHABLE) {

                    VelnovexDef.velnovex_api_call_proxy_unreachable_response_t unreachable_resp = new VelnovexDef.velnovex_api_call_proxy_unreachable_response_t(data);

                    byte[] dst_addr = VelnovexDef.Unsigned8ArrayToBytes(unreachable_resp.dst_addr);

                    byte[] notif_addr = VelnovexDef.Unsigned8ArrayToBytes(unreachable_resp.notifier_addr);

                    VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", " proxy result UNREACHABLE notif_addr = ", bytesToMacString(notif_addr));
                    VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", " proxy result UNREACHABLE dst_addr = ", bytesToMacString(dst_addr));

                    VelnovexPeripheral dstiLumiPeripherl = searchDeviceByMAC(VelnovexDef.Unsigned8ArrayToBytes(unreachable_resp.dst_addr));

                    processAPIResp(dstiLumiPeripherl, proxy_resp.api_type.get(), VelnovexApiStatus.VELNOVEX_API_ERROR_PROXY_ALL_TARGET_UNREACHABLE, 0, null);
                    processUnreachable(notif_addr, dst_addr);
                    return;
                } else {
                    VelnovexLog.iLogError("[velnoVexSDK_PROXY]", "---  proxy msg error, %s--- ", VelnovexApiType.get_velnoVex_API_ERROR_STRING(proxy_resp.api_response.get()));
                }

                // Reached after a successful or failed proxy status, but not after the unreachable
                // case, which returns.
                if (respiLumiPeripherl != null)
                {
                    VelnovexDef.velnoVex_adv_api_write_resp_t _write_resp = new VelnovexDef.velnoVex_adv_api_write_resp_t(proxy_resp_payload);
                    VelnovexApiCmdType  respType = _write_resp.api_type.get();
                    switch (respType) {
                        case VELNOVEX_API_CMD_SET_NETWORK_KEY: {
                            if (respiLumiPeripherl._CommissionCallBack != null) {
                                // The callback runs before isCommissioned is set, so it still sees
                                // the old value. It is then cleared, so a repeated SET_NETWORK_KEY
                                // response does nothing.
                                respiLumiPeripherl._CommissionCallBack.run(true);

                                respiLumiPeripherl.isCommissioned = true;
                                respiLumiPeripherl._CommissionCallBack = null;
                                // Seconds since the epoch.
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

            VelnovexPeripheral _respiLumiPeripherl = searchDeviceByMAC(_macAddress);

            VelnovexLog.iLogInfo("[velnoVexSDK_API]", "Notify macAddress = " + bytesToMacString(_macAddress));
            // The buffer has the declared payload_size, but only the bytes actually present are
            // copied. Missing bytes stay zero, and processAPIResp still gets the declared length.
            // If data is shorter than the header, nothing is copied.
            byte[] req_payload = new byte[api_resp.payload_size.get()];
            int reqPayloadLength = Math.min(req_payload.length, data.length - api_resp.size());
            if (reqPayloadLength > 0) {
                System.arraycopy(data, api_resp.size(), req_payload, 0, reqPayloadLength);
            }
            processAPIResp(_respiLumiPeripherl, api_resp.api_type.get(), api_response_code, req_payload.length, req_payload);
        }

        @Override
        public void didReceiveFTOANotificaiton(final byte[] _macAddress, byte[] data) {
            VelnovexDef.velnovex_api_call_response_t api_resp2;
            api_resp2 = new VelnovexDef.velnovex_api_call_response_t(data);

            VelnovexLog.iLogDebug("[velnoVexSDK_API]", " Recv FTOA notif status code "
                    + String.valueOf(api_resp2.api_response.get()) + " string " + VelnovexApiType.get_velnoVex_API_ERROR_STRING(api_resp2.api_response.get()));
            VelnovexLog.iLogDebug("[velnoVexSDK_API]", " Recv FTOA notif data = " + bytesToMacString(data));

            switch (api_resp2.api_type.get()) {
                case VELNOVEX_API_CMD_FTOA_SEND_DATA_BLOCK: {
                    // Only the OK, CRC error and CRC OK statuses act. Any other status on a
                    // data-block notification is ignored.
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
            // The MAC address is ignored. The single registered callback runs for a write error on
            // any peripheral.
            if (_getWrireValueErrorColoCallBack != null) {
                _getWrireValueErrorColoCallBack.Run();
            }
        }

        @Override
        public void bluetoothStackError() {
            if (delegate != null) {
                Date date = new Date();
                // Seconds since the epoch. lastStackErrorTimeStamp starts at 0, so the first error
                // is always reported.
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
     * Time in seconds of the last stack error passed to the delegate. It changes only when one is
     * actually reported.
     */
    private long lastStackErrorTimeStamp;

    public static class device_info_t {
        public int bootlaoder_ver;
        public int firmware_ver;
        public int model_number;
        public int ble_stack_ver;
        public boolean commission_status;
    }
}
