/*
 * Runs a sign-up screen. onSignUp checks the email, then the password, then the repeat password,
 * and stops at the first failure with a snackbar. signUp then creates the account and opens an
 * OAuth session with the same credentials. handleSuccessfulLogin fetches the current account and
 * its configuration before moving to the next screen. Each step starts only from the previous
 * step's success callback, so the progress dialog shown in signUp stays up until a later branch
 * hides it. State is written through SharedPrefManager: the login flag, the password, the current
 * configuration UID and name, and the network list.
 */
package com.velnovex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.velnovex.logger.Log;

import com.android.volley.ServerError;
import com.google.android.material.textfield.TextInputLayout;
import com.velnovex.analytics.Keys;
import com.velnovex.analytics.Values;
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
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements OnEditorActionListener only for the repeat-password field, which onCreate registers.
 * The keyboard Done action there runs the same path as the sign-up button.
 */
public class NewSignUpActivity extends BaseActivity implements TextView.OnEditorActionListener {
    public static String LOG_TAG = NewSignUpActivity.class.getSimpleName();

    /**
     * These fields are public so NewSignUpActivity_ViewBinding can assign them when onCreate calls
     * ButterKnife.bind. They are null before binding and again after unbind.
     */
    @BindView(R.id.til_email) public TextInputLayout tilEmail;
    @BindView(R.id.et_email) public EditText etEmail;
    @BindView(R.id.til_password) public TextInputLayout tilPassword;
    @BindView(R.id.et_password) public EditText etPassword;
    @BindView(R.id.til_repeat_password) public TextInputLayout tilRepeatPassword;
    @BindView(R.id.et_repeat_password) public EditText etRepeatPassword;

