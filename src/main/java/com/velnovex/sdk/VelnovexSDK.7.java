package com.velnovex.sdk;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.os.Handler;

import co.velnovex.logger.Log;

import com.velnovex.sdk.callbacks.GetBytesCallBack;
import com.velnovex.sdk.callbacks.GetNumbersCallBack;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

import javolution.io.Struct;

// This file is one excerpt of the VelnovexSDK class. It covers group and proxy API dispatch,
// advertisement packet building, and device discovery-timer and DFU handling.
// Members from the rest of the class that this excerpt uses:
//   public static String bytesToString(byte[] bs)
//   public void enterDeepSleepMode()
//   private void startScanProcess()
//   public void stopSearchVelnovex()
//   public boolean isSDKConnected()
//   public String bytesToMacString(byte[] bs)
//   private byte[] getTreeMeshNxtHop(byte[] bs)
//   private CopyOnWriteArrayList<byte[]> getAllConnectedMacAddr()
//   public void sendAPIRequestByMAC(byte[] bs, byte[] bs1)
//   private void setConnectionProxyFlag(byte[] bs)
//   private boolean checkBluetoothStatusOK()
//   public VelnovexPeripheral searchDeviceByMAC(byte[] macAddress)
//   private byte[] insertNetworkKey_SeqnumForNodeMac(VelnovexPeripheral peripheral, byte[] bs)
public class VelnovexSDK {

    private static Handler mHandler;
    private int GLOBAL_NETWORK_ID;
    private int dfuKey;
    private boolean enableDummyMode;
    private int group_api_seq_num_odd;
    private boolean isUsingProxyMode;
    private boolean periManagerBroadcastOn;
    private CopyOnWriteArrayList<VelnovexPeripheral> velnoVexPeripheralArray = new CopyOnWriteArrayList<VelnovexPeripheral>();
    private int velnovex_index = 0;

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

