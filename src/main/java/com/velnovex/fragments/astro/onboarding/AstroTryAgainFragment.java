/*
 * Error screen opened when connecting or sending times out or fails. Its message matches the
 * device kind. Try Again reopens the sending screen with these same arguments, so the coordinates
 * carry over. Skip goes to the summary with no arguments, so the summary shows the not-sent icon.
 * Next does nothing here, so leaving this screen goes through these two buttons only.
 */
package com.velnovex.fragments.astro.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovex.blueroots.R;

public class AstroTryAgainFragment extends BaseAstroOnBoardingFragment implements View.OnClickListener {

    public static final String TAG = AstroTryAgainFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_astro_try_again,
                container, false);

        TextView tvMessage = (TextView) view.findViewById(R.id.tv_msg_2);
        if (mListener.getFoundDevice().isMeshtekStreetLight()) {
            tvMessage.setText(R.string.str_connection_error_message_street_light);
        } else if (mListener.getFoundDevice().isAcPwm()) {
            tvMessage.setText(R.string.str_connection_error_message_ac_pwm);
        } else {
            tvMessage.setText(R.string.str_connection_error_message);
        }

        // Both buttons share onClick, which tells them apart by view ID.
        view.findViewById(R.id.btn_try_again).setOnClickListener(this);
        view.findViewById(R.id.btn_skip).setOnClickListener(this);
        return view;
    }

    @Override
    public void nextEvent() {

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_try_again) {
            // A new sending fragment starts the connect-or-send check again from the beginning.
            mListener.onNext(new AstroSendingSchedulesFragment(),
                    AstroSendingSchedulesFragment.TAG, getArguments(), false);
        } else if (view.getId() == R.id.btn_skip) {
            // Null arguments make the summary read data_is_sent as false.
            mListener.onNext(new AstroSummaryFragment(),
                    AstroSummaryFragment.TAG, null, false);
        }
    }
}
