/*
 * Lets the user pick a strip's direction from two choices, either for a whole device or for one
 * channel of it, and sends the choice to the device through BulbManager. The device id, an
 * optional channel id and the editing flag come in the arguments. onCreate resolves the Device
 * from the shared configuration and, for a nonzero channel id, its channel details; if the device
 * is not found, it finishes the activity. The initial selection comes from the channel when there
 * is one, else from the device. Done writes the selected index back the same way and then finishes
 * the activity.
 */
package com.velnovex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import co.velnovex.logger.Log;

import com.velnovex.adapters.SingleCheckAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.StripControllerChannel;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.VerticalSpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class StripDirectionFragment extends Fragment {
    public static final String LOG_TAG = StripDirectionFragment.class.getSimpleName();

    public static StripDirectionFragment newInstance(int deviceId, boolean editing) {
        StripDirectionFragment fragment = new StripDirectionFragment();
        Bundle args = new Bundle();
        args.putInt("device_id", deviceId);
        args.putBoolean("editing", editing);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A channel id of 0 is not stored. onCreate reads a missing key as 0, which means the whole
     * device.
     */
    public static StripDirectionFragment newInstance(int deviceId, int channelId, boolean editing) {
        StripDirectionFragment fragment = new StripDirectionFragment();
        Bundle args = new Bundle();
        args.putInt("device_id", deviceId);
        if (channelId != 0) {
            args.putInt("channel_id", channelId);
        }
        args.putBoolean("editing", editing);
        fragment.setArguments(args);
        return fragment;
    }

    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.doneButton)
    Button mDoneButton;
    @BindView(R.id.rv_type)
    RecyclerView rvType;
    Unbinder unbinder;
    private SingleCheckAdapter mAdapter;
    private Device mDevice;
    /**
     * 0 means no channel, so the direction applies to the whole device.
     */
    private int mChannelId = 0;
    private StripControllerChannel mChannel;
    private boolean mEditing;

    public StripDirectionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            int deviceID = getArguments().getInt("device_id");
            mDevice = ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(deviceID);
            if (mDevice == null) {
                Log.w(LOG_TAG, "Strip " + deviceID + " is most likely deleted. Dismissing!");
                // Finishing here leaves mDevice null, which onCreateView checks.
                getActivity().finish();
                return;
            }
            mEditing = getArguments().getBoolean("editing");
            mChannelId = getArguments().getInt("channel_id");
            if (mChannelId != 0) {
                mChannel = mDevice.getChannelDetails(mChannelId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no device there is no view to build while the activity finishes.
        if (mDevice == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_select_strip_type, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);
        // Binds the @BindView fields and the @OnClick handler to this view.
        unbinder = ButterKnife.bind(this, view);
        tvTitle.setText(R.string.choose_direction);
        setRecyclerView();
        // The editing flag only changes the label; donePressed finishes the activity in both
        // cases.
        if (mEditing) {
            mDoneButton.setText(R.string.button_done);
        } else {
            mDoneButton.setText(R.string.button_next);
        }
        return view;
    }


    private void setRecyclerView() {
        mAdapter = new SingleCheckAdapter();
        rvType.addItemDecoration(new VerticalSpaceItemDecoration(rvType.getResources().getDimensionPixelSize(R.dimen.general_margin_extra_small)));
        // A list position is the direction value itself: 0 for controller_to_end and 1 for
        // end_to_controller. The stored direction is passed as the initial selected position.
        mAdapter.setData(getDirectionList(), getInitialDirection());
        rvType.setAdapter(mAdapter);
    }

    private int getInitialDirection() {
        // A channel's own direction takes priority over the device's.
        return mChannel != null ? mChannel.getStripDirection() : mDevice.getStripDirection();
    }

    private List<String> getDirectionList() {
        List<String> directionList = new ArrayList<>();
        directionList.add(getString(R.string.controller_to_end));
        directionList.add(getString(R.string.end_to_controller));
        return directionList;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @OnClick({R.id.doneButton, R.id.iv_back})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                getActivity().onBackPressed();
                break;
            case R.id.doneButton:
                donePressed();
                break;
        }
    }

    public void donePressed() {
        // -1 means no direction has been selected
        if (mAdapter.getSelectedPosition() == -1) {
            Toast.makeText(getActivity(), "Please select strip direction to proceed", Toast.LENGTH_LONG).show();
        } else {
            if (mChannel != null) {
                int direction = mAdapter.getSelectedPosition();
                mChannel.setStripDirection(direction);
                // The channel is passed as its id minus one, so channel 2 is sent as 1. The length
                // comes from the channel and the type from the device.
                BulbManager.sharedInstance().VelnovexStripChannelSetLengthWithType(mDevice,
                        mChannel.getChannelId() - 1, mChannel.getStripLength(), mDevice.getStripType(),
                        direction);
                // Saved after setStripDirection so the stored channel details hold the new
                // direction.
                mDevice.saveChannelDetails(mChannel);

            } else {
                int direction = mAdapter.getSelectedPosition();
                int stripType = mDevice.getStripType();
                int stripLength = mDevice.getStripLength();
                // The device-wide path reuses the device's current type and length, so only the
                // direction changes.
                BulbManager.sharedInstance().VelnovexStripSetLengthWithType(mDevice, stripLength, stripType, direction);
                mDevice.setStripDirection(direction);
            }
            // Both paths end by finishing the activity, whether the fragment was opened for
            // editing or not.
            getActivity().finish();
        }
    }
}
