/*
 * Shows a dashboard list that is either the non-deleted groups of the current configuration
 * followed by the hub entry when VelnovexHub.read returns one, or the devices of one group with
 * sensors first. initWrapper builds that list into mWrappersList and the fragment hands it to
 * DashboardItemsAdapter. The list is rebuilt on resume when counts or the hub change and on the
 * overridden configuration and state callbacks, and it is redrawn on local broadcasts registered
 * in onResume and unregistered in onPause. Buttons turn everything on or off through BulbManager,
 * open the add-device screens, or start deleting the group. Deletion runs reset, gateway
 * notification, local configuration change and server delete in that order, and YesNoDialog
 * request codes route retries back through onNoClick.
 */
package com.velnovex.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.activities.MoreActivity;
import com.velnovex.activities.SearchNewVelnovexActivity;
import com.velnovex.adapters.DashboardItemsAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ScheduleWriteManager;
import com.velnovex.data.managers.SettingsManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILFavorite;
import com.velnovex.data.models.ResetResponse;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.dialogs.EditVelnovexOptionsNewDialogFragment;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.models.VelnovexBulb;
import com.velnovex.models.VelnovexEditor;
import com.velnovex.models.VelnovexGroup;
import com.velnovex.models.VelnovexHub;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.models.SelectableFragment;
import com.velnovex.models.more.MoreItemsFactory;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.FontUtil;
import com.velnovex.widgets.CenteredLeftDrawableButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves as both the group list page and the single-group device page, depending on the type
 * stored in its arguments. Several interface methods it must implement (getTime, getAlarmData,
 * changeGroup, enableDisableDevice, onYesClick) do nothing here, so the only dialog outcomes that
 * have an effect arrive through onNoClick.
 */
