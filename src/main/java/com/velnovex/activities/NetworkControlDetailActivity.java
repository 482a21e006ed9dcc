/*
 * Android screen that shows one lighting-control fragment for a single bulb or group, picked by
 * matching the launch title against string resources. onCreate reads the launch extras, resolves
 * the bulb or group from the current configuration into a wrapper, then adds the fragment under a
 * fixed tag so a recreated activity reuses it. A local broadcast receiver, registered only between
 * onResume and onPause, keeps the connection icon showing socket, SQS or Bluetooth. When BLE is
 * the transport and Bluetooth is off, an overlay asks the user to turn it on. The header icon
 * toggles select-all for the schedule fragment, and back presses are routed to that fragment.
 */
package com.velnovex.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.velnovex.logger.Log;

import com.velnovex.adapters.ScheduleListItemsAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.fragments.BrightnessFragment;
import com.velnovex.fragments.ColorsFragment;
import com.velnovex.fragments.FavoriteFragment;
import com.velnovex.fragments.LightingControllerFragment;
import com.velnovex.fragments.ScheduleFragment;
import com.velnovex.fragments.ServerEffectsFragment;
import com.velnovex.fragments.ServerPresetsFragment;
import com.velnovex.fragments.WhitesFragment;
import com.velnovex.models.VelnovexBulb;
import com.velnovex.models.VelnovexGroup;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.sdk.VelnovexSDK;

/**
 * The fragments reach this activity through these listener interfaces. getCurrentWrapper hands out
 * the resolved bulb or group, and several other callbacks are left empty here.
 */
