/*
 * Lets the user fill the channels of one strip controller and then report the device to the host.
 * onCreate looks up the Device by the "device_id" argument and finishes the activity if it is
 * gone. onCreateView builds the adapter only for a found device. The adapter calls back onAdd for
 * an empty channel and onEdit for a configured one. The edit dialog calls back onDeleteChannel.
 * Because adding and editing happen in other screens, onResume reloads the adapter from the shared
 * Device each time the fragment returns to the front.
 */
package com.velnovex.fragments.stripnewcontroller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.activities.StripLengthActivity;
import com.velnovex.adapters.StripChannelConfigureAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.StripControllerChannel;
import com.velnovex.dialogs.EditStripChannelOptionsDialogFragment;
import com.velnovex.utils.FontUtil;

/**
 * Lists the channels of a multi-channel strip controller. An empty channel opens the length
 * screen for it; a configured one opens the channel options (direction, length, remove). Done
 * reports the device to the host's OnConfigureStripChannelsListener.
 */
public class ConfigureStripChannelsFragment extends Fragment implements StripChannelConfigureAdapter.OnChannelConfigureInteractListener,
        EditStripChannelOptionsDialogFragment.OnChannelConfigListener, View.OnClickListener {

    public static final String TAG = ConfigureStripChannelsFragment.class.getSimpleName();

    private Device mDevice;
    private boolean mEditing;
    private StripChannelConfigureAdapter mAdapter;
    private OnConfigureStripChannelsListener mListener;

    public static ConfigureStripChannelsFragment newInstance(int deviceId, boolean editing) {
        ConfigureStripChannelsFragment fragment = new ConfigureStripChannelsFragment();
        Bundle args = new Bundle();
        args.putInt("device_id", deviceId);
        args.putBoolean("editing", editing);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the id is 0 and editing is false.
        int deviceId = getArguments() != null ? getArguments().getInt("device_id") : 0;
        mEditing = getArguments() != null && getArguments().getBoolean("editing");
        mDevice = ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(deviceId);
        if (mDevice == null) {
            Log.w(TAG, "Strip " + deviceId + " is most likely deleted. Dismissing!");
            // finish does not stop this fragment's lifecycle at once. That is why onCreateView and
            // onResume check mDevice and mAdapter for null.
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_strip_type, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);
        ((TextView) view.findViewById(R.id.tv_title)).setText("Configure channels");
        Button doneButton = view.findViewById(R.id.doneButton);
        // In editing mode the button reads Done; during setup it reads Next. It reports the device
        // either way.
        doneButton.setText(mEditing ? R.string.button_done : R.string.button_next);
        doneButton.setOnClickListener(this);
        view.findViewById(R.id.iv_back).setOnClickListener(this);
        // With no device there is no adapter, so the list stays empty and onResume skips its
        // reload.
        if (mDevice != null) {
            RecyclerView rv = view.findViewById(R.id.rv_type);
            rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));
            mAdapter = new StripChannelConfigureAdapter(mDevice);
            mAdapter.setListener(this);
            rv.setAdapter(mAdapter);
        }
        return view;
    }

    /**
     * The length and direction screens are activities of their own, so coming back here reloads
     * what they saved on the device.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null) {
            // Re-reads the channels from the same Device instance, so changes that the other
            // screens made on it show up.
            mAdapter.updateChannels(mDevice);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnConfigureStripChannelsListener) {
            mListener = (OnConfigureStripChannelsListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnConfigureStripChannelsListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            // The back arrow behaves like the system back key.
            getActivity().onBackPressed();
        } else if (v.getId() == R.id.doneButton && mListener != null) {
            // The device is handed over as it stands; this fragment does no checks of its own
            // before reporting it.
            mListener.onStripChannelConfigured(mDevice);
        }
    }

    @Override
    public void onAdd(StripControllerChannel channel) {
        // StripLengthActivity gets the device and the channel by id. Its changes come back through
        // the reload in onResume.
        Intent intent = new Intent(getActivity(), StripLengthActivity.class);
        intent.putExtra("device_id", mDevice.getDeviceID());
        intent.putExtra("channel_id", channel.getChannelId());
        startActivity(intent);
    }

    @Override
    public void onEdit(StripControllerChannel channel) {
        // The dialog is given this fragment as its listener, so a removal in the dialog arrives at
        // onDeleteChannel.
        EditStripChannelOptionsDialogFragment dialog = EditStripChannelOptionsDialogFragment.newInstance(mDevice.getDeviceID(), channel.getChannelId());
        dialog.setListener(this);
        dialog.show(getChildFragmentManager(), "EditStripChannelOptionsDialogFragment");
    }

    /**
     * Clears the channel on the model and sends length 0 for it (channel ids are 1-based, the
     * command takes a 0-based index).
     */
    @Override
    public void onDeleteChannel(int channelId) {
        mDevice.removeChannelDetails(channelId);
        // For example, channelId 2 clears the model's channel 2 and sends index 1 with length 0,
        // using the device's current strip type.
        BulbManager.sharedInstance().VelnovexStripChannelSetLengthWithType(mDevice, channelId - 1, 0, mDevice.getStripType(), 0);
        // Redraws at once, since no other screen is opened that would trigger onResume.
        mAdapter.updateChannels(mDevice);
    }

    public interface OnConfigureStripChannelsListener {
        void onStripChannelConfigured(Device device);
    }
}
