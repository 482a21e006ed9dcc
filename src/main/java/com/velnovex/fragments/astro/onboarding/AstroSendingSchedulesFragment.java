/*
 * Connects to the found device if it is not already connected, then sends it location-based data.
 * That data is the latitude and longitude from the arguments, whether the timezone found from them
 * observes daylight saving time, its standard offset in minutes, and the current year. One Handler
 * holds every timeout: 15 seconds for connecting and 30 seconds for sending. Both timeouts, and a
 * failed send, open the try-again screen with the same arguments. A successful send updates the
 * device and moves to the summary after half a second, carrying a sent flag. Socket skipping is
 * switched on at creation.
 */
package com.velnovex.fragments.astro.onboarding;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.TimezoneMapper;

import java.util.Calendar;
import java.util.TimeZone;

public class AstroSendingSchedulesFragment extends BaseAstroOnBoardingFragment {

    public static final String TAG = AstroSendingSchedulesFragment.class.getSimpleName();
    private Handler mHandler;
    private double lat;
    private double lng;
    private TextView tvSearch;
    private TextView tvTitle;
    private View tvMessage;
    /**
     * The current connect callback. Each callback compares itself with this field and ignores its
     * results once the field has been cleared by the timeout or by onDestroy.
     */
    private ServiceAgentCallback mCallback;
    /**
     * Becomes true only when the send succeeds; it is passed to the summary as "data_is_sent".
     */
    boolean sent = false;
    private boolean isRetry = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any connect attempt; AstroSummaryFragment switches it off again outside
        // first-time setup.
        SocketManager.sharedManager().setSkippingSocketOn(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_astro_pairing, container, false);
        setUpBackAndNext(view);
        // Requires arguments, because getArguments() is read without a null check. Missing keys
        // read as 0.0.
        readArgs();
        mHandler = new Handler();
        tvTitle = (TextView) view.findViewById(R.id.tv_search_title);
        tvSearch = (TextView) view.findViewById(R.id.tv_progress);
        tvMessage = view.findViewById(R.id.tv_message);

        FontUtil.overrideFonts(inflater.getContext(), view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts here so that the views assigned in onCreateView exist before the UI is updated.
        checkConnectionAndSendDetails();
    }

    private void checkConnectionAndSendDetails() {
        if (!BulbManager.sharedInstance().isDeviceConnected(
                mListener.getFoundDevice())) {
            initConnectUi();
            connectDevice();
        } else {
            initSendingUI();
            startSendingTime();
        }
    }

    private void connectDevice() {
        // The callback is created once and reused on every retry, which keeps the identity check
        // inside it valid.
        if (mCallback == null)
            mCallback = new ServiceAgentCallback() {
                @Override
                public void onSuccess(Object result) {
                    super.onSuccess(result);
                    if (mCallback != this)
                        return;
                    // This clears the 15-second connect timeout, along with anything else queued
                    // on the handler.
                    if (mHandler != null)
                        mHandler.removeCallbacksAndMessages(null);
                    initSendingUI();
                    startSendingTime();
                }

                @Override
                public void onFailure(Exception e) {
                    super.onFailure(e);
                    if (mCallback != this)
                        return;
                    // Retry unless a connect request for this device is already pending
                    String message = e.getMessage();
                    // Any failure except a pending-connect error starts a new attempt, and so does
                    // a failure with a null message. Attempts go on until success, the 15-second
                    // timeout, or onDestroy clears mCallback.
                    if (message == null || !message.contains("Already has pending connect request velnovex"))
                    connectDevice();
                }
            };
        BulbManager.sharedInstance().connectBulb(mListener.getFoundDevice(),
                mCallback);
    }

    private void readArgs() {
        lat = getArguments().getDouble("current_lat");
        lng = getArguments().getDouble("current_lng");
    }

    private void initConnectUi() {
        tvTitle.setText(R.string.connecting);
        setSearchingUI();
        // Clearing mCallback first makes any late connect result ignored before the error screen
        // opens.
        mHandler.postDelayed(() -> {
            mCallback = null;
            showErrorScreen();
        }, 15000);
    }

