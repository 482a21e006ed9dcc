package com.velnovex.sdk;
import android.os.Handler;

import co.velnovex.logger.Log;

import com.velnovex.sdk.callbacks.GetBytesCallBack;
import com.velnovex.sdk.callbacks.IsSuccessCallBack;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javolution.io.Struct;

public class VelnovexSDK {

	private static Handler mHandler;

	/** Hex digits used by bytesToString */

	private static char[] charArray = new char[] { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/** Reverse the order of bytes */
	static public void reverse(byte[] array) {
		if (array == null) {
			return;
		}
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

	private static char NibbleToChar(int nibble) {
		return charArray[(nibble & 0x0F)];
	}

	/** Convert bytes to String that displayable and easy readable */
	public static String bytesToString(byte[] bytes) {
		if (bytes == null || bytes.length <= 0) {
			// Null and empty input both return the literal text "null".
			return "null";
		}
		// Each byte takes two hex digits plus a colon, with no colon after the last, so n bytes
		// give 3n-1 chars. Bytes are written last first: {0x01, 0xAB} gives "AB:01".
		char[] result = new char[bytes.length * 3 - 1];

		short b;
		for (int i = 0; i < bytes.length; i++) {
			b = (short) (bytes[bytes.length - 1 - i] & 0x0F);
			result[i * 3 + 1] = NibbleToChar(b);
			// The shift of a negative byte carries the sign bits, but NibbleToChar masks to the
			// low four bits, so 0xAB still yields 'A'.
			b = (short) (bytes[bytes.length - 1 - i] >> 4);
			result[i * 3] = NibbleToChar(b);
			if (i + 1 < bytes.length)
				result[i * 3 + 2] = ':';
		}

		return new String(result);
	}

	public static class VelnovexColor {
		public int Red;
		public int Green;
		public int Blue;
		public int White;
		public int Brightness;

		public VelnovexColor(int R, int G, int B, int W, int Br) {
			Red = R;
			Green = G;
			Blue = B;
			White = W;
			Brightness = Br;
		}

		public VelnovexColor() {

		}
	}

	/** Round off a number */
	public static double round(double unrounded, int precision) {
		// Going through Double.toString rounds the printed decimal, not the binary value:
		// round(2.345, 2) gives 2.35, where new BigDecimal(2.345) would round to 2.34.
		BigDecimal bd = new BigDecimal(Double.toString(unrounded));
		BigDecimal rounded = bd.setScale(precision, RoundingMode.HALF_UP);
		Log.i("AstroTimePacking....", "rounding::" + rounded);
		return rounded.doubleValue();
	}

	public static int getBrightnessLowLimitOfColor(VelnovexColor curColor) {
		int brightness = 0;

		int temp;
		int temp2;

		// A channel of zero is skipped, so no division by zero happens.
		temp = (curColor.Red > 0) ? (brightness / curColor.Red) : 0;
		temp2 = (curColor.Green > 0) ? (brightness / curColor.Green) : 0;
		temp = Math.max(temp, temp2);

		temp2 = (curColor.Blue > 0) ? (brightness / curColor.Blue) : 0;
		temp = Math.max(temp, temp2);

		temp2 = (curColor.White > 0) ? (brightness / curColor.White) : 0;
		temp = Math.max(temp, temp2);

		// Results of 0 or 255 are kept as they are; any other value goes up by one.
		if (temp != 255 && temp != 0) {
			temp++;
		}
		return temp;
	}

	public static void enableLoggingToLogcat(boolean enable) {
		VelnovexLog.enableLoggingToLogcat(enable);
	}

	// SDK properties

	private static VelnovexSDK instance = null;

	public VelnovexSDK() {
		init();
	}

	/** Singleton of this class */
	public static VelnovexSDK sharedManager() {
		if (instance == null) {
			// Handler() binds to the calling thread's Looper, so the first call must come from a
			// thread that has one. startScanProcess posts its stop timer to this Handler.
			mHandler = new Handler();
			instance = new VelnovexSDK();
		}
		return instance;

	};

	private int connecedVelnoVexAmount;

	private boolean periManagerBroadcastOn; // If we broadcasting some velnoVex to
											// world

	private boolean scanProcessEnabled; // Is we scanning velnoVex?

	private HashMap<String, velnoVexRouteResult> treeMeshRouteInfo = new HashMap<String, velnoVexRouteResult>();

	private CopyOnWriteArrayList<VelnovexPeripheral> velnoVexPeripheralArray = new CopyOnWriteArrayList<VelnovexPeripheral>();

	/** List of velnoVex device found by the SDK */
	private ArrayList<String> knownMacAddrList;

	/** Is velnoVex in FOTA Mode ?*/
	boolean isFOTAModeON = false;

	public boolean isInFOTAMode() { return isFOTAModeON; }

	public void enterFTOAMode(byte[] addressNotFTOA) {
		isFOTAModeON = true;

		stopHeartBeatForAll();

		// The limit must be saved before it is overwritten. Only one enter per exit: a second call
		// would store 1 here, and exitFOTAMode would then restore 1.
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

	public void disconnectAll() {

		Iterator<VelnovexPeripheral> it = velnoVexPeripheralArray.iterator();
		while (it.hasNext()) {

			VelnovexPeripheral toConnectVelnovex = it.next();
			if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(
					toConnectVelnovex.macAddress))
				disconnectVelnovex(toConnectVelnovex.macAddress);

		}
	}

	int oldProxyAmountBeforeFTOA = 4;

	public void exitFOTAMode() {
		isFOTAModeON = false;

		// Restarts the heartbeat that enterFTOAMode stopped; calling this while a heartbeat is
		// running leaves the earlier timer scheduled as well.
		startHeartBeat();

		VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE = oldProxyAmountBeforeFTOA;

	}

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

	private 	Timer debugLabelUpdateTimer;

	public void stopHeartBeatForAll() {

		VelnovexLog.iLogDebug("[velnoVexSDK_CONNECTION]", " Stop heartbeat for all ");
		if (gattConnectionHeartBeatTimer != null) {
			// A cancelled Timer cannot be scheduled again, so both fields are cleared and
			// startHeartBeat builds new ones.
			gattConnectionHeartBeatTimer.cancel();
			gattConnectionHeartBeatTimer = null;
			gattConnectionHeartBeatTimerTask.cancel();
			gattConnectionHeartBeatTimerTask = null;
		}
	}

	private Timer gattConnectionHeartBeatTimer;

	private TimerTask gattConnectionHeartBeatTimerTask;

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

		// Runs on the Timer thread, not the Handler, first 10 seconds after start and then every
		// 10 seconds.
		gattConnectionHeartBeatTimer.scheduleAtFixedRate(gattConnectionHeartBeatTimerTask, 10 * 1000, 10 * 1000);

	}

	private void updateStopConnectingMore() {
		connecedVelnoVexAmount = getConnectedVelnovexAmount();
		// This only ever sets the flag; it is cleared again on leaving sleep mode and after a
		// connect timeout.
		if (isUsingProxyMode && connecedVelnoVexAmount >= VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE
				&& !stopConnectingMore) {
			stopConnectingMore = true;
		}
	}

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

	private int VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE = 4;

	private VelnovexPeripheral timeOutiLumiPeripheral;

	private boolean stopConnectingMore;

	private ArrayList<byte[]> getDevInfoQueryMacAddrQueue;

	// Initialization, do this once only
	private void init() {
		// Tell my SDK is the one who get velnoVex node connect callback
		VelnovexBLEDevice.sharedManager().setDelegate(bleDeviceDelegate);

		getDevInfoQueryMacAddrQueue = new ArrayList<byte[]>();
		knownMacAddrList = new ArrayList<String>();
		this.timeOutiLumiPeripheral = null;
		// The mask keeps bits 1 to 7 of a random int and adding one sets bit 0, so this counter
		// starts odd, from 1 to 255; the even counter below starts from 0 to 254. With a low byte
		// of 0x37 they start at 0x37 and 0x36.
		this.group_api_seq_num_odd = (random.nextInt() & 0xFE) + 1;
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

		startHeartBeat();
		long currentTimeInSecond = new Date().getTime() / 1000;

		VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE = 4;

		GLOBAL_NETWORK_ID = 0x00000000;

		dfuKey = random.nextInt();

		// The network id and DFU key are pushed to the BLE layer here, and setNetworkKey pushes
		// every later change too.
		VelnovexBLEDevice.sharedManager().setNetworkKey(this.GLOBAL_NETWORK_ID);
		VelnovexBLEDevice.sharedManager().setDFURandomKey(this.dfuKey);

		pendingDevInfoQueryFlag = false;
	}

	private int GLOBAL_NETWORK_ID;

	private int dfuKey;

	private int group_api_seq_num_odd;
	private int adv_group_pack_multi_seq_num_even;
	private boolean isUsingProxyMode;

	private boolean isJustReset;

	private boolean retriveScanMode;

	public void setDonotConnectFlag(final byte[] address) {
		VelnovexPeripheral iterated = searchDeviceByMAC(address);
		// The address must be in the found list, since searchDeviceByMAC returns null otherwise
		// and this line would throw.
		iterated.doNotReconnect = true;
	}

	public void clearAllDonotConnectFlag() {
		Iterator<VelnovexPeripheral> iterator = velnoVexPeripheralArray.iterator();
		while (iterator.hasNext()) {
			VelnovexPeripheral iterated = iterator.next();

			if (iterated.doNotReconnect) {
				iterated.doNotReconnect = false;
			}
		}
	}

	private Timer meshConnectionCheckerTimer;

	private MeshConnectionCheckerTask connectionCheckerTask = null;

	@SuppressWarnings("unused")
	private void timerTaskInit() {

		// A TimerTask can be scheduled only once, so sleepModeCommon and stopScanAndConnection
		// null both fields before a new pair is made.
		if (meshConnectionCheckerTimer == null) {
			meshConnectionCheckerTimer = new Timer();
			if (connectionCheckerTask == null) {
				connectionCheckerTask = new MeshConnectionCheckerTask();
			}
			meshConnectionCheckerTimer.scheduleAtFixedRate(
					connectionCheckerTask, 10 * 1000, 10 * 1000);
		}
	}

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
		// Twice the limit keeps the connect timeout's "below the limit" check from starting a new
		// scan while asleep; exitSleepModeCommon resets it to 0.
		connecedVelnoVexAmount = VELNOVEX_MAX_CONNNECTED_IN_PROXY_MODE * 2;

		tryToReachMacAddrArray = null;
		tryReachAtABackgroundCallBack = null;
	}

