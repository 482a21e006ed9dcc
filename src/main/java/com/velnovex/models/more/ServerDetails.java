/*
 * Shows a summary of the server-side configuration from the More menu. A tap stores the activity
 * and asks for confirmation. Once confirmed, the current account and then the configuration are
 * fetched one after the other, and the configuration's groups are listed in a result dialog. The
 * stored activity is used by every later call, and yesNoAlert tracks whichever dialog was shown
 * last. The progress dialog shown at the start of the fetch is hidden by showServerDetails, which
 * every success and failure path calls.
 */
package com.velnovex.models.more;

import android.content.Context;

import co.velnovex.logger.Log;

import com.velnovex.VelnovexApp;
import com.velnovex.activities.BaseActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Account;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.Group;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.dialogs.ProgressDialogFragment;
import com.velnovex.dialogs.YesNoDialog;

public class ServerDetails extends BaseMoreItem implements YesNoDialog.OnButtonClickistener {
    /**
     * Holds the most recently shown dialog: first the confirmation, then the result dialog once
     * showServerDetails replaces it. onNoClick dismisses whichever one it holds at that moment.
     */
    private YesNoDialog yesNoAlert;
    /**
     * Set on each click from the given context. Dialogs, string lookups and progress calls all go
     * through it, so onItemClick must run before any other method.
     */
    private BaseActivity activity;

    public ServerDetails(int mId, int textResId, int viewType) {
        super(mId, textResId, viewType);
        new ProgressDialogFragment();
    }

    @Override
    public void onItemClick(Context context) {
        activity = (BaseActivity) context;
        showInfoAlert();
    }

    private void showInfoAlert() {
        yesNoAlert = YesNoDialog.newInstance(activity.getString(R.string.alert_msg_check_server),
                activity.getString(R.string.server_detail),
                activity.getString(R.string.button_cancel),
                activity.getString(R.string.button_next));
        // Request id 1002 tags this dialog so onNoClick can tell its answer apart from the result
        // dialog's, which is registered without an id.
        yesNoAlert.setListener(this, 1002);
        yesNoAlert.show(activity.getSupportFragmentManager(), "YesNoDialog");
    }

    private void getServerDetails() {
        showProgressDialog(activity);
        // Two chained asynchronous requests: the configuration is fetched only after a valid
        // Account comes back. Each branch, success or failure, ends in showServerDetails.
        AccountManager.sharedInstance().getCurrentAccount(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                if (null != result && result instanceof Account) {
                    Log.i("ServerDetails==>>", "account(fetched)=" + ((Account) result).jsonRepresentation());
                    // Looks up the configuration by the UID the app holds, not by anything taken
                    // from the fetched account.
                    ConfigurationManager.sharedInstance().getConfigurationWithoutCheckingByUID(VelnovexApp.getConfigurationUID(), new ServiceAgentCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            if (null != result && result instanceof Configuration) {
                                Configuration configuration = (Configuration) result;
                                Log.e("ServerDetails==>>", "getConfigurationByUID received successfull; response=" + configuration.jsonRepresentation());
                                // For groups Kitchen (3 devices) and Porch (0 devices), the text
                                // reads "Groups count: 2", "Name: Kitchen, Devices: 3", "Name:
                                // Porch, Devices: 0", each ending in a newline.
                                StringBuilder builder = new StringBuilder();
                                int groupsCount = configuration.groups.size();
                                builder.append("Groups count: ").append(groupsCount).append("\n");
                                for (Group group : configuration.groups) {
                                    builder.append("Name: ").append(group.getName()).append(", ")
                                    .append("Devices: ").append(group.devices.size()).append("\n");
                                }
                                showServerDetails(activity, builder.toString());
                            } else {
                                showServerDetails(activity, activity.getString(R.string.msg_err_fetch_server_details));
                                Log.e("ServerDetails==>>", "getConfigurationByUID received invalid response; response=" + result);
                            }
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            showServerDetails(activity, activity.getString(R.string.msg_err_fetch_server_details));
                            Log.e("ServerDetails==>>", "getConfigurationByUID failed; error=" + exception.getLocalizedMessage());
                        }
                    });
                } else {
                    showServerDetails(activity, activity.getString(R.string.msg_err_fetch_server_details));
                    Log.e("ServerDetails==>>", "getCurrentAccount received invalid response; response=" + result);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);
                showServerDetails(activity, activity.getString(R.string.msg_err_fetch_server_details));
                Log.e("ServerDetails==>>", "getCurrentAccount failed with error; error=" + exception);
            }
        });
    }

    /**
     * Hides the progress shown by getServerDetails, then shows the message with a single OK label
     * and no second button label.
     */
    private void showServerDetails(Context context, String message) {
        hideProgressDialog();
        yesNoAlert = YesNoDialog.newInstance(message,
                activity.getString(R.string.alert_server_details),
                context.getString(R.string.alert_button_ok),
                null);
        yesNoAlert.setListener(this);
        yesNoAlert.show(activity.getSupportFragmentManager(), "YesNoDialog");
    }

    @Override
    public void onYesClick(int mRequestId) {
    }

    @Override
    public void onNoClick(int mRequestId) {
        if (yesNoAlert != null) {
            // Only the confirmation dialog's id starts a fetch; an answer from the result dialog
            // just dismisses it.
            if (mRequestId == 1002) {
                getServerDetails();
            }
            yesNoAlert.dismiss();
        }
    }

    public void showProgressDialog(BaseActivity activity) {
        activity.showProgressDialog();
    }

    public void hideProgressDialog() {
        activity.hideProgressDialog();
    }
}