    @Override
    public void nextEvent() {
        if (isRetry) {
            isRetry = false;
            setButtonText(getString(R.string.button_next));
            checkConnectionAndSendDetails();
        } else {
            // The summary reads this flag to choose its sent or not-sent icon.
            Bundle bundle = new Bundle();
            bundle.putBoolean("data_is_sent", sent);
            mListener.onNext(new AstroSummaryFragment(), AstroSummaryFragment.TAG, bundle, false);
        }
    }

    private void setSearchingUI() {
        // Index 1 is the top compound drawable, and it is only animated when it is an
        // AnimationDrawable.
        Drawable[] drawables = tvSearch.getCompoundDrawables();
        if (drawables.length > 0) {
            if (drawables[1] instanceof AnimationDrawable) {
                ((AnimationDrawable) drawables[1]).start();
            }
        }
    }

    private void initSendingUI() {
        tvMessage.setVisibility(View.VISIBLE);
        if (mListener.getFoundDevice().isMeshtekStreetLight()) {
            tvTitle.setText(R.string.title_sending_schedules_street_light);
        } else if (mListener.getFoundDevice().isAstronomicalTimer()) {
            tvTitle.setText(R.string.title_sending_schedules_astro_timer);
        } else {
            tvTitle.setText(R.string.title_sending_schedules_ac_pwm);
        }
        setSearchingUI();
    }

    private void startSendingTime() {
        startErrorTimer();
        // The timezone ID is found from the coordinates; TimeZone.getTimeZone gives GMT for an ID
        // it does not recognise.
        TimeZone timezone = TimeZone.getTimeZone(TimezoneMapper
                .latLngToTimezoneString(lat, lng));
        // This flag says whether the zone observes daylight saving time at all, not whether it is
        // in effect now.
        boolean isDst = timezone.useDaylightTime();
        // The raw offset leaves out daylight saving time and is converted from milliseconds to
        // minutes. For example, UTC+5:30 is 19,800,000 ms, which gives 330.
        int offSetDiff = timezone.getRawOffset() / 60000;
        int year = Calendar.getInstance().get(Calendar.YEAR);
        BulbManager.sharedInstance().sendAstroLatLngData(lat, lng, isDst,
                year, offSetDiff, mListener.getFoundDevice().getMacAddress(), new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        super.onSuccess(result);
                        // Removes everything queued on the handler, including the 30-second send
                        // timeout.
                        stopErrorTimer();
                        sent = true;
                        updateDeviceSentDetails();
                        if (mHandler != null)
                            mHandler.postDelayed(() -> nextEvent(), 500);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        super.onFailure(e);
                        stopErrorTimer();
                        showErrorScreen();
                    }
                });
    }

    private void startErrorTimer() {
        if (mHandler != null)
            mHandler.postDelayed(() -> showErrorScreen(),  30000);
    }

    private void stopErrorTimer() {
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Passing these same arguments lets Try Again reopen this screen with the coordinates
     * unchanged.
     */
    private void showErrorScreen() {
        mListener.onNext(new AstroTryAgainFragment(), AstroTryAgainFragment.TAG,
                getArguments(), false);
    }

    private void updateDeviceSentDetails() {
        Device device = mListener.getFoundDevice();
        if (device != null) {
            // The coordinates are stored on the device only at firmware number 446 or above, or
            // for street lights and AC PWM devices. The update status is set to true either way.
            if (device.getCurrentFirmwareNumber() >= 446
                    || device.isMeshtekStreetLight() || device.isAcPwm()) {
                device.setAstroTimerLatitude(lat, lng);
            }
            device.setAstroUpdateStatus(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending timeouts are dropped and the handler is nulled; the send callbacks check
        // mHandler for null before using it. Clearing mCallback makes any outstanding connect
        // result ignored.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        mCallback = null;
    }

}