    /**
     * Static, so it is shared across every instance of this screen. When true, the next successful
     * configuration load skips navigation and resets the flag to false, which makes it a one-shot
     * switch.
     */
    private static boolean skipPostRegisterLogin = false;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_signup_new);

        // Binding must come after setContentView, because the binder looks up required views in
        // the inflated layout and would fail to find them earlier.
        ButterKnife.bind(this);

        // Only the last field gets this listener, so Done on the email or password field is not
        // handled by onEditorAction.
        etRepeatPassword.setOnEditorActionListener(this);
    }

    /**
     * The binder wires this method to R.id.img_back.
     */
    @OnClick public void onBackPress() {
        onBackPressed();
    }

    /**
     * This screen ignores the configuration, Bluetooth and state callbacks from BaseActivity.
     */
    @Override
    public void onConfigurationUpdated() {

    }

    @Override
    public void onBluetoothEnabled() {

    }

    @Override
    public void onBluetoothDisabled() {

    }

    @Override
    public void onStatesUpdated() {

    }

    /**
     * The validators run in order and return early, so each tap shows at most one error snackbar.
     * For example, an empty email with a short password reports only the email.
     */
    @OnClick public void onSignUp() {
        if (!validateEmail(etEmail)) return;
        if (!validatePassword(etPassword)) return;
        if (!validateRepeatPassword(etRepeatPassword, etPassword)) return;

        signUp();
    }

    /**
     * The binder wires this method to R.id.tos_textview.
     */
    @OnClick public void onClickTos() {
        Intent i = new Intent(this, TermsOfServiceActivity.class);
        startActivity(i);
    }

    private void signUp() {

        // The email is trimmed here and in validateEmail, so the value that was validated is the
        // value sent. The password is not trimmed, so surrounding spaces become part of it.
        final CharSequence emailStr = etEmail.getText().toString().trim();
        final String passwordStr = etPassword.getText().toString();

        // Reachability is checked before showing the dialog, so an offline tap only shows a
        // snackbar and never opens a progress dialog.
        if (!ReachabilityManager.sharedInstance().isInternetReachable) {
            UiUtils.showSnackBar(findViewById(R.id.root_layout),
                    getString(R.string.msg_no_internet),
                    ContextCompat.getColor(getApplicationContext(), R.color.errorNotification));
        } else {
            showProgressDialog();

            Log.v(LOG_TAG, "Signing up user: " + emailStr);

            // Only the email and password come from the form. The names, mobile number and terms
            // acceptance are fixed values.
            Account account = new Account();
            account.emailAddress = emailStr.toString();
            account.password = passwordStr.toString();
            account.firstName = "velnovex";
            account.lastName = "velnovex";
            account.mobile = "";
            account.acceptTerms = true;

            // The callbacks form a chain: success here starts session creation, and its success
            // calls handleSuccessfulLogin. Each failure branch hides the dialog and shows its own
            // snackbar.
            AccountManager.sharedInstance().createAccount(account, new ServiceAgentCallback() {
                @Override
                public void onSuccess(Object response) {

                    Log.v(LOG_TAG, "Logging in user after signup: " + emailStr);

                    // Logs in with the same trimmed email and untrimmed password that were just
                    // registered.
                    SessionManager.sharedInstance().createOAuthSession(emailStr.toString(), passwordStr.toString(), new ServiceAgentCallback() {
                        @Override
                        public void onSuccess(Object object) {
                            // A result that is not a Session hides the dialog and only logs; the
                            // user sees no message in that case.
                            if (object instanceof Session) {
                                Session loginResponse = Session.class.cast(object);

                                // ANALYTICS
                                HashMap<String, Object> eventParams = new HashMap<>();
                                eventParams.put(Keys.TYPE, Values.TYPE_FACEBOOK);
                                // ANALYTICS

                                handleSuccessfulLogin(loginResponse, emailStr.toString(), passwordStr.toString());
                            } else {
                                hideProgressDialog();
                                Log.w(LOG_TAG, getClass().getName() + ".onSignupRequested expecting Configuration got: " + object);
                            }
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            hideProgressDialog();
                            Log.e(LOG_TAG, getClass().getName() + ".onSignupRequested - createOAuthSession - onFailure - " + exception.getLocalizedMessage());

                            UiUtils.showSnackBar(
                                    findViewById(R.id.root_layout),
                                    getString(R.string.login_failed_to_login_after_signup),
                                    ContextCompat.getColor(getApplicationContext(), R.color.errorNotification));
                        }
                    });
                }

                @Override
                public void onFailure(Exception exception) {
                    hideProgressDialog();
                    Log.e(LOG_TAG, getClass().getName() + ".onSignupRequested - onFailure - " + exception.getLocalizedMessage());
                    String msg;
                    // A status of 409, or a message containing "already exists", selects the
                    // already-registered text. Any other server error, or a cause that is not a
                    // ServerError, gets the generic sign-up failure text. For example, a
                    // ServerError with status 500 and no such phrase shows the generic text.
                    if (exception.getCause() instanceof ServerError) {
                        ServerError serverError = (ServerError) exception.getCause();
                        if (serverError.networkResponse.statusCode == 409 || exception.getMessage().contains("already exists")) {
                            msg = getString(R.string.login_failed_to_signup_user_already_exist);
                        } else {
                            msg = getString(R.string.login_failed_to_signup);
                        }
                    } else {
                        msg = getString(R.string.login_failed_to_signup);
                    }

                    UiUtils.showSnackBar(
                            findViewById(R.id.root_layout),
                            msg,
                            ContextCompat.getColor(getApplicationContext(), R.color.errorNotification));
                }
            });

        }
    }

    // region [ Helpers ]

    private boolean validatePassword(EditText password) {
        // An empty field gets the enter-password message. Otherwise fewer than 6 characters is
        // rejected: "abc12" (5) fails and "abc123" (6) passes. Each snackbar is anchored to the
        // field it reports on.
        boolean valid;
        if (TextUtils.isEmpty(password.getText())) {
            valid = false;
            UiUtils.showSnackBar(password,
                    password.getContext().getString(R.string.login_error_enter_password),
                    ContextCompat.getColor(getApplicationContext(), R.color.errorNotification));
        } else {
            valid = password.getText().length() >= 6;
            if (!valid) {
                UiUtils.showSnackBar(password,
                        password.getContext().getString(R.string.login_error_invalid_password),
                        ContextCompat.getColor(getApplicationContext(), R.color.errorNotification));
            }
        }
        return valid;
    }

    private boolean validateEmail(EditText email) {
        // valid starts false, so the empty branch and the over-length branch return false without
        // assigning it.
        boolean valid = false;

        CharSequence emailStr = email.getText().toString().trim();

        if (TextUtils.isEmpty(emailStr)) {
            UiUtils.showSnackBar(email,
                    email.getContext().getString(R.string.error_email_cannot_be_empty),
                    ContextCompat.getColor(getApplicationContext(), R.color.errorNotification));
        } else if (emailStr.length() > 50) {
            // Length is measured after trimming. A 51-character address fails here even if it is
            // well formed, while 50 characters goes on to the pattern check.
            UiUtils.showSnackBar(email,
                    "Email can not be more than " + 50 + " characters",
                    ContextCompat.getColor(getApplicationContext(), R.color.errorNotification));
        } else {
            // matches() requires the whole trimmed string to fit the platform address pattern, not
            // just a substring of it.
            valid = Patterns.EMAIL_ADDRESS.matcher(emailStr).matches();
            if (!valid) {
                UiUtils.showSnackBar(email,
                        email.getContext().getString(R.string.login_error_invalid_email),
                        ContextCompat.getColor(getApplicationContext(), R.color.errorNotification));
            }
        }
        return valid;
    }

    /**
     * et1 is the repeat field and et2 the original password. The comparison is exact and
     * untrimmed, so "secret1" against "secret1 " fails.
     */
    private boolean validateRepeatPassword(EditText et1, EditText et2) {
        boolean valid;
        if (TextUtils.isEmpty(et1.getText())) {
            valid = false;
            UiUtils.showSnackBar(et1,
                    et1.getContext().getString(R.string.login_error_enter_repeat_password),
                    ContextCompat.getColor(getApplicationContext(), R.color.errorNotification));
        } else {
            valid = TextUtils.equals(et1.getText(), et2.getText());
            if (!valid) {
                UiUtils.showSnackBar(et1,
                        et1.getContext().getString(
                                R.string.login_error_password_and_repeat_password_no_match),
                        ContextCompat.getColor(getApplicationContext(), R.color.errorNotification));
            }
        }
        return valid;
    }
    // endregion

    private void handleSuccessfulLogin(final Session response, final String username, final String password) {

        // Runs once the session exists. It fetches the account to learn its configurationUID and
        // then loads that configuration. Navigation happens only at the end of the configuration
        // success path.
        AccountManager.sharedInstance().getCurrentAccount(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                if (object instanceof Account) {
                    final Account accountResponse = Account.class.cast(object);

                    Log.i(LOG_TAG, "Successfully retrieved current account: " + accountResponse.emailAddress);
                    accountResponse.log();

                    // Stores the credentials for account switching only when AccountActivity
                    // allows multiple accounts.
                    if (AccountActivity.isMultiAccountSupported) {
                        AccountManager.sharedInstance().addAccount(accountResponse.emailAddress, password);
                    }

                    // Saves the network list from AccountManager's account before the
                    // configuration request starts.
                    saveNetworkString();
                    // The UID goes into ConfigurationManager now. It is written to shared
                    // preferences only later, in the fetch success path.
                    ConfigurationManager.sharedInstance().setCurrentConfigUid(accountResponse.configurationUID);
                    ConfigurationManager.sharedInstance().getNewConfigurationByUID(accountResponse.configurationUID,
                            new ServiceAgentCallback() {
                                @Override
                                public void onSuccess(Object object) {
                                    if (object instanceof Configuration) {
                                        Configuration configurationResponse = Configuration.class.cast(object);

                                        // The network name is saved only when a Configuration with
                                        // a non-empty name comes back. The config UID below is
                                        // saved whatever type of result arrives.
                                        if (configurationResponse != null &&
                                                !TextUtils.isEmpty(configurationResponse.name)) {
                                            SharedPrefManager.sharedManager().setSharedData(
                                                    "KEY_CURRENT_NETWORK_NAME",
                                                    configurationResponse.name);
                                        }
                                    }

                                    SharedPrefManager.sharedManager().setSharedData("KEY_CURRENT_CONFIG_UID",
                                            accountResponse.configurationUID);

                                    ConfigurationManager.sharedInstance().loadLocalConfiguration();

                                    // These writes run on a separate thread that is not awaited,
                                    // so the navigation below proceeds without waiting for them.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SharedPrefManager.sharedManager().setSharedData("is_logged_in", true);
                                            SharedPrefManager.sharedManager().setPassword(password);
                                            SharedPrefManager.sharedManager().setSharedData("was_splash_shown", true);
                                        }
                                    }).start();

                                    hideProgressDialog();

                                    Log.i(LOG_TAG, "Successfully loggedin: " + response.username + ", SessionType: " + response.sessionType);

                                    // Navigation happens only while the screen is in the
                                    // foreground. A callback that arrives while it is not finishes
                                    // the screen instead of starting the next one.
                                    if (!skipPostRegisterLogin) {
                                        if (isInForeground()) {
                                            startHomeActivity();
                                        } else {
                                            finish();
                                            Log.w(LOG_TAG, getClass().getName() + ".handleSuccessfulLogin - getConfiguration - onSuccess - received callback when not in foreground");
                                        }
                                    } else {
                                        skipPostRegisterLogin = false;
                                    }
                                }

                                @Override
                                public void onFailure(Exception exception) {
                                    hideProgressDialog();
                                    Log.e(LOG_TAG, getClass().getName() + ".handleSuccessfulLogin - getConfiguration - onFailure - " + exception.getLocalizedMessage());
                                    UiUtils.showSnackBar(
                                            findViewById(R.id.root_layout),
                                            getString(R.string.login_failed_to_login_after_signup),
                                            ContextCompat.getColor(getApplicationContext(), R.color.errorNotification));
                                }
                            });
                } else {
                    Log.e(LOG_TAG, getClass().getName() + ".handleSuccessfulLogin - getCurrentAccount expecting Account got: " + object);
                }

            }

            @Override
            public void onFailure(Exception exception) {
                exception.printStackTrace();
                hideProgressDialog();
                Log.e(LOG_TAG, getClass().getName() + ".handleSuccessfulLogin - getCurrentAccount - onFailure - " + exception.getLocalizedMessage());
                UiUtils.showSnackBar(
                        findViewById(R.id.root_layout),
                        getString(R.string.login_failed_to_login_after_signup),
                        ContextCompat.getColor(getApplicationContext(), R.color.errorNotification));
            }
        });
    }

    /**
     * Converts each shared-configuration JSON object on AccountManager's account into a
     * SharedConfigImpl and stores the serialized list under "NetworkList". optInt and optString
     * return default values for missing keys, so entries with incomplete fields are still kept
     * rather than skipped.
     */
    private void saveNetworkString() {
        List<SharedConfigImpl> sharedConfigList = new ArrayList<>();
        for (JSONObject jsonObject : AccountManager.sharedInstance().account.sharedConfigurations) {
            SharedConfigImpl config = new SharedConfigImpl(jsonObject.optInt("privilegeType"), jsonObject.optString("uidEx"), jsonObject.optString("uid"), jsonObject.optString("name"), jsonObject.optInt("ownershipType"), "");
            sharedConfigList.add(config);
        }

        String json = InterfaceSerializer.getGsonForSharedConfig().toJson(sharedConfigList);
        SharedPrefManager.sharedManager().setSharedData("NetworkList", json);
    }

    /**
     * An int extra "type" equal to 1 opens AccountActivity with the same extra and clears the
     * activities above it. A missing or different value starts NewHomeActivity in a fresh task and
     * clears the back stack, so Back cannot return to sign-up.
     */
    private void startHomeActivity() {
        if ((getIntent().hasExtra("type") &&
                getIntent().getIntExtra("type", 0) == 1)) {
            Intent intent = new Intent(this, AccountActivity.class);
            intent.putExtra("type", 1);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
        } else {
            Intent intent = new Intent(this, NewHomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(intent);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Acts only when the field's IME option is exactly DONE. A hardware Enter arrives as
        // IME_NULL with a key event, and only ACTION_DOWN is accepted, so one press submits once
        // and not again on key-up.
        if (v.getImeOptions() == EditorInfo.IME_ACTION_DONE) {
            if ((EditorInfo.IME_ACTION_DONE == actionId || actionId == EditorInfo.IME_NULL) && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                if (v == etRepeatPassword) {
                    UiUtils.hideSoftKeyboard(etRepeatPassword);
                    onSignUp();
                }
            }
        }

        // Returns true in every case, so the action is consumed even when nothing ran.
        return true;
    }
}
