/*
 * Shows an explanatory confirmation for syncing to the server; the confirm answer opens the
 * pending-queue list screen.
 */
package com.velnovex.models.more;

import android.content.Context;
import android.content.Intent;

import com.velnovex.activities.BaseActivity;
import com.velnovex.activities.PendingQueueListActivity;
import com.velnovex.blueroots.R;
import com.velnovex.dialogs.YesNoDialog;

public class SyncToServer extends BaseMoreItem implements YesNoDialog.OnButtonClickistener {

    /**
     * Set on each click and reused by onNoClick to start the next screen.
     */
    private BaseActivity activity;

    public SyncToServer(int mId, int textResId, int viewType) {
        super(mId, textResId, viewType);
    }

    @Override
    public void onItemClick(Context context) {
        activity = (BaseActivity) context;
        showInfoAlert();
    }

    private void showInfoAlert() {
        final YesNoDialog adb = YesNoDialog.newInstance(activity.getString(R.string.alert_msg_sync_to_server),
                activity.getString(R.string.sync_to_server),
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
        // Ignores mRequestId, since only this item's confirmation dialog registers the listener.
        activity.startActivity(new Intent(activity, PendingQueueListActivity.class));
    }
}