public class DashboardFragment extends ConfigurationChangeObserverFragment
        implements View.OnClickListener, TitleProvider, VelnovexEditor, SelectableFragment, EditVelnovexOptionsNewDialogFragment.OnEditVelnovexOptionsInteractionListener, YesNoDialog.OnButtonClickistener {

    /**
     * Host activity cast in attachListener and set back to null in onDetach. Callbacks that run
     * after a delay or after a network reply check it for null first, because the fragment may
     * have been detached by then.
     */
    private OnDashboardInteractionListener mListener;

    /**
     * Contract the host activity must fulfil. isEditing decides whether the page opens in edit
     * mode and whether refreshUi ends editing. The progress dialog methods bracket long turn-on
     * and delete operations, and updatePager is requested 500 ms after a device is removed.
     */
    public interface OnDashboardInteractionListener {
        boolean isEditing();

        void showProgressDialog();

        void hideProgressDialog();

        void updatePager();
    }

    /**
     * View references from here down are bound in onCreateView and set to null in onDestroyView.
     * startEditing and endEditing use the delete button being null as the sign that no view exists
     * yet.
     */
    private CenteredLeftDrawableButton mTurnAllOnButton;

    private CenteredLeftDrawableButton mTurnAllOffButton;

    private CenteredLeftDrawableButton mDeleteGroupButton;

    private CenteredLeftDrawableButton mSearchForVelnovexButton;

    private TextView mTvEmptyMessage2;

    private RecyclerView mDashboardRecyclerView;

    private View mBottomButtonsLayout;

    private View mDividerView;

    private View mEmptyViewLayout;

    /**
     * Request code given to the retry dialog shown when resetting a bulb fails. onNoClick maps it
     * to removeDeviceFromServer, which removes the device without trying the reset again.
     */
    private static final int DELETE_BULB_FROM_SERVER_CODE = 12340;

    private static final String TAG = "DashboardFragment";

    /**
     * Group ID whose devices are listed when the type is 2; the groups-list factory passes -1.
     * Read from the arguments in onCreate.
     */
    private int mId;

    /**
     * 1 means the list of groups and 2 means the devices of group mId. initWrapper and setEmpty
     * treat any value other than 1 as the device list, and that includes the 0 this field keeps
     * when no arguments are set.
     */
    private int mType;

    /**
     * Hub instance read during the last initWrapper in groups mode. onResume compares it with a
     * fresh VelnovexHub.read() by reference, so any different instance triggers a rebuild.
     */
    private VelnovexHub mHub;

    /**
     * Wrapper of the device that deleteDevice and the device-retry path act on. deleteDevice
     * returns at once while this is null.
     */
    private VelnovexWrapper mDeviceToDelete;

    private DashboardItemsAdapter mDashboardItemsAdapter;

    /**
     * Backing list for the adapter. initWrapper clears and refills this same instance in place, so
     * the object handed to the adapter never changes identity, and the list is never null.
     */
    private List<VelnovexWrapper> mWrappersList = new ArrayList<>();

    private BroadcastReceiver mBulbConnectionReceiver;

    /**
     * True between startEditing and endEditing. While set, state updates and bulb-connection
     * broadcasts do not refresh the list, so a rename or delete in progress is not disturbed, and
     * setEmpty hides the divider.
     */
    private boolean mIsEditing = false;

    private BroadcastReceiver mGatewayConnectionReceiver;

    private BroadcastReceiver mGatewayStatusReceiver;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the fragment. It is used for the delayed gateway credential send and for updatePager.
     */
    private Handler mHandler = new Handler();

    public DashboardFragment() {
        // Required empty public constructor
    }

    /**
     * Groups list page; -1 stands in for the group ID, which this mode never reads.
     */
    public static DashboardFragment newInstanceForGroups() {
        return newInstance(1, -1);
    }

    /**
     * Device page for one group; groupId must match a group in the current configuration,
     * otherwise initWrapper logs an error and the list stays empty.
     */
    public static DashboardFragment newInstanceForBulbs(int groupId) {
        return newInstance(2, groupId);
    }

    /**
     * Rejects every type other than 1 or 2 with IllegalArgumentException, so onCreate only ever
     * reads one of those two values back from the arguments.
     */
    private static DashboardFragment newInstance(int type, int id) {
        if (2 != type && 1 != type) {
            throw new IllegalArgumentException("Invalid type received in DashboardFragment");
        }
        DashboardFragment fragment = new DashboardFragment();
        Bundle args = new Bundle();
        args.putInt("ARGS_TYPE", type);
        args.putInt("ARGS_ID", id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Brings the list up to date after returning to the page, chooses the transport, and registers
     * the broadcast receivers that onPause removes again.
     */
    @Override
    public void onResume() {
        super.onResume();

        SocketManager.sharedManager().setSkippingSocketOn(false);
        if (mDashboardItemsAdapter != null) {
            // Rebuilds only when the adapter's item count differs from the number of non-deleted
            // groups, or when the stored hub is no longer the same instance as the one read now.
            // In every other case the existing list is only redrawn.
            if (mDashboardItemsAdapter.getItemCount() != ConfigurationManager.sharedInstance().configuration.nonDeletedGroups().size()
                    || mHub != VelnovexHub.read()) {
                initWrapper();
                setEmpty(mWrappersList == null || mWrappersList.isEmpty());
                if (mDashboardItemsAdapter != null)
                    mDashboardItemsAdapter.setWrapperList(mWrappersList);
            }
            mDashboardItemsAdapter.notifyDataSetChanged();
        }
        SocketManager.sharedManager().setSkippingSocketOn(false);
        // Picks the transport. When BLE is not wanted, the socket is used. When BLE is wanted but
        // the SDK has no connection, BLE is restarted in place of the socket.
        if (!SocketManager.sharedManager().shouldUseBle()) {
            BulbManager.sharedInstance().stopBleAndUseSocket();
        } else if (SocketManager.sharedManager().shouldUseBle() && !VelnovexSDK.sharedManager().isSDKConnected()) {
            BulbManager.sharedInstance().stopSocketAndUseBle();
        }

        ConfigurationManager.sharedInstance();
        // The key is scoped to the current configuration UID; if any value is stored under it, the
        // gateway schedules are deleted on every resume for as long as that value stays stored.
        String delSchedulesKey = "delSchedules_" + ConfigurationManager.currentConfigUid;
        if (SettingsManager.sharedInstance().valueExists(delSchedulesKey)) {
            SocketManager.sharedManager().deleteGatewaySchedules();
        }

        Context context = getActivity();
        // Each receiver is registered once per filter, so one receiver handles both connect and
        // disconnect actions. The gateway status receiver is registered only for the groups list.
        LocalBroadcastManager.getInstance(context).registerReceiver(mBulbConnectionReceiver, new IntentFilter("NOTIF_BULB_MANAGER_BULB_CONNECTED"));
        LocalBroadcastManager.getInstance(context).registerReceiver(mBulbConnectionReceiver, new IntentFilter("NOTIF_BULB_MANAGER_BULB_DISCONNECTED"));
        LocalBroadcastManager.getInstance(context).registerReceiver(mGatewayConnectionReceiver, new IntentFilter("NOTIF_GATEWAY_SOCKET_CONNECTED"));
        LocalBroadcastManager.getInstance(context).registerReceiver(mGatewayConnectionReceiver, new IntentFilter("NOTIF_GATEWAY_SOCKET_DISCONNECTED"));

        if (mType == 1) {
            LocalBroadcastManager.getInstance(context).registerReceiver(mGatewayStatusReceiver, new IntentFilter("NOTIF_GATEWAY_STATUS"));
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // Uses the recycler view's context because that view is still bound during onPause; if the
        // view is already gone, nothing is unregistered. LocalBroadcastManager ignores a receiver
        // that was never registered, so the status receiver can be removed in device mode as well.
        if (mDashboardRecyclerView != null && mDashboardRecyclerView.getContext() != null) {
            LocalBroadcastManager.getInstance(mDashboardRecyclerView.getContext()).unregisterReceiver(mBulbConnectionReceiver);
            LocalBroadcastManager.getInstance(mDashboardRecyclerView.getContext()).unregisterReceiver(mGatewayConnectionReceiver);
            LocalBroadcastManager.getInstance(mDashboardRecyclerView.getContext()).unregisterReceiver(mGatewayStatusReceiver);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments mType and mId keep their default 0.
        Bundle args = getArguments();
        if (args != null) {
            mType = args.getInt("ARGS_TYPE");
            mId = args.getInt("ARGS_ID");
        }

        // Enables the socket early when BLE is not the chosen transport, so the gateway connection
        // can already be underway by the time onResume registers its receivers.
        if (!SocketManager.sharedManager().shouldUseBle()) {
            SocketManager.sharedManager().enableSocket();
        }

        // Connection changes are acted on only once the adapter exists. The update is posted 500
        // ms later on the recycler view, and it is skipped while editing so the progress bar does
        // not pop up over the edit controls.
        mBulbConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mDashboardItemsAdapter != null) {
                    mDashboardRecyclerView.postDelayed(new Runnable() {
                        public void run() {
                            Log.i(TAG, "mBulb ble Connection");
                            if (!mIsEditing) // Don't want to refresh during edit mode as it keeps popping up.
                                mDashboardItemsAdapter.updateConnectionProgressBar();
                        }
                    }, 500L);
                }
            }
        };

        // Handles the two socket actions. A disconnect restarts the heartbeat when the socket
        // transport is in use. A connect sends credentials after 300 ms if the configuration says
        // they were not sent yet, and then sets that flag so later connects skip the send. The
        // list is redrawn for either action.
        mGatewayConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "mBulb Gateway Connection");

                String action = intent.getAction();
                if (action.equals("NOTIF_GATEWAY_SOCKET_DISCONNECTED")) {
                    if (!SocketManager.sharedManager().shouldUseBle()) {
                        SocketManager.sharedManager().startHeartBeatIfSocketNotConnected();
                    }
                } else if (action.equals("NOTIF_GATEWAY_SOCKET_CONNECTED")) {
                    if (!ConfigurationManager.sharedInstance().configuration.getGatewayConfigSend()) {
                        mHandler.postDelayed(() -> {
                            BulbManager.sharedInstance().sendCredentialToGateway();
                            ConfigurationManager.sharedInstance().configuration.setGatewayConfigSend(true);
                        }, 300);
                    }
                }
                mDashboardItemsAdapter.notifyDataSetChanged();
            }
        };

        // Only logs the "data" extra and redraws, so the adapter shows whatever gateway status the
        // shared managers now hold.
        mGatewayStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "gateway status" + intent.getStringExtra("data"));
                mDashboardItemsAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Always rebuilds, even in edit mode, because refreshUi itself keeps the edit session when the
     * item count is unchanged.
     */
    @Override
    public void onConfigurationUpdated() {
        Log.d(TAG, "onConfigurationUpdated");
        refreshUi();
    }

    @Override
    public void onStatesUpdated() {
        Log.d(TAG, "onStatesUpdated");
        if (!mIsEditing)//If editing is on then don't refreshUi()
            refreshUi();
    }

    /**
     * Rebuilds mWrappersList from the configuration and pushes it to the adapter. It does nothing
     * when the fragment is detached.
     */
    private void refreshUi() {
        Log.d(TAG, "refreshUi");

        if (getActivity() == null) {
            Log.i(TAG, "Not attached to the activity. Ignoring configuration/states change.");
            return;
        }

        initWrapper();

        // In edit mode the adapter is left alone while the count still matches, so an ongoing
        // rename keeps its state. A changed count, for example a group deleted elsewhere making 4
        // become 3, still pushes the new list.
        if (mIsEditing
                && (mDashboardItemsAdapter.getItemCount() == mWrappersList.size())) {
            return;
        }

        if(mDashboardItemsAdapter != null) {
            mDashboardItemsAdapter.setWrapperList(mWrappersList);
            setEmpty(mWrappersList.isEmpty());
        }

        // An access level of 2 is not allowed to stay in edit mode, so editing is ended here when
        // the host reports it is editing.
        if (getAccessLevel() == 2
                && mListener != null
                && mListener.isEditing()) {
            endEditing();
        }
    }

    /**
     * Builds the list from the configuration before inflating, so the adapter and setEmpty see the
     * right contents on the first pass.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a configuration no list can be built, so the host activity is finished and no
        // view is returned.
        if (ConfigurationManager.sharedInstance().configuration == null) {
            // This should not happen. But if it does, closing off.
            Log.e(TAG, "ConfigurationManager.sharedInstance().configuration is null. This should not happen. Finishing activity");
            getActivity().finish();
            return null;
        }

        initWrapper();

        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);

        // Device pages keep the left, right and bottom padding from the layout and replace only
        // the top padding with the group detail offset.
        if (2 == mType) {
            // push the bulb list down by the group detail top offset
            final Context context = view.getContext();
            final int topOffset = context.getResources().getDimensionPixelSize(R.dimen.group_detail_page_top_offset);
            final int paddingLeft = view.getPaddingLeft();
            final int paddingRight = view.getPaddingRight();
            final int paddingBottom = view.getPaddingBottom();
            view.setPadding(paddingLeft, topOffset, paddingRight, paddingBottom);
        }
        mDividerView = view.findViewById(R.id.divider_view);
        mEmptyViewLayout = view.findViewById(R.id.empty_view_layout);
        mDashboardRecyclerView = (RecyclerView) view.findViewById(R.id.groups_recyclerview);
        mDashboardRecyclerView.setNestedScrollingEnabled(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false);
        mDashboardRecyclerView.setLayoutManager(layoutManager);

        // The adapter is created here, on every view creation, and receives the shared list
        // instance.
        mDashboardItemsAdapter = new DashboardItemsAdapter(layoutManager, getActivity());
        mDashboardItemsAdapter.setWrapperList(mWrappersList);

        // the adapter is attached on a later pass through the recycler view's message queue
        mDashboardRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // onDestroyView sets the recycler view to null, and the posted runnable may run
                // after that, so it checks before attaching.
                if (mDashboardRecyclerView != null) {
                    mDashboardRecyclerView.setAdapter(mDashboardItemsAdapter);
                }
            }
        }, 0);

        mTurnAllOnButton = (CenteredLeftDrawableButton) view.findViewById(R.id.turn_all_on_button);
        mTurnAllOnButton.setOnClickListener(this);
        mTurnAllOffButton = (CenteredLeftDrawableButton) view.findViewById(R.id.turn_all_off_button);
        mTurnAllOffButton.setOnClickListener(this);
        mSearchForVelnovexButton = (CenteredLeftDrawableButton) view.findViewById(R.id.search_for_velnovex_button);
        mTvEmptyMessage2 = (TextView) view.findViewById(R.id.tv_empty_scene_msg2);
        mSearchForVelnovexButton.setOnClickListener(this);
        mDeleteGroupButton = (CenteredLeftDrawableButton) view.findViewById(R.id.delete_group_button);
        mDeleteGroupButton.setOnClickListener(this);
        mBottomButtonsLayout = view.findViewById(R.id.bottom_buttons_layout);

        // Matches the host's edit state. This needs mListener from onAttach and must come after
        // the buttons are bound, because startEditing and endEditing change views only when the
        // delete button is present.
        if (mListener.isEditing()) {
            startEditing();
        } else {
            endEditing();
        }

        Log.v(TAG, "Items count: " + mWrappersList.size());

        setEmpty(mWrappersList == null || mWrappersList.isEmpty());

        return view;
    }

    /**
     * Clears and refills mWrappersList from the current configuration according to mType. It
     * changes nothing in the adapter; callers push the list or notify afterwards.
     */
    private void initWrapper() {
        mWrappersList.clear();

        if (1 == mType) {
            for (Group group : ConfigurationManager.sharedInstance().configuration.nonDeletedGroups()) {
                // Gateway groups go to the front and all others keep their order. For groups A, G
                // (gateway), B the result is G, A, B; if there are two gateway groups, the later
                // one ends up first.
                if (group.isGateway()) {
                    mWrappersList.add(0, new VelnovexGroup(group));
                } else {
                    mWrappersList.add(new VelnovexGroup(group));
                }
            }

            // The hub is appended after all groups and stored so onResume can tell when it
            // changes.
            mHub = VelnovexHub.read();
            if (mHub != null) {
                mWrappersList.add(mHub);
            }
        } else {

            Group currentGroup = ConfigurationManager.sharedInstance().configuration.groupByGroupID(mId);
            // With an unknown group ID the list stays empty, and setEmpty then shows the empty
            // layout.
            if (currentGroup == null) {
                Log.e(TAG, "Received wrong group id in DashboardFragment." + mId + " Cannot find list of bulbs without correct group id.");
                return;
            }
            ArrayList<Device> devices = currentGroup.nonDeletedDevices();

            // Sorts by the Device natural ordering before splitting, so sensors and non-sensors
            // each keep that sorted order.
            Collections.sort(devices);

            // sensors are listed first
            int sortIndex = 0;
            // Sensors are inserted at a moving index and the others appended. For sorted L1, S1,
            // L2, S2 the steps give [L1], [S1, L1], [S1, L1, L2], [S1, S2, L1, L2].
            for (Device device : devices) {
                if (device.isSensor()) {
                    mWrappersList.add(sortIndex++, new VelnovexBulb(device));
                } else {
                    mWrappersList.add(new VelnovexBulb(device));
                }
            }
        }
    }

    /**
     * Toggles between the list with its on and off buttons and the empty layout. It needs the
     * views bound in onCreateView.
     */
    public void setEmpty(boolean isEmpty) {
        if (isEmpty) {
            mDashboardRecyclerView.setVisibility(View.GONE);
            mTurnAllOnButton.setVisibility(View.GONE);
            mTurnAllOffButton.setVisibility(View.GONE);
            mEmptyViewLayout.setVisibility(View.VISIBLE);
            // Only the groups list offers the search button when empty. The device page hides the
            // second message and makes the button INVISIBLE, so the layout keeps its space.
            if (1 == mType) {
                mSearchForVelnovexButton.setVisibility(View.VISIBLE);
            } else {
                mTvEmptyMessage2.setVisibility(View.GONE);
                mSearchForVelnovexButton.setVisibility(View.INVISIBLE);
            }
        } else {
            mDashboardRecyclerView.setVisibility(View.VISIBLE);
            mTurnAllOnButton.setVisibility(View.VISIBLE);
            mTurnAllOffButton.setVisibility(View.VISIBLE);
            mEmptyViewLayout.setVisibility(View.GONE);
            mSearchForVelnovexButton.setVisibility(View.GONE);
        }

        // The divider shows only for a non-empty list outside edit mode.
        if (isEmpty || mIsEditing) {
            mDividerView.setVisibility(View.GONE);
        } else {
            mDividerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The deprecated Activity overload is kept so that both attach paths reach attachListener; the
     * framework can call both, and the repeated assignment is harmless.
     */
    @SuppressWarnings("deprecation")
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
     * Fails fast with RuntimeException when the host does not implement
     * OnDashboardInteractionListener, because onCreateView and the click handlers call it.
     */
    private void attachListener(Context context) {
        if (context instanceof OnDashboardInteractionListener) {
            mListener = (OnDashboardInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnDashboardInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Dispatches the four button clicks. The on and off buttons change the list's items locally
     * right away, without waiting for the devices to answer.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.turn_all_off_button:
                // Nothing happens for an empty list. On the groups page with no device outside the
                // gateway, a message is shown and no command is sent: the "no group" text when
                // there are no groups besides the gateway, and otherwise the "no device" text.
                if (mWrappersList != null && !mWrappersList.isEmpty()) {
                    if (mWrappersList.get(0) instanceof VelnovexGroup) {
                        if (ConfigurationManager.sharedInstance().configuration != null) {
                            if (ConfigurationManager.sharedInstance().configuration.allNonDeletedDevicesExceptGateway().size() == 0) {
                                if (ConfigurationManager.sharedInstance().configuration.allGroupsExceptGateway().size() == 0) {
                                    YesNoDialog.newInstance("Looks like there is no group to apply this feature.", "Turn All Off",
                                            getString(R.string.alert_button_ok), null).show(getChildFragmentManager(), null);
                                    return;
                                } else if (ConfigurationManager.sharedInstance().configuration.allNonDeletedDevicesExceptGateway().size() == 0) {
                                    YesNoDialog.newInstance("Looks like there is no device to apply this feature.", "Turn All Off",
                                            getString(R.string.alert_button_ok), null).show(getChildFragmentManager(), null);
                                }
                                return;
                            }
                        }
                    }

                    mTurnAllOnButton.setEnabled(false);

                    // A device page starts with a VelnovexBulb, so only that bulb's group is
                    // switched off. Otherwise every group is switched off.
                    if (!mWrappersList.isEmpty() && mWrappersList.get(0) instanceof VelnovexBulb) {
                        Group group = ((VelnovexBulb) mWrappersList.get(0)).getGroup();
                        BulbManager.sharedInstance().turnOffGroup(group);
                    } else {
                        BulbManager.sharedInstance().turnOffAllGroup();
                    }

                    // Marks each listed group or device as off in the local model so the adapter
                    // shows the new state before any confirmation arrives.
                    for (VelnovexWrapper item : mWrappersList) {
                        if (item instanceof VelnovexGroup) {
                            ((Group) item.getWrappedObject()).setIsOn(false);
                        } else {
                            ((Device) item.getWrappedObject()).setIsOn(false);
                        }
                    }

                    mTurnAllOnButton.setEnabled(true);

                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 1000);
                }
                break;
            case R.id.turn_all_on_button:
                if (mWrappersList != null && !mWrappersList.isEmpty()) {
                    if (mWrappersList.get(0) instanceof VelnovexGroup) {
                        if (ConfigurationManager.sharedInstance().configuration != null) {
                            if (ConfigurationManager.sharedInstance().configuration.allNonDeletedDevicesExceptGateway().size() == 0) {
                                if (ConfigurationManager.sharedInstance().configuration.allGroupsExceptGateway().size() == 0) {
                                    YesNoDialog.newInstance("Looks like there is no group to apply this feature.", "Turn All On",
                                            getString(R.string.alert_button_ok), null).show(getChildFragmentManager(), null);
                                    return;
                                } else if (ConfigurationManager.sharedInstance().configuration.allNonDeletedDevicesExceptGateway().size() == 0) {
                                    YesNoDialog.newInstance("Looks like there is no device to apply this feature.", "Turn All On",
                                            getString(R.string.alert_button_ok), null).show(getChildFragmentManager(), null);
                                }
                                return;
                            }
                        }
                    }

                    Log.i(TAG, "Clicking On Turn On");

                    // Both buttons stay disabled and the progress dialog stays up until the
                    // timeout below passes, so the command cannot be repeated while it is being
                    // sent.
                    mTurnAllOnButton.setEnabled(false);
                    mTurnAllOffButton.setEnabled(false);
                    mListener.showProgressDialog();

                    int timeout = 2000;

                    if (!mWrappersList.isEmpty() && mWrappersList.get(0) instanceof VelnovexBulb) {
                        Group group = ((VelnovexBulb) mWrappersList.get(0)).getGroup();
                        BulbManager.sharedInstance().turnOnGroup(group);
                    } else {
                        // Turning on everything allows 2000 ms per non-gateway group plus 100 ms;
                        // with 3 such groups the wait is 3 × 2000 + 100 = 6100 ms. A single group
                        // keeps the plain 2000 ms.
                        timeout = ConfigurationManager.sharedInstance().configuration.allGroupsExceptGateway().size() * 2000 + 100;
                        BulbManager.sharedInstance().turnOnAllGroup(ConfigurationManager.sharedInstance().getCurrentConfigUid());
                    }

                    for (VelnovexWrapper item : mWrappersList) {
                        if (item instanceof VelnovexGroup) {
                            ((Group) item.getWrappedObject()).setIsOn(true);
                        } else {
                            ((Device) item.getWrappedObject()).setIsOn(true);
                        }
                    }

                    // The Handler is bound to the main thread's looper because onClick runs there,
                    // so the buttons are enabled again on the UI thread.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (mTurnAllOnButton != null && mTurnAllOffButton != null) {
                                mTurnAllOnButton.setEnabled(true);
                                mTurnAllOffButton.setEnabled(true);
                            }
                            // This runs after the timeout, so the view or mListener may be gone
                            // if the fragment was destroyed or detached meanwhile.
                            if (mListener != null) {
                                mListener.hideProgressDialog();
                            }
                        }
                    }, timeout);
                }
                break;
            case R.id.delete_group_button:
                // No delete dialog appears when group mId is no longer in the configuration.
                Group group = ConfigurationManager.sharedInstance().configuration.groupByGroupID(mId);
                if (group == null) {
                    Log.w(TAG, "No group found for deleting!");
                    return;
                }
                YesNoDialog dialog = YesNoDialog.newInstance(
                        getString(R.string.alert_title_sure_delete, group.getName())
                        , getString(R.string.button_delete_group)
                        , getString(R.string.button_cancel)
                        , getString(R.string.alert_button_remove));
                // Request code 21256 matches none of the explicit branches in onNoClick, so the
                // dialog's delete action lands in the final branch and calls deleteGroup.
                dialog.setTargetFragment(this, 21256);
                dialog.show(getFragmentManager(), "YesNoDialog");
                break;
            case R.id.search_for_velnovex_button:
                // Access level 2 may not add devices.
                if (getAccessLevel() == 2) {
                    Toast.makeText(getContext(), R.string.access_denied, Toast.LENGTH_SHORT).show();
                    return;
                }

                // With more than one add-device entry, the user first picks one in MoreActivity;
                // otherwise the search screen opens directly. Both are started from the host
                // activity with code 1002, so the result is delivered to the activity, not to this
                // fragment.
                if (MoreItemsFactory.getItemsFor(MoreItemsFactory.ID_ADD_DEVICES).size() > 1) {
                    Intent intent = new Intent(getContext(), MoreActivity.class);
                    intent.putExtra("extra_parent_id", MoreItemsFactory.ID_ADD_DEVICES);
                    intent.putExtra("extra_title", getString(R.string.add_devices));
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.startActivityForResult(intent, 1002);
                    }
                } else {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.startActivityForResult(new Intent(getActivity(), SearchNewVelnovexActivity.class), 1002);
                    }
                }
                break;
        }
    }

    @Override
    public void getTime(Device device) {
        // No op
    }

    @Override
    public void getAlarmData(Device device) {
        // No op
    }

    /**
     * Title string for the pager: the groups title for type 1 and the lights title otherwise.
     */
    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(1 == mType ?
                R.string.title_groups_list :
                R.string.title_lights);
    }

    /**
     * Sets the flag even without a view, so a later onCreateView still finds the right state. The
     * views and adapter change only when they are bound.
     */
    @Override
    public void startEditing() {
        mIsEditing = true;
        if (mDeleteGroupButton != null) {
            mDeleteGroupButton.setVisibility(View.VISIBLE);
            mBottomButtonsLayout.setVisibility(View.INVISIBLE);
            mDividerView.setVisibility(View.GONE);
            mDashboardItemsAdapter.startEditing();
        }
    }

    /**
     * Clears the flag first so refreshes resume. When views exist, it ends any rename, restores
     * the bottom buttons, shows the divider for a non-empty list, and rebuilds the list from the
     * configuration before the adapter leaves edit mode.
     */
    @Override
    public void endEditing() {
        mIsEditing = false;
        if (mDeleteGroupButton != null) {
            mDashboardItemsAdapter.endRename();
            mDeleteGroupButton.setVisibility(View.INVISIBLE);
            mBottomButtonsLayout.setVisibility(View.VISIBLE);
            if (!mWrappersList.isEmpty())
                mDividerView.setVisibility(View.VISIBLE);

            initWrapper();

            mDashboardItemsAdapter.endEditing();
        }
    }

    @Override
    public void changeGroup(Device device, Group group) {
        // No op
    }

    @Override
    public void enableDisableDevice(Device device, boolean isOn) {
        // No op
    }

    /**
     * Called when the page becomes the selected one. It redraws, always leaves edit mode, and sets
     * the divider again for the current list.
     */
    @Override
    public void onSelected() {
        if (mDashboardItemsAdapter != null) {
            mDashboardItemsAdapter.notifyDataSetChanged();
        }
        endEditing();
        if (mDividerView != null) {
            if (mWrappersList.isEmpty() || mIsEditing)
                mDividerView.setVisibility(View.GONE);
            else
                mDividerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the bulb first. Only a successful reset disconnects it and continues to
     * removeDeviceFromServer. A failure hides the progress dialog and offers a retry whose
     * onNoClick path removes the device without another reset.
     */
    private void deleteDevice() {
        if (mDeviceToDelete == null) {
            return;
        }

        final Device device = (Device) mDeviceToDelete.getWrappedObject();

        mListener.showProgressDialog();
        BulbManager.sharedInstance().resetBulb(device, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                Log.v(TAG, "Delete bulb - onSuccess");
                BulbManager.sharedInstance().disconnectBulb(device);
                removeDeviceFromServer(device);
            }

            @Override
            public void onFailure(Exception ex) {
                super.onFailure(ex);
                Log.v(TAG, "Delete bulb - onFailure");
                mListener.hideProgressDialog();
                YesNoDialog dialog = YesNoDialog.newInstance(
                        R.string.alert_title_failed_to_reset_bulb,
                        R.string.alert_message_retry,
                        R.string.alert_message_cancel,
                        R.string.alert_button_remove);
                dialog.setTargetFragment(DashboardFragment.this, DashboardFragment.DELETE_BULB_FROM_SERVER_CODE);
                dialog.show(getFragmentManager(), "YesNoDialog");
                Log.e(TAG, "Resetting bulb failed: " + device.getDeviceID());
            }
        });
    }

    /**
     * When BLE is the transport, the gateway config is marked as not sent so the next socket
     * connect resends credentials through mGatewayConnectionReceiver.
     */
    private void removeDeviceFromServer(final Device device) {
        if (SocketManager.sharedManager().shouldUseBle()) {
            ConfigurationManager.sharedInstance().configuration.setGatewayConfigSend(false);
        }
        Group currentGroup = ConfigurationManager.sharedInstance().configuration.groupByObjectID(device.getGroupObjectID());
        if(currentGroup != null) {
            // Tells the gateway about the removal only when the device's group is known; the
            // credentials are sent in both cases.
            BulbManager.sharedInstance().sendAddRemoveDeviceInfoToGateway(device.getDeviceID(), device.macAddressString(), currentGroup.getGroupID(), 0);
        }

        BulbManager.sharedInstance().sendCredentialToGateway();
        if (currentGroup != null) {
            // With internet, the device is detached from its group and configuration, marked
            // deleted and saved locally before the server call, so the screen updates at once.
            // Without internet, only the group's local copy loses the device.
            if (ReachabilityManager.sharedInstance().isInternetReachable) {
                device.isDeleted = true;
                device.setGroupObjectID(null);
                device.setGroupUID(null);
                device.setConfigurationObjectID(null);
                device.setConfigurationUID(null);
                device.setObjectManager(null);

                currentGroup.devices.remove(device);

                // Save current configuration to ensure instant updates on the screen.
                ConfigurationManager.sharedInstance().saveLocalConfiguration();
                // Server success cleans schedules and favorites that pointed at the device, then
                // reports and asks the host to refresh its pager. On failure the device is still
                // removed from the group locally.
                ConfigurationManager.sharedInstance().deleteDevice(device, new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        super.onSuccess(result);
                        ScheduleWriteManager.updateSchedulesAndRemoveOrphans();
                        ILFavorite.updateFavoritesAndRemoveOrphans();
                        if (mListener != null) {
                            mListener.hideProgressDialog();
                        }
                        if (DashboardFragment.this.getContext() != null) {
                            Toast.makeText(DashboardFragment.this.getContext(),
                                    DashboardFragment.this.getString(R.string.msg_device_remove),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                        updatePager();
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        super.onFailure(ex);
                        if (mListener != null) {
                            mListener.hideProgressDialog();
                        }

                        currentGroup.removeDevice((Device) mDeviceToDelete.getWrappedObject());
                        updatePager();
                    }
                });
            } else {
                if (mListener != null) {
                    mListener.hideProgressDialog();
                }
                currentGroup.removeDevice((Device) mDeviceToDelete.getWrappedObject());
                updatePager();
            }
        } else {
            // Without a group the device is left unchanged and only the progress dialog is closed.
            if (mListener != null) {
                mListener.hideProgressDialog();
            }
            Log.e(TAG, "Error: Current Group for device " + device.getDeviceID() + " not found!");
        }
    }

    /**
     * Waits 500 ms before asking the host to rebuild its pager, and checks the listener then,
     * because the fragment may have been detached meanwhile.
     */
    private void updatePager() {
        mHandler.postDelayed(() -> {
            if (mListener != null) {
                mListener.updatePager();
            }
        }, 500);
    }

    @Override
    public void onYesClick(int requestCode) {
        // No op
    }

    /**
     * Routes dialog results by request code. 12358 is the retry after a failed group reset: it
     * deletes the group on the gateway and removes it without a reset.
     * DELETE_BULB_FROM_SERVER_CODE removes mDeviceToDelete the same way. 212524 starts
     * deleteDevice. Every other code, including 21256 from the delete button, runs deleteGroup.
     */
    @Override
    public void onNoClick(int requestCode) {
        if (12358 == requestCode) {
            Group group = ConfigurationManager.sharedInstance().configuration.groupByGroupID(mId);
            if (group == null) {
                Log.w(TAG, "No group found for deleting!");
                return;
            }
            BulbManager.sharedInstance().deleteGroup(group.getGroupID());
            mListener.showProgressDialog();
            removeGroup(group);
        } else if (DELETE_BULB_FROM_SERVER_CODE == requestCode) {
            Device device = (Device) mDeviceToDelete.getWrappedObject();
            mListener.showProgressDialog();
            removeDeviceFromServer(device);
        } else if (212524 == requestCode) {
            deleteDevice();
        } else {
            deleteGroup();
        }
    }

    /**
     * Resets all devices of group mId before removing the group. The device list is taken
     * beforehand, so the same devices are disconnected after the reset.
     */
    public void deleteGroup() {
        Group group = ConfigurationManager.sharedInstance().configuration.groupByGroupID(mId);
        if (group == null) {
            Log.w(TAG, "No group found for deleting!");
            return;
        }

        mListener.showProgressDialog();

        final ArrayList<Device> devices = group.nonDeletedDevices();

        BulbManager.sharedInstance().resetGroup(group, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                // A reply counts as success only when it is a ResetResponse whose success flag is
                // set; any other reply is passed to onFailure with its own exception.
                if (result instanceof ResetResponse && ((ResetResponse) result).success) {
                    Log.v(TAG, "Delete group - onSuccess");

                    // we assume success of all devices.
                    for (Device device : devices) {
                        BulbManager.sharedInstance().disconnectBulb(device);
                    }
                    removeGroup(group);
                } else {
                    onFailure(new RuntimeException("Failed to reset some devices!"));
                }
            }

            @Override
            public void onFailure(Exception ex) {
                super.onFailure(ex);
                Log.v(TAG, "Delete group - onFailure", ex);
                // The retry dialog with request code 12358 is shown only while attached and when a
                // fragment manager exists; otherwise the failure is only logged.
                if (getActivity() != null) {
                    mListener.hideProgressDialog();
                    YesNoDialog dialog = YesNoDialog.newInstance(
                            R.string.alert_title_failed_to_reset_group,
                            R.string.alert_message_retry,
                            R.string.alert_message_cancel,
                            R.string.alert_button_remove);
                    dialog.setTargetFragment(DashboardFragment.this, 12358);
                    if (getFragmentManager() != null) {
                        dialog.show(getFragmentManager(), "YesNoDialog");
                    }
                }
            }
        });
    }

    /**
     * Notifies the gateway of each non-deleted device leaving, deletes the group on the gateway,
     * and sends the credentials. When BLE is the transport, it marks the gateway config as not
     * sent so a later socket connect resends it.
     */
    private void removeGroup(final Group group) {
        for (Device device : group.nonDeletedDevices()) {
            BulbManager.sharedInstance().sendAddRemoveDeviceInfoToGateway(device.getDeviceID(), device.macAddressString(), group.getGroupID(), 0);
        }
        BulbManager.sharedInstance().deleteGroup(group.getGroupID());
        BulbManager.sharedInstance().sendCredentialToGateway();
        if (SocketManager.sharedManager().shouldUseBle()) {
            ConfigurationManager.sharedInstance().configuration.setGatewayConfigSend(false);
        }
        // With internet, the group is marked deleted, detached, taken out of the configuration's
        // list and saved locally before the server call. Success cleans schedules and favorites,
        // then finishes the host with RESULT_OK. Failure removes the group locally and finishes
        // without a result.
        if (ReachabilityManager.sharedInstance().isInternetReachable) {
            group.isDeleted = true;
            group.setConfigurationObjectID(null);
            group.setConfigurationUID(null);
            group.setObjectManager(null);

            ConfigurationManager.sharedInstance().configuration.groups.remove(group);

            // Save current configuration to ensure instant updates on the screen.
            ConfigurationManager.sharedInstance().saveLocalConfiguration();
            ConfigurationManager.sharedInstance().deleteGroup(group, new ServiceAgentCallback() {
                @Override
                public void onSuccess(Object result) {
                    // Update schedules accordingly.
                    ScheduleWriteManager.updateSchedulesAndRemoveOrphans();
                    // Update favorites accordingly.
                    ILFavorite.updateFavoritesAndRemoveOrphans();
                    if (mListener != null) {
                        mListener.hideProgressDialog();
                    }
                    if (DashboardFragment.this.getContext() != null) {
                        Toast.makeText(DashboardFragment.this.getContext(),
                                DashboardFragment.this.getString(R.string.msg_group_delete),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                    super.onSuccess(result);
                    if (getActivity() != null) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                }

                @Override
                public void onFailure(Exception ex) {
                    super.onFailure(ex);

                    //Remove local delete group
                    ConfigurationManager.sharedInstance().configuration.removeGroup(group);
                    if (getActivity() != null) {
                        mListener.hideProgressDialog();
                        getActivity().finish();
                    }
                }
            });
        } else {
            // Offline, the group is removed from the local configuration only, and the host is
            // finished without a result code.
            ConfigurationManager.sharedInstance().configuration.removeGroup(group);
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * Drops click listeners, the adapter and every view reference, so that code running after the
     * view is gone sees null. The posted adapter attach in onCreateView and the turn-on timeout
     * check for exactly that.
     */
    @Override
    public void onDestroyView() {
        mTurnAllOnButton.setOnClickListener(null);
        mTurnAllOnButton = null;
        mTurnAllOffButton.setOnClickListener(null);
        mTurnAllOffButton = null;
        mDeleteGroupButton.setOnClickListener(null);
        mDeleteGroupButton = null;
        mSearchForVelnovexButton.setOnClickListener(null);
        mSearchForVelnovexButton = null;
        mDashboardRecyclerView.setAdapter(null);
        mDashboardRecyclerView = null;
        mBottomButtonsLayout = null;
        mDividerView = null;
        mEmptyViewLayout = null;
        mTurnAllOnButton = null;
        mTurnAllOffButton = null;
        mDeleteGroupButton = null;
        mSearchForVelnovexButton = null;
        mBottomButtonsLayout = null;

        super.onDestroyView();
    }
}
