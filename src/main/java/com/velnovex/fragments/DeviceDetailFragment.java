/*
 * Shows one device's details (icon, MAC address, firmware number and a connection label) and lets
 * the user rename or delete it. The device is found once in onCreate from the "device_id" argument
 * that getInstance stores. updateBidiState fills the connection label, using the BLE link when
 * SocketManager reports BLE mode and the gateway's bidirectional state otherwise. The label is
 * refreshed on resume, on configuration and state callbacks, and on local BLE connect or
 * disconnect broadcasts, which are registered in onStart and removed in onStop. Deletion asks for
 * confirmation (request code 2123), resets the bulb, then removes it from the group and the
 * server; if the reset fails, a second dialog (2124) offers removal without the reset.
 */
package com.velnovex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.velnovex.logger.Log;

import com.velnovex.VelnovexApp;
import com.velnovex.activities.BaseActivity;
import com.velnovex.activities.NewHomeActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ScheduleWriteManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.ILFavorite;
import com.velnovex.data.models.State;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.dialogs.AddDeviceDialog;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.utils.IconUtil;

public class DeviceDetailFragment extends ConfigurationChangeObserverFragment implements AddDeviceDialog.OnDeviceDialogListener, YesNoDialog.OnButtonClickistener {

    public static final String LOG_TAG = DeviceDetailFragment.class.getSimpleName();

    private BroadcastReceiver mBulbConnectionReceiver;
    private BroadcastReceiver mGatewayConnectionReceiver;

    /**
     * Cached once in onCreate and used by every view update, title change and delete path; it is
     * not reloaded if the configuration changes later.
     */
    private Device mDevice;

    /**
     * Kept separately so the edit dialog can receive the same ID through its own arguments.
     */
    private int deviceId;

    /**
     * Set only in onCreateView; updatePwrStatus and updateBidiState dereference these views, so
     * they must not run before the view exists.
     */
    private TextView tvConnectionText;
    private Group grpPwrStatus;

