/*
 * Lists schedule-write statuses from ScheduleWriteManager, with a percentage bar of items no
 * longer waiting and an empty message when there are none. A local broadcast receiver created in
 * onCreate is registered in onResume and unregistered in onPause, so broadcasts update the list,
 * bar and visibility only while the fragment is resumed. onResume also reloads everything once.
 * The receiver uses mAdapter, which onCreateView builds before onResume registers it.
 */
package com.velnovex.dialogs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.adapters.SchedulingProgressAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ScheduleWriteManager;

public class SchedulingProgressFragment extends DialogFragment {
    public static final String TAG = SchedulingProgressFragment.class.getSimpleName();

    private View mEmptyMessageView;
    private RecyclerView mStatusRecyclerView;

    private SchedulingProgressAdapter mAdapter;
    private ProgressBar mProgressBar;

    private BroadcastReceiver mReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME,
                 R.style.EditVelnovexDialogStyle);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An empty data string reloads the whole list. Otherwise the string must hold at
                // least two comma-separated parts, the second an integer, which together look up
                // one status; only that item is updated, and only if it is found.
                if ("NOTIF_SCHEDULE_WRITE_STATUS_UPDATE".equals(intent.getAction())) {
                    String dataString = intent.getDataString();
                    if (TextUtils.isEmpty(dataString)) {
                        mAdapter.updateList();
                    } else {
                        String[] split = dataString.split(",");
                        ScheduleWriteManager.ScheduleWriteStatus status = ScheduleWriteManager.sharedInstance().getScheduleWriteStatusFor(split[0], Integer.parseInt(split[1]));
                        if (status != null) {
                            mAdapter.itemChanged(status);
                        }
                    }
                }
                // Runs for every received intent, including ones whose action does not match.
                updateProgress();
                updateVisibility();
            }
        };
    }

    private void updateProgress() {
        int max = mAdapter.getItemCount();
        int count = mAdapter.getNonWaitingItemsCount();
        // Percent of items past the waiting state: 3 of 4 gives 75, and 4 of 4 gives 100, which
        // hides the bar. With no items, 0f/0f is NaN, and casting NaN to int gives 0.
        int progress = (int) ((float) count / (float) max * 100f);
        if (progress < 0) {
            progress = 0;
        }

        mProgressBar.setProgress(progress);

        if (mAdapter.getItemCount() == 0 || progress == 100) {
            mProgressBar.setVisibility(View.GONE);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mReceiver = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requestWindowFeature must come before the dialog's content is set, which DialogFragment
        // does after onCreateDialog returns.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers with the activity as context, matching the unregister call in onPause.
        LocalBroadcastManager
                .getInstance(getActivity())
                .registerReceiver(mReceiver, getIntentFilter());

        // Refreshes on resume because broadcasts sent while paused were not received.
        mAdapter.updateList();
        updateProgress();
        updateVisibility();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);

        super.onPause();
    }

    private IntentFilter getIntentFilter() {
        IntentFilter intent = new IntentFilter();
        intent.addAction("NOTIF_SCHEDULE_WRITE_STATUS_UPDATE");
        return intent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scheduling_progress, container, false);

        mEmptyMessageView = rootView.findViewById(R.id.empty_message_textview);

        mStatusRecyclerView = (RecyclerView) rootView.findViewById(R.id.status_list);
        mStatusRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        mStatusRecyclerView.hasFixedSize();

        mAdapter = new SchedulingProgressAdapter();

        mStatusRecyclerView.setAdapter(mAdapter);

        rootView.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        mProgressBar.setProgress(0);

        // Runs before the adapter has any data; visibility is decided from the manager's status
        // list, not from the adapter.
        updateVisibility();

        return rootView;
    }

    private void updateVisibility() {
         // The null checks make this a no-op until onCreateView has assigned the views.
         if (mEmptyMessageView != null && mStatusRecyclerView != null) {
             // Emptiness is read from ScheduleWriteManager directly, so it can differ from the
             // adapter count used for the progress bar.
             if (ScheduleWriteManager.sharedInstance().getScheduleWriteStatus().size() == 0) {
                 mEmptyMessageView.setVisibility(View.VISIBLE);
                 mStatusRecyclerView.setVisibility(View.GONE);
             } else {
                 mEmptyMessageView.setVisibility(View.GONE);
                 mStatusRecyclerView.setVisibility(View.VISIBLE);
             }
         }
    }
}
