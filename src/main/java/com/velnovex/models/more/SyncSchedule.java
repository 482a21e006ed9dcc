/*
 * Triggers a schedule sync once the configuration has at least one non-deleted device and the user
 * confirms. The confirm answer in onNoClick calls the activity's syncSchedules when the app is in
 * BLE mode or the gateway reports online. Otherwise it shows an offline notice.
 */
package com.velnovex.models.more;

import android.content.Context;

import com.velnovex.activities.BaseActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.dialogs.YesNoDialog;

public class SyncSchedule extends BaseMoreItem implements YesNoDialog.OnButtonClickistener {

    private BaseActivity activity;

    public SyncSchedule(int mId, int textResId, int viewType) {
        super(mId, textResId, viewType);
    }

    @Override
    public void onItemClick(Context context) {
        activity = (BaseActivity) context;
        // Reads the configuration without a null check, so a configuration must already be loaded
        // when this item is tapped.
        if (ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices().size() == 0) {
            YesNoDialog adb = YesNoDialog.newInstance(activity.getString(R.string.alert_msg_no_device),
                    activity.getString(R.string.sync_schedules),
                    activity.getString(R.string.alert_button_ok),
                    null);
            adb.show(activity.getSupportFragmentManager(), "YesNoDialog");
        } else {
            showInfoAlert();
        }
    }

    private void showInfoAlert() {
        final YesNoDialog adb = YesNoDialog.newInstance(activity.getString(R.string.msg_info_sync_schedules),
                activity.getString(R.string.sync_schedules),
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
        // BLE mode alone is enough. Otherwise getGatewayStatus must be non-null and true, and the
        // null test prevents an unboxing NullPointerException.
        if (SocketManager.sharedManager().shouldUseBle() || (SocketManager.sharedManager().getGatewayStatus()!=null && SocketManager.sharedManager().getGatewayStatus() == true)) {
            activity.syncSchedules();
        } else {
            YesNoDialog adb = YesNoDialog.newInstance("looks like your Gateway is not online, please try again later.",
                    activity.getString(R.string.sync_schedules),
                    activity.getString(R.string.alert_button_ok),
                    null);
            adb.show(activity.getSupportFragmentManager(), null);
        }
    }
}
