/*
 * Starts a BLE connection to the hub whose MAC string came in the arguments and races it against a
 * 15-second timer on the main handler. mConnecting marks an attempt in progress. Whichever of
 * success, failure or timeout comes first clears the flag and the timer, and anything arriving
 * later returns early. On success the host gets onConnected; on failure the screen switches to a
 * retry state and the host gets onConnectionError. The single button finishes the activity while
 * connecting and starts a new attempt otherwise.
 */
package com.velnovex.fragments.lightlink;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;

/**
 * Connects to the hub over BLE and reports the outcome to the host. A failure or no answer within
 * 15 s shows a retry button.
 */
public class ConnectingToBleFragment extends Fragment {

    public static final String TAG = ConnectingToBleFragment.class.getSimpleName();
    private static final String ARG_MAC = "ARG_MAC";
    private static final long TIMEOUT_MS = 15000;

    private OnFragmentInteractionListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private View mProgress;
    private TextView mTvMessage;
    private Button mButton;
    /**
     * True from connect until the first outcome; it also decides whether the button cancels or
     * retries.
     */
    private boolean mConnecting;

    /**
     * mac is the hub address as VelnovexSDK.bytesToString writes it.
     */
    public static ConnectingToBleFragment newInstance(String mac) {
        ConnectingToBleFragment fragment = new ConnectingToBleFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MAC, mac);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connecting_to_selected_bulb, container, false);
        mProgress = view.findViewById(R.id.progressbar);
        mTvMessage = view.findViewById(R.id.bottom_textview);
        ((TextView) view.findViewById(R.id.top_textview)).setText(R.string.connecting);
        mButton = view.findViewById(R.id.cancel_button);
        mButton.setOnClickListener(v -> {
            if (mConnecting) {
                getActivity().finish();
            } else {
                connect();
            }
        });
        // The first attempt starts as soon as the views exist, with no user action.
        connect();
        return view;
    }

    private void connect() {
        mConnecting = true;
        mProgress.setVisibility(View.VISIBLE);
        mTvMessage.setText("Keep your phone close to the hub.");
        mButton.setText(R.string.button_cancel);
        // The timer is posted before connectBulb, so an attempt that never answers still ends in
        // the failure state after 15 s.
        mHandler.postDelayed(() -> onFailed("No answer from the hub"), TIMEOUT_MS);
        // getArguments is expected to be non-null because instances come from newInstance, which
        // always sets ARG_MAC.
        BulbManager.sharedInstance().connectBulb(BulbManager.macStringToBytes(getArguments().getString(ARG_MAC)), new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                // A success arriving after a timeout or failure is ignored, so the host is never
                // told it is connected after it has been told of an error.
                if (!mConnecting) return;
                mConnecting = false;
                // Removes the pending timeout along with anything else posted on this handler.
                mHandler.removeCallbacksAndMessages(null);
                if (mListener != null) mListener.onConnected();
            }

            @Override
            public void onFailure(Exception ex) {
                // A connect already under way answers later; the timeout covers it.
                if (ex.getMessage() == null || !ex.getMessage().startsWith("Already has pending connect request")) {
                    onFailed(ex.getMessage());
                }
            }
        });
    }

    private void onFailed(String reason) {
        // The guard makes a second failure, or a timeout after a reported failure, a no-op.
        if (!mConnecting) return;
        Log.w(TAG, "Could not connect to the hub: " + reason);
        mConnecting = false;
        mHandler.removeCallbacksAndMessages(null);
        // When detached, the state is still reset, but no view or host update happens.
        if (mListener == null) return;
        mProgress.setVisibility(View.GONE);
        mTvMessage.setText("Could not connect to the hub. Make sure it is powered and close by.");
        mButton.setText("Try again");
        mListener.onConnectionError();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels the timer so onFailed cannot fire for a fragment that is no longer attached.
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onConnected();

        void onConnectionError();
    }
}
