/*
 * More-menu entry that deletes every schedule after checks and a confirmation. A click shows an
 * info dialog when no devices remain, stops if checkBluetoothAndInternetConditions fails, and
 * otherwise asks for confirmation. onNoClick then shows a progress dialog, sets
 * isAllScheduleDeleting, sends one delete-all command through BulbManager and marks each local
 * schedule deleted. A Handler hides the progress after a fixed wait and shows a result alert; the
 * activity, fragment, handler and runnable are instance fields shared by these steps.
 */
package com.velnovex.models.more;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import co.velnovex.logger.Log;

import com.velnovex.activities.BaseActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ObjectManager;
import com.velnovex.data.models.ScheduleItem;
import com.velnovex.dialogs.ProgressDialogFragment;
import com.velnovex.dialogs.YesNoDialog;

import java.util.ArrayList;

public class DeleteAllSchedules extends BaseMoreItem implements YesNoDialog.OnButtonClickistener {

    /**
     * Captured on click and read by onNoClick and by the delayed runnable; onNoClick does nothing
     * while it is null.
     */
    private BaseActivity activity;

    public DeleteAllSchedules(int mId, int mTextResId, int mItemType) {
        super(mId, mTextResId, mItemType);
    }

    @Override
    public void onItemClick(Context context) {
        activity = (BaseActivity) context;
        if (ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices().size() == 0) {
            YesNoDialog dialog = YesNoDialog.newInstance(activity.getString(R.string.alert_msg_no_device), activity.getString(R.string.str_delete_all_schedule),
                    activity.getString(R.string.alert_button_ok), null);
            dialog.show(activity.getSupportFragmentManager(), "YesNoDialog");
            return;
        }
        // A false result ends the click without showing the confirmation.
        if (!activity.checkBluetoothAndInternetConditions(activity.getString(R.string.str_delete_all_schedule))) return;
        YesNoDialog dialog = YesNoDialog.newInstance(activity.getString(R.string.alert_delete_all_schedule_desc), activity.getString(R.string.str_delete_all_schedule),
                activity.getString(R.string.button_cancel), activity.getString(R.string.alert_button_yes));
        dialog.setListener(this);
        dialog.show(activity.getSupportFragmentManager(), "YesNoDialog");
    }

    @Override
    public void onYesClick(int actionForCode) {
    }

    @Override
    public void onNoClick(int actionForCode) {
        if (activity != null) {
            showProgressDialog(activity);
            ConfigurationManager.sharedInstance().isAllScheduleDeleting = true;
            // Snapshot taken before the device command; only these items get their delete flag
            // set.
            ArrayList<ScheduleItem> list = ConfigurationManager.sharedInstance().configuration.nonDeletedScheduleItems();
            Log.d("DeleteAllSchedules", "===>>> activity not null deleting " + list.size() + " schedules");
            // 65535 addresses all devices
            BulbManager.sharedInstance().deleteAllSchedules(65535);
            for (ScheduleItem scheduleItem : list) {
                // An ObjectManager is attached first when absent, so every item has one before
                // setDeleteFlag is called.
                if (scheduleItem.getObjectManager() == null) {
                    scheduleItem.setObjectManager(ObjectManager.sharedInstance());
                }
                scheduleItem.setDeleteFlag("1");
            }
            // A back press on the progress dialog cancels the pending runnable and hides the
            // dialog, so no result alert appears.
            mProgressDialogFragment.setProgressBackPressListener(() -> {
                if (handler != null) {
                    handler.removeCallbacks(runnable);
                    hideProgressDialog();
                }
            });
            // The wait is fixed at 30000 ms and is not tied to completion of the delete command.
            handler.postDelayed(runnable, 30000);
        }
    }

    /**
     * One fragment per item instance, reused by both show and hide.
     */
    private ProgressDialogFragment mProgressDialogFragment = new ProgressDialogFragment();

    public void showProgressDialog(BaseActivity baseActivity) {
        try {
            Log.v("DeleteAllSchedules", this.getClass().getName() + ".showProgressDialog");
            // Returns early if the dialog is already showing, and skips showing when a fragment
            // with this tag is already attached, so two progress dialogs never stack.
            if (mProgressDialogFragment.getDialog() != null && mProgressDialogFragment.getDialog().isShowing()) {
                return;
            }
            FragmentManager fm = baseActivity.getSupportFragmentManager();
            Fragment prevFragment = fm.findFragmentByTag("ProgressDialogFragment");
            if (prevFragment == null) {
                mProgressDialogFragment.show(fm, "ProgressDialogFragment");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void hideProgressDialog() {
        try {
            Log.v("DeleteAllSchedules", this.getClass().getName() + ".hideProgressDialog");
            // dismissAllowingStateLoss handles a dialog that is not showing; any throwable is only
            // printed.
            if (mProgressDialogFragment.getDialog() != null && mProgressDialogFragment.getDialog().isShowing()) {
                mProgressDialogFragment.dismiss();
            } else {
                mProgressDialogFragment.dismissAllowingStateLoss();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this item, so the
     * runnable runs on that thread.
     */
    private Handler handler = new Handler();

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            hideProgressDialog();
            // The result alert appears and the deleting flag is cleared only when the activity is
            // in the foreground; otherwise the flag stays set.
            if (activity.isInForeground()) {
                showScheduleInfoAlert(activity);
                ConfigurationManager.sharedInstance().isAllScheduleDeleting = false;
            }
        }
    };

    private void showScheduleInfoAlert(BaseActivity baseActivity) {
        // Plain alert whose neutral button has an empty handler, so pressing it only dismisses the
        // dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(baseActivity, R.style.AlertDialogTheme);
        alert.setTitle(baseActivity.getString(R.string.title_aler_deleting_schedule))
                .setMessage(baseActivity.getString(R.string.msg_alert_schedule_created))
                .setNeutralButton(baseActivity.getString(R.string.ccl_ok), (dialog, which) -> {

                }).show();
    }

}
