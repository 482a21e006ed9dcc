/*
 * Holds the state the SDK keeps for one peripheral: its identity, scanned signal strength, version
 * numbers, mesh route entries, pending proxy requests with their timers, and one callback slot per
 * kind of request. The constructor creates the request queue, the sample list, two of the three
 * timers and an empty response buffer, so these can be used without null checks;
 * pendingConnectTimer starts null. calcuateAverageRSSI turns each raw reading into a running
 * average over a bounded sample list. All fields are public and are read and written directly.
 */
package com.velnovex.sdk;

import com.velnovex.sdk.callbacks.GetBytesCallBack;
import com.velnovex.sdk.callbacks.GetColorCallBack;
import com.velnovex.sdk.callbacks.GetDevInfoCallBack;
import com.velnovex.sdk.callbacks.GetGroupIDsCallBack;
import com.velnovex.sdk.callbacks.GetNumberCallBack;
import com.velnovex.sdk.callbacks.GetNumbersCallBack;
import com.velnovex.sdk.callbacks.GetPwrStatusCallBack;
import com.velnovex.sdk.callbacks.GetTempVoltageCallBack;
import com.velnovex.sdk.callbacks.GetTimeCallBack;
import com.velnovex.sdk.callbacks.GetiBeaconUUIDCallBack;
import com.velnovex.sdk.callbacks.GetiBeanconNumberCallBack;
import com.velnovex.sdk.callbacks.IsSuccessCallBack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.locks.ReentrantLock;

public class VelnovexPeripheral
{
	/**
	 * Starts null, a third state apart from true and false, and stays null until something assigns
	 * it.
	 */
	public Boolean isCommissioned = null;

	public byte[] macAddress;
	
	public String name;
	
    public int RSSI;
    
    public int modelNumber;
    public int ble_stack_ver;
    /**
     * Starts at -1, while the other version fields start at 0.
     */
    public int firmware_ver = -1;
    public int bootloader_ver;
    public boolean isRemoteNode;
    public boolean isGotDevInfo;
	public boolean isProxyNodeSendingConnectionBasedMsg;
	public long lastCommissionStatsTimeStamp;
	public boolean doNotReconnect;
	public int routingEntryAmount;
	public HashMap<String, velnoVexRouteResult> routeInfoList = new HashMap<String, velnoVexRouteResult>();
	/**
	 * The constructor masks a random int with 0xfe, so the value is always even and within 0 to
	 * 254; for example, nextInt() returning -7 (0xFFFFFFF9) masks to 0xF8, which is 248.
	 */
	public int api_seq_num_even;
	
	public VelnovexPeripheral()
	{
		super();
		new ReentrantLock();
		this.isRemoteNode = true;
		this.doNotReconnect = false;
		//random even starting sequence number
		this.api_seq_num_even = (new Random().nextInt()) & 0xfe;
		
        // Wrapped with Collections.synchronizedList so that single adds and removes from timer
        // threads and other threads don't corrupt it; iterating over it still needs a synchronized
        // block on the list.
        pendingRequestQueue = Collections.synchronizedList(new ArrayList<VelnovexPendingProxyRequest>());
    
         isExpectingProxyAPIResponse = 0;
         bluetoothStackErrorCount = 0;

        // Each java.util.Timer starts its own background thread when it is built, so every
        // peripheral owns two timer threads from construction onward.
        proxyRetryTimer = new Timer();
        
        pendingConnectTimer = null;
        
        discoverServiceTimer = new Timer();

		rssiSamples = new ArrayList<Integer>();

		treeMeshEnabled = false;

		// Empty rather than null, so its length can be read before any chunk arrives.
		chunkedResp = new byte[0];
	}


	public boolean isAlreadyConnected;//a flag to identify if the Android stack believes it is connected
	

	
    public void calcuateAverageRSSI(int newRSSIValue)
    {
        //if we encounter a non-detectable rssi value
        if (newRSSIValue == 127)
        {
            return;
        }

        this.rssiSamples.add(newRSSIValue);
        // With two or fewer samples, RSSI is simply the latest raw reading.
        this.RSSI = newRSSIValue;

        //we will start calculating average if more than 2 rssi samples available
        if (this.rssiSamples.size() > 2)
        {
            //get the total rssi value
        	int sum = 0;
        	for(Integer i: this.rssiSamples)
        	{
        		sum += i.intValue();
        	}

            //get the average rssi
            this.RSSI = sum / this.rssiSamples.size();

            //we will only keep the last 10 samples
            if (this.rssiSamples.size() > 10)
            {
                // The oldest sample is dropped only after the average is taken, so an average can
                // cover 11 samples, and the list is then cut back to 10.
                this.rssiSamples.remove(0);
            }
        }
    }




    public int bluetoothStackErrorCount;

    public byte[] chunkedResp;

    public VelnovexApiCmdType wait_resp_api_type;

    public long proxy_msg_time_out; 

    public Timer proxyRetryTimer;
    public Timer pendingConnectTimer;
    public Timer discoverServiceTimer;

    public VelnovexSDK.VelnovexColor colorStatus;

    public ArrayList<Integer> rssiSamples;
    
    public boolean treeMeshEnabled;

	public List<VelnovexPendingProxyRequest> pendingRequestQueue;

	public int isExpectingProxyAPIResponse;


	/**
	 * Each field holds one callback, so each slot can keep only one waiting caller at a time.
	 */
	public IsSuccessCallBack _resetCallBack,_astroLatLngCallBack,_deleteAlarmCallBack,_defaultAstroScheduleCallBack,_configCommandLinuxHostCallBack,_internetCheckLinuxHostCallBack,_ChangeGroupIdCallBack,_CommissionCallBack,_CheckReachableCallBack,_blinkWithRespCallBack,
	_setNodeIDCallBack,_delAllGroupIDCallBack,_delGroupIDCallBack,_setGroupCallBack,_setColorWithRespCallBack,_setDateTimeCallBack,_setActionDataCallBack,_setConnectCallback,_setSsidCallBack,_setCalendarEventCallBack,_setDefaultActionCallBack,_consolidatedAPISuccessCallBack,_generalSuccessCallBack,_setiBeaconInfoCallBack,_setDailyAlarmCallBack;
       
	public GetBytesCallBack _getAlarmDataCallBack,_sendProxyAPIByMacArrayCallback;
	
	public GetNumbersCallBack _sendFTOAHeaderCallBack;
	public GetNumberCallBack _getHardwareTypeHandler,_getNodeIDCallbBack,_astroMetaDataCallBack;
	public GetDevInfoCallBack _getDeviceInfoHandler;
	public GetPwrStatusCallBack _getpwrStatusCallback;
	public GetColorCallBack _getColoCallBack;

	public GetTimeCallBack _getDateTimeCallBack,_getAlarmTimeCallBack;
	public GetTempVoltageCallBack _getTempVoltage;
	public GetGroupIDsCallBack _getGroupIDCallbBack;
	public GetiBeanconNumberCallBack _getiBeaconNumberCallBack;
	public GetiBeaconUUIDCallBack _getiBeaconUUIDCallBack;

}
