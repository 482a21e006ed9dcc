/*
 * Keeps an Android service running in the foreground while shake handling or polling is enabled,
 * even after every client has unbound. Clients send integer codes through the Messenger returned
 * by onBind, and IncomingHandler maps each code to starting or stopping shake listening, polling
 * or the notification. Starting either feature registers the broadcast receiver, starts the
 * service explicitly, takes a partial wake lock and posts the notification. stopIfNeeded undoes
 * all of this only once both mShakeEnabled and mPollingEnabled are false. Accelerometer shakes are
 * debounced on mHandler before a runnable switches the configured non-deleted groups on or off.
 */
package com.velnovex.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import co.velnovex.logger.Log;

import com.velnovex.VelnovexApp;
import com.velnovex.activities.MainActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SqsPollManager;
import com.velnovex.data.models.Group;
import com.velnovex.experiences.shake.ShakeEventListener;
import com.velnovex.sdk.VelnovexSDK;

import java.util.ArrayList;

public class ConnectionHolderService extends Service {

    private static final String LOG_TAG = ConnectionHolderService.class.getSimpleName();

    /**
     * Message codes for IncomingHandler, also sent via VelnovexApp from the receiver below. Values
     * must stay distinct and match every sender.
     */
    private static final int INT_STOP_LISTENING_FOR_SHAKE = 2413;
    private static final int INT_STOP_POLLING = 3413;
    private static final int INT_START_LISTENING_FOR_SHAKE = 213;
    private static final int INT_START_POLLING = 313;
    private static final int INT_START_NOTIFICATION = 3613;
    private static final int INT_CANCEL_NOTIFICATION = 3513;

    /**
     * ACTION_STOP_SHAKE is also fired by the notification's turn-off button; each start method
     * registers the receiver for its own stop action.
     */
    private static final String ACTION_STOP_SHAKE = "com.velnovex.experiences.shake.ACTION_STOP";
    private static final String ACTION_STOP_POLLING = "com.velnovex.sqs.polling.ACTION_STOP";
    private static final String ACTION_START_POLLING = "com.velnovex.sqs.polling.ACTION_START";
    /**
     * Foreground notification ID used once a feature starts, and cancelled by stopNotification.
     */
    private static final int CONNECTION_HOLDER_SERVICE_ID = 3245;

    /**
     * Empty until onCreate sets it to the package name, so no notification may be built before
     * onCreate.
     */
    public String CHANNEL_ID = "";
    /**
     * Created on the main thread that constructs the service, so the shake runnable and its 500 ms
     * reset run on the same looper and need no locking.
     */
    private Handler mHandler = new Handler();

    private Messenger mMessenger;

    /**
     * Each feature has its own flag; the service stops only when both are false, so stopping one
     * never tears down the other.
     */
    private boolean mShakeEnabled;
    private boolean mPollingEnabled;
    private BroadcastReceiver mReceiver;
    private SensorManager mSensorManager;
    private ShakeEventListener mSensorListener;
    private Runnable mShakeActionRunnable;
    /**
     * True for 500 ms after the shake action runs; onShake drops every event while it is set.
     */
    private boolean mIgnoreAfterLastShakeDetection;
    private long mLastDetectedShakeTime = 0;

    private NotificationManagerCompat mNotificationManager;

    /**
     * Created lazily on the first start and reused afterwards; null if no feature was ever
     * started.
     */
    private PowerManager.WakeLock lock;

