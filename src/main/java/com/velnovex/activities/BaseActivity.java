/*
 * Serves as the shared base for the app's screens. It locks portrait orientation, holds startup
 * until runtime permissions and location services are in place, and listens to local and Bluetooth
 * broadcasts so that connection dialogs and screen content stay current. Receivers are built in
 * onCreate, registered in onResume and removed in onPause. Configuration and state changes reach
 * the abstract onConfigurationUpdated and onStatesUpdated through debounced runnables that wait
 * while a finger is on the screen. SocketManager.shouldUseBle decides whether the Bluetooth path
 * or the gateway socket path applies, and the class also runs a background schedule re-sync behind
 * a progress dialog.
 */
package com.velnovex.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.managers.SwatchManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Effect;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ScheduleItem;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.dialogs.NetworkNotConnectedInfoDialog;
import com.velnovex.dialogs.ProgressDialogFragment;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.fragments.UpdateGatewayFragment;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.AppCountDownTimer;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.VelnovexUtils;
import com.velnovex.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity implements NetworkNotConnectedInfoDialog.OnInteractListener {

    /**
     * True between onStart or onResume and onStop or onSaveInstanceState; read through
     * isInForeground.
     */
    private boolean mIsForeground;
    /**
     * Set by dispatchTouchEvent while a touch is in progress. The update receivers and runnables
     * read it to postpone UI refreshes until the finger lifts.
     */
    private boolean mUserInteracting = false;
    /**
     * Records whether mBluetoothStateReceiver is currently registered with the platform.
     * Unregistering a platform receiver that is not registered throws IllegalArgumentException, so
     * every unregister call checks this flag first.
     */
    private boolean isBleRcvrAdded = false;
    private BroadcastReceiver mBluetoothStateReceiver;
    private BroadcastReceiver mConfigurationUpdatedReceiver;
    private BroadcastReceiver mStatesUpdatedReceiver;
    private BroadcastReceiver mNetworkConnectionStatusReceiver;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Replaced by a fresh instance each time a progress dialog is shown. hideProgressDialog
     * therefore always acts on the most recently shown one.
     */
    protected ProgressDialogFragment mProgressDialogFragment = new ProgressDialogFragment();
    /**
     * When true, showNetworkConnectionStatusPopUp does not open the not-connected dialog; it is
     * set from outside through setSkipNotConnectedInfoDialogShow.
     */
    private boolean skipNotConnectedInfoDialogShow = false;

    /**
     * Asks the user to turn on location. OK opens the system location settings and keeps the host
     * activity; Cancel or a cancel event finishes the host activity. It uses the framework
     * fragment manager, not the support one.
     */
    public static class AskToEnableGpsDialog extends DialogFragment implements DialogInterface.OnClickListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_TITLE, R.style.VelnovexLightDialog);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.VelnovexLightDialog);
            builder.setTitle(R.string.dialog_title_enable_gps)
                    .setMessage(R.string.ask_to_enable_gps)
                    .setNegativeButton(android.R.string.cancel, this)
                    .setPositiveButton(android.R.string.ok, this)
                    .setCancelable(false);
            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                dismiss();
                // The host stays alive, so its next onStart re-runs
                // requestPermissionsOrAskToEnableGps and checks the providers again.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                dismiss();
                getActivity().finish();
            } else {
                Log.w("AskToEnableGpsDialog", "How can this dialog have any other button than positive button and negative button. Button clicked is: " + which);
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            getActivity().finish();
        }

    }

    /**
     * Explains why permissions are needed before the system prompt appears. OK calls the host's
     * private requestPermissions, which works because this is a nested class, and the cast means
     * the host must be a BaseActivity. Cancel finishes the host.
     */
    public static class PermissionRequiredDialog extends DialogFragment implements DialogInterface.OnClickListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_TITLE, R.style.VelnovexLightDialog);
        }

        @Override
        public void onResume() {
            super.onResume();
            if (getDialog() != null) {
                // Resized in onResume because the dialog window exists only after the dialog has
                // been created and shown.
                resizedDialog(getDialog());
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.VelnovexLightDialog);
            builder.setTitle(R.string.dialog_title_permissions_required)
                    .setMessage(R.string.explain_permission_purpose)
                    .setNegativeButton(android.R.string.cancel, this)
                    .setPositiveButton(android.R.string.ok, this)
                    .setCancelable(false);
            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                dismiss();
                ((BaseActivity) getActivity()).requestPermissions();
            } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                dismiss();
                getActivity().finish();
            } else {
                Log.w("PermissionRequiredDialog", "How can this dialog have any other button than positive button and negative button. Button clicked is: " + which);
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            getActivity().finish();
        }

    }

    /**
     * Fragments that implement this receive every touch event of the host activity through
     * dispatchTouchEvent.
     */
    public interface OnTouchListener{
        void onTouch(MotionEvent ev);
    }

    /**
     * Tracks whether a finger is down. ACTION_DOWN sets the flag and ACTION_UP or ACTION_CANCEL
     * clears it, while other actions such as MOVE leave it unchanged. Each event is then handed to
     * every attached fragment that implements OnTouchListener before the normal dispatch runs, and
     * the normal dispatch's result is returned.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        if (MotionEvent.ACTION_DOWN == action) {
            mUserInteracting = true;
        } else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
            mUserInteracting = false;
        }
        List<Fragment> activeFragments = getSupportFragmentManager().getFragments();
        if(activeFragments != null){
            for (Fragment frag : activeFragments) {
                if(frag instanceof OnTouchListener){
                    ((OnTouchListener) frag).onTouch(ev);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Both runnables are posted on the decor view and are nulled in onDestroy.
     */
    private Runnable mOnConfigurationChangeRunnable;
    private Runnable mOnStateChangeRunnable;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is requested here, but the current configuration may still be landscape, so
        // initScreenWidthHeight checks the orientation itself.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Fires on the local NOTIF_NETWORK_CONNECTION_STATUS broadcast. Any exception while the
        // popup is shown or dismissed is swallowed, so a broadcast that arrives late in the
        // lifecycle cannot crash the activity.
        mNetworkConnectionStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    showNetworkConnectionStatusPopUp();
                } catch (Exception e) {

                }

            }
        };

        // Reacts to platform Bluetooth state changes. This receiver is registered only in
        // Bluetooth mode, in onResume or registerBleReceiver. The off states notify the subclass
        // only once a configuration exists. STATE_ON always calls onBluetoothEnabled and then
        // restarts the bulb manager with the configuration's network key. STATE_TURNING_ON and any
        // other state are ignored.
        mBluetoothStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    Log.v("BaseActivity", "Bluetooth state changed. new state: " + state);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            if (ConfigurationManager.sharedInstance().configuration != null) {
                                if (SocketManager.sharedManager().shouldUseBle()) {
                                    onBluetoothDisabled();
                                }
                            }
                            break;
                        case BluetoothAdapter.STATE_ON:
                            onBluetoothEnabled();

                            if (ConfigurationManager.sharedInstance().configuration != null) {
                                if (SocketManager.sharedManager().shouldUseBle()) {
                                    int networkKey = ConfigurationManager.sharedInstance().configuration.networkKey;
                                    BulbManager.sharedInstance().startBulbManagerWithNetworkKey(networkKey);
                                }
                            }

                            break;
                    }
                }
            }
        };

        // Delivers onConfigurationUpdated only when no touch is in progress. While a finger is
        // down it removes itself and re-posts every 1000 ms, so a broadcast at t=0 during a long
        // press runs at about t=1000, again at t=2000 if the finger is still down, and so on.
        mOnConfigurationChangeRunnable = new Runnable() {
            @Override
            public void run() {
                if(mUserInteracting) {
                    // Postpone while the user is touching the screen.
                    final View currentView = getWindow().getDecorView();
                    if (currentView != null) {
                        currentView.removeCallbacks(this);
                        currentView.postDelayed(this, 1000);
                    }
                } else {
                    // Execute actual runnable when usr is not interacting
                    onConfigurationUpdated();
                }
            }
        };

        // Same postponement as above, but delivers onStatesUpdated.
        mOnStateChangeRunnable = new Runnable() {
            @Override
            public void run() {
                if(mUserInteracting) {
                    // Postpone while the user is touching the screen.
                    final View currentView = getWindow().getDecorView();
                    if (currentView != null) {
                        currentView.removeCallbacks(this);
                        currentView.postDelayed(this, 1000);
                    }
                } else {
                    // Execute actual runnable when usr is not interacting
                    onStatesUpdated();
                }
            }
        };

        // Fires on NOTIF_CONFIG_MANAGER_CACHE_SAVED. In Bluetooth mode it first restarts the bulb
        // manager if the SDK's network key differs from the saved configuration's. It then
        // debounces onConfigurationUpdated: removing the pending runnable before posting again
        // means a burst of broadcasts ends in a single call.
        mConfigurationUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The delay is 1 ms when idle and 1000 ms while touching, for example a broadcast
                // during a drag waits at least one second.
                long delay = 1;
                if (mUserInteracting) {
                    delay = 1000;
                }

                if (ConfigurationManager.sharedInstance().configuration != null) {
                    int networkKey = ConfigurationManager.sharedInstance().configuration.networkKey;
                    if (SocketManager.sharedManager().shouldUseBle()) {
                        if (VelnovexSDK.sharedManager().getNetworkKey() != networkKey) {
                            VelnovexSDK.sharedManager().getNetworkKey();
                            BulbManager.sharedInstance().startBulbManagerWithNetworkKey(networkKey);
                        }
                    }
                }

                View currentView = getWindow().getDecorView();
                if (null != currentView) {
                    currentView.removeCallbacks(mOnConfigurationChangeRunnable);
                    currentView.postDelayed(mOnConfigurationChangeRunnable, delay);
                }
            }
        };

        // Fires on NOTIF_CONFIG_MANAGER_STATES_CHANGED and debounces onStatesUpdated in the same
        // way: only the last of several quick broadcasts triggers it.
        mStatesUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long delay = 1;
                if (mUserInteracting)
                    delay = 1000;

                View currentView = getWindow().getDecorView();
                if (null != currentView) {
                    currentView.removeCallbacks(mOnStateChangeRunnable);
                    currentView.postDelayed(mOnStateChangeRunnable, delay);
                }
            }
        };

        // In socket mode only, and only while no socket is connected, a discovered gateway whose
        // MAC matches the default gateway MAC, compared case-insensitively, is connected to. The
        // MAC is passed in lower case.
        mGatewayDiscoveredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("NOTIF_GATEWAY_DISCOVERED")) {
                    String mac = intent.getStringExtra("data");
                    if (!SocketManager.sharedManager().shouldUseBle()) {
                        if (!SocketManager.sharedManager().isSocketConnected()) {
                            String focusMac = SocketManager.sharedManager().getDefaultGatewayMac();
                            if (focusMac.equalsIgnoreCase(mac)) {
                                connectToGateway(mac.toLowerCase());
                            }
                        }
                    }
                }
            }
        };

        // Registered for four reachability actions, but only OFFLINE and ONLINE open an alert; the
        // server available and unavailable actions are only logged.
        mServerAvailableReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("BaseActivity", intent + "");
                if ("com.velnovex.data.reachability.NOTIF_OFFLINE".equals(intent.getAction())) {
                    showNoInternetAlert();
                } else if ("com.velnovex.data.reachability.NOTIF_ONLINE".equals(intent.getAction())) {
                    showInternetAlert();
                }
            }
        };

        // In socket mode with a configuration present, a socket disconnect asks SocketManager to
        // start its heartbeat if the socket is still not connected.
        mGatewayConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ConfigurationManager.sharedInstance().configuration != null) {
                    if (!SocketManager.sharedManager().shouldUseBle()) {
                        if (intent.getAction().equals("NOTIF_GATEWAY_SOCKET_DISCONNECTED")) {
                            SocketManager.sharedManager().startHeartBeatIfSocketNotConnected();
                        }
                    }
                }
            }
        };

        // Expects the "data" extra to be a JSON array whose first object holds a "payload" object
        // and a "cmd" string. If the payload is missing, or the JSON is malformed or empty, the
        // exception is caught and logged and nothing is dismissed. Command "5" dismisses the
        // gateway config dialog after 1500 ms.
        mGatewayMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String message = intent.getStringExtra("data");
                String notifIncomingMessageFromGateway = "NOTIF_INCOMING_MESSAGE_FROM_GATEWAY";
                if (notifIncomingMessageFromGateway.equals(intent.getAction())) {
                    Log.d("BaseActivity", "Received message: " + message);

                    try {
                        JSONArray messages = new JSONArray(message);
                        JSONObject json = messages.getJSONObject(0);
                        json.getJSONObject("payload");
                        String cmd = json.getString("cmd");
                        switch (cmd) {
                            case "5":
                                new Handler().postDelayed(() -> dismissSyncConfigDialog(), 1500);
                                break;
                        }
                    } catch (Exception e) {
                        Log.e("BaseActivity", "Error while parsing received message:" + e.getMessage());
                    }
                }
            }
        };

        // The adapter may be null on devices without Bluetooth, which is why isBluetoothEnabled
        // and enableBluetooth check it for null.
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Paired with InternalActivityStack.removeActivity in onDestroy.
        InternalActivityStack.pushActivity(this);
        initScreenWidthHeight();

    }

    /**
     * When the network is down, this opens the not-connected dialog at most once: an existing
     * dialog reference returns early, and nothing happens before a configuration exists or after
     * destruction. The dialog needs Bluetooth on in Bluetooth mode, and in socket mode it does not
     * depend on Bluetooth. Excluded screens restart the status timer instead of showing a popup.
     * While the dialog is open the status timer is stopped. When the network comes back, an added
     * dialog is dismissed, its reference cleared and the timer restarted.
     */
    private void showNetworkConnectionStatusPopUp() {
        if (!BulbManager.sharedInstance().isNetworkConnected()) {
            if (networkNotConnectedInfoDialog != null) {
                return;
            }

            if (ConfigurationManager.sharedInstance().configuration != null && getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
                if (isBluetoothEnabled() || !SocketManager.sharedManager().shouldUseBle()) {
                    if (isScreenNotSupportedPopup()) {
                        Log.i("BaseActivity", "popup not supported...");
                        BulbManager.sharedInstance().startNetworkConnectionStatusTimer(false);
                    } else if (!UiUtils.isDialogAlreadyPresent(getSupportFragmentManager()) && !skipNotConnectedInfoDialogShow) {
                        // Only one dialog instance is kept per activity; the reference is cleared
                        // in closeNetworkInfo or when the network returns.
                        if (networkNotConnectedInfoDialog == null) networkNotConnectedInfoDialog = new NetworkNotConnectedInfoDialog();
                        Log.i("BaseActivity", "opening popup...");
                        networkNotConnectedInfoDialog.setListener(this);
                        networkNotConnectedInfoDialog.show(getSupportFragmentManager(), "NetworkNotConnectedInfoDialog");
                        BulbManager.sharedInstance().stopNetworkConnectionStatusTimer();
                    } else {
                        Log.i("BaseActivity", "dialog already present...");
                    }
                } else {
                    Log.i("BaseActivity", "in ble mode bluetooth not enabled...");
                }
            }
        } else {
            if (networkNotConnectedInfoDialog != null && networkNotConnectedInfoDialog.isAdded()) {
                networkNotConnectedInfoDialog.dismissAllowingStateLoss();
                networkNotConnectedInfoDialog = null;
                BulbManager.sharedInstance().startNetworkConnectionStatusTimer(false);
            }
        }
    }

    /**
     * True for the screens listed here, or while SocketManager's isSkippingSocketOn flag is set.
     * On those screens the not-connected popup is replaced by a restart of the status timer.
     */
    private boolean isScreenNotSupportedPopup() {
        return this instanceof GatewayOnboardingActivity ||
                this instanceof RestoreLightsActivity ||
                this instanceof SearchNewVelnovexActivity ||
                this instanceof ResetDeletedDeviceActivity ||
                this instanceof CommandCenterActivity ||
                this instanceof HomeActivity ||
                this instanceof FirmwareUpdateDeviceListActivity ||
                this instanceof FirmwareUpdatingActivity ||
                this instanceof RescueDeletedDeviceActivity ||
                this instanceof NetworkActivity ||
                this instanceof WebViewActivity ||
                this instanceof AccountActivity ||
                this instanceof SharedConfigListActivity ||
                this instanceof NewLoginActivity ||
                this instanceof NewSignUpActivity ||
                this instanceof LandingPageActivity || SocketManager.sharedManager().isSkippingSocketOn;
    }

    abstract void onBluetoothEnabled();

    /**
     * Default reaction when Bluetooth goes off in Bluetooth mode: every dialog in the support
     * fragment manager is dismissed, and closeNetworkInfo clears the popup reference so it can be
     * shown again later and restarts the status timer. Subclasses can override it.
     */
    void onBluetoothDisabled(){
        UiUtils.dismissAllDialogs(getSupportFragmentManager());
        closeNetworkInfo();
    }

    abstract void onConfigurationUpdated();

    abstract void onStatesUpdated();

    /**
     * False both when the device has no adapter and when Bluetooth is off.
     */
    public final boolean isBluetoothEnabled(){
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Does nothing without an adapter. On Android 12 and later it also does nothing unless
     * BLUETOOTH_CONNECT has already been granted, and it gives no feedback in either case.
     */
    final void enableBluetooth(){
        if( mBluetoothAdapter != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            mBluetoothAdapter.enable();
        }
    }

    /* Show alert when the connection is lost*/
    private void showNoInternetAlert() {
        // Shown through the support fragment manager with no tag, so repeated offline broadcasts
        // can stack several alerts.
        YesNoDialog yesNoDialog = YesNoDialog.newInstance(getString(R.string.msg_nointernet), "", getString(R.string.alert_button_ok), null);
        yesNoDialog.show(getSupportFragmentManager(), null);
    }


    /* Show alert when the connection is back*/
    private void showInternetAlert() {
        YesNoDialog yesNoDialog = YesNoDialog.newInstance(getString(R.string.msg_internet), "", getString(R.string.alert_button_ok), null);
        yesNoDialog.show(getSupportFragmentManager(), null);

    }


    /**
     * Non-null while a not-connected dialog has been created and not yet closed;
     * showNetworkConnectionStatusPopUp uses this to avoid opening a second one.
     */
    private NetworkNotConnectedInfoDialog networkNotConnectedInfoDialog;

    /* Called when the network info dialog is closed*/
    @Override
    public void closeNetworkInfo() {
        // Called by the dialog when it closes and by onBluetoothDisabled. Clearing the field
        // allows a later popup, and restarting the timer resumes the periodic connection checks.
        networkNotConnectedInfoDialog = null;
        BulbManager.sharedInstance().startNetworkConnectionStatusTimer(false);
    }

    /**
     * Fills the shared UiUtils screen size once, on the first activity that finds either value at
     * 0. On every call it then swaps the two values so that width is the shorter side in portrait
     * and the longer side in landscape; for example, a cached 2340x1080 in portrait becomes width
     * 1080 and height 2340.
     */
    private void initScreenWidthHeight() {
        if (UiUtils.sScreenHeight == 0 || UiUtils.sScreenWidth == 0) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            UiUtils.sScreenWidth = size.x;
            UiUtils.sScreenHeight = size.y;
            Log.v("BaseActivity", "sScreenWidth: " + UiUtils.sScreenWidth + ", sScreenHeight: " + UiUtils.sScreenHeight);
        }
        final boolean landscape = (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation);
        if (landscape) {
            if (UiUtils.sScreenWidth < UiUtils.sScreenHeight) {
                int temp = UiUtils.sScreenHeight;
                UiUtils.sScreenHeight = UiUtils.sScreenWidth;
                UiUtils.sScreenWidth = temp;
            }
        } else {
            if (UiUtils.sScreenWidth > UiUtils.sScreenHeight) {
                int temp = UiUtils.sScreenHeight;
                UiUtils.sScreenHeight = UiUtils.sScreenWidth;
                UiUtils.sScreenWidth = temp;
            }
        }
    }

    /**
     * Sets the dialog window height to 90% of the cached screen height, truncated to an int,
     * whatever the dialog's content needs; for example, a screen height of 2340 gives 2106.0 and
     * so 2106 px. If the cached height is still 0, the height becomes 0.
     */
    private static Dialog resizedDialog(Dialog dialog) {
        final float acceptableMaxHeight = UiUtils.sScreenHeight * (0.9f);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        Log.v("BaseActivity", "acceptableMaxHeight for dialog: " + acceptableMaxHeight + ", dialog height: " + lp.height);
        lp.height = (int) acceptableMaxHeight;
        dialog.getWindow().setAttributes(lp);
        return dialog;
    }

    /**
     * Only this layout-id overload applies the app fonts; FontUtil walks the whole inflated view
     * tree from the decor view's root.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        FontUtil.overrideFonts(this, getWindow().getDecorView().getRootView());
    }

    private BroadcastReceiver mGatewayDiscoveredReceiver;
    protected BroadcastReceiver mServerAvailableReceiver;
    private BroadcastReceiver mGatewayConnectionReceiver;
    private BroadcastReceiver mGatewayMessageReceiver;

    /**
     * Set after the first connect attempt and never cleared in this class, so each activity
     * instance calls connectToGateway at most once.
     */
    private boolean isConnectGatewayCalled=false;
    private void connectToGateway(String mac) {
        if (!isConnectGatewayCalled) {
            // Reads the stored password and passes 10 through unchanged to SocketManager; the
            // application context is used so the connection does not hold this activity.
            SocketManager.sharedManager().connectToGateway(mac, SharedPrefManager.sharedManager().getPassword(), 10, getApplicationContext());
            isConnectGatewayCalled=true;
        }
    }

    /**
     * Lets a subclass re-check the transport after it changes. In Bluetooth mode it registers the
     * state receiver and at once reports the current Bluetooth state through onBluetoothEnabled or
     * onBluetoothDisabled. In socket mode it unregisters the receiver only if the flag shows it
     * was registered.
     */
    public void registerBleReceiver() {
        if (SocketManager.sharedManager().shouldUseBle()) {
            isBleRcvrAdded = true;
            registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            if (isBluetoothEnabled()) {
                this.onBluetoothEnabled();
            } else {
                this.onBluetoothDisabled();
            }
        } else {
            if (isBleRcvrAdded) {
                unregisterReceiver(mBluetoothStateReceiver);
                isBleRcvrAdded = false;
            }
        }
    }

    /**
     * Shows a new progress dialog only when the current one is not added. showNow commits the
     * fragment synchronously, so isAdded is true right away and a second quick call does not stack
     * another dialog. A new instance is created each time because a dismissed DialogFragment is
     * not shown again. Failures, such as a call after state is saved, are only logged.
     */
    public void showProgressDialog() {
        Log.i("BaseActivity", "Showing Progress..");
        try {
            if (!mProgressDialogFragment.isAdded()) {
                mProgressDialogFragment = new ProgressDialogFragment();
                FragmentManager fm = getSupportFragmentManager();
                mProgressDialogFragment.showNow(fm, "ProgressDialogFragment");
            }
        } catch (Throwable e) {
            Log.e("BaseActivity", "Showing Progress Error:" + e.getMessage());
        }

    }

    /**
     * Same as showProgressDialog, but sets the message before the dialog is shown.
     */
    public void showProgressDialog(String msg) {
        Log.i("BaseActivity", "Showing Progress..");
        try {
            if (!mProgressDialogFragment.isAdded()) {
                mProgressDialogFragment = new ProgressDialogFragment();
                mProgressDialogFragment.setMessage(msg);
                FragmentManager fm = getSupportFragmentManager();
                mProgressDialogFragment.showNow(fm, "ProgressDialogFragment");
            }
        } catch (Throwable e) {
            Log.i("BaseActivity", "Showing Progress Error" + e.getMessage());
        }
    }

    /**
     * Dismisses normally when the dialog is visible. Otherwise it uses dismissAllowingStateLoss so
     * that a dialog still pending or hidden, or a call after onSaveInstanceState, does not throw
     * IllegalStateException. Errors, including a null field after onDestroy or a cancelled
     * schedule sync, are caught and logged.
     */
    public void hideProgressDialog() {
        {
            Log.i("BaseActivity", "Hiding Progress..");
            try {
                if (mProgressDialogFragment.getDialog() != null && mProgressDialogFragment.getDialog().isShowing()) {
                    Log.i("BaseActivity", "Hiding Progress..if");
                    mProgressDialogFragment.dismiss();
                } else {
                    Log.i("BaseActivity", "Hiding Progress..else");
                    mProgressDialogFragment.dismissAllowingStateLoss();
                }
            } catch (Throwable e) {
                Log.e("BaseActivity", "Hiding Progress..Error:" + e.getMessage());
            }
        }
    }

    /**
     * Checks permissions on every start, so coming back from the settings screens re-runs the
     * check. Below Android 6 permissions are granted at install time, so the subclass hook runs
     * directly.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mIsForeground = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAllPermissionsGranted();
        } else {
            requestPermissionsOrAskToEnableGps();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsForeground = false;
    }

    /**
     * Marks the activity as background once state is saved, because fragment transactions after
     * this point would throw.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        mIsForeground = false;
    }

    /**
     * In Bluetooth mode, and on every screen except HomeActivity, a missing Bluetooth connection
     * triggers onBluetoothDisabled once a configuration exists; the state receiver is then
     * registered. Local receivers are registered in both modes. The flag is reset first so it
     * tracks only this resume's registration.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mIsForeground = true;
        isBleRcvrAdded = false;
        if (SocketManager.sharedManager().shouldUseBle()) {
            if (ConfigurationManager.sharedInstance().configuration != null && !(this instanceof HomeActivity)) {
                if (!isBluetoothEnabled()) {
                    onBluetoothDisabled();
                }
            }
            isBleRcvrAdded = true;
            registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        registerReceivers();
    }

    /**
     * Public so a subclass can re-register after the transport changes. The socket-disconnect
     * receiver is added only when a configuration exists and socket mode is in use. Each receiver
     * registered here is removed in unregisterReceivers during onPause.
     */
    public void registerReceivers() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mConfigurationUpdatedReceiver, new IntentFilter("NOTIF_CONFIG_MANAGER_CACHE_SAVED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mStatesUpdatedReceiver, new IntentFilter("NOTIF_CONFIG_MANAGER_STATES_CHANGED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mGatewayDiscoveredReceiver, new IntentFilter("NOTIF_GATEWAY_DISCOVERED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mServerAvailableReceiver, new IntentFilter("com.velnovex.data.reachability.NOTIF_OFFLINE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mServerAvailableReceiver, new IntentFilter("com.velnovex.data.reachability.NOTIF_ONLINE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mServerAvailableReceiver, new IntentFilter("com.velnovex.data.reachability.NOTIF_SERVER_UNAVAILABLE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mServerAvailableReceiver, new IntentFilter("com.velnovex.data.reachability.NOTIF_SERVER_AVAILABLE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mGatewayMessageReceiver, new IntentFilter("NOTIF_INCOMING_MESSAGE_FROM_GATEWAY"));
        if (ConfigurationManager.sharedInstance().configuration != null && !SocketManager.sharedManager().shouldUseBle()) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mGatewayConnectionReceiver, new IntentFilter("NOTIF_GATEWAY_SOCKET_DISCONNECTED"));
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mNetworkConnectionStatusReceiver, new IntentFilter("NOTIF_NETWORK_CONNECTION_STATUS"));
    }

    /**
     * The layout must contain a Toolbar with this id; it becomes the action bar, and its
     * navigation icon acts like the back button.
     */
    protected void setToolbar(int id) {
        Toolbar toolbar = findViewById(id);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    /**
     * Mirrors onResume: the platform Bluetooth receiver is unregistered only if it was registered,
     * then every local receiver is removed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isBleRcvrAdded) {
            unregisterReceiver(mBluetoothStateReceiver);
            isBleRcvrAdded = false;
        }
        unregisterReceivers();
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNetworkConnectionStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mConfigurationUpdatedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mStatesUpdatedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGatewayDiscoveredReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServerAvailableReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGatewayMessageReceiver);
        // LocalBroadcastManager ignores receivers that were never registered, so this line is
        // harmless when socket mode was off during onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGatewayConnectionReceiver);
    }

    public boolean isInForeground() {
        return mIsForeground;
    }

    /**
     * Checked on Android 11 and below. Subclasses can replace this array, since it is protected.
     */
    protected String[] mRequiredPermissions = new String[]{
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Used on Android 12 and later, adding the Bluetooth scan, connect and advertise permissions
     * that exist only from that level; the lint annotation covers those constants on older builds.
     */
    @SuppressLint("InlinedApi")
    protected String[] mRequiredPermissions31 = new String[]{
            Manifest.permission.WAKE_LOCK, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Returns the permissions from the version-appropriate list that are not yet granted, in list
     * order; an empty array means everything is granted.
     */
    protected String[] getMissingPermissions() {
        final List<String> missingPermissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (String permission : mRequiredPermissions31) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(permission);
                }
            }
        } else {
            for (String requiredPermission : mRequiredPermissions) {
                if (ContextCompat.checkSelfPermission(this, requiredPermission) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(requiredPermission);
                }
            }
        }
        String[] permissions = new String[missingPermissions.size()];
        missingPermissions.toArray(permissions);
        return permissions;
    }

    /**
     * Tears down what the activity owns: dismisses the progress dialog, cancels the delete timer,
     * and interrupts a running schedule sync with shutdownNow. Nulling mProgressDialogFragment
     * also makes the sync thread stop at its next check and skip its completion step. The
     * receivers were already unregistered in onPause.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mProgressDialogFragment != null) {
            if (mProgressDialogFragment.isAdded()) mProgressDialogFragment.dismissAllowingStateLoss();
            mProgressDialogFragment = null;
        }
        if (mDeleteAllTimer != null) {
            mDeleteAllTimer.cancel();
            mDeleteAllTimer = null;
        }
        if (mSendScheduleExecutorService != null) {
            mSendScheduleExecutorService.shutdownNow();
            mSendScheduleExecutorService = null;
        }
        InternalActivityStack.removeActivity(this);
        mBluetoothStateReceiver = null;
        mConfigurationUpdatedReceiver = null;
        mStatesUpdatedReceiver = null;
        mOnConfigurationChangeRunnable = null;
        mOnStateChangeRunnable = null;
    }

    /**
     * Decides the next startup step. Any missing permission shows the explanation dialog. With
     * everything granted on Android 12 and later the subclass hook runs right away. Below Android
     * 12, GPS or network location must also be enabled, otherwise the enable-location dialog
     * appears.
     */
    private void requestPermissionsOrAskToEnableGps() {
        if (getMissingPermissions().length == 0) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                onAllPermissionsGranted();
            } else {
                final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    onAllPermissionsGranted();
                } else {
                    showEnableGpsDialog();
                }
            }
        } else {
            showPermissionRequiredDialog();
        }
    }

    /**
     * Looks up the dialog by tag in the framework fragment manager, so repeated onStart calls do
     * not show a second copy.
     */
    private void showPermissionRequiredDialog() {
        if (((PermissionRequiredDialog) getFragmentManager().findFragmentByTag("explain_permission_purpose")) == null) {
            new PermissionRequiredDialog().show(getFragmentManager(), "explain_permission_purpose");
        }
    }

    /**
     * Same tag-based guard against duplicates for the location dialog.
     */
    private void showEnableGpsDialog() {
        if (((AskToEnableGpsDialog) getFragmentManager().findFragmentByTag("ask_to_enable_gps")) == null) {
            new AskToEnableGpsDialog().show(getFragmentManager(), "ask_to_enable_gps");
        }
    }

    /**
     * Request code 1 is the one onRequestPermissionsResult handles.
     */
    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, getMissingPermissions(), 1);
    }

    public void setSkipNotConnectedInfoDialogShow(boolean skipNotConnectedInfoDialogShow) {
        this.skipNotConnectedInfoDialogShow = skipNotConnectedInfoDialogShow;
    }

    /**
     * For request code 1, the result arrays are ignored and the current grants are re-read. If any
     * missing permission has no rationale to show, which the platform reports after "don't ask
     * again", the app settings screen opens. Otherwise the whole check runs again, which reopens
     * the explanation dialog if something is still missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (1 == requestCode) {
            boolean userSaidNeverAskAgain = false;
            if (getMissingPermissions().length > 0) {
                for (String permission : getMissingPermissions()) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        userSaidNeverAskAgain = true;
                        break;
                    }
                }
            }

            if (userSaidNeverAskAgain) {
                goToSettings();
            } else {
                requestPermissionsOrAskToEnableGps();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Request code 2 comes back from the app settings screen and re-runs the permission check,
     * then still falls through to super. Code 123 goes only to the app's LocationManager
     * singleton.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (2 == requestCode) {
            requestPermissionsOrAskToEnableGps();
        }
        if (requestCode == 123) {
            com.velnovex.utils.LocationManager.getInstance().onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Started with request code 2 so that onActivityResult re-runs the permission check on return.
     */
    public void goToSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, 2);
    }

    /**
     * Subclasses override this to start work that needs the permissions, and location on Android
     * 11 and below. It can run on every onStart.
     */
    protected void readyToRunWithAllPermissionsAndBluetoothGpsEnabled() {
        // Override this method in your activities.
    }

    private void onAllPermissionsGranted() {
        readyToRunWithAllPermissionsAndBluetoothGpsEnabled();
    }

    /**
     * Does nothing without a configuration or when every schedule is deleted; otherwise all
     * remaining schedules are re-sent with no completion callback.
     */
    public void syncSchedules() {
        if (ConfigurationManager.sharedInstance().configuration == null) return;
        final List<ScheduleItem> nonDeletedSchedules = ConfigurationManager.sharedInstance().configuration.nonDeletedScheduleItems();
        if (nonDeletedSchedules.size() == 0) return;
        reapplySchedule(nonDeletedSchedules, null);
    }

    /**
     * Both are owned by reapplySchedule and cancelled either by onDestroy or by confirming the
     * back-press warning.
     */
    private AppCountDownTimer mDeleteAllTimer;
    private ExecutorService mSendScheduleExecutorService;

    /**
     * Re-sends each schedule on a single background thread while a progress dialog shows the
     * percentage. Each item first gets its device list, type code, calendar range and effect
     * details adjusted, then items with groups are applied through BulbManager with a pause
     * between them. Nulling mProgressDialogFragment, or any exception including the interrupt from
     * shutdownNow, stops the loop. After a normal finish the completion runnable and
     * hideProgressDialog run on the UI thread.
     */
    public void reapplySchedule(List<ScheduleItem> nonDeletedSchedules, Runnable completionRunnable) {
        mProgressDialogFragment = new ProgressDialogFragment();
        mProgressDialogFragment.show(getSupportFragmentManager(), "ProgressDialogFragment");
        mProgressDialogFragment.setMessage("Syncing...0%");

        // Back on the progress dialog asks for confirmation. Confirming dismisses the dialog and
        // nulls its field, which the worker loop checks, cancels the timer, and interrupts the
        // worker's sleep. Any other button only closes the alert.
        mProgressDialogFragment.setProgressBackPressListener(() -> UiUtils.showAlert(this, getString(R.string.warning), getString(R.string.msg_back_press_sync_schedule), (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (mProgressDialogFragment != null) {
                    mProgressDialogFragment.dismiss();
                    mProgressDialogFragment = null;
                }
                if (mDeleteAllTimer != null) {
                    mDeleteAllTimer.cancel();
                    mDeleteAllTimer = null;
                }
                if (mSendScheduleExecutorService != null) {
                    mSendScheduleExecutorService.shutdownNow();
                    mSendScheduleExecutorService = null;
                }
            }
            dialog.dismiss();
        }));

        // A new executor is created for each call and shut down right after the task is submitted.
        // shutdown lets the running task finish but accepts no further work.
        mSendScheduleExecutorService = Executors.newSingleThreadExecutor();
        mSendScheduleExecutorService.execute(() -> {

            int i = 0;
            while (i < nonDeletedSchedules.size()) {
                try {
                    if (mProgressDialogFragment != null) {
                        ScheduleItem scheduleItem = nonDeletedSchedules.get(i);
                        // Marked as a gateway schedule whenever the app is in socket mode.
                        scheduleItem.setIsGatewaySchedule(!SocketManager.sharedManager().shouldUseBle());
                        updateDevices(scheduleItem);
                        // The first matching check picks the code passed to isYearRangeSupported,
                        // and 3 is the default; for example, an astro schedule gets 1 before any
                        // of the later checks are tried.
                        int type = 3;
                        if (scheduleItem.isAstroSchedule()) {
                            type = 1;
                        } else if (scheduleItem.isStreetLightSchedule()) {
                            type = 5;
                        } else if (scheduleItem.isSmartPlugSchedule()) {
                            type = 2;
                        } else if (scheduleItem.isAcPwmSchedule()) {
                            type = 6;
                        } else if (scheduleItem.type == 5) {
                            type = 4;
                        }
                        int calendarRange = scheduleItem.getCalenderRange();
                        // When the devices do not support the range for this type, it is cleared
                        // to 0. Otherwise a daily schedule with range 0 is set to 255; any other
                        // value is kept as is.
                        if (!VelnovexUtils.isYearRangeSupported(type, scheduleItem.bulbs())) {
                            calendarRange = 0;
                        } else if (scheduleItem.isDailySchedule() && calendarRange == 0) {
                            calendarRange = 255;
                        }
                        scheduleItem.setCalenderRange(calendarRange);
                        // For type 2 schedules, effect details are dropped when the effect cannot
                        // be parsed, is a new MR16 effect, or is not supported by the schedule's
                        // devices, as long as a speed is set. An empty device list counts as
                        // supported. A supported strip effect with custom colors instead loses
                        // every color index that has no matching entry in SwatchManager's new
                        // custom color list.
                        if (scheduleItem.type == 2) {
                            Effect effect = scheduleItem.parseEffect();
                            boolean isEffectSupported = effect != null && !(effect.isEffectNewMr16()) && (scheduleItem.bulbs().size() == 0 || VelnovexUtils.isEffectDetailsSupported(scheduleItem.bulbs(), effect, scheduleItem.isNetworkSchedule()));
                            if (!isEffectSupported && scheduleItem.effectSpeedMs > 0) {
                                scheduleItem.removeEffectDetails();
                            } else if (scheduleItem.isStripEffectSchedule() && scheduleItem.isCustomColorSupported()) {
                                if (scheduleItem.effectColorIndexList != null) {
                                    for (ListIterator<Integer> iterator = scheduleItem.effectColorIndexList.listIterator(); iterator.hasNext(); ) {
                                        Integer colorIndex = iterator.next();
                                        if (null == SwatchManager.sharedManager().getStripRgbColorFromNewCustomColorList(colorIndex)) {
                                            iterator.remove();
                                        }
                                    }
                                }
                            }
                        }
                        // Schedules with no groups are only adjusted and counted, not sent.
                        // Progress uses integer division: item 2 of 3 gives (2*100)/3 = 66, and
                        // the last item gives exactly 100.
                        if (scheduleItem.groups().size() == 0) {
                            int percent = ((i + 1) * 100) / nonDeletedSchedules.size();
                            mProgressDialogFragment.setMessage("Syncing..." + percent + "%");
                        } else {
                            scheduleItem.setReapply(true);
                            scheduleItem.setDeleteFlag("0");
                            BulbManager.sharedInstance().applySchedule(scheduleItem);
                            // The wait after sending is 6250 ms per counted group. Socket mode, or
                            // Bluetooth without a configured gateway, counts 1 (6.25 s). Bluetooth
                            // with a configured gateway counts every group, so 3 groups wait 18750
                            // ms. A network schedule there counts 1, and a network smart-plug
                            // schedule counts only its smart-plug groups, which may be 0 and skip
                            // the wait.
                            int groupsCount = 1;
                            if (SocketManager.sharedManager().isGatewayConfigured() && SocketManager.sharedManager().shouldUseBle()) {
                                groupsCount = scheduleItem.groups().size();
                                if (scheduleItem.isNetworkSchedule()) {
                                    groupsCount = 1;
                                    if (scheduleItem.isSmartPlugSchedule()) {
                                        groupsCount = 0;
                                        for (Group group : scheduleItem.groups()) {
                                            if (group.isSmartPlug()) {
                                                groupsCount++;
                                            }
                                        }
                                    }
                                }
                            }
                            Thread.sleep(groupsCount * 6250);
                            int percent = ((i + 1) * 100) / nonDeletedSchedules.size();
                            mProgressDialogFragment.setMessage("Syncing..." + percent + "%");
                        }
                        i++;
                    } else {
                        break;
                    }
                } catch (Exception ignore) {
                    break;
                }
            }
            // Skipped when the dialog was cancelled or destroyed. The short sleep keeps
            // "completed." visible, and the finally block makes sure the UI-thread completion
            // still runs if that sleep is interrupted.
            if (mProgressDialogFragment != null) {
                mProgressDialogFragment.setMessage("completed.");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                } finally {
                    runOnUiThread(() -> {
                        if (completionRunnable != null) {
                            completionRunnable.run();
                        }
                        hideProgressDialog();
                    });
                }
            }
        });
        if (!mSendScheduleExecutorService.isShutdown()) {
            mSendScheduleExecutorService.shutdown();
        }
    }

    /**
     * Fills the schedule's device list before it is sent, matching devices by ID. A network
     * schedule gains every non-deleted device except the gateway that it does not already hold.
     * Other schedules gain each device of each of their groups not yet in the list; for example,
     * current IDs {1} and a group with {1, 2} add device 2. Without a configuration nothing
     * changes.
     */
    private void updateDevices(ScheduleItem scheduleItem) {
        if(ConfigurationManager.sharedInstance().configuration == null){
            return;
        }
        List<Device> deviceObjects = scheduleItem.bulbs();
        if (scheduleItem.isNetworkSchedule()) {
            List<Device> devices = ConfigurationManager.sharedInstance().configuration.allNonDeletedDevicesExceptGateway();
            for (Device device : devices) {
                if (deviceObjects.size() == 0) {
                    scheduleItem.addBulb(device);
                } else {
                    boolean present = false;
                    for (Device listDevice : deviceObjects) {
                        if (listDevice.getDeviceID() == device.getDeviceID()) {
                            present = true;
                            break;
                        }
                    }

                    if (!present) {
                        scheduleItem.addBulb(device);
                    }
                }
            }
        } else {
            List<Group> groups = scheduleItem.groups();
            for (Group group : groups) {
                List<Device> devices = group.devices;
                for (Device device : devices) {
                    boolean present = false;
                    for (Device listDevice : scheduleItem.bulbs()) {
                        if (listDevice.getDeviceID() == device.getDeviceID()) {
                            present = true;
                            break;
                        }
                    }

                    if (!present) {
                        scheduleItem.addBulb(device);
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the schedule can go ahead. It shows an alert and returns false when
     * SQS is available but reachability is not ready, or when Bluetooth mode is on and Bluetooth
     * is off. The argument is passed as the alert's second text.
     */
    public boolean checkBluetoothAndInternetConditions(String networkNamePassWord) {
        if (SocketManager.sharedManager().isSQSAvailable() && !ReachabilityManager.sharedInstance().isReady()) {
            YesNoDialog noInternetAlert = YesNoDialog.newInstance(getString(R.string.msg_no_internet_sqs), networkNamePassWord, getString(R.string.alert_button_ok), null);
            noInternetAlert.show(getSupportFragmentManager(), null);
            return false;
        } else if (SocketManager.sharedManager().shouldUseBle() && !isBluetoothEnabled()) {
            YesNoDialog noBluetoothAlert = YesNoDialog.newInstance(getString(R.string.msg_bluetooth_not_available), networkNamePassWord, getString(R.string.alert_button_ok), null);
            noBluetoothAlert.show(getSupportFragmentManager(), null);
            return false;
        }
        return true;
    }

    private Handler mShowConfigHandler;
    private UpdateGatewayFragment updateGatewayFragment;

    // Shows the gateway config fetch dialog and closes it after a timeout.
    public void showConfigFetch() {
        updateGatewayFragment = new UpdateGatewayFragment();
        updateGatewayFragment.show(getSupportFragmentManager(), null);
        mShowConfigHandler = new Handler();
        mShowConfigHandler.postDelayed(this::dismissSyncConfigDialog, 10000);
    }

    /**
     * Requires a non-null configuration. In socket mode only, when the gateway has not yet been
     * sent its configuration, after 300 ms it sends the credentials, marks the flag so later calls
     * skip this, and shows the fetch dialog.
     */
    public void checkFetchConfig() {
        if (!ConfigurationManager.sharedInstance().configuration.getGatewayConfigSend()) {
            if (!SocketManager.sharedManager().shouldUseBle()) {
                new Handler().postDelayed(() -> {
                    Log.i("BaseActivity", "config flag is false,so fetching config....");
                    BulbManager.sharedInstance().sendCredentialToGateway();
                    ConfigurationManager.sharedInstance().configuration.setGatewayConfigSend(true);
                    showConfigFetch();
                }, 300);
            }
        }
    }

    /**
     * Reached from the 10 s timeout or from gateway command "5", whichever comes first. Pending
     * handler callbacks are removed so the other path does nothing visible; dismissing with state
     * loss allowed and swallowing errors lets this run after state is saved or after the fragment
     * is already gone.
     */
    public void dismissSyncConfigDialog() {
        try {
            if (updateGatewayFragment != null) {
                if (mShowConfigHandler != null) mShowConfigHandler.removeCallbacksAndMessages(null);
                updateGatewayFragment.dismissAllowingStateLoss();
            }
        } catch (Throwable throwable) {

        }
    }

}
