/*
 * Waits for a chosen bulb to connect and report its firmware number, with a progress bar that
 * fills over a 30-second limit. The device is looked up by the MAC address in the fragment
 * arguments. If the configuration does not have it, a named placeholder is made instead.
 * onCreateView starts a runnable that checks BulbManager once a second and reposts itself. The
 * host activity must implement OnDeviceConnectedListener, and it is told either that the bulb
 * connected or that it could not be reached.
 */
package com.velnovex.fragments.firmwareupdate;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Device;
import com.velnovex.utils.FontUtil;

public class ConnectingToSelectedBulbFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = ConnectingToSelectedBulbFragment.class.getSimpleName();
    private static final String LOG_TAG = TAG;

    private static final String ARG_PARAM_BYTE_ARRAY = "mac_address";

    private Device mDevice;

    private TextView mTopTextView;
    private TextView mBottomTextView;
    private ProgressBar mProgressBar;

    /**
     * Milliseconds waited so far. The poller adds 1000 after each failed check and gives up when
     * this reaches 30000.
     */
    private int mCurrentInterval = 0;

    private OnDeviceConnectedListener mListener;

    public static ConnectingToSelectedBulbFragment newInstance(byte[] macBytes) {
        ConnectingToSelectedBulbFragment fragment = new ConnectingToSelectedBulbFragment();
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
            // A bulb missing from the configuration still gets a device with its MAC and a
            // "Bulb(...)" name, so the texts built in onCreateView always have a name to show.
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
        View v = inflater.inflate(R.layout.fragment_connecting_to_selected_bulb, container, false);
        FontUtil.overrideFonts(inflater.getContext(), v);

        v.findViewById(R.id.cancel_button).setOnClickListener(this);

        mTopTextView = (TextView) v.findViewById(R.id.top_textview);
        mTopTextView.setText(getString(R.string.is_in_need_of_tune_up, mDevice.getName()));
        mBottomTextView = (TextView) v.findViewById(R.id.bottom_textview);
        mBottomTextView.setText(getString(R.string.make_sure_within_range, mDevice.getName()));

        mProgressBar = (ProgressBar) v.findViewById(R.id.progressbar);

        // The first check runs one second after the view is made, and the same runnable schedules
        // each later check.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {

                // The bar reflects time spent, not connection state. At 15000 ms it shows 50, and
                // at the last check, 29000 ms, it shows 96 after truncation.
                float pct = mCurrentInterval / 30000f * 100f;
                int percent = (int) Math.min(100, pct);
                mProgressBar.setProgress(percent);

                boolean deviceConnected = BulbManager.sharedInstance().isDeviceConnected(mDevice);
                boolean hasValidNumber = (mDevice.getCurrentFirmwareNumber() != 0);

                // Waiting continues while the bulb is disconnected or its firmware number is not
                // yet known. Only a connected bulb with a known number is reported as connected.
                if (!deviceConnected || !hasValidNumber) {
                    mCurrentInterval += 1000;
                    // This allows 30 checks in all. A failed check at 29000 ms raises the count to
                    // 30000, which reports the bulb as unreachable instead of reposting.
                    if (mCurrentInterval < 30000) {
                        mProgressBar.postDelayed(this, 1000);
                    } else {

                        // The listener is null after detach, so a late result is dropped rather
                        // than delivered.
                        if (mListener != null) {
                            mListener.showNotReachableFragment(mDevice.getMacAddress());
                        }

                    }
                } else {
                    // The bar jumps to full on success, because the time-based value is always
                    // lower at that point.
                    mProgressBar.setProgress(100);
                    if (mListener != null) {
                        mListener.onDeviceConnected(mDevice.getMacAddress());
                    }
                }

            }
        }, 1000);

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
     * Both onAttach overloads call this, so the host is checked whichever one the framework
     * invokes. If both run, the same listener is simply assigned again. A host without the
     * interface fails at once with a RuntimeException.
     */
    private void attachListener(Context context) {
        if (context instanceof OnDeviceConnectedListener) {
            mListener = (OnDeviceConnectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnDeviceConnectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreate makes a placeholder whenever arguments exist, so a null device here means the
        // fragment was created without arguments.
        if (mDevice == null) {
            Log.w(LOG_TAG, "Device is not found in configuration. It may have been deleted.");
            getActivity().finish();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that poll results arriving after detach do not reach the old activity.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (R.id.cancel_button == viewId) {
            getActivity().finish();
        }
    }

    /**
     * The host activity implements this to move the flow on. Both methods receive the bulb's MAC
     * bytes.
     */
    public interface OnDeviceConnectedListener {
        void onDeviceConnected(byte[] macAddress);
        void showNotReachableFragment(byte[] macAddressBytes);
    }
}
