/*
 * Opens the IP-address screen for a gateway when the item is tapped, but only if a configuration
 * is loaded, it contains a non-deleted gateway, and the app is in BLE mode. Otherwise it shows a
 * single-button dialog naming the failed condition, or does nothing when no configuration is
 * loaded.
 */
package com.velnovex.models.more;

import android.content.Context;
import android.content.Intent;

import com.velnovex.activities.BaseActivity;
import com.velnovex.activities.SetIpAddressActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Device;
import com.velnovex.dialogs.YesNoDialog;

/**
 * Request Conditions,
 * 1. Must have at least one Gateway
 * 2. Must be in BLE mode
 */
public class SetIpAddress extends BaseMoreItem {

    public SetIpAddress(int mId, int textResId, int viewType) {
        super(mId, textResId, viewType);
    }

    @Override
    public void onItemClick(Context context) {
        if (ConfigurationManager.sharedInstance().configuration != null) {
            Device device = null;
            // Takes the first gateway found among non-deleted devices; with two gateways, only the
            // first one's ID reaches the screen.
            for (Device d : ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices()) {
                if (d.isGateway()) {
                    device = d;
                    break;
                }
            }

            if (device == null) {
                YesNoDialog.newInstance("Please add Gateway to use this feature.",
                        context.getString(R.string.set_ip_address),
                        context.getString(R.string.alert_button_ok), null)
                        .show(((BaseActivity) context).getSupportFragmentManager(), null);
            } else {
                if (SocketManager.sharedManager().shouldUseBle()) {
                    Intent intent = new Intent(context, SetIpAddressActivity.class);
                    // The screen receives only the device ID under its DATA_DEVICE_ID key, not the
                    // Device object.
                    intent.putExtra(SetIpAddressActivity.DATA_DEVICE_ID, device.getDeviceID());
                    context.startActivity(intent);
                } else {
                    YesNoDialog.newInstance("This Feature is only available in BLE Mode.",
                            context.getString(R.string.set_ip_address),
                            context.getString(R.string.alert_button_ok), null)
                            .show(((BaseActivity) context).getSupportFragmentManager(), null);
                }
            }
        }
    }

}
