/*
 * Sends the account credentials to the gateway and refreshes the configuration's stored location;
 * the action is offered only outside BLE mode. A tap first checks the mode, then asks for
 * confirmation, and onNoClick picks the route. Over the direct socket, the socket manager sends
 * the credentials itself. The SQS route instead builds a sync message from the account email and
 * the saved password. Either route also shows the configuration-fetch indicator and starts a
 * location request; with neither route available, an error dialog is shown.
 */
package com.velnovex.models.more;

import android.content.Context;
import android.location.Location;

import androidx.appcompat.app.AppCompatActivity;

import com.velnovex.activities.BaseActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.MessageManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.utils.LocationManager;

/**
 * Helps to sync Gateway  name and password
 */
public class SyncGateway extends BaseMoreItem implements YesNoDialog.OnButtonClickistener {

    /**
     * Typed as AppCompatActivity although onItemClick stores a cast BaseActivity, which is why
     * showConfigUi checks instanceof before calling a BaseActivity method.
     */
    private AppCompatActivity activity;

    public SyncGateway(int mId, int textResId, int viewType) {
        super(mId, textResId, viewType);
    }

    @Override
    public void onItemClick(Context context) {
        activity = (BaseActivity) context;
        showInfoAlert();
    }

    private void showInfoAlert() {

        // In BLE mode the tap ends here with a notice, so the confirmation dialog and onNoClick
        // are not reached through it.
        if(SocketManager.sharedManager().shouldUseBle()) {
            YesNoDialog.newInstance("You can not use this feature in BLE Mode.",
                    activity.getString(R.string.sync_gateway),
                    activity.getString(R.string.alert_button_ok), null).show(activity.getSupportFragmentManager(),null);
            return;
        }

        final YesNoDialog adb = YesNoDialog.newInstance(activity.getString(R.string.msg_info_update_gateway),
                activity.getString(R.string.sync_gateway),
                activity.getString(R.string.button_cancel),
                activity.getString(R.string.button_next));
        adb.setListener(this);
        adb.show(activity.getSupportFragmentManager(), "YesNoDialog");
    }

    @Override
    public void onYesClick(int mRequestId) {

    }

    @Override
    public void onNoClick(int mRequestId) {
        // The socket takes precedence over SQS when both are available; only one route sends.
        if (SocketManager.sharedManager().isSocketConnected()) {
            showConfigUi();
            SocketManager.sharedManager().sendCredentialToGateway();
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            showConfigUi();
            MessageManager.sharedInstance().createGatewaySyncMessagePayloadWithName(
                    AccountManager.sharedInstance().account.emailAddress,
                    SharedPrefManager.sharedManager().getPassword(),
                    null
            );
        } else {
            final YesNoDialog adb = YesNoDialog.newInstance(activity.getString(R.string.msg_err_ble_mode),
                    activity.getString(R.string.sync_gateway),
                    activity.getString(R.string.alert_button_ok),
                    null);
            adb.show(activity.getSupportFragmentManager(), null);
        }
    }

    private void showConfigUi() {
        if(activity instanceof BaseActivity) {
            ((BaseActivity) activity).showConfigFetch();
        }
        LocationManager.getInstance().getLocation(activity, new LocationManager.LocationCallback() {
            @Override
            public void onLocationChanged(Location location) {
                // A null location is skipped and onLocationFailed ignores failures, so the stored
                // latitude and longitude change only when a fix arrives.
                if (location != null) {
                    ConfigurationManager.sharedInstance().updateConfigurationLatLng(location.getLatitude(), location.getLongitude(), null);
                }
            }

            @Override
            public void onLocationFailed(int type) {

            }
        });
    }
}
