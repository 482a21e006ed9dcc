/*
 * Final screen of the flow. Its headline depends on whether this is first-time setup and on the
 * device kind, and it shows a warning icon when the data was not sent. Outside first-time setup it
 * also turns socket skipping off and switches back to BLE or socket, whichever SocketManager
 * prefers. Next hands the device to the listener during first-time setup, and closes the activity
 * otherwise.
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
import com.velnovex.data.managers.SocketManager;

public class AstroSummaryFragment extends BaseAstroOnBoardingFragment {

    public static final String TAG = AstroSummaryFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_astro_summary, container, false);
        setUpBackAndNext(view);
        // Defaults to not sent when there are no arguments, as when coming from Skip on the
        // try-again screen, which passes null.
        boolean isSent = false;
        if (getArguments() != null) {
            isSent = getArguments().getBoolean("data_is_sent");
        }
        // The "_1_1" strings are for later setups and the "_1" strings for first-time setup, each
        // split by street light, AC PWM, or astro timer.
        if (!mListener.isFirstTimeSetup()) {
            if (mListener.getFoundDevice().isMeshtekStreetLight()) {
                ((TextView) view.findViewById(R.id.tv_astro_added))
                        .setText(R.string.street_light_summary_1_1);
            } else if (mListener.getFoundDevice().isAcPwm()) {
                ((TextView) view.findViewById(R.id.tv_astro_added))
                        .setText(R.string.ac_pwm_summary_1_1);
            } else {
                ((TextView) view.findViewById(R.id.tv_astro_added))
                        .setText(R.string.astro_summary_1_1);
            }
        } else {
            if (mListener.getFoundDevice().isMeshtekStreetLight()) {
                ((TextView) view.findViewById(R.id.tv_astro_added))
                        .setText(R.string.street_light_summary_1);
            } else if (mListener.getFoundDevice().isAcPwm()) {
                ((TextView) view.findViewById(R.id.tv_astro_added))
                        .setText(R.string.ac_pwm_summary_1);
            } else {
                ((TextView) view.findViewById(R.id.tv_astro_added))
                        .setText(R.string.astro_summary_1);
            }
        }

        // For an astro timer only the text changes, and the device icon keeps the layout's image.
        if (mListener.getFoundDevice().isMeshtekStreetLight()) {
            ((TextView) view.findViewById(R.id.tv_msg_3))
                    .setText(R.string.street_light_summary_3);
            ((ImageView) view.findViewById(R.id.img_device_icon))
                    .setImageResource(R.drawable.ic_street_light);
        } else if (mListener.getFoundDevice().isAcPwm()) {
            ((TextView) view.findViewById(R.id.tv_msg_3))
                    .setText(R.string.ac_pwm_summary_3);
            ((ImageView) view.findViewById(R.id.img_device_icon))
                    .setImageResource(R.drawable.ic_ac_pwm_dimmer);
        } else {
            ((TextView) view.findViewById(R.id.tv_msg_3))
                    .setText(R.string.astro_summary_3);
        }

        if (!isSent) {
            ((ImageView) view.findViewById(R.id.img_status_sent))
                    .setImageResource(R.drawable.icon_exclaimantion);
        }

        // Runs only outside first-time setup. When BLE is not preferred, BLE is stopped and the
        // socket is used. Otherwise all bulbs are disconnected before the socket is stopped and
        // BLE is used.
        if (!mListener.isFirstTimeSetup()) {
            SocketManager.sharedManager().setSkippingSocketOn(false);
            if (!SocketManager.sharedManager().shouldUseBle()) {
                BulbManager.sharedInstance().stopBleAndUseSocket();
            } else {
                BulbManager.sharedInstance().disconnectAllBulbs();
                BulbManager.sharedInstance().stopSocketAndUseBle();
            }
        }

        return view;
    }

    @Override
    public void nextEvent() {
        // First-time setup passes the device to the listener to finish; any other case closes the
        // activity.
        if (mListener.isFirstTimeSetup())
            mListener.onAstroFinishSetup(mListener.getFoundDevice());
        else
            getActivity().finish();
    }

}
