/*
 * Tells the user that the device found during onboarding needs a firmware update before setup can
 * continue, with the message chosen by device kind. Both the shared next action and the update
 * link lead to the update screen.
 */
package com.velnovex.fragments.astro.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovex.blueroots.R;

public class AstroFirmwareRequiredFragment extends BaseAstroOnBoardingFragment {

    public static final String TAG = AstroFirmwareRequiredFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

       View view = inflater.inflate(R.layout.fragment_astro_firmware_required, container, false);

        TextView tvMsg=view.findViewById(R.id.tv_msg);
        // Astronomical timers are checked before street lights, so a device that reports both gets
        // the timer message. Any other device gets the AC PWM text.
        if(mListener.getFoundDevice().isAstronomicalTimer()) {
            tvMsg.setText(R.string.msg_astro_firmware_update);
        }else if(mListener.getFoundDevice().isMeshtekStreetLight()) {
            tvMsg.setText(R.string.msg_street_light_firmware_update);
        } else {
            tvMsg.setText(R.string.msg_ac_pwm_firmware_update);
        }

        setUpBackAndNext(view);

        view.findViewById(R.id.tv_update).setOnClickListener(v -> {
            nextEvent();
        });

        return view;
    }

    @Override
    public void nextEvent() {
        mListener.onNext(new AstroFirmwareUpdateFragment(), AstroFirmwareUpdateFragment.TAG, null, false);
    }
}
