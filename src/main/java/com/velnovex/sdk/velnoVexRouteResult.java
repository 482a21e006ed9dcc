/*
 * Plain holder for one route entry: two addresses and a hop count.
 */
package com.velnovex.sdk;

class velnoVexRouteResult
{
    public byte[] macAddress;
    public byte[] ownAddress;
    public int hops;
}
