/*
 * Shows the failure screen after a firmware update, naming the device in its subtitle and message,
 * with cancel, try-again and troubleshoot controls. It reuses the out-of-range layout and swaps in
 * a caution icon. The device is looked up by the MAC in the arguments, or built as a placeholder.
 * Try again hands the same MAC to the host activity, which must implement
 * OnOutOfRangeInteractionListener, so the flow goes back to connecting to that bulb.
 */
package com.velnovex.fragments.firmwareupdate;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.utils.AppHelper;
import com.velnovex.utils.FontUtil;

public class FirmwareUpdateFailedFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = FirmwareUpdateFailedFragment.class.getSimpleName();

    private static final String ARG_PARAM_BYTE_ARRAY = "mac_address";

    private Device mDevice;

    private OnOutOfRangeInteractionListener mListener;

    public static FirmwareUpdateFailedFragment newInstance(byte[] macBytes) {
        FirmwareUpdateFailedFragment fragment = new FirmwareUpdateFailedFragment();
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
                // A placeholder named after its MAC means the texts in onCreateView do not depend
                // on the bulb being in the configuration.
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
        View v = inflater.inflate(R.layout.fragment_out_of_range, container, false);
        FontUtil.overrideFonts(inflater.getContext(), v);

        ((TextView)v.findViewById(R.id.title_textview)).setText(R.string.uh_oh);
        ((TextView)v.findViewById(R.id.subtitle_textview)).setText(getString(R.string.seems_like_firmware_update_failed, mDevice.getName()));
        ((TextView)v.findViewById(R.id.message_textview)).setText(getString(R.string.turn_on_and_come_in_range, mDevice.getName()));

        ((TextView)v.findViewById(R.id.troubleshoot_textview)).setOnClickListener(this);


        // The layout's switch image is replaced with the caution drawable and tinted opaque white.
        ImageView iv = (ImageView)v.findViewById(R.id.switch_imageview);
        iv.setImageResource(R.drawable.ic_caution);
        iv.setColorFilter(0xffffffff);

        // Cancel, try again and the troubleshoot text all share onClick, which tells them apart by
        // view id.
        v.findViewById(R.id.cancel_button).setOnClickListener(this);
        v.findViewById(R.id.try_again_button).setOnClickListener(this);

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
        if (context instanceof OnOutOfRangeInteractionListener) {
            mListener = (OnOutOfRangeInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnOutOfRangeInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a click after detach does not reach the old activity.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (R.id.cancel_button == viewId) {
            // Cancel finishes the host activity rather than going back a screen.
            getActivity().finish();
        } else if (R.id.try_again_button == viewId) {
            if (mListener != null) {
                // A retry restarts from the connecting screen with the same bulb, rather than
                // starting the update directly.
                mListener.showConnectingToSelectedBulbFragment(mDevice.getMacAddress());
            }
        } else if (R.id.troubleshoot_textview == viewId) {
            String url = "";
            if (!TextUtils.isEmpty(url)) {
                AppHelper.openWeb(v.getContext(), url);
            }
        }
    }

    /**
     * Host callback for retrying. It receives the MAC of the bulb whose update failed.
     */
    public interface OnOutOfRangeInteractionListener {
        void showConnectingToSelectedBulbFragment(byte[] macBytes);
    }
}
