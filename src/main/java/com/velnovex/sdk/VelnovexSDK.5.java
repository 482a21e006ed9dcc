package com.velnovex.sdk;
import android.os.Handler;

import co.velnovex.logger.Log;
import com.velnovex.sdk.callbacks.GetGroupIDsCallBack;
import com.velnovex.sdk.callbacks.IsSuccessCallBack;
import com.velnovex.sdk.callbacks.MacAddressListReachableCallback;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VelnovexSDK { 
	
  private int GLOBAL_NETWORK_ID; 
	 
	private static Handler mHandler; 
	/** The delegate. */
	private VelnovexSDKDelegate delegate;
	
	public VelnovexRSSIDelegate rssiDelegate;
	
	/**
	 * Iteration works on a snapshot, so timer threads may add devices while another thread loops
	 * over the list.
	 */
	private CopyOnWriteArrayList<VelnovexPeripheral> velnoVexPeripheralArray = new CopyOnWriteArrayList<VelnovexPeripheral>();
	
	private final Lock resendLock = new ReentrantLock();
	
	private boolean enableDummyMode;
	
	private ArrayList<String> knownMacAddrList; 
	
	private VelnovexPeripheral timeOutiLumiPeripheral;
	
	/**
	 * called for sending api and processing proxy messages
	 */
	private void sendAPIProxyRequestByMAC(final byte[] macAddress , byte[] sendDataX, boolean resending){
		
		if(this.enableDummyMode){
			
		}else{
			
			byte[] backuppacket = sendDataX;
			VelnovexPacking.gatt_velnovex_general_t gatt_velnovex_general = new VelnovexPacking.gatt_velnovex_general_t(sendDataX);
			
			boolean requireResponse = VelnovexApiType.is_proxy_api_require_response(gatt_velnovex_general.message_type.get());
			
			if( gatt_velnovex_general.message_type.get() == VelnovexApiCmdType.VELNOVEX_API_CMD_TREE_MESH)
				requireResponse = false;
			
			Log.i("Check point","API TYPE::"+gatt_velnovex_general.message_type);
			
			VelnovexPeripheral targetiLumiPeripheral = searchDeviceByMAC(macAddress);
			
			if (targetiLumiPeripheral != null) {
	      
	      // This value is both the first delay and the period of the retry timer below: 11 s for
	      // connection-based APIs, 3 s otherwise.
	      if(VelnovexApiType.is_proxy_api_require_connection(gatt_velnovex_general.message_type.get()))
	        targetiLumiPeripheral.proxy_msg_time_out = 11000L;
	      else
	        targetiLumiPeripheral.proxy_msg_time_out = 3000L;
				// While a target awaits a proxy response, new fresh requests that need one are
				// parked rather than sent. The MAC and payload are copied so later changes to the
				// caller's arrays do not affect the parked request. Resends skip this check so a
				// retry is not parked behind itself.
				if (!resending && targetiLumiPeripheral.isExpectingProxyAPIResponse > 0 && requireResponse) {
					
					VelnovexPendingProxyRequest aPendingRequest = new VelnovexPendingProxyRequest();					
					aPendingRequest.targetMacAddress = new byte[macAddress.length];
					aPendingRequest.payload = new byte[backuppacket.length];
					
					System.arraycopy( macAddress, 0, aPendingRequest.targetMacAddress, 0, macAddress.length);
					System.arraycopy( backuppacket, 0, aPendingRequest.payload, 0, backuppacket.length);
					aPendingRequest.api_type = gatt_velnovex_general.message_type.get();					
					aPendingRequest.owner = targetiLumiPeripheral;
					
					targetiLumiPeripheral.pendingRequestQueue.add(aPendingRequest);
					VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]", "----insert proxy msg " + VelnovexApiType.get_velnoVex_API_CMD_STRING( aPendingRequest.api_type ) +
				            "to queue of " + bytesToMacString(targetiLumiPeripheral.macAddress) + "  size = %lu"+ targetiLumiPeripheral.pendingRequestQueue.size());
					
					VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]", "----isExpectingProxyAPIResponse = " + targetiLumiPeripheral.isExpectingProxyAPIResponse +
									  "  pending response type is " + VelnovexApiType.get_velnoVex_API_CMD_STRING(targetiLumiPeripheral.wait_resp_api_type) );
					
					
				} 
        else
        {
					// The network id and sequence number are rewritten in place. backuppacket is
					// the same array, so it sees the new bytes too.
					if (resending)
						sendDataX = insertNetworkKey_SeqnumForNodeMac(targetiLumiPeripheral,sendDataX);
					
					ArrayList<byte[]> macAddrList = new ArrayList<byte[]>();
					byte sendPacket[];
					
					// Add the MAC address of the target node
					macAddrList.add( macAddress );
					
					sendPacket = VelnovexPacking.apiProxyByMAC(macAddrList, sendDataX);
	        // Nodes the proxy message is sent through
	        ArrayList<byte[]> macAddrListForProxy = new ArrayList<byte[]>(); 
	        
	        // If the target itself is connected with a valid RSSI, it is used as its own proxy.
	        // Otherwise the proxy list from getProxyMacAddress is used.
	        byte[] weakestiLumi = null;
	        
	        
	        // Only connected nodes with a valid RSSI are considered
	       CopyOnWriteArrayList<VelnovexPeripheral>  connectediLumis = getConnectedPeriphralsWithValidRSSI();
	       
	       
	       for (VelnovexPeripheral iLumis : connectediLumis)
	          {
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
	            macAddrListForProxy = getProxyMacAddress(); 
	          }
					
					
					// With no proxy available, the failure is reported at once and no retry timer
					// is started.
					if( macAddrListForProxy.size() == 0 ){
						VelnovexLog.iLogError("[velnoVexSDK_PROXY]", " could not find proxy node (3)");
						processAPIResp(targetiLumiPeripheral,gatt_velnovex_general.message_type.get(),VelnovexApiStatus.VELNOVEX_API_ERROR_PROXY_RETRY_TIMEOUT,0,null);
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
				    
            // A tree-mesh proxy gets a compact packet with the common header removed, but only for
            // payloads of at most 13 bytes. The loop then stops after that one proxy.
            if ( (treemeshflag == true) && sendDataX.length <= 13)
            {
              byte[] origPacket = VelnovexPacking.removeAPICommonHeader(sendDataX); 
              sendPacket = VelnovexPacking.apiProxyTreeMeshByMAC( macAddress , origPacket);
            }
            sendAPIRequestByMAC(macAddr, sendPacket);
						VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", "Send proxy msg through " + bytesToString(macAddr) + " to target " + bytesToString(macAddress));
						
						// A connection-based request goes through the first proxy only. That proxy
						// is flagged unless it is the target itself.
						if(VelnovexApiType.is_proxy_api_require_connection(gatt_velnovex_general.message_type.get())){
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
                // An API without a response is sent twice through each proxy, because no retry
                // timer will follow it.
                sendAPIRequestByMAC(macAddr, sendPacket); 
              }  
							
					}
					
					if (requireResponse) {
						
						if(!resending){
							
							VelnovexPendingProxyRequest aPendingRequest = new VelnovexPendingProxyRequest();
							aPendingRequest.targetMacAddress = new byte[macAddress.length];
							aPendingRequest.payload = new byte[backuppacket.length];
							System.arraycopy(macAddress, 0, aPendingRequest.targetMacAddress, 0, macAddress.length);
							System.arraycopy(backuppacket, 0, aPendingRequest.payload, 0, backuppacket.length);
							aPendingRequest.api_type = gatt_velnovex_general.message_type.get();
							aPendingRequest.owner = targetiLumiPeripheral;
							
							VelnovexLog.iLogDebug("[velnoVexSDK_PROXY]", " wait resp, push request in retry timers " +
											 VelnovexApiType.get_velnoVex_API_CMD_STRING(aPendingRequest.api_type) + "  targetmac " + bytesToMacString(macAddress));
							
							//1.0 scheduled a local timer to retry
							targetiLumiPeripheral.proxyRetryTimer = new Timer(); 
							
							// The request is held in a final local so the anonymous TimerTask can
							// capture it.
							final VelnovexPendingProxyRequest newRequest = aPendingRequest;  
							  
							// The first run is after proxy_msg_time_out, then every
							// proxy_msg_time_out, until resendProxyAPIMsg cancels the timer.
							targetiLumiPeripheral.proxyRetryTimer.scheduleAtFixedRate(new TimerTask() {
								   @Override
								   public void run() {
									do{
									      resendProxyAPIMsg(newRequest);
									   }while(false);
									}
							  }, targetiLumiPeripheral.proxy_msg_time_out, targetiLumiPeripheral.proxy_msg_time_out);
							
							// The counter drives the retry budget. A normal request goes from 0 to
							// 1, so the first timer tick resends and drops it to 0, and the second
							// tick gives up. With the 3000 ms period, that is a resend at 3 s and
							// a timeout at 6 s.
							targetiLumiPeripheral.isExpectingProxyAPIResponse++;
							targetiLumiPeripheral.wait_resp_api_type = aPendingRequest.api_type;
							
							if(VelnovexApiType.is_proxy_api_require_connection(gatt_velnovex_general.message_type.get()))
							{
							  // A value of 7 is outside the 1..6 range that resendProxyAPIMsg
							  // retries. A connection-based request is therefore never resent; the
							  // first tick after 11 s reports the timeout.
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
	 * Marks a proxy as carrying a connection-based message for 11 s, the same period used for such
	 * APIs. Tree-mesh proxies are left unmarked.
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
	 * Runs on the retry timer's thread. The lock keeps two retries from touching the same counters
	 * and queue at once. On the failure path it cancels the timer, reports one timeout, and
	 * empties the owner's whole pending queue.
	 */
	private void resendProxyAPIMsg(VelnovexPendingProxyRequest pendingRequest)
	{
	  
	   if( (pendingRequest == null) || (pendingRequest.owner == null) )
	     return;
	   resendLock.lock(); // block until condition holds
	   int hops = searchRemoteNodeMiniHopsByMAC(pendingRequest.targetMacAddress);
	   
	   // A retry happens only while the counter is 1..6 and the target is reachable through a
	   // proxy. A hop count of 0 means the target is directly connected or no connected node has
	   // any routes. A hop count of 255 means routes exist but none reach the target. Both end the
	   // retries.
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
       // The failed request is put at the head so the loop below logs it with the rest. The whole
       // queue is then cleared, so none of the parked requests is ever sent.
       pendingRequest.owner.pendingRequestQueue.add(0, pendingRequest);
       
       timeOutiLumiPeripheral = pendingRequest.owner;
       
       // A pending commission callback gets the failure in place of processAPIResp, and it is
       // cleared so it fires once.
       if (timeOutiLumiPeripheral._CommissionCallBack != null) {
    	   timeOutiLumiPeripheral._CommissionCallBack.run(false);
    	   timeOutiLumiPeripheral._CommissionCallBack = null;
    	   timeOutiLumiPeripheral.lastCommissionStatsTimeStamp = 
					(long) ( new Date().getTime() / 1000);
    	 } else processAPIResp(timeOutiLumiPeripheral,apiType,VelnovexApiStatus.VELNOVEX_API_ERROR_PROXY_RETRY_TIMEOUT,0,null);
       
       synchronized (timeOutiLumiPeripheral.pendingRequestQueue) 
       {
      Iterator<VelnovexPendingProxyRequest> permItr = timeOutiLumiPeripheral.pendingRequestQueue.iterator();
         while (permItr.hasNext())
         {
           VelnovexPendingProxyRequest aPermRequest = (VelnovexPendingProxyRequest) permItr.next();
           VelnovexLog.iLogInfo("[velnoVexSDK_PROXY]", "Removing request for " + bytesToMacString(aPermRequest.targetMacAddress) + " and API " + VelnovexApiType.get_velnoVex_API_CMD_STRING(aPermRequest.api_type) );
         }
       }
       
       timeOutiLumiPeripheral.pendingRequestQueue.clear();
	   }
	   resendLock.unlock();
	}
	   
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
		// For a non-null MAC this method never returns null. An unknown MAC is registered as a new
		// peripheral that holds the caller's array.
		if (macAddress == null) {
			return null;
		}
		for (VelnovexPeripheral device : velnoVexPeripheralArray) {
			if (Arrays.equals(device.macAddress, macAddress)) {
				return device;
			}
		}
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
		
		// 255 survives when connected nodes have routes but none reach the target. When no
		// connected node has any route, the result is 0 instead.
		int minHops=255;
		Iterator<VelnovexPeripheral> it = velnoVexPeripheralArray.iterator();
		boolean routesNotFount= true;
		
		while(it.hasNext()) {
			VelnovexPeripheral aiLumiPeri = (VelnovexPeripheral)it.next();
			
			// if macaddress is not in Connect ignore it
			if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(aiLumiPeri.macAddress)) {
				int numberOfRoutes= aiLumiPeri.routeInfoList.size(); 
				if (numberOfRoutes > 0) {
					routesNotFount= false;
					// Route tables are keyed by bytesToString of the MAC, not by the byte array.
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
		int minHop = getNodeMinHopsMAC(remoteNodeMac);
		return minHop;
	}
	
	/**
	 * Get connected iLumis with a valid signal strength
	 * @return a CopyOnWriteArrayList that contains connected iLMs with a valid RSSI
	 */
	private CopyOnWriteArrayList<VelnovexPeripheral>  getConnectedPeriphralsWithValidRSSI() {
		CopyOnWriteArrayList<VelnovexPeripheral> output = new CopyOnWriteArrayList<VelnovexPeripheral>();
		for (VelnovexPeripheral velnovex : velnoVexPeripheralArray) {
			if (VelnovexBLEDevice.sharedManager().isVelnovexConnected(velnovex.macAddress) && isRSSIValid((int)velnovex.RSSI)) {
				output.add(velnovex);
			}
	    }
	  return output;	
	}
	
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
		
		// Writes the network id little-endian into bytes 0-3; for example, 0x12345678 becomes 78
		// 56 34 12. The array must hold at least 5 bytes.
		sendDataX[0] = (byte) (GLOBAL_NETWORK_ID & 0xFF);
	 	sendDataX[1] = (byte) (GLOBAL_NETWORK_ID >> 8 & 0xFF);
	 	sendDataX[2] = (byte) (GLOBAL_NETWORK_ID >> 16 & 0xFF);
	 	sendDataX[3] = (byte) (GLOBAL_NETWORK_ID >> 24 & 0xFF);
		
		// The cast keeps only the low 8 bits, so 258 is sent as 0x02. Sequence numbers are
		// expected to stay even and advance by 2 per call.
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
		
		for (VelnovexPeripheral device : velnoVexPeripheralArray) {
			if (Arrays.equals(device.macAddress, newDevice.macAddress)) {
				return;
			}
		}
		VelnovexLog.iLogInfo("[velnoVexSDK_API]", "addSavedDevice macAddress = " + bytesToString(newDevice.macAddress));
		velnoVexPeripheralArray.add(newDevice);
	}
	
	private void restartBLEReminder(final VelnovexPeripheral from) {
		
		from.bluetoothStackErrorCount = from.bluetoothStackErrorCount + 1;
		
		// The delegate is told about a stack error on every fourth call, then the count restarts.
		// The peripheral is disconnected on every call.
		if( from.bluetoothStackErrorCount >= 4) {
			from.bluetoothStackErrorCount=0;
			VelnovexLog.iLogError("[velnoVexSDK_BLUETOOTH]", "Android Bluetooth stack failed to discover services, need to restart Android" );
			if (this.delegate != null) {
				  // The delegate is posted to mHandler, so it runs on that handler's thread rather
				  // than the caller's.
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
	
	public void setGroupID(final byte[] macAddress, int groupID, IsSuccessCallBack callback)  {
		VelnovexPeripheral targetVelnovex = searchDeviceByMAC(macAddress);
		if (targetVelnovex != null) {
			// The callback is stored before the request is sent, so a reply arriving at any point
			// can find it.
			targetVelnovex._setGroupCallBack = callback;
		} 
		byte[] setGroupMsg = VelnovexPacking.setGroupID(groupID);
		this.sendAPIRequestByMAC(macAddress, setGroupMsg);
	}
	
	public void setGroupID(int newGroupID, int destGroupID)  {
		byte[] str = VelnovexPacking.setGroupID(newGroupID);
		this.sendAPIRequestBroadCastModeThroughBulb(str, destGroupID);
	}
	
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
	
	
	public void getGroupID(final byte[] macAddress, GetGroupIDsCallBack callback) {
		VelnovexPeripheral targetVelnovex = searchDeviceByMAC(macAddress);
		if (targetVelnovex != null) {
			targetVelnovex._getGroupIDCallbBack = callback;
			
			byte[] getGroupMsg = VelnovexPacking.getGroupIDs();
			this.sendAPIRequestByMAC(macAddress, getGroupMsg);
		} 

	}
	
	public void commissionWithId(final byte[] macAddress, int groupID , int nodeID, IsSuccessCallBack callback) {
		VelnovexPeripheral validiLumi = searchDeviceByMAC(macAddress);
		if(validiLumi != null){
			validiLumi._CommissionCallBack = callback;
			byte[] str = VelnovexPacking.commissionWithId(GLOBAL_NETWORK_ID, groupID, nodeID);
      this.sendAPIRequestByMAC(macAddress, str);
      if(VelnovexBLEDevice.sharedManager().isVelnovexConnected(macAddress)){
      	VelnovexLog.iLogDebug("[velnoVexSDK_API]", "velnovex commissioned; macAddress=" + macAddress+", groupID="+groupID+", nodeID="+nodeID);
      	
      	// A connected bulb with firmware 349 or older is reported commissioned right after
      	// sending, without waiting for a reply.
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
      	
      	// When the bulb is not connected, success is reported right after sending.
      	validiLumi._CommissionCallBack.run(true);
      }
		}
		
		// DUMMY MODE
		if(this.enableDummyMode){
			VelnovexLog.iLogDebug("[velnoVexSDK_API]", "DUMMY MODE ENABLED; velnovex=" + validiLumi);
			boolean status = DUMMY_MODE_STATUS();
			if(status == false) {
				VelnovexLog.iLogError("[velnoVexSDK_API]", "Unable to commission velnovex; macAddress=" + macAddress+", groupID="+groupID+", nodeID="+nodeID);
			}
			if(status == true) {
				VelnovexLog.iLogDebug("[velnoVexSDK_API]", "velnovex commissioned; macAddress=" + macAddress+", groupID="+groupID+", nodeID="+nodeID);
			}
			// In dummy mode the callback also receives DUMMY_MODE_STATUS, after any call made
			// above.
			if (callback != null) {
				callback.run(status);
			}
		}
	}
	
	/**
	 * A MAC counts as reachable if it is connected, has a tree route, or its bytesToMacString form
	 * is in knownMacAddrList.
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
		
		// An empty input reports true with a null list. Otherwise the callback gets false and only
		// the unreachable MACs.
		if (list.size() == 0) {
			_callback.completion(true, null);
		} else {
			_callback.completion(false, list);
		}
	}
	
}
