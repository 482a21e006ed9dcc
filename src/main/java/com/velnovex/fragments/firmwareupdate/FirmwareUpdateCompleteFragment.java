/*
 * Shows the success screen after a firmware update. Its button asks ILFirmwareManager to choose
 * the next device to update. It reuses the all-up-to-date layout, replacing the button label and
 * the texts. The device comes from the MAC in the arguments, or from a named placeholder when the
 * configuration lacks it. The host activity must implement
 * OnFirmwareUpdateCompleteInteractionListener, which is told which screen to show next.
 */
package com.velnovex.fragments.firmwareupdate;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ILFirmwareManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.utils.FontUtil;

public class FirmwareUpdateCompleteFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = FirmwareUpdateCompleteFragment.class.getSimpleName();

    private static final String ARG_PARAM_BYTE_ARRAY = "mac_address";

    private Device mDevice;
    private OnFirmwareUpdateCompleteInteractionListener mListener;

    public static FirmwareUpdateCompleteFragment newInstance(byte[] macBytes) {
        FirmwareUpdateCompleteFragment fragment = new FirmwareUpdateCompleteFragment();
        Bundle args = new Bundle();
        args.putByteArray(ARG_PARAM_BYTE_ARRAY, macBytes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            byte[] macBytes = getArguments().getByteArray(ARG_PARAM_BYTE_ARRAY);
            mDevice = ConfigurationManager.sharedInstance().deviceByMacAddress(macBytes);
            // The placeholder keeps a device name available for the bottom text when the bulb is
            // not in the configuration.
            if (mDevice == null) {
                mDevice = new Device();
                mDevice.setMacAddress(macBytes);
                mDevice.setName("Bulb(" + mDevice.macAddressString() + ")");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_all_velnovex_up_to_date, container, false);
        FontUtil.overrideFonts(inflater.getContext(), v);

        ImageView iv = ((ImageView)v.findViewById(R.id.checkmark_imageview));
        iv.setColorFilter(0xFFFFFFFF);

        // This is the same layout as AllVelnovexUpToDateFragment. Here the go-back button is
        // relabelled Continue and starts the next-device lookup instead of closing the activity.
        Button goBackButton = ((Button) v.findViewById(R.id.goback_button));
        goBackButton.setText(R.string.button_continue);
        goBackButton.setOnClickListener(this);

        TextView topTextView = ((TextView) v.findViewById(R.id.top_textview));
        topTextView.setText(R.string.success);

        TextView middleTextView = ((TextView) v.findViewById(R.id.bottom_textview));
        // The bottom text view of the shared layout gets a message naming the updated device.
        middleTextView.setText(getString(R.string.velnovex_is_not_up_to_date, mDevice.getName()));

        ((TextView)v.findViewById(R.id.message_textview)).setText(R.string.great_job_firmware_update);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachListener(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    /**
     * Both onAttach overloads call this. A host that does not implement the interface fails with a
     * RuntimeException.
     */
    private void attachListener(Context context) {
        if (context instanceof OnFirmwareUpdateCompleteInteractionListener) {
            mListener = (OnFirmwareUpdateCompleteInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFirmwareUpdateCompleteInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {

        // The choice arrives later through the callback, possibly after the fragment has detached,
        // which is why each branch checks the listener for null.
        ILFirmwareManager.sharedInstance().chooseDeviceForFirmwareUpdate(new ServiceAgentCallback() {

            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);
                if (mListener != null) {
                    // A null response means no further device was chosen, so the all-up-to-date
                    // screen follows. Any non-null response moves to the neighbour-updating
                    // screen, which is passed this device's MAC rather than anything from the
                    // response.
                    if (response == null) {
                        mListener.showAllUpToDateFragment();
                    } else {
                        mListener.showNeighbourUpdating(mDevice.getMacAddress());
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                // A failed lookup is handled the same way as having no device left to update.
                super.onFailure(e);
                if (mListener != null) {
                    mListener.showAllUpToDateFragment();
                }
            }
        });
    }

    /**
     * Host-side navigation for the two outcomes of the Continue button.
     */
    public interface OnFirmwareUpdateCompleteInteractionListener {
        void showNeighbourUpdating(byte[] macBytes);
        void showAllUpToDateFragment();
    }
}
