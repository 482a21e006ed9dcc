package com.velnovex.sdk;

import co.velnovex.logger.Log;
import com.velnovex.sdk.callbacks.GetDevInfoCallBack;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javolution.io.Struct;

public class VelnovexSDK {
	
	
	private CopyOnWriteArrayList<VelnovexPeripheral> velnoVexPeripheralArray = new CopyOnWriteArrayList<VelnovexPeripheral>();
	/**
	 * Keyed by the bytesToMacString form of the destination. In each value, ownAddress is the
	 * destination and macAddress is the next-hop node that reported it.
	 */
	private HashMap<String,velnoVexRouteResult> treeMeshRouteInfo = new HashMap<String,velnoVexRouteResult>();
	private VelnovexSDKDelegate delegate;
	private boolean enableDummyMode = false;
	private boolean retriveScanMode = false;
	
	private ArrayList<byte[]> getDevInfoQueryMacAddrQueue;
	private ArrayList<String> knownMacAddrList;
	private boolean pendingDevInfoQueryFlag;

	public static class device_info_t {

		public int ble_stack_ver;
		public int bootlaoder_ver;
		public int firmware_ver;
		public int model_number;
		public boolean commission_status;

	}

	/**
	 * One bit per day, Sunday = 0x01 through Saturday = 0x40. The composites are weekdays 0x3E,
	 * weekends 0x41 and every day 0x7F. They must stay declared after the days they combine.
	 */
	public enum VelnovexWeekDays{
		Sunday(0x01),Monday(0x02),Tuesday(0x04),Wednesday(0x08),Thursday(0x10),
		Friday(0x20),Saturday(0x40),velnoVex_WeekDays(Monday.value | Tuesday.value |Wednesday.value|Thursday.value | Friday.value),
		velnoVex_WeekEnds(Sunday.value | Saturday.value), velnoVex_EveryDay(velnoVex_WeekDays.value| velnoVex_WeekEnds.value);
		private int value;
		private VelnovexWeekDays(int value) {
			this.value=value;
		}
		public int getValue(){
			return this.value;
		}
	};

