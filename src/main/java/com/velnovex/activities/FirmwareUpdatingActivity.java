/*
 * Shows the progress of a firmware update for one device and reports the outcome to the activity
 * that started it. onCreate resolves the device from the intent, taking the firmware manager's
 * recovery device when the firmware is broken and otherwise looking the device up by MAC.
 * initUpdate then builds one progress callback that drives the views, and starts the update. On
 * failure a retry button appears, which may reconnect the device before restarting. Closing
 * restarts the bulb manager and returns the MAC only if the update finished.
 */
package com.velnovex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ILFirmwareManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.serviceagents.ServiceAgentProgressCallback;
import com.velnovex.sdk.VelnovexSDK;

import java.util.Arrays;

public class FirmwareUpdatingActivity extends BaseActivity {

    public static final String LOG_TAG = FirmwareUpdatingActivity.class.getSimpleName();

    @BindView(R.id.btn_close)
    Button btnClose;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_status)
    TextView tvStatus;
    @BindView(R.id.tv_msg)
    TextView tvMsg;
    @BindView(R.id.progress_update)
    ProgressBar progressUpdate;
    @BindView(R.id.btn_retry)
    Button btnRetry;

    /**
     * MAC taken from the launching intent; it is handed back in the result only after a successful
     * update.
     */
    byte[] macAddress;
    private Handler handler;

    /**
     * Built once in initUpdate and passed again on each retry through startUpdateFirmware, so
     * every attempt drives the same views.
     */
    private ServiceAgentProgressCallback mCallback;
    private Device mDevice;
    private boolean isFirmwareUpdated;
    /**
     * Counts reconnect rounds in onRetry; it goes back to zero after the fifth round or when an
     * update is started.
     */
    private int retryCount = 0;
    private boolean isBrokenFirmware = false;

    /**
     * Callers must pass the MAC of a configured device unless isBrokenFirmware is true, since
     * onCreate looks the device up by it.
     */
    public static void startFirmwareUpdating(Activity activity, byte[] macAddress, boolean isBrokenFirmware) {
        Intent i = new Intent(activity, FirmwareUpdatingActivity.class);
        i.putExtra("device_id", macAddress);
        i.putExtra("is_firmware_broken", isBrokenFirmware);
        // Callers identify this screen's result by request code 10021.
        activity.startActivityForResult(i, 10021);
    }

    // region ButterKnife
    @OnClick(R.id.btn_retry)
    void onRetry() {
        //Device is not connected, reconnect on retry
        if (!BulbManager.sharedInstance().isDeviceConnected(mDevice)
                && !isBrokenFirmware) {
            Log.i(LOG_TAG, "in connect bulb retry");
            // The timeout is posted before connecting so that a connect callback that never
            // arrives still ends in a result after 20 seconds; a callback that does arrive cancels
            // it.
            showProgressDialog();
            // After a timeout, check whether the reconnect succeeded
            Runnable timeoutCheck = () -> {
                hideProgressDialog();
                if (BulbManager.sharedInstance().isDeviceConnected(mDevice.getMacAddress())) {
                    // With retryCount at 0 to 3 onRetry runs again, and once the device reports
                    // connected it falls through to startUpdateFirmware; the fifth round resets
                    // the count and shows failure.
                    if (retryCount++ < 4) {
                        tvMsg.post(this::onRetry);
                    } else {
                        retryCount = 0;
                        tvMsg.post(this::onFirmwareUpdateFailure);
                    }
                } else {
                    tvMsg.post(() -> {
                        onFirmwareUpdateFailure();
                    });
                }
            };
            handler.postDelayed(timeoutCheck, 20000L);
            VelnovexSDK.sharedManager().connectVelnovex(mDevice.getMacAddress(), success -> {
                // handler is null after onDestroy, so the removal is skipped once the screen is
                // gone.
                if (handler != null) {
                    handler.removeCallbacks(timeoutCheck);
                }
                hideProgressDialog();
                if (success) {
                    if (retryCount++ < 4) {
                        tvMsg.post(this::onRetry);
                    } else {
                        retryCount = 0;
                        tvMsg.post(this::onFirmwareUpdateFailure);
                    }
                } else {
                    tvMsg.post(() -> {
                        onFirmwareUpdateFailure();
                    });
                }
            });
            // Returns so that no update starts while the device is still disconnected.
            return;
        }
        // Reached when the device is already connected or the firmware is broken; the count is
        // reset because the reconnect cycle has ended.
        Log.i(LOG_TAG, "in broken firmware retry");
        startUpdateFirmware();
        retryCount = 0;
    }

    @OnClick(R.id.btn_close)
    void onClose() {
        onBackPressed();
    }
    // endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_updating);
        ButterKnife.bind(this);

        handler = new Handler();
        macAddress = this.getIntent().getByteArrayExtra("device_id");
        // If the extra is absent, the firmware is treated as broken exactly when no MAC was
        // passed.
        isBrokenFirmware = this.getIntent().getBooleanExtra("is_firmware_broken", macAddress == null);
        Log.i(LOG_TAG, "DEVICEUiD" + VelnovexSDK.bytesToString(macAddress) + " isBroken" + isBrokenFirmware);
        if (isBrokenFirmware) {
            mDevice = ILFirmwareManager.sharedInstance().getiDFUDevice();
        } else {
            mDevice = ConfigurationManager.sharedInstance().deviceByMacAddress(macAddress);
        }
        // With no device, the screen closes before any callback is built or any update starts.
        if (mDevice == null) {
            Toast.makeText(this, "Unable to update firmware at the moment", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Log.i(LOG_TAG, "DEVICE To Update" + mDevice);
        initUpdate();
    }

    private void startUpdateFirmware() {
        initFirmwareStartView();
        ILFirmwareManager.sharedInstance().updateFirmwareForDevice(mDevice, mCallback);
    }

    private void initUpdate() {


        mCallback = new ServiceAgentProgressCallback() {
            @Override
            public void onProgress(final int progress, String message) {
                android.util.Log.d(LOG_TAG, "onProgress - progress: " + progress + ", message: " + message);
                tvTitle.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only rising, non-negative values are shown: after 40, a report of 35 or
                        // -1 is ignored and 41 is applied.
                        if (progress >= 0 && progress > progressUpdate.getProgress()) {
                            setUpdatedProgress(progress);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(Object response) {
                android.util.Log.d(LOG_TAG, "onSuccess - response: " + response);
                // Completion is shown half a second after success is reported.
                tvTitle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onFirmwareUpdateComplete();
                    }
                }, 500L);
            }

            @Override
            public void onFailure(Exception error) {
                co.velnovex.logger.Log.e(LOG_TAG, "onFailure: error: " + error, error);
                // The failure view is updated by a runnable posted to the title view rather than
                // directly inside the callback.
                tvTitle.post(() -> onFirmwareUpdateFailure());
            }
        };

        startUpdateFirmware();
    }

    private void initFirmwareStartView() {
        tvTitle.setText(getString(R.string.updating_percentage, 0));
        progressUpdate.setProgress(0);
        btnRetry.setVisibility(View.INVISIBLE);
        tvMsg.setText(getString(R.string.stay_close_to_velnovex));
    }

    private void setUpdatedProgress(int progress) {
        tvTitle.setText(getString(R.string.updating_percentage, progress));
        progressUpdate.setProgress(progress);
    }

    private void onFirmwareUpdateComplete() {
        isFirmwareUpdated = true;
        btnRetry.setVisibility(View.INVISIBLE);
        // Set to 100 whatever the last reported progress was.
        progressUpdate.setProgress(100);
        tvTitle.setText(R.string.upload_completed);
        tvStatus.setVisibility(View.VISIBLE);
        tvStatus.setText(R.string.status_succ);
        tvMsg.setText(getString(R.string.msg_success_firmware_update));
    }

    private void onFirmwareUpdateFailure() {
        progressUpdate.setProgress(0);
        tvStatus.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.uh_oh);
        tvStatus.setVisibility(View.INVISIBLE);
        btnRetry.setVisibility(View.VISIBLE);
        // Used when no configured device matches or the device has no name.
        String deviceName = "Device";
        if (isBrokenFirmware) {
            // In broken mode the display name comes from the configured device with the same MAC;
            // a gateway that belongs to a group shows the group's name instead.
            Iterable<Device> devices = ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices();
            for (Device device : devices) {
                if (mDevice != null && Arrays.equals(device.getMacAddress(), mDevice.getMacAddress())) {
                    Group group = ConfigurationManager.sharedInstance().configuration.groupByDeviceID(device.getDeviceID());
                    deviceName = device.isGateway() && group != null ? group.getName() : device.getName();
                    break;
                }
            }
        } else {
            // Normal mode names mDevice directly, preferring its group's name for a gateway and
            // keeping the fallback if the name is null.
            Group group = ConfigurationManager.sharedInstance().configuration.groupByDeviceID(mDevice.getDeviceID());
            if (mDevice.isGateway() && group != null) {
                deviceName = group.getName();
            } else if (mDevice.getName() != null) {
                deviceName = mDevice.getName();
            }
        }
        tvMsg.setText(getString(R.string.fw_failed_msg, deviceName));
    }

    @Override
    public void onBackPressed() {
        // Restarts the bulb manager with the configuration's network key on every exit, whether or
        // not the update succeeded.
        BulbManager.sharedInstance().startBulbManagerWithNetworkKey(ConfigurationManager.sharedInstance().configuration.networkKey);
        // RESULT_OK carries the MAC under "device_id"; any other exit returns RESULT_CANCELED.
        if (isFirmwareUpdated) {
            Intent intent = new Intent();
            Log.i(LOG_TAG, "Putting Data" + VelnovexSDK.bytesToString(macAddress));
            intent.putExtra("device_id", macAddress);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        super.onBackPressed();
    }

    /**
     * The base-class hooks for state, configuration and Bluetooth changes are left empty on this
     * screen.
     */
    @Override
    void onStatesUpdated() {

    }

    @Override
    void onConfigurationUpdated() {

    }

    @Override
    void onBluetoothEnabled() {

    }

    @Override
    void onBluetoothDisabled() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the pending reconnect timeout and any posted runnables so none of them runs after
        // the activity is destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
