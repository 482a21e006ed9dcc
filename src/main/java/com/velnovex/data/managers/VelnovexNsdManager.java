/*
 * Finds gateways on the local network by Bonjour discovery of the "_velnoVex._tcp" service type
 * and caches their address, port and MAC by lowercased MAC. init must run before startDiscovery,
 * because it builds the RxBonjour instance that discovery uses. Each resolved service fills a
 * SocketDetails entry and broadcasts the MAC, and getSocketDetailsForMacAddress later reads that
 * cache. discoveryStartTime throttles restarts and is shared between the caller and the event
 * callbacks.
 */
package com.velnovex.data.managers;

import android.content.Context;

import co.velnovex.logger.Log;

import com.amazonaws.util.StringUtils;
import com.velnovex.data.models.SocketDetails;
import com.velnovex.data.serviceagents.ServiceAgentBase;
import com.velnovex.data.utils.AppHelper;

import de.mannodermaus.rxbonjour.BonjourEvent;
import de.mannodermaus.rxbonjour.BonjourService;
import de.mannodermaus.rxbonjour.RxBonjour;
import de.mannodermaus.rxbonjour.drivers.jmdns.JmDNSDriver;
import de.mannodermaus.rxbonjour.platforms.android.AndroidPlatform;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.Inet4Address;
import java.util.HashMap;
import java.util.Map;

/**
 * Discover/Resolve Velnovex Devices.
 */

public class VelnovexNsdManager {

    private static final String TAG = VelnovexNsdManager.class.getSimpleName();
    private static VelnovexNsdManager instance = null;

    protected RxBonjour rxBonjour;

    private Context context;
    /**
     * Entries are added or replaced, never removed by discovery events; only clearServiceMap
     * empties it.
     */
    private HashMap<String, SocketDetails> serviceMap = new HashMap<>();//Map to cache detected gateways.
    /**
     * Zero means no discovery is waiting for its first event, so the next startDiscovery may run.
     */
    private long discoveryStartTime = 0;

    protected Disposable mDisposable;

    /**
     * Get Shared instance
     */
    public static VelnovexNsdManager sharedManager() {
        if (instance == null) {
            instance = new VelnovexNsdManager();
        }

        return instance;
    }

    /**
     * Initialize Manager.
     */
    public void init(Context context) {
        // Must be called before startDiscovery, which uses rxBonjour, and before broadcasts, which
        // use this context.
        this.context = context;

        RxBonjour.Builder builder = new RxBonjour.Builder();
        builder.platform(AndroidPlatform.create(this.context));
        builder.driver(JmDNSDriver.create());
        rxBonjour = builder.create();
    }

    /**
     * Start discovering gateways.
     */
    public void startDiscovery() {

        if (!ServiceAgentBase.checkReachability()) {
            return;
        }

        try {

            // Throttles restarts while a discovery has produced no event yet. For example, after a
            // start at time T, a call at T+10s is skipped, while a call at T+16s restarts it.
            // Because discoveryStartTime begins at 0, the first call always proceeds.
            long currentTime = System.currentTimeMillis();
            long timeDiff = currentTime - discoveryStartTime;
            long seconds = timeDiff / 1000;
            if(seconds < 15){
                Log.i(TAG, "Waiting for completion discovery");
                return;
            }

            // Disposes the previous subscription so only one discovery stream is active at a time.
            stopDiscovery();

            Log.v(TAG, "Discovery Started...");

            discoveryStartTime = System.currentTimeMillis();
            mDisposable = rxBonjour.newDiscovery("_velnoVex._tcp")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bonjourEvent -> {
                        // Any event, even a removal, clears the throttle so the next
                        // startDiscovery can restart at once.
                        discoveryStartTime = 0;
                        // Removal events are ignored, so a gateway that has left the network stays
                        // in serviceMap.
                        if (bonjourEvent instanceof BonjourEvent.Removed) {
                            return;
                        }
                        BonjourService bonjourService = bonjourEvent.getService();

                        Map<String, String> mapList = bonjourService.getTxtRecords();
                        Inet4Address addr = bonjourService.getV4Host();

                        // Services without an IPv4 host are neither cached nor announced.
                        if (addr != null) {
                            Log.v(TAG, "txtRecords " + mapList.toString());
                            String portString = mapList.get("tcpport");
                            String macString = mapList.get("mac_address");
                            SocketDetails socketDetails = new SocketDetails(bonjourService);
                            socketDetails.macAddress = macString;
                            socketDetails.ipAddress = addr;
                            // Port comes from the "tcpport" TXT record, and the entry key and
                            // broadcast payload both come from "mac_address".
                            socketDetails.port = Integer.parseInt(portString);
                            // Keyed by the lowercased mac_address TXT value; a later
                            // record for the same value replaces the earlier one.
                            serviceMap.put(StringUtils.lowerCase(macString), socketDetails);

                            String action = "NOTIF_GATEWAY_DISCOVERED";
                            // The raw MAC, not the lowercased key, is sent, so receivers should
                            // lowercase it or use getSocketDetailsForMacAddress.
                            AppHelper.sendBroadcast(context, action, macString);
                        }
                    }, t -> {
                        discoveryStartTime = 0;
                        Log.e(TAG, "Error during Discovery -->> " + t.getMessage());
                    });

        } catch (Exception ex) {
            // reset so the next call can start a new discovery
            discoveryStartTime = 0;
            Log.e(TAG, "startDiscovery ex: " + ex.getMessage());
        }
    }

    /**
     * Stop Discover.
     */
    public void stopDiscovery() {
        // The disposable is not cleared, so later calls dispose the same subscription again.
        Log.v(TAG, "Discovery Stopped...");
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }

    /**
     * Get the cached IP and Port Details for the mac address.
     */
    public SocketDetails getSocketDetailsForMacAddress(String macAddress) {

        // Lowercased to match the keys written during discovery, so lookups ignore MAC case.
        macAddress = StringUtils.lowerCase(macAddress);

        //For debugging.
        for (String mac : serviceMap.keySet()) {
            Log.i("SocketManager", "macs:" + mac + "ip:" + serviceMap.get(mac).ipAddress + " port:" + serviceMap.get(mac).port);
        }

        // Null means no gateway with this MAC has been resolved since the map was last cleared.
        if (!serviceMap.containsKey(macAddress)) {
            return null;
        }

        return serviceMap.get(macAddress);
    }

    /**
     * Clear all cached mac/socket detail matches.
     */
    public void clearServiceMap(){
        // Removes all cached gateways; later lookups return null until discovery resolves them
        // again.
        serviceMap.clear();
    }
}
