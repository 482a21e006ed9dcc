/*
 * Confirms that a device was paired. On Next it compares the found device's firmware number with
 * the server's version for its model, going to the firmware screen when the device is behind and
 * to the location and event screen otherwise.
 */
package com.velnovex.fragments.astro.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;

public class AstroPairedFragment extends BaseAstroOnBoardingFragment {
    public static final String TAG = AstroPairedFragment.class.getSimpleName();

    public AstroPairedFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_astro_paired, container, false);
    }

    @Override
    public void nextEvent() {
        // Expects the listener to hold a found device; it is dereferenced here without a null
        // check.
        if (mListener.getFoundDevice().getCurrentFirmwareNumber() <
                BulbManager.sharedInstance().getFirmwareVersionOnServerFor(mListener.getFoundDevice().getModelNumber())) {
            // Only this branch hides the Next button before moving to the firmware screen.
            showNextButton(false);
            mListener.onNext(new AstroFirmwareRequiredFragment(), AstroFirmwareRequiredFragment.TAG, null, false);
        } else mListener.onNext(new AstroLocationAndAstroEventFragment(), AstroLocationAndAstroEventFragment.TAG, null, false);
    }
}
