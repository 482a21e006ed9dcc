/*
 * Sends the current date and time to all devices, then makes the network blink. onItemClick checks
 * that devices exist and that Bluetooth and network conditions pass. syncTime then chooses the
 * transport: a connected socket first, then the SQS route when the gateway reports online, then
 * direct BLE when a device is connected. sendCommand repeats the chosen send on a timed schedule
 * while showing progress, and ends with the blink and an explanatory dialog.
 */
package com.velnovex.models.more;

import android.content.Context;
import android.os.Handler;

import com.velnovex.activities.BaseActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.MessageManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.dialogs.ProgressDialogFragment;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexSDK;

public class SyncCurrentTime extends BaseMoreItem implements YesNoDialog.OnButtonClickistener {

    /**
     * Set on each click; the delayed tasks in sendCommand read it later for dialogs and the
     * fragment manager.
     */
    private BaseActivity activity;
    /**
     * Request id checked by onNoClick; a matching id of 1212 reruns syncTime.
     */
    private int REQ_SYNC_TIME = 1212;

    public SyncCurrentTime(int mId, int textResId, int viewType) {
        super(mId, textResId, viewType);
    }

    @Override
    public void onItemClick(Context context) {
        activity = (BaseActivity) context;

        // Checks for a null configuration before counting devices, so an unloaded configuration is
        // treated like an empty one.
        if (ConfigurationManager.sharedInstance().configuration == null
                || ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices().size() == 0) {
            YesNoDialog adb = YesNoDialog.newInstance(activity.getString(R.string.alert_msg_no_device),
                    activity.getString(R.string.sync_current_time),
                    activity.getString(R.string.alert_button_ok),
                    null);
            adb.show(activity.getSupportFragmentManager(), "YesNoDialog");
            return;
        }

        if (!activity.checkBluetoothAndInternetConditions(activity.getString(R.string.warning)))
            // check bluetooth and network conditions
            return;

        syncTime();
    }

    private void syncTime() {
        final Runnable identifyCommand = new Runnable() {
            @Override
            public void run() {
                blinkDevice();
            }
        };

        // Read once and captured by the send lambdas, so all three sends use the same DST setting.
        boolean isDstOn = BulbManager.sharedInstance().isBspSupportDst();

        if (SocketManager.sharedManager().isSocketConnected()) {
            // 0xFFFF is the group argument passed to the broadcast builder. Because the packet is
            // built inside the lambda, each of the three sends rebuilds it instead of reusing the
            // first one.
            sendCommand(() -> SocketManager.sharedManager().sendMessage(VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.setDateTimeSameAsiOS(isDstOn), 0xFFFF)), identifyCommand);
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            Boolean gatewayStatus = SocketManager.sharedManager().getGatewayStatus();
            // getGatewayStatus returns a Boolean that may be null. Testing for null first avoids
            // the NullPointerException that unboxing null would throw, and null is treated as
            // offline.
            if (gatewayStatus!=null && gatewayStatus == true) {
                sendCommand(() -> MessageManager.sharedInstance().createRawMessagePayloadWithId(ConfigurationManager.sharedInstance().configuration.getUID(), VelnovexSDK.sharedManager().getGroupBroadcastDataForSocket(VelnovexPacking.setDateTimeSameAsiOS(isDstOn), 0xFFFF), null), identifyCommand);
            } else {
                YesNoDialog.newInstance("Looks like your Gateway is offline, please try again later.",
                        activity.getString(R.string.sync_current_time),
                        null,
                        activity.getString(R.string.alert_button_ok)).show(activity.getSupportFragmentManager(), "YesNoDialog");
            }
        } else {
            if (BulbManager.sharedInstance().isAtleastOneDeviceConnected()) {
                sendCommand(() -> BulbManager.sharedInstance().sendDateTimeAsIosViaBle(), identifyCommand);
            } else {
                YesNoDialog.newInstance("At least one device needs to be connected, please try again later.",
                        activity.getString(R.string.sync_current_time),
                        null,
                        activity.getString(R.string.alert_button_ok)).show(activity.getSupportFragmentManager(), "YesNoDialog");
            }
        }

    }

    /**
     * The no-argument Handler posts to the calling thread's Looper. sendCommand runs at 0, 1000
     * and 2000 ms, with the progress text moving 25%, 50%, 75%, then 100% at 3000 ms. At 3500 ms
     * onFinish runs and the progress dialog is dismissed, and at 4000 ms the result dialog
     * appears.
     */
    private void sendCommand(Runnable sendCommand, Runnable onFinish) {
        final ProgressDialogFragment syncProgressPopup = new ProgressDialogFragment();
        syncProgressPopup.show(activity.getSupportFragmentManager(), null);
        syncProgressPopup.setMessage("Syncing...");
        sendCommand.run();
        syncProgressPopup.setMessage("Syncing...25%");
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            sendCommand.run();
            syncProgressPopup.setMessage("Syncing...50%");
        }, 1000);
        handler.postDelayed(() -> {
            sendCommand.run();
            syncProgressPopup.setMessage("Syncing...75%");
        }, 2000);
        handler.postDelayed(() -> {
            syncProgressPopup.setMessage("Syncing...100%");
        }, 3000);
        handler.postDelayed(() -> {
            onFinish.run();
            syncProgressPopup.dismiss();
        }, 3500);
        handler.postDelayed(() -> {
            YesNoDialog.newInstance("Your device(s) will blink if their time is in sync.",
                    activity.getString(R.string.sync_current_time),
                    activity.getString(R.string.alert_button_ok),
                    null).show(activity.getSupportFragmentManager(), null);
        }, 4000);
    }

    private void blinkDevice() {
        BulbManager.sharedInstance().blinkNetwork();
    }

    @Override
    public void onYesClick(int mRequestId) {

    }

    @Override
    public void onNoClick(int mRequestId) {
        if (mRequestId == REQ_SYNC_TIME) {
            syncTime();
        }
    }
}
