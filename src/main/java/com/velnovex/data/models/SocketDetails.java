/*
 * Groups what is known about a service found via Bonjour discovery: the service itself, its MAC
 * and IP address, its port and a free-form data map, all printed by toString.
 */
package com.velnovex.data.models;

import de.mannodermaus.rxbonjour.BonjourService;

import java.net.InetAddress;
import java.util.HashMap;

public class SocketDetails {

    public BonjourService service ;
    public String macAddress;
    public InetAddress ipAddress;
    public int port;
    public HashMap<Object, Object> dataMap;

    @Override
    public String toString() {
        return "SocketDetails{" +
                "macAddress='" + macAddress + '\'' +
                ", ipAddress=" + ipAddress +
                ", dataMap=" + dataMap +
                ", port=" + port +
                ", service=" + service +
                '}';
    }

    /**
     * Only the service is supplied; the MAC starts as an empty string, the map starts empty,
     * ipAddress is null and port is 0 until callers fill them.
     */
    public SocketDetails(BonjourService service) {
        this.service = service;
        this.dataMap = new HashMap<Object, Object>();
        this.macAddress = "";
    }
}