public class NetworkControlDetailActivity extends BaseActivity implements ColorsFragment.OnColorsInteractionListener,
        WhitesFragment.OnWhitesInteractionListener, ScheduleFragment.OnScheduleInteractionListener, ServerEffectsFragment.OnEffectsInteractionListener,
        ServerPresetsFragment.OnPresetsInteractionListener, LightingControllerFragment.OnLightingControllerInteractionListener,
        View.OnClickListener, ScheduleListItemsAdapter.OnScheduleItemSelectedListener {

    private static final String TAG = NetworkControlDetailActivity.class.getSimpleName();
    private BroadcastReceiver mGatewayConnectionReceiver;
    private ImageView mConnectionView;
    private AppCompatTextView mTitleTextView, tvSkipBluetoothDisabled;
    private String title;
    ImageButton upButton;
    private FrameLayout enableBluetoothLayout;
    private Button enableBluetoothButton;
    private ImageView ivSwatch;
    private ImageView icImg;

    /**
     * Null until initWrapper finds a match. It stays null when there is no configuration or when
     * neither id matches a device, group or virtual group.
     */
    private VelnovexWrapper mWrapper = null;
    /**
     * Defaults to 0 when the launch intent carries no access level.
     */
    private int accessLevel = 0;
    /**
     * Limits the firmware popup to once per activity instance. onCreate does not restore it, so it
     * is false again after recreation.
     */
    private boolean isEffectFirmwareVersionPopupShowed = false;
    /**
     * Holds the fragment chosen in setFragment, or the restored one after recreation. onClick and
     * onBackPressed test it for ScheduleFragment.
     */
    Fragment fragment;

    /**
     * Both ids are always sent. initWrapper tries the bulb id first and uses the group id only
     * when no device matches. The title must equal one of the strings setFragment compares, or the
     * favorites fragment is shown.
     */
    public static void startControlDetailActivity(Context context, String title, int bulbId, int groupId, int accessLevel) {
        Intent intent = new Intent(context, NetworkControlDetailActivity.class);
        intent.putExtra("extra_title", title);
        intent.putExtra("bulb_id", bulbId);
        intent.putExtra("group_id", groupId);
        intent.putExtra("access_level", accessLevel);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_control_detail);

        accessLevel = getIntent().getIntExtra("access_level", 0);
        mConnectionView = (ImageView) findViewById(R.id.iv_current_connection);
        mTitleTextView = (AppCompatTextView) findViewById(R.id.title_textview);
        upButton = (ImageButton) findViewById(R.id.up_button);
        tvSkipBluetoothDisabled = (AppCompatTextView) findViewById(R.id.tv_skip_bluetooth_disabled);
        enableBluetoothButton = (Button) findViewById(R.id.enable_bluetooth_button);
        enableBluetoothLayout = (FrameLayout) findViewById(R.id.enable_bluetooth_layout);
        ivSwatch = (ImageView) findViewById(R.id.iv_swatch);
        icImg = (ImageView) findViewById(R.id.icImg);

        title = getIntent().getStringExtra("extra_title");
        mTitleTextView.setText(title);
        upButton.setOnClickListener(this);
        mConnectionView.setVisibility(View.VISIBLE);
        ivSwatch.setOnClickListener(this);
        icImg.setOnClickListener(this);

        // Created here but registered only in onResume, so connection changes are ignored while
        // the screen is paused.
        mGatewayConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("Dashboard", "===>>> mGatewayConnectionReceiver onReceive");
                String action = intent.getAction();
                // A disconnect also asks SocketManager to start its heartbeat before the icon is
                // redrawn. A connect only redraws the icon.
                if (action.equals("NOTIF_GATEWAY_SOCKET_DISCONNECTED")) {
                    SocketManager.sharedManager().startHeartBeatIfSocketNotConnected();
                    setConnectionIcon();
                } else if (action.equals("NOTIF_GATEWAY_SOCKET_CONNECTED")) {
                    setConnectionIcon();
                }
            }
        };

        // The overlay appears only when BLE is the transport in use. Otherwise onBluetoothEnabled
        // hides it and may start the bulb manager.
        if (!isBluetoothEnabled() && SocketManager.sharedManager().shouldUseBle()) {
            onBluetoothDisabled();
        } else {
            onBluetoothEnabled();
        }

        tvSkipBluetoothDisabled.setOnClickListener(this);
        enableBluetoothButton.setOnClickListener(this);

        // initWrapper runs before setFragment, so mWrapper is already set when loadFragment
        // attaches the fragment synchronously.
        setConnectionIcon();
        initWrapper();
        setFragment();
    }

    private void setFragment() {
        // For example, a title equal to getString(R.string.title_effects) picks
        // ServerEffectsFragment and shows the swatch button. A title that matches nothing falls
        // through to FavoriteFragment.
        if (getString(R.string.colors).equals(title)) {
            fragment = ColorsFragment.newInstance();
        } else if (getString(R.string.title_whites).equals(title)) {
            fragment = WhitesFragment.newInstance();
        } else if (getString(R.string.title_rgbw_sliders).equals(title)) {
            fragment = LightingControllerFragment.newInstance();
        } else if (getString(R.string.title_presets).equals(title)) {
            fragment = ServerPresetsFragment.newInstance();
        } else if (getString(R.string.title_effects).equals(title)) {
            fragment = ServerEffectsFragment.newInstance();
            ivSwatch.setVisibility(View.VISIBLE);
        } else if (getString(R.string.title_control_schedules).equals(title)) {
            icImg.setTag("Select");
            icImg.setImageResource(R.drawable.ic_select_all);
            fragment = ScheduleFragment.newInstance();
        } else if (getString(R.string.brightness).equals(title)) {
            fragment = BrightnessFragment.newInstance();
        } else {
            fragment = FavoriteFragment.newInstance();
        }

        // After recreation the FragmentManager already holds a fragment under TAG. It is adopted,
        // and the new instance is dropped, so no second copy is added. The view changes made
        // above, such as the swatch or icon tag, still apply.
        Fragment restored = getSupportFragmentManager().findFragmentByTag(TAG);
        if (restored != null) {
            fragment = restored;
        } else {
            loadFragment(fragment);
        }
    }

    private void loadFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.container, fragment, TAG);
        fragmentTransaction.commit();
        // Runs the add at once rather than on a later frame, so the fragment is attached before
        // onCreate returns.
        fragmentManager.executePendingTransactions();
    }

    private void initWrapper() {

        Configuration configuration = ConfigurationManager.sharedInstance().configuration;

        if (configuration == null) {
            return;
        }

        // A missing extra gives -1, which is then looked up as an id like any other.
        Device device = configuration.deviceByDeviceID(getIntent().getIntExtra("bulb_id", -1));

        if (device != null) {
            mWrapper = new VelnovexBulb(device);

        } else {
            int groupID = getIntent().getIntExtra("group_id", -1);
            Group group = configuration.groupByGroupID(groupID);
            if (group != null) {
                mWrapper = new VelnovexGroup(group);

            } else {

                // If no real group has this id, the same id is tried among virtual groups.
                group = configuration.virtualGroupByGroupID(groupID);
                if (group != null) {
                    mWrapper = new VelnovexGroup(group);
                }
            }
        }
    }

    /**
     * Order of preference: socket first, then SQS, and Bluetooth as the fallback when neither is
     * available.
     */
    private void setConnectionIcon() {
        if (SocketManager.sharedManager().isSocketConnected()) {
            mConnectionView.setImageResource(R.drawable.socket_small);
        } else if (SocketManager.sharedManager().isSQSAvailable()) {
            mConnectionView.setImageResource(R.drawable.sqs_small);
        } else {
            mConnectionView.setImageResource(R.drawable.bluetooth);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver is registered with two filters. The single unregister in onPause
        // removes both.
        LocalBroadcastManager.getInstance(this).registerReceiver(mGatewayConnectionReceiver, new IntentFilter("NOTIF_GATEWAY_SOCKET_CONNECTED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mGatewayConnectionReceiver, new IntentFilter("NOTIF_GATEWAY_SOCKET_DISCONNECTED"));
        setConnectionIcon();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGatewayConnectionReceiver);
    }

    @Override
    public void onBluetoothEnabled() {
        enableBluetoothLayout.setVisibility(View.GONE);
        // The bulb manager starts only when a configuration exists, BLE is the transport, and the
        // SDK is not already connected. This avoids a restart on a live connection.
        if (ConfigurationManager.sharedInstance().configuration != null
                && SocketManager.sharedManager().shouldUseBle()
                && !VelnovexSDK.sharedManager().isSDKConnected()) {
            BulbManager.sharedInstance().startBulbManagerWithNetworkKey(ConfigurationManager.sharedInstance().configuration.networkKey);
        }
    }

    @Override
    public void onBluetoothDisabled() {
        // bringToFront makes the overlay draw over the fragment container.
        super.onBluetoothDisabled();
        enableBluetoothLayout.setVisibility(View.VISIBLE);
        enableBluetoothLayout.bringToFront();
    }

    /**
     * Interface callbacks with nothing to do on this screen.
     */
    @Override
    public void onIntroductionScreenNextButton() {
    }

    @Override
    public void setNextButtonText(int buttonText) {

    }

    @Override
    public void onConfigurationUpdated() {

    }

    @Override
    public void onStatesUpdated() {

    }

    @Override
    public VelnovexWrapper getCurrentWrapper() {
        return mWrapper;
    }

    @Override
    public void showTitlebar() {

    }

    @Override
    public void hideTitlebar() {

    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id, since every clickable view here shares this one listener.
        if (v.getId() == R.id.up_button) {
            onBackPressed();
        } else if (v.getId() == R.id.tv_skip_bluetooth_disabled) {
            enableBluetoothLayout.setVisibility(View.GONE);
        } else if (v.getId() == R.id.enable_bluetooth_button) {
            // The overlay is hidden right after the request, whatever the result.
            enableBluetooth();
            enableBluetoothLayout.setVisibility(View.GONE);
        } else if (v.getId() == R.id.iv_swatch) {
            openEffectSwatches();
        } else if (v.getId() == R.id.icImg) {
            if (fragment instanceof ScheduleFragment) {
                // A tag of "Select" means the icon currently offers select-all. It is set by
                // setFragment or showSelectAll, and any other tag runs unselect-all.
                if (v.getTag() == "Select") {
                    ((ScheduleFragment) fragment).selectAll();
                } else {
                    ((ScheduleFragment) fragment).unSelectAll();
                }
            }
        }
    }

    @Override
    public void showSelectAll() {
        // The tag and image always change together, so onClick can read from the tag which action
        // the icon shows.
        icImg.setTag("Select");
        icImg.setImageResource(R.drawable.ic_select_all);
    }

    @Override
    public void showUnSelectAll() {
        icImg.setTag("Unselect");
        icImg.setImageResource(R.drawable.ic_unselect_all);
    }

    /**
     * A true value shows the select icon and false removes it from the layout.
     */
    public void showHideSelectAll(boolean isDelete) {
        if (isDelete) {
            icImg.setVisibility(View.VISIBLE);
        } else {
            icImg.setVisibility(View.GONE);
        }
    }

    private void openEffectSwatches() {
        // Forwards the same ids this screen was launched with, -1 for any that were absent.
        int groupId = getIntent().getIntExtra("group_id", -1);
        int id = getIntent().getIntExtra("bulb_id", -1);
        Intent intent = new Intent(NetworkControlDetailActivity.this, EffectSwatchActivity.class);
        intent.putExtra("bulb_id", id);
        intent.putExtra("group_id", groupId);
        startActivity(intent);
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    /**
     * The dialog is shown at most once per activity instance, even if this is called many times.
     */
    public void showEffectFirmwareVersionPopup() {
        if (!isEffectFirmwareVersionPopupShowed) {
            isEffectFirmwareVersionPopupShowed = true;
            YesNoDialog.newInstance(R.string.firmware_update, R.string.effect_firmware_msg, R.string.alert_button_ok, 0)
                    .show(getSupportFragmentManager(), null);
        }
    }

    @Override
    public void onBackPressed() {
        // While the schedule fragment is showing, it alone handles back. super is not called, so
        // this path never finishes the activity by itself.
        if (fragment instanceof ScheduleFragment) {
            ((ScheduleFragment) fragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

}