    public void onCreate() {
        super.onCreate();

        Log.i(LOG_TAG, "onCreate");

        CHANNEL_ID = getApplicationContext().getPackageName();

        mMessenger = new Messenger(new IncomingHandler());
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(LOG_TAG, "onReceive - " + intent.getAction());

                // The receiver forwards each action as a handler code through VelnovexApp instead
                // of calling the start or stop methods directly.
                if (ACTION_STOP_SHAKE.equals(intent.getAction())) {
                    VelnovexApp.sharedInstance().sendMessageToConnectionHolderService(INT_STOP_LISTENING_FOR_SHAKE);
                } else if (ACTION_STOP_POLLING.equals(intent.getAction())) {
                    // Polling is switched off in SqsPollManager before the service is told to
                    // stop.
                    SqsPollManager.sharedInstance().setIsPollingEnabled(false);
                    VelnovexApp.sharedInstance().sendMessageToConnectionHolderService(INT_STOP_POLLING);
                } else if(ACTION_START_POLLING.equals(intent.getAction())) {
                    VelnovexApp.sharedInstance().sendMessageToConnectionHolderService(INT_START_POLLING);
                }
            }
        };

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensorListener = new ShakeEventListener();

        // The listener reads mShakeActionRunnable only when a shake arrives, so assigning it
        // further down works: the accelerometer is registered later, in startListeningForShake.
        mSensorListener.setOnShakeListener(new ShakeEventListener.OnShakeListener() {
            @Override
            public void onShake() {
                Log.i(LOG_TAG, "shake detected");
                if(mIgnoreAfterLastShakeDetection) {
                    Log.i(LOG_TAG, "mIgnoreAfterLastShakeDetection is true. Last shake detected before: " + (System.currentTimeMillis() - mLastDetectedShakeTime) + " millis");
                    return;
                }

                // Debounce: each event cancels the pending run and reposts it, so events at 0, 100
                // and 250 ms produce one run at 450 ms.
                mHandler.removeCallbacks(mShakeActionRunnable);
                mHandler.postDelayed(mShakeActionRunnable, 200);
            }
        });

        mShakeActionRunnable = new Runnable() {

            // Kept on the runnable instance, so the alternation carries over between shakes; it
            // starts false, so the first group is turned on.
            public boolean isOn;

            @Override
            public void run() {
                ArrayList<Group> groups = ConfigurationManager.sharedInstance().configuration.nonDeletedGroups();

                // A null group list logs and returns without opening the ignore window.
                if(groups == null) {
                    Log.e(LOG_TAG, "No groups in configuration when shake is detected");
                    return;
                }

                // Alternates on/off from one group to the next
                for(Group group : groups) {
                    // With groups A, B and C and isOn false, A turns on, B off and C on, ending
                    // with isOn true; the next shake turns A off, B on and C off.
                    if(isOn) {
                        isOn = false;
                        Log.i(LOG_TAG, "turning off group: " + group.getName() + " - " + group.getGroupID());
                        VelnovexSDK.sharedManager().turnOffGroupWithDelay(group.getGroupID(), 0, 1);
                    } else {
                        isOn = true;
                        Log.i(LOG_TAG, "turning on group: " + group.getName() + " - " + group.getGroupID());
                        VelnovexSDK.sharedManager().turnOnGroup(group.getGroupID());
                    }
                }

                // The ignore window opens only after the group commands are sent, and the posted
                // runnable closes it 500 ms later.
                mIgnoreAfterLastShakeDetection = true;
                mLastDetectedShakeTime = System.currentTimeMillis();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mIgnoreAfterLastShakeDetection = false;
                    }
                }, 500);
            }
        };

        mNotificationManager = NotificationManagerCompat.from(this);

        // Removes every notification this app has posted before the service goes foreground.
        mNotificationManager.cancelAll();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startForeground(1, new Notification());
        }
    }

    /**
     * Posts a silent foreground notification under ID 2 with no actions or tap intent; later
     * foreground calls use CONNECTION_HOLDER_SERVICE_ID instead.
     */
    private void startMyOwnForeground() {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        NotificationChannel chan = new NotificationChannel(CHANNEL_ID,
                "Meshtek Background Service", NotificationManager.IMPORTANCE_NONE);

        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        builder.setSmallIcon(R.drawable.logo_velnovex);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder
                .setContentTitle(getString(R.string.title_notification_velnovex_running_background))
                .setContentText(getString(R.string.description_velnovex_running_background));

        startForeground(2, builder.build());
    }

    /**
     * Clients reach the service only through this Messenger; its messages are handled by
     * IncomingHandler on the main thread.
     */
    public IBinder onBind(Intent intent) {
        Log.i(LOG_TAG, "onBind");
        return mMessenger.getBinder();
    }

    private void startListeningForShake() {
        Log.i(LOG_TAG, "startListeningForShake");

        // Set before the notification is built, so getShakeServiceForegroundNotification adds the
        // turn-off action.
        mShakeEnabled = true;
        startServiceToAvoidStoppingWhenNoClientBound(ACTION_STOP_SHAKE);
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Shared start path for shake and polling, where action is the stop broadcast to listen for.
     * Starting the service explicitly keeps it alive after clients unbind, because a service that
     * is only bound is destroyed when the last client leaves.
     */
    private void startServiceToAvoidStoppingWhenNoClientBound(String action) {
        // Registers the same receiver with a filter for this one action; stopIfNeeded and
        // onTaskRemoved unregister it.
        registerReceiver(mReceiver, new IntentFilter(action));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From Android O a service started with startForegroundService must call
            // startForeground promptly, so the notification is posted right away.
            startForegroundService(new Intent(this, ConnectionHolderService.class));
            startForeground(CONNECTION_HOLDER_SERVICE_ID, getShakeServiceForegroundNotification());
        } else {
            startService(new Intent(this, ConnectionHolderService.class));
        }
        if (lock == null) {
            PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            lock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ":Doze lock");
        }
        // Wake locks are reference counted by default, so the isHeld check keeps repeated starts
        // from stacking acquisitions that one release would not undo.
        if(!lock.isHeld()) {
            lock.acquire();
        }
        // On O and later this may repost the same ID; startNotification only acts while background
        // connection is on and the app is in the background.
        startNotification();
    }

    /**
     * Only clears the flag, so the service keeps running while shake listening is still enabled.
     */
    private void stopPolling() {
        mPollingEnabled = false;
        stopIfNeeded();
    }

    private void startPolling() {
        mPollingEnabled = true;
        startServiceToAvoidStoppingWhenNoClientBound(ACTION_STOP_POLLING);
    }

    /**
     * The turn-off action appears only while mShakeEnabled is true, the chronometer shows the time
     * since posting, and a tap opens MainActivity in a new or reset task.
     */
    private Notification getShakeServiceForegroundNotification() {
        Notification notification;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);


            NotificationChannel chan = new NotificationChannel(CHANNEL_ID,
                    "Meshtek Background Service", android.app.NotificationManager.IMPORTANCE_NONE);

            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            // The broadcast and the activity PendingIntent share request code 3465 but differ in
            // type, so neither overwrites the other.
            if(mShakeEnabled)
                builder.addAction(0, getString(R.string.shake_turn_off), PendingIntent.getBroadcast(this, 3465, new Intent(ACTION_STOP_SHAKE), PendingIntent.FLAG_UPDATE_CURRENT));

            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            builder.setSmallIcon(R.drawable.logo_velnovex);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setUsesChronometer(true);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
            builder.setContentIntent(PendingIntent.getActivity(this, 3465, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            builder
                    .setContentTitle(getString(R.string.title_notification_velnovex_running_background))
                    .setContentText(getString(R.string.description_velnovex_running_background));

            notification = builder.build();
        } else {
            // Before Android O there are no channels, so the builder is made without one; the
            // content matches the O branch.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

            if(mShakeEnabled)
                builder.addAction(0, getString(R.string.shake_turn_off), PendingIntent.getBroadcast(this, 3465, new Intent(ACTION_STOP_SHAKE), PendingIntent.FLAG_UPDATE_CURRENT));

            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            builder.setSmallIcon(R.drawable.logo_velnovex);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setUsesChronometer(true);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
            builder.setContentIntent(PendingIntent.getActivity(this, 3465, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            builder
                    .setContentTitle(getString(R.string.title_notification_velnovex_running_background))
                    .setContentText(getString(R.string.description_velnovex_running_background));

            notification = builder.build();
        }

        return notification;
    }

    /**
     * The flag is cleared before stopIfNeeded, so the service shuts down if polling is also off;
     * the sensor listener is removed in either case.
     */
    private void stopListeningForShake() {
        Log.i(LOG_TAG, "stopListeningForShake");
        mShakeEnabled = false;
        stopIfNeeded();
        if (Build.VERSION.SDK_INT > 2)
            mSensorManager.unregisterListener(mSensorListener);
    }

    /**
     * Tears down only when both features are off.
     */
    private void stopIfNeeded() {

        if(!mShakeEnabled && !mPollingEnabled) {
            try {
                // unregisterReceiver throws if the receiver is not registered, so the exception is
                // ignored to let the rest of the teardown run.
                unregisterReceiver(mReceiver);
            } catch (Exception e) {
            }
            stopNotification();
            stopSelf();
            if(lock != null && lock.isHeld()) {
                lock.release();
            }
        }
    }

    /**
     * Shows the foreground notification only when SqsPollManager reports background connection and
     * the app is not in the foreground; otherwise nothing changes.
     */
    public void startNotification() {
        if(SqsPollManager.sharedInstance().isConnectInBackground() && !VelnovexApp.sharedInstance().isAppInForeground()) {
            startForeground(CONNECTION_HOLDER_SERVICE_ID, getShakeServiceForegroundNotification());
        }
    }

    /**
     * Cancels the notification by ID and leaves foreground state; the service keeps running until
     * stopSelf.
     */
    public void stopNotification() {
        mNotificationManager.cancel(CONNECTION_HOLDER_SERVICE_ID);
        stopForeground(true);
    }

    /**
     * Only drops references; the receiver, sensor listener and wake lock are released in
     * stopIfNeeded or onTaskRemoved.
     */
    public void onDestroy() {

        super.onDestroy();
        mReceiver = null;
        Log.i(LOG_TAG, "onDestroy");
        mMessenger = null;
        mSensorListener = null;

    }

    /**
     * Runs when the app's task is removed. It tears everything down whatever the feature flags
     * say, leaves those flags unchanged and closes BLE through the SDK.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
        Log.i(LOG_TAG, "onTaskRemoved! Stopping ConnectionHolderService");
        mSensorManager.unregisterListener(mSensorListener);
        try {
            unregisterReceiver(mReceiver);
        } catch(Exception e) {

        }
        stopNotification();
        stopSelf();
        if(lock != null && lock.isHeld()) {
            lock.release();
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            stopForeground(true);
        }
        stopSelf();

        VelnovexSDK.sharedManager().closeBLE();
    }

    /**
     * Unknown codes fall through to the default Handler handling.
     */
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.i(LOG_TAG, "handleMessage: " + msg.what + " - " + msg.obj);
            switch (msg.what) {
                case INT_STOP_LISTENING_FOR_SHAKE:
                    stopListeningForShake();
                    break;
                case INT_STOP_POLLING:
                    stopPolling();
                    break;
                case INT_START_LISTENING_FOR_SHAKE:
                    startListeningForShake();
                    break;
                case INT_START_POLLING:
                    startPolling();
                    break;
                case INT_START_NOTIFICATION:
                    startNotification();
                    break;
                case INT_CANCEL_NOTIFICATION:
                    // Removes the foreground notification only; the flags, receiver, wake lock and
                    // running service stay as they are.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                        stopForeground(true);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
