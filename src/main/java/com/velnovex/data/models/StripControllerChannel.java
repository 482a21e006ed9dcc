/*
 * Mutable settings of one strip controller channel: a fixed id plus length, type and direction
 * codes that can be changed after construction.
 */
package com.velnovex.data.models;

public class StripControllerChannel {

    private final int channelId;
    private int stripLength;
    /**
     * Has a setter and appears in toString, but has no getter.
     */
    private int stripType;
    private int stripDirection;


    /**
     * Takes all four values at once; only the id can no longer change afterwards.
     */
    public StripControllerChannel(int channelId, int stripLength, int stripType, int stripDirection) {
        this.channelId = channelId;
        this.stripLength = stripLength;
        this.stripType = stripType;
        this.stripDirection = stripDirection;
    }

    public void setStripLength(int stripLength) {
        this.stripLength = stripLength;
    }

    public void setStripType(int stripType) {
        this.stripType = stripType;
    }

    public void setStripDirection(int stripDirection) {
        this.stripDirection = stripDirection;
    }

    public int getChannelId() { return channelId; }
    public int getStripLength() { return stripLength; }
	public int getStripDirection () { return stripDirection; }

    @Override
    public String toString() {
        return "StripControllerChannel{" +
                "channelId=" + channelId +
                ", stripLength=" + stripLength +
                ", stripType=" + stripType +
                ", stripDirection=" + stripDirection +
                '}';
    }
}