	public void enterDeepSleepMode() {
		VelnovexLog.iLogInfo("[velnoVexSDK_BLUETOOTH]", " Will put BLE in sleep mode");
		sleepModeCommon();
		VelnovexBLEDevice.sharedManager().closeAllConnection();
	}

	private void exitSleepModeCommon() {
		VelnovexLog.iLogInfo("[velnoVexSDK_CONNECTION]", " Exiting sleep mode");
		tryToReachMacAddrArray = null;
		tryReachAtABackgroundCallBack = null;
		connecedVelnoVexAmount = 0;
		stopConnectingMore = false;

		// startScanProcess does nothing while scanProcessEnabled is true, so the scan must be
		// stopped first for a fresh one to start.
		stopSearchVelnovex();
		startScanProcess();
	}

	/** Waking up velnoVex from sleep mode */
	public void exitSleepMode() {
		VelnovexLog.iLogInfo("[velnoVexSDK_BLUETOOTH]", " Exiting sleep mode");
		exitSleepModeCommon();
	}

	private void isAddrBeingExpected(byte[] addr) {
		if (tryToReachMacAddrArray == null) {
			return;
		}
		if (tryReachAtABackgroundCallBack == null) {
			return;
		}

		for (byte[] mac : tryToReachMacAddrArray) {
			// The callback fires once for every matching entry, so a duplicate address reports
			// twice.
			if (Arrays.equals(addr, mac)) {
				tryReachAtABackgroundCallBack.Run(true, addr);
			}
		}
	}

