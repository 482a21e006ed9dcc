/*
 * Shows the details of one gateway group, lets a permitted user rename it, and removes it together
 * with its devices. initWrapper reads the group id and access level from the launching intent,
 * builds the detail rows from the group's first device and wires the buttons. The close-editing
 * branch of onClick commits a rename and adds a numeric suffix when another live group already has
 * the name. Deletion runs checkIftttSubscription, then the confirmation dialog, then deleteGroup,
 * which resets the devices and leads to removeGateway, deleteGateway and finishActivity in that
 * order. The field group and the progress dialog pd are shared across these steps.
 */
package com.velnovex.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.VelnovexApp;
import com.velnovex.adapters.GatewayDetailAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.VelnovexNsdManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ResetResponse;
import com.velnovex.data.models.SocketDetails;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.dialogs.ProgressDialogFragment;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.UiUtils;
import com.velnovex.widgets.CenteredLeftDrawableButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Activity manages gateway details
 */

public class GatewayDetailsActivity extends BaseActivity implements View.OnClickListener, YesNoDialog.OnButtonClickistener, TextView.OnEditorActionListener {

	private static final String TAG = "GatewayDetailsActivity";
	
	/**
	 * Group id from the intent extra group_id, -1 when absent; deleteGroup looks the group up
	 * again by this id instead of using the field group.
	 */
	private int mId;
	private TextView mTitleTextView, mTitleEditText;
	private ImageButton mEditButton;
	private ImageButton mExitEditingButton;
	/**
	 * Progress dialog created in deleteGroup and dismissed either by its failure path or by
	 * finishActivity.
	 */
	ProgressDialogFragment pd;
    /**
     * Group shown on this screen, looked up once in initWrapper; when no group matches mId it
     * stays null and the rename branch of onClick does nothing.
     */
    private Group group;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_detail);
        initWrapper();
    }

    /**
     * Access level from the intent extra access_level, 0 when absent; the value 2 makes the edit
     * and delete buttons show an access-denied toast.
     */
    private int accessLevel;

    private void initWrapper() {

        accessLevel = getIntent().getIntExtra("access_level",0);

        mTitleEditText = (AppCompatEditText) findViewById(R.id.title_edittext);
        mTitleEditText.setOnEditorActionListener(this);
        mTitleTextView = (AppCompatTextView) findViewById(R.id.title_textview);
		mId = getIntent().getIntExtra("group_id", -1);

		// When no group matches the id, no detail rows are built and the title is left as the
		// layout set it.
		Group group = ConfigurationManager.sharedInstance().configuration.groupByGroupID(mId);
		this.group = group;

		if (group != null) {

			// Detail rows are built from the first device in the group only.
			Device device = group.devices.get(0);
			if (device != null) {

				RecyclerView rvGroupItems = ((RecyclerView)findViewById(R.id.rv_gateway_item));
				GatewayDetailAdapter gatewayDetailAdapter = new GatewayDetailAdapter(getDetailsList(group, device));
				rvGroupItems.setAdapter(gatewayDetailAdapter);

	            if (mTitleTextView != null && !TextUtils.isEmpty(group.getName())) {
	                mTitleTextView.setText(group.getName());
	                // The edit field is primed with the same name, so the startup performClick
	                // below commits it unchanged.
	                mTitleEditText.setText(group.getName());
	            }
			}
		}

		((ImageView) findViewById(R.id.up_button)).setOnClickListener(this);
        CenteredLeftDrawableButton sureButton = (CenteredLeftDrawableButton) findViewById(R.id.gateway_details_delete);
        sureButton.setOnClickListener(this);

        mEditButton = (ImageButton) findViewById(R.id.edit_button);
        mEditButton.setImageResource(R.drawable.ic_edit);

        // User builds hide the edit button and drop the delete button; INVISIBLE keeps the edit
        // button's space in the layout while GONE removes the delete button entirely.
        if(VelnovexApp.sharedInstance().isUserApp()) {
            mEditButton.setVisibility(View.INVISIBLE);
            sureButton.setVisibility(View.GONE);

        }
        mEditButton.setOnClickListener(this);

        mExitEditingButton = (ImageButton) findViewById(R.id.close_editing_button);
        mExitEditingButton.setOnClickListener(this);

        // Simulating a tap runs the close-editing branch of onClick once, leaving the title in
        // display mode with the edit field and close button hidden.
        if (!VelnovexApp.sharedInstance().isUserApp()) {
            mExitEditingButton.performClick();
        }
    }

    @Override
    public void onClick(View v) {
	    switch (v.getId()) {
	        case R.id.up_button:
	            finish();
	            break;
            case R.id.gateway_details_delete:
                // Access level 2 or a user build blocks deletion before any network call is made.
                if (accessLevel == 2 || VelnovexApp.sharedInstance().isUserApp()) {
                    Toast.makeText(this, R.string.access_denied, Toast.LENGTH_SHORT).show();
                    return;
                }
                checkIftttSubscription();
                break;
            case R.id.edit_button:
                if (accessLevel == 2 || VelnovexApp.sharedInstance().isUserApp()) {
                    Toast.makeText(this, R.string.access_denied, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Swaps the read-only title for the edit field and copies the current title into
                // it.
                mTitleTextView.setVisibility(View.GONE);
                mEditButton.setVisibility(View.GONE);
                mExitEditingButton.setVisibility(View.VISIBLE);
                mTitleEditText.setVisibility(View.VISIBLE);
                mTitleEditText.setText(mTitleTextView.getText());
                break;

            case R.id.close_editing_button:

            // Input is trimmed, so a name made only of spaces counts as empty.
            CharSequence name = mTitleEditText.getText().toString().trim();

            //hiding keyboard
            UiUtils.hideSoftKeyboard(mTitleEditText);


            // An empty name shows a warning and leaves the title text unchanged, so the old name
            // stays and no rename follows.
            if (TextUtils.isEmpty(name)) {
                YesNoDialog.newInstance(R.string.warning, R.string.error_name_empty, R.string.alert_button_ok, 0).show(getSupportFragmentManager(), null);
            }

            if (!TextUtils.isEmpty(name)) {
                mTitleTextView.setText(name.toString());
            }

            mTitleTextView.clearFocus();

            // The rename happens only when this trimmed title differs from the group's current
            // name.
            String currentName = mTitleTextView.getText().toString().trim();


            if (group != null && !currentName.equals(group.getName())) {
                group.getName();
                Log.d("GroupName--->>> ","name : "+currentName);
                // Clashes are checked against other non-deleted groups; e.g. if "Hall" and "Hall
                // (1)" are both taken, the loop tries "Hall (1)", then "Hall (2)", and stores that
                // name in the group and both views.
                if (nameAlreadyExist(currentName)) {

                    // append the first free " (n)" suffix
                    for (int i = 1; i < Integer.MAX_VALUE; i++) {
                        String name1 = currentName + " (" + i + ")";

                        if (!nameAlreadyExist(name1)) {
                            mTitleEditText.setText(name1);
                            mTitleTextView.setText(name1);
                            group.setName(name1);
                            break;
                        }

                    }
                }

                else {
                    mTitleEditText.setText(currentName);
                    mTitleTextView.setText(currentName);
                    group.setName(currentName);
                }

            }

            // Both outcomes, including the empty-name case, return to display mode.
            mTitleTextView.setVisibility(View.VISIBLE);
            mEditButton.setVisibility(View.VISIBLE);
            mTitleEditText.setVisibility(View.GONE);
            mExitEditingButton.setVisibility(View.GONE);

            break;
	    }
	}

    /**
     * Asks for confirmation at once when there is more than one gateway or
     * NewHomeActivity.isIftttOn is false; otherwise the server's subscription details decide. The
     * network check and progress dialog come first, and both callbacks hide the dialog.
     */
    private void checkIftttSubscription() {
        if (ConfigurationManager.sharedInstance().configuration.getGatewayCount() > 1 || !NewHomeActivity.isIftttOn) {
            showDeleteGatewayPopup();
            return;
        }
        if (!ReachabilityManager.sharedInstance().isReady()) {
            Toast.makeText(GatewayDetailsActivity.this, R.string.msg_no_internet, Toast.LENGTH_SHORT).show();
            return;
        }
        showProgressDialog();
        ConfigurationManager.sharedInstance().fetchSubscriptionDetails(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                hideProgressDialog();
                JSONObject subscriptionDetails = (JSONObject) result;
                try {
                    // A missing key or a value that is not a boolean throws JSONException, which
                    // ends in the network-error toast with no dialog.
                    boolean isIFTTTEnabled = subscriptionDetails.getBoolean("isIftttEnabled");
                    // An active subscription blocks deletion with a warning dialog; deletion goes
                    // on only when the flag is false.
                    if (isIFTTTEnabled) {
                        YesNoDialog.newInstance("You can not delete a gateway which has active IFTTT Subscription.",
                                getString(R.string.warning),
                                getString(R.string.alert_button_ok), null)
                                .show(getSupportFragmentManager(), null);
                    } else {
                        showDeleteGatewayPopup();
                    }
                } catch (JSONException e) {
                    Toast.makeText(GatewayDetailsActivity.this, GatewayDetailsActivity.this.getString(R.string.title_err_unable_to_fetch_network), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                hideProgressDialog();
                Toast.makeText(GatewayDetailsActivity.this, GatewayDetailsActivity.this.getString(R.string.title_err_unable_to_fetch_network), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns true when any other non-deleted group already has exactly this name, compared
     * case-sensitively; groups are told apart by group id so this group's own name never counts.
     * Needs this.group to be non-null, which the caller checks.
     */
    private boolean nameAlreadyExist(String name) {
        for (Group group : ConfigurationManager.sharedInstance().configuration.nonDeletedGroups()) {
            {

                if ((group.getGroupID() != this.group.getGroupID()) && name.equals(group.getName())) {
                    return true;
                }

            }
        }

        return false;
    }

    /**
     * These base-class hooks are left empty, so this screen does not react to Bluetooth, state or
     * configuration updates.
     */
    @Override
    void onBluetoothEnabled() {

    }

    @Override
    void onBluetoothDisabled() {

    }

    @Override
    void onStatesUpdated() {

    }

    @Override
    void onConfigurationUpdated() {

    }

    /**
     * Builds the label/value rows in display order: MAC, IP, device id, model, firmware,
     * connection type and, when it applies, BSP version.
     */
    private List<GatewayDetailAdapter.GatewayItem> getDetailsList(Group group, Device device) {
		List<GatewayDetailAdapter.GatewayItem> modelList = new ArrayList<>();

		String macAddress = device.macAddressString();
		GatewayDetailAdapter.GatewayItem gatewayItem = new GatewayDetailAdapter.GatewayItem(getString(R.string.mac_address), macAddress);
		modelList.add(gatewayItem);

        // Socket details are looked up by the lower-case MAC string; a null result leaves the IP
        // blank and skips the socket switch.
        SocketDetails socketDetails = VelnovexNsdManager.sharedManager().getSocketDetailsForMacAddress(
				device.macAddressString().toLowerCase());
		String ip = "";
		if (socketDetails != null) {
			// The IP is shown only while a socket is connected and the address text contains a
			// slash, and every slash is then removed from that text.
			if (!(SocketManager.sharedManager().isSocketConnected() && socketDetails.ipAddress.toString().contains("/")))
				ip = "";
			else {
				ip = socketDetails.ipAddress.toString().replace("/", "");
			}
			// Side effect: when sockets are in use and this gateway is not the connected one, the
			// socket is switched to it while the list is built.
			if (!SocketManager.sharedManager().shouldUseBle() && !SocketManager.sharedManager().isGatewayConnected(
					socketDetails.macAddress)) {
				SocketManager.sharedManager().changeSocket(socketDetails.macAddress);
			}
		}

		gatewayItem = new GatewayDetailAdapter.GatewayItem(getString(R.string.ip_address), ip);
		modelList.add(gatewayItem);

		gatewayItem = new GatewayDetailAdapter.GatewayItem(getString(R.string.device_id), "" + device.getDeviceID());
		modelList.add(gatewayItem);

		gatewayItem = new GatewayDetailAdapter.GatewayItem(getString(R.string.model), device.getModelNumber() + "");
		modelList.add(gatewayItem);

		// Firmware is printed as at least two upper-case hex digits, e.g. 10 gives "0x0A" and 300
		// gives "0x12C".
		gatewayItem = new GatewayDetailAdapter.GatewayItem(getString(R.string.firmware_version),
				"0x" + String.format("%02X", device.getCurrentFirmwareNumber()));
		modelList.add(gatewayItem);

		String connectionType = SocketManager.sharedManager().isSocketConnected() ? "Local" : "Internet";
		gatewayItem = new GatewayDetailAdapter.GatewayItem(getString(R.string.connection_type), connectionType);
		modelList.add(gatewayItem);

        boolean isBspVer = false;

        // A BSP row is a candidate only when the device has a non-empty UID and its name does not
        // contain the group name.
        if (device.getUID() != null && !TextUtils.isEmpty(device.getUID()) && !device.getName().contains(group.getName())) {
            isBspVer = true;
        }

        // the BSP version is only shown when the device name is numeric
        if (isBspVer) {
            // Besides non-numeric text such as "12a", a number beyond int range such as 3000000000
            // also fails parseInt and drops the row.
            try {
                Integer.parseInt(device.getName());
            } catch (Exception ex) {
                isBspVer = false;
            }
        }

        if (isBspVer) {
            gatewayItem = new GatewayDetailAdapter.GatewayItem(getString(R.string.bsp_version), device.getName());
            modelList.add(gatewayItem);
        }
		return modelList;
	}

    /**
    * This method shows yes no dialog to get confirmation for delete group
    *
    */

    private void showDeleteGatewayPopup() {
        // Request code 1257 matches neither 12358 check, so onYesClick ignores this dialog and
        // onNoClick sends it to deleteGroup.
        YesNoDialog.newInstance(getString(R.string.str_remove_gateway), getString(R.string.str_title_delete_gateway), getString(R.string.button_cancel), getString(R.string.alert_button_remove), 1257).show(getSupportFragmentManager(), "YesNoDialog");
    }

    @Override
    public void onYesClick(int code) {
        // 12358 is the code of the retry dialog from deleteGroup's failure path; its yes action
        // runs the reset again.
        if (code == 12358)
            deleteGroup();
    }

    @Override
    public void onNoClick(int code) {
        // On the retry dialog the no action removes the gateway without a successful reset; any
        // other code, such as the confirmation's 1257, starts deleteGroup.
        if (12358 == code) {
            removeGateway();
        } else {
            deleteGroup();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Looks the group up again by mId, shows the progress dialog and asks BulbManager to reset it;
     * only a ResetResponse with success set leads on to removeGateway, and every other result goes
     * through onFailure.
     */
    public void deleteGroup() {
        // Get the Group
        Group group = ConfigurationManager.sharedInstance().configuration.groupByGroupID(mId);
        if (group == null) {
            Log.w(TAG, "No group found for deleting!");
            return;
        }
        pd = new ProgressDialogFragment();
        pd.show(GatewayDetailsActivity.this.getSupportFragmentManager(), "ProgressDialogFragment");

        group.nonDeletedDevices();
        // Reset the Group
        BulbManager.sharedInstance().resetGroup(group, new ServiceAgentCallback() {

            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);
                Log.v(TAG, data.toString());
                if (data instanceof ResetResponse) {
                    ResetResponse response = (ResetResponse) data;
                    if (response.success) {
                        Log.v(TAG, "-->> Delete group - onSuccess");
                        removeGateway();
                        return;
                    }
                }
                // Any other payload, or an unsuccessful response, is routed into the same failure
                // handling as a callback error.
                onFailure(new RuntimeException("-->> Failed to reset some devices!"));
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                Log.v(TAG, "-->>  Delete group - onFailure", error);
                // dismissAllowingStateLoss lets the progress dialog close even after the activity
                // state has been saved, before the retry dialog is offered.
                pd.dismissAllowingStateLoss();

                YesNoDialog dialog = YesNoDialog.newInstance(getString(R.string.alert_title_failed_to_reset_group),
                        getString(R.string.alert_message_retry),
                        getString(R.string.alert_button_yes),
                        getString(R.string.alert_button_remove),
                        12358);
                if (GatewayDetailsActivity.this.getFragmentManager() != null)
                    dialog.show(GatewayDetailsActivity.this.getSupportFragmentManager(), "YesNoDialog");
            }
        });
    }


    // remove gateway
    private void removeGateway() {
        // Clears the gateway-config-sent flag and tells BulbManager to delete the gateway before
        // the local device list is read.
        ConfigurationManager.sharedInstance().configuration.setGatewayConfigSend(false);
        BulbManager.sharedInstance().deleteGateway();
        List<Device> deviceList = this.group.nonDeletedDevices();
        // MAC bytes of the first non-deleted device identify the gateway in the pair-info message,
        // so the list must not be empty here.
        byte[] bb = deviceList.get(0).getMacAddress();
        // An active socket or SQS path is shut down and BLE used instead before the pair info is
        // sent.
        if (SocketManager.sharedManager().isSocketConnected() || SocketManager.sharedManager().isSQSAvailable()) {
            SocketManager.sharedManager().disableSocket();
            BulbManager.sharedInstance().stopSocketAndUseBle();
        }
        Log.i("MAC to delete", VelnovexSDK.bytesToString(bb)+"");
        BulbManager.sharedInstance().sendGatewayPairInfo(bb, true, false);

        // Each remaining device is disconnected before the group record is deleted.
        for (Device device:deviceList){
            BulbManager.sharedInstance().disconnectBulb(device);
        }
        deleteGateway();
    }

    // delete gateway api
    private void deleteGateway() {
        // Online, the group is marked deleted, detached from its configuration ids and object
        // manager, dropped from the groups list and saved locally before the server call; offline,
        // only removeGroup runs. Every branch ends in finishActivity.
        if (ReachabilityManager.sharedInstance().isInternetReachable) {
            group.isDeleted = true;
            group.setConfigurationObjectID(null);
            group.setConfigurationUID(null);
            group.setObjectManager(null);
            ConfigurationManager.sharedInstance().configuration.groups.remove(group);
            ConfigurationManager.sharedInstance().saveLocalConfiguration();
            // delete gateway from server..
            ConfigurationManager.sharedInstance().deleteGroup(group, new ServiceAgentCallback() {
                @Override
                public void onSuccess(Object result) {
                    super.onSuccess(result);

                    Toast.makeText(GatewayDetailsActivity.this, GatewayDetailsActivity.this.getString(R.string.msg_gateway_delete), Toast.LENGTH_SHORT).show();
                    finishActivity();
                }

                @Override
                public void onFailure(Exception error) {
                    super.onFailure(error);

                    // A server failure still removes the group locally and closes the screen, only
                    // without the success toast.
                    ConfigurationManager.sharedInstance().configuration.removeGroup(group);
                    finishActivity();
                }
            });
        } else {
            // no internet
            ConfigurationManager.sharedInstance().configuration.removeGroup(group);
            finishActivity();
        }
    }

    // finish activity
    private void finishActivity() {
        // Clears the stored default gateway MAC, which GatewayOnboardingActivity falls back to
        // when no initial MAC is known, and returns RESULT_OK to the caller.
        SharedPrefManager.sharedManager().setSharedData("CURRENT_GATEWAY_DEFAULT_MAC", "");
        pd.dismissAllowingStateLoss();
        setResult(RESULT_OK);
        finish();
    }



    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Any editor action, such as the keyboard's done key, commits the name through the
        // close-editing branch; returning false leaves the event unconsumed.
        mExitEditingButton.performClick();
        return false;
    }
}
