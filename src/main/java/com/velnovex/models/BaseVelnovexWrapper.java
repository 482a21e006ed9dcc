/*
 * Every wrapper shown here extends this class: VelnovexBulb, VelnovexGroup, VelnovexFavorite and
 * VelnovexHub. It also holds a white-only check on a device that both bulb and group wrappers use.
 * Any method a subclass leaves alone keeps the empty body or the default return value, so a caller
 * gets no error and nothing happens.
 */
package com.velnovex.models;

import android.content.Context;

import com.velnovex.data.models.Device;
import com.velnovex.data.models.Effect;
import com.velnovex.data.models.ILColor;
import com.velnovex.sdk.VelnovexDef;

import java.util.List;

/**
 * No-op defaults for every VelnovexWrapper method. Setters and commands do nothing, and getters
 * return 0, false or null, so subclasses override only what their kind supports.
 */
public class BaseVelnovexWrapper implements com.velnovex.models.VelnovexWrapper {
    /**
     * VelnovexFavorite inherits these empty bodies and VelnovexHub overrides them with empty ones
     * again, so turning either of them on or off sends nothing.
     */
    @Override
    public void turnOn() {

    }

    @Override
    public void turnOff() {

    }

    @Override
    public void setBrightness(float brightness) {

    }

    @Override
    public float getBrightness() {
        return 0;
    }

    @Override
    public void setColor(ILColor colour) {

    }

    @Override
    public void setDefaultTurnOnColor(float brightness, ILColor colour) {

    }

    @Override
    public ILColor getColor() {
        return null;
    }

    @Override
    public void setName(final String name) {

    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void openDetailsActivity(final Context context) {

    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public Object getWrappedObject() {
        return null;
    }

    @Override
    public boolean isOn() {
        return false;
    }

    @Override
    public boolean isWhiteOnly() {
        return false;
    }

    /**
     * VelnovexBulb calls this for its single device and VelnovexGroup calls it for each member. It
     * returns true only when the type equals one of the two white-only constants. A null device
     * throws NullPointerException.
     */
    protected boolean isDeviceWhiteOnly(final Device device) {
        final int deviceType = device.getDeviceType();

        // device types 8 and 9 only emit white light
        return deviceType == VelnovexDef.LED_TYPE_WHITE_A19
                || deviceType == VelnovexDef.LED_TYPE_WHTIE_BR30;
    }

    /**
     * The default is null, not an empty list. Every wrapper shown here overrides it with a list.
     */
    @Override
    public List<byte[]> getAllMacAddresses() {
        return null;
    }

    @Override
    public void changeColorWithBrightness(float brightness, final ILColor colour) {

    }

    @Override
    public void changeBrightness(float brightness) {

    }

    @Override
    public void applyPreset(final List<ILColor> colours, float brightness) {

    }

    @Override
    public void applyEffect(final Effect effect, float brightness) {

    }

    @Override
    public void instantlyTurnOn() {

    }

    @Override
    public void instantlyTurnOff() {

    }

    @Override
    public void instantlyChangeColorWithBrightness(float brightness, final ILColor colour) {

    }
}
