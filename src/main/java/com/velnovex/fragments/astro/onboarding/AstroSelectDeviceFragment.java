/*
 * Lists the devices of one category, chosen by the integer "type" argument, so the user can pick
 * one to set up. The title and the empty-state message both follow that type. When the list is
 * empty, Next is hidden and the message is shown instead. On Next, the chosen device is stored
 * with the listener and its firmware number is compared with the server's version for its model.
 * The flow then goes to the firmware-required screen or on to location setup.
 */
package com.velnovex.fragments.astro.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.adapters.SelectDeviceAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.VerticalSpaceItemDecoration;

public class AstroSelectDeviceFragment extends BaseAstroOnBoardingFragment {
    public static final String TAG = AstroSelectDeviceFragment.class.getSimpleName();

    private RecyclerView deviceRecyclerview;
    private SelectDeviceAdapter mAdapter;
    /**
     * Category selector: 0 gives the astro-timer texts, 1 the street-light texts, and any other
     * value the AC PWM texts.
     */
    private int type;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_astro_select_device, container, false);
        setUpBackAndNext(view);
        FontUtil.overrideFonts(inflater.getContext(), view);

        // With no arguments, type keeps its default of 0, so the astro-timer title and empty
        // message are used.
        if (getArguments() != null) {
            type = getArguments().getInt("type");
        }
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        if (type==0) {
            tvTitle.setText(R.string.select_astro);
        } else if (type==1) {
            tvTitle.setText(R.string.select_street_light);
        } else {
            tvTitle.setText(R.string.select_ac_pwm);
        }

        deviceRecyclerview = (RecyclerView) view.findViewById(R.id.device_recyclerview);
        deviceRecyclerview.setLayoutManager(new LinearLayoutManager(view.getContext()));
        deviceRecyclerview.addItemDecoration(new VerticalSpaceItemDecoration(deviceRecyclerview.getResources().
                getDimensionPixelSize(R.dimen.general_margin_extra_small)));
        deviceRecyclerview.setHasFixedSize(true);
        // The adapter is given the type and builds its own list, and its item count is read right
        // after, so the list must already be filled when it is constructed.
        mAdapter = new SelectDeviceAdapter(type);

        deviceRecyclerview.setAdapter(mAdapter);

        // An empty list shows the category's message and hides Next, because there is nothing to
        // select.
        if (mAdapter.getItemCount() == 0) {
            TextView tvMsg = (TextView) view.findViewById(R.id.tv_msg);
            view.findViewById(R.id.tv_msg).setVisibility(View.VISIBLE);
            if (type==0) {
                tvMsg.setText(R.string.msg_no_astro_required_update);
            } else if (type==1) {
                tvMsg.setText(R.string.msg_no_street_light_required_update);
            } else {
                tvMsg.setText(R.string.msg_no_ac_pwm_required_update);
            }
            showNextButton(false);
        }

        return view;
    }

    @Override
    public void nextEvent() {
        // With no devices, Next closes the host activity rather than moving forward.
        if (mAdapter.getItemCount() == 0) {
            getActivity().finish();
            return;
        }
        // A null selection means nothing was picked, so a toast is shown and the user stays on
        // this screen.
        if (mAdapter.getSelectedDevices() != null) {
            mListener.setFoundDevice(mAdapter.getSelectedDevices());
            // A device behind the server's version goes to the firmware screen first. For example,
            // current 440 against server 446 goes there, while 446 against 446 goes straight to
            // location and events.
            if (mListener.getFoundDevice().getCurrentFirmwareNumber() <
                    BulbManager.sharedInstance().getFirmwareVersionOnServerFor(mListener.getFoundDevice().getModelNumber())) {
                mListener.onNext(new AstroFirmwareRequiredFragment(), AstroFirmwareRequiredFragment.TAG, null, false);
            } else {
                mListener.onNext(new AstroLocationAndAstroEventFragment(), AstroLocationAndAstroEventFragment.TAG, null, false);
            }
        } else
            Toast.makeText(getActivity(), R.string.msg_select_device, Toast.LENGTH_SHORT).show();
    }
}
