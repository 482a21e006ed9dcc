/*
 * Adapts an ILFavorite to VelnovexWrapper for reading. Colour and brightness come from the first
 * entry of its details list, and the name maps to its description. MAC addresses are gathered from
 * the groups that its details reference in the current configuration. Commands keep the inherited
 * no-op defaults, and isOn always reports true.
 */
package com.velnovex.models;

import android.content.Context;
import android.content.Intent;

import com.velnovex.activities.CreateFavoriteActivity;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.models.ILFavorite;
import com.velnovex.data.models.ILFavoriteDetail;

import java.util.ArrayList;
import java.util.List;

public class VelnovexFavorite extends BaseVelnovexWrapper {
    private ILFavorite mFavorite;

    public VelnovexFavorite(final ILFavorite favorite) {
        if (favorite == null) {
            throw new IllegalArgumentException("favorite cannot be null");
        }
        mFavorite = favorite;
    }

    @Override
    public int getId() {
        return mFavorite.getFavoriteId();
    }

    @Override
    public ILColor getColor() {
        // Falls back to white when the favorite has no details.
        final ILColor color = mFavorite.details.details.isEmpty()
                ? ILColor.whiteColor() : mFavorite.details.details.get(0).color;

        return color;
    }

    @Override
    public float getBrightness() {
        // Unlike getColor, this has no empty check. With no details, get(0) throws
        // IndexOutOfBoundsException.
        final ILFavoriteDetail details = mFavorite.details.details.get(0);
        return details.brightness;
    }

    @Override
    public String getName() {
        return mFavorite.getDescript();
    }

    @Override
    public void setName(String name) {
        mFavorite.setDescript(name);
    }

    @Override
    public Object getWrappedObject() {
        return mFavorite;
    }

    @Override
    public void openDetailsActivity(Context context) {
        // Opens CreateFavoriteActivity with no extras, so nothing identifies this favorite to that
        // screen.
        final Intent intent = new Intent(context, CreateFavoriteActivity.class);
        context.startActivity(intent);
    }

    @Override
    public List<byte[]> getAllMacAddresses() {
        final List<byte[]> result = new ArrayList<>();
        for (ILFavoriteDetail detail: mFavorite.details.details) {
            // Each detail's groupId is looked up in the current configuration. Unknown ids are
            // skipped, and a group named by two details adds its MACs twice.
            Group group = ConfigurationManager.sharedInstance().configuration.groupByGroupID(detail.groupId);
            if(group != null){
                for (Device device: group.devices) {
                    result.add(device.getMacAddress());
                }
            }
        }
        return result;
    }

    public String getUid() {
        return mFavorite.getUID();
    }

    @Override
    public boolean isOn() {
        return true;
    }
}
