/*
 * Shows the signed-in account from AccountManager's shared state and acts on it. Every resume and
 * configuration update re-reads the account, the device and group counts and the saved picture,
 * and starts a fetch of received invitations that refreshes the count when it returns. Taps arrive
 * through the ButterKnife-bound onClick. Risky actions go through a YesNoDialog whose answer comes
 * back in onNoClick with its request code, and account switching and logout choices come back from
 * BottomSheetFragment through the listener methods. Picture selection uses the system document
 * picker and stores the chosen URI per account uid.
 */
package com.velnovex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.velnovex.logger.Log;

import com.squareup.picasso.Picasso;
import com.velnovex.VelnovexApp;
import com.velnovex.adapters.AccountAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SessionManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.models.Account;
import com.velnovex.data.models.AccountCred;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.Session;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.dialogs.BottomSheetFragment;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.models.more.AcceptInvitationsMoreItem;
import com.velnovex.utils.UiUtils;

import java.util.List;

import org.json.JSONArray;

/**
 * The signed-in account: name, email, picture and the current network's figures, with change
 * password, manage users, accept invitations, delete account and log out. With several saved
 * accounts, tapping the email switches account and log out asks which accounts to log out.
 */
public class AccountActivity extends BaseActivity implements BottomSheetFragment.OnAccountBottomSheetListener,
        YesNoDialog.OnButtonClickistener {

    private static final String LOG_TAG = AccountActivity.class.getSimpleName();

    /**
     * Several accounts may be saved on the device and switched between (AccountManager's saved
     * credentials).
     */
    public static boolean isMultiAccountSupported = true;

    /**
     * Request codes both for startActivityForResult and for telling the confirmation dialogs
     * apart; REQ_CHANGE_PASSWORD and REQ_DELETE_ACCOUNT only travel through YesNoDialog.
     */
    private static final int REQ_PICK_PICTURE = 2101;
    private static final int REQ_ACCEPT_INVITATIONS = 1102;
    private static final int REQ_CHANGE_PASSWORD = 2102;
    private static final int REQ_DELETE_ACCOUNT = 2103;

    /**
     * These views are bound in onCreate by ButterKnife.bind, so showAccount must not run before
     * that.
     */
    @BindView(R.id.tv_name) TextView tvName;
    @BindView(R.id.tv_email) TextView tvEmail;
    @BindView(R.id.tv_active_device) TextView tvActiveDevice;
    @BindView(R.id.tv_total_group) TextView tvGroup;
    @BindView(R.id.tv_pending_invitation) TextView tvPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        ButterKnife.bind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume picks up changes made while this screen was in the
        // background.
        showAccount();
    }

    @Override
    void onBluetoothEnabled() {
    }

    @Override
    void onBluetoothDisabled() {
    }

    @Override
    void onConfigurationUpdated() {
        showAccount();
    }

    @Override
    void onStatesUpdated() {
    }

    private void showAccount() {
        Account account = AccountManager.sharedInstance().account;
        // With no signed-in account the views keep whatever they showed, which covers the moment
        // during logout.
        if (account == null) {
            return;
        }
        tvName.setText((account.firstName + " " + account.lastName).trim());
        tvEmail.setText(account.emailAddress);

        Configuration configuration = ConfigurationManager.sharedInstance().configuration;
        // A missing configuration counts as zero devices and zero groups; the gateway is left out
        // of both counts.
        int devices = configuration == null ? 0 : configuration.allNonDeletedDevicesExceptGateway().size();
        int groups = configuration == null ? 0 : configuration.allGroupsExceptGateway().size();
        tvActiveDevice.setText("Active devices: " + devices);
        tvGroup.setText("Groups: " + groups);
        // The cached invitations are shown first so a count appears at once, then replaced when
        // the fetch succeeds; only the success path updates it.
        showPendingInvitations(AccountManager.sharedInstance().receivedShares);
        AccountManager.sharedInstance().getReceivedInvitations(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                showPendingInvitations(AccountManager.sharedInstance().receivedShares);
            }
        });

        // The picture URI is stored in the PREFS_PICS file under the account uid, so each saved
        // account keeps its own picture; without one the image view is left untouched.
        String picture = getSharedPreferences("PREFS_PICS", Context.MODE_PRIVATE).getString(account.uid, null);
        if (!TextUtils.isEmpty(picture)) {
            // fit() waits for the view's measured size, and centerCrop fills it without
            // distortion.
            Picasso.get().load(Uri.parse(picture)).fit().centerCrop().into((ImageView) findViewById(R.id.img_profile));
        }
    }

    private void showPendingInvitations(JSONArray invitations) {
        // A null array, as before any fetch has filled it, shows 0.
        tvPending.setText("Pending invitations: " + (invitations == null ? 0 : invitations.length()));
    }

    @OnClick({R.id.tv_email, R.id.tv_change_password, R.id.tv_manage_users, R.id.tv_accept_invitation,
            R.id.tv_delete_account, R.id.btn_logout, R.id.img_profile})
    public void onClick(View view) {
        Account account = AccountManager.sharedInstance().account;
        switch (view.getId()) {
            case R.id.tv_email:
                if (isMultiAccountSupported) {
                    // The sheet's answers come back through onChangeAccount, onAddAccount and
                    // onAddMaxAccountLimit below.
                    BottomSheetFragment.getInstanceForAdd().show(getSupportFragmentManager(), null);
                }
                break;
            case R.id.tv_change_password:
                // Confirming sends the reset mail from onNoClick; without an account the text says
                // "your email" instead of an address.
                showConfirmation("A link to set a new password will be sent to " + (account == null ? "your email" : account.emailAddress) + ".",
                        "Change password", REQ_CHANGE_PASSWORD);
                break;
            case R.id.tv_manage_users:
                Intent intent = new Intent(this, SharedConfigListActivity.class);
                intent.putExtra("extra_parent_id", "SHOW_FOR_MANAGE_USERS");
                intent.putExtra("extra_title", "Manage users");
                startActivity(intent);
                break;
            case R.id.tv_accept_invitation:
                new AcceptInvitationsMoreItem().onItemClick(this);
                break;
            case R.id.tv_delete_account:
                showConfirmation("Your account and its networks will be deleted. This can not be undone.",
                        "Delete account", REQ_DELETE_ACCOUNT);
                break;
            case R.id.btn_logout:
                // A sheet to pick accounts only helps with more than one saved account; otherwise
                // logout clears everything at once.
                if (isMultiAccountSupported && AccountManager.sharedInstance().getAccountList().size() > 1) {
                    BottomSheetFragment.getInstanceForLogout().show(getSupportFragmentManager(), null);
                } else {
                    logOutAll();
                }
                break;
            case R.id.img_profile:
                // ACTION_OPEN_DOCUMENT yields a URI whose read permission can be persisted, which
                // onActivityResult relies on.
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                pick.setType("image/*");
                startActivityForResult(pick, REQ_PICK_PICTURE);
                break;
        }
    }

    /**
     * The second button confirms.
     */
    private void showConfirmation(String message, String title, int reqCode) {
        YesNoDialog dialog = YesNoDialog.newInstance(message, title, getString(R.string.button_cancel), getString(R.string.alert_button_ok));
        dialog.setListener(this, reqCode);
        dialog.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onYesClick(int reqCode) {
    }

    @Override
    public void onNoClick(int reqCode) {
        Account account = AccountManager.sharedInstance().account;
        // The account is read again at confirmation time; if it is gone by then, the confirmed
        // action is dropped.
        if (account == null) {
            return;
        }
        if (reqCode == REQ_CHANGE_PASSWORD) {
            showProgressDialog();
            // The progress dialog is hidden on both outcomes before the result message is shown.
            SessionManager.sharedInstance().resetPassword(account.emailAddress, new ServiceAgentCallback() {
                @Override
                public void onSuccess(Object result) {
                    hideProgressDialog();
                    showMessage(getString(R.string.login_reset_password_email_sent), R.color.successNotification);
                }

                @Override
                public void onFailure(Exception e) {
                    hideProgressDialog();
                    showMessage(getString(R.string.login_reset_password_failed), R.color.errorNotification);
                }
            });
        } else if (reqCode == REQ_DELETE_ACCOUNT) {
            showProgressDialog();
            // The uid is sent together with the password kept in SharedPrefManager; the third
            // argument is passed as null.
            AccountManager.sharedInstance().deleteAccountByUID(account.uid, SharedPrefManager.sharedManager().getPassword(), null,
                    new ServiceAgentCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            hideProgressDialog();
                            // The deleted account's saved credentials are removed before logOutAll
                            // clears the rest, so it can't be switched back to later.
                            AccountManager.sharedInstance().removeAccount(account.emailAddress);
                            logOutAll();
                        }

                        @Override
                        public void onFailure(Exception e) {
                            hideProgressDialog();
                            Log.e(LOG_TAG, "deleteAccountByUID - onFailure - " + e.getLocalizedMessage());
                            showMessage("Could not delete your account, please try again.", R.color.errorNotification);
                        }
                    });
        }
    }

    /**
     * Clears the session and all local data and returns to the landing screen.
     */
    private void logOutAll() {
        new VelnovexApp.SessionExpireHandler().clearDataAndNavigateToLandingActivity();
    }

    private void showMessage(String message, int colorResId) {
        // The snackbar anchors on tvName, and the color resource is resolved to a color int first.
        UiUtils.showSnackBar(tvName, message, ContextCompat.getColor(getApplicationContext(), colorResId));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Account account = AccountManager.sharedInstance().account;
        // Every condition must hold: a cancelled pick, a missing URI or no signed-in account
        // stores nothing.
        if (requestCode == REQ_PICK_PICTURE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null && account != null) {
            Uri picture = data.getData();
            try {
                // Without a persisted grant the document URI stops being readable once the grant
                // lapses; if the provider refuses, the URI is still saved.
                getContentResolver().takePersistableUriPermission(picture, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException e) {
                Log.w(LOG_TAG, "No lasting access to the picture: " + e.getMessage());
            }
            SharedPreferences.Editor editor = getSharedPreferences("PREFS_PICS", Context.MODE_PRIVATE).edit();
            editor.putString(account.uid, picture.toString()).apply();
            // Reloads at once so the new picture appears.
            showAccount();
        } else if (requestCode == REQ_ACCEPT_INVITATIONS && resultCode == Activity.RESULT_OK) {
            // Passes RESULT_OK on to whatever started this activity.
            setResult(Activity.RESULT_OK);
            showAccount();
        }
    }

    // region [ BottomSheetFragment.OnAccountBottomSheetListener ]

    /**
     * Logs in with the saved credentials and opens that account's home.
     */
    @Override
    public void onChangeAccount(AccountCred account) {
        showProgressDialog();
        // The saved credentials open a new session first; loadAccount then loads the account with
        // the same password.
        SessionManager.sharedInstance().createOAuthSession(account.getEmail(), account.getPassword(), new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                // Any other result type is sent into this callback's own onFailure, so both paths
                // show the same message.
                if (!(result instanceof Session)) {
                    onFailure(new Exception("createOAuthSession expecting Session got: " + result));
                    return;
                }
                NewLoginActivity.loadAccount(account.getPassword(), new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        hideProgressDialog();
                        Intent intent = new Intent(AccountActivity.this, NewHomeActivity.class);
                        // Clearing the task removes this screen and everything under it, so back
                        // does not lead into the previous account's screens.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        hideProgressDialog();
                        showMessage(getString(R.string.login_failed_to_login), R.color.errorNotification);
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                hideProgressDialog();
                showMessage(getString(R.string.login_failed_to_login), R.color.errorNotification);
            }
        });
    }

    /**
     * Forgets the chosen accounts. When the signed-in one is among them the next saved account is
     * signed in, or, with none left, everything is cleared.
     */
    @Override
    public void onLogOutAccount(List<AccountCred> selectedList) {
        Account current = AccountManager.sharedInstance().account;
        boolean currentLoggedOut = false;
        for (AccountCred account : selectedList) {
            // The |= keeps the flag set once any selected email matches the current one, ignoring
            // case: selecting b@x and A@x while signed in as a@x sets it on the second entry.
            currentLoggedOut |= current != null && account.getEmail().equalsIgnoreCase(current.emailAddress);
            AccountManager.sharedInstance().removeAccount(account.getEmail());
        }
        // Dialogs are dismissed before any switch or clearing so the sheet does not linger over
        // the result.
        UiUtils.dismissAllDialogs(getSupportFragmentManager());
        if (!currentLoggedOut) {
            return;
        }
        // The list is read after all removals, so it holds only accounts that were not chosen, and
        // the first of them is signed in.
        List<AccountCred> remaining = AccountManager.sharedInstance().getAccountList();
        if (remaining.isEmpty()) {
            logOutAll();
        } else {
            onChangeAccount(remaining.get(0));
        }
    }

    /**
     * Logging in with another account adds it and comes back here.
     */
    @Override
    public void onAddAccount() {
        // The sheet is closed first so it isn't left showing when the login screen returns here.
        UiUtils.dismissAllDialogs(getSupportFragmentManager());
        Intent intent = new Intent(this, NewLoginActivity.class);
        intent.putExtra("type", 1);
        startActivity(intent);
    }

    @Override
    public void onAddMaxAccountLimit() {
        Toast.makeText(this, "You can add up to " + AccountAdapter.MAX_ACCOUNTS + " accounts.", Toast.LENGTH_SHORT).show();
    }

    // endregion
}
