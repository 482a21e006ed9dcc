/*
 * Hosts a two-step flow for moving one device into a group. It first shows a group-selection
 * fragment in the container. Once a group is chosen, it swaps in a fragment that runs the move for
 * that device and group. Launch goes through startMoveDeviceActivity, and onCreate and
 * onSelectGroups read its extras back by the same keys. A Bluetooth prompt overlay covers the
 * screen when BLE is in use but Bluetooth is off, and it is hidden once Bluetooth is enabled or
 * the user skips.
 */
package com.velnovex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Group;
import com.velnovex.fragments.MoveGroupProcessFragment;
import com.velnovex.fragments.SelectGroupFragment;
import com.velnovex.sdk.VelnovexSDK;

import java.util.ArrayList;

public class MoveDeviceActivity extends BaseActivity implements SelectGroupFragment.OnSelectGroupInteractionListener {

	@BindView(R.id.container)
	FrameLayout container;

	@BindView(R.id.tv_skip_bluetooth_disabled)
	AppCompatTextView tvSkipBluetoothDisabled;

	@BindView(R.id.enable_bluetooth_button)
	Button enableBluetoothButton;

	@BindView(R.id.enable_bluetooth_layout)
	FrameLayout enableBluetoothLayout;

	@Override
	void onBluetoothEnabled() {
		enableBluetoothLayout.setVisibility(View.GONE);
		if (SocketManager.sharedManager().shouldUseBle() && !VelnovexSDK.sharedManager().isSDKConnected()) {
			BulbManager.sharedInstance().startBulbManagerWithNetworkKey(ConfigurationManager.sharedInstance().configuration.networkKey);
		}
	}

	@Override
	void onBluetoothDisabled() {
		enableBluetoothLayout.setVisibility(View.VISIBLE);
		// Raises the overlay above its sibling views so it is drawn over them.
		enableBluetoothLayout.bringToFront();
	}

	@OnClick({R.id.tv_skip_bluetooth_disabled, R.id.enable_bluetooth_button})
	public void onViewClicked(View view) {
		int id = view.getId();
		if (id == R.id.enable_bluetooth_button) {
			enableBluetooth();
			// The overlay is hidden right after the Bluetooth request, without waiting for its
			// outcome.
			enableBluetoothLayout.setVisibility(View.GONE);
		} else if (id == R.id.tv_skip_bluetooth_disabled) {
			enableBluetoothLayout.setVisibility(View.GONE);
		} else if (id == R.id.up_button) {
			onBackPressed();
		}
	}

	@OnClick(R.id.up_button)
	void onBackPress() {
		onBackPressed();
	}

	@Override
	void onStatesUpdated() {

	}

	@Override
	void onConfigurationUpdated() {

	}

	public static void startMoveDeviceActivity(Activity activity, int deviceId, boolean allowMultiSelect, ArrayList<String> selectedGroupIds) {
		Intent intent = new Intent(activity, MoveDeviceActivity.class);
		intent.putExtra("dev_id", deviceId);
		intent.putExtra("ARG_ALLOW_MULTI_SELECT", allowMultiSelect);
		intent.putExtra("ARG_SELECTED_GROUP_IDS", selectedGroupIds);
		// The caller gets the outcome in onActivityResult under request code 2432. When read back,
		// dev_id defaults to 0 and multi-select defaults to false.
		activity.startActivityForResult(intent, 2432);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_move_device);
		ButterKnife.bind(this);
		TextView title = findViewById(R.id.title_textview);
		title.setText("Move Device");

		// The prompt appears only when Bluetooth is off and BLE is in use at the same time; every
		// other case takes the enabled path.
		if (!isBluetoothEnabled() && SocketManager.sharedManager().shouldUseBle()) {
			onBluetoothDisabled();
		} else {
			onBluetoothEnabled();
		}


		FragmentManager fragmentManager = getSupportFragmentManager();

		// On recreation the fragment manager restores the existing fragment, so adding only on a
		// fresh start avoids a duplicate in the container.
		if (savedInstanceState == null) {
			SelectGroupFragment fragment = SelectGroupFragment.newInstance(getIntent().getIntExtra("dev_id", 0), getIntent().getBooleanExtra("ARG_ALLOW_MULTI_SELECT", false), getIntent().getStringArrayListExtra("ARG_SELECTED_GROUP_IDS"));
			final FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.container, fragment);
			transaction.commit();
		}


	}

	@Override
	public void onSelectGroups(Group group) {
		// A null group is ignored, which leaves the selection fragment in place. The replace adds
		// no back-stack entry.
		if (group != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();

			MoveGroupProcessFragment fragment = MoveGroupProcessFragment.newInstance(getIntent().getIntExtra("dev_id", 0), group.getGroupID());

			final FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.container, fragment);
			transaction.commit();
		}
	}
}