    private ArrayList<byte[]>getProxyMacAddressForSocket()
    {
        ArrayList<byte[]> connectedMacArray = new ArrayList<byte[]>();
        VelnovexPeripheral device = new VelnovexPeripheral();
        int counter = 0;

        // Same rotation as getProxyMacAddress, but without checking the connection. Any two
        // consecutive entries from the current index are returned, or fewer if the list is
        // shorter.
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
     * An 8-byte image header: a 4-byte size, then a 2-byte version and a 2-byte model number.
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

    public void sendFimwareHeaderByMAC(byte [] macAddr,byte[] fwData, GetNumbersCallBack FTOACallBack)
    {
        byte[] data = null;

        VelnovexPacking.gatt_velnovex_ftoa_img_info_t pkt= new VelnovexPacking.gatt_velnovex_ftoa_img_info_t();
        pkt.network_key.set(GLOBAL_NETWORK_ID);
        pkt.message_type.set(VelnovexApiCmdType.VELNOVEX_API_CMD_FTOA_PUSH_IMG_INFO);
        // The size, version and model fields are read from the start of the firmware image.
        img_hdr_short_t nimgHeader = new img_hdr_short_t(fwData);
        pkt.img_info.image_byte_size.set(nimgHeader.image_byte_size.get());
        pkt.img_info.ver.set(nimgHeader.ver.get());
        pkt.img_info.model_num.set(nimgHeader.model_num.get());

        data = VelnovexPacking.extracByteArrayFromByteBuffer(pkt.getByteBuffer());

        VelnovexPeripheral device= searchDeviceByMAC(macAddr);//search the velnovex device through macaddr
        // For an unknown MAC nothing is sent and the callback never runs.
        if(device != null) {
            insertNetworkKey_SeqnumForNodeMac(device, data);//insert Network key and SeqeunceNumber
            device._sendFTOAHeaderCallBack  = FTOACallBack;
            // In dummy mode success is reported at once, before the header is sent.
            if(enableDummyMode) FTOACallBack.Run(true, 0,0);
            sendAPIRequestByMAC(macAddr, data);
        }
    }

    private byte[] buildGroupAdvPacketWithoutManufacturerOption(byte[] data, int dstNodeGroupID)
    {
        byte[] msgptr ;

        byte[] newdata = VelnovexPacking.removeAPINetworkKey(data);

        VelnovexDef.velnoVex_adv_api_id_t pktHeader = new VelnovexDef.velnoVex_adv_api_id_t();
        pktHeader.velnovex_id.set(64206);
        pktHeader.msg_type.set((short) VelnovexDef.velnoVex_adv_pkt_type.VELNOVEX_AD_MSG_PROXY_API_GROUP_ID.getValue());
        // The low nibble of the group sequence counter goes into ttl_seq_num on top of 0x40. The
        // counter steps by 2, so its parity never changes and the nibble repeats every 8 packets.
        // For example, a counter of 5 gives 0x45, then 0x47, and after 0x4D the nibble wraps back
        // to 0x4F, 0x41.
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
        // Payloads over 22 bytes go through a separate DynamicPayload buffer. The header is copied
        // without its fixed payload field, and the payload bytes are appended after it.
        if(newdata.length > 22){
            VelnovexDef.velnoVex_adv_api_id_t pktHeader = new VelnovexDef.velnoVex_adv_api_id_t();
            pktHeader.velnovex_id.set(64206);
            pktHeader.msg_type.set((short) VelnovexDef.velnoVex_adv_pkt_type.VELNOVEX_AD_MSG_PROXY_API_GROUP_ID.getValue());
            // Same sequence rule as the short branch below. A group send spends two counter steps:
            // one in insertNetworkKey_SeqnumForGroup and one here.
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
        // Only the low 16 bits of the group id are kept, XORed with the top 16 bits of the network
        // id. For example, group 0x0003 on network 0x12340000 gives 0x1234 ^ 0x0003 = 0x1237.
        return (group_id & 0x0000FFFF) ^ ((GLOBAL_NETWORK_ID >> 16) & 0x0000FFFF);
    }

    private void injectAdvertisementPacket(byte[] proxyAddr, byte[] data)
    {
        byte []packedData = VelnovexPacking.injectAdvertisementPacket(data);
        sendAPIRequestByMAC(proxyAddr, packedData);
    }
    public void sendAPIRequestBroadCastModeThroughBulb(byte [] data, int dstGroupNodeID)
    {

        VelnovexPacking.gatt_velnovex_general_t pkt = new VelnovexPacking.gatt_velnovex_general_t(data);
        VelnovexLog.iLogInfo(new StringBuilder().append("[").append("velnoVexSDK_API").append("]").toString(), new StringBuilder()
                .append("** Calling %s Group mode **").append(VelnovexApiType.get_velnoVex_API_CMD_STRING(pkt.message_type.get()))
                .toString());
        //insert network key and sequence number to gatt_api_packet
        insertNetworkKey_SeqnumForGroup(data);

        // Outside proxy mode nothing is sent from here. Only the advertising-on case is logged.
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
        VelnovexPacking.gatt_velnovex_general_t pkt = new VelnovexPacking.gatt_velnovex_general_t(data);
        VelnovexLog.iLogInfo(new StringBuilder().append("[").append("velnoVexSDK_API").append("]").toString(), new StringBuilder()
                .append("** Calling %s Group mode **").append(VelnovexApiType.get_velnoVex_API_CMD_STRING(pkt.message_type.get()))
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
        // The first 4 bytes hold the network key written earlier, so a packet with no more than
        // that carries no API body.
        if(proxyData.length > 4)
        {
            byte[] adv_proxy_data = new byte[proxyData.length - 4];
            System.arraycopy(proxyData, 4, adv_proxy_data, 0, proxyData.length - 4);

            ArrayList<byte[]> connectedAddr = getProxyMacAddress();
            if (connectedAddr.size()> 0) {
                byte[] dataByte = buildGroupAdvPacket(proxyData, dstNodeGroupID);
                // Only the first proxy returned is used. The second candidate is ignored here.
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

            // This is fetched before the advertiser check, so the round-robin index advances even
            // when the phone advertises itself.
            ArrayList<byte[]> connectedAddr = getProxyMacAddress();
            // The phone's own BLE advertiser is preferred when available. Relaying through a
            // connected bulb is the fallback.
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
                        // An advertiser that is already running is stopped first, so a later
                        // broadcast is not refused for the same reason.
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

    public void sendProxyAPIRequestByMACArray(ArrayList<byte[]> macAddrArray, byte[] data, GetBytesCallBack SendProxyByMacArrayCallBack)
    {
        boolean findTarget =false;
        // An empty target list sends nothing and never runs the callback.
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
                // byte[] has identity equality, so duplicates are found by content with
                // Arrays.equals.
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

            // With no connected node to relay through, every target is reported as failed through
            // the callback.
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

                    // A target goes to a proxy if it is that proxy itself. Otherwise it goes to
                    // the proxy that is its tree-mesh next hop.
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
                    // Targets with no matching proxy are spread round-robin by their list
                    // position. For example, with 3 proxies the target at index 4 goes to proxy 1.
                    if (!addTarget) {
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
                        // Short packets of up to 17 bytes are broadcast through the proxy, unless
                        // that proxy runs tree mesh.
                        boolean useBroadcast = data.length <= 17;
                        VelnovexPeripheral nodePeripheral = searchDeviceByMAC(proxyNodeMac);
                        if (nodePeripheral != null && nodePeripheral.treeMeshEnabled) {
                            useBroadcast = false;
                        }

                        if (useBroadcast) {
                            // One send per target in this proxy's list. Each packet carries the
                            // whole list, but the key and sequence come from that target's
                            // peripheral. data is changed in place on every pass.
                            for (byte[] mac : proxyMacArray.get(i)) {
                                VelnovexPeripheral deviceii = searchDeviceByMAC(mac);//search the velnovex device through macaddr
                                insertNetworkKey_SeqnumForNodeMac(deviceii, data);

                                byte[] proxyData = VelnovexPacking.apiProxyByMAC(proxyMacArray.get(i), data);
                                VelnovexLog.iLogDebug(new StringBuilder().append("[").append("velnoVexSDK_PROXY").append("]").toString(),"broadcast proxyNodeMac= "+ bytesToString(proxyNodeMac)+ "   targetMaclist size "+  proxyMacArray.get(i).size());
                                VelnovexLog.iLogDebug(new StringBuilder().append("[").append("velnoVexSDK_PROXY").append("]").toString(),"broadcast packedProxyData = ", bytesToString(proxyData));
                                sendAPIRequestByMAC(proxyNodeMac, proxyData);
                            }
                        }
                        else {
                            VelnovexPeripheral deviceii = searchDeviceByMAC(proxyNodeMac);//search the velnovex device through macaddr

                            // In the unicast path the key and sequence come from the proxy node,
                            // not from the targets.
                            insertNetworkKey_SeqnumForNodeMac(deviceii, data);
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

                            VelnovexPeripheral deviceiii = searchDeviceByMAC(macAddr);
                            if (deviceiii != null) {
                                deviceiii._sendProxyAPIByMacArrayCallback = SendProxyByMacArrayCallBack;
                                deviceiii.wait_resp_api_type = pkt.message_type.get();
                                deviceiii.isExpectingProxyAPIResponse = 7;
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
        // Writes the network id little-endian into bytes 0..3 of the caller's array in place, so
        // data must hold at least 5 bytes. For example, 0x12345678 becomes 78 56 34 12.
        data[0] = (byte)(network_key & 0xFF);
        data[1] = (byte)((network_key >> 8) & 0xFF);
        data[2] = (byte)((network_key >> 16) & 0xFF);
        data[3] = (byte)((network_key >> 24) & 0xFF);

        // Only the low 8 bits of the counter fit in byte 4. The counter then advances by 2, the
        // same step as the advertisement sequence.
        data[4] = (byte)group_api_seq_num_odd;
        group_api_seq_num_odd += 2;
        return data;
    }

    public void closeBLE()
    {
        // Deep sleep is requested while BLE is still open, before closeBLE shuts it down.
        enterDeepSleepMode();
        VelnovexBLEDevice.sharedManager().closeBLE();
    }

    private void dismissDisCoverServiceTimer(VelnovexPeripheral device)
    {
        // A null device or timer is ignored. Clearing the field makes repeated calls no-ops.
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

        byte[] data = VelnovexPacking.enterDFUMode(dfuKey);

        sendAPIRequestByMAC(macAddr,data);
        // The device is given 1.5 s to receive the DFU command before it is disconnected.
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
}
