/*
 * Serializable bean that holds a background resource id, an icon resource id, a description and a
 * default colour.
 */
package com.velnovex.models;

import com.velnovex.data.models.ILColor;

import java.io.Serializable;

public class VelnovexLocation implements Serializable {
    int resBackgroundId;
    int resIconId;
    String velnovexLocationDesc;

    /**
     * Java serialization also writes this field, so it throws NotSerializableException unless the
     * value is null or a serializable ILColor.
     */
    ILColor defaultColor;

    public int getResBackgroundId() {
        return resBackgroundId;
    }

    public void setResBackgroundId(int resBackgroundId) {
        this.resBackgroundId = resBackgroundId;
    }

    public int getResIconId() {
        return resIconId;
    }

    public void setResIconId(int resIconId) {
        this.resIconId = resIconId;
    }

    public String getVelnovexLocationDesc() {
        return velnovexLocationDesc;
    }

    public void setVelnovexLocationDesc(String velnovexLocationDesc) {
        this.velnovexLocationDesc = velnovexLocationDesc;
    }

    /**
     * Discards the id, because no field stores it.
     */
    public void setVelnovexLocationid(int id) {
    }

    public ILColor getColor() {
        return defaultColor;
    }

    public void setColor(ILColor resColor) {
        this.defaultColor = resColor;
    }
}