	private CopyOnWriteArrayList<VelnovexPeripheral> getConnectedPeriphralsNotConsieringRSSI() {
		// A new list is returned, so callers see a snapshot of the connected peripherals.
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

	private boolean enableDummyMode;
	private int dummyCount;

	private void startScanProcess() {
		Log.d("[velnoVexSDK_API]", "startScanProcess: ");

		if (scanProcessEnabled == false) {
			if (enableDummyMode == false) {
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
				// Dummy mode adds nine fake devices. Each 6-byte address comes from one random
				// int, with bytes 4 and 5 repeating bytes 0 and 1: 0x12345678 gives 78 56 34 12 78
				// 56.
				for (int i = 0; i < 9; i++) {
					dummyCount++;
					VelnovexPeripheral iterator = new VelnovexPeripheral();
					int fakeInt = random.nextInt();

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
		VelnovexPeripheral iter = searchDeviceByMAC(macAddress);

		if (iter == null) {
			// Null means either an unknown device or a commissioning state not yet known; false is
			// a known answer.
			return null;
		}

		if (iter.isCommissioned == null) {
			return null;
		}

		return iter.isCommissioned;
	}

	/** Get firmware version of this velnoVex peripheral if it's available */
	public int getFirmwareVersionIfAvailable(byte[] macAddress) {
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
		isJustReset = false;
		retriveScanMode = false;
		// A new list replaces the old one, so an iteration already running goes on over the
		// earlier devices.
		velnoVexPeripheralArray = new CopyOnWriteArrayList<VelnovexPeripheral>();

		startScanProcess();
	}

	/**
	 * Retrieve iLumis found before
	 */

	public void retrieveIlumis() {
		isJustReset = false;
        retriveScanMode = true;
		Log.i("[velnoVexSDK_API]", "retrieveVelnovex");

		timerTaskInit();
		startScanProcess();
	}

	/** Stop the process for searching Velnovex */
	public void stopSearchVelnovex() {
		if(scanProcessEnabled) {
			// If the BLE layer fails to stop, scanProcessEnabled stays true and later scan starts
			// are skipped.
			scanProcessEnabled = !VelnovexBLEDevice.sharedManager()
							.stopSearchVelnovex();
		}
	}

	/** Stop scanning, the connection checker and all connections */
	public void stopScanAndConnection() {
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
		// At most three requests may already be pending; a fourth call is refused with false.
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
				if (toConnectVelnovex.pendingConnectTimer != null) {
					toConnectVelnovex.pendingConnectTimer.cancel();
					toConnectVelnovex.pendingConnectTimer = null;
				}
				dismissDisCoverServiceTimer(toConnectVelnovex);

				VelnovexBLEDevice.sharedManager().disconnectVelnoVex(
						toConnectVelnovex.macAddress);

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
				// The callback is cleared so this timeout reports to the caller at most once.
				toConnectVelnovex._setConnectCallback = null;
			}
		}, timeout);

		VelnovexBLEDevice.sharedManager().connectVelnoVex(macAddress);

		return true;
	}

	public boolean disconnectVelnovex(byte[] macAddress) {
		if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(macAddress)) {
			// Disconnect is requested either way; the return value only tells whether the device
			// was connected before.
			VelnovexBLEDevice.sharedManager().disconnectVelnoVex(macAddress);
			return true;
		} else {
			VelnovexBLEDevice.sharedManager().disconnectVelnoVex(macAddress);
		}
		return false;
	}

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

