/*
 * Sets up process-wide services when the app process starts and keeps the signed-in session alive
 * afterwards. onCreate wires logging, crash reporting, image loading, a crash handler, the bulb
 * manager and network service discovery; the data managers and backend choice are set up only when
 * reinitialize is called. From then on checkForLoginSession re-creates the OAuth session on a
 * 60-second cycle through a main-thread handler. When the session cannot be restored it shows a
 * session-expired dialog whose listener, SessionExpireHandler, either switches to another stored
 * account or wipes local data and returns to the landing screen. Activity lifecycle callbacks feed
 * resume and pause counters that decide foreground state, and two local broadcast receivers react
 * to server-availability and login notifications.
 */
package com.velnovex;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import co.velnovex.logger.Log;

import com.google.gson.Gson;
import com.velnovex.activities.AccountActivity;
import com.velnovex.activities.InternalActivityStack;
import com.velnovex.activities.LandingPageActivity;
import com.velnovex.activities.NewHomeActivity;
import com.velnovex.activities.NewLoginActivity;
import com.velnovex.activities.NewSignUpActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.CommandsHistoryManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ILAssetManager;
import com.velnovex.data.managers.ILFirmwareManager;
import com.velnovex.data.managers.VelnovexNsdManager;
import com.velnovex.data.managers.ObjectManager;
import com.velnovex.data.managers.ScheduleWriteManager;
import com.velnovex.data.managers.ServerEffectManager;
import com.velnovex.data.managers.ServerPresetManager;
import com.velnovex.data.managers.SessionManager;
import com.velnovex.data.managers.SettingsManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.managers.SqsPollManager;
import com.velnovex.data.managers.SwatchManager;
import com.velnovex.data.models.Account;
import com.velnovex.data.models.AccountCred;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.ILAssetDescriptor;
import com.velnovex.data.models.Session;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.data.serviceagents.velnovexServiceAgent;
import com.velnovex.data.utils.AppHelper;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.experiences.musicsync.RepeatManager;
import com.velnovex.experiences.musicsync.ShuffleManager;
import com.velnovex.models.sharedconfigs.SharedConfigImpl;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.CommandDispatcherHandlerThread;
import com.velnovex.utils.VelnovexUtils;
import com.velnovex.utils.InterfaceSerializer;
import com.velnovex.utils.MethodCallLimiter;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.squareup.picasso.AlbumArtRequestHandler;
import com.squareup.picasso.DrawableResourceRequestHandler;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * Registers itself as the activity lifecycle listener in onCreate; of the lifecycle callbacks only
 * resume and pause do work, and of the poll status callbacks only onPollingEnabled does.
 */
public class VelnovexApp extends MultiDexApplication implements SqsPollManager.SqsPollStatusListener, Application.ActivityLifecycleCallbacks {

    /**
     * Created when the application object is constructed on the main thread, so every delayed
     * checkForLoginSession posted through it runs on the main thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Both counters only ever grow; their difference, not their values, gives the foreground state
     * read by isAppInForeground.
     */
    private int mActivityResumed = 0;
    private int mActivityPaused = 0;

    /**
     * Captured in the constructor, before onCreate installs this app's own handler, so it holds
     * the earlier default and delegating to it cannot loop back into the app's handler.
     */
    private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;
    /**
     * Set to the current time when a session check succeeds or the account is confirmed to exist
     * after a failed session.
     */
    private long lastCheckedLoginTime;
    /**
     * Counts failed account-existence checks since the last reset; reaching 2 triggers the
     * session-expired path, which sets it back to 0.
     */
    private int serverFailureCount = 0;

    /**
     * Assigned in onCreate; sharedInstance returns null until then.
     */
    private static VelnovexApp instance = null;

    static {
        new Handler();
    }

    public static VelnovexApp sharedInstance() {
        return instance;
    }

