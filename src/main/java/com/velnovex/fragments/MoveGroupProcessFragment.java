/*
 * Moves a device from its current group to a chosen group while showing progress. onCreate
 * resolves the device, the target group and the device's current group from the shared
 * configuration using the ids in the arguments. The view starts a blink straight away, or in BLE
 * mode through checkConnection, whose isMovingStarted flag makes sure the blink starts only once.
 * Progress from either the blink or changeGroup callback goes through updateProgress: at 25 it
 * opens a blink dialog, and at 100 it moves the device in the local configuration and opens a
 * completion dialog. The dialog callbacks choose between running changeGroup, blinking again, or
 * finishing the activity.
 */
package com.velnovex.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.velnovex.logger.Log;

import com.velnovex.VelnovexApp;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.dialogs.YesNoDialog;

/**
 * One onYesClick/onNoClick pair serves three dialogs, which are told apart by the request code
 * each dialog was given.
 */
public class MoveGroupProcessFragment extends Fragment implements YesNoDialog.OnButtonClickistener {

    private static final String BUNDLE_KEY_DEVICE_ID = "dev_id";
    private static final String BUNDLE_KEY_GROUP_ID = "grp_id";
    /**
     * Request codes for the blink question, the completion notice and the changeGroup failure
     * alert.
     */
    private static final int ON_BLINK_MOVE_CLICK = 102;
    private static final int ON_COMPLETE_MOVE = 103;
    private static final int ON_ALERT_CLICK = 104;
    public static final String TAG = MoveGroupProcessFragment.class.getSimpleName();

    private Group oldGroup;
    private Group newGroup;
    private Device device;

    private TextView tvDeviceName;
    private TextView tvGroupName;
    private TextView tvNewGroupName;
    private TextView tvMoveMessage;
    private TextView tvProgress;

    private ProgressBar progressMove;

    /**
     * isMovingStarted guards the blink start in checkConnection; isMovingCompleted is set at 100%,
     * after which updateProgress ignores any further values.
     */
    private boolean isMovingStarted = false;
    private boolean isMovingCompleted = false;
    /**
     * Created in onCreate on the main thread; it only carries the delayed connection check and is
     * cleared in onDestroy.
     */
    private Handler mHandler;

    public static MoveGroupProcessFragment newInstance(int devId, int grpId) {
        MoveGroupProcessFragment fragment = new MoveGroupProcessFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_KEY_DEVICE_ID, devId);
        bundle.putInt(BUNDLE_KEY_GROUP_ID, grpId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        if (getArguments() != null) {
            // A missing key falls back to id 0. oldGroup is looked up before any move, so it is
            // the group that still holds the device and supplies the source id for changeGroup.
            newGroup = ConfigurationManager.sharedInstance().configuration.groupByGroupID(getArguments().getInt(BUNDLE_KEY_GROUP_ID, 0));
            device = ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(getArguments().getInt(BUNDLE_KEY_DEVICE_ID, 0));
            oldGroup = ConfigurationManager.sharedInstance().configuration.groupByDeviceID(device.getDeviceID());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_move_group_process, container, false);
        tvDeviceName = (TextView) rootView.findViewById(R.id.tv_device_name);
        tvGroupName = (TextView) rootView.findViewById(R.id.tv_group_name);
        tvNewGroupName = (TextView) rootView.findViewById(R.id.tv_new_group_name);
        tvMoveMessage = (TextView) rootView.findViewById(R.id.tv_move_msg);
        tvProgress = (TextView) rootView.findViewById(R.id.tv_progress);
        progressMove = (ProgressBar) rootView.findViewById(R.id.progress_move);
        // setUpData writes to the views, so it must run after they are assigned.
        setUpData();
        return rootView;
    }

    private void setUpData() {
        tvDeviceName.setText(device.getName());
        tvGroupName.setText(oldGroup.getName());
        tvNewGroupName.setText(newGroup.getName());
        // In BLE mode checkConnection runs at once, sets isMovingStarted and posts the blink; the
        // timed call 5 s later finds the flag set and does nothing.
        if (SocketManager.sharedManager().shouldUseBle()) {
            checkConnection();
            startConnectionTimerOnBle();
        } else {
            startMoveProcess();//Blink
        }
    }

    private void startConnectionTimerOnBle() {
        final MoveGroupProcessFragment fragment = this;
        // The lambda keeps a reference to this fragment until it runs or onDestroy removes it.
        mHandler.postDelayed(() -> fragment.checkConnection(), 5000);
    }

    private void checkConnection() {
        if (!isMovingStarted) {
            isMovingStarted = true;
            // Posting to the view queues the blink on the main thread instead of starting it
            // inside the current call.
            tvMoveMessage.post(() -> startMoveProcess());
        }
    }

