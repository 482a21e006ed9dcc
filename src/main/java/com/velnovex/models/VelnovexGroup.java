/*
 * Adapts a Group to VelnovexWrapper. Colour, brightness, name and on-state read or write the
 * group's stored defaults, while commands pass the group to the shared BulbManager. Member lists
 * come from nonDeletedDevices. The white-only check of a virtual group uses getSubGroupDevices
 * instead. openDetailsActivity starts a gateway screen or a group screen for a result, and the
 * instant on/off methods act on all groups, not just this one.
 */
package com.velnovex.models;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.velnovex.activities.DetailActivity;
import com.velnovex.activities.GatewayDetailsActivity;
import com.velnovex.activities.MainActivity;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ServerEffectManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Effect;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;

import java.util.ArrayList;
import java.util.List;

public class VelnovexGroup extends BaseVelnovexWrapper {
    /**
     * Never null, because the constructor enforces it.
     */
    private Group mGroup;

    public VelnovexGroup(final Group group) {
        if (group == null) {
            throw new IllegalArgumentException("group cannot be null");
        }

        mGroup = group;
    }

    @Override
    public ILColor getColor() {
        return mGroup.getDefaultColor();
    }

    /**
     * A full-off colour is ignored, so the stored default keeps the last colour that was not off.
     */
    @Override
    public void setColor(ILColor colour) {
        if (!colour.isEqualToColor(ILColor.getFullOffColor())) {
            mGroup.setDefaultColor(colour);
        }
    }

    @Override
    public float getBrightness() {
        return mGroup.getDefaultBrightness();
    }


    @Override
    public void setBrightness(float brightness) {
        // An exact zero is ignored, so the stored default brightness keeps the last non-zero
        // value.
        if (brightness != 0) {
            mGroup.setDefaultBrightness(brightness);
        }
    }

    @Override
    public String getName() {
        return mGroup.getName();
    }

    @Override
    public void setName(String name) {
        mGroup.setName(name);
    }

    @Override
    public Object getWrappedObject() {
        return mGroup;
    }

    @Override
    public boolean isOn() {
        return mGroup.getIsOn();
    }

    /**
     * Builds a new VelnovexBulb for each non-deleted device on every call. Returns an empty list when
     * the group returns null.
     */
    public List<VelnovexWrapper> getVelnovexBulbs() {
        final List<VelnovexWrapper> result = new ArrayList<>();

        final ArrayList<Device> groupDevices = mGroup.nonDeletedDevices();
        if (groupDevices != null) {
            for (final Device device : groupDevices) {
                result.add(new VelnovexBulb(device));
            }
        }

        return result;
    }

    @Override
    public void openDetailsActivity(final Context context) {
        // Gateway groups open GatewayDetailsActivity with REQ_DELETE_GATEWAY, and other groups
        // open DetailActivity with REQ_DELETE_GROUP. The casts require context to be an Activity,
        // and an AppCompatActivity in the group case, or they throw ClassCastException. The result
        // comes back to that activity with the matching request code.
        if(isGateway()){
            Intent intent = new Intent(context, GatewayDetailsActivity.class);
            intent.putExtra("group_id", mGroup.getGroupID());

            // access_level is added only when the context is a MainActivity.
            if(context instanceof MainActivity){
                intent.putExtra("access_level",((MainActivity) context).getAccessLevel());
            }
            ((Activity)context).startActivityForResult(intent, MainActivity.REQ_DELETE_GATEWAY);
        } else {
            final Intent intent = new Intent(context, DetailActivity.class);
            intent.putExtra("group_id", mGroup.getGroupID());

            if(context instanceof MainActivity){
                intent.putExtra("access_level",((MainActivity) context).getAccessLevel());
            }

            ((AppCompatActivity) context).startActivityForResult(intent, MainActivity.REQ_DELETE_GROUP);
        }
    }

    @Override
    public void turnOn() {
        BulbManager.sharedInstance().turnOnGroup(mGroup);
    }

    @Override
    public void turnOff() {
        BulbManager.sharedInstance().turnOffGroup(mGroup);
    }

    @Override
    public void changeColorWithBrightness(final float brightness, final ILColor colour) {
        BulbManager.sharedInstance().setDefaultColor(colour, brightness, mGroup);
    }

    @Override
    public void changeBrightness(float brightness) {
        // Keeps the group's current default colour and changes only the brightness.
        BulbManager.sharedInstance().setDefaultColor(mGroup.getDefaultColor(), brightness, mGroup);
    }

    @Override
    public int getId() {
        return mGroup.getGroupID();
    }

