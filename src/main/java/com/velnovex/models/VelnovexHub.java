/*
 * Represents a hub known only by a MAC address, a node id and a group id; it wraps no model
 * object. Colour, brightness, renaming and light commands are empty overrides, isOn always reports
 * true, and the name is derived from the MAC. The static read, write and clear methods keep the
 * hub as a JSON string under the "hub" key through SharedPrefManager. read rebuilds an instance
 * from the stored MAC alone.
 */
package com.velnovex.models;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.velnovex.activities.HubDetailActivity;
import com.velnovex.activities.MainActivity;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.models.Effect;
import com.velnovex.data.models.ILColor;
import com.velnovex.sdk.VelnovexSDK;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VelnovexHub extends BaseVelnovexWrapper {
    private final static String LOG_TAG = "VelnovexHub";

    /**
     * The array is stored as passed, so later changes the caller makes to it show through here.
     */
    private final byte[] macAddress;
    private int nodeId;
    private final int groupId;

    public VelnovexHub(final byte[] macAddress, int nodeId, int groupId) {
        this.macAddress = macAddress;
        this.nodeId = nodeId;
        this.groupId = groupId;
    }

    @Override
    public void setName(String name) {

    }

    @Override
    public String getName() {
        // Puts "LightLink-" before the MAC's string form from index 12 onward. A string shorter
        // than 12 characters throws StringIndexOutOfBoundsException.
        return "LightLink-" + VelnovexSDK.bytesToString(macAddress).substring(12);
    }

    @Override
    public void setColor(ILColor colour) {

    }

    @Override
    public ILColor getColor() {
        return null;
    }

    @Override
    public void setBrightness(float brightness) {

    }

    @Override
    public float getBrightness() {

        return 0;
    }

    @Override
    public void turnOn() {

    }

    @Override
    public void turnOff() {

    }

    @Override
    public void changeColorWithBrightness(float brightness, ILColor colour) {

    }

    @Override
    public void setDefaultTurnOnColor(float brightness, ILColor colour) {

    }

    @Override
    public void changeBrightness(float brightness) {

    }

    @Override
    public Object getWrappedObject() {
        return null;
    }

    @Override
    public boolean isOn() {
        return true;
    }

    @Override
    public void openDetailsActivity(Context context) {
        Intent intent = new Intent(context, HubDetailActivity.class);
        if(context instanceof MainActivity) {
            intent.putExtra("access_level", ((MainActivity) context).getAccessLevel());
        }
        // nodeId is sent as bulb_id, and access_level is sent only when the context is a
        // MainActivity.
        intent.putExtra("bulb_id", nodeId);
        context.startActivity(intent);
    }

    @Override
    public int getId() {
        return nodeId;
    }

    @Override
    public boolean isWhiteOnly() {
        return false;
    }

    @Override
    public List<byte[]> getAllMacAddresses() {
        // Returns a one-element list holding the MAC array; write relies on get(0) being this MAC.
        return Arrays.asList(macAddress);
    }

    @Override
    public void applyPreset(List<ILColor> colours, float brightness) {

    }

    @Override
    public void applyEffect(Effect effect, float brightness) {

    }

    public static VelnovexHub read() {
        final String hubJSON = SharedPrefManager.sharedManager().getSharedDataString("hub");
        // A null or empty stored value, including the one clear writes, means no hub is saved.
        if (TextUtils.isEmpty(hubJSON)) {
            return null;
        }

        try {
            final JSONObject json = new JSONObject(hubJSON);
            final byte[] mac = BulbManager.macStringToBytes(json.getString("mac_address"));
            // Only mac_address is read back. Node id and group id are both set to 0xFFFE, whatever
            // write stored.
            return new VelnovexHub(mac, 0xFFFE, 0xFFFE);
        } catch (JSONException e) {
            // Malformed JSON, or a missing mac_address key, logs a warning and returns null.
            Log.w(LOG_TAG, "", e);
            return null;
        }
    }

    public static void write(final VelnovexHub hub) {
        final JSONObject json = new JSONObject();

        try {
            // Stores mac_address, group_id and node_id. If a JSONException occurs, nothing is
            // written to preferences.
            json.put("mac_address", VelnovexSDK.bytesToString(hub.getAllMacAddresses().get(0)));
            json.put("group_id", hub.groupId);
            json.put("node_id", hub.nodeId);
            SharedPrefManager.sharedManager().setSharedData("hub", json.toString());
        } catch (JSONException e) {
            Log.w(LOG_TAG, "", e);
        }
    }

    public static void clear() {
        // The empty string makes the next read return null.
        SharedPrefManager.sharedManager().setSharedData("hub", "");
    }
}