    private void startMoveProcess() {
        tvMoveMessage.setText(getString(R.string.blinking_device));
        // Each Integer the callback delivers is passed to updateProgress; responses of any other
        // type are only logged.
        BulbManager.sharedInstance().blinkBulbWithProgress(device, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object responseData) {
                super.onSuccess(responseData);
                Log.i(TAG, "blink res" + responseData);
                if (responseData instanceof Integer) {
                    int progress = ((Integer) responseData).intValue();
                    updateProgress(progress);
                }
            }
        });
    }

    /**
     * May be called from callback threads, so all view work is posted to progressBar's queue to
     * run on the main thread. The completion flag is checked before posting, so a value posted
     * before 100 is handled still runs.
     */
    public void updateProgress(int progress) {
        if (!isMovingCompleted) {
            progressMove.post(() -> {
                progressMove.setProgress(progress);
                tvProgress.setText(progress + "%");
                // Exact matches only: a sequence such as 24 then 26 never opens the blink dialog,
                // and only a value of exactly 100 completes the move.
                if (progress == 25) {
                    showBlinkAlert();
                } else if (progress == 100) {
                    isMovingCompleted = true;
                    tvMoveMessage.setText(getString(R.string.completed));
                    // The socket skip is turned back off only when BLE mode is off.
                    if (!VelnovexApp.sharedInstance().isBleModeOn()) {
                        SocketManager.sharedManager().setSkippingSocketOn(false);
                    }
                    Log.i("Change Group", "Device:" + device.getName() + " grp:" + newGroup.getName());
                    // Configuration manager may fetch config in background while moving group
                    // so preventing config to update while group change is under process
                    ConfigurationManager.sharedInstance().setStopConfigFetching(true);
                    // Updates only the local configuration; the gateway is told later, from the
                    // completion dialog.
                    ConfigurationManager.sharedInstance().configuration.moveDevice(device, newGroup);
                    // Together with the line above, this pauses configuration fetching for the
                    // moveDevice call and the 500 ms that follow.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> ConfigurationManager.sharedInstance().setStopConfigFetching(false), 500);
                    showCompleteMove();
                }
            });
        }
    }

    private void showBlinkAlert() {
        YesNoDialog dialog = YesNoDialog.newInstance(getString(R.string.msg_blink_device), getString(R.string.title_blink_device), getString(R.string.alert_button_no), getString(R.string.alert_button_yes));
        // The target fragment and request code let the dialog report back to onYesClick or
        // onNoClick with ON_BLINK_MOVE_CLICK.
        dialog.setTargetFragment(this, ON_BLINK_MOVE_CLICK);
        dialog.show(getFragmentManager(), "YesNoDialog");
    }

    private void showCompleteMove() {
        // The null second label gives this dialog a single button; onYesClick's last branch
        // handles ON_COMPLETE_MOVE.
        YesNoDialog dialog = YesNoDialog.newInstance(getString(R.string.msg_device_moved), getString(R.string.title_moving_device), getString(R.string.alert_button_ok), null);
        dialog.setTargetFragment(this, ON_COMPLETE_MOVE);
        dialog.show(getFragmentManager(), "YesNoDialog");
    }

    private void changeGroupOfVelnovex() {
        // Progress values arrive the same way as from the blink, so reaching 100 here completes
        // the move through updateProgress.
        BulbManager.sharedInstance().changeGroup(device, oldGroup.getGroupID(), newGroup.getGroupID(), new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object responseData) {
                Log.i(TAG, "changeGroup" + responseData);
                if (responseData instanceof Integer) {
                    int progress = ((Integer) responseData).intValue();
                    updateProgress(progress);
                }
            }

            @Override
            public void onFailure(Exception ex) {
                // A null activity means the fragment has detached, so no dialog is shown.
                if (getActivity() == null)
                    return;

                // The failure callback's thread is not guaranteed, so the dialog is built on the
                // main looper; it uses setListener and the child fragment manager instead of a
                // target fragment.
                new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        YesNoDialog dialog = YesNoDialog.newInstance(getString(R.string.error_move_device), getString(R.string.warning), getString(R.string.button_cancel), getString(R.string.button_retry));
                        dialog.setListener(MoveGroupProcessFragment.this, MoveGroupProcessFragment.ON_ALERT_CLICK);
                        dialog.show(getChildFragmentManager(), null);
                    }
                });
            }
        });
    }

    @Override
    public void onYesClick(int requestCode) {
        if (requestCode == ON_BLINK_MOVE_CLICK) {
            startMoveProcess();//Blink
            // Resets the bar and label to 0% at once; isMovingCompleted is still false here, so
            // the value is accepted.
            updateProgress(0);
        } else if (requestCode == ON_ALERT_CLICK) { //Cancel
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else {
            // In BLE mode the gateway configuration is marked as not sent before the credentials
            // go out; the activity then finishes with RESULT_OK.
            if (SocketManager.sharedManager().shouldUseBle()) {
                ConfigurationManager.sharedInstance().configuration.setGatewayConfigSend(false);
            }
            BulbManager.sharedInstance().sendCredentialToGateway();
            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }
    }

    @Override
    public void onNoClick(int requestCode) {
        // Starts the real group change and replaces the blink message with the moving message.
        if (requestCode == ON_BLINK_MOVE_CLICK) {
            tvMoveMessage.setText(getString(R.string.msg_moving_device));
            changeGroupOfVelnovex();
        } else { //ON_ALERT_CLICK
            startMoveProcess();//Blink
            updateProgress(0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending delayed work, including the 5 s connection check. The 500 ms re-enable
        // of config fetching runs on its own handler and is kept.
        mHandler.removeCallbacksAndMessages(null);
    }
}