    /**
     * Stores the ID under "device_id", the same key onCreate reads back, so the fragment can
     * rebuild its state from its arguments.
     */
    public static DeviceDetailFragment getInstance(int deviceId) {
        DeviceDetailFragment fragment = new DeviceDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("device_id", deviceId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onConfigurationUpdated() {
        updatePwrStatus();
        updateBidiState();
    }

    @Override
    public void onStatesUpdated() {
        updatePwrStatus();
        updateBidiState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        deviceId = getArguments().getInt("device_id");
        mDevice = ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(deviceId);

        // Fires on both the BLE connected and disconnected actions registered in onStart, and
        // re-reads the connection label each time.
        mBulbConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateConnectionText();
            }
        };
        mGatewayConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(LOG_TAG, "mBulb Gateway Connection");
                intent.getAction();
            }
        };
    }

    /**
     * Returns early before onCreateView has set the label and after the fragment is detached, so
     * broadcasts arriving outside the view's lifetime do nothing.
     */
    private void updateConnectionText() {
        if (tvConnectionText == null || isDetached())
            return;
        updateBidiState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_device_details, container, false);

        ImageView imgDevice = (ImageView) rootView.findViewById(R.id.img_device);
        int onBulbOnDrawable = IconUtil.getOnBulbIcon(mDevice);
        imgDevice.setImageResource(onBulbOnDrawable);

        TextView tvMacValue = (TextView) rootView.findViewById(R.id.tv_mac_value);
        TextView tvFwValue = (TextView) rootView.findViewById(R.id.tv_fw_val);
        tvMacValue.setText(mDevice.macAddressString());
        // Formats the firmware number as uppercase hex, so a value of 255 is shown as "0xFF".
        tvFwValue.setText(String.format("0x%X", mDevice.getCurrentFirmwareNumber()));
        tvConnectionText = (TextView) rootView.findViewById(R.id.tv_connection_val);

        grpPwrStatus = (Group) rootView.findViewById(R.id.grp_pwr_status);
        Group grpState = (Group) rootView.findViewById(R.id.grp_state);

        TextView tvPowerStateVal = (TextView) rootView.findViewById(R.id.tv_power_state_val);
        TextView tvStateVal = (TextView) rootView.findViewById(R.id.tv_state_val);

        // Fills the connection label straight away instead of waiting for onResume or a broadcast.
        updateConnectionText();

        return rootView;
    }

    /**
     * Needs grpPwrStatus from onCreateView; it is called from onResume and both update callbacks.
     */
    private void updatePwrStatus() {
        ConfigurationManager.sharedInstance().getDeviceStateByUid(mDevice.getUID());
        grpPwrStatus.setVisibility(View.GONE);
    }

    private void updateBidiState(){
        // In BLE mode the label shows only whether BulbManager holds a link to this bulb, and the
        // text color is left as it was.
        if (SocketManager.sharedManager().shouldUseBle()) {
            if(BulbManager.sharedInstance().isDeviceConnected(mDevice)){
                tvConnectionText.setText("Connected");
            }
            else {
                tvConnectionText.setText("Not Connected");
            }
            return;
        }

        State deviceState = ConfigurationManager.sharedInstance().getDeviceStateByUid(mDevice.getUID());
        // All three conditions must hold; for example, in gateway mode with bidirectional enabled,
        // an MR16 device still shows "Not Connected" even when its state is present.
        boolean hasBidirectional = deviceState != null && isBidiSupported() && isDeviceBidiSupported(mDevice);
        if(hasBidirectional) {
            // In bidirectional mode the device's on flag decides Online (sky color) or Offline
            // (maroon).
            if(deviceState.isOn) {
                tvConnectionText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSky));
                tvConnectionText.setText("Online");
            }
            else {
                tvConnectionText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMaroon));
                tvConnectionText.setText("Offline");
            }
        }
        else {
            tvConnectionText.setText("Not Connected");
        }

    }

    /**
     * True only in gateway mode with a loaded configuration whose bidirectional flag is set.
     */
    protected boolean isBidiSupported() {
        boolean useBLE = SocketManager.sharedManager().shouldUseBle();
        return !useBLE && ConfigurationManager.sharedInstance().configuration != null
                && ConfigurationManager.sharedInstance().configuration.getIsBidirectionalEnabled();
    }

    public boolean isDeviceBidiSupported(Device device) {
        return device != null && !device.isMr16();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The edit item is added only when the app is not running as the user app, so only that
        // build reaches onOptionsItemSelected's edit branch.
        if (!VelnovexApp.sharedInstance().isUserApp()) {
            inflater.inflate(R.menu.menu_edit, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The edit item is consumed (returns true) even when access is denied, so it never reaches
        // the superclass handler.
        if (item.getItemId() == R.id.edit) {
            // access level 2 may not edit devices
            if (getAccessLevel() == 2) {
                Toast.makeText(getActivity(), R.string.access_denied, Toast.LENGTH_SHORT).show();
            } else {
                AddDeviceDialog deviceDialog = new AddDeviceDialog();
                Bundle args = new Bundle();
                args.putBoolean("edit_mode", true);
                args.putInt("device_id", deviceId);
                // This fragment implements AddDeviceDialog.OnDeviceDialogListener and is set as
                // the dialog's target.
                deviceDialog.setTargetFragment(this, 0);
                deviceDialog.setArguments(args);
                deviceDialog.show(getFragmentManager(), null);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEditDevice(Device device, String deviceName) {
        // The early return ignores case, so renaming "Desk" to "desk" leaves the name unchanged,
        // while nameAlreadyExist compares names exactly.
        if (deviceName.equalsIgnoreCase(device.getName())) {
            return;
        }
        if (nameAlreadyExist(device, deviceName)) {
            // Appends the first free counter: if "Lamp" and "Lamp (1)" belong to other devices,
            // the device becomes "Lamp (2)".
            for (int i = 1; i < Integer.MAX_VALUE; i++) {
                String newName = deviceName + " (" + i + ")";
                if (!nameAlreadyExist(device, newName)) {
                    device.setName(newName);
                    updateTitle();
                    break;
                }
            }
        } else {
            device.setName(deviceName);
            updateTitle();
        }
    }


    /**
     * The title is read from mDevice and is updated only when the host is NewHomeActivity.
     */
    private void updateTitle() {
        if (getActivity() instanceof NewHomeActivity)
            ((NewHomeActivity) getActivity()).setTitle(mDevice.getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePwrStatus();
        updateBidiState();
    }

    @Override
    public void onDeleteDevice(Device device) {
        YesNoDialog dialog = YesNoDialog.newInstance(getString(R.string.alert_title_sure_delete, mDevice.getName()), getString(R.string.delete_device), getString(R.string.button_cancel), getString(R.string.alert_button_remove));
        // Request code 2123 tells onNoClick that this is the first delete confirmation, which
        // leads to a bulb reset before removal.
        dialog.setTargetFragment(this, 2123);
        dialog.show(getFragmentManager(), "YesNoDialog");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Which receiver is registered depends on the mode at start time; each receiver is
        // registered once per action, so both actions reach it.
        if (SocketManager.sharedManager().shouldUseBle()) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBulbConnectionReceiver, new IntentFilter("NOTIF_BULB_MANAGER_BULB_CONNECTED"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBulbConnectionReceiver, new IntentFilter("NOTIF_BULB_MANAGER_BULB_DISCONNECTED"));
        } else {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mGatewayConnectionReceiver, new IntentFilter("NOTIF_GATEWAY_SOCKET_CONNECTED"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mGatewayConnectionReceiver, new IntentFilter("NOTIF_GATEWAY_SOCKET_DISCONNECTED"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both receivers are unregistered whatever mode was active; LocalBroadcastManager ignores
        // a receiver that is not registered.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBulbConnectionReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mGatewayConnectionReceiver);
    }

    /**
     * Skips the device itself by ID, so keeping its current name never counts as a clash; only
     * non-deleted devices are checked.
     */
    private boolean nameAlreadyExist(Device device, String name) {
        for (Device deviceT : ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices()) {
            if (deviceT.getDeviceID() != device.getDeviceID()) {
                if (name.equals(deviceT.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void removeDeviceFromServer(Device device) {
        device.macAddressString();
        BulbManager.sharedInstance().sendCredentialToGateway();
        // Without a group the device is left in place and the screen stays open, with only the
        // progress dialog hidden.
        com.velnovex.data.models.Group group = ConfigurationManager.sharedInstance().configuration.groupByObjectID(device.getGroupObjectID());
        if (group != null) {
            // Online, the device is marked deleted, unlinked from its group and configuration, and
            // saved locally before the server delete is requested.
            if (ReachabilityManager.sharedInstance().isInternetReachable) {
                device.isDeleted = true;
                device.setGroupObjectID(null);
                device.setGroupUID(null);
                device.setConfigurationObjectID(null);
                device.setConfigurationUID(null);
                device.setObjectManager(null);
                group.devices.remove(device);
                ConfigurationManager.sharedInstance().saveLocalConfiguration();
                ConfigurationManager.sharedInstance().deleteDevice(device, new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        super.onSuccess(object);
                        // Schedule and favorite cleanup runs only after the server confirms the
                        // delete, then the screen closes.
                        ScheduleWriteManager.updateSchedulesAndRemoveOrphans();
                        ILFavorite.updateFavoritesAndRemoveOrphans();
                        hideProgressDialog();
                        Toast.makeText(getContext(), getString(R.string.msg_device_remove), Toast.LENGTH_SHORT).show();
                        getActivity().onBackPressed();
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        super.onFailure(exception);
                        hideProgressDialog();
                        // On server failure, or when offline, the device is removed from the group
                        // through removeDevice and the screen still closes.
                        group.removeDevice(mDevice);
                        getActivity().onBackPressed();
                    }
                });
            } else {
                hideProgressDialog();
                group.removeDevice(mDevice);
                getActivity().onBackPressed();
            }
        } else {
            hideProgressDialog();
            Log.e(LOG_TAG, "Error: Current Group for device " + device.getDeviceID() + " not found!");
        }

    }

    /**
     * Begins the delete chain: reset the bulb first, and only after a successful reset disconnect
     * it and remove it from the group and server.
     */
    private void deleteDevice() {
        final Device device = mDevice;
        if (device == null)
            return;

        // The progress dialog stays up until one of the removeDeviceFromServer branches or the
        // reset failure path hides it.
        showProgressDialog();
        BulbManager.sharedInstance().resetBulb(device, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);

                Log.v(LOG_TAG, "Delete bulb - onSuccess");

                BulbManager.sharedInstance().disconnectBulb(device);
                removeDeviceFromServer(device);
            }

            @Override
            public void onFailure(Exception object) {
                super.onFailure(object);

                Log.v(LOG_TAG, "Delete bulb - onFailure");

                hideProgressDialog();

                YesNoDialog dialog = YesNoDialog.newInstance(R.string.alert_title_failed_to_reset_bulb, R.string.alert_message_retry, R.string.alert_message_cancel, R.string.alert_button_remove);
                // Request code 2124 lets onNoClick call removeDeviceFromServer directly and skip
                // the failed reset.
                dialog.setTargetFragment(DeviceDetailFragment.this, 2124);
                dialog.show(getFragmentManager(), "YesNoDialog");

                Log.e(LOG_TAG, "Resetting bulb failed: " + device.getDeviceID());
            }
        });
    }

    @Override
    protected void showProgressDialog() {
        // These do nothing when the host activity is not a BaseActivity.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showProgressDialog();
        }
    }

    @Override
    protected void hideProgressDialog() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideProgressDialog();
        }
    }

    @Override
    public void onYesClick(int requestCode) {
    }

    @Override
    public void onNoClick(int requestCode) {
        // 2124: remove after failed reset, 2123: confirmed delete
        if (2124 == requestCode) {
            // The progress dialog is shown here because removeDeviceFromServer hides it on every
            // branch but does not show it.
            showProgressDialog();
            removeDeviceFromServer(mDevice);
        } else if (2123 == requestCode) {
            deleteDevice();
        }
    }


}
