/*
 * Lists commands supplied by the host activity in a RecyclerView and offers a button that opens a
 * web page for managing the assistant. The host must implement
 * OnGoogleAsstHistoryInteractionListener, or attaching throws. While resumed, a local broadcast
 * receiver listens for three notifications. Each notification cancels and reposts one shared
 * runnable one second later, so a burst of broadcasts leads to a single refresh. updateAdapter
 * does that refresh, and also runs on resume and attach, but only once both the adapter and the
 * listener exist.
 */
package com.velnovex.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.adapters.IftttHistoryAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.models.Command;
import com.velnovex.data.utils.AppHelper;
import com.velnovex.widgets.CenteredLeftDrawableButton;

import java.util.List;

public class GoogleAsstHistoryFragment extends Fragment {
    public static final String TAG = GoogleAsstHistoryFragment.class.getSimpleName();
    private final static String LOG_TAG = GoogleAsstHistoryFragment.class.getSimpleName();

    private OnGoogleAsstHistoryInteractionListener mListener;
    private BroadcastReceiver mReceiver;
    private Runnable mCommandsAddedToHistoryRunnable;
    private IftttHistoryAdapter mAdapter;

    public GoogleAsstHistoryFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment GoogleAsstHistoryFragment.
     */
    public static GoogleAsstHistoryFragment newInstance() {
        GoogleAsstHistoryFragment fragment = new GoogleAsstHistoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve passed arguments
        Bundle args = getArguments();

        // Kept in a field so the same instance can be removed and posted again, which is what
        // merges several broadcasts into one update.
        mCommandsAddedToHistoryRunnable = new Runnable() {
            public void run() {
                updateAdapter();
            }
        };

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(LOG_TAG, "Received broadcast: " + intent.getAction());
                // getView() is null before onCreateView and after the view is destroyed; such
                // broadcasts are dropped, and the next onResume refreshes anyway.
                View view = getView();
                if (view != null) {
                    view.removeCallbacks(mCommandsAddedToHistoryRunnable);
                    // Example: broadcasts at 0 ms and 400 ms give one update at about 1400 ms,
                    // because the second removes the first pending post.
                    view.postDelayed(mCommandsAddedToHistoryRunnable, 1000);
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mReceiver = null;
        mCommandsAddedToHistoryRunnable = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // One receiver is registered under three filters; the single unregisterReceiver call in
        // onPause removes all of its registrations.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("NOTIF_POLLING_ENABLED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("NOTIF_POLLING_DISABLED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("NOTIF_COMMANDS_HISTORY_MANAGER_CACHE_SAVED"));
        updateAdapter();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    private void updateAdapter() {
        // Attach comes before onCreateView, so the call from attachListener finds no adapter yet,
        // and onResume does the first real fill.
        if ((mAdapter != null) && (mListener != null)) {
            mAdapter.setCommands(mListener.getCommands());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ifttt_history, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        mAdapter = new IftttHistoryAdapter();
        recyclerView.setAdapter(mAdapter);

        // The view is cast to CenteredLeftDrawableButton, so the layout must declare that type or
        // the cast throws ClassCastException.
        Button manageButton = (CenteredLeftDrawableButton) view.findViewById(R.id.manage_button);
        manageButton.setText(R.string.manage_google_asst);
        manageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppHelper.openWeb(getActivity(), "https://www.vendor.example/google");
            }
        });

        return view;
    }

    /**
     * Both edit helpers do nothing and report false until onCreateView has created the adapter.
     */
    public void endEditMode() {
        if (mAdapter != null) {
            mAdapter.endEditMode();
        }
    }

    public boolean isEditing() {
        return mAdapter != null ? mAdapter.isEditing() : false;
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
     * AndroidX Fragment's onAttach(Context) also calls the deprecated onAttach(Activity) when the
     * context is an Activity, so this check and refresh can run twice per attach. A host that does
     * not implement the interface gets a RuntimeException naming it.
     */
    private void attachListener(Context context) {
        if (context instanceof OnGoogleAsstHistoryInteractionListener) {
            mListener = (OnGoogleAsstHistoryInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnGoogleAsstHistoryInteractionListener");
        }
        updateAdapter();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment; it supplies the commands shown in the history list.
     */
    public interface OnGoogleAsstHistoryInteractionListener {
        /**
         * Called on every refresh; the returned list goes straight to the adapter's setCommands.
         */
        List<Command> getCommands();
    }
}
