/*
 * Shows a dashboard list of either every group (type 1) or the devices of one group (type 2),
 * rebuilding it from the shared configuration on resume and whenever the configuration is updated.
 * onCreate reads the type and group id and builds the broadcast receivers. onCreateView wires the
 * list and the all-on/all-off buttons, and for the group list also drag reordering and
 * pull-to-refresh. onResume picks BLE or socket transport and registers receivers that onPause
 * unregisters. Actions from the adapter and from dialogs go to BulbManager, ConfigurationManager
 * or the host activity, and dialog answers return through onNoClick by request code, using the
 * group or device stored before the dialog opened.
 */
package com.velnovex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.velnovex.logger.Log;

import com.velnovex.activities.MoveDeviceActivity;
import com.velnovex.activities.NewHomeActivity;
import com.velnovex.adapters.DashboardAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ScheduleWriteManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILFavorite;
import com.velnovex.data.models.ResetResponse;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.dialogs.AddGroupDialog;
import com.velnovex.dialogs.EditVelnovexOptionsNewDialogFragment;
import com.velnovex.dialogs.ProgressDialogFragment;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.models.VelnovexBulb;
import com.velnovex.models.VelnovexGroup;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.DragHelper;
import com.velnovex.utils.UiUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Implements the adapter, click, dialog and drag callbacks so the list adapter, the on/off
 * buttons, the dialogs it targets and DragHelper can all report straight back to this fragment.
 */
public class NewDashboardFragment extends ConfigurationChangeObserverFragment implements DashboardAdapter.DashboardListListener, View.OnClickListener, AddGroupDialog.OnGroupDialogListener, YesNoDialog.OnButtonClickistener, EditVelnovexOptionsNewDialogFragment.OnEditVelnovexOptionsInteractionListener, DragHelper.OnMoveListener {

    public static final String LOG_TAG = NewDashboardFragment.class.getSimpleName();

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARGS_TYPE = "ARGS_TYPE";
    private static final String ARGS_ID = "ARGS_ID";

    /**
     * Request codes given to YesNoDialog through setTargetFragment; onNoClick compares against
     * them to choose between disabling and enabling mDevice. The group deletion dialogs use the
     * literal codes 2121 and 2122 instead.
     */
    private static final int REQUEST_CODE_DISABLE_DEVICE = 212526;
    private static final int REQUEST_CODE_ENABLE_DEVICE = 212525;

    private DashboardAdapter mDashboardAdapter;
    /**
     * Set only when the host is a NewHomeActivity; openGroupDetails and openDeviceDetails forward
     * to it.
     */
    private DashboardAdapter.DashboardListListener mListener;
    /**
     * 1 means the list of groups, 2 means the devices of group mId; newInstanceForGroups passes -1
     * as the id because no single group applies.
     */
    private int mType;
    private int mId;
    private RecyclerView rvDashboard;
    private SwipeRefreshLayout srlNetwork;
    private LinearLayout mEmptyViewLayout;
    private LinearLayout llOnOff;
    /**
     * Group picked in onDeleteGroup, kept in a field so that the later dialog answer in onNoClick,
     * deleteGroup and the retry path can reach it.
     */
    private Group groupToDelete;
    private DragHelper dragHelper;
    /**
     * Device waiting for the enable or disable confirmation; read again in onNoClick.
     */
    private Device mDevice;

    /**
     * All three receivers are built in onCreate; onResume decides which of them to register based
     * on the transport and mType.
     */
    private BroadcastReceiver mBulbConnectionReceiver;
    private BroadcastReceiver mGatewayConnectionReceiver;
    private BroadcastReceiver mGatewayStatusReceiver;

    /**
     * Carries the delayed UI work (hiding progress, re-enabling edit taps) and is shared with the
     * adapter; onDestroy removes every pending callback and message from it.
     */
    private Handler mHandler = new Handler();
    /**
     * Tap guard: set to false when an edit dialog opens and back to true 300 ms later, so a fast
     * double tap opens only one dialog.
     */
    private boolean isEditClickable = true;

    public static NewDashboardFragment newInstanceForGroups() {
        return newInstance(1, -1);
    }

    public static NewDashboardFragment newInstanceForBulbs(int groupId) {
        return newInstance(2, groupId);
    }

