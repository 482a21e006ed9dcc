/*
 * Shows the pairing introduction and chooses the next onboarding screen. For a street light or an
 * AC PWM device it swaps the icon and both messages; otherwise the layout's own content is kept.
 * On Next during first-time setup it finishes the activity when no device is found. If the device
 * firmware is below the server's version it goes to the firmware screen; otherwise a street light
 * goes to the sensor screen and other devices to the location and event screen. Outside first-time
 * setup it always goes to the search screen.
 */
package com.velnovex.fragments.astro.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.models.Device;
import com.velnovex.fragments.sensor.StreetLightSensorFragment;
import com.velnovex.utils.FontUtil;

public class AstroPairIntroductionFragment extends BaseAstroOnBoardingFragment {


    public static final String TAG = AstroPairIntroductionFragment.class.getSimpleName();

    public AstroPairIntroductionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_astro_pair_introduction, container, false);
        TextView msg1 = view.findViewById(R.id.tv_msg1);
        TextView msg2 = view.findViewById(R.id.tv_msg2);
        // The found device may not be set yet; the layout's defaults are kept in that case.
        Device device = mListener.getFoundDevice();
        // The street-light check comes first, so a device that passes both checks gets the
        // street-light texts.
        if (device != null && device.isMeshtekStreetLight()) {
            ImageView img = view.findViewById(R.id.img_device_icon);
            img.setImageResource(R.drawable.ic_street_light);
            msg1.setText(R.string.street_light_pair_intro_1);
            msg2.setText(R.string.street_light_pair_intro_2);
        } else if (device != null && device.isAcPwm()){
            ImageView img = view.findViewById(R.id.img_device_icon);
            img.setImageResource(R.drawable.ic_ac_pwm_dimmer);
            msg1.setText(R.string.ac_pwm_pair_intro_1);
            msg2.setText(R.string.ac_pwm_pair_intro_2);
        }
        // Wires the back and next controls before the fonts are overridden on the whole view.
        setUpBackAndNext(view);
        FontUtil.overrideFonts(inflater.getContext(), view);
        return view;
    }

    @Override
    public void nextEvent() {
        if (mListener.isFirstTimeSetup()) {
            Device foundDevice = mListener.getFoundDevice();
            if (foundDevice == null) {
                // With nothing found there is nothing to set up, so the whole activity is closed
                // instead of moving to another screen.
                getActivity().finish();
                return;
            }

            // A plain numeric comparison: a current number of 5 against 7 on the server opens the
            // firmware screen, while 7 against 7 carries on.
            if (foundDevice.getCurrentFirmwareNumber() <
                    BulbManager.sharedInstance().getFirmwareVersionOnServerFor(mListener.getFoundDevice().getModelNumber())) {
                mListener.onNext(new AstroFirmwareRequiredFragment(), AstroFirmwareRequiredFragment.TAG, null, false);
            } else {
                if (foundDevice.isMeshtekStreetLight()) {
                    mListener.onNext(StreetLightSensorFragment.getInstance(false, true, mListener.getFoundDevice().getDeviceID()), StreetLightSensorFragment.TAG, null, false);
                } else {
                    mListener.onNext(new AstroLocationAndAstroEventFragment(), AstroLocationAndAstroEventFragment.TAG, null, false);
                }
            }
        } else mListener.onNext(new AstroSearchFragment(), AstroSearchFragment.TAG, null, false);
    }
}
