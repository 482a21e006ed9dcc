/*
 * Adapts one Device to VelnovexWrapper. Getters and setters read or write the device's stored
 * default colour, brightness and name directly, while commands go through the shared BulbManager
 * singleton with the device passed in. Effect and preset requests become BulbManager calls, and
 * effect indices are looked up in ServerEffectManager. The type checks delegate to the Device, and
 * getGroup finds the device's group in the current configuration.
 */
package com.velnovex.models;

import android.content.Context;
import android.content.Intent;

import com.velnovex.activities.DetailActivity;
import com.velnovex.activities.MainActivity;
import com.velnovex.activities.SensorDetailActivity;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ServerEffectManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Effect;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;

import java.util.Arrays;
import java.util.List;

public class VelnovexBulb extends BaseVelnovexWrapper {
    /**
     * Never null, because the constructor rejects null, so every method dereferences it without a
     * check.
     */
    private Device mDevice;

    public VelnovexBulb(final Device bulb) {
        if (bulb == null) {
            throw new IllegalArgumentException("bulb cannot be null");
        }
        mDevice = bulb;
    }

    @Override
    public void setColor(ILColor colour) {
        // A full-off colour is ignored, so the stored default keeps the last colour that was not
        // off.
        if (!colour.isEqualToColor(ILColor.getFullOffColor())) {
            mDevice.setDefaultColor(colour);
        }
    }

    @Override
    public ILColor getColor() {
        return mDevice.getDefaultColor();
    }

    @Override
    public void setBrightness(float brightness) {
        // An exact zero is ignored, so the stored default keeps the last non-zero brightness. The
        // test is exact float equality, so 0.001 is still stored.
        if (brightness != 0) {
            mDevice.setDefaultBrightness(brightness);
        }
    }

    @Override
    public float getBrightness() {
        return mDevice.getDefaultBrightness();
    }

    @Override
    public void setName(final String name) {
        mDevice.setName(name);
    }

    @Override
    public String getName() {
        return mDevice.getName();
    }

    @Override
    public Object getWrappedObject() {
        return mDevice;
    }

    @Override
    public boolean isOn() {
        return mDevice.getIsOn();
    }

    /**
     * Sensors open SensorDetailActivity, BLE remotes open nothing, and every other device opens
     * DetailActivity. Both screens receive the device id as bulb_id.
     */
    @Override
    public void openDetailsActivity(final Context context) {
        if (mDevice.isSensor()) {
            final Intent intent = new Intent(context, SensorDetailActivity.class);
            intent.putExtra("bulb_id", mDevice.getDeviceID());
            context.startActivity(intent);
        } else if(!mDevice.isBleRemote()){
            final Intent intent = new Intent(context, DetailActivity.class);
            intent.putExtra("bulb_id", mDevice.getDeviceID());

            // access_level is passed on only when the context is a MainActivity or a
            // DetailActivity. Any other context sends no access_level extra.
            if (context instanceof MainActivity) {
                intent.putExtra("access_level", ((MainActivity) context).getAccessLevel());
            } else if (context instanceof DetailActivity) {
                intent.putExtra("access_level", ((DetailActivity) context).getAccessLevel());
            }

            context.startActivity(intent);
        }
    }

    @Override
    public void turnOn() {
        BulbManager.sharedInstance().turnOnBulb(mDevice);
    }

    @Override
    public void turnOff() {
        BulbManager.sharedInstance().turnOffBulb(mDevice);
    }

    @Override
    public void changeColorWithBrightness(final float brightness, final ILColor colour) {
        BulbManager.sharedInstance().setDefaultColor( colour, brightness, mDevice);
    }

    @Override
    public void instantlyChangeColorWithBrightness(final float brightness, final ILColor colour) {
        // Updates the local model first, so isOn and getColor return the new values at once. It
        // then sends the same BulbManager call that changeColorWithBrightness makes.
        mDevice.setIsOn(true);
        mDevice.setDefaultColor(colour);
        mDevice.setBrightness(brightness);
        BulbManager.sharedInstance().setDefaultColor( colour, brightness, mDevice);
    }

    @Override
    public void changeBrightness(final float brightness) {
        // Keeps the current default colour and changes only the brightness.
        BulbManager.sharedInstance().setDefaultColor(mDevice.getDefaultColor(), brightness, mDevice);
    }

    @Override
    public int getId() {
        return mDevice.getDeviceID();
    }

