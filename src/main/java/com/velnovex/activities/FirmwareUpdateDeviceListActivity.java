/*
 * Lists devices that need a firmware update and hands the chosen one to FirmwareUpdatingActivity.
 * On creation it either shows the enable-Bluetooth panel or, through onBluetoothEnabled, sets up
 * the adapter, builds the list and starts a countdown that shows progress and rebuilds the list
 * when it ends. The refresh button and any returned update result lead back into that
 * countdown-then-rebuild cycle, and mFirmwareUpdatedModelNumber carries already-updated model
 * numbers across rebuilds. brokenDevice and deviceToUpdate are shared between the list builder,
 * the update callback and the dialog's yes handler, and onDestroy cancels the timer and restores
 * the socket or BLE transport.
 */
package com.velnovex.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.velnovex.adapters.FirmwareUpdateDevicesAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ILFirmwareManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.models.FirmwareUpdateDeviceWrapper;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.AppCountDownTimer;
import com.velnovex.utils.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FirmwareUpdateDeviceListActivity extends BaseActivity implements FirmwareUpdateDevicesAdapter.UpdateFirmwareInteractionListener, View.OnClickListener, YesNoDialog.OnButtonClickistener {
    public static final String TAG = FirmwareUpdatingActivity.class.getSimpleName();
    FirmwareUpdateDevicesAdapter mAdapter;
    @BindView(R.id.enable_bluetooth_layout)
    View mEnableBluetoothLayout;
    private AppCountDownTimer mTimer;
    @BindView(R.id.rv_device_list)
    RecyclerView rvDevices;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.img_refresh)
    ImageView ivRefresh;
    @BindView(R.id.img_close)
    ImageView ivClose;
    /**
     * Countdown length in milliseconds passed to setTimer; a refresh uses half of it, 15200 ms.
     */
    int totalTime = 30400;
    /**
     * Model numbers already updated on this screen; it stays null until the first successful
     * update, and any device whose model is in it is left out of later lists.
     */
    private ArrayList<Integer> mFirmwareUpdatedModelNumber = null;
    /**
     * Filled from the intent's "data" extra and cleared when the broken device turns out to be
     * connected; otherwise it is only logged.
     */
    private byte[] brokenDeviceMacAddress = null;
    /**
     * Taken from ILFirmwareManager on each list build and cleared if that device is found
     * connected, so it then appears as a normal entry.
     */
    private Device brokenDevice = null;
    /**
     * Kept so onYesClick can start the update after the strip warning dialog.
     */
    private Device deviceToUpdate = null;

    @OnClick({R.id.tv_skip_bluetooth_disabled, R.id.enable_bluetooth_button})
    public void onViewClicked(View view) {
        // Only the enable button turns Bluetooth on and hides the panel; the skip link shows a
        // warning and leaves the panel up, and any other id does nothing.
        int id = view.getId();
        if (id != R.id.enable_bluetooth_button) {
            if (id == R.id.tv_skip_bluetooth_disabled) {
                UiUtils.showOkAlert(this, getString(R.string.warning), "You can't update without enabling bluetooth", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                return;
            }
            return;
        }
        enableBluetooth();
        this.mEnableBluetoothLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update_device_list);
        this.brokenDeviceMacAddress =  getIntent().getByteArrayExtra("data");
        Log.i(TAG, "broken mac"+this.brokenDeviceMacAddress);
        ButterKnife.bind(this);
        // The skipping-socket flag is raised only when the socket transport is selected, and
        // onDestroy lowers it again.
        if (!SocketManager.sharedManager().shouldUseBle()) {
            SocketManager.sharedManager().setSkippingSocketOn(true);
        }
        // Only a BLE setup with Bluetooth off waits behind the enable panel; a socket setup goes
        // straight to the list even with Bluetooth off.
        if (!isBluetoothEnabled() && SocketManager.sharedManager().shouldUseBle()) {
            onBluetoothDisabled();
        } else {
            onBluetoothEnabled();
        }
        this.ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirmwareUpdateDeviceListActivity.this.finish();
            }
        });
    }

    /**
     * Shows the progress dialog and counts down timer milliseconds with a tick interval of one
     * fifth of it, e.g. 30400 ms gives 6080 ms; the list is rebuilt only when the countdown
     * finishes.
     */
    private void setTimer(int timer) {
        this.tvTitle.setText(getString(R.string.connecting));
        showProgressDialog();
        (this.mTimer = new AppCountDownTimer(timer, timer / 5) {
            // Each tick shows the next percentage; count stops at five, so any further ticks leave
            // the message at 75% until onFinish shows 100%.
            int[] progressArr = {0, 10, 25, 50, 75};
            int count = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                Log.i("ONTICK", "" + millisUntilFinished);
                int i = this.count;
                int[] iArr = this.progressArr;
                if (i < iArr.length) {
                    FirmwareUpdateDeviceListActivity.this.mProgressDialogFragment.setMessage(FirmwareUpdateDeviceListActivity.this.getString(R.string.please_wait) + " " + iArr[this.count] + "%");
                    this.count++;
                }
            }

            @Override
            public void onFinish() {
                Log.i("ONTICK", "finish");
                FirmwareUpdateDeviceListActivity.this.mProgressDialogFragment.setMessage(FirmwareUpdateDeviceListActivity.this.getString(R.string.please_wait) + " 100%");
                // The 100 ms post lets the 100% message appear before the dialog is hidden and the
                // list is rebuilt.
                FirmwareUpdateDeviceListActivity.this.tvTitle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FirmwareUpdateDeviceListActivity.this.tvTitle.setText(FirmwareUpdateDeviceListActivity.this.getString(R.string.click_to_update));
                        FirmwareUpdateDeviceListActivity.this.hideProgressDialog();
                        FirmwareUpdateDeviceListActivity.this.prepareRequiredDeviceList();
                    }
                }, 100L);
            }
        }).start();
    }

    /**
     * Builds the adapter's rows: outdated devices that are currently connected, followed by the
     * broken device if it was not among them. It needs mAdapter, which onBluetoothEnabled creates.
     */
    private void prepareRequiredDeviceList() {
        String name = getString(R.string.name_unknown_device);
        this.brokenDevice = ILFirmwareManager.sharedInstance().getiDFUDevice();
        List<Device> allDevices = ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices();
        Log.i(TAG,"Non deleted "+allDevices.size());
        List<Device> deviceTypeGroupedList = new ArrayList<>();
        for (Device device : allDevices) {
            // A device is checked unless its model was already updated here; it counts as outdated
            // when its current firmware number is below the server version for its model, e.g. 5
            // against 6.
            if (this.mFirmwareUpdatedModelNumber == null || this.mFirmwareUpdatedModelNumber.size() <= 0 || !this.mFirmwareUpdatedModelNumber.contains(Integer.valueOf(device.getModelNumber()))) {
                Integer firmwareVersionOnServerFor = BulbManager.sharedInstance().getFirmwareVersionOnServerFor(device.getModelNumber());
                if (device.getCurrentFirmwareNumber() < firmwareVersionOnServerFor.intValue()) {
                    Log.i(TAG,"Available for:"+device.getModelNumber()+" Firmware:"+device.getCurrentFirmwareNumber()+ " New Firmware:"+firmwareVersionOnServerFor);
                    deviceTypeGroupedList.add(device);
                } else {
                    Log.i(TAG,"Not Available for:"+device.getModelNumber()+" Firmware:"+device.getCurrentFirmwareNumber()+ " New Firmware:"+firmwareVersionOnServerFor);
                }
            }
        }
        Log.i(TAG, "update required " + deviceTypeGroupedList.size());
        List<Device> connectedDevices = new ArrayList<>();
        // Picks the broken device's display name: its own name, or its group's name when it is a
        // gateway in a group; it stays the unknown-device string if no configured device has its
        // MAC.
        for (Device device : ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices()) {
            if (this.brokenDevice != null && Arrays.equals(device.getMacAddress(), this.brokenDevice.getMacAddress())) {
                Log.i(TAG, "is in config");
                Group grp = ConfigurationManager.sharedInstance().configuration.groupByDeviceID(device.getDeviceID());
                if (!device.isGateway() || grp == null) {
                    name = device.getName();
                } else {
                    name = grp.getName();
                }
                break;
            }
        }
        for (Device deviceUpdate : deviceTypeGroupedList) {
            if (BulbManager.sharedInstance().isDeviceConnected(deviceUpdate)) {
                // A connected, outdated broken device is listed as a normal connected entry, and
                // clearing brokenDevice stops it from being appended again as a broken entry.
                if (this.brokenDevice == null || !Arrays.equals(deviceUpdate.getMacAddress(), this.brokenDevice.getMacAddress())) {
                    connectedDevices.add(deviceUpdate);
                } else {
                    this.brokenDevice = null;
                    this.brokenDeviceMacAddress = null;
                    connectedDevices.add(deviceUpdate);
                }
            }
        }
        ArrayList<FirmwareUpdateDeviceWrapper> wrappers = new ArrayList<>();
        if (connectedDevices.size() > 0) {
            // Move the device with the lowest reported RSSI value to the front of the list
            Device maxRssiDevice = connectedDevices.get(0);
            // With RSSI values [-60, -80, -70], index 1 wins with -80; inserting it at 0 shifts
            // the original to index 2, which remove(maxIndex + 1) deletes, giving [-80, -60, -70].
            // maxIndex + 1 is an int, so remove drops by position, not by value.
            Integer maxIndex = 0;
            for (int i = 0; i < connectedDevices.size(); i++) {
                if (BulbManager.sharedInstance().getRssiForDevice(connectedDevices.get(i).getMacAddress()) < BulbManager.sharedInstance().getRssiForDevice(maxRssiDevice.getMacAddress())) {
                    maxRssiDevice = connectedDevices.get(i);
                    maxIndex = i;
                }
            }
            if (maxIndex > 0) {
                connectedDevices.add(0, maxRssiDevice);
                connectedDevices.remove(maxIndex + 1);
            }
            Log.i(TAG, "Connected: " + connectedDevices.size());
        }
        for (Device device : connectedDevices) {
            wrappers.add(FirmwareUpdateDeviceWrapper.getConnctedFirmwareUpdateWrapper(device));
        }
        // The broken entry, if any, always comes last and carries the name found above.
        if (this.brokenDevice != null) {
            wrappers.add(FirmwareUpdateDeviceWrapper.getBrokenDeviceFirmwareUpdateWrapper(this.brokenDevice, name));
        }
        this.mAdapter.setDevices(wrappers);
    }

    @Override
    void onBluetoothEnabled() {
        this.mEnableBluetoothLayout.setVisibility(View.GONE);
        BulbManager.sharedInstance().stopSocketAndUseBle();
        this.mAdapter = new FirmwareUpdateDevicesAdapter(this);
        this.rvDevices.setLayoutManager(new LinearLayoutManager(this));
        this.rvDevices.setAdapter(this.mAdapter);
        prepareRequiredDeviceList();
        setTimer(this.totalTime);
        this.ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FirmwareUpdateDeviceListActivity.this.onRefreshClicked(view);
            }
        });
    }

    private void onRefreshClicked(View v) {
        // Cancelling first keeps an older countdown from finishing and rebuilding the list
        // alongside the new half-length one.
        if (this.mTimer != null) {
            this.mTimer.cancel();
        }
        setTimer(this.totalTime / 2);
    }

    @Override
    void onBluetoothDisabled() {
        super.onBluetoothDisabled();
        this.mEnableBluetoothLayout.setVisibility(View.VISIBLE);
        this.mEnableBluetoothLayout.bringToFront();
    }

    @Override
    public void onUpdateFirmware(Device deviceToUpdate) {
        // A connected device goes straight to FirmwareUpdatingActivity unless the strip warning
        // applies, in which case the dialog's yes button starts it; the broken device, matched by
        // reference, starts a recovery update with no MAC; anything else is only logged.
        this.deviceToUpdate = deviceToUpdate;
        if (deviceToUpdate != null && BulbManager.sharedInstance().isDeviceConnected(deviceToUpdate)) {
            Log.i(FirmwareUpdatingActivity.LOG_TAG, "regular");
            if (isStripSwitchingToMultiChannelFromSingleChannel(deviceToUpdate)) {
                YesNoDialog.newInstance("Looks like you have one or more 4 channel strip device which has more than 200 LEDs, so after this firmware update, channel length will be set to 200 in all channels. Please set the length of all channels after firmware update.", getString(R.string.warning), getString(R.string.alert_button_ok), null, 10021).show(getSupportFragmentManager(), null);
            } else {
                FirmwareUpdatingActivity.startFirmwareUpdating(this, deviceToUpdate.getMacAddress(), false);
            }
        } else if (deviceToUpdate == this.brokenDevice) {
            Log.i(FirmwareUpdatingActivity.LOG_TAG, "isbroken");
            FirmwareUpdatingActivity.startFirmwareUpdating(this, null, true);
        } else {
            Log.i(FirmwareUpdatingActivity.LOG_TAG, "Unable to Update At the moment");
        }
    }

    private boolean isStripSwitchingToMultiChannelFromSingleChannel(Device deviceToUpdate) {
        // True only for a strip with device type 11 whose firmware number is below 473.
        return deviceToUpdate.isStrip() && deviceToUpdate.getDeviceType() == 11 && deviceToUpdate.getCurrentFirmwareNumber() < 473;
    }

    @Override
    void onStatesUpdated() {
    }

    @Override
    void onConfigurationUpdated() {
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops onFinish from touching views and the adapter after
        // destruction; the transport is then switched back according to shouldUseBle.
        if (this.mTimer != null) {
            this.mTimer.cancel();
        }
        SocketManager.sharedManager().setSkippingSocketOn(false);
        if (!SocketManager.sharedManager().shouldUseBle()) {
            BulbManager.sharedInstance().stopBleAndUseSocket();
        } else {
            BulbManager.sharedInstance().stopSocketAndUseBle();
        }
        super.onDestroy();
    }

    private void onDeviceFirmwareUpgraded(byte[] macAddress) {
        // Recording the model number removes every device of that model from the next list, and
        // the refresh click restarts the half-length countdown that rebuilds it; a MAC unknown to
        // the configuration changes nothing.
        Device device = ConfigurationManager.sharedInstance().deviceByMacAddress(macAddress);
        if (device != null) {
            if (this.mFirmwareUpdatedModelNumber == null) {
                this.mFirmwareUpdatedModelNumber = new ArrayList<>();
            }
            this.mFirmwareUpdatedModelNumber.add(Integer.valueOf(device.getModelNumber()));
            this.ivRefresh.performClick();
        }
    }

    @Override
    public void onClick(View view) {
        // Handles only the enable button; the skip link is handled in onViewClicked.
        if (view.getId() == R.id.enable_bluetooth_button) {
            enableBluetooth();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // Only request code 10021 is handled, 700 ms later through the title view's message queue;
        // the base class still receives every result.
        if (requestCode == 10021) {
            this.tvTitle.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    FirmwareUpdateDeviceListActivity.this.handleFirmwareUpdateResult(resultCode, data);
                }
            }, 700L);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void handleFirmwareUpdateResult(int resultCode, Intent data) {
        // RESULT_OK with a non-null device_id MAC records the upgrade and refreshes; RESULT_OK
        // with a null MAC only refreshes; RESULT_OK without the extra does nothing; any other
        // result code refreshes.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("device_id")) {
                byte[] macAdd = data.getByteArrayExtra("device_id");
                Log.i(TAG, "OK" + VelnovexSDK.bytesToString(macAdd));
                if (macAdd != null) {
                    onDeviceFirmwareUpgraded(macAdd);
                    return;
                } else {
                    this.ivRefresh.performClick();
                    return;
                }
            }
            return;
        }
        Log.i(TAG, "Cancel");
        this.ivRefresh.performClick();
    }

    @Override
    public void onNoClick(int requestCode) {
    }

    @Override
    public void onYesClick(int requestCode) {
        // Uses the device saved by onUpdateFirmware; onNoClick does nothing, so choosing no skips
        // the update.
        if (requestCode == 10021) {
            if (this.deviceToUpdate != null) {
                FirmwareUpdatingActivity.startFirmwareUpdating(this, this.deviceToUpdate.getMacAddress(), false);
            }
        }
    }
}
