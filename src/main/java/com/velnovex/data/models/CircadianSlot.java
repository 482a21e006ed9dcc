/*
 * Models one time slot of a circadian schedule: a start and end time, a white color label and a
 * brightness, which can also be tracked as indices into WhitesManager's circadian lists. The
 * index-based constructor, setColor and setBrightnessIndex keep each label or percentage matched
 * to its index by asking WhitesManager. The end time moves in fixed steps, counted by timeSegment.
 */
package com.velnovex.data.models;

import com.velnovex.data.managers.WhitesManager;

import java.util.Date;

public class CircadianSlot {

    private Date startTime;
    private Date endTime;

    private int type;
    private String color;
    private int brightness;

    /**
     * Counts the steps applied to the end time; incrementEndTime and decrementEndTime keep it
     * within 0 to 15, but setTimeSegment does not check the value.
     */
    private int timeSegment = 0;
    /**
     * Stays -1 when the first constructor is used; setColor also sets -1 for a label
     * getIndexForColor does not know.
     */
    private int colorIndex = -1;
    private int brightnessIndex = -1;

    public CircadianSlot( int type, Date startTime, Date endTime, String color, int brightness ) {
        this.type = type;
        this.startTime = startTime;
        this.endTime = endTime;
        this.color = color;
        this.brightness = brightness;
    }

    /**
     * Type is fixed at 0 and endTime is left null here. colorIndex must be 0 to 15, or the list
     * lookup throws IndexOutOfBoundsException; a brightnessIndex outside that range gives
     * brightness -1.
     */
    public CircadianSlot( Date startTime, int colorIndex, int brightnessIndex, int timeSegment ) {

        this.type = 0;
        this.startTime = startTime;
        this.colorIndex = colorIndex;
        this.color = WhitesManager.getWhitesForCircadian().get( colorIndex ).value;
        this.brightnessIndex = brightnessIndex;
        this.brightness = WhitesManager.getBrightnessFromIndex( brightnessIndex );
        this.timeSegment = timeSegment;
    }

    public int getType() {
        return type;
    }

    public void setType( int type ) {
        this.type = type;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime( Date endTime ) {
        this.endTime = endTime;
    }


    /**
     * Moves the end time later by the given minutes; for example, 08:00 with 15 becomes 08:15, and
     * timeSegment 3 becomes 4. At segment 15 the call does nothing.
     */
    public void incrementEndTime( int incrementInMinutes ) {

        if( timeSegment < 15 ) {
            setEndTime( new Date( endTime.getTime() + ( incrementInMinutes * 60 * 1000 ) ) );
            setTimeSegment( timeSegment + 1 );
        }
    }

    public void decrementEndTime( int decrementInMinutes ) {

        if( timeSegment > 0 ) {
            setEndTime( new Date( endTime.getTime() - ( decrementInMinutes * 60 * 1000 ) ) );
            setTimeSegment( timeSegment - 1 );
        }
    }

    public String getColor() {
        return color;
    }

    public void setColor( String color ) {
        this.color = color;
        this.colorIndex = WhitesManager.getIndexForColor( color );
    }

    public int getBrightness() {
        return brightness;
    }

    public int getTimeSegment() {
        return timeSegment;
    }

    public void setTimeSegment( int timeSegment ) {
        this.timeSegment = timeSegment;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public int getBrightnessIndex() {
        return brightnessIndex;
    }

    public void setBrightnessIndex( int brightnessIndex ) {
        this.brightnessIndex = brightnessIndex;
        this.brightness = WhitesManager.getBrightnessFromIndex( brightnessIndex );
    }
}