    /**
     * Makes the same BulbManager call as changeColorWithBrightness.
     */
    @Override
    public void setDefaultTurnOnColor(float brightness, ILColor colour) {
        BulbManager.sharedInstance().setDefaultColor( colour, brightness, mDevice);
    }

    public void applyCandleLightEffect(final ILColor colour, final int candleLightEffectIndex, final float brightness) {
        BulbManager.sharedInstance().setCandleLightEffect(true, mDevice, colour, candleLightEffectIndex, brightness);
    }

    public void startPattern(final int patternNumber) {
        BulbManager.sharedInstance().startPattern(patternNumber, mDevice);
    }

    public boolean isWhiteOnly() {
        return isDeviceWhiteOnly(mDevice);
    }

    @Override
    public List<byte[]> getAllMacAddresses() {
        // Arrays.asList with a single byte[] returns a fixed-size list with one element, that
        // array. The array is not split into bytes, because a byte[] counts as one object.
        return Arrays.asList(mDevice.getMacAddress());
    }

    public Group getGroup() {
        // Looked up again on every call in the current configuration, using the device's group
        // object id.
        return ConfigurationManager.sharedInstance().configuration.groupByObjectID(mDevice.getGroupObjectID());
    }

    @Override
    public void applyPreset(final List<ILColor> colours, float brightness) {
        // A null or empty list does nothing. Otherwise only the first colour is applied, so [red,
        // blue] sets red.
        if (colours != null && !colours.isEmpty()) {
            final ILColor colour = colours.get(0);
            BulbManager.sharedInstance().setDefaultColor( colour, brightness, mDevice);
        }
    }

    /**
     * The checks run in order. A type-6 device with a non-zero strip index starts a pattern even
     * when the effect is named Candlelight. Candlelight goes through setCandleLightEffect with
     * candlelightColor and the looked-up index. Any other effect goes to startEffect by index and
     * name.
     */
    @Override
    public void applyEffect(final Effect effect, float brightness) {
        // device type 6 runs strip effects as patterns
        if (mDevice.getDeviceType() == 6 && effect.getStripIndex() != 0) {
            startPattern(effect.getIndex());
        } else if ("Candlelight".equals(effect.getName())) {
            final int index = ServerEffectManager.sharedInstance().getIndexForEffect(effect);
            final ILColor colour = ILColor.candlelightColor();
            applyCandleLightEffect(colour, index, brightness);
        } else {
            final int indexForEffect = ServerEffectManager.sharedInstance().getIndexForEffect(effect);
            BulbManager.sharedInstance().startEffect(indexForEffect, effect.getName(), mDevice);
        }
    }

    public boolean isAstroTimer() {
        return mDevice.isAstronomicalTimer();
    }

    public boolean isRepeater() {
        return mDevice.isRepeater();
    }

    public boolean isSmartPlug() {
        return mDevice.isSmartPlug();
    }

    public boolean isPwmControllerWithSingleChannel() {
        return mDevice.isPwmControllerWithSingleChannel();
    }

    /**
     * True when either of the two sensor checks on the device holds.
     */
    public boolean isSensor() {
        return mDevice.isCaliGreenHouseLightSensor() || mDevice.isDayLightHarvestingSensor();
    }

    public boolean isMeshtekStreetLight() {
        return mDevice.isMeshtekStreetLight();
    }

    public boolean isAcPwm() {
        return mDevice.isAcPwm();
    }

    /**
     * Identical to turnOn and turnOff. Unlike the group versions, these affect only this device.
     */
    @Override
    public void instantlyTurnOn() {
        BulbManager.sharedInstance().turnOnBulb(mDevice);
    }

    @Override
    public void instantlyTurnOff() {
        BulbManager.sharedInstance().turnOffBulb(mDevice);
    }

    public String getUid() {
        return mDevice.getUID();
    }

    @Override
    public String toString() {
        // Shows only the device name, not the whole device.
        return "VelnovexBulb{" +
                "mDevice=" + mDevice.getName() +
                '}';
    }

    public boolean isNotSupportingAnyControls() {
        // True for repeaters, BLE remotes and both of the sensor kinds that isSensor checks.
        return mDevice.isRepeater() || mDevice.isBleRemote() || mDevice.isDayLightHarvestingSensor() || mDevice.isCaliGreenHouseLightSensor();
    }
}
