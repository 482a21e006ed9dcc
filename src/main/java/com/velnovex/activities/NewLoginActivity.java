/*
 * Validates the typed email and password and checks connectivity, then chains asynchronous
 * callbacks: an OAuth session is created, then the account and its configuration are fetched and
 * stored in shared preferences, and only after that is the next screen started. Every path shows a
 * progress dialog before its first network call and hides it in each final callback, success or
 * failure. When session creation fails, an account-existence lookup decides whether the error says
 * wrong password or generic failure. The static loadAccount and saveNetworkList use no activity
 * state, so they can run from another screen once a session exists.
 */
package com.velnovex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SessionManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.models.Account;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.Session;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.models.sharedconfigs.SharedConfigImpl;
import com.velnovex.utils.InterfaceSerializer;
import com.velnovex.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Log in with email and password, or ask for a password reset email. After login the user lands
 * on NewHomeActivity; with the extra "type" 1 (adding an account from AccountActivity) back on
 * AccountActivity.
 */
public class NewLoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Public and non-final; the static loadAccount logs under it too, so its messages carry this
     * class's tag wherever it is called from.
     */
    public static String LOG_TAG = NewLoginActivity.class.getSimpleName();

    private EditText etEmail;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);

        etEmail = findViewById(R.id.et_email);
        etPassword = findViewById(R.id.et_password);
        findViewById(R.id.img_back).setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.tv_forgot_password).setOnClickListener(this);
        findViewById(R.id.tv_signup).setOnClickListener(this);
        // Done on the password keyboard runs the same login as the button; returning true consumes
        // the action, while any other action returns false and keeps its default handling.
        etPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                UiUtils.hideSoftKeyboard(v);
                onLogin();
                return true;
            }
            return false;
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.img_back) {
            onBackPressed();
        } else if (id == R.id.btn_login) {
            onLogin();
        } else if (id == R.id.tv_forgot_password) {
            onForgotPassword();
        } else if (id == R.id.tv_signup) {
            Intent intent = new Intent(this, NewSignUpActivity.class);
            // Forwards the "type" extra, 0 when absent, so the sign-up screen is opened in the
            // same mode as this one.
            intent.putExtra("type", getIntent().getIntExtra("type", 0));
            startActivity(intent);
        }
    }

    /**
     * Bluetooth, configuration and state events from BaseActivity need no reaction on this screen.
     */
    @Override
    void onBluetoothEnabled() {
    }

    @Override
    void onBluetoothDisabled() {
    }

    @Override
    void onConfigurationUpdated() {
    }

    @Override
    void onStatesUpdated() {
    }

    private void onLogin() {
        // The email is trimmed but the password is used exactly as typed, so leading or trailing
        // spaces stay part of it.
        final String email = etEmail.getText().toString().trim();
        final String password = etPassword.getText().toString();
        // Checks run in the order email, password, connectivity; the first failure shows its
        // snackbar and returns, so at most one error appears and no dialog is opened.
        if (!validateEmail(email)) {
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showError(getString(R.string.login_error_enter_password));
            return;
        }
        if (!ReachabilityManager.sharedInstance().isInternetReachable) {
            showError(getString(R.string.msg_no_internet));
            return;
        }

        // The dialog stays up across all the nested callbacks below; each final branch hides it,
        // directly or through onLoginFailed.
        showProgressDialog();
        Log.v(LOG_TAG, "Attempting login for user: " + email);
        SessionManager.sharedInstance().createOAuthSession(email, password, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                // A non-Session result counts as failure; onLoginFailed then closes whatever
                // session may have been created.
                if (!(result instanceof Session)) {
                    onLoginFailed("createOAuthSession expecting Session got: " + result);
                    return;
                }
                // The password is passed on because loadAccount stores it in preferences and, with
                // multi-account support, among the saved accounts.
                loadAccount(password, new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object account) {
                        hideProgressDialog();
                        Log.i(LOG_TAG, "Successfully logged in: " + email);
                        // If isInForeground reports false, no new screen is started on top; the
                        // activity just finishes.
                        if (isInForeground()) {
                            startHomeActivity();
                        } else {
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        onLoginFailed(e.getLocalizedMessage());
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                Log.e(LOG_TAG, "createOAuthSession - onFailure - " + e.getLocalizedMessage());
                // The message tells a wrong password for an existing account from other failures.
                AccountManager.sharedInstance().checkIfAcountExists(email, new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        hideProgressDialog();
                        // Only a JSONObject with "exists" true counts: {"exists":true} gives the
                        // invalid email/password message, while {}, null or any other type gives
                        // the generic one.
                        boolean exists = result instanceof JSONObject && ((JSONObject) result).optBoolean("exists");
                        showError(getString(exists ? R.string.login_invalid_email_password : R.string.login_failed_to_login));
                    }

                    @Override
                    public void onFailure(Exception e) {
                        hideProgressDialog();
                        // The lookup itself failed, so the cause is unknown and the generic
                        // message is shown.
                        showError(getString(R.string.login_failed_to_login));
                    }
                });
            }
        });
    }

    /**
     * The session exists but the account or its network could not be loaded: the session is
     * closed again.
     */
    private void onLoginFailed(String reason) {
        Log.e(LOG_TAG, "Login failed after the session was created: " + reason);
        hideProgressDialog();
        showError(getString(R.string.login_failed_to_login));
        // No callback is passed, so nothing here follows up once the close completes.
        SessionManager.sharedInstance().closeOAuthSession(null);
    }

    private void onForgotPassword() {
        // No password is needed; only email format and connectivity are checked before any call.
        final String email = etEmail.getText().toString().trim();
        if (!validateEmail(email)) {
            return;
        }
        if (!ReachabilityManager.sharedInstance().isInternetReachable) {
            showError(getString(R.string.msg_no_internet));
            return;
        }

        showProgressDialog();
        Log.v(LOG_TAG, "Resetting password for: " + email);
        AccountManager.sharedInstance().checkIfAcountExists(email, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                // The reset is requested only for an email the server reports as existing; any
                // other answer, including a non-JSON result, hides the dialog and shows the
                // invalid-email message.
                if (!(result instanceof JSONObject && ((JSONObject) result).optBoolean("exists"))) {
                    hideProgressDialog();
                    showError(getString(R.string.invalid_email));
                    return;
                }
                SessionManager.sharedInstance().resetPassword(email, new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        hideProgressDialog();
                        // Same root layout as showError, but with the success color.
                        UiUtils.showSnackBar(findViewById(R.id.root_layout), getString(R.string.login_reset_password_email_sent),
                                ContextCompat.getColor(getApplicationContext(), R.color.successNotification));
                    }

                    @Override
                    public void onFailure(Exception e) {
                        hideProgressDialog();
                        showError(getString(R.string.login_reset_password_failed));
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                hideProgressDialog();
                showError(getString(R.string.login_reset_password_failed));
            }
        });
    }

    private boolean validateEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            showError(getString(R.string.error_email_cannot_be_empty));
            return false;
        }
        // Emptiness is checked first so an empty field gets its own message: "" gives the
        // empty-field message, "a@" the invalid-format one.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError(getString(R.string.login_error_invalid_email));
            return false;
        }
        return true;
    }

    private void showError(String message) {
        UiUtils.showSnackBar(findViewById(R.id.root_layout), message,
                ContextCompat.getColor(getApplicationContext(), R.color.errorNotification));
    }

    private void startHomeActivity() {
        Intent intent;
        // Type 1 goes back to AccountActivity with CLEAR_TOP, which removes the screens above an
        // existing instance, this one included. Otherwise NEW_TASK with CLEAR_TASK replaces the
        // whole task, so Back from home cannot return to login.
        if (getIntent().getIntExtra("type", 0) == 1) {
            intent = new Intent(this, AccountActivity.class);
            intent.putExtra("type", 1);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent = new Intent(this, NewHomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
    }

    /**
     * Runs once a session exists: fetches the account, keeps it (with its password) among the saved
     * accounts, stores its network list, loads its network and marks the user as logged in. done
     * gets the Account, or the error. AccountActivity uses it to switch accounts.
     */
    static void loadAccount(final String password, final ServiceAgentCallback done) {
        // Steps run strictly in sequence (account, saved accounts and network list, current config
        // UID, configuration fetch, preference flags), and done is called exactly once on every
        // path.
        AccountManager.sharedInstance().getCurrentAccount(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                if (!(result instanceof Account)) {
                    done.onFailure(new Exception("getCurrentAccount expecting Account got: " + result));
                    return;
                }
                final Account account = (Account) result;
                Log.i(LOG_TAG, "Successfully retrieved current account: " + account.emailAddress);
                // The saved-account list is updated only with multi-account support on; the
                // network list is saved either way.
                if (AccountActivity.isMultiAccountSupported) {
                    AccountManager.sharedInstance().addAccount(account.emailAddress, password);
                }
                saveNetworkList(account);

                // The UID is set before the fetch, so it stays set even if the fetch fails, while
                // the preference keys below are written only on success.
                ConfigurationManager.sharedInstance().setCurrentConfigUid(account.configurationUID);
                ConfigurationManager.sharedInstance().getNewConfigurationByUID(account.configurationUID, new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // The network name is stored only for a Configuration with a non-empty
                        // name; otherwise the previously stored name remains, whereas the UID is
                        // always written.
                        if (result instanceof Configuration && !TextUtils.isEmpty(((Configuration) result).name)) {
                            SharedPrefManager.sharedManager().setSharedData("KEY_CURRENT_NETWORK_NAME", ((Configuration) result).name);
                        }
                        SharedPrefManager.sharedManager().setSharedData("KEY_CURRENT_CONFIG_UID", account.configurationUID);

                        // The logged-in flag and the password are written last, right before done,
                        // so they are set only after every step succeeded.
                        SharedPrefManager.sharedManager().setSharedData("is_logged_in", true);
                        SharedPrefManager.sharedManager().setPassword(password);
                        SharedPrefManager.sharedManager().setSharedData("was_splash_shown", true);
                        done.onSuccess(account);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        done.onFailure(e);
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                done.onFailure(e);
            }
        });
    }

    /**
     * The account's networks under "NetworkList", as NewSignUpActivity stores them.
     */
    private static void saveNetworkList(Account account) {
        // An account without shared configurations stores an empty list, "[]", so the key is
        // always overwritten and never keeps an earlier account's networks.
        List<SharedConfigImpl> sharedConfigList = new ArrayList<>();
        if (account.sharedConfigurations != null) {
            for (JSONObject jsonObject : account.sharedConfigurations) {
                // Missing fields fall back to 0 for the ints and the empty string for the strings;
                // the last argument is always the empty string.
                sharedConfigList.add(new SharedConfigImpl(jsonObject.optInt("privilegeType"), jsonObject.optString("uidEx"),
                        jsonObject.optString("uid"), jsonObject.optString("name"), jsonObject.optInt("ownershipType"), ""));
            }
        }
        String json = InterfaceSerializer.getGsonForSharedConfig().toJson(sharedConfigList);
        SharedPrefManager.sharedManager().setSharedData("NetworkList", json);
    }
}
