package com.velnovex.sdk;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.TextUtils;

import co.velnovex.logger.Log;

import com.velnovex.sdk.callbacks.GetBytesCallBack;
import com.velnovex.sdk.callbacks.GetDevInfoCallBack;
import com.velnovex.sdk.callbacks.GetNumberCallBack;
import com.velnovex.sdk.callbacks.GetTimeCallBack;
import com.velnovex.sdk.callbacks.IsSuccessCallBack;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class VelnovexSDK {

	/**
	 * Advanced by 2 after every multi-pack build, so starting from the default 0 it stays even,
	 * even after int wrap-around.
	 */
	private int adv_group_pack_multi_seq_num_even;
	private boolean enableDummyMode;
	private boolean isDstSupported;
	private HashMap<String, velnoVexRouteResult> treeMeshRouteInfo = new HashMap<String, velnoVexRouteResult>();

	public static class VelnovexColor {
		public int Red;
		public int Green;
		public int Blue;
		public int White;
		public int Brightness;

		public VelnovexColor(int red, int green, int blue, int white,
				int brightness) {
			Red = red;
			Green = green;
			Blue = blue;
			White = white;
			Brightness = brightness;
		}

		public VelnovexColor() {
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
		 * Null or empty input leaves all channels at 0. A missing '#' is added, so "FF8000" and
		 * "#FF8000" both give 255, 128, 0. Color.parseColor throws IllegalArgumentException on
		 * text it cannot parse.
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

		/**
		 * The alpha byte is masked off, so only RGB is printed as six uppercase hex digits, e.g.
		 * 255, 128, 0 -> "FF8000".
		 */
		public String getColorString() {
			int xColor = Color.argb(1, Red, Green, Blue);
			return String.format("%06X", (0xFFFFFF & xColor));
		}
	}

	public static class device_info_t {
		public int ble_stack_ver;
		public int bootlaoder_ver;
		public boolean commission_status;
		public int firmware_ver;
		public int model_number;
	}

	/**
	 * Builds a one-line status label for a node. It returns "" for an unknown MAC, a "Connect"
	 * label for a directly connected node, a "Mesh" label when its route points at a usable
	 * advertiser, and a "Remote" label otherwise.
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
			// Negative bootloader or stack versions are printed as 0x00.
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
		// Routes are keyed by the MAC string, not the byte array, so lookups by equal arrays
		// match.
		if (routeInfo != null) {
			closestAdvertiser = searchDeviceByMAC(routeInfo.macAddress);
		}

		// closestAdvertiser is non-null only when routeInfo was found, so routeInfo.macAddress is
		// safe to read here.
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
	 * Returns -1 when the MAC is not among the known peripherals.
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

	public void setGatewaySsid(byte[] macAddress, String ssid, String password,
			IsSuccessCallBack callBack) {

		Log.d("GatewayWifiConnection",
				"-->>  Calling setGatewaySsid VelnovexSDK for ->"
						+ Arrays.toString(macAddress));

		VelnovexPeripheral i = searchDeviceByMAC(macAddress);

		// Only one of the three gateway callbacks is left set at a time, so the callback of the
		// most recent gateway request is the one stored.
		if (i != null) {

			i._internetCheckLinuxHostCallBack = null;
			i._configCommandLinuxHostCallBack = null;

			i._setSsidCallBack = callBack;
		}

		// The request is sent even when the peripheral is not known locally; in that case no
		// callback is stored.
		sendAPIRequestByMAC(macAddress,
				VelnovexPacking.setGatewaySsid(ssid, password));

	}

	public void setGatewayConfig(byte[] macAddress, String ssid,
			String password, String ipaddress, String subnetmask,
			String gateway, String dns, IsSuccessCallBack callBack) {

		Log.d("GatewayWifiConnection",
				"-->>  Calling setGatewayConfig VelnovexSDK for ->"
						+ Arrays.toString(macAddress));

		// Sum of all field lengths plus 2, which must not exceed 155. Example: 10+12+11+13+11+7+2
		// = 66 is sent.
		int totalLength = ssid.length() + password.length()
				+ ipaddress.length() + subnetmask.length() + gateway.length()
				+ dns.length() + 1 + 1;

		VelnovexPeripheral i = searchDeviceByMAC(macAddress);

		// The callback is stored before the length check, so it stays set even when the request is
		// rejected below.
		if (i != null) {

			i._setSsidCallBack = null;
			i._internetCheckLinuxHostCallBack = null;
			i._configCommandLinuxHostCallBack = callBack;
		}

		if (totalLength <= 155) {
			sendAPIRequestByMAC(macAddress, VelnovexPacking.setGatewayConfig(
					ssid, password, ipaddress, subnetmask, gateway, dns));

		} else {
			// Over-long input is reported synchronously and nothing is sent.
			callBack.run(false);
		}

	}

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

		// The same date/time payload is rebuilt and broadcast once per id in the list, in list
		// order. An empty list sends nothing.
		for (int j = 0; j < l.size(); j++) {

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

		// Kept on the SDK instance rather than per device, so a later getDateTime call overwrites
		// it for every device.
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
		
		// Dummy mode still sends the real request above, then answers the callback synchronously
		// with a default device_info_t whose fields are all 0 or false.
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
		// forceMode takes precedence over autoMode: force -> 0, auto only -> 1, neither -> 2.
		int mode = 0;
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

	public byte[] getGroupBroadcastDataForSocket(byte[] bytes, int groupID) {
		// Runs before the length check, so the caller's array is passed on even when an empty
		// result is returned.
		insertNetworkKey_SeqnumForGroup(bytes);
		// Anything of 4 bytes or fewer has no payload after the first 4 bytes and yields an empty
		// array.
		if (bytes.length <= 4)
			return new byte[] {};

		byte[] temp_byte_arr = new byte[bytes.length - 4];
		System.arraycopy(bytes, 4, temp_byte_arr, 0, temp_byte_arr.length);

		byte[] proxy_mac = null;

		ArrayList<byte[]> proxyMacList = getProxyMacAddressForSocket();

		if (proxyMacList.size() == 0) {

			VelnovexLog.iLogError("[velnoVexSDK_PROXY]",
					" could not find proxy node (2)");

			return new byte[] {};
		}

		// Only the first proxy returned is used.
		proxy_mac = proxyMacList.get(0);
		temp_byte_arr = buildGroupAdvPacket(bytes, groupID);

		byte[] rawAdvPack = VelnovexPacking.injectAdvertisementPacket(temp_byte_arr);

		VelnovexPeripheral p = searchDeviceByMAC(proxy_mac);
		
		// The network key and sequence number are inserted for the proxy node, not for the group.
		insertNetworkKey_SeqnumForNodeMac(p, rawAdvPack);

		return rawAdvPack;
	}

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
		VelnovexPeripheral i = searchDeviceByMAC(macAddress);

		if (i != null) {
			i._resetCallBack = callBack;
		} else {
			// Unknown device in dummy mode: the simulated result goes to the callback and no
			// command is sent.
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
				// Unknown device outside dummy mode: the callback reports false, yet the reset
				// command is still sent below.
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
	 * Packs one command per group into a single advertisement and injects it through the first
	 * proxy. It returns false when the lists differ in size (unless group_list is empty), when
	 * there are no commands, when the commands differ in length, or when the packed size exceeds
	 * 24 bytes.
	 */
	public boolean setMultiPackedGroupCmd(ArrayList<Integer> group_list,
			ArrayList<byte[]> list_of_commands_for_each_group) {

		byte[] temp_byte_buf;
		int group_list_size;
		int group_id;
		int command_size;

		if ((group_list.size() > 0)
				&& (group_list.size() != list_of_commands_for_each_group
						.size())) {
			return false;
		}

		if (list_of_commands_for_each_group.size() == 0) {
			return false;
		}

		// Each group costs 2 id bytes plus the command. Example: with 4-byte commands, 4 groups
		// take 24 bytes and pass, while 5 groups take 30 and are rejected.
		if ((list_of_commands_for_each_group.get(0).length + 2)
				* group_list.size() > 24) {
			return false;
		}

		command_size = list_of_commands_for_each_group.get(0).length;

		// Every command must match the first one's length because a single command_size is passed
		// to the packer.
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

			// The id written is the get_xor_group_id result, not the raw list value.
			group_id = get_xor_group_id(group_list.get(count_velnovex_grp));

			// Little-endian: a value of 0x1234 is written as 0x34 then 0x12.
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

		// Advanced by 2 so the value stays even. It moves on even when no proxy is found below and
		// nothing is sent.
		adv_group_pack_multi_seq_num_even++;
		adv_group_pack_multi_seq_num_even++;

		channel_rx_buffer = VelnovexPacking.buildBLEAdvManufacturerOption(channel_rx_buffer);

		ArrayList<byte[]> mac_d = getProxyMacAddress();

		if (mac_d.size() == 0) {
			// In dummy mode a missing proxy still counts as success.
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

}
