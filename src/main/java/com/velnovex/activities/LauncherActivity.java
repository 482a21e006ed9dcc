/*
 * Entry activity that installs the splash screen and then routes the user once
 * readyToRunWithAllPermissionsAndBluetoothGpsEnabled is called. Routing reads two stored flags:
 * logged-in users with an account in memory go to NewHomeActivity after their stored configuration
 * is loaded, logged-in users without one have their data cleared and go to the landing page, and
 * everyone else goes to the landing page, with a "show_may_be_later" extra when the splash was
 * never shown. Its Bluetooth and configuration callbacks do nothing.
 */
package com.velnovex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.splashscreen.SplashScreen;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.managers.CommandsHistoryManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ScheduleWriteManager;
import com.velnovex.data.managers.SessionManager;
import com.velnovex.data.managers.SettingsManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.serviceagents.velnovexServiceAgent;
import com.velnovex.sdk.VelnovexSDK;

public class LauncherActivity extends BaseActivity
{
    /**
     * Boxed so a missing stored value can stay null; when either of the two flags is null no
     * navigation happens.
     */
    private Boolean mIsUserLoggedIn = null;
    private Boolean mWasSplashShown = null;
    /**
     * Reset in onCreate so routing runs once per creation even if the ready callback is called
     * several times.
     */
    private boolean mExecutedAfterOnCreate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Installed before super.onCreate, as the splash screen library expects.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);

        mExecutedAfterOnCreate = false;

        // When the launch intent carries a true FROM_CRASH extra, a network error toast is shown
        // before routing continues.
        if (getIntent().hasExtra("FROM_CRASH") &&
                getIntent().getBooleanExtra("FROM_CRASH",false))
        {
            Toast.makeText(this,R.string.title_err_unable_to_fetch_network, Toast.LENGTH_SHORT).
                    show();
        }
    }

    @Override
    protected void readyToRunWithAllPermissionsAndBluetoothGpsEnabled()
    {
        if (!mExecutedAfterOnCreate)
        {
            mExecutedAfterOnCreate = true;
            moveToNextScreen();
        }
    }

    private void moveToNextScreen()
    {
        mIsUserLoggedIn = SharedPrefManager.sharedManager().
                getSharedDataBoolean("is_logged_in");
        mWasSplashShown = SharedPrefManager.sharedManager().
                getSharedDataBoolean("was_splash_shown");

        // A launcher that is already finishing or destroyed does not start another screen.
        if(!isDestroyed() && !isFinishing())
        {
            if (mIsUserLoggedIn != null && mWasSplashShown != null)
            {
                if(mIsUserLoggedIn)
                {
                    // The stored logged-in flag without an account in memory leads to a full data
                    // wipe instead of the home screen.
                    if (AccountManager.sharedInstance().account == null)
                    {
                        clearDataAndNavigateToLandingActivity();
                    }
                    else
                    {
                        String currentConfigUid =
                                SharedPrefManager.sharedManager().
                                        getSharedDataString("KEY_CURRENT_CONFIG_UID");
                        // The saved UID is set first and the local configuration loaded after it,
                        // both before the home screen is started.
                        ConfigurationManager.
                                sharedInstance().setCurrentConfigUid(currentConfigUid);
                        ConfigurationManager.
                                sharedInstance().loadLocalConfiguration();
                        startActivity(new Intent(LauncherActivity.this, NewHomeActivity.class));
                    }
                    finish();
                }
                else if (mWasSplashShown)
                {
                    // go back to landing page
                    Intent intent = new Intent(LauncherActivity.this, LandingPageActivity.class);
                    startActivity(intent);
                    finish();
                }
                else
                {
                    Intent intent = new Intent(LauncherActivity.this, LandingPageActivity.class);
                    intent.putExtra("show_may_be_later", true);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    public void clearDataAndNavigateToLandingActivity()
    {
        // All clearing steps share one try block, so an exception skips the remaining steps but
        // the finally block still navigates.
        try
        {
            // clear cached data here
            SessionManager.sharedInstance().session = null;
            SessionManager.sharedInstance().isLoggedIn = false;
            SessionManager.sharedInstance().removeLocalSession();
            velnovexServiceAgent.sharedInstance().closeOAuthSession(null);
            SharedPrefManager.sharedManager().removeAllPreferences();
            AccountManager.sharedInstance().removeLocalAccount();
            SettingsManager.sharedInstance().clear();
            ConfigurationManager.sharedInstance().invalidatePendingChanges();
            ScheduleWriteManager.sharedInstance().onLogout();
            CommandsHistoryManager.sharedInstance().onLogout();
            SocketManager.sharedManager().stopGatewayStatus();
            if (SocketManager.sharedManager().shouldUseBle())
            {
                // Deep sleep is requested only when BLE is the transport, and before the socket is
                // disabled.
                VelnovexSDK.sharedManager().enterDeepSleepMode();
            }
            SocketManager.sharedManager().disableSocket();
            AccountManager.sharedInstance().removeAllAccount();
        }
        catch (Exception e)
        {

        }
        finally
        {
            // Runs whether or not clearing succeeded, so the user always ends on the landing page
            // with the "show_may_be_later" extra.
            Intent intent = new Intent(LauncherActivity.this, LandingPageActivity.class);
            intent.putExtra("show_may_be_later", true);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onBluetoothEnabled()
    {
        // Do nothing
    }

    @Override
    public void onBluetoothDisabled()
    {
        // Do nothing
    }

    @Override
    public void onConfigurationUpdated()
    {

    }

    @Override
    public void onStatesUpdated()
    {

    }
}
