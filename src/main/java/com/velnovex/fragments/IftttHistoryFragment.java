/*
 * Lists command history in a vertical RecyclerView, pulling the commands from the host activity,
 * which must implement OnIftttHistoryInteractionListener. While resumed, it listens for three
 * local broadcasts and reloads the list one second after the last of them, so a burst causes a
 * single refresh. Edit mode belongs to the adapter. endEditMode and isEditing pass through to it
 * and do nothing before the view exists.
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

public class IftttHistoryFragment extends Fragment {

    public interface OnIftttHistoryInteractionListener {
        List<Command> getCommands();
    }

    public static final String TAG = IftttHistoryFragment.class.getSimpleName();
    private static final String LOG_TAG = IftttHistoryFragment.class.getSimpleName();

    private OnIftttHistoryInteractionListener mListener;

    private IftttHistoryAdapter mAdapter;
    private BroadcastReceiver mReceiver;
    /**
     * Posted on the fragment's view, so it only runs while a view exists. The same instance is
     * reused so that removeCallbacks can cancel a pending run.
     */
    private Runnable mCommandsAddedToHistoryRunnable;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment IftttHistoryFragment.
     */
    public static IftttHistoryFragment newInstance() {
        IftttHistoryFragment fragment = new IftttHistoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public IftttHistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();

        mCommandsAddedToHistoryRunnable = new Runnable() {
            @Override
            public void run() {
                updateAdapter();
            }
        };

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                Log.i(LOG_TAG, "Received broadcast: " + intent.getAction());

                View view = getView();
                if (view != null) {
                    // Cancelling before reposting debounces the updates: broadcasts at 0 ms and
                    // 600 ms give one update at 1600 ms.
                    view.removeCallbacks(mCommandsAddedToHistoryRunnable);
                    view.postDelayed(mCommandsAddedToHistoryRunnable, 1000); // wait 1000 ms before updating the adapter.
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

        // Three registrations of the same receiver, one per action. The single unregister in
        // onPause removes all of them.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("NOTIF_POLLING_ENABLED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("NOTIF_POLLING_DISABLED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("NOTIF_COMMANDS_HISTORY_MANAGER_CACHE_SAVED"));

        // Reloads immediately on resume, because broadcasts sent while paused were not received.
        updateAdapter();
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    private void updateAdapter() {
        // Needs both the adapter from onCreateView and the host from attach. At first attach the
        // adapter does not exist yet, so the call in onResume is the one that fills the list.
        if (mAdapter != null && mListener != null) {
            mAdapter.setCommands(mListener.getCommands());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ifttt_history, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(view.getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        mAdapter = new IftttHistoryAdapter();
        recyclerView.setAdapter(mAdapter);

        view.findViewById(R.id.manage_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.openWeb(getActivity(), "https://ifttt.com/velnovex");
            }
        });

        return view;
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
        if (context instanceof OnIftttHistoryInteractionListener) {
            mListener = (OnIftttHistoryInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnIftttHistoryInteractionListener");
        }

        updateAdapter();
    }

    public void endEditMode() {
        if (mAdapter != null) {
            mAdapter.endEditMode();
        }
    }

    /**
     * Returns false when no view has been created yet.
     */
    public boolean isEditing() {
        if (mAdapter != null) {
            return mAdapter.isEditing();
        }
        return false;
    }
}
