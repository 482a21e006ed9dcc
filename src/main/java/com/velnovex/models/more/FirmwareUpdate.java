/*
 * Sends the user to the firmware update device list, either the full list or the one for a given
 * device.
 */
package com.velnovex.models.more;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.velnovex.activities.FirmwareUpdateDeviceListActivity;

/**
 * Opens the list of devices whose firmware can be updated.
 */
public class FirmwareUpdate extends BaseMoreItem {

    public FirmwareUpdate(int mId, int mTextResId, int mItemType) {
        super(mId, mTextResId, mItemType);
    }

    @Override
    public void onItemClick(Context context) {
        // The row gets whatever context the list passes in. Starting an activity from a
        // non-activity context would need FLAG_ACTIVITY_NEW_TASK, which is not set here.
        context.startActivity(new Intent(context, FirmwareUpdateDeviceListActivity.class));
    }

    /**
     * Opens the same list for one device on firmware too old for the feature the user asked for;
     * the list screen reads its address from the "data" extra. A null address opens the plain list.
     */
    public void onItemClick(FragmentActivity activity, byte[] macAddress) {
        Intent intent = new Intent(activity, FirmwareUpdateDeviceListActivity.class);
        // Stored under the "data" key as given; a null array is stored as a null extra.
        intent.putExtra("data", macAddress);
        activity.startActivity(intent);
    }
}
