/*
 * Shows the schedules for one scope (the whole network, one group, a virtual group, or a fixed
 * list of conflicting schedule IDs) and lets the user add, edit, reapply or delete them. The scope
 * is fixed when the fragment attaches and is created: the listener's wrapper, a group UID
 * argument, a group id from the activity intent, or the overlap flag. setTodaysScheduleItems
 * rebuilds mScheduleItems from the shared configuration and pushes it to the adapter; it runs on
 * create, resume, selection, configuration updates and successful edits. Tapping a row turns that
 * ScheduleItem into the launch arguments of the matching editor activity for its type. Reapply and
 * delete-all go through a shared-preferences timestamp, keyed by the configuration UID, that
 * spaces these commands at least two minutes apart unless BLE is in use.
 */
package com.velnovex.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.activities.AstroScheduleActivity;
import com.velnovex.activities.BaseActivity;
import com.velnovex.activities.ConfigureScheduleActivity;
import com.velnovex.activities.NetworkControlDetailActivity;
import com.velnovex.activities.ScheduleActivity;
import com.velnovex.adapters.ScheduleListItemsAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.customlistener.RecyclerViewClickListener;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ServerEffectManager;
import com.velnovex.data.managers.ServerPresetManager;
import com.velnovex.data.managers.SettingsManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.DeviceBehavior;
import com.velnovex.data.models.Effect;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.models.Preset;
import com.velnovex.data.models.ScheduleItem;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.fragments.curatedschedules.SelectThemeFragment;
import com.velnovex.fragments.curatedschedules.SelectWhiteFragment;
import com.velnovex.models.VelnovexBulb;
import com.velnovex.models.VelnovexGroup;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.models.SelectableFragment;
import com.velnovex.models.themes.Theme;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.VelnovexUtils;
import com.velnovex.widgets.CenteredLeftDrawableButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment for the schedule list; the host activity must implement OnScheduleInteractionListener
 * or attaching throws.
 */
