/*
 * Runs the sign-in screen: it hosts a LoginFragment (or a MigrateFragment for some accounts) and
 * answers their email login, signup, Facebook login and forgot-password callbacks with network
 * calls. Each path shows a progress dialog, calls a shared manager singleton with a
 * ServiceAgentCallback, and on every outcome hides the dialog or shows a snackbar. Every session
 * that opens goes through handleSuccessfulLogin, which loads the account and its configuration
 * before it saves the login flags and opens HomeActivity. Static fields carry state from the login
 * step to the password prompt, then to signup and the follow-up login, so that order of calls
 * matters.
 */
package com.velnovex.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import co.velnovex.logger.Log;

import com.android.volley.ServerError;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.velnovex.analytics.Keys;
import com.velnovex.analytics.Values;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SessionManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.models.Account;
import com.velnovex.data.models.Session;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.fragments.LoginFragment;
import com.velnovex.fragments.MigrateFragment;
import com.velnovex.manager.MigrationManager;
import com.velnovex.utils.UiUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity
        implements LoginFragment.OnLoginInteractionListener, MigrateFragment.OnLoginInteractionListener {

    /**
     * Set to true when the migration lookup finds an account that exists only in the version 2
     * store. handleSuccessfulLogin then keeps the user on this screen instead of opening
     * HomeActivity, and clears the flag. onSignupRequested also clears it before it runs a queued
     * follow-up login. Because the field is static, its value survives when the activity is
     * recreated.
     */
    private static boolean skipPostRegisterLogin = false;
    /**
     * Holds this activity so the network callbacks can pass it to promptForNewPassword as the
     * dialog context. onDestroy sets it back to null.
     */
    private LoginActivity this_context = null;
    /**
     * Created in onCreate and handed out by getCallbackManager so Facebook login results can be
     * routed back here.
     */
    private CallbackManager mCallbackManager;
    /**
     * Keeps the old password after user_pass_20 has been used up, so it can still be passed to
     * MigrateFragment.
     */
    private static String user_pass_20_back = "";
    /**
     * Old password, saved when the user picks a new one in promptForNewPassword. The next
     * successful login uses it for the migration lookup and then empties it, so a non-empty value
     * means the prompt has just run.
     */
    private static String user_pass_20 = "";
    /**
     * New password typed into the prompt dialog. It must be at least 6 characters long before
     * signup goes ahead.
     */
    private static String user_pass_30 = "";
    /**
     * One-shot follow-up step. onSignupRequested takes it, clears it, and after the account is
     * created runs it in place of its own session creation.
     */
    private Runnable loginAfterSignup = null;


    /**
     * Drops the references to this activity and to the Facebook callback manager before the base
     * class tears down.
     */
    @Override
    protected void onDestroy() {

        this_context = null;
        mCallbackManager = null;

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        InternalActivityStack.finishAllActivitiesExcept(this);
        this_context = this;

        // Place LoginFragment in fragment_container
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is looked up by tag first because after a configuration change the fragment
        // manager restores the existing LoginFragment, and adding another would put a second copy
        // in the container.
        Fragment loginFragment = fragmentManager.findFragmentByTag("LoginFragment");
        if (loginFragment == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            final int loginFragmentType = 2;
            loginFragment = LoginFragment.newInstance(loginFragmentType);
            fragmentTransaction.add(R.id.fragment_container, loginFragment, "LoginFragment");
            fragmentTransaction.commit();
        }

        // The SDK is set up after the fragment transaction. getCallbackManager returns null until
        // this line has run, and again after onDestroy.
        FacebookSdk.sdkInitialize(getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();
    }


    /**
     * Asks for a new password of at least 6 characters for an account found only in the old login
     * store. On OK it saves the old password in user_pass_20, queues loginAfterSignup to log in
     * with the new password, and calls onSignupRequested. That signup then runs the queued login,
     * whose migration lookup uses the saved old password.
     */
    private void promptForNewPassword(Context context, final String user_email, final String user_pass)
    {
        // Run on UI Thread
        runOnUiThread(new Thread(new Runnable() {
            // Callers reach this from network callbacks, so the dialog is built inside a Runnable
            // posted to the UI thread. runOnUiThread only invokes the given object's run(), so no
            // separate thread is started.
            public void run() {
                // Any error while building or showing the dialog is printed and swallowed, which
                // leaves the user on the login form.
                try {
                    // Prompt user to create a new password
                    AlertDialog.Builder alert = new AlertDialog.Builder(
                            new ContextThemeWrapper(context, android.R.style.Theme_Dialog));
                    alert.setTitle("Account Found!");
                    alert.setMessage("Please update your password to be at least 6 characters long");
                    final EditText input = new EditText(context);
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    alert.setView(input);
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Save old password
                            user_pass_20 = user_pass;
                            user_pass_30 = input.getText().toString();
                            // Short input is rejected before signup. For example, typing "abc" (3
                            // characters) shows the toast and returns without queuing a login or
                            // creating an account, but user_pass_20 has already been overwritten
                            // at that point.
                            if (user_pass_30.length() < 6) {
                                Toast toast = Toast.makeText(getApplicationContext(), "Password must be 6 characters in length", Toast.LENGTH_LONG);
                                toast.show();
                                return;
                            }

                            // Dismiss dialog
                            dialog.dismiss();

                            // Once the new account is created, log in using the new password credentials so that migration service can work
                            final String login_pass = (user_pass_30.length() > 0) ? user_pass_30 : user_pass;
                            // This is queued before the signup call because onSignupRequested
                            // reads and clears loginAfterSignup as soon as it is entered.
                            loginAfterSignup = new Runnable() {
                                public void run() {
                                    onLoginRequested(user_email, login_pass, false);
                                }
                            };

                            // Create a new Account
                            if (user_pass_30.length() > 0) {
                                onSignupRequested(user_email, user_pass_30);
                            } else {
                                onSignupRequested(user_email, user_pass);
                            }
                        }
                    });
                    alert.show();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }));
    }


    /**
     * Creates an account from the email and password, using a fixed first name and the email as
     * the last name. On success, if a follow-up was queued, it clears skipPostRegisterLogin and
     * runs that follow-up. Otherwise it opens a session with the same credentials and hands it to
     * handleSuccessfulLogin.
     */
    @Override
    public void onSignupRequested(CharSequence emailAddress, CharSequence password)
    {
        // The follow-up is read and cleared before the reachability check, so at most one signup
        // uses it, and it is dropped even when that check returns early.
        final Runnable afterSignup = loginAfterSignup;
        loginAfterSignup = null;
        if (!ReachabilityManager.sharedInstance().isInternetReachable)
        {
            UiUtils.showSnackBar(findViewById(R.id.root_layout),
                    getString(R.string.msg_no_internet), ContextCompat.getColor(getApplicationContext(), R.color.errorNotification));
            return;
        }

        showProgressDialog();
        Log.v("LoginActivity", "Signing up user: "+emailAddress);

        Account account = new Account();
        account.emailAddress = emailAddress.toString();
        account.password = password.toString();
        // The form does not collect these fields, so they get fixed values and the terms are
        // marked as accepted.
        account.firstName = "velnovex";
        account.lastName = emailAddress.toString();
        account.mobile = "";
        account.acceptTerms = true;

        // Final copies that the nested callbacks can capture.
        final String emailStr = emailAddress.toString();
        final String passwordStr = password.toString();

        AccountManager.sharedInstance().createAccount(account,new ServiceAgentCallback() {

            @Override
            public void onSuccess(Object result) {

                // The follow-up, usually onLoginRequested with false, opens its own session and
                // shows the progress dialog again; this path leaves the dialog as it is.
                if (afterSignup != null) {
                    skipPostRegisterLogin = false;
                    afterSignup.run();
                    return;
                }

                Log.v("LoginActivity", "Logging in user after signup: "+emailStr);
                SessionManager.sharedInstance().createOAuthSession(emailStr, passwordStr, new ServiceAgentCallback() {

                    @Override
                    public void onSuccess(Object result)
                    {
                        // If the result is not a Session, the dialog is hidden and a warning is
                        // logged, and the user sees no message.
                        if (result instanceof Session)
                        {
                            Map<String, String> logEventAttributes = new HashMap<>();
                            logEventAttributes.put(Keys.TYPE, Values.TYPE_FACEBOOK);

                            Session session = (Session)result;
                            // handleSuccessfulLogin takes over from here and hides the dialog on
                            // every one of its outcomes.
                            handleSuccessfulLogin(session, emailStr, passwordStr);
                        }
                        else
                        {
                            hideProgressDialog();
                            Log.w("LoginActivity", getClass().getName()+".onSignupRequested expecting Configuration got: "+result);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {

                        hideProgressDialog();
                        Log.e("LoginActivity", getClass().getName()+".onSignupRequested - createOAuthSession - onFailure - "+e.getLocalizedMessage());

                        String errorMsg = getString(R.string.login_failed_to_login_after_signup);

                        UiUtils.showSnackBar(findViewById(R.id.root_layout),
                                errorMsg, ContextCompat.getColor(getApplicationContext(), R.color.errorNotification));
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {

                hideProgressDialog();
                Log.e("LoginActivity", getClass().getName() + ".onSignupRequested - onFailure - " + e.getLocalizedMessage());

                String errorMsg = "";
                // Picks the error text. A ServerError cause with HTTP 409, or a message containing
                // "already exists", gives the user-already-exists message; anything else gives the
                // generic signup failure. For example, a ServerError with status 500 whose message
                // says "email already exists" still gets the already-exists text.
                if (e.getCause() instanceof ServerError) {
                    int statusCode = ((ServerError) e.getCause()).networkResponse.statusCode;
                    if ( (statusCode == HttpURLConnection.HTTP_CONFLICT) || (e.getMessage().contains("already exists")) ) {
                        errorMsg = getString(R.string.login_failed_to_signup_user_already_exist);
                    } else {
                        errorMsg = getString(R.string.login_failed_to_signup);
                    }
                } else {
                    errorMsg = getString(R.string.login_failed_to_signup);
                }
                UiUtils.showSnackBar(findViewById(R.id.root_layout),
                        errorMsg, ContextCompat.getColor(getApplicationContext(), R.color.errorNotification));
            }
        });
    }


    /**
     * Opens an OAuth session from the email and password. Unless userSkipPostRegisterLogin is
     * true, both the success and the failure paths ask MigrationManager whether the account exists
     * in the version 2 and version 3 stores. Based on that answer, the code may prompt for a new
     * password, show MigrateFragment or create the account before it goes on to
     * handleSuccessfulLogin or to error reporting.
     */
    @Override
    public void onLoginRequested(CharSequence emailAddress, CharSequence password, final boolean userSkipPostRegisterLogin)
    {
        if (!ReachabilityManager.sharedInstance().isInternetReachable)
        {
            UiUtils.showSnackBar(findViewById(R.id.root_layout),
                    getString(R.string.msg_no_internet), ContextCompat.getColor(getApplicationContext(), R.color.errorNotification));
            return;
        }


        // Final copies that the callbacks capture and that the migration and follow-up steps
        // reuse.
        final String user_email = emailAddress.toString();
        final String user_pass = password.toString();

        showProgressDialog();
        Log.v("LoginActivity", "Attempting login for user: "+emailAddress);

        SessionManager.sharedInstance().createOAuthSession(emailAddress.toString(), password.toString(), new ServiceAgentCallback() {

            @Override
            public void onSuccess(Object result) {

                if (result instanceof Session)
                {
                    // The follow-up logins queued by the prompt and by signup pass false, so they
                    // run this migration check as well.
                    if (!userSkipPostRegisterLogin) {

                        /**
                         * Support migration of velnovex version 2 and 3 accounts
                         */
                        MigrationManager migrationManager;
                        // A non-empty user_pass_20 means promptForNewPassword has just replaced a
                        // short password, so the lookup uses the old one. The old password is then
                        // moved to user_pass_20_back and cleared, so only this one login uses it.
                        if (user_pass_20.length() > 0) {
                            migrationManager = new MigrationManager("info", user_email, user_pass_20);
                            user_pass_20_back = user_pass_20;
                            user_pass_20 = "";
                        } else {
                            migrationManager = new MigrationManager("info", user_email, user_pass);
                        }
                        // The flags and counts below are read as soon as callService returns, with
                        // no callback in between.
                        migrationManager.callService(getApplicationContext());

                        // Version-2-only account. The flag makes handleSuccessfulLogin keep the
                        // user on this screen, and a password shorter than 6 characters also opens
                        // the new-password dialog. In both cases control falls through to
                        // handleSuccessfulLogin below. For example, "pass" (4 characters) gets the
                        // dialog plus session handling, while "password1" only sets the flag.
                        if (!migrationManager.doesVersion3LoginExist && migrationManager.doesVersion2LoginExist) {
                            skipPostRegisterLogin = true;
                            if (user_pass.length() < 6) {
                                hideProgressDialog();
                                promptForNewPassword(this_context, user_email, user_pass);
                            }
                        } else if (migrationManager.doesVersion3LoginExist && migrationManager.doesVersion2LoginExist) {

                            // Example: with 0 groups, 0 bulbs and 0 favourites, count3 is 0. If
                            // the version 2 store has 1 group, 3 bulbs and 0 scenes, count2 is 4,
                            // so MigrateFragment replaces the login form. If count3 is 1 or more,
                            // the normal login goes on instead.
                            int count3 = migrationManager.getGroup_cnt_3() + migrationManager.getBulb_cnt_3() + migrationManager.getFav_cnt_3();
                            int count2 = migrationManager.getGroup_cnt_2() + migrationManager.getBulb_cnt_2() + migrationManager.getScene_cnt_2();
                            if ((count3 <= 0) && (count2 > 0)) {
                                hideProgressDialog();
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                Fragment migrateFragment = fragmentManager.findFragmentByTag("MigrateFragment");
                                // The fragment is added only when none is showing and the activity
                                // is in the foreground, because committing a transaction after the
                                // state has been saved throws.
                                if (migrateFragment == null && isInForeground()) {
                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                    migrateFragment = MigrateFragment.newInstance(user_email, user_pass, user_pass_20_back, migrationManager);
                                    fragmentTransaction.replace(R.id.fragment_container, migrateFragment, "MigrateFragment");
                                    fragmentTransaction.commit();
                                }
                                // Returning here skips handleSuccessfulLogin, so no login flags
                                // are saved while MigrateFragment is showing.
                                return;
                            }
                        } else if (!migrationManager.isDoesVersion3LoginExist()) {
                            boolean version2LoginExists = migrationManager.doesVersion2LoginExist;
                        }
                    }


                    Map<String, String> logEventAttributes = new HashMap<>();

                    logEventAttributes.put(Keys.TYPE, Values.TYPE_EMAIL);

                    // Email and password logins reach the shared account-and-configuration step
                    // here.
                    Session session = (Session)result;
                    handleSuccessfulLogin(session, user_email, user_pass);
                }
                else
                {
                    // Same handling as in signup: the dialog is hidden and a warning is logged,
                    // and the user sees no message.
                    hideProgressDialog();
                    Log.w("LoginActivity", getClass().getName()+".onLoginRequested expecting Configuration got: "+result);
                }
            }

            @Override
            public void onFailure(Exception e) {

                // Set to true when the migration lookup takes over from the normal error message.
                boolean handled = false;

                if (!userSkipPostRegisterLogin) {
                    /**
                     * Support migration of velnovex version 2 and 3 accounts
                     */
                    MigrationManager migrationManager = new MigrationManager("info", user_email, user_pass);
                    migrationManager.callService(getApplicationContext());

                    // Version-2-only account. A short password gets the prompt; otherwise the
                    // account is created at once, and a login with the same credentials is queued
                    // to follow. For example, with the password "secret99" the signup runs and
                    // then onLoginRequested runs again, which now finds the new account.
                    if (!migrationManager.doesVersion3LoginExist && migrationManager.doesVersion2LoginExist) {
                        skipPostRegisterLogin = true;
                        if (user_pass.length() < 6) {
                            hideProgressDialog();
                            promptForNewPassword(this_context, user_email, user_pass);
                            handled = true;
                        }
                        else {
                            // This is queued before the signup call because onSignupRequested
                            // reads and clears loginAfterSignup as soon as it is entered.
                            loginAfterSignup = new Runnable() {
                                public void run() {
                                    onLoginRequested(user_email, user_pass, false);
                                }
                            };
                            onSignupRequested(user_email, user_pass);
                            handled = true;
                        }
                    } else if (migrationManager.doesVersion3LoginExist && migrationManager.doesVersion2LoginExist) {

                        int count3 = migrationManager.getGroup_cnt_3() + migrationManager.getBulb_cnt_3() + migrationManager.getFav_cnt_3();
                        int count2 = migrationManager.getGroup_cnt_2() + migrationManager.getBulb_cnt_2() + migrationManager.getScene_cnt_2();
                        // handled is set whatever the password length, so with a password of 6 or
                        // more characters this case only sets the flag and hides the dialog, and
                        // shows no error.
                        if ((count3 <= 0) && (count2 > 0)) {
                            skipPostRegisterLogin = true;
                            if (user_pass.length() < 6) {
                                hideProgressDialog();
                                promptForNewPassword(this_context, user_email, user_pass);
                            }
                            handled = true;
                        }
                    } else if (!migrationManager.isDoesVersion3LoginExist()) {
                        boolean version2LoginExists = migrationManager.doesVersion2LoginExist;
                    }
                }

                // Cases the migration lookup has taken over end here without the login-failure
                // message.
                if (handled) {
                    hideProgressDialog();
                    return;
                }


                Log.e("LoginActivity", getClass().getName()+".onLoginRequested - onFailure - "+e.getLocalizedMessage());
                // Uses an account-existence lookup to choose the message. A reply of {"exists":
                // true} gives invalid email or password; {"exists": false}, a reply without the
                // key, or a failed lookup gives the generic login failure.
                AccountManager.sharedInstance().checkIfAcountExists(emailAddress.toString(), new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        super.onSuccess(result);
                        hideProgressDialog();
                        String errorMsg = "";
                        JSONObject exists = (JSONObject) result;
                        if (exists.has("exists") && exists.optBoolean("exists"))
                        {
                            errorMsg = getString(R.string.login_invalid_email_password);
                        }
                        else
                        {
                            errorMsg = getString(R.string.login_failed_to_login);
                        }

                        UiUtils.showSnackBar(findViewById(R.id.root_layout),
                                    errorMsg, ContextCompat.getColor(getApplicationContext(), R.color.errorNotification));
                    }

                    @Override
                    public void onFailure(Exception e) {
                        super.onFailure(e);
                        hideProgressDialog();
                        UiUtils.showSnackBar(findViewById(R.id.root_layout),
                                    getString(R.string.login_failed_to_login), ContextCompat.getColor(getApplicationContext(), R.color.errorNotification));
                    }
                });

                // The dialog is hidden as soon as the existence lookup starts, without waiting for
                // its answer.
                hideProgressDialog();

            }
        });

    }


    /**
     * Shared final step for every login path. It fetches the current account and then that
     * account's configuration by configurationUID. Only when both succeed does it save the
     * logged-in flags and the password and, unless skipPostRegisterLogin is set, open
     * HomeActivity. Any failure or unexpected result goes to logout. For Facebook logins the email
     * and password arguments carry the user id and the access token.
     */
    private void handleSuccessfulLogin(final Session session, final String emailAddress, final String password)
    {
        AccountManager.sharedInstance().getCurrentAccount(new ServiceAgentCallback() {

            @Override
            public void onSuccess(Object result) {

                if (result instanceof Account)
                {
                    final Account account = (Account)result;
                    Log.i("LoginActivity", "Successfully retrieved current account: "+account.emailAddress);
                    account.log();

                    ConfigurationManager.sharedInstance().getConfigurationByUID(account.configurationUID, new ServiceAgentCallback() {

                        @Override
                        public void onSuccess(Object result) {

                            // The preferences are written on a background thread. The dialog is
                            // hidden and navigation goes ahead without waiting for that thread.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPrefManager.sharedManager().setSharedData("is_logged_in", true);
                                    SharedPrefManager.sharedManager().setPassword(password);
                                    SharedPrefManager.sharedManager().setSharedData("was_splash_shown", true);
                                }
                            });
                            thread.start();
                            hideProgressDialog();

                            Log.i("LoginActivity", "Successfully loggedin: "+session.username+", SessionType: "+session.sessionType);


                            // When migration has set the flag, the user stays on this screen and
                            // the flag is cleared, so the next successful login navigates. If the
                            // activity is not in the foreground, it finishes instead of starting
                            // HomeActivity.
                            if (!skipPostRegisterLogin)
                            {
                                if (isInForeground())
                                {
                                    moveToMainActivity();
                                }
                                else
                                {
                                    finish();
                                    Log.w("LoginActivity", getClass().getName()+".handleSuccessfulLogin - getConfiguration - onSuccess - received callback when not in foreground");
                                }
                            }
                            else
                            {
                                skipPostRegisterLogin = false;
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {

                            Log.e("LoginActivity", getClass().getName()+".handleSuccessfulLogin - getConfiguration - onFailure - "+e.getLocalizedMessage());
                            logout();
                        }
                    });
                }
                else
                {
                    logout();
                    Log.e("LoginActivity", getClass().getName()+".handleSuccessfulLogin - getCurrentAccount expecting Account got: "+result);
                }
            }

            @Override
            public void onFailure(Exception e) {

                e.printStackTrace();
                Log.e("LoginActivity", getClass().getName()+".handleSuccessfulLogin - getCurrentAccount - onFailure - "+e.getLocalizedMessage());
                logout();
            }
        });
    }


    /**
     * Used when a session opened but the account or configuration could not be loaded. It shows
     * the login-failure message and closes the server session, and the dialog is hidden whether or
     * not the close succeeds.
     */
    private void logout()
    {
        UiUtils.showSnackBar(findViewById(R.id.root_layout),
                getString(R.string.login_failed_to_login), ContextCompat.getColor(getApplicationContext(), R.color.errorNotification));

        SessionManager.sharedInstance().closeOAuthSession(new ServiceAgentCallback() {

            @Override
            public void onSuccess(Object result) {
                hideProgressDialog();
            }

            @Override
            public void onFailure(Exception e) {
                hideProgressDialog();
            }
        });
    }


    /**
     * finish removes the login screen from the back stack, so pressing back in HomeActivity does
     * not return here.
     */
    private void moveToMainActivity()
    {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }


    //FACEBOOK CALLBACK
    @Override
    public void onFacebookLoginResult(LoginResult loginResult)
    {
        // Exchanges the Facebook access token for a session from the "facebook" provider. Unlike
        // the other paths, this one does not check reachability first. The user id and the token
        // are passed to handleSuccessfulLogin as the email and password, so the token is what
        // setPassword stores.
        Log.v("LoginActivity", "Received facebook accessToken for user: "+loginResult.getAccessToken().getUserId());

        final String fb_user_id = loginResult.getAccessToken().getUserId();
        final String token = loginResult.getAccessToken().getToken();
        showProgressDialog();

        SessionManager.sharedInstance().createOAuthSessionWithExternalProvider("facebook",
                token, new ServiceAgentCallback() {

            @Override
            public void onSuccess(Object result) {

                if (result instanceof Session) {
                    Map<String, String> logEventAttributes = new HashMap<>();
                    logEventAttributes.put(Keys.TYPE, Values.TYPE_FACEBOOK);

                    Session session = (Session) result;
                    handleSuccessfulLogin(session, fb_user_id, token);
                } else {
                    hideProgressDialog();
                    Log.w("LoginActivity", getClass().getName() + ".onFacebookLoginResult expecting Configuration got: " + result);
                }
            }

            @Override
            public void onFailure(Exception e) {

                hideProgressDialog();
                Log.e("LoginActivity", getClass().getName() + ".onFacebookLoginResult - onFailure - " + e.getLocalizedMessage());

                UiUtils.showSnackBar(findViewById(R.id.root_layout),
                        getString(R.string.login_failed_to_login), ContextCompat.getColor(getApplicationContext(), R.color.errorNotification));
            }
        });
    }


    //BASE ACTIVITY CALLBACKS
    @Override
    void onConfigurationUpdated() {

    }

    /**
     * These base-activity hooks have empty bodies; this screen does not react to configuration,
     * Bluetooth or state updates.
     */
    @Override
    void onBluetoothEnabled() {

    }

    @Override
    void onBluetoothDisabled() {

    }

    @Override
    void onStatesUpdated() {

    }


    //ON FORGOT PASSWORD
    @Override
    public void onForgotPasswordClicked(final CharSequence emailAddress)
    {
        // Checks that the account exists before asking for a reset, so an unknown email gets the
        // invalid-email message and no reset request. For example, {"exists": true} sends the
        // reset, while {"exists": false} or {} stops with invalid email.
        if (!ReachabilityManager.sharedInstance().isInternetReachable)
        {
            UiUtils.showSnackBar(findViewById(R.id.root_layout),
                    getString(R.string.msg_no_internet), ContextCompat.getColor(getApplicationContext(), R.color.errorNotification));
            return;
        }

        showProgressDialog();
        Log.v("LoginActivity", "Resetting password for: "+emailAddress);
        AccountManager.sharedInstance().checkIfAcountExists(emailAddress.toString(), new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);

                JSONObject exists = (JSONObject) result;
                if (exists.has("exists") && exists.optBoolean("exists")) {
                    // Success shows the reset-email-sent message in the success colour. Failure
                    // hides the dialog and shows the reset-failed message.
                    SessionManager.sharedInstance().resetPassword(emailAddress.toString(), new ServiceAgentCallback() {

                        @Override
                        public void onSuccess(Object result) {

                            hideProgressDialog();

                            UiUtils.showSnackBar(findViewById(R.id.root_layout),
                                    getString(R.string.login_reset_password_email_sent), ContextCompat.getColor(getApplicationContext(), R.color.successNotification));
                        }

                        @Override
                        public void onFailure(Exception e) {

                            hideProgressDialog();
                            UiUtils.showSnackBar(findViewById(R.id.root_layout),
                                    getString(R.string.login_reset_password_failed), ContextCompat.getColor(getApplicationContext(), R.color.errorNotification));

                            Log.e("LoginActivity", getClass().getName() + ".onForgotPasswordClicked - onFailure");
                            UiUtils.showSnackBar(findViewById(R.id.root_layout),
                                    getString(R.string.login_reset_password_failed), ContextCompat.getColor(getApplicationContext(), R.color.errorNotification));
                        }

                    });
                } else {
                    hideProgressDialog();
                    UiUtils.showSnackBar(findViewById(R.id.root_layout),
                            getString(R.string.invalid_email), ContextCompat.getColor(getApplicationContext(), R.color.errorNotification));
                    return;
                }
            }
            @Override
            public void onFailure(Exception e) {
                // If the existence lookup itself fails, the user gets the reset-failed message,
                // not invalid email.
                hideProgressDialog();
                UiUtils.showSnackBar(findViewById(R.id.root_layout),
                        getString(R.string.login_reset_password_failed), ContextCompat.getColor(getApplicationContext(), R.color.errorNotification));
                super.onFailure(e);
            }
        });
    }


    //FACEBOOK CALLBACK MANAGER
    @Override
    public CallbackManager getCallbackManager() {
        // Returns null before onCreate has set up the SDK and after onDestroy has cleared the
        // field.
        return mCallbackManager;
    }




}
