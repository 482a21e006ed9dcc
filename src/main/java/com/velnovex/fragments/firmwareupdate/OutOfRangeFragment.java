/*
 * Shows a screen telling the user that a device, identified by the MAC address passed to
 * newInstance, cannot be reached, and offers cancel and try-again actions. onCreate resolves the
 * MAC to a Device from ConfigurationManager, or builds a placeholder one, and onCreateView fills
 * three texts with its name. The host activity must implement OnOutOfRangeInteractionListener:
 * attach stores it, detach clears it, and the try-again button hands the MAC back through it so
 * the host can show its connecting screen. Cancel finishes the whole host activity.
 */
package com.velnovex.fragments.firmwareupdate;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnOutOfRangeInteractionListener} interface
 * to handle interaction events.
 * Use the {@link OutOfRangeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class OutOfRangeFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = OutOfRangeFragment.class.getSimpleName();

    /**
     * Host activity captured in attachListener and set to null in onDetach, so any click handled
     * after detach must check it before use.
     */
    private OnOutOfRangeInteractionListener mListener;

    private Device mDevice;

    public OutOfRangeFragment() {
    }

    /**
     * Stores the raw MAC bytes under "mac_address", the key onCreate reads back; fragment
     * arguments are restored when the fragment is recreated, unlike constructor parameters.
     */
    public static OutOfRangeFragment newInstance(byte[] macAddress) {
        OutOfRangeFragment fragment = new OutOfRangeFragment();
        Bundle args = new Bundle();
        args.putByteArray("mac_address", macAddress);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mDevice is only set when arguments exist, and onCreateView calls mDevice.getName(), so
        // the fragment relies on being built through newInstance.
        if (getArguments() != null) {
            byte[] macAddress = getArguments().getByteArray("mac_address");
            mDevice = ConfigurationManager.sharedInstance().deviceByMacAddress(macAddress);
            // An unknown MAC still yields a usable Device so the texts have a name: a local
            // placeholder named Bulb(<MAC string>), which this method does not register with
            // ConfigurationManager.
            if (mDevice == null) {
                mDevice = new Device();
                mDevice.setMacAddress(macAddress);
                mDevice.setName("Bulb(" + mDevice.macAddressString() + ")");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_out_of_range, container, false);
        // Applies the app fonts to the inflated tree; each of the three string resources below is
        // formatted with the device name as its argument.
        FontUtil.overrideFonts(inflater.getContext(), view);
        ((TextView) view.findViewById(R.id.title_textview)).setText(getString(R.string.out_of_range, mDevice.getName()));
        ((TextView) view.findViewById(R.id.subtitle_textview)).setText(getString(R.string.may_be_far_or_off, mDevice.getName()));
        ((TextView) view.findViewById(R.id.message_textview)).setText(getString(R.string.turn_on_and_come_in_range, mDevice.getName()));
        view.findViewById(R.id.troubleshoot_textview).setOnClickListener(this);
        ((ImageView) view.findViewById(R.id.switch_imageview)).setColorFilter(Color.WHITE);
        view.findViewById(R.id.cancel_button).setOnClickListener(this);
        view.findViewById(R.id.try_again_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The androidx onAttach(Context) also calls this overload when the host is an activity, so
        // attachListener can run twice; both runs assign the same object.
        attachListener(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    /**
     * Throws a RuntimeException when the host does not implement the listener, so a host missing
     * the interface crashes at attach instead of silently ignoring try-again.
     */
    private void attachListener(Context context) {
        if (context instanceof OnOutOfRangeInteractionListener) {
            mListener = (OnOutOfRangeInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnOutOfRangeInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.cancel_button == id) {

            // Ends the host activity itself rather than popping this fragment off a back stack.
            getActivity().finish();

        } else if (R.id.try_again_button == id) {

            // Skips the callback when a click arrives after onDetach has cleared the listener.
            if (null != mListener) {
                mListener.showConnectingToSelectedBulbFragment(mDevice.getMacAddress());
            }

        } else if (R.id.troubleshoot_textview == id) {

            String url = "";
            if (!TextUtils.isEmpty(url)) {
                AppHelper.openWeb(v.getContext(), url);
            }

        }
    }

    /**
     * Implemented by the host activity; it receives the same MAC bytes this fragment was created
     * with.
     */
    public interface OnOutOfRangeInteractionListener {

        void showConnectingToSelectedBulbFragment(byte[] macAddress);

    }

}
