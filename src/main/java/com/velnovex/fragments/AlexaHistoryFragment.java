/*
 * Shows the host activity's Alexa command list in a RecyclerView and keeps it current. onAttach
 * takes the host as the command source, onCreateView makes the adapter, and updateAdapter copies
 * the host's commands into it whenever both exist. While the fragment is resumed, a local
 * broadcast receiver listens for polling and history-cache notifications and schedules a delayed
 * refresh through the fragment's view; onPause unregisters it. Edit-mode calls are passed on to
 * the adapter.
 */
package com.velnovex.fragments;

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

import java.util.List;

/**
 * Lists the Alexa commands the host activity supplies. Refreshes on resume, and one second after
 * polling or history-cache broadcasts.
 */
public class AlexaHistoryFragment extends Fragment {

    public static final String TAG = AlexaHistoryFragment.class.getSimpleName();
    private static final String LOG_TAG = AlexaHistoryFragment.class.getSimpleName();

    private OnAlexaHistoryInteractionListener mListener;
    private IftttHistoryAdapter mAdapter;
    private BroadcastReceiver mReceiver;
    /**
     * One instance kept from onCreate, so removeCallbacks can find the refresh posted by an
     * earlier broadcast.
     */
    private Runnable mCommandsAddedToHistoryRunnable;

    public static AlexaHistoryFragment newInstance() {
        AlexaHistoryFragment fragment = new AlexaHistoryFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public AlexaHistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCommandsAddedToHistoryRunnable = this::updateAdapter;
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(LOG_TAG, "Received broadcast: " + intent.getAction());
                // With no view the broadcast is ignored, since there is nowhere to post the
                // refresh and no list to update.
                View view = getView();
                // A burst of broadcasts gives one refresh a second after the last one.
                if (view != null) {
                    view.removeCallbacks(mCommandsAddedToHistoryRunnable);
                    // Broadcasts at 0 and 400 ms give a single refresh at 1400 ms.
                    view.postDelayed(mCommandsAddedToHistoryRunnable, 1000);
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver was already unregistered in onPause; this only drops the references.
        mReceiver = null;
        mCommandsAddedToHistoryRunnable = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        // Three registrations of one receiver; the single unregisterReceiver call in onPause
        // removes all of them.
        manager.registerReceiver(mReceiver, new IntentFilter("NOTIF_POLLING_ENABLED"));
        manager.registerReceiver(mReceiver, new IntentFilter("NOTIF_POLLING_DISABLED"));
        manager.registerReceiver(mReceiver, new IntentFilter("NOTIF_COMMANDS_HISTORY_MANAGER_CACHE_SAVED"));
        // Refreshes on every resume because broadcasts sent while paused were not received.
        updateAdapter();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so each resume starts with
        // no earlier registrations.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    private void updateAdapter() {
        // Does nothing until both the adapter and the host listener exist. onAttach calls it
        // before onCreateView has made the adapter, so the first real fill comes from onResume.
        if (mAdapter != null && mListener != null) {
            mAdapter.setCommands(mListener.getCommands());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ifttt_history, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), RecyclerView.VERTICAL, false));
        // Each new view gets a new adapter; updateAdapter then writes into the one the latest view
        // holds.
        mAdapter = new IftttHistoryAdapter();
        recyclerView.setAdapter(mAdapter);

        Button manageButton = view.findViewById(R.id.manage_button);
        // Relabels the layout's manage button for Alexa and points it at a web page.
        manageButton.setText("Manage Alexa");
        manageButton.setOnClickListener(v -> AppHelper.openWeb(getActivity(), "https://www.velnovex.co/alexa"));
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnAlexaHistoryInteractionListener) {
            mListener = (OnAlexaHistoryInteractionListener) context;
        } else {
            // A host without the interface fails when the fragment attaches, not on the first
            // refresh.
            throw new RuntimeException(context.toString() + " must implement OnAlexaHistoryInteractionListener");
        }
        updateAdapter();
    }

    public void endEditMode() {
        // Before onCreateView there is no adapter and this does nothing.
        if (mAdapter != null) {
            mAdapter.endEditMode();
        }
    }

    /**
     * False until the view and its adapter exist.
     */
    public boolean isEditing() {
        return mAdapter != null && mAdapter.isEditing();
    }

    /**
     * Implemented by the host: supplies the commands the list shows.
     */
    public interface OnAlexaHistoryInteractionListener {
        List<Command> getCommands();
    }
}