    public VelnovexApp() {
        //Save the default handler
        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before any init step so code run from the calls below can already reach the
        // app through sharedInstance.
        instance = this;


        // Registered before anything else so the resume and pause counters see the very first
        // activity.
        registerActivityLifecycleCallbacks(this);
        initCommandDispatcher();
        // Sets the log file path early so later init steps that log can write to the file.
        initLogging();
        AppCenter.start(this, "<APP_CENTER_APP_SECRET>",
                Analytics.class, Crashes.class);
        initPicasso();
        // Installed after AppCenter.start; from here the app's handler is the default for every
        // thread without its own handler.
        initVelnovexUncaughtExceptionHandler();
        BulbManager.sharedInstance().init(this);

        // With an RxJava error handler set, errors RxJava cannot deliver to a subscriber are
        // logged here instead of reaching the uncaught exception handler, so they do not end the
        // process.
        RxJavaPlugins.setErrorHandler(throwable -> Log.e("Hurray","Errors are good sometimes" + throwable.getMessage()));
        VelnovexNsdManager.sharedManager().init(getApplicationContext());
        // Posting to the main looper defers discovery until after onCreate returns and the main
        // thread handles its queue; init above must have run first.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                VelnovexNsdManager.sharedManager().startDiscovery();
            }
        });
    }

    /**
     * The data managers are not set up in onCreate; they, the broadcast receivers and the login
     * check cycle start only when this is called.
     */
    public void reinitialize() {
        initVelnovexDataManagers();
    }

    @Override
    public void onPollingEnabled() {
        // Tells local listeners that polling is enabled; the other two poll callbacks deliberately
        // do nothing.
        AppHelper.sendBroadcast(this, "NOTIF_POLLING_ENABLED", null);
    }

    @Override
    public void onPollingDisabled() {
    }

    @Override
    public void onPollingStarted() {
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded by the rest of startup.
        MultiDex.install(this); // this method applies MultiDex
    }


    private void initCommandDispatcher() {
        // Starts the shared dispatcher thread first, then has it prepare its handler; the two
        // calls are kept in this order.
        CommandDispatcherHandlerThread.sharedInstance().start();
        CommandDispatcherHandlerThread.sharedInstance().prepareHandler();
    }

    /**
     * Picasso.setSingletonInstance throws if a singleton already exists, so this must run once,
     * before the default Picasso instance is first used; it adds drawable-resource and album-art
     * request handlers on top of the built-in ones.
     */
    private void initPicasso() {
        Picasso.Builder builder = new Picasso.Builder(this);
        builder.addRequestHandler(new DrawableResourceRequestHandler(this));
        builder.addRequestHandler(new AlbumArtRequestHandler(this));
        // OkHttpClient with a 100 MB disk cache in the cache directory
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cache(new Cache(this.getCacheDir(), 100 * 1024 * 1024))
                .build();
        builder.downloader(new OkHttp3Downloader(okHttpClient));
        Picasso.setSingletonInstance(builder.build());
    }

    /**
     * Prefers the UID saved under KEY_CURRENT_CONFIG_UID; only when that is null or empty does it
     * fall back to the signed-in account's configurationUID, and with no account it returns the
     * null or empty stored value unchanged.
     */
    public static String getConfigurationUID() {
        String uid = SharedPrefManager.sharedManager().getSharedDataString("KEY_CURRENT_CONFIG_UID");

        if (TextUtils.isEmpty(uid) && (AccountManager.sharedInstance().account != null)) {
            uid = AccountManager.sharedInstance().account.configurationUID;
        }
        return uid;
    }

    private void initVelnovexDataManagers() {
        Log.d("VelnovexApp", "initVelnovexDataManagers");
        // The looked-up string is not used; the call only resolves the resource.
        getResources().getString(R.string.cast_application_id);
        // Each call registers both receivers again; nothing in this class unregisters them.
        monitorImportantEvents();

        // Shared preferences are initialized before every step below that reads or writes them,
        // including the backend choice just after.
        SharedPrefManager.sharedManager().init(this);
        MethodCallLimiter.init();

        //init web service connection layer
        velnovexServiceAgent agent = velnovexServiceAgent.sharedInstance();
        // The agent is initialized before it is handed to the managers below and before its
        // backend is switched.
        agent.initialize(this);


        //change web service connection layer to dev or prod
        SharedPrefManager.sharedManager().setSharedData("backend", "prod_backend");
        // The key is written just before this read, so with a store that returns what was written
        // the production backend is chosen and the warning-level logging branch below runs; the
        // dev branch is reached only when the read yields dev_backend.
        String backend = SharedPrefManager.sharedManager().getSharedDataString("backend");
        if (!TextUtils.isEmpty(backend)) {
            if ("dev_backend".equals(backend)) {
                agent.changeBackendToDev();
            } else {
                agent.changeBackendToProduction();
            }
        }


        //Logger configuration
        if (!TextUtils.isEmpty(backend) && "dev_backend".equals(backend)) {
            android.util.Log.v("velnoVex", "Setting logs to verbose level");
            co.velnovex.logger.Log.changeLoggingLevelToVerbose();
            co.velnovex.logger.Log.enableLoggingToLogcat(true);
            VelnovexSDK.enableLoggingToLogcat(true);
        } else {
            android.util.Log.w("velnoVex", "Setting logs to warning level");
            co.velnovex.logger.Log.changeLoggingLevelToWarning();
            co.velnovex.logger.Log.enableLoggingToLogcat(false);
            VelnovexSDK.enableLoggingToLogcat(false);
        }


        SettingsManager.sharedInstance().initialize(this);

        //servers initialization
        ReachabilityManager.sharedInstance().initialize(this);

        // Effect, preset, session, account, configuration and history managers all receive the
        // agent initialized above, so they must stay after it.
        ServerEffectManager.sharedInstance().initialize(this, agent);
        ServerPresetManager.sharedInstance().initialize(this, agent);
        ObjectManager.sharedInstance().initialize(this);


        SessionManager.sharedInstance().initialize(this, agent);


        AccountManager.sharedInstance().initialize(this, agent);
        SqsPollManager.sharedInstance().init(this);
        ConfigurationManager.sharedInstance().initialize(this, agent);
        CommandsHistoryManager.sharedInstance().initialize(this, agent);

        // Monitoring starts once the managers above are initialized; checkForLoginSession below
        // reads isInternetReachable from this manager.
        ReachabilityManager.sharedInstance().startMonitoring();

        SwatchManager.sharedManager().init(this);
        ShuffleManager.sharedManager().init(this);
        RepeatManager.sharedManager().init(this);
        ILFirmwareManager.sharedInstance().init();
        ScheduleWriteManager.sharedInstance().init(this);


        // Runs after the account and session managers are set up because it reads the stored
        // account and opens a session through SessionManager; from here it keeps rescheduling
        // itself every 60 seconds.
        checkForLoginSession();

        // The returned count is not used.
        SharedPrefManager.sharedManager().getSharedDataInt("event_count");

        //load server effects

        ServerEffectManager.sharedInstance().checkForEffects(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                // Both effect callbacks only log; a failed load is not retried from here, and the
                // preset load below follows the same pattern.
                super.onSuccess(result);
                Log.i("VelnovexApp", "Effects loaded!");
            }

            @Override
            public void onFailure(Exception e) {
                Log.e("VelnovexApp", "Error while loading Effects", e);
            }
        });

        //load server presets

        ServerPresetManager.sharedInstance().checkForPresets(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                Log.i("VelnovexApp", "Presets loaded!");
            }

            @Override
            public void onFailure(Exception e) {
                Log.e("VelnovexApp", "Error while loading Presets", e);
            }
        });
    }

    /**
     * Called after each successful session check; it refreshes the configuration from the server
     * only until one has been populated from there, then applies pending local changes.
     */
    private void handleSuccessSessionEstablishment() {


        // get configuration data again from server
        if (!ConfigurationManager.sharedInstance().isPopulatedFromServer) {
            Configuration configuration = ConfigurationManager.sharedInstance().configuration;
            if (configuration != null) {
                ConfigurationManager.sharedInstance().getConfigurationByUID(configuration.getUID(), new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        super.onSuccess(result);
                        // After a fresh configuration arrives, the date and time are pushed to the
                        // gateway, but only when one is configured.
                        if (SocketManager.sharedManager().isGatewayConfigured()) {
                            BulbManager.sharedInstance().sendDateTimeAsiOSToGateway();
                        }
                    }
                });
            }
        }

        // check for pending changes
        if (ConfigurationManager.sharedInstance().configuration != null) {
            // Pending changes are processed on every successful check, whether or not the
            // configuration was refetched.
            ConfigurationManager.sharedInstance().processPendingChanges();
        }
    }

    /**
     * Main-thread polling loop: each run tries to create an OAuth session with the stored email
     * and password and reschedules itself in 60 seconds on every path except when the
     * session-expired dialog is shown, where the loop stops until something calls it again. Each
     * call starts its own chain, since earlier posts are never removed.
     */
    public void checkForLoginSession() {

        // check if user is logged in
        Log.i("VelnovexApp", "checkForLoginSession");
        boolean isLoggedIn = SharedPrefManager.sharedManager().getSharedDataBoolean("is_logged_in");

        // All three must hold: the logged-in flag, a loaded account, and internet reachability;
        // otherwise the else branch only reschedules.
        if (isLoggedIn && AccountManager.sharedInstance().account != null && ReachabilityManager.sharedInstance().isInternetReachable) {

            final String username = AccountManager.sharedInstance().account.emailAddress;
            // The password comes from shared preferences, not from the account object.
            String password = SharedPrefManager.sharedManager().getPassword();
            SessionManager.sharedInstance().createOAuthSession(username, password, new ServiceAgentCallback() {
                @Override
                public void onSuccess(Object result) {
                    super.onSuccess(result);
                    Log.i("VelnovexApp", "Session is ok");
                    handleSuccessSessionEstablishment();

                    VelnovexApp.this.lastCheckedLoginTime = System.currentTimeMillis();

                    // On success the next check is scheduled 60000 ms later, keeping the session
                    // refreshed once a minute.
                    VelnovexApp.this.mHandler.postDelayed(() -> checkForLoginSession(), 60000);
                }

                @Override
                public void onFailure(Exception e) {
                    super.onFailure(e);
                    // The code treats a successful existence check as an expired session for a
                    // known account, and a failed check as a server problem to be counted below.
                    AccountManager.sharedInstance().checkIfAcountExists(username.toString(), new ServiceAgentCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            super.onSuccess(result);
                            VelnovexApp.this.lastCheckedLoginTime = System.currentTimeMillis();

                            Activity currentActivity = InternalActivityStack.topActivity();
                            // The dialog is shown only over an AppCompatActivity that is past the
                            // login screens and whose fragment state is not yet saved, since
                            // showing a dialog fragment after state is saved would throw;
                            // otherwise the check is retried.
                            if ((currentActivity instanceof AppCompatActivity) && !isActivityBeforeLoggedIn(currentActivity)
                                    && !((AppCompatActivity) currentActivity).getSupportFragmentManager().isStateSaved()) {

                                String message;
                                // With multi-account support and at least one stored account, the
                                // message says another account will be tried, matching what
                                // SessionExpireHandler.onNoClick does.
                                if (AccountActivity.isMultiAccountSupported && AccountManager.sharedInstance().getAccountList().size() > 0)
                                    message = "Looks like your session is expired, trying to login with another account";
                                else
                                    message = "Looks like your session is expired, please login again.";
                                // Request key 245 is the value SessionExpireHandler checks, so
                                // both dialogs must keep it.
                                YesNoDialog dialog = YesNoDialog.newInstance(message, "Oops!", null, getString(R.string.alert_button_ok), 245);
                                dialog.setListener(new SessionExpireHandler());
                                dialog.show(((AppCompatActivity) currentActivity).getSupportFragmentManager(), null);
                                serverFailureCount = 0;
                            } else {
                                // retry after one minute
                                VelnovexApp.this.mHandler.postDelayed(() -> checkForLoginSession(), 60000);
                            }


                        }

                        @Override
                        public void onFailure(Exception e) {
                            super.onFailure(e);
                            // Example: the first failure makes the count 1 and only retries in a
                            // minute; the second makes it 2 and takes the dialog path. Successful
                            // checks do not reset it, so two failures apart from each other also
                            // reach 2.
                            serverFailureCount++;
                            Activity currentActivity = InternalActivityStack.topActivity();

                            if (serverFailureCount == 2) {

                                if ((currentActivity instanceof AppCompatActivity) && !isActivityBeforeLoggedIn(currentActivity)
                                        && !((AppCompatActivity) currentActivity).getSupportFragmentManager().isStateSaved()) {

                                    String message;
                                    if (AccountActivity.isMultiAccountSupported && AccountManager.sharedInstance().getAccountList().size() > 0)
                                        message = "Looks like your session is expired, trying to login with another account";
                                    else
                                        message = "Looks like your session is expired, please login again.";

                                    YesNoDialog dialog = YesNoDialog.newInstance(message, "Oops!", null, getString(R.string.alert_button_ok), 245);
                                    dialog.setListener(new SessionExpireHandler());
                                    dialog.show(((AppCompatActivity) currentActivity).getSupportFragmentManager(), null);
                                    serverFailureCount = 0;
                                } else {
                                    // retry after one minute
                                    VelnovexApp.this.mHandler.postDelayed(() -> checkForLoginSession(), 60000);
                                    serverFailureCount = 0;
                                }
                                // Whichever inner branch ran, the count is back to 0, so another
                                // two failures are needed before the next dialog.
                                serverFailureCount = 0;
                            } else {
                                // retry after one minute
                                VelnovexApp.this.mHandler.postDelayed(() -> checkForLoginSession(), 60000);
                            }


                        }
                    });

                }
            });
        } else {
            Log.i("VelnovexApp", "user is not logged in.");
            // Not logged in or offline: no request is made, the check simply repeats in a minute.
            mHandler.postDelayed(() -> checkForLoginSession(), 60000);
        }
    }

    /**
     * True only for the landing, login and sign-up screens, where a session-expired dialog would
     * make no sense.
     */
    private boolean isActivityBeforeLoggedIn(Activity activity) {
        if (activity instanceof LandingPageActivity ||
                activity instanceof NewLoginActivity ||
                activity instanceof NewSignUpActivity) {
            return true;
        } else {
            return false;
        }
    }

    private void initLogging() {
        // fall back to the internal cache directory when external storage is unavailable
        File externalCacheDir = this.getExternalCacheDir();
        externalCacheDir = externalCacheDir == null ? this.getCacheDir() : externalCacheDir;
        // The log file is always named logs.txt inside whichever cache directory was chosen above.
        String logPath = externalCacheDir.getAbsolutePath() + "/logs.txt";
        Log.setLogFilePath(logPath);
    }

    private void initVelnovexUncaughtExceptionHandler() {
        // Logs the crash with both thread identities and app information, then ends the process
        // itself when an activity is on the stack, or hands the crash to the earlier default
        // handler when none is.
        Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                final Thread thr = thread;
                final Throwable throwable = ex;

                Log.e("VelnovexApp", "Uncaught exception in thread - (" + thread.getId() + ", " + thread.getName() + "), " +
                        "main thread (id, name) is: " + Thread.currentThread().getId() + ", " + Thread.currentThread().getName() + ")", throwable);

                AppHelper.logApplicationInformation(getApplicationContext());
                Activity activity = InternalActivityStack.topActivity();
                if (activity != null) {
                    // Finishing the task's activities before exiting with status 10 keeps the
                    // system from restoring the crashed screens.
                    activity.finishAffinity();
                    System.exit(10);
                } else {
                    mDefaultUncaughtExceptionHandler.uncaughtException(thr, throwable);
                }
            }
        };

        // default handler for all threads without their own handler
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * Both receivers listen on the local broadcast manager only, so they see broadcasts sent
     * within this process.
     */
    private void monitorImportantEvents() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mServerAvailableReceiver,
                new IntentFilter("com.velnovex.data.reachability.NOTIF_SERVER_AVAILABLE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mLoginReceiver,
                new IntentFilter("com.velnovex.data.reachability.NOTIF_SESSION_LOGIN"));
    }

    /**
     * Only logs: it returns early without a local session and otherwise reports whether internet
     * or server is unreachable.
     */
    private BroadcastReceiver mServerAvailableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("VelnovexApp", "Server Available");

            if (!SessionManager.sharedInstance().localSessionExists()) {
                return;
            }

            if (!ReachabilityManager.sharedInstance().isInternetReachable) {
                Log.w("VelnovexApp", "Internet not reachable!");
            } else if (!ReachabilityManager.sharedInstance().isServerReachable) {
                Log.w("VelnovexApp", "Server not reachable!");
            }

        }
    };

    /**
     * After a session is created or re-established, fetches firmware asset descriptors and hands
     * the bulb manager a map from target model number to the version on the server.
     */
    private BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String type = intent.getStringExtra("data");

            // The type comparison ignores case; other login broadcast types are ignored.
            if ("reestablishOAuthSession".equalsIgnoreCase(type) || "createOAuthSession".equalsIgnoreCase(type)) {
                Log.v("VelnovexApp", "Source Established");

                Log.v("VelnovexApp", "Checking...");
                ILAssetManager.sharedInstance().checkForAssets(new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        SparseArray<Integer> firmwareVersionsOnServer = new SparseArray<>();

                        @SuppressWarnings("unchecked")
                        List<ILAssetDescriptor> assetDescriptors = (List<ILAssetDescriptor>) result;
                        for (ILAssetDescriptor descriptor : assetDescriptors) {

                            // A target model that does not parse as an integer falls back to key
                            // 0, e.g. "12" maps to 12 while a non-numeric model maps to 0.
                            int targetModelInteger = 0;
                            try {
                                targetModelInteger = Integer.parseInt(descriptor.getTargetModel());
                            } catch (Exception e) {
                                // this is intentionally ignored
                            }

                            int versionNumber = descriptor.getVersionNumber();
                            // Descriptors sharing a model key overwrite each other, so the last
                            // one in the list wins.
                            firmwareVersionsOnServer.put(targetModelInteger, versionNumber);
                        }

                        BulbManager.sharedInstance().setFirmwareVersionOnServer(firmwareVersionsOnServer);
                    }
                });
            }

        }
    };

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The counter only goes up; see isAppInForeground.
        mActivityResumed++;
        Log.v("VelnovexApp", "onActivityResumed - " + mActivityResumed + " activities resumed, " + mActivityPaused + " activities paused.");
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mActivityPaused++;
        Log.v("VelnovexApp", "onActivityPaused - " + mActivityResumed + " activities resumed, " + mActivityPaused + " activities paused.");
    }


    public boolean isBleModeOn() {
        return SocketManager.sharedManager().getBleMode();
    }

    /**
     * Foreground means more resumes than pauses, e.g. 3 resumed and 2 paused gives true, while 3
     * and 3 gives false.
     */
    public boolean isAppInForeground() {
        return (mActivityResumed > mActivityPaused);
    }

    public void setGatewayAddedTimeInMillis(String configurationUid, long time) {
        // Stored per configuration under the key gateway_ followed by the configuration UID.
        SharedPrefManager.sharedManager().setSharedData("gateway_" + configurationUid, time);
    }

    public long getGatewayAddedTimeInMillis(String configurationUid) {
        Long time = SharedPrefManager.sharedManager().getSharedDataLong("gateway_" + configurationUid);
        // A missing entry reads as null and is returned as 0.
        if (time == null) {
            time = 0L;
        }
        return time.longValue();
    }

    public void doNotShowRating() {
        SharedPrefManager.sharedManager().setSharedData("KEY_DO_NOT_SHOW_RATING", true);
    }

    public void sendMessageToConnectionHolderService(int type) {
        //do nothing in User App.
    }

    public boolean isUserApp() {
        return true;
    }


    /**
     * Listener for the session-expired dialogs; it reacts only to onNoClick, where it either moves
     * to the next stored account or clears everything and returns to the landing screen.
     */
    public static class SessionExpireHandler implements YesNoDialog.OnButtonClickistener {

        @Override
        public void onYesClick(int requestkey) {

        }

        @Override
        public void onNoClick(int requestkey) {
            // 245 is the request key both session-expired dialogs are created with; clicks from
            // other dialogs do nothing.
            if (requestkey == 245) {
                List<AccountCred> list = AccountManager.sharedInstance().getAccountList();
                if (AccountActivity.isMultiAccountSupported && list.size() > 0) {

                    // The current account's email is removed from the stored list first so
                    // changeAccount does not retry the account whose session just failed.
                    String emailId = AccountManager.sharedInstance().account.emailAddress;
                    AccountManager.sharedInstance().removeAccount(emailId);
                    changeAccount();
                } else {
                    clearDataAndNavigateToLandingActivity();
                }

            }
        }

        /**
         * Tries the first stored account; on a rejected login whose account still exists it
         * removes that account and calls itself again, so it walks the list until a login works,
         * the list is empty, or the existence check fails, the last two ending in a full reset.
         */
        private void changeAccount() {
            Activity activity = InternalActivityStack.topActivity();
            // Needs a BaseActivity on top for the progress dialog; otherwise it returns without
            // doing anything.
            if (!(activity instanceof com.velnovex.activities.BaseActivity))
                return;
            List<AccountCred> list = AccountManager.sharedInstance().getAccountList();

            if (list == null || list.size() == 0) {
                clearDataAndNavigateToLandingActivity();
                return;
            }
            AccountCred cred = list.get(0);

            ((com.velnovex.activities.BaseActivity) activity).showProgressDialog();
            SessionManager.sharedInstance().createOAuthSession(cred.getEmail(), cred.getPassword(), new ServiceAgentCallback() {

                @Override
                public void onSuccess(Object result) {
                    // Only a Session result goes on to load the account; any other success result
                    // just hides the progress dialog.
                    if (result instanceof Session) {
                        handleSuccessfulChange(((com.velnovex.activities.BaseActivity) activity), cred.getEmail(), cred.getPassword());
                    } else {
                        ((com.velnovex.activities.BaseActivity) activity).hideProgressDialog();
                    }
                }

                @Override
                public void onFailure(Exception e) {

                    AccountManager.sharedInstance().checkIfAcountExists(cred.getEmail().toString(), new ServiceAgentCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            super.onSuccess(result);
                            ((com.velnovex.activities.BaseActivity) activity).hideProgressDialog();
                            AccountManager.sharedInstance().removeAccount(cred.getEmail());
                            // Recursion on the shortened list: the progress dialog is hidden here
                            // and shown again by the next call.
                            changeAccount();
                        }

                        @Override
                        public void onFailure(Exception e) {
                            super.onFailure(e);
                            ((com.velnovex.activities.BaseActivity) activity).hideProgressDialog();
                            // When even the existence check fails, nothing more is tried and all
                            // local data is cleared.
                            clearDataAndNavigateToLandingActivity();

                        }
                    });

                }
            });
        }

        /**
         * Loads the account for the new session, stores its credentials and configuration as
         * current, then fetches the configuration and restarts on the home screen; any failure
         * along the way clears data and goes to the landing screen.
         */
        private void handleSuccessfulChange(com.velnovex.activities.BaseActivity activity, String username, String password) {

            AccountManager.sharedInstance().getCurrentAccount(new ServiceAgentCallback() {
                @Override
                public void onSuccess(Object result) {
                    if (result instanceof Account) {
                        Account account = (Account) result;

                        // These writes mark the new account as the logged-in one, so the periodic
                        // checkForLoginSession uses it from here on.
                        AccountManager.sharedInstance().addAccount(account.emailAddress, password);
                        SharedPrefManager.sharedManager().setSharedData("KEY_CURRENT_CONFIG_UID", account.configurationUID);
                        ConfigurationManager.sharedInstance().setCurrentConfigUid(account.configurationUID);
                        ConfigurationManager.sharedInstance().loadLocalConfiguration();
                        account.log();
                        saveNetworkString();
                        SharedPrefManager.sharedManager().setSharedData("is_logged_in", true);
                        SharedPrefManager.sharedManager().setPassword(password);
                        SharedPrefManager.sharedManager().setSharedData("was_splash_shown", true);


                        ConfigurationManager.sharedInstance().getConfigurationByUID(account.configurationUID, new ServiceAgentCallback() {
                            @Override
                            public void onSuccess(Object result) {
                                if (result instanceof Configuration) {
                                    Configuration config = (Configuration) result;
                                    if (!TextUtils.isEmpty(config.name)) {
                                        SharedPrefManager.sharedManager().setSharedData("KEY_CURRENT_NETWORK_NAME", config.name);
                                    }
                                }
                                activity.hideProgressDialog();
                                VelnovexUtils.clearCookies();
                                Intent i = new Intent(activity, NewHomeActivity.class);
                                // NEW_TASK with CLEAR_TASK replaces the whole back stack with a
                                // fresh home screen for the switched account.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                activity.startActivity(i);
                            }

                            @Override
                            public void onFailure(Exception e) {
                                activity.hideProgressDialog();
                                clearDataAndNavigateToLandingActivity();
                            }


                        });
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    activity.hideProgressDialog();
                    clearDataAndNavigateToLandingActivity();
                }
            });
        }

        /**
         * Saves the account's shared configurations as a JSON list under NetworkList; missing JSON
         * fields become 0 for the integers and an empty string for the strings, via optInt and
         * optString.
         */
        private void saveNetworkString() {

            List<SharedConfigImpl> list = new ArrayList<>();

            for (JSONObject js : AccountManager.sharedInstance().account.sharedConfigurations) {

                SharedConfigImpl conf = new SharedConfigImpl(js.optInt("privilegeType"), js.optString("uidEx"), js.optString("uid"), js.optString("name"), js.optInt("ownershipType"), "");
                list.add(conf);

            }

            Gson gson = InterfaceSerializer.getGsonForSharedConfig();
            String json = gson.toJson(list);

            SharedPrefManager.sharedManager().setSharedData("NetworkList", json);
        }

        /**
         * Ends the session, wipes preferences, accounts, settings and pending work, shuts down the
         * gateway connection, and then always navigates to the landing screen.
         */
        public void clearDataAndNavigateToLandingActivity() {
            Activity activity = null;
            // An exception in any step skips the steps after it, but the finally block still sends
            // the user to the landing screen.
            try {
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
                // In BLE mode the SDK is put into deep sleep before the socket is disabled.
                if (SocketManager.sharedManager().shouldUseBle())
                    VelnovexSDK.sharedManager().enterDeepSleepMode();
                SocketManager.sharedManager().disableSocket();
                AccountManager.sharedInstance().removeAllAccount();

            } catch (Exception e) {
                Log.e("VelnovexApp", "Error:" + e.getMessage());
            } finally {
                // The top activity is read after clearing, and the landing screen is started from
                // it after all activities are finished; with no activity on the stack no
                // navigation happens.
                activity = InternalActivityStack.topActivity();
                if (activity != null) {
                    InternalActivityStack.finishAllActivities();
                    Intent i;

                    i = new Intent(activity, LandingPageActivity.class);
                    activity.startActivity(i);
                }
            }
        }
    }
}