	/**
	 * Always 7 characters, Sunday first, with "-" for unset days. For example, 0x3E gives
	 * "-MTWTF-". Bits above 0x40 are ignored.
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

	/**
	 * Sends only the head request, then removes it. The next one goes out when its response
	 * arrives in processPendingProxyRequest.
	 */
	private void sendPendingRequest(VelnovexPeripheral velnovexDevice)
	{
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
	 * Queries one MAC at a time. The callback re-enters to drain the queue, so the callback chain
	 * sends queries one by one, never in parallel. The head is removed before the query, so a
	 * failed query is not retried.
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
					if (getDevInfoQueryMacAddrQueue.size() > 0) {
						processGetDevInfoQuery();
					}
				}
			});
		} else {
			VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]"," >>>>> no more" );
		}
	}

	private void removeTreeMeshRouteByDstAddr(byte[] dstAddr) {
		synchronized(treeMeshRouteInfo){
			treeMeshRouteInfo.remove(bytesToMacString(dstAddr));
		}

		// The delegate is notified even when no route was stored for this address.
		if(delegate!=null){
			delegate.removedFromMesh(dstAddr);
		}
	}

	/**
	 * Drops every route whose next hop is the disconnected node. Unlike
	 * removeTreeMeshRouteByDstAddr, the delegate is not notified.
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

	private byte[] getTreeMeshNxtHop(byte[] targetMacAddr) {
		byte[] nxtHopMacAddr = null;

		velnoVexRouteResult routeResult = treeMeshRouteInfo.get(bytesToMacString(targetMacAddr));

		// A next hop is returned only when a route is stored for this exact destination and its
		// next hop differs from the destination itself.
		if(routeResult!=null
				&& Arrays.equals(targetMacAddr,routeResult.ownAddress)
				&& routeResult.macAddress!=null && !Arrays.equals(targetMacAddr,routeResult.macAddress)){

			// A directly connected target needs no relay. Its stale route is dropped, and the
			// delegate is told, before returning null.
			if(!VelnovexBLEDevice.sharedManager().isVelnovexConnected(targetMacAddr)){
				nxtHopMacAddr = routeResult.macAddress;
			}else{
				VelnovexLog.iLogWarn("[velnoVexSDK_PROXY]", "Found connected mac "+bytesToMacString(targetMacAddr)+" in treeMeshRouteInfo ");
				removeTreeMeshRouteByDstAddr(targetMacAddr);
			}
		}

		return nxtHopMacAddr;
	}

	private void processTreeMeshRoutingQuery(byte[] macAddr, int routeInfoLength, byte[] routeInfo) {

		velnoVexRouteResult routeResult;

		VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]"," Route info size = " , String.valueOf(routeInfoLength  ));
		int routeEntrySize = new VelnovexDef.route_query_t().size();

		int response_type_route_query_t = routeEntrySize;

		// The length must be a whole number of route_query_t entries, or the whole report is
		// dropped.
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
			System.arraycopy(routeInfo, apiResponse.size() + i * routeEntrySize, velnovex_mac, 0, 6);

			if (response_type_route_query_t == routeEntrySize) {

				// The copy below throws if route_query_t is ever larger than 10 bytes.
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

		if (!retriveScanMode) {
			processGetDevInfoQuery();
		}
	}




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
		// The format is chosen by divisibility, tried in the order 6, 7, then route_query_t size.
		// A length divisible by both, such as 42, is read as 6-byte v1 entries. A 14-byte reply
		// (14 % 6 = 2, 14 % 7 = 0) is read as two v2 entries.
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

		// Entry i starts at apiResponse.size() + i * route_resp_len, since routeInfo still holds
		// the response header while routeInfoLength counts entry bytes only.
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
					// In v2 the hop count is the last byte of each 7-byte entry. In v1 hops is
					// never assigned, so every v1 entry reports 0 hops.
					hops = routeInfo[apiResponse.size() + (i+1) * route_resp_len - 1];
				}
			}
			VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]"," new_mac = " +  bytesToMacString(velnovex_mac) + " hops = " + hops);
			velnoVexRouteResult routeResult = new velnoVexRouteResult();
			routeResult.hops = hops;
			routeResult.macAddress = velnovex_mac;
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

			// Each MAC is queued for a device-info query only once per SDK instance. The key is
			// the bytesToString form, not the bytesToMacString form used by the tree-mesh map.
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
	 * Every queued request is failed back through processAPIResp with a proxy timeout before the
	 * queue is emptied, so each waiting caller gets a result.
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

		device.pendingRequestQueue.clear();

		if (device.proxyRetryTimer != null) {
			device.proxyRetryTimer.cancel();
			device.proxyRetryTimer = null;
			device.isProxyNodeSendingConnectionBasedMsg = false;
		}
	}

	/**
	 * Returns Integer.MIN_VALUE only for an unknown MAC. A known device gets its stored RSSI
	 * whether or not it is valid.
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

	public void sendAPIRequestByMAC(byte[] macAddress, byte[] data) {

		if (!checkBluetoothStatusOK()) {
			return;
		}

		final VelnovexPeripheral velnovex = searchDeviceByMAC(macAddress);
		insertNetworkKey_SeqnumForNodeMac(velnovex, data);

		// translate requested api to human readable string
		VelnovexPacking.gatt_api_base apiFilter = new VelnovexPacking.gatt_velnovex_general_t(data);
		VelnovexLog.iLogInfo("[velnoVexSDK_API]",bytesToMacString(macAddress)+ " ** Calling **",
				VelnovexApiType.get_velnoVex_API_CMD_STRING(apiFilter.message_type.get()));


		if (velnovex == null && !enableDummyMode) {
			VelnovexLog.iLogError("[velnoVexSDK_API]"," non exisiting mac in peri " , bytesToString(macAddress) );
			return;
		}

		if (!VelnovexBLEDevice.sharedManager().isVelnovexConnected(velnovex.macAddress)) {
			int hops2RemoteNode = searchRemoteNodeMiniHopsByMAC(velnovex.macAddress);
			// A valid RSSI with no mesh path (255 hops) only logs a warning. The request is still
			// sent by proxy.
			if (isRSSIValid(velnovex.RSSI) && hops2RemoteNode == 255) {
				VelnovexLog.iLogWarn("[velnoVexSDK_API]",velnovex.name+ " is in seperate network");
			}
			sendAPIProxyRequestByMAC(macAddress, data, false);
		} else if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(velnovex.macAddress)){
			// Payloads over 37 bytes are split into chunks. The lock keeps the chunks of one
			// payload from interleaving with another chunked send on this instance.
			if(data.length>37){

				ArrayList<byte[]> dataChunkArray = changeToDataChunkArray(data);

				synchronized(this){
					for(final byte[] dataChunk : dataChunkArray){
						// Each chunk gets its own network key and sequence number, not just the
						// original payload.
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
	 * Splits into 10-byte chunks. The last chunk is zero-padded to 10 bytes, and total size and
	 * offset travel with each one. Example: 45 bytes gives offsets 0, 10, 20, 30, 40, and the last
	 * chunk holds 5 data bytes and 5 zeros.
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



}