    @Override
    public void setDefaultTurnOnColor(float brightness, ILColor colour) {
        // Makes the same BulbManager call as changeColorWithBrightness.
        BulbManager.sharedInstance().setDefaultColor( colour, brightness, mGroup);
    }

    public void applyCandleLightEffect(final ILColor colour, final int candleLightEffectIndex, final float brightness) {
        BulbManager.sharedInstance().setCandleLightEffect(true, mGroup, colour, candleLightEffectIndex, brightness);
    }

    public boolean isWhiteOnly() {
        // A virtual group is checked by its sub-group devices and any other group by its
        // non-deleted devices. An empty list returns true, because no device fails. A list of one
        // LED_TYPE_WHITE_A19 device and one device of another type returns false at the second.
        final ArrayList<Device> devices = mGroup.getIsVirtual()
                ? mGroup.getSubGroupDevices()
                : mGroup.nonDeletedDevices();
        for (final Device device : devices) {
            if (!isDeviceWhiteOnly(device)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public List<byte[]> getAllMacAddresses() {
        final List<byte[]> result = new ArrayList<>();
        // If nonDeletedDevices returns null, the result is an empty list.
        final ArrayList<Device> groupDevices = mGroup.nonDeletedDevices();
        if (groupDevices != null) {
            for (final Device device : groupDevices) {
                result.add(device.getMacAddress());
            }
        }

        return result;
    }

    @Override
    public void applyPreset(final List<ILColor> colours, final float brightness) {
        // A null or empty list does nothing. One colour, or a group with a single device, goes
        // through changeColorWithBrightness, and anything else goes straight to BulbManager. Both
        // paths send only the first colour, so [red, blue] on three bulbs sends red for the group.
        if (colours != null && !colours.isEmpty()) {
            if (colours.size() == 1 || mGroup.nonDeletedDevices().size() == 1) {
                changeColorWithBrightness(brightness, colours.get(0));
            } else {
                final ILColor colour = colours.get(0);
                BulbManager.sharedInstance().setDefaultColor( colour, brightness, mGroup);
            }
        }
    }

    @Override
    public void applyEffect(final Effect effect, final float brightness) {
        // Unlike VelnovexBulb, there is no strip-pattern branch. Candlelight, matched by name,
        // uses candlelightColor and the looked-up index, and any other effect starts by index.
        if ("Candlelight".equals(effect.getName())) {
            final int index = ServerEffectManager.sharedInstance().getIndexForEffect(effect);
            final ILColor colour = ILColor.candlelightColor();
            applyCandleLightEffect(colour, index, brightness);
        } else {
            final int indexForEffect = ServerEffectManager.sharedInstance().getIndexForEffect(effect);
            BulbManager.sharedInstance().startEffect(indexForEffect, effect.getName(), mGroup);
        }
    }

    @Override
    public void instantlyChangeColorWithBrightness(final float brightness, final ILColor colour) {
        // Only sends the change through BulbManager. Unlike VelnovexBulb's version, the group's
        // stored fields are not updated here first.
        BulbManager.sharedInstance().setDefaultColor( colour, brightness, mGroup);
    }

    @Override
    public void instantlyTurnOn() {
        // Turns on every group of the current configuration, selected by its uid, not just mGroup.
        // instantlyTurnOff likewise turns off all groups.
        BulbManager.sharedInstance().turnOnAllGroup(ConfigurationManager.sharedInstance().getCurrentConfigUid());
    }

    @Override
    public void instantlyTurnOff() {
        BulbManager.sharedInstance().turnOffAllGroup();
    }

    public boolean isGateway(){
        return mGroup.isGateway();
    }

    public boolean isAstroTimer() {
        return mGroup.isAstroTimer();
    }

    public boolean isSmartPlug() {
        return mGroup.isSmartPlug();
    }

    public boolean isGroupNotSupportingAnyControls() {
        return mGroup.isGroupNotSupportingAnyControls();
    }

    public boolean isPwmWithSingleChannel() {
        return mGroup.isPwmControllerWithSingleChannel();
    }

    public boolean isMeshtekStreetLight() {
        return mGroup.isMeshtekStreetLight();
    }

    public boolean isAcPwm() {
        return mGroup.isAcPwm();
    }

    public String getGatewayMac() {
        String gatewayMac = null;

        // Scans all of mGroup.devices rather than nonDeletedDevices. Returns the MAC string of the
        // first gateway device in lower case, or null when no device is a gateway.
        for(Device d: mGroup.devices){
            if(d.isGateway()){
                gatewayMac = d.macAddressString().toLowerCase();
                break;
            }
        }

        return gatewayMac;
    }

    public String getUid() {
        return mGroup.getUID();
    }

    public boolean getIsVirtual(){
        return mGroup.getIsVirtual();
    }
}
