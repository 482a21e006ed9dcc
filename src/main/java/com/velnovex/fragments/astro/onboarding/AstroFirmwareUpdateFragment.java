/*
 * Runs an over-the-air firmware update on the device found earlier in onboarding and shows its
 * progress. Once the view exists, the fragment switches the SDK into update mode and builds one
 * progress callback that every attempt shares. It then makes sure the device is connected before
 * handing it to the firmware manager. Callback results are posted to a view before they touch the
 * screen. Success, or leaving the screen, exits update mode and restarts the bulb manager with the
 * configured network key; a failure shows a retry button that runs the connection check again.
 */
package com.velnovex.fragments.astro.onboarding;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ILFirmwareManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.serviceagents.ServiceAgentProgressCallback;
import com.velnovex.fragments.sensor.StreetLightSensorFragment;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.callbacks.IsSuccessCallBack;

public class AstroFirmwareUpdateFragment extends BaseAstroOnBoardingFragment {

    public static final String TAG = AstroFirmwareUpdateFragment.class.getSimpleName();

    private ProgressBar progressUpdate;
    private TextView tvStatus, tvTitle, tvMsg;
    /**
     * Created once in initUpdate and reused by every retry, so a retry works only after initUpdate
     * has run.
     */
    private ServiceAgentProgressCallback mCallback;
    private Device mDevice;
    private Button btnRetry;
    /**
     * Counts successful reconnects that still left the device unconnected. It is reset to zero
     * when an update starts or when the limit is reached.
     */
    private int retryCount;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device is read once here through the listener, so the listener must already be
        // usable at creation, and every retry targets this same device.
        mDevice =  mListener.getFoundDevice();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,@Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_astro_firmware_update, container, false);
        setUpBackAndNext(view);
        tvTitle=view.findViewById(R.id.tv_firmware_title);
        tvStatus=view.findViewById(R.id.tv_status);
        tvMsg=view.findViewById(R.id.tv_msg);
        progressUpdate=view.findViewById(R.id.progress_update);
        btnRetry=view.findViewById(R.id.btn_retry);

        btnRetry.setOnClickListener(v -> {
            checkConnectionAndUpdateFirmware();
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starting here rather than in onCreateView means every view field is already bound before
        // any callback or failure path writes to it.
        initUpdate();

    }

    private void startUpdateFirmware() {
        initFirmwareStartView();
        ILFirmwareManager.sharedInstance().updateFirmwareForDevice(mDevice, mCallback);
    }

    /**
     * Called on first start and from the retry button. If the device is connected, the update
     * starts at once. Otherwise each successful connect posts another check. After four reconnects
     * that still leave it unconnected (retryCount 0 to 3), the fifth success hits the limit,
     * resets the count and shows the failure screen. A failed connect shows failure straight away.
     */
    void checkConnectionAndUpdateFirmware() {
        if (BulbManager.sharedInstance().isDeviceConnected(mDevice)) {
            Log.i(TAG, "in broken firmware retry");
            startUpdateFirmware();
            retryCount = 0;
        } else {
            // not connected: reconnect, then retry the update (at most a few times)
            Log.i(TAG, "in connect bulb retry");
            tvTitle.setText(R.string.connecting);
            // GONE hides the retry button so it cannot be pressed while a connection attempt is
            // running.
            btnRetry.setVisibility(View.GONE);
            VelnovexSDK.sharedManager().connectVelnovex(mDevice.getMacAddress(), new IsSuccessCallBack() {
                @Override
                public void run(final boolean isSuccess) {
                    if (isSuccess) {
                        if (retryCount++ < 4) {
                            // Posting through a view moves the recheck and any view changes onto
                            // the UI thread, whatever thread the SDK calls back on.
                            tvMsg.post(() -> checkConnectionAndUpdateFirmware());
                        } else {
                            retryCount = 0;
                            tvMsg.post(() -> onFirmwareUpdateFailure());
                        }
                    } else {
                        tvMsg.post(new Runnable() {
                            @Override
                            public void run() {
                                onFirmwareUpdateFailure();
                            }
                        });

                    }
                }
            });
        }
    }

    private void initUpdate() {
        // Update mode is entered before any connection attempt; both the success path and
        // onDestroyView leave it again.
        VelnovexSDK.sharedManager().enterFTOAMode(mDevice.getMacAddress());
        mCallback = new ServiceAgentProgressCallback() {
            @Override
            public void onProgress(final int progress, final String message) {
                Log.d(TAG, "onProgress - progress: " + progress + ", message: " + message);
                tvTitle.post(new Runnable() {
                    @Override
                    public void run() {
                        // Negative values and values not above the current bar are ignored, so the
                        // bar only moves forward; for example, 40 arriving after 55 leaves it at
                        // 55.
                        if (progress >= 0 && progress > progressUpdate.getProgress()) {
                            setUpdatedProgress(progress);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(Object response) {
                Log.d(TAG, "onSuccess - response: " + response);
                // The completion work waits 500 ms, then leaves update mode and restarts the bulb
                // manager with the network key from the configuration before showing success.
                tvTitle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        VelnovexSDK.sharedManager().exitFOTAMode();
                        BulbManager.sharedInstance().startBulbManagerWithNetworkKey(
                                ConfigurationManager.sharedInstance().configuration.newNetworkKey());
                        onFirmwareUpdateComplete();
                    }
                }, 500);

            }

            @Override
            public void onFailure(Exception error) {
                co.velnovex.logger.Log.e(TAG, "onFailure: error: " + error, error);
                tvTitle.post(() -> onFirmwareUpdateFailure());
            }
        };

        checkConnectionAndUpdateFirmware();
    }

    private void initFirmwareStartView() {
        // Resets the title to 0 percent and the bar to zero. INVISIBLE hides the retry button but
        // keeps its layout space.
        tvTitle.setText(getString(R.string.updating_percentage, 0));
        progressUpdate.setProgress(0);
        btnRetry.setVisibility(View.INVISIBLE);
        tvMsg.setText(getString(R.string.stay_close_to_velnovex));
    }

    private void setUpdatedProgress(final int percentage) {
        tvTitle.setText(getString(R.string.updating_percentage, percentage));
        progressUpdate.setProgress(percentage);
    }

    private void onFirmwareUpdateComplete() {
        progressUpdate.setProgress(100);
        tvTitle.setText(R.string.upload_completed);
        tvStatus.setVisibility(View.VISIBLE);
        tvStatus.setText(R.string.status_succ);
        tvMsg.setText(getString(R.string.msg_astro_next_step));
        // Only success enables the next button; after a failure the user stays here with the retry
        // button.
        showNextButton(true);
    }

    private void onFirmwareUpdateFailure() {
        progressUpdate.setProgress(0);
        tvStatus.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.uh_oh);
        tvStatus.setVisibility(View.INVISIBLE);
        btnRetry.setVisibility(View.VISIBLE);
        // The failure message includes the device's name.
        tvMsg.setText(getString(R.string.fw_failed_msg, mDevice.getName()));
    }

    @Override
    public void nextEvent() {

        // Street lights go to the sensor setup screen for this device ID; every other device goes
        // on to location and sunrise/sunset setup.
        if (mListener.getFoundDevice().isMeshtekStreetLight()) {
            mListener.onNext(StreetLightSensorFragment.getInstance(false,true, mListener.getFoundDevice().getDeviceID()), StreetLightSensorFragment.TAG, null, false);
        } else {
            mListener.onNext(new AstroLocationAndAstroEventFragment(), AstroLocationAndAstroEventFragment.TAG, null, false);
        }
    }

    @Override
    public void onDestroyView() {
        // Runs on every view teardown, even after a success that already did the same, so update
        // mode is left however the screen closes.
        super.onDestroyView();
        VelnovexSDK.sharedManager().exitFOTAMode();
        BulbManager.sharedInstance().startBulbManagerWithNetworkKey(
                ConfigurationManager.sharedInstance().configuration.newNetworkKey());
    }
}
