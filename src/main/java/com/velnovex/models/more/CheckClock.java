/*
 * More-menu entry that asks BulbManager to run checkRtc() after a warning dialog. A click shows an
 * info dialog when the configuration has no non-deleted devices apart from the gateway; otherwise
 * it shows a warning dialog tagged with REQ_WARNING. When that dialog reports onNoClick with
 * REQ_WARNING, checkRtc() runs and a second alert follows. The activity and the current dialog are
 * kept in fields between these callbacks.
 */
package com.velnovex.models.more;

import android.content.Context;

import com.velnovex.activities.BaseActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.dialogs.YesNoDialog;

public class CheckClock extends BaseMoreItem implements YesNoDialog.OnButtonClickistener {

    private YesNoDialog yesNoAlert;
    private int REQ_WARNING = 110;
    /**
     * Set on each click and read by the later dialog callbacks, so onNoClick relies on onItemClick
     * having run first.
     */
    private BaseActivity activity;

    public CheckClock(int mId, int mTextResId, int mItemType) {
        super(mId, mTextResId, mItemType);
    }

    @Override
    public void onItemClick(Context context) {
        activity = (BaseActivity) context;
        if (ConfigurationManager.sharedInstance().configuration.allNonDeletedDevicesExceptGateway().size() == 0) {
            YesNoDialog dialog = YesNoDialog.newInstance(context.getString(R.string.alert_msg_no_device), context.getString(R.string.alert_check_clock),
                    activity.getString(R.string.alert_button_ok), null);
            dialog.show(activity.getSupportFragmentManager(), "YesNoDialog");
            return;
        }
        showWarningAlert(activity);

    }

    /**
     * Registered through the overload without a request code; its onNoClick takes the dismiss
     * branch as long as the code it reports differs from REQ_WARNING.
     */
    private void showAlert(Context context) {
        yesNoAlert = YesNoDialog.newInstance(activity.getString(R.string.alert_msg_check_clock), activity.getString(R.string.alert_check_clock), context.getString(R.string.alert_button_ok), null);
        yesNoAlert.setListener(this);
        yesNoAlert.show(activity.getSupportFragmentManager(), "YesNoDialog");
    }

    private void showWarningAlert(Context context) {
        yesNoAlert = YesNoDialog.newInstance(context.getString(R.string.msg_check_clock_warning), activity.getString(R.string.warning),
                context.getString(R.string.button_cancel), context.getString(R.string.alert_button_yes));
        yesNoAlert.setListener(this, REQ_WARNING);
        yesNoAlert.show(activity.getSupportFragmentManager(), "YesNoDialog");
    }

    @Override
    public void onYesClick(int actionForCode) {
    }

    @Override
    public void onNoClick(int actionForCode) {
        // The RTC check runs from onNoClick, never from onYesClick, and only for the warning
        // dialog's code.
        if (actionForCode == REQ_WARNING) {
            BulbManager.sharedInstance().checkRtc();
            showAlert(activity);
        } else if (yesNoAlert != null) {
            yesNoAlert.dismiss();
        }
    }
}