		if (macAddress == null) {
			return false;
		}
		// A device reached through a tree mesh next hop counts as connected even with no direct
		// link.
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
		VelnovexLog.iLogDebug("[velnoVexSDK_CONFIG]", "networkKey=" + networkKey);
		this.GLOBAL_NETWORK_ID = networkKey;
		VelnovexBLEDevice.sharedManager().setNetworkKey(this.GLOBAL_NETWORK_ID);
	}

	public String bytesToMacString(byte[] macAddress) {
		return bytesToString(macAddress);
	}

	private byte[] Unsigned8ArrayToByte(Struct.Unsigned8[] array) {
		byte[] temp = new byte[array.length];
		for (int i = 0; i < array.length; i++) {
			// Each value is cast down to its low 8 bits.
			temp[i] = (byte) array[i].get();
		}

		return temp;
	}

	private boolean pendingDevInfoQueryFlag;

	private velnoVexRouteResult getTreeRouteByAddr(byte[] dstAddr) {
		// Routes are keyed by the bytesToString form of the address, last byte first.
		return treeMeshRouteInfo.get(bytesToMacString(dstAddr));
	}

	private void processUnreachable(byte[] sender, byte[] unreachableAddr) {
		VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]",
				" Step 1 remove from tree mesh route if unreachable");

		VelnovexPeripheral peripheral = searchDeviceByMAC(sender);
		// The sender must be in the found list, or this dereference throws.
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

	private ArrayList<byte[]> tryToReachMacAddrArray = null;

	private GetBytesCallBack tryReachAtABackgroundCallBack = null;

	private Random random = new Random();

}
