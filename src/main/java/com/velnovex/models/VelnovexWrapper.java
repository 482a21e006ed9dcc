/*
 * Common interface over the bulb, group, favorite and hub wrappers. It covers stored colour and
 * brightness, name and id, MAC addresses, state-changing commands, opening a details screen and
 * access to the wrapped model object.
 */
package com.velnovex.models;

import android.content.Context;

import com.velnovex.data.models.Effect;
import com.velnovex.data.models.ILColor;

import java.util.List;

public interface VelnovexWrapper {
    void setColor(ILColor colour);
    ILColor getColor();

    void setBrightness(float brightness);
    float getBrightness();

    void setName(String name);
    String getName();

    int getId();
    boolean isWhiteOnly();
    List<byte[]> getAllMacAddresses();

    void turnOn();
    void turnOff();
    void setDefaultTurnOnColor(float brightness, ILColor colour);
    void changeColorWithBrightness(float brightness, ILColor colour);
    void changeBrightness(float brightness);
    void applyPreset(List<ILColor> colours, float brightness);
    void applyEffect(Effect effect, float brightness);

    void openDetailsActivity(Context context);

    Object getWrappedObject();

    boolean isOn();

    /**
     * VelnovexGroup's instant on/off acts on every group of the current configuration, while
     * VelnovexBulb's instant on/off matches its turnOn and turnOff.
     */
    void instantlyTurnOn();
    void instantlyTurnOff();
    void instantlyChangeColorWithBrightness(float brightness, ILColor colour);
}