    /**
     * Only types 1 and 2 are accepted; any other value throws IllegalArgumentException before a
     * fragment is created.
     */
    private static NewDashboardFragment newInstance(int type, int id) {
        if (2 != type &&
                1 != type) {
            throw new IllegalArgumentException("Invalid type received in DashboardFragment");
        }

        NewDashboardFragment fragment = new NewDashboardFragment();

        Bundle args = new Bundle();
        args.putInt(ARGS_TYPE, type);
        args.putInt(ARGS_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // With any other host mListener stays null.
        if (context instanceof NewHomeActivity) {
            mListener = (DashboardAdapter.DashboardListListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mType and mId keep their default of 0, which matches neither 1 nor 2.
        Bundle args = getArguments();
        if (args != null) {
            mType = args.getInt(ARGS_TYPE);
            mId = args.getInt(ARGS_ID);
        }

        // Only the group list contributes the home menu; onCreateOptionsMenu checks the same type
        // again.
        if (mType == 1) {
            setHasOptionsMenu(true);
        } else {
            setHasOptionsMenu(false);
        }

        // In socket mode the socket is enabled as soon as the fragment is created, before onResume
        // chooses the transport.
        if (!SocketManager.sharedManager().shouldUseBle()) {
            SocketManager.sharedManager().enableSocket();
        }

        // Used in BLE mode; any bulb connect or disconnect just redraws the rows so their
        // connection state is current.
        mBulbConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mDashboardAdapter != null)
                    mDashboardAdapter.updateList();
            }
        };

        // Used in socket mode. On disconnect it restarts the heartbeat; on connect it sends the
        // gateway credentials once and sets the configuration flag so later reconnections skip it
        // (removeGroup clears the flag in BLE mode). The list is redrawn for both actions.
        mGatewayConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("NOTIF_GATEWAY_SOCKET_DISCONNECTED")) {
                   SocketManager.sharedManager().startHeartBeatIfSocketNotConnected();
                } else if (action.equals("NOTIF_GATEWAY_SOCKET_CONNECTED")) {
                    if (!ConfigurationManager.sharedInstance().configuration.getGatewayConfigSend()) {
                        BulbManager.sharedInstance().sendCredentialToGateway();
                        ConfigurationManager.sharedInstance().configuration.setGatewayConfigSend(true);
                    }
                }
                mDashboardAdapter.updateList();
            }
        };

        // Registered only for the group list; logs the "data" extra of the status broadcast and
        // redraws the rows.
        mGatewayStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(LOG_TAG, "gateway status" + intent.getStringExtra("data"));
                mDashboardAdapter.updateList();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.fragment_dashboard_new, container, false);

        rvDashboard = rootView.findViewById(R.id.rv_dashboard);
        srlNetwork = rootView.findViewById(R.id.srl_network);
        rootView.findViewById(R.id.ll_on).setOnClickListener(this);
        rootView.findViewById(R.id.ll_off).setOnClickListener(this);
        // The adapter gets this fragment as its listener and the same Handler, so its delayed work
        // is also cleared in onDestroy.
        mDashboardAdapter = new DashboardAdapter(this, mHandler);
        rvDashboard.setAdapter(mDashboardAdapter);
        mEmptyViewLayout = rootView.findViewById(R.id.empty_view_layout);
        llOnOff = rootView.findViewById(R.id.ll_buttons);


        // Only the group list allows dragging rows up and down and pull-to-refresh; the device
        // list turns the SwipeRefreshLayout off entirely.
        if (mType == 1) {
            dragHelper = new DragHelper();
            dragHelper.attach(rvDashboard, ItemTouchHelper.UP | ItemTouchHelper.DOWN, this);
            srlNetwork.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            srlNetwork.setOnRefreshListener(() -> refresh());
        } else {
            srlNetwork.setEnabled(false);
        }
        return rootView;
    }

    /**
     * Reloads the configuration for the current UID. On success it also asks the gateway for its
     * status when one is configured; on success or failure it stops the refresh spinner if it is
     * still showing.
     */
    private void refresh() {
        ConfigurationManager.sharedInstance().getConfigurationByUID(ConfigurationManager.sharedInstance().configuration.getUID(), new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object arg0) {
                super.onSuccess(arg0);
                if (SocketManager.sharedManager().isGatewayConfigured()) {
                    SocketManager.sharedManager().fetchGatewayStatus();
                }
                if (srlNetwork.isRefreshing()) {
                    srlNetwork.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                if (srlNetwork.isRefreshing()) {
                    srlNetwork.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Called through ConfigurationChangeObserverFragment when the configuration changes; stops any
     * pull-to-refresh spinner and rebuilds the rows from the new data.
     */
    @Override
    public void onConfigurationUpdated() {
        if (srlNetwork.isRefreshing()) {
            srlNetwork.setRefreshing(false);
        }
        initWrapper();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list before the receivers are registered, so the first broadcasts act on
        // current rows.
        initWrapper();
        SocketManager.sharedManager().setSkippingSocketOn(false);

        // Socket mode always stops BLE; BLE mode restarts BLE only when the SDK is not already
        // connected, leaving an existing connection alone.
        if (!SocketManager.sharedManager().shouldUseBle()) {
            BulbManager.sharedInstance().stopBleAndUseSocket();
        } else if (SocketManager.sharedManager().shouldUseBle() && !VelnovexSDK.sharedManager().isSDKConnected()) {
            BulbManager.sharedInstance().stopSocketAndUseBle();
        }

        // One receiver is registered twice with a filter per action; LocalBroadcastManager keeps
        // both filters for it, and onPause removes them together.
        if (SocketManager.sharedManager().shouldUseBle()) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBulbConnectionReceiver, new IntentFilter("NOTIF_BULB_MANAGER_BULB_CONNECTED"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBulbConnectionReceiver, new IntentFilter("NOTIF_BULB_MANAGER_BULB_DISCONNECTED"));
        } else {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mGatewayConnectionReceiver, new IntentFilter("NOTIF_GATEWAY_SOCKET_CONNECTED"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mGatewayConnectionReceiver, new IntentFilter("NOTIF_GATEWAY_SOCKET_DISCONNECTED"));

        }

        if (mType == 1) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mGatewayStatusReceiver, new IntentFilter("NOTIF_GATEWAY_STATUS"));
        }
    }

    @Override
    public void onStatesUpdated() {

    }

    /**
     * Builds the wrapper list for the current type and sets the visibility of the list, the empty
     * view and the on/off bar. Two flags drive the bar: isGroupPresent (some non-gateway group, or
     * the shown group, has devices) and isMoveEnabled (such a group supports some control). The
     * bar is shown only when both are true.
     */
    private void initWrapper() {
        Log.i(LOG_TAG, "initWrapper");
        // With no configuration loaded the view keeps whatever it showed before.
        if (ConfigurationManager.sharedInstance().configuration == null) {
            return;
        }

        ArrayList<VelnovexWrapper> list = new ArrayList<>();
        boolean isMoveEnabled = false;
        boolean isGroupPresent = false;

        if (1 == mType) {
            List<Group> groups = ConfigurationManager.sharedInstance().configuration.nonDeletedGroups();
            Collections.sort(groups);
            boolean isAnyGroupControllable = false;
            for (Group group : groups) {
                // Gateway groups are inserted at index 0 and every other group is appended, so the
                // gateway row sits at the top above the sorted groups.
                if (group.isGateway()) {
                    list.add(0, new VelnovexGroup(group));
                } else {
                    if (group.devices.size() > 0) {
                        isGroupPresent = true;
                        // Once one controllable group with devices is found, the rest only mark
                        // isGroupPresent. Example: A has 2 devices and no controls, B has 1
                        // controllable device; A sets only isGroupPresent, B sets isMoveEnabled,
                        // and the bar is shown.
                        if (!isAnyGroupControllable) {
                            if (!group.isGroupNotSupportingAnyControls()) {
                                isMoveEnabled = true;
                                isAnyGroupControllable = true;
                            } else {
                                isGroupPresent = true;
                            }
                        } else {
                            isGroupPresent = true;
                        }
                    }
                    list.add(new VelnovexGroup(group));
                }
            }

        } else {
            Group group = ConfigurationManager.sharedInstance().configuration.groupByGroupID(mId);
            // An unknown group id is logged and the view is left unchanged.
            if (group == null) {
                Log.e(LOG_TAG, "Received wrong group id in DashboardFragment." + mId + " Cannot find list of bulbs without correct group id.");
                return;
            }
            List<Device> bulbs = group.nonDeletedDevices();
            Collections.sort(bulbs);
            // Sensors are inserted one after another at the front while other devices are
            // appended, so the sorted order [L1, S1, L2, S2] becomes [S1, S2, L1, L2].
            int sensorIndex = 0;
            for (Device bulb : bulbs) {
                if (bulb.isSensor()) {
                    list.add(sensorIndex, new VelnovexBulb(bulb));
                    sensorIndex++;
                } else {
                    list.add(new VelnovexBulb(bulb));
                }
                isGroupPresent = true;
            }
            if (isGroupPresent) {
                if (!group.isGroupNotSupportingAnyControls()) {
                    isMoveEnabled = true;
                }
            }
        }

        // On an empty list the adapter is not given the empty list; the old rows stay in it but
        // are hidden behind the empty view.
        if (list.isEmpty()) {
            rvDashboard.setVisibility(View.GONE);
            mEmptyViewLayout.setVisibility(View.VISIBLE);
            llOnOff.setVisibility(View.GONE);
        } else {
            rvDashboard.setVisibility(View.VISIBLE);
            mEmptyViewLayout.setVisibility(View.GONE);
            mDashboardAdapter.setWrappers(list);
            if (isGroupPresent) {
                if (isMoveEnabled) {
                    llOnOff.setVisibility(View.VISIBLE);
                }else {
                    llOnOff.setVisibility(View.GONE);
                }
            } else {
                llOnOff.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // getContext is null once detached; all three receivers are unregistered whichever were
        // registered, because LocalBroadcastManager ignores a receiver it does not hold.
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBulbConnectionReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mGatewayConnectionReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mGatewayStatusReceiver);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mType == 1) inflater.inflate(R.menu.menu_home, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void openGroupDetails(VelnovexGroup group) {
        mListener.openGroupDetails(group);
    }

    @Override
    public void openDeviceDetails(VelnovexBulb bulb) {
        mListener.openDeviceDetails(bulb);
    }

    @Override
    public void editWrapper(VelnovexWrapper wrapper) {
        // An access level of 2 blocks editing with a toast, as it does for enabling or disabling
        // devices and groups.
        if (getAccessLevel() == 2) {
            Toast.makeText(getActivity(), R.string.access_denied, Toast.LENGTH_SHORT).show();
            return;
        }

        if (isEditClickable) {
            isEditClickable = false;
            // Groups open AddGroupDialog in edit mode for their id and devices open the options
            // dialog; both target this fragment so they can call its listener methods.
            if (wrapper instanceof VelnovexGroup) {
                AddGroupDialog dialog = new AddGroupDialog();
                Bundle args = new Bundle();
                args.putBoolean("edit_mode", true);
                args.putInt("group_id", wrapper.getId());
                dialog.setTargetFragment(this, 0);
                dialog.setArguments(args);
                dialog.show(getFragmentManager(), null);
            } else {
                EditVelnovexOptionsNewDialogFragment editVelnovexOptionsFragment =
                        EditVelnovexOptionsNewDialogFragment.newInstance(wrapper.getId());
                editVelnovexOptionsFragment.setTargetFragment(this, 0);
                editVelnovexOptionsFragment.show(getFragmentManager(), "EditVelnovexOptionsNewDialogFragment");
            }
            mHandler.postDelayed(() -> isEditClickable = true, 300);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void showProgress() {
        // Callable from any thread: the dialog work is posted to the UI thread and skipped when
        // the fragment has no activity or is detached.
        if (getActivity() != null && !isDetached()) {
            getActivity().runOnUiThread(this::showProgressDialog);
        }
    }

    @Override
    public void hideProgress() {
        if (getActivity() != null && !isDetached()) {
            getActivity().runOnUiThread(this::hideProgressDialog);
        }
    }

    @Override
    public void onGatewayLongPress() {
        String title = getString(R.string.warning);
        String text = "You can not change Gateway's position.";
        YesNoDialog yesNoDialog = YesNoDialog.newInstance(text, title, getString(R.string.alert_button_ok), null);
        yesNoDialog.show(getChildFragmentManager(), null);
    }

    @Override
    public void enableDisableDevice(Device device, boolean isDisable) {
        if (getAccessLevel() == 2) {
            Toast.makeText(getActivity(), R.string.access_denied, Toast.LENGTH_SHORT).show();
            return;
        }

        // Stored for onNoClick, which applies the change once the user confirms in the dialog.
        mDevice = device;

        YesNoDialog yesNoDialog = null;
        // The request code set on the dialog, not the dialog text, decides in onNoClick whether
        // the device is disabled or enabled.
        if (isDisable) {
            String title = getString(R.string.alert_title_sure_disable, device.getName());
            String msg = getString(R.string.disable_device);
            yesNoDialog = YesNoDialog.newInstance(title,
                    msg, getString(R.string.button_cancel), getString(R.string.alert_button_yes));
            yesNoDialog.setTargetFragment(this, REQUEST_CODE_DISABLE_DEVICE);
        } else {
            String title = getString(R.string.alert_title_sure_enable, device.getName());
            String msg = getString(R.string.enable_device);
            yesNoDialog = YesNoDialog.newInstance(title,
                    msg, getString(R.string.button_cancel), getString(R.string.alert_button_yes));
            yesNoDialog.setTargetFragment(this, REQUEST_CODE_ENABLE_DEVICE);
        }

        yesNoDialog.show(getFragmentManager(), "YesNoDialog");
    }

    @Override
    public void enableDisableGroup(Group group, boolean isDisable) {
        if (getAccessLevel() == 2) {
            Toast.makeText(getActivity(), R.string.access_denied, Toast.LENGTH_SHORT).show();
            return;
        }

        // Group enable and disable are handled by the host activity when it implements the adapter
        // listener; otherwise nothing happens.
        if (getActivity() instanceof DashboardAdapter.DashboardListListener) {
            ((DashboardAdapter.DashboardListListener) getActivity()).enableDisableGroup(group,
                    isDisable);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ll_on) {
            // on clicked
            turnAllOn();
        } else if (view.getId() == R.id.ll_off) {
            turnAllOff();
        }
    }

    /**
     * Turns on everything shown and holds a progress dialog for a fixed time instead of waiting
     * for a reply. For the group list that time is 2000 ms per non-gateway group plus 100 ms, so 3
     * groups give 6100 ms; for one group it is 2000 ms.
     */
    private void turnAllOn() {
        if(mDashboardAdapter.getItemCount() == 0){
            return;
        }

        showProgressDialog();
        int tempHandlerWaitTime = 2000;// 2000 = 2 seconds
        // The group list stops early when the configuration has no devices apart from the gateway,
        // hiding the progress right away.
        if (mType == 1) {
            if (ConfigurationManager.sharedInstance().configuration != null &&
                    ConfigurationManager.sharedInstance().configuration.allNonDeletedDevicesExceptGateway().size() == 0) {
                hideProgressDialog();
                return;
            }

            int extraTime = ConfigurationManager.sharedInstance().configuration.allGroupsExceptGateway().size() * 2000 + 100;
            tempHandlerWaitTime = extraTime;

            BulbManager.sharedInstance().turnOnAllGroup(ConfigurationManager.sharedInstance().getCurrentConfigUid());

        } else if (mType == 2) {
            Group group = ConfigurationManager.sharedInstance().configuration.groupByGroupID(mId);
            if (group != null) {
                BulbManager.sharedInstance().turnOnGroup(group);
            }
        }

        mHandler.postDelayed(this::hideProgressDialog, tempHandlerWaitTime);
    }

    /**
     * Same checks as turnAllOn, but the progress dialog is always hidden after a fixed 750 ms.
     */
    private void turnAllOff() {
        if(mDashboardAdapter.getItemCount() == 0){
            return;
        }

        showProgressDialog();
        if (mType == 1) {
            if (ConfigurationManager.sharedInstance().configuration != null &&
                    ConfigurationManager.sharedInstance().configuration.allNonDeletedDevicesExceptGateway().size() == 0) {
                hideProgressDialog();
                return;
            }

            BulbManager.sharedInstance().turnOffAllGroup();

        } else if (mType == 2) {
            Group group = ConfigurationManager.sharedInstance().configuration.groupByGroupID(mId);
            if (group != null) {
                BulbManager.sharedInstance().turnOffGroup(group);
            }
        }

        mHandler.postDelayed(this::hideProgressDialog, 750);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Renames only when the name changes other than in case. A name already used by another group
     * gets the lowest free " (n)" suffix: renaming to "Hall" while "Hall" and "Hall (1)" exist
     * gives "Hall (2)". Only the wrapper and the list are updated here.
     */
    @Override
    public void onEditGroup(Group group, String newName) {
        if (!newName.equalsIgnoreCase(group.getName())) {
            VelnovexWrapper wrapper = mDashboardAdapter.getWrapper(group.getGroupID());

            // Incase the group is already deleted.
            if(wrapper == null){
                return;
            }

            // nameAlreadyExist compares names case-sensitively, so "hall" does not clash with
            // "Hall".
            boolean isAlreadyExist = nameAlreadyExist(wrapper, newName);
            if (isAlreadyExist) {
                for (int i = 1; i < Integer.MAX_VALUE; i++) {
                    String newname = newName + " (" + i + ")";
                    boolean makeNametry = nameAlreadyExist(wrapper, newname);
                    if (!makeNametry) {
                        wrapper.setName(newname);
                        mDashboardAdapter.updateList();
                        break;
                    }
                }
            } else {
                wrapper.setName(newName);
                mDashboardAdapter.updateList();
            }
        }
    }

    /**
     * Keeps the group and asks for confirmation with request code 2122; onNoClick sends that code
     * to its last branch, deleteGroup, which resets the devices before deleting.
     */
    @Override
    public void onDeleteGroup(Group groupToDelete) {
        if (groupToDelete == null) {
            Log.w(LOG_TAG, "No group found for deleting!");
            return;
        }

        this.groupToDelete = groupToDelete;
        String title = getString(R.string.alert_title_sure_delete, groupToDelete.getName());
        YesNoDialog y = YesNoDialog.newInstance(title,
                getString(R.string.button_delete_group), getString(R.string.button_cancel), getString(R.string.alert_button_remove));
        y.setTargetFragment(this, 2122);
        y.show(getFragmentManager(), "YesNoDialog");
    }

    /**
     * 2121 comes from the retry dialog shown after a failed reset and removes the group without
     * resetting its devices; the two device codes apply the pending enable or disable; every other
     * code, 2122 included, starts deleteGroup.
     */
    @Override
    public void onNoClick(int requestCode) {
        if (2121 == requestCode) {
            BulbManager.sharedInstance().deleteGroup(groupToDelete.getGroupID());
            showProgressDialog();
            removeGroup(groupToDelete);
        } else if (requestCode == REQUEST_CODE_ENABLE_DEVICE) {
            enableDisableStreetLight(mDevice, false);
        } else if (requestCode == REQUEST_CODE_DISABLE_DEVICE) {
            enableDisableStreetLight(mDevice, true);
        } else {
            deleteGroup();
        }
    }

    /**
     * Sends the enable or disable command for the device and marks it locally straight away,
     * without waiting for a reply. The progress dialog closes after 5 seconds through
     * dismissAllowingStateLoss, which still works if state has been saved by then.
     */
    private void enableDisableStreetLight(Device mDevice, boolean isDisable) {
        ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
        dialogFragment.show(getFragmentManager(), "ProgressDialogFragment");
        BulbManager.sharedInstance().enableDisableStreetLight(isDisable, mDevice, 3);

        mDevice.setDisabled(isDisable);

        new Handler().postDelayed(dialogFragment::dismissAllowingStateLoss, 5000);
    }

    @Override
    public void onYesClick(int requestCode) {

    }

    /**
     * True when another group (for a group wrapper) or another device (for any other wrapper)
     * already has this exact name; the item itself is skipped by id, so keeping its own name never
     * counts as a clash.
     */
    private boolean nameAlreadyExist(VelnovexWrapper groupBulbWrapper, String text) {
        if (groupBulbWrapper instanceof VelnovexGroup) {
            for (Group aGroup : ConfigurationManager.sharedInstance().configuration.nonDeletedGroups()) {
                if (aGroup.getGroupID() == groupBulbWrapper.getId()) {
                    continue;
                }
                if (text.equals(aGroup.getName())) {
                    return true;
                }
            }
        } else {
            for (Device abulb : ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices()) {
                if (abulb.getDeviceID() == groupBulbWrapper.getId()) {
                    continue;
                }
                if (text.equals(abulb.getName())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Deletes the given group reference.
     */
    public void deleteGroup() {
        // Guards against a deletion with no group chosen first through onDeleteGroup.
        if (groupToDelete == null) {
            Log.w(LOG_TAG, "No group found for deleting!");
            return;
        }
        showProgressDialog();

        // The device list is taken before the reset starts, so the success path can disconnect
        // exactly these devices.
        final List<Device> devices = groupToDelete.nonDeletedDevices();

        BulbManager.sharedInstance().resetGroup(groupToDelete, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object output) {
                super.onSuccess(output);
                // Only a ResetResponse whose success flag is set counts; any other result goes
                // through onFailure, which offers a retry dialog with code 2121.
                if (output instanceof ResetResponse && ((ResetResponse) output).success) {
                    Log.v(LOG_TAG, "Delete group - onSuccess");

                    for (Device d : devices) {
                        BulbManager.sharedInstance().disconnectBulb(d);
                    }
                    BulbManager.sharedInstance().deleteGroup(groupToDelete.getGroupID());
                    removeGroup(groupToDelete);
                } else {
                    onFailure(new RuntimeException("Failed to reset some devices!"));
                }
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.v(LOG_TAG, "Delete group - onFailure", e);
                if (null != getActivity()) {
                    hideProgressDialog();
                    YesNoDialog y = YesNoDialog.newInstance(R.string.alert_title_failed_to_reset_group, R.string.alert_message_retry, R.string.alert_message_cancel, R.string.alert_button_remove);
                    y.setTargetFragment(NewDashboardFragment.this, 2121);
                    // The fragment manager can be null by the time the callback runs, and then the
                    // retry dialog is simply not shown.
                    if (getFragmentManager() != null)
                        y.show(getFragmentManager(), "YesNoDialog");
                }
            }
        });
    }

    /**
     * Tells the gateway that each device of the group is removed, deletes the group in BulbManager
     * and sends the credentials again. In BLE mode it clears the config-sent flag so the
     * credentials go out again on the next gateway socket connection. Online, the group is marked
     * deleted, detached, removed and saved locally before the server delete; offline it is only
     * removed from the configuration.
     */
    private void removeGroup(Group groupToDelete) {
        for (Device device : groupToDelete.nonDeletedDevices()) {
            BulbManager.sharedInstance().sendAddRemoveDeviceInfoToGateway(device.getDeviceID(), device.macAddressString(), groupToDelete.getGroupID(), 0);
        }

        BulbManager.sharedInstance().deleteGroup(groupToDelete.getGroupID());
        BulbManager.sharedInstance().sendCredentialToGateway();
        if (SocketManager.sharedManager().shouldUseBle()) {
            ConfigurationManager.sharedInstance().configuration.setGatewayConfigSend(false);
        }


        if (ReachabilityManager.sharedInstance().isInternetReachable) {
            // Hide the group and save the configuration locally
            groupToDelete.isDeleted = true;
            groupToDelete.setConfigurationObjectID(null);
            groupToDelete.setConfigurationUID(null);
            groupToDelete.setObjectManager(null);
            ConfigurationManager.sharedInstance().configuration.groups.remove(groupToDelete);
            ConfigurationManager.sharedInstance().saveLocalConfiguration();
            ConfigurationManager.sharedInstance().deleteGroup(groupToDelete, new ServiceAgentCallback() {
                @Override
                public void onSuccess(Object arg0) {
                    // After the server delete, schedules and favorites are updated so none still
                    // refer to the removed group.
                    ScheduleWriteManager.updateSchedulesAndRemoveOrphans();
                    ILFavorite.updateFavoritesAndRemoveOrphans();
                    if (null != getActivity()) {
                        hideProgressDialog();
                        Toast.makeText(getContext(), getString(R.string.msg_group_delete), Toast.LENGTH_SHORT).show();
                    }
                    super.onSuccess(arg0);
                }

                @Override
                public void onFailure(Exception e) {
                    super.onFailure(e);
                    // If the server delete fails, the group is removed from the configuration
                    // anyway.
                    ConfigurationManager.sharedInstance().configuration.removeGroup(groupToDelete);
                    if (null != getActivity()) {
                        hideProgressDialog();
                    }
                }
            });
        } else {
            ConfigurationManager.sharedInstance().configuration.removeGroup(groupToDelete);
            hideProgressDialog();
        }
    }

    /**
     * Called while a row is dragged; the adapter moves the row between positions.
     */
    @Override
    public void onMove(int from, int to) {
        mDashboardAdapter.onMove(from, to);
    }

    /**
     * Called once the drop completes with the start and end positions, which the adapter is given.
     */
    @Override
    public void onMoved(int from, int to) {
        mDashboardAdapter.onMoved(from, to);
    }

    @Override
    public void onDrag(boolean draggingStart) {
        // Pull-to-refresh is off during a drag so moving a row down does not start a refresh.
        srlNetwork.setEnabled(!draggingStart);
    }

    @Override
    public void changeGroup(Device aBulb, Group group) {
        // Moving a device is refused when SQS is available but the network is not ready, or when
        // BLE mode is on with Bluetooth off. Otherwise MoveDeviceActivity opens for the device
        // with a one-item list holding the current group's object id.
        if (SocketManager.sharedManager().isSQSAvailable() && !ReachabilityManager.sharedInstance().isReady()) {
            String message = "Looks like internet is not available, please try again later.";
            String title = "Change Group";
            YesNoDialog yesNoDialog = YesNoDialog.newInstance(message, title, getString(R.string.alert_button_ok), null);
            yesNoDialog.show(getFragmentManager(), null);
        } else {
            if (SocketManager.sharedManager().shouldUseBle() && !isBluetoothEnabled()) {
                String message = "Looks like Bluetooth is not available, please try again later.";
                String title = "Change Group";
                YesNoDialog yesNoDialog = YesNoDialog.newInstance(message, title, getString(R.string.alert_button_ok), null);
                yesNoDialog.show(getFragmentManager(), null);
            } else {
                ArrayList<String> groupIdList = new ArrayList<>(1);
                groupIdList.add(group.getObjectID());
                MoveDeviceActivity.startMoveDeviceActivity(getActivity(), aBulb.getDeviceID(), false, groupIdList);
            }
        }
    }

    @Override
    public void getTime(Device device) {
        // Reading the device clock works only in BLE mode and needs at least one connected device,
        // not necessarily this one. The result is cast to Date and shown in the default date-time
        // format of the device's locale.
        if (!SocketManager.sharedManager().shouldUseBle()) {
            String title = getString(R.string.get_time);
            String text = "You can use this feature only in BLE mode.";
            YesNoDialog yesNoDialog = YesNoDialog.newInstance(text, title, getString(R.string.alert_button_ok), null);
            yesNoDialog.show(getChildFragmentManager(), "YesNoDialog");
        } else {
            if (!BulbManager.sharedInstance().isAtleastOneDeviceConnected()) {
                String text = "Looks like device is not connected.";
                YesNoDialog yesNoDialog = YesNoDialog.newInstance(text, "Please try again", getString(R.string.alert_button_ok), null);
                yesNoDialog.show(getChildFragmentManager(), "YesNoDialog");
            } else {
                showProgressDialog();
                BulbManager.sharedInstance().getDateTime(device, new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object output) {
                        super.onSuccess(output);
                        hideProgressDialog();
                        Date dateObject = (Date) output;
                        DateFormat dateInstance = SimpleDateFormat.getDateTimeInstance();
                        String text = dateInstance.format(dateObject);
                        YesNoDialog yesNoDialog = YesNoDialog.newInstance(text, getString(R.string.time_info), getString(R.string.alert_button_ok), null);
                        yesNoDialog.show(getChildFragmentManager(), "YesNoDialog");
                    }

                    @Override
                    public void onFailure(Exception error) {
                        super.onFailure(error);
                        hideProgressDialog();
                        String text = getString(R.string.msg_failed_time);
                        YesNoDialog yesNoDialog = YesNoDialog.newInstance(text, getString(R.string.time_info), getString(R.string.alert_button_ok), null);
                        yesNoDialog.show(getChildFragmentManager(), "YesNoDialog");
                    }
                });
            }
        }
    }

    @Override
    public void getAlarmData(Device device) {
        // Reading stored schedules works only in BLE mode and needs this device itself to be
        // connected. It uses showProgress and hideProgress so the callback can run on any thread.
        if (!SocketManager.sharedManager().shouldUseBle()) {
            String title = getString(R.string.verify_schedule);
            String text = "You can use this feature only in BLE mode.";
            YesNoDialog yesNoDialog = YesNoDialog.newInstance(text, title, getString(R.string.alert_button_ok), null);
            yesNoDialog.show(getChildFragmentManager(), "YesNoDialog");
        } else {
            if (!BulbManager.sharedInstance().isDeviceConnected(device)) {
                String text = "Looks like device is not connected, please try again later.";
                YesNoDialog yesNoDialog = YesNoDialog.newInstance(text, getString(R.string.verify_schedule), getString(R.string.alert_button_ok), null);
                yesNoDialog.show(getChildFragmentManager(), "YesNoDialog");
            } else {
                showProgress();
                BulbManager.sharedInstance().getAlarmData(device, new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        super.onSuccess(response);
                        Log.i(LOG_TAG, "ressponse" + response);
                        if (null == getActivity() || isDetached()) {
                            return;
                        }
                        // Only a String reply is shown; an empty string shows a fixed message in
                        // its place.
                        if (!(response instanceof String)) {
                            return;
                        }
                        getActivity().runOnUiThread(() -> {
                            hideProgress();
                            if (TextUtils.isEmpty((String) response)) {
                                UiUtils.showOkAlert(getActivity(), getString(R.string.verify_schedule), "Not able to get any schedules, please try again later.");
                            } else {
                                UiUtils.showOkAlert(getActivity(), getString(R.string.verify_schedule), (String) response);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Exception e) {
                        super.onFailure(e);
                        hideProgress();
                    }
                });
            }
        }
    }
}