public class ScheduleFragment extends ConfigurationChangeObserverFragment implements TitleProvider, SelectableFragment,
        RecyclerViewClickListener, YesNoDialog.OnButtonClickistener {

    /**
     * Host callback captured in attachListener and cleared in onDetach; onCreate reads its wrapper
     * to find the UID of a device scope.
     */
    private OnScheduleInteractionListener mListener;

    private static String mGroupUID;
    private VelnovexWrapper mWrapper;
    /**
     * Filtered list the adapter shows; its positions match adapter positions, so
     * recyclerViewListClicked indexes straight into it.
     */
    private ArrayList<ScheduleItem> mScheduleItems = null;
    private RecyclerView mScheduleRecyclerView;
    private ScheduleListItemsAdapter scheduleItemAdapter;
    private int mTopPadding = -1;
    private AppCompatTextView mFirmwareUpdateRequiredTextView;
    private BroadcastReceiver mReceiver;
    private CenteredLeftDrawableButton mAddToSchedule;
    private AppCompatTextView mEmptySchedule1, mEmptySchedule2, mEmptySchedule3;
    /**
     * Milliseconds (20 s) the progress dialog stays up after a delete-all command before the
     * timestamp is saved and the dialog hidden.
     */
    private static final long PROGRESS_DELAY = 20000;
    /**
     * Minimum gap between reapply or delete-all commands sent without BLE: 2 * 60 * 1000 = 120000
     * ms, i.e. two minutes.
     */
    private static final long SCHEDULE_TIME_INTERVAL = 2 * 60 * 1000;
    /**
     * Request codes passed to YesNoDialog so onNoClick can tell which dialog answered; the timer
     * dialog uses REQUEST_SCHEDULE_VALID_TIME.
     */
    private static final int REQUEST_DELETE_ALL_SCHEDULE = 2453;
    private static final int REQUEST_ON_SCHEDULES_UPDATE = 2454;
    private static final int REQUEST_SCHEDULE_VALID_TIME = 2455;
    /**
     * Group id from the activity intent (-1 when the extra is absent); used only when no group UID
     * is known, and passed to the adapter, the add-schedule intent and delete-all.
     */
    private int groupId;
    private CenteredLeftDrawableButton mDeleteAllButton;
    private View mDividerView, mDividerView2;
    private View mSpaceView, mSpaceView3;
    private CenteredLeftDrawableButton mReapplyButton;

    /**
     * True when no gateway is configured or the gateway reports a BSP version above 52; when false
     * onResume hides the reapply controls.
     */
    private boolean isReapplySupported = false;

    /**
     * Overlap mode: set from the "is_overlap" argument, it limits the list to overLapScheduleId
     * and hides the button bar.
     */
    private boolean isOverlapingSchedules;
    private ArrayList<String> overLapScheduleId;

    /**
     * Runs the delayed steps of delete-all; recreated in onCreateView and cleared with its pending
     * callbacks in onDestroyView.
     */
    private Handler mHandler;

    /**
     * Factory for the normal list; the explicit false overlap flag makes onCreate take the
     * network, group or device filter path.
     */
    public static ScheduleFragment newInstance() {
        ScheduleFragment schedules = new ScheduleFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_overlap", false);
        schedules.setArguments(bundle);
        return schedules;
    }

    /**
     * Factory for the conflict list: setTodaysScheduleItems keeps only schedules whose random UID
     * is in the given list, and an empty result shows the "all conflicting schedules deleted"
     * message.
     */
    public static ScheduleFragment newInstanceForConflictList(ArrayList<String> mOverlapScheduleIds) {
        ScheduleFragment schedules = new ScheduleFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_overlap", true);
        bundle.putStringArrayList("overlap_ids", mOverlapScheduleIds);
        schedules.setArguments(bundle);
        return schedules;
    }

    public ScheduleFragment() {
        Calendar.getInstance();
    }

    @Override
    public void onConfigurationUpdated() {
        refreshUI();
    }

    /**
     * Single refresh entry used by configuration updates and by successful editor results.
     */
    private void refreshUI() {
        Log.d("ScheduleFragment", "refreshUI");
        setTodaysScheduleItems();
    }

    /**
     * Both selection helpers go straight to the adapter, so they must not be called before
     * onCreateView has built it.
     */
    public void selectAll() {
        scheduleItemAdapter.selectAll();
    }

    public void unSelectAll() {
        scheduleItemAdapter.unSelectAll();
    }

    /**
     * A non-empty group UID takes priority; otherwise the numeric groupId is matched as text, e.g.
     * 12 is checked as "12".
     */
    private boolean doesScheduleBelongToGroup(ScheduleItem scheduleItem) {
        if (mGroupUID != null && !TextUtils.isEmpty(mGroupUID))
            return scheduleItem.doesScheduleItemBelongToGroup(mGroupUID);
        return scheduleItem.doesScheduleItemBelongToGroup(String.valueOf(groupId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The capability check is made once per creation, so a gateway change while the fragment
        // lives does not change it.
        isReapplySupported = !SocketManager.sharedManager().isGatewayConfigured() || SocketManager.sharedManager().getBspVersion() > 52;
        mHandler = new Handler();
        // Arguments may hold a group UID, the overlap flag and the list of conflicting IDs;
        // without arguments all three keep their defaults.
        if (getArguments() != null) {
            mGroupUID = getArguments().getString("ARGS_UID");
            isOverlapingSchedules = getArguments().getBoolean("is_overlap");
            overLapScheduleId = getArguments().getStringArrayList("overlap_ids");
        }

        // The activity intent supplies a group id only when no UID came in, so a UID argument wins
        // over the intent extra.
        if (mGroupUID == null) {
            groupId = getActivity().getIntent().getIntExtra("group_id", -1);
        }
        // onAttach runs before onCreate, so mListener is already set here; a wrapper that wraps a
        // Device gives the device's UID as the filter key.
        if (mGroupUID == null && mListener != null && mListener.getCurrentWrapper() != null) {
            if (mListener.getCurrentWrapper().getWrappedObject() instanceof Device) {
                Device device = (Device) mListener.getCurrentWrapper().getWrappedObject();
                mGroupUID = device.getUID();
            }
        }

        // Filled before any view exists; setTodaysScheduleItems then skips the UI part because
        // mScheduleRecyclerView is still null.
        mScheduleItems = new ArrayList<ScheduleItem>();
        setTodaysScheduleItems();
        // Progress broadcasts carry "uid:progress" text in the "data" extra; the receiver is
        // registered in onStart and removed in onStop, so updates arrive only while the fragment
        // is started.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("NOTIF_SCHEDULE_WRITE_PROGRESS".equals(intent.getAction())) {
                    String message = intent.getStringExtra("data");
                    onScheduleProgress(message);
                }
            }
        };
    }

    /**
     * Rebuilds mScheduleItems from the configuration's non-deleted schedules, then updates the
     * empty-state texts and the adapter; without a loaded configuration it leaves the current list
     * untouched.
     */
    private void setTodaysScheduleItems() {
        Log.d("ScheduleFragment", "setTodaysScheduleItems");
        if (ConfigurationManager.sharedInstance().configuration == null)
            return;

        ArrayList<ScheduleItem> scheduleItems = ConfigurationManager.sharedInstance().configuration.nonDeletedScheduleItems();
        mScheduleItems = new ArrayList<>();
        for (int i = 0; i < scheduleItems.size(); i++) {
            ScheduleItem scheduleItem = scheduleItems.get(i);
            // The source list is already filtered for deletion, but the isDeleted flag is checked
            // again per item.
            if (scheduleItem.isDeleted) {
                continue;
            }
            // Schedules whose random UID is in the stored deleted list are pruned from the
            // configuration as they are met, so later scans no longer see them.
            if(ConfigurationManager.sharedInstance().configuration.isScheduleAlreadyDeleted(scheduleItem.getRandomUid())){
                ConfigurationManager.sharedInstance().configuration.removeScheduleItem(scheduleItem);
                continue;
            }
            // Filter branches are exclusive and checked in order: overlap IDs, then network scope
            // (no wrapper), then virtual group, then group membership.
            if (isOverlapingSchedules) {
                if (overLapScheduleId != null && overLapScheduleId.contains(scheduleItem.getRandomUid())) {
                    mScheduleItems.add(scheduleItem);
                }
                continue;
            } else if (mWrapper == null) {
                if (scheduleItem.isNetworkSchedule()) {
                    mScheduleItems.add(scheduleItem);
                }
                continue;
            } else if (mWrapper instanceof VelnovexGroup && ((VelnovexGroup) mWrapper).getIsVirtual()) {
                if (scheduleItem.isVirtualGroupSchedule() && scheduleItem.getVirtualGroupId() == mWrapper.getId()) {
                    mScheduleItems.add(scheduleItem);
                }
                continue;
            } else if (!doesScheduleBelongToGroup(scheduleItem))
                continue;
            // A regular group or device schedule is shown only when it still targets at least one
            // bulb.
            if (scheduleItem.bulbs().size() > 0) {
                mScheduleItems.add(scheduleItem);
            }
        }

        // The view fields exist only between onCreateView and onDestroyView; a non-null recycler
        // view means the adapter and empty-state texts are set.
        if (mScheduleRecyclerView != null) {
            // Empty overlap list: hide the list and show only the third message; empty normal
            // list: keep the list visible with the first two messages.
            if (mScheduleItems.isEmpty()) {
                if (isOverlapingSchedules) {
                    mScheduleRecyclerView.setVisibility(View.GONE);
                    mEmptySchedule2.setVisibility(View.GONE);
                    mEmptySchedule1.setVisibility(View.GONE);
                    mEmptySchedule3.setVisibility(View.VISIBLE);
                    mEmptySchedule3.setText("Looks like all conflicting schedules have been deleted. You can go back and create schedule");
                } else {
                    mScheduleRecyclerView.setVisibility(View.VISIBLE);
                    mEmptySchedule3.setVisibility(View.GONE);
                    mEmptySchedule1.setVisibility(View.VISIBLE);
                    mEmptySchedule2.setVisibility(View.VISIBLE);
                }
            } else {
                mScheduleRecyclerView.setVisibility(View.VISIBLE);
                mEmptySchedule3.setVisibility(View.GONE);
                mEmptySchedule1.setVisibility(View.GONE);
                mEmptySchedule2.setVisibility(View.GONE);
            }
            // The adapter gets the new list on every rebuild, so its positions stay aligned with
            // mScheduleItems.
            scheduleItemAdapter.setWrapperList(mScheduleItems);
        }
    }

    /**
     * Toggles reapply mode: the add button becomes the Reapply action and the reapply button
     * becomes Cancel, and the reverse on the way out; the layout weights switch between 1 and 1.2
     * so the two buttons resize.
     */
    private void switchReapplyMode() {
        LinearLayout.LayoutParams space3Params = ((LinearLayout.LayoutParams) mSpaceView3.getLayoutParams());
        LinearLayout.LayoutParams addScheduleButtonParams = ((LinearLayout.LayoutParams) mAddToSchedule.getLayoutParams());

        // Entering reapply mode is refused without BLE when the gateway status is unknown (null)
        // or offline; the dialog is shown and the mode stays off.
        if (!scheduleItemAdapter.isReapplyModeOn()) {
            if (!SocketManager.sharedManager().shouldUseBle()) {
                Boolean gatewayStatus = SocketManager.sharedManager().getGatewayStatus();
                if (gatewayStatus == null || !gatewayStatus) {
                    YesNoDialog.newInstance("looks like your Gateway is not online, please try again later.", "Reapply Schedule", getString(R.string.alert_button_ok),
                            null).show(getChildFragmentManager(), null);
                    return;
                }
            }
            space3Params.weight = 1;
            addScheduleButtonParams.weight = 1;
            // Any earlier selection is cleared so a new reapply starts with nothing selected.
            scheduleItemAdapter.clearSelection();
            mSpaceView3.setLayoutParams(space3Params);
            mAddToSchedule.setLayoutParams(addScheduleButtonParams);

            mAddToSchedule.setText(R.string.reapply);
            mReapplyButton.setText(R.string.button_cancel);
            scheduleItemAdapter.setReapplyModeOn(true);

            // Delete-all controls exist only for group or device scopes, so they are hidden during
            // selection there and shown again on exit.
            if (mWrapper != null) {
                mDividerView.setVisibility(View.GONE);
                mSpaceView.setVisibility(View.GONE);
                mDeleteAllButton.setVisibility(View.GONE);
            }

            // The detail activity's select-all control is shown only while selection mode is on.
            if(getActivity() instanceof NetworkControlDetailActivity){
                ((NetworkControlDetailActivity)getActivity()).showHideSelectAll(true);
            }

        } else {
            // Leaving the mode restores the 1.2 weights and texts without clearing the adapter's
            // selection.
            space3Params.weight = 1.2f;
            addScheduleButtonParams.weight = 1.2f;
            mSpaceView3.setLayoutParams(space3Params);
            mAddToSchedule.setLayoutParams(addScheduleButtonParams);

            mAddToSchedule.setText(R.string.add_schedule);
            mReapplyButton.setText(R.string.select);

            if (mWrapper != null) {
                mDividerView.setVisibility(View.VISIBLE);
                mSpaceView.setVisibility(View.VISIBLE);
                mDeleteAllButton.setVisibility(View.VISIBLE);
            }
            scheduleItemAdapter.setReapplyModeOn(false);

            if(getActivity() instanceof NetworkControlDetailActivity){
                ((NetworkControlDetailActivity)getActivity()).showHideSelectAll(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered for the fragment's visible lifetime only; onStop unregisters
        // the same instance.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver,
                new IntentFilter("NOTIF_SCHEDULE_WRITE_PROGRESS"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
    }

    /**
     * Every resume rebuilds the list, then reapplies the control visibility that depends on scope
     * and on reapply support.
     */
    @Override
    public void onResume() {
        super.onResume();
        setTodaysScheduleItems();

        // Network scope hides delete-all; without reapply support the add button also gets its
        // leading add icon here.
        if (mWrapper == null) {
            mDividerView.setVisibility(View.GONE);
            mSpaceView.setVisibility(View.GONE);
            mDeleteAllButton.setVisibility(View.GONE);

            if(!isReapplySupported){
                mAddToSchedule.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_circle_outline_black_24dp, 0, 0, 0);
            }
        }

        // Without reapply support the reapply button, its divider and its spacer are all hidden.
        if(!isReapplySupported){
            mSpaceView3.setVisibility(View.GONE);
            mDividerView2.setVisibility(View.GONE);
            mReapplyButton.setVisibility(View.GONE);
        }

        // The list is made visible and the firmware notice hidden on every resume, after the
        // rebuild above.
        mScheduleRecyclerView.setVisibility(View.VISIBLE);
        mFirmwareUpdateRequiredTextView.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the list layout, builds the adapter from the current mScheduleItems and
        // groupId, binds every control, and wires the three buttons.
        View v = inflater.inflate(R.layout.fragment_schedule, container, false);
        mHandler = new Handler();
        FontUtil.overrideFonts(inflater.getContext(), v);
        mScheduleRecyclerView = (RecyclerView) v.findViewById(R.id.schedules_recyclerview);
        LinearLayoutManager manager = new LinearLayoutManager(v.getContext(),
                LinearLayoutManager.VERTICAL, false);
        mScheduleRecyclerView.setLayoutManager(manager);
        // groupId is set in onCreate, which runs before this, so the adapter gets the resolved id.
        scheduleItemAdapter = new ScheduleListItemsAdapter(manager, this, groupId);
        scheduleItemAdapter.setWrapperList(mScheduleItems);
        // The host activity is told about row selection only when it implements the adapter's
        // selection listener.
        if(getActivity() instanceof ScheduleListItemsAdapter.OnScheduleItemSelectedListener)
            scheduleItemAdapter.setSelectedListener((ScheduleListItemsAdapter.OnScheduleItemSelectedListener)getActivity());

        mScheduleRecyclerView.setAdapter(scheduleItemAdapter);

        // Inside NetworkControlDetailActivity the list loses all its margins.
        if (getActivity() instanceof NetworkControlDetailActivity) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mScheduleRecyclerView.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            mScheduleRecyclerView.setLayoutParams(params);
        }

        mAddToSchedule = (CenteredLeftDrawableButton) v.findViewById(R.id.editScheduleButton);
        mDeleteAllButton = (CenteredLeftDrawableButton) v.findViewById(R.id.deleteallButton);
        mDividerView = v.findViewById(R.id.divider_view1);
        mSpaceView = v.findViewById(R.id.space_1);
        mFirmwareUpdateRequiredTextView = (AppCompatTextView) v.findViewById(R.id.firmware_update_required_textview);
        mEmptySchedule1 = v.findViewById(R.id.emptySchedules1);
        mEmptySchedule2 = v.findViewById(R.id.emptySchedules2);
        mEmptySchedule3 = v.findViewById(R.id.emptySchedules3);
        mReapplyButton = (CenteredLeftDrawableButton) v.findViewById(R.id.reapplyScheduleButton);
        mDividerView = v.findViewById(R.id.divider_view1);
        mSpaceView = v.findViewById(R.id.space_1);
        mDividerView2 = v.findViewById(R.id.divider_view2);
        v.findViewById(R.id.space_2);
        mSpaceView3 = v.findViewById(R.id.space_3);

        // The conflict list has no add, delete or reapply actions, so the whole button bar is
        // hidden.
        if(isOverlapingSchedules){
            v.findViewById(R.id.fl_buttons).setVisibility(View.GONE);
            LinearLayout.LayoutParams scheduleRecyclerViewParams = (LinearLayout.LayoutParams) mScheduleRecyclerView.getLayoutParams();
            scheduleRecyclerViewParams.topMargin = 0;
        }

        mDeleteAllButton.setOnClickListener(view -> showDeleteAllAlert());

        // One button, two roles: in reapply mode it sends the selected schedules; otherwise it
        // runs the add-schedule checks in order and opens ScheduleActivity.
        mAddToSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reapply needs at least one selected schedule; an empty or null selection only
                // shows a prompt.
                if (scheduleItemAdapter.isReapplyModeOn()) {
                    List<ScheduleItem> selectedSchedules = scheduleItemAdapter.getSelectedSchedules();
                    if (selectedSchedules != null && selectedSchedules.size() != 0) {
                        // Inside the two-minute window the remaining time is computed again from
                        // the stored timestamp, e.g. last sent 30 s ago gives 120000 - 30000 =
                        // 90000 ms.
                        if (!isSchedulePastValidTimeDifference()) {
                            Long lastApplied = SharedPrefManager.sharedManager().getSharedDataLong(ConfigurationManager.sharedInstance().configuration.getUID());
                            long timeDifference = System.currentTimeMillis() - lastApplied;
                            long remainingTime = SCHEDULE_TIME_INTERVAL - timeDifference;
                            if (remainingTime > 0) {
                                YesNoDialog dialog = YesNoDialog.newInstance(getString(R.string.err_msg_schedule_apply_time),
                                        getString(R.string.reapply_schedule), getString(R.string.alert_button_ok),
                                        null, REQUEST_SCHEDULE_VALID_TIME, remainingTime);
                                // The timer dialog counts down the remaining time, then its
                                // listener dismisses it and performs the reapply, so the send
                                // happens only after the window has passed.
                                dialog.setTimerListener(() -> {
                                    dialog.dismiss();
                                    if (getActivity() instanceof BaseActivity) {
                                        ((BaseActivity) getActivity()).reapplySchedule(selectedSchedules, () -> {
                                            // On success the timestamp is saved (except over BLE)
                                            // to start a new two-minute window, and selection mode
                                            // is left.
                                            if(!SocketManager.sharedManager().shouldUseBle())
                                                SharedPrefManager.sharedManager().setSharedData(ConfigurationManager.sharedInstance().configuration.getUID(), System.currentTimeMillis());
                                            switchReapplyMode();
                                        });
                                    }
                                });
                                dialog.show(getFragmentManager(), null);
                            } else {
                                // Covers a remaining time of zero or less: only an error dialog is
                                // shown and nothing is sent.
                                YesNoDialog.newInstance(getString(R.string.err_msg_schedule_create_time),
                                        getString(R.string.reapply_schedule), getString(R.string.alert_button_ok),
                                        null).show(getFragmentManager(), null);
                            }
                        } else {
                            // Outside the window the reapply is sent at once through the host
                            // BaseActivity; other hosts do nothing.
                            if (getActivity() instanceof BaseActivity) {
                                ((BaseActivity) getActivity()).reapplySchedule(selectedSchedules, () -> {
                                    if(!SocketManager.sharedManager().shouldUseBle())
                                        SharedPrefManager.sharedManager().setSharedData(ConfigurationManager.sharedInstance().configuration.getUID(), System.currentTimeMillis());
                                    switchReapplyMode();
                                });
                            }
                        }
                    } else {
                        YesNoDialog.newInstance("Please select schedule to reapply.", getString(R.string.reapply_schedule), getString(R.string.alert_button_ok),
                                null).show(getChildFragmentManager(), null);
                    }
                    return;
                }
                // Add-schedule checks run in this order: a device exists, access level, schedule
                // limit, MR16-only over BLE, then Bluetooth and internet; the first failure stops
                // the flow.
                if (!isDeviceAvailable())
                    return;
                // access level 2 is view-only
                if (getAccessLevel() == 2) {
                    Toast.makeText(getActivity(), R.string.access_denied, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (checkScheduleLimitReached()) {
                    return;
                }
                // Over BLE a scope made only of MR16 devices gets a warning and no new schedule.
                if (isOnlyMr16Schedule() && SocketManager.sharedManager().shouldUseBle()) {
                    YesNoDialog.newInstance(getString(R.string.msg_warning_mr16_schedule), getString(R.string.warning), getString(R.string.alert_button_ok), null).
                            show(getFragmentManager(), null);
                    return;
                }

                if (!checkBluetoothAndInternetConditions(getString(R.string.add_schedule)))
                    return;
                // The result comes back to onActivityResult with code 34245, which triggers a
                // refresh.
                Intent intent = new Intent(getContext(), ScheduleActivity.class);
                intent.putExtra("groupID", groupId);
                // No wrapper means the new schedule is created as a network schedule.
                intent.putExtra("isNetworkSchedule", mWrapper == null);
                startActivityForResult(intent, 34245);
            }
        });

        // The reapply button only toggles the mode; sending is done by the add button while the
        // mode is on.
        mReapplyButton.setOnClickListener(view -> switchReapplyMode());

        return v;
    }

    /**
     * Network scope needs any non-deleted device; a virtual group needs devices in its sub-groups;
     * a regular group needs bulbs; any other wrapper passes.
     */
    private boolean isDeviceAvailable() {
        if (mWrapper == null)
            return ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices().size() > 0;

        if (mWrapper instanceof VelnovexGroup) {
            if (((VelnovexGroup) mWrapper).getIsVirtual()) {
                return ((Group) mWrapper.getWrappedObject()).getSubGroupDevices().size() > 0;
            }
            return ((VelnovexGroup) mWrapper).getVelnovexBulbs().size() > 0;
        }
        return true;
    }

    /**
     * Asks to confirm deleting every listed schedule after the Bluetooth and internet check; the
     * answer arrives in onNoClick with REQUEST_DELETE_ALL_SCHEDULE.
     */
    private void showDeleteAllAlert() {
        if (!checkBluetoothAndInternetConditions(getString(R.string.str_delete_all_schedule)))
            return;

        // Set to true as soon as one listed schedule is not linked by any behavior on its first
        // bulb; schedules with no bulbs are skipped.
        boolean bAllNetworkSchedules = false;
        for (ScheduleItem schedule : mScheduleItems) {
            if (schedule.bulbs().size() == 0) continue;
            if (schedule.bulbs().size() > 0) {
                boolean bLinked = false;

                DeviceBehavior deviceBehavior;
                // Scans the first bulb's behaviors until one has scheduleItemUID equal to the
                // schedule's random UID; the update clause runs after each next(), so bLinked
                // reflects the behavior just read.
                for (Iterator<DeviceBehavior> iterator = schedule.bulbs().get(0).deviceBehaviors.iterator();
                     !bLinked && iterator.hasNext(); bLinked = (schedule.getRandomUid().equals(deviceBehavior.scheduleItemUID))) {
                    deviceBehavior = iterator.next();
                }

                if (!bLinked) {
                    bAllNetworkSchedules = true;
                    break;
                }
            }
        }

        // An empty list still opens a dialog with the same request code, only with the "no
        // schedules" text.
        if (mScheduleItems.size() == 0) {
            YesNoDialog yesNoDialog = YesNoDialog.newInstance(getString(R.string.msg_no_schedules),
                    getString(R.string.str_delete_all_schedule), getString(R.string.button_cancel), getString(R.string.alert_button_yes), REQUEST_DELETE_ALL_SCHEDULE);
            yesNoDialog.setListener(this);
            yesNoDialog.show(getFragmentManager(), null);
        } else {
            String scheduleMsg = getString(R.string.alert_delete_all_schedule_desc);
            // The BLE-specific message is used only when an unlinked schedule was found and a
            // configured gateway is being reached over BLE; otherwise the standard text is shown.
            YesNoDialog yesNoDialog = YesNoDialog.newInstance((bAllNetworkSchedules && SocketManager.sharedManager().isGatewayConfigured()
                    && SocketManager.sharedManager().shouldUseBle()) ? getString(R.string.msg_all_group_schedule_ble) : scheduleMsg, getString(R.string.str_delete_all_schedule),
                    getString(R.string.button_cancel), getString(R.string.alert_button_yes), REQUEST_DELETE_ALL_SCHEDULE);
            yesNoDialog.setListener(this);
            yesNoDialog.show(getFragmentManager(), null);
        }

    }

    /**
     * True over BLE; otherwise true when the stored timestamp is in the future or at least 120000
     * ms old. Example: last sent 150000 ms ago gives true, 60000 ms ago gives false.
     */
    private boolean isSchedulePastValidTimeDifference() {
        Long lastApplied = SharedPrefManager.sharedManager().getSharedDataLong(ConfigurationManager.sharedInstance().configuration.getUID());
        long timeDifference = System.currentTimeMillis() - lastApplied;
        if(SocketManager.sharedManager().shouldUseBle())
            return true;
        return timeDifference < 0 || timeDifference >= SCHEDULE_TIME_INTERVAL;
    }

    /**
     * Returns true and shows a dialog when any relevant group already has its maximum number of
     * schedules; with no configuration it allows the add.
     */
    private boolean checkScheduleLimitReached() {
        if (ConfigurationManager.sharedInstance().configuration == null)
            return false;

        final ArrayList<ScheduleItem> scheduleItems = ConfigurationManager.sharedInstance().configuration.nonDeletedScheduleItems();
        final List<String> scheduleLimitReachedGroups = new ArrayList<>();
        Configuration configuration = ConfigurationManager.sharedInstance().configuration;
        // Network scope checks every non-deleted group and reports all full groups together in one
        // message.
        if (mWrapper == null) {
            for (Group group : configuration.nonDeletedGroups()) {
                // The limit is 10 for an astro-timer group whose devices lack new astro support,
                // otherwise 30.
                int scheduleLimit = 0;
                if (group.isAstroTimer() && !VelnovexUtils.isNewAstroScheduleSupported(group.devices))
                    scheduleLimit = 10;
                else
                    scheduleLimit = 30;

                if (isScheduleLimitReachedForGroup(group, scheduleLimit, scheduleItems)) {
                    scheduleLimitReachedGroups.add(group.getName());
                }
            }
            if (scheduleLimitReachedGroups.size() > 0) {
                showScheduleLimitMessage(scheduleLimitReachedGroups);
                return true;
            }
        } else {

            // Group scope looks up a regular group first; if none matches it tries a virtual group
            // and checks each sub-group; if neither exists the add is allowed.
            Group currentGroup = configuration.groupByGroupID(groupId);
            if (currentGroup == null) {
                currentGroup = configuration.virtualGroupByGroupID(groupId);
                if (currentGroup != null) {
                    for (Group group : currentGroup.getSubGroups()) {
                        int scheduleLimit = 0;
                        if (group.isAstroTimer() && !VelnovexUtils.isNewAstroScheduleSupported(group.devices))
                            scheduleLimit = 10;
                        else
                            scheduleLimit = 30;

                        if (isScheduleLimitReachedForGroup(group, scheduleLimit, scheduleItems)) {
                            scheduleLimitReachedGroups.add(group.getName());
                        }
                    }
                    if (scheduleLimitReachedGroups.size() > 0) {
                        showScheduleLimitMessage(scheduleLimitReachedGroups);
                        return true;
                    }
                }
            } else {
                // A regular group is checked alone and reported with its own name and limit.
                int scheduleLimit = 0;
                if (currentGroup.isAstroTimer() && !VelnovexUtils.isNewAstroScheduleSupported(currentGroup.devices))
                    scheduleLimit = 10;
                else
                    scheduleLimit = 30;

                if (isScheduleLimitReachedForGroup(currentGroup, scheduleLimit, scheduleItems)) {
                    showScheduleLimitMessageForGroup(currentGroup.getName(), scheduleLimit);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Message for one full group, with the limit formatted into the text and the group name into
     * the title.
     */
    private void showScheduleLimitMessageForGroup(String group, int scheduleLimit) {
        String scheduleMsg = getString(R.string.alert_schedule_limit_group_desc, scheduleLimit);
        YesNoDialog yesNoLimitDialog = YesNoDialog.newInstance(scheduleMsg, getString(R.string.alert_title_schedule_limit_group, group), "", getString(R.string.alert_button_ok));
        yesNoLimitDialog.show(getActivity().getSupportFragmentManager(), "YesNoDialog");
    }

    /**
     * Joins the group names with ", ", e.g. ["Kitchen", "Porch"] gives "Kitchen, Porch", and
     * formats them into the network limit message.
     */
    private void showScheduleLimitMessage(List<String> scheduleLimitReachedGroups) {
        int size = scheduleLimitReachedGroups.size();
        if (size > 0) {
            StringBuilder group = new StringBuilder();
            if (size > 1) {
                for (int i = 0; i < size; i++) {
                    if (i != 0) {
                        group.append(", ");
                        group.append(scheduleLimitReachedGroups.get(i));
                    } else
                        group.append(scheduleLimitReachedGroups.get(i));
                }
            } else
                group.append(scheduleLimitReachedGroups.get(0));
            String scheduleMsg = getString(R.string.alert_schedule_limit_network_desc, group);
            YesNoDialog yesNoLimitDialog = YesNoDialog.newInstance(scheduleMsg, getString(R.string.alert_title_schedule_limit_network), "", getString(R.string.alert_button_ok));
            yesNoLimitDialog.show(getActivity().getSupportFragmentManager(), "YesNoDialog");
        }
    }

    /**
     * Counts the schedules that apply to the group and returns true once the count reaches the
     * limit, e.g. 30 of 30 is full and 29 is not.
     */
    private boolean isScheduleLimitReachedForGroup(Group currentGroup, int scheduleLimit, ArrayList<ScheduleItem> scheduleItems) {
        int count = 0;
        for (int i = 0; i < scheduleItems.size(); i++) {
            ScheduleItem scheduleItem = scheduleItems.get(i);

            // Schedules in the stored deleted list are removed from the configuration and not
            // counted; this check uses getUID, while the list filter uses the random UID.
            if(isScheduleAlreadyDeleted(scheduleItem.getUID())){
                ConfigurationManager.sharedInstance().configuration.removeScheduleItem(scheduleItem);
                continue;
            }
            if (scheduleItem.doesScheduleItemAvailableForGroup(String.valueOf(currentGroup.getGroupID())))
                count++;
        }
        if (count >= scheduleLimit) {
            return true;
        }
        return false;
    }


    /**
     * Looks up a settings value stored under the configuration UID plus "_delSCHEDULES", e.g.
     * "C1_delSCHEDULES", and checks whether it contains the given UID as a substring; null UIDs
     * and a missing key return false.
     */
    public boolean isScheduleAlreadyDeleted(String uid) {
        if(uid == null)
            return false;
        String dellSchedulesKey = ConfigurationManager.sharedInstance().configuration.getUID() + "_delSCHEDULES";
        if(SettingsManager.sharedInstance().valueExists(dellSchedulesKey)){
            String deletedScheduleIdsString = SettingsManager.sharedInstance().getValue(dellSchedulesKey);
            if(deletedScheduleIdsString.contains(uid))
                return true;
        }
        return false;
    }

    /**
     * Cancels pending delete-all steps and releases view references; mHandler is null afterwards
     * until onCreateView makes a new one.
     */
    @Override
    public void onDestroyView() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        mScheduleRecyclerView.setAdapter(null);
        mScheduleRecyclerView = null;
        mFirmwareUpdateRequiredTextView = null;
        mEmptySchedule1 = mEmptySchedule2 = null;
        mAddToSchedule.setOnClickListener(null);
        mAddToSchedule = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results from ScheduleActivity (34245) or the two editor activities
        // refresh the list; other successful codes are ignored and unsuccessful ones go to the
        // superclass.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 34245:
                case ConfigureScheduleActivity.REQUEST_CODE:
                case AstroScheduleActivity.REQUEST_CODE:
                    refreshUI();
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Scales by density over the 160 dpi baseline, e.g. 10 dp at 480 dpi gives 10 * 480 / 160 = 30
     * px.
     */
    public static float dpToPix(float dp, Context context) {
        int DENSITY = context.getResources().getDisplayMetrics().densityDpi;
        return dp * ((float) DENSITY / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Both attach overloads route through attachListener, which only assigns fields, so running it
     * more than once leaves the same state.
     */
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
     * The host must implement OnScheduleInteractionListener; otherwise a RuntimeException naming
     * the context is thrown.
     */
    private void attachListener(Context context) {
        if (!(context instanceof OnScheduleInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnScheduleInteractionListener");
        }
        mListener = (OnScheduleInteractionListener) context;
        // The wrapper is read once here and fixes the scope: null means network, otherwise a
        // group, virtual group or bulb.
        mWrapper = mListener.getCurrentWrapper();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.title_schedules);
    }

    /**
     * Contract for hosts: supply the wrapper the schedule list belongs to, or null for the whole
     * network.
     */
    public interface OnScheduleInteractionListener {
        VelnovexWrapper getCurrentWrapper();
    }

    /**
     * Opens the editor for the tapped schedule: converts its day bitmask and bulbs into launch
     * lists, then picks the launcher and arguments by schedule type 0 to 8.
     */
    @Override
    public void recyclerViewListClicked(View v) {
        if (mScheduleItems.size() == 0) {
            return;
        }
        // The adapter position of the tapped view indexes mScheduleItems, which holds the same
        // list the adapter was given.
        int itemPosition = mScheduleRecyclerView.getChildAdapterPosition(v);
        ScheduleItem schedule = mScheduleItems.get(itemPosition);

        // Each day bit becomes a number from Sunday = 1 to Saturday = 7, the same numbering as
        // java.util.Calendar; e.g. Monday and Friday bits give [2, 6].
        ArrayList<Integer> daysOfWeekArray = new ArrayList<Integer>();

        if ((schedule.daysOfWeek & ScheduleItem.DayOfWeek.Sunday.value()) != 0)
            daysOfWeekArray.add(1);
        if ((schedule.daysOfWeek & ScheduleItem.DayOfWeek.Monday.value()) != 0)
            daysOfWeekArray.add(2);
        if ((schedule.daysOfWeek & ScheduleItem.DayOfWeek.Tuesday.value()) != 0)
            daysOfWeekArray.add(3);
        if ((schedule.daysOfWeek & ScheduleItem.DayOfWeek.Wednesday.value()) != 0)
            daysOfWeekArray.add(4);
        if ((schedule.daysOfWeek & ScheduleItem.DayOfWeek.Thursday.value()) != 0)
            daysOfWeekArray.add(5);
        if ((schedule.daysOfWeek & ScheduleItem.DayOfWeek.Friday.value()) != 0)
            daysOfWeekArray.add(6);
        if ((schedule.daysOfWeek & ScheduleItem.DayOfWeek.Saturday.value()) != 0)
            daysOfWeekArray.add(7);

        // Every bulb is used unless the schedule is a default astro schedule; then type 5 keeps
        // only bulbs with strip length 1 and type 6 only bulbs with strip type 1.
        ArrayList<Integer> deviceIDs = new ArrayList<Integer>();
        for (Device bulb : schedule.bulbs()) {
            if (!(schedule.isAstroSchedule() && schedule.isAstroDefaultSchedule())) {
                deviceIDs.add(bulb.getDeviceID());
            } else if (schedule.type == 5) {
                if (bulb.getStripLength() == 1)
                    deviceIDs.add(bulb.getDeviceID());
            } else if (schedule.type == 6) {
                if (bulb.getStripType() == 1)
                    deviceIDs.add(bulb.getDeviceID());
            }
        }

        // A schedule with no day bits set opens no editor.
        if (daysOfWeekArray.size() == 0)
            return;

        // All launchers get the random UID when present, falling back to getUID, plus the virtual
        // group id; brightness is scaled to a whole percent, e.g. 0.75 gives 75.
        switch (schedule.type) {
            case 0: // color
                if (schedule.isStreetLightSchedule()) {
                    AstroScheduleActivity.launchStreetLightBrightnessSchedule(this, schedule.isNetworkSchedule(), true, R.string.brightness_automation,
                            R.string.applied_to, deviceIDs, schedule.startTime, R.string.msg_select_brightness, R.string.msg_select_schedule_type_on,
                            R.string.msg_days_of_week, R.string.msg_date_range, R.string.msg_astro_schedule_type, R.string.begin_time_auto_on, R.string.days_on,
                            daysOfWeekArray, R.string.summary_on, 0, schedule.getRandomUid() == null ? schedule.getUID() : schedule.getRandomUid(),
                            (int) (schedule.brightness * 100), 1, schedule.getVirtualGroupId());
                } else if (schedule.isAcPwmSchedule()) {
                    AstroScheduleActivity.launchStreetLightBrightnessSchedule(this, schedule.isNetworkSchedule(), true, R.string.brightness_automation,
                            R.string.applied_to, deviceIDs, schedule.startTime, R.string.msg_select_brightness, R.string.msg_select_schedule_type_on,
                            R.string.msg_days_of_week, R.string.msg_date_range, R.string.msg_astro_schedule_type, R.string.begin_time_auto_on, R.string.days_on,
                            daysOfWeekArray, R.string.summary_on, 0, schedule.getRandomUid() == null ? schedule.getUID() : schedule.getRandomUid(),
                            (int) (schedule.brightness * 100), 2, schedule.getVirtualGroupId());
                } else {
                    // Plain color schedules use scheduler type 20 and the color title;
                    // light-setting schedules use type 0 and the light-setting title.
                    int schedulerType = 0;
                    if (!schedule.isLightSettingSchedule()) {
                        schedulerType = 20;
                    }
                    int titleId = 0;

                    if (schedule.isLightSettingSchedule()) {
                        titleId = R.string.title_schedule_light_setting;
                    } else {
                        titleId = R.string.title_schedule_color_edit;
                    }
                    // The end time is start plus the duration in seconds converted to
                    // milliseconds, e.g. a 3600 s duration ends 3600000 ms after the start.
                    ConfigureScheduleActivity.launchAtmosphereConfiguration(this, schedule.isNetworkSchedule(), isOverlapingSchedules, true, titleId, 0,
                            schedulerType, R.string.msg_select_date, R.string.applied_to,
                            deviceIDs, 0, "", schedule.color, (int) (schedule.brightness * 100), 0,
                            R.string.begin_time_color, schedule.startTime, R.string.end_time_color, schedule.startTime + (schedule.duration * 1000L), R.string.days_color, daysOfWeekArray,
                            R.string.summary_schedule_color, schedule.getRandomUid() == null ? schedule.getUID() : schedule.getRandomUid(), true, schedule.getOffAutomation(), schedule.getOnAutomation(), schedule.getEndDisable(),
                            schedule.getVirtualGroupId());
                }
                break;
            case 1: // white
                // The white is rebuilt from the name stored in the schedule's "whites_name"
                // metadata.
                ILColor color = null;
                String whiteName = schedule.metaObjectValueForKey("whites_name");
                color = SelectWhiteFragment.getWhiteFromName(getContext(), whiteName);

                ConfigureScheduleActivity.launchAtmosphereConfiguration(this, schedule.isNetworkSchedule(), isOverlapingSchedules, true, R.string.title_schedule_white_edit, 0, 1,
                        R.string.msg_select_date, R.string.applied_to, deviceIDs, 0, "", color, (int) (schedule.brightness * 100), 0,
                        R.string.begin_time_white, schedule.startTime, R.string.end_time_white, schedule.startTime + (schedule.duration * 1000L), R.string.days_white, daysOfWeekArray,
                        R.string.summary_schedule_white, schedule.getRandomUid() == null ? schedule.getUID() : schedule.getRandomUid(), true, schedule.getOffAutomation(), schedule.getOnAutomation(), schedule.getEndDisable(), schedule.getVirtualGroupId());
                break;
            case 2: // effect
                String effectName = schedule.metaObjectValueForKey("effect");
                Effect effect = null;
                // The "effect" metadata is first read as a numeric index; text that does not parse
                // is looked up by name, as a strip effect for strip-effect schedules.
                try {
                    int effectIndex = Integer.parseInt(effectName);
                    effect = ServerEffectManager.sharedInstance().getEffectForIndex(effectIndex);
                } catch (NumberFormatException e) {
                    if (schedule.isStripEffectSchedule())
                        effect = ServerEffectManager.sharedInstance().getStripEffectForName(effectName);
                    else
                        effect = ServerEffectManager.sharedInstance().getEffectForName(effectName);
                }


                // If the index or strip lookup gave nothing, the regular name lookup is tried as a
                // last step.
                if (effect == null)
                    effect = ServerEffectManager.sharedInstance().getEffectForName(effectName);

                // A schedule whose effect cannot be resolved is not opened; only a toast is shown.
                if (effect == null) {
                    Toast.makeText(getActivity(), "Please edit this schedule on your iPhone", Toast.LENGTH_SHORT).show();
                    return;
                }

                String effectUid = effect.getUid();

                ConfigureScheduleActivity.launchAtmosphereConfiguration(this, schedule.isNetworkSchedule(), isOverlapingSchedules, true, R.string.title_schedule_effect_edit, 0, 2,
                        R.string.msg_select_date, R.string.applied_to, deviceIDs, R.string.empty_string, effectUid, schedule.color, (int) (schedule.brightness * 100), 0,
                        R.string.begin_time_effect, schedule.startTime, R.string.end_time_effect, schedule.startTime + (schedule.duration * 1000L), R.string.days_effect, daysOfWeekArray,
                        R.string.summary_schedule_effect, schedule.getRandomUid() == null ? schedule.getUID() : schedule.getRandomUid(), true, schedule.getOffAutomation(), schedule.getOnAutomation(), schedule.getEndDisable(),
                        schedule.getVirtualGroupId());
                break;
            case 3: // preset
                // The preset is found by name first, then by getPresetFor, whose
                // NumberFormatException is logged and leaves the preset null.
                String presetName = schedule.metaObjectValueForKey("preset");

                Preset preset = ServerPresetManager.sharedInstance().getPresetForName(presetName);

                if (preset == null) {
                    try {
                        preset = ServerPresetManager.sharedInstance().getPresetFor(presetName);
                    } catch (NumberFormatException e) {
                        Log.e("ScheduleFragment", "preset not valid:" + e.getMessage());
                    }
                }

                if (preset == null) {
                    Toast.makeText(getActivity(), "Please edit this schedule on your iPhone", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Preset is non-null here after the early return, so the empty-string branch is
                // not taken.
                String presetUid = (preset == null) ? "" : preset.getUid();

                ConfigureScheduleActivity.launchAtmosphereConfiguration(this, schedule.isNetworkSchedule(), isOverlapingSchedules, true, R.string.title_schedule_preset_edit, 0, 3,
                        R.string.msg_select_date, R.string.applied_to, deviceIDs, R.string.empty_string, presetUid, schedule.color, (int) (schedule.brightness * 100), 0,
                        R.string.begin_time_preset, schedule.startTime, R.string.end_time_color, schedule.startTime + (schedule.duration * 1000L), R.string.days_preset, daysOfWeekArray,
                        R.string.summary_schedule_preset, schedule.getRandomUid() == null ? schedule.getUID() : schedule.getRandomUid(), true, schedule.getOffAutomation(), schedule.getOnAutomation(), schedule.getEndDisable(),
                        schedule.getVirtualGroupId());
                break;
            case 4: // favorite
                // A schedule with no favorite passes -1 as the favorite id.
                ConfigureScheduleActivity.launchAtmosphereConfiguration(this, schedule.isNetworkSchedule(), isOverlapingSchedules, true, R.string.title_schedule_fav_edit, 0, 4,
                        R.string.msg_select_date, R.string.applied_to, deviceIDs, 0, "", schedule.color, (int) (schedule.brightness * 100), (schedule.getFavorite() == null) ? -1 : schedule.getFavorite().getFavoriteId(),
                        R.string.begin_time_fav, schedule.startTime, R.string.end_time_fav, schedule.startTime + (schedule.duration * 1000L), R.string.days_fav, daysOfWeekArray,
                        R.string.summary_schedule_fav, schedule.getRandomUid() == null ? schedule.getUID() : schedule.getRandomUid(), true, schedule.getOffAutomation(), schedule.getOnAutomation(), schedule.getEndDisable(),
                        schedule.getVirtualGroupId());
                break;
            case 5: // off automation
                // Astro, street-light and AC PWM off schedules use the astro editor with scheduler
                // type 0, 1 or 2; all others use the regular off-automation editor.
                if (schedule.isAstroSchedule() || schedule.isStreetLightSchedule() || schedule.isAcPwmSchedule()) {
                    int schedulerType = 0;
                    if (schedule.isStreetLightSchedule()) {
                        schedulerType = 1;
                    } else if (schedule.isAcPwmSchedule()) {
                        schedulerType = 2;
                    }
                    AstroScheduleActivity.launchAstroOffSchedule(this, schedule.isNetworkSchedule(), true, R.string.off_automation,
                            Uri.parse("android.resource://" + getContext().getPackageName() + "/drawable/intro_automations_on"), 0,
                            getContext().getResources().getStringArray(R.array.messages_off), R.string.applied_to, deviceIDs, schedule.startTime, R.string.msg_select_schedule_type_off,
                            R.string.msg_days_of_week, R.string.msg_date_range, R.string.msg_astro_schedule_type, R.string.begin_time_auto_off, R.string.days_off,
                            daysOfWeekArray, R.string.summary_on, 5, schedule.getRandomUid() == null ? schedule.getUID() : schedule.getRandomUid(),
                            schedulerType, schedule.getVirtualGroupId());
                } else {
                    ConfigureScheduleActivity.launchOffAutomationConfiguration(this, schedule.isNetworkSchedule(), isOverlapingSchedules, true, R.string.off_automation,
                            Uri.parse("android.resource://" + getContext().getPackageName() + "/drawable/intro_automations_off"), 0,
                            getResources().getStringArray(R.array.messages_off), R.string.msg_select_date, R.string.applied_to,
                            deviceIDs, R.string.begin_time_auto_off, schedule.startTime, R.string.days_off, daysOfWeekArray,
                            R.string.summary_on, (int) (schedule.brightness * 100), 5, schedule.getRandomUid() == null ? schedule.getUID() : schedule.getRandomUid(),
                            schedule.isSmartPlugSchedule(), schedule.getVirtualGroupId());
                }
                break;
            case 6: // on automation
                // On automations are split the same way, with the same 0, 1 and 2 scheduler types
                // for the astro editor.
                if (schedule.isAstroSchedule() || schedule.isStreetLightSchedule() || schedule.isAcPwmSchedule()) {
                    int schedulerType = 0;
                    if (schedule.isStreetLightSchedule()) {
                        schedulerType = 1;
                    } else if (schedule.isAcPwmSchedule()) {
                        schedulerType = 2;
                    }
                    AstroScheduleActivity.launchAstroOnSchedule(this, schedule.isNetworkSchedule(), true, R.string.on_automation,
                            Uri.parse("android.resource://" + getContext().getPackageName() + "/drawable/intro_automations_on"), 0,
                            getResources().getStringArray(R.array.messages_on), R.string.applied_to, deviceIDs, schedule.startTime, R.string.msg_select_schedule_type_on, R.string.msg_days_of_week, R.string.msg_date_range, R.string.msg_astro_schedule_type,
                            R.string.begin_time_auto_on, R.string.days_on, daysOfWeekArray, R.string.summary_on, 6, schedule.getRandomUid() == null ? schedule.getUID() : schedule.getRandomUid(), schedulerType, schedule.getVirtualGroupId());
                } else {
                    ConfigureScheduleActivity.launchOnAutomationConfiguration(this, schedule.isNetworkSchedule(), isOverlapingSchedules, true, R.string.on_automation,
                            Uri.parse("android.resource://" + getContext().getPackageName() + "/drawable/intro_automations_on"), 0,
                            getResources().getStringArray(R.array.messages_on), R.string.msg_select_date, R.string.applied_to,
                            deviceIDs, R.string.begin_time_auto_on, schedule.startTime, R.string.days_on, daysOfWeekArray,
                            R.string.summary_on, (int) (schedule.brightness * 100), 6, schedule.getRandomUid() == null ? schedule.getUID() : schedule.getRandomUid(), schedule.isSmartPlugSchedule(), schedule.getVirtualGroupId());
                }
                break;
            case 7: // rise and shine
                // A theme name that yields no theme makes getPatternId throw; the catch logs it
                // and falls back to an empty pattern id.
                String themeName = schedule.getRiseAndShineTheme();
                Theme theme = SelectThemeFragment.getThemeFromName(getContext(), themeName);
                String patternId = null;
                try {
                    patternId = theme.getPatternId();
                } catch (Throwable e) {
                    Log.e("ScheduleFragment", "Error retreiving rise and shine theme: " + e.getMessage());
                    patternId = "";
                }
                // Rise and shine takes its length in whole minutes, e.g. a 1800 s duration gives
                // 30.
                ConfigureScheduleActivity.launchRiseAndShineConfiguration(this, schedule.isNetworkSchedule(), isOverlapingSchedules, true, R.string.title_rise_and_shine,
                        Uri.parse("android.resource://" + getContext().getPackageName() + "/drawable/intro_background_rise_n_shine"), R.drawable.background_rise_and_shine,
                        getResources().getStringArray(R.array.messages_rise_and_shine), R.string.msg_select_date, R.string.applied_to, deviceIDs, R.string.select_rise_shine_theme, patternId,
                        R.string.time_picker_rise_and_shine, schedule.startTime, R.string.minutes_title_rise_and_shine, (int) (schedule.duration / 60.0f), R.string.days_rise_and_shine, daysOfWeekArray,
                        R.string.summary_rise_n_shine, (int) (schedule.brightness * 100), 7, schedule.getRandomUid() == null ? schedule.getUID() : schedule.getRandomUid(), schedule.getVirtualGroupId());
                break;
            case 8: // Circadian
                ConfigureScheduleActivity.launchCircadianConfiguration(this, schedule.isNetworkSchedule(), isOverlapingSchedules, true, R.string.title_circadian,
                        Uri.parse("android.resource://" + getContext().getPackageName() + "/drawable/intro_background_circadian"), 0,
                        getResources().getStringArray(R.array.messages_circadian), R.string.msg_select_date, R.string.applied_to, deviceIDs, R.string.begin_time_circadian, schedule.startTime,
                        R.string.end_time_circadian, schedule.startTime + (schedule.duration * 1000L), R.string.days_circadian, daysOfWeekArray, R.string.summary_circadian, (int) (schedule.brightness * 100),
                        8, schedule.getRandomUid() == null ? schedule.getUID() : schedule.getRandomUid(), schedule.getVirtualGroupId());
                break;
        }
    }

    /**
     * Stores the padding and applies it to the top of the root view when the view exists; before
     * onCreateView only the value is stored.
     */
    public void addTopPadding(int topPadding) {
        mTopPadding = topPadding;
        View view = getView();
        if (view != null) {
            view.setPadding(view.getPaddingLeft(), mTopPadding, view.getPaddingRight(), view.getPaddingBottom());
        }
    }


    /**
     * Progress text must be exactly "uid:progress", e.g. "abc:45" updates schedule "abc" to "45";
     * "abc:1:2" or "abc:" (trailing empty part dropped by split) have the wrong length and are
     * ignored.
     */
    public void onScheduleProgress(String message) {
        if (message != null) {
            String split[] = message.split(":");
            if (split.length == 2) {
                String uid = split[0];
                if (uid != null) {
                    Log.i("Checking\u00a0Write\u00a0Create\u00a0Schedules", "Setting" + uid + " progress:" + split[1]);
                    scheduleItemAdapter.setInProgressScheduleDetails(uid, split[1]);
                }
            }
        }
    }

    /**
     * No state updates are needed for this list.
     */
    @Override
    public void onStatesUpdated() {

    }

    /**
     * Selecting this page rebuilds the list so it reflects the latest configuration.
     */
    @Override
    public void onSelected() {
        setTodaysScheduleItems();
    }

    /**
     * Both dialogs this fragment listens to act only through onNoClick.
     */
    @Override
    public void onYesClick(int requestFor) {

    }

    /**
     * Delete-all and the leave-selection prompt both answer here, told apart by request code.
     */
    @Override
    public void onNoClick(int requestFor) {
        Log.i("ScheduleFragment", "onNoClick:" + requestFor);
        if (requestFor == REQUEST_DELETE_ALL_SCHEDULE) {
            applyDeleteAll();
        }else if(requestFor == REQUEST_ON_SCHEDULES_UPDATE){
            Activity activity = getActivity();
            activity.finish();
        }
    }



    /**
     * Refuses to run while SQS is available but reachability is not ready; otherwise applies the
     * same two-minute spacing as reapply before sending.
     */
    private void applyDeleteAll() {
        if (SocketManager.sharedManager().isSQSAvailable() &&
                !ReachabilityManager.sharedInstance().isReady()) {
            YesNoDialog yesNoLimitDialog = YesNoDialog.newInstance(getString(R.string.msg_no_internet_sqs),
                    getString(R.string.warning), getString(R.string.alert_button_ok), null);
            yesNoLimitDialog.show(getFragmentManager(), null);
            return;
        }

        // Inside the window a countdown dialog waits for the remaining time, then dismisses itself
        // and sends the command.
        if (!isSchedulePastValidTimeDifference()) {
            Long lastApplied = SharedPrefManager.sharedManager().getSharedDataLong(ConfigurationManager.sharedInstance().configuration.getUID());
            long timeDifference = System.currentTimeMillis() - lastApplied;
            long remainingTime = SCHEDULE_TIME_INTERVAL - timeDifference;
            if (remainingTime > 0) {
                YesNoDialog dialog = YesNoDialog.newInstance(getString(R.string.err_msg_schedule_delete_all),
                        getString(R.string.str_delete_all_schedule), getString(R.string.alert_button_ok),
                        null, REQUEST_SCHEDULE_VALID_TIME, remainingTime);
                dialog.setTimerListener(() -> {
                    dialog.dismiss();
                    applyDeleteAllScheduleCommand();
                });
                dialog.show(getFragmentManager(), null);
            } else {
                YesNoDialog.newInstance(getString(R.string.err_msg_schedule_create_time),
                        getString(R.string.str_delete_all_schedule), getString(R.string.alert_button_ok),
                        null).show(getFragmentManager(), null);
            }
        } else {
            applyDeleteAllScheduleCommand();
        }
    }

    /**
     * Sends the group delete-all command with a progress dialog, marks the listed schedules as
     * deleted after 1 s, then after 20 s saves the timestamp and hides progress; onDestroyView
     * cancels both posted steps.
     */
    private void applyDeleteAllScheduleCommand() {
        showProgress();
        BulbManager.sharedInstance().deleteAllGroupSchedules(groupId);

        // Each listed schedule is marked: a virtual group sets its delete flag to "1", a regular
        // group adds groupId to its deleted groups.
        mHandler.postDelayed(() -> {

            for (ScheduleItem scheduleItem : mScheduleItems) {
                Group virtualGroup = ConfigurationManager.sharedInstance().configuration.virtualGroupByGroupID(groupId);
                if (virtualGroup != null) {
                    // The flag is written only when it is not already "1".
                    if (!"1".equals(scheduleItem.getDeleteFlag()))
                        scheduleItem.setDeleteFlag("1");
                } else
                    scheduleItem.addDeletedGroups(groupId);
            }

        }, 1000);

        // The saved timestamp starts the next two-minute window checked by
        // isSchedulePastValidTimeDifference; over BLE no timestamp is written.
        mHandler.postDelayed(() -> {
            if(!SocketManager.sharedManager().shouldUseBle())
                SharedPrefManager.sharedManager().setSharedData(ConfigurationManager.sharedInstance().configuration.getUID(), System.currentTimeMillis());
            hideProgress();
        }, PROGRESS_DELAY);
    }

    /**
     * In reapply mode going back asks first, and onNoClick closes the activity for
     * REQUEST_ON_SCHEDULES_UPDATE; otherwise the activity closes at once.
     */
    public void onBackPressed() {
        if (scheduleItemAdapter.isReapplyModeOn()) {
            YesNoDialog yesNoDialog = YesNoDialog.newInstance("You are in selection mode, are you sure you want to go back?",
                    getString(R.string.warning), getString(R.string.button_cancel), getString(R.string.alert_button_yes), REQUEST_ON_SCHEDULES_UPDATE);
            yesNoDialog.setListener(this);
            yesNoDialog.show(getChildFragmentManager(), null);
        } else
            getActivity().finish();
    }

    /**
     * Only a BaseActivity host has the progress dialog; any exception from the call is swallowed.
     */
    private void hideProgress() {
        try {
            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).hideProgressDialog();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Counterpart of hideProgress with the same host check and the same swallowed exceptions.
     */
    private void showProgress() {
        try {
            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).showProgressDialog();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * True when every device in the scope is an MR16 that is not a repeater; an empty device list
     * also gives true, and a missing configuration gives false.
     */
    private boolean isOnlyMr16Schedule() {
        // Network scope checks all non-deleted devices except the gateway.
        if (mWrapper == null) {
            Configuration configuration = ConfigurationManager.sharedInstance().configuration;
            if (configuration == null)
                return false;
            ArrayList<Device> devices = configuration.allNonDeletedDevicesExceptGateway();
            for (Device device : devices) {
                // One non-MR16 device or one repeater is enough to return false.
                if (!device.isMr16() || device.isRepeater())
                    return false;
            }
            return true;
        }

        // A virtual group is checked through its sub-group devices, a regular group through its
        // non-deleted devices.
        if (mWrapper instanceof VelnovexGroup) {

            Group group = (Group) mWrapper.getWrappedObject();
            if (group.getIsVirtual()) {
                ArrayList<Device> devices = group.getSubGroupDevices();
                for (Device device : devices) {
                    if (!device.isMr16() || device.isRepeater())
                        return false;
                }
                return true;
            }

            ArrayList<Device> devices = group.nonDeletedDevices();
            for (Device device : devices) {
                if (!device.isMr16() || device.isRepeater())
                    return false;
            }
            return true;
        } else if (mWrapper instanceof VelnovexBulb) {
            Device device = (Device) mWrapper.getWrappedObject();
            if (!device.isMr16() || device.isRepeater())
                return false;
            return true;
        }

        // Any other wrapper type is treated as not MR16-only.
        return false;
    }
}
