/*
 * Drives the pairing screen. It connects to the found device through the SDK, then pairs it into
 * the selected group through BulbManager. On success it sets the device's default brightness and
 * colour, adds the device to the group and moves on. A failed step, or the 20-second timeout,
 * shows a Try Again button instead. The mTryAgain flag decides whether nextEvent retries pairBulb
 * or moves on to AstroPairedFragment. All UI work is posted through the one mHandler, and
 * onDestroy clears everything pending on it.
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
import com.velnovex.data.models.Device;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.callbacks.IsSuccessCallBack;
import com.velnovex.utils.AssociationUtils;
import com.velnovex.utils.FontUtil;

public class AstroPairFragment extends BaseAstroOnBoardingFragment {
    public static final String TAG = AstroPairFragment.class.getSimpleName();

    private TextView tvSearch;
    private Handler mHandler;
    /**
     * Set to true whenever Try Again is shown and cleared on success or retry; nextEvent reads it
     * to choose between pairing again and moving on.
     */
    private boolean mTryAgain = false;

    public AstroPairFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_astro_pairing, container, false);
        tvSearch = view.findViewById(R.id.tv_progress);
        FontUtil.overrideFonts(inflater.getContext(), view);
        // Built in onCreateView, so it uses the main looper; it must exist before pairBulb, whose
        // callbacks and timeout all post to it.
        mHandler = new Handler();
        pairBulb();
        return view;
    }

    private void setSearchingUI() {
        // getCompoundDrawables returns left, top, right and bottom in that order, so index 1 is
        // the top drawable; it is animated only if it is an AnimationDrawable.
        Drawable[] mDrawables = tvSearch.getCompoundDrawables();
        if (mDrawables.length > 0 && mDrawables[1] instanceof AnimationDrawable)
            ((AnimationDrawable) mDrawables[1]).start();
    }

    private void stopSearchingUI() {
        Drawable[] mDrawables = tvSearch.getCompoundDrawables();
        if (mDrawables.length > 0 && mDrawables[1] instanceof AnimationDrawable)
            ((AnimationDrawable) mDrawables[1]).stop();
    }

    private void pairBulb() {
        setSearchingUI();
        // With no found device, the animation starts but no connection or timeout is posted. The
        // device captured here is also the object changed on success.
        final Device device = mListener.getFoundDevice();
        if (device != null) {
            // If the connection fails, the Try Again button shows at once. Each call posts a
            // 20-second timeout.
            VelnovexSDK.sharedManager().connectVelnovex(device.getMacAddress(), new IsSuccessCallBack() {
                @Override
                public void run(boolean isSuccess) {
                    // Each outcome hands its UI work to mHandler rather than doing it inside the
                    // SDK callback.
                    if (isSuccess) {
                        // The found device and selected group are read again from the listener at
                        // this point rather than taken from the captured device.
                        BulbManager.sharedInstance().pairBulb(mListener.getFoundDevice(), mListener.getSelectedGroup(), new ServiceAgentCallback() {
                            @Override
                            public void onSuccess(Object data) {
                                super.onSuccess(data);
                                mHandler.post(() -> {
                                    // Defaults go onto the local device object before it is added
                                    // to the group: brightness 1 and a colour chosen from the
                                    // group's location.
                                    device.setDefaultBrightness(1);
                                    device.setDefaultColor(AssociationUtils.getColorForLocation(mListener.getSelectedGroup().getLocation()));
                                    mListener.getSelectedGroup().addDeviceForAstro(device);
                                    // Paired after a timeout still moves on, not to another try;
                                    // a screen already left keeps the group change only.
                                    mTryAgain = false;
                                    if (isAdded()) nextEvent();
                                });
                            }

                            @Override
                            public void onFailure(Exception error) {
                                super.onFailure(error);
                                // The isAdded check skips showing Try Again once the fragment is
                                // detached, since getString needs an attached context.
                                if (isAdded()) mHandler.post(AstroPairFragment.this::showSearchTimedOutUi);
                            }
                        });
                    } else if (isAdded()) mHandler.post(AstroPairFragment.this::showSearchTimedOutUi);
                }
            });
            // 20000 ms = 20 s. This fires whether or not pairing is still pending; only
            // nextEvent removes it.
            mHandler.postDelayed(this::showSearchTimedOutUi, 20000L);
        }
    }

    /**
     * Can run twice for one try, for example after a failure and then the timeout; each run sets
     * the same state again.
     */
    private void showSearchTimedOutUi() {
        stopSearchingUI();
        setButtonText(getString(R.string.btn_try_again));
        mTryAgain = true;
        showNextButton(true);
    }

    @Override
    public void nextEvent() {
        // A true flag means Try Again was pressed, so the button is hidden and pairing restarts.
        if (mTryAgain){
            mTryAgain = false;
            // The earlier try's timeout must not cut the new one short.
            mHandler.removeCallbacksAndMessages(null);
            showNextButton(false);
            pairBulb();
        } else {
            // Drops the pending 20-second timeout so it cannot show Try Again on this screen after
            // the app has moved on.
            mHandler.removeCallbacksAndMessages(null);
            showNextButton(true);
            setButtonText(getString(R.string.button_next));
            mListener.onNext(new AstroPairedFragment(), AstroPairedFragment.TAG, null, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the timeout and any queued success or failure work so nothing touches this
        // fragment after it is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }
}
