/*
 * Runs the firmware update for one bulb and shows its progress in two ways: a percentage text and
 * a clipped view that grows upward. The device is found by the MAC in the arguments, or built as a
 * placeholder. onActivityCreated builds one ServiceAgentProgressCallback and passes it to
 * ILFirmwareManager. The callback updates the views held in fields and, on success or failure,
 * tells the host activity, which must implement OnFirmwareUpdatesInteractionListener. Because the
 * fragment is retained, its device and callback stay in place when the activity is recreated.
 */
package com.velnovex.fragments.firmwareupdate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ILFirmwareManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.serviceagents.ServiceAgentProgressCallback;
import com.velnovex.utils.FontUtil;

public class FirmwareUpdatesFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_PARAM_BYTE_ARRAY = "mac_address";

    private TextView mProgressTextView;
    private Button mCancelButton;

    /**
     * Clipped container whose visible part follows the update percentage.
     */
    private ViewClipperLayout mViewClipperLayout;

    /**
     * Set once the update has started, and checked in onActivityCreated so the update is not
     * started a second time.
     */
    private ServiceAgentProgressCallback mCallback;

    private Device mDevice;

    private OnFirmwareUpdatesInteractionListener mListener;

    public static FirmwareUpdatesFragment newInstance(byte[] macBytes) {
        FirmwareUpdatesFragment fragment = new FirmwareUpdatesFragment();
        Bundle args = new Bundle();
        args.putByteArray(ARG_PARAM_BYTE_ARRAY, macBytes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept across a rotation, so the running update and its callback stay with this fragment.
        setRetainInstance(true);
        if (getArguments() != null) {
            byte[] macBytes = getArguments().getByteArray(ARG_PARAM_BYTE_ARRAY);
            mDevice = ConfigurationManager.sharedInstance().deviceByMacAddress(macBytes);
            if (mDevice == null) {
                mDevice = new Device();
                mDevice.setMacAddress(macBytes);
                mDevice.setName("Bulb(" + mDevice.macAddressString() + ")");
            }
        }
    }

    @SuppressLint("WrongViewCast")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_firmware_update, container, false);
        FontUtil.overrideFonts(inflater.getContext(), v);

        // The view with this id must be a ViewClipperLayout, or the cast throws when the view is
        // created.
        mViewClipperLayout = (ViewClipperLayout) v.findViewById(R.id.viewclipperlayout);
        mProgressTextView = (TextView) v.findViewById(R.id.progress_textview);
        mCancelButton = (Button) v.findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(this);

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

    private void attachListener(Context context) {
        if (context instanceof OnFirmwareUpdatesInteractionListener) {
            mListener = (OnFirmwareUpdatesInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFirmwareUpdatesInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The text resets to 0 percent whenever the views are made again, until the next progress
        // report replaces it.
        mProgressTextView.setText(mProgressTextView.getContext().getString(R.string.fw_update_update_progress, 0));

        // The callback is created and the update started here, after onCreateView has set the
        // views it touches. A view made again during the update keeps that update: the callback
        // reads the views from this fragment's fields.
        if (mCallback != null) {
            return;
        }
        mCallback = new ServiceAgentProgressCallback() {
            @Override
            public void onProgress(final int progress, final String message) {
                Log.d("FirmwareUpdatesFragment", "onProgress - progress: " + progress + ", message: " + message);
                // Progress changes are posted to the text view's queue, so they run on the UI
                // thread whichever thread reports them.
                mProgressTextView.post(new Runnable() {
                    @Override
                    public void run() {
                        // A negative progress value leaves the text unchanged.
                        if (progress >= 0) {
                            mProgressTextView.setText(
                                    mProgressTextView.getContext().getString(R.string.fw_update_update_progress, progress));
                        }
                        // Only a positive value different from the current one changes the clip.
                        // For example, progress 40 on a 300-pixel view puts the clip's top at 180
                        // and shows the bottom 120 pixels.
                        if (mViewClipperLayout.getPercent() != progress && progress >0) {
                            mViewClipperLayout.setPercent(progress);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(Object response) {
                Log.d("FirmwareUpdatesFragment", "onSuccess - response: " + response);
                mProgressTextView.setText(R.string.fw_update_success);
                // The success text stays for one second before the host moves to the completion
                // screen.
                mProgressTextView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.showFirmwareUpdateComplete(mDevice.getMacAddress());
                        }
                    }
                }, 1000);
            }

            @Override
            public void onFailure(Exception error) {
                Log.e("FirmwareUpdatesFragment", "onFailure: error: " + error, error);
                mProgressTextView.setText(R.string.fw_update_failed);
                // Failure goes straight to the failed screen with this bulb's MAC, with no delay.
                if (mListener != null) {
                    mListener.showFirmwareUpdateFailedScreen(mDevice.getMacAddress());
                }
            }
        };

        // Starts the update once, using the callback built above.
        ILFirmwareManager.sharedInstance().updateFirmwareForDevice(mDevice, mCallback);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel_button) {
            // Cancel finishes the host activity.
            getActivity().finish();
        }
    }

    /**
     * Host navigation for the two outcomes of the update. Both methods receive the bulb's MAC
     * bytes.
     */
    public interface OnFirmwareUpdatesInteractionListener {
        void showFirmwareUpdateComplete(byte[] macBytes);
        void showFirmwareUpdateFailedScreen(byte[] macBytes);
    }

    /**
     * Draws only the bottom part of its children, clipping from the top so that the visible height
     * is the given percentage of the view's height. The value starts at 1.
     */
    public static class ViewClipperLayout extends FrameLayout {

        /**
         * Percentage of clipping. Valid range is between 0 and 100.
         */
        private int mPercent = 1;

        public ViewClipperLayout(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public ViewClipperLayout(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The stored percent is applied again after each layout, because the clip rectangle
            // depends on the size. Before the first layout the height is 0 and the rectangle is
            // empty.
            super.onLayout(changed, left, top, right, bottom);
            setPercent(mPercent);
        }

        public void setPercent(int percent) {
            mPercent = percent;

            // The clip's top edge is the hidden share of the height. At height 200 and percent 25
            // it is 150, so the bottom 50 pixels show. Percent 100 shows everything and 0 shows
            // nothing.
            int minHeight = (int) (getHeight() * ((100 - mPercent) / 100f));
            Rect rect = new Rect(0, minHeight, getWidth(), getHeight());
                ViewCompat.setClipBounds(this, rect);
            // Redraws so that the new clip bounds take effect at once.
            invalidate();
        }

        public int getPercent() {
            return mPercent;
        }
    }
}
