/*
 * Runs the home screen from one fragment container whose back stack depth sets the level. Clicks
 * from fragments and the drawer come back here. Every level change, configuration update and
 * resume goes through updateHeader, which rebuilds the title, back arrow, IFTTT icon and drawer
 * menu from mSelectedGroupId and mSelectedDeviceId. Local broadcasts, heard only between onResume
 * and onPause, feed the wall-switch restore queue and the prompts for nearby devices. A
 * MediaBrowser to MusicService follows onStart and onStop for the Experience screen.
 */
package com.velnovex.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.adapters.DashboardAdapter;
import com.velnovex.adapters.MenuAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.experiences.musicsync.MusicService;
import com.velnovex.fragments.DeviceDetailFragment;
import com.velnovex.fragments.ExperienceFragment;
import com.velnovex.fragments.NewDashboardFragment;
import com.velnovex.models.ItemMenu;
import com.velnovex.models.OnItemClickListener;
import com.velnovex.models.VelnovexBulb;
import com.velnovex.models.VelnovexGroup;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.models.more.MoreItemsFactory;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Home screen of the signed-in network: the groups (NewDashboardFragment), then a group's devices,
 * then one device (DeviceDetailFragment), each level on the back stack. The drawer holds the app's
 * screens (the Experience screen shows here, on the back stack) and the whole network's controls
 * and favourites on the group list, and the light controls of the open group or device below it.
 * <p/>
 * While in front it also restores lights reset by their wall switch (one at a time, through
 * BulbRestoreCallback) and offers to add new lights or gateways seen nearby.
 */
public class NewHomeActivity extends BaseActivity implements DashboardAdapter.DashboardListListener,
        OnItemClickListener<ItemMenu>, YesNoDialog.OnButtonClickistener, ExperienceFragment.OnExperienceInteractionListener {

    public static final String TAG = NewHomeActivity.class.getSimpleName();

    /**
     * True while the network has a gateway: IFTTT reaches the lights through the gateway, so the
     * IFTTT entry shows and deleting the last gateway first checks the IFTTT subscription.
     */
    public static boolean isIftttOn = false;

    /**
     * Request codes that tell YesNoDialog answers apart in onYesClick and onNoClick.
     * REQ_ADD_DEVICE tags the screens started to add devices.
     */
    private static final int REQ_ASTRO_UPDATE = 4101;
    private static final int REQ_PAIR_BULB = 4102;
    private static final int REQ_PAIR_GATEWAY = 4103;
    private static final int REQ_ADD_DEVICE = 1002;
    /**
     * Wait before the queue goes on after a failed restore.
     */
    private static final long RESTORE_RETRY_DELAY_MS = 5000;

    /**
     * Drawer labels matched by string in onItemClick, so they must equal the labels getMenus adds.
     */
    private static final String MENU_ACCOUNT = "Account";
    private static final String MENU_EXPERIENCE = "Experience";

    /**
     * Created with the activity on the main thread, so everything posted to it, the restore queue
     * work included, runs there. onDestroy clears it.
     */
    final Handler mHandler = new Handler();
    TextView mTvTitle;

    /**
     * Set while the matching prompt shows, so a restore does not stack the astro prompt on top.
     */
    boolean isAstroUpdatePopupShown, isGatewayPairDialogShown, isBulbPairDialogShown;

    /**
     * One wall-switch restore runs at a time: mResetDeviceId is the device being restored (0 for
     * none), and further resets wait in mResetBulbsQueue.
     */
    boolean mResetBulbHandlerBusy = false;
    int mResetDeviceId = 0;
    private final Queue<Integer> mResetBulbsQueue = new ConcurrentLinkedQueue<>();

    /**
     * New lights and gateways already offered, by MAC, so each is offered once per visit.
     */
    private final Set<String> mOfferedMacs = new HashSet<>();

    /**
     * The open group and device; -1 on the levels above them.
     */
    private int mSelectedGroupId = -1;
    private int mSelectedDeviceId = -1;

    private DrawerLayout mDrawerLayout;
    private View imgBack, imgIfttt, enableBluetoothLayout;
    private MenuAdapter menuAdapter;
    private BroadcastReceiver mReceiver;

    /**
     * The Experience screen's player: connected to MusicService while this screen is started, as
     * the music screens connect theirs (MediaActivity); the service's session becomes this
     * activity's MediaController.
     */
    private MediaBrowser mMediaBrowser;
    private final MediaBrowser.ConnectionCallback mConnectionCallback = new MediaBrowser.ConnectionCallback() {
        @Override
        public void onConnected() {
            setMediaController(new MediaController(NewHomeActivity.this, mMediaBrowser.getSessionToken()));
            // The Experience screen is told only when it is the fragment currently in the
            // container.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_container);
            if (fragment instanceof ExperienceFragment) {
                ((ExperienceFragment) fragment).onConnected();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A restored Experience screen asks for the browser while super.onCreate runs.
        mMediaBrowser = new MediaBrowser(this, new ComponentName(this, MusicService.class), mConnectionCallback, null);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_new);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mTvTitle = findViewById(R.id.tv_title);
        imgBack = findViewById(R.id.img_back);
        imgIfttt = findViewById(R.id.img_ifttt);
        enableBluetoothLayout = findViewById(R.id.enable_bluetooth_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        imgBack.setOnClickListener(v -> onBackPressed());
        imgIfttt.setOnClickListener(v -> startActivity(new Intent(this, IftttDetailsActivity.class)));
        findViewById(R.id.tv_skip_bluetooth_disabled).setOnClickListener(v -> enableBluetoothLayout.setVisibility(View.GONE));
        findViewById(R.id.enable_bluetooth_button).setOnClickListener(v -> {
            enableBluetooth();
            enableBluetoothLayout.setVisibility(View.GONE);
        });

        RecyclerView rvMenu = findViewById(R.id.rv_menu);
        rvMenu.setLayoutManager(new LinearLayoutManager(this));
        menuAdapter = new MenuAdapter(new ArrayList<>(), this);
        rvMenu.setAdapter(menuAdapter);

        // Every back stack change rebuilds the header, which also clears the selected ids of
        // levels that were popped.
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateHeader);
        if (savedInstanceState == null) {
            // The dashboard is added without a back stack entry, so depth 0 is the group list and
            // back from it leaves the activity.
            UiUtils.replaceFragment(this, R.id.fl_container, NewDashboardFragment.newInstanceForGroups(),
                    NewDashboardFragment.LOG_TAG, null, false);
        } else {
            // The selected ids are restored along with the back stack, so updateHeader finds the
            // same group and device.
            mSelectedGroupId = savedInstanceState.getInt("selected_group_id", -1);
            mSelectedDeviceId = savedInstanceState.getInt("selected_device_id", -1);
        }
        updateHeader();

        // The Bluetooth prompt shows only when Bluetooth is off and lights are reached over BLE.
        // Otherwise the enabled path runs, which may start the bulb manager.
        if (!isBluetoothEnabled() && SocketManager.sharedManager().shouldUseBle()) {
            onBluetoothDisabled();
        } else {
            onBluetoothEnabled();
        }

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String data = intent.getStringExtra("data");
                if ("NOTIF_MY_BULB_RESET_BY_WALL_SWITCH".equals(intent.getAction())) {
                    try {
                        int deviceId = Integer.parseInt(data);
                        // The device being restored is seen reset again until its restore ends;
                        // handleResetBulb takes that id as a failed restore.
                        if (deviceId != mResetDeviceId) {
                            handleResetBulb(deviceId);
                        }
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Reset broadcast without a device id: " + data);
                    }
                } else if (data != null) {
                    // Any other action that carries data is a nearby unpaired MAC. The light-link
                    // action is offered as a gateway, the other one as a light.
                    offerToAdd(data, "NOTIF_UNPAIRED_LIGHT_LINK_SEEN".equals(intent.getAction()));
                }
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connected on every start and dropped on every stop; unlike MediaActivity, no permission
        // step comes between.
        mMediaBrowser.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mMediaBrowser.disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // One receiver is registered for three actions, and the single unregister in onPause
        // removes all three.
        manager.registerReceiver(mReceiver, new IntentFilter("NOTIF_MY_BULB_RESET_BY_WALL_SWITCH"));
        manager.registerReceiver(mReceiver, new IntentFilter("NOTIF_UNPAIRED_VELNOVEX_SEEN"));
        manager.registerReceiver(mReceiver, new IntentFilter("NOTIF_UNPAIRED_LIGHT_LINK_SEEN"));
        updateHeader();
        // Resets queued while the screen was in the back are taken up now, since
        // processResetBulbsQueue waits for the foreground.
        processResetBulbsQueue();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    protected void onDestroy() {
        // Drops pending restore retries and other posts, so none of them runs on a destroyed
        // activity.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_group_id", mSelectedGroupId);
        outState.putInt("selected_device_id", mSelectedDeviceId);
    }

    @Override
    void onBluetoothEnabled() {
        enableBluetoothLayout.setVisibility(View.GONE);
        // The bulb manager starts only when BLE is the transport, the SDK is not already connected
        // and a network is loaded; that network's key picks which lights connect.
        if (SocketManager.sharedManager().shouldUseBle() && !VelnovexSDK.sharedManager().isSDKConnected()
                && ConfigurationManager.sharedInstance().configuration != null) {
            BulbManager.sharedInstance().startBulbManagerWithNetworkKey(ConfigurationManager.sharedInstance().configuration.networkKey);
        }
    }

    @Override
    void onBluetoothDisabled() {
        super.onBluetoothDisabled();
        enableBluetoothLayout.setVisibility(View.VISIBLE);
        // bringToFront keeps the prompt above the fragment container.
        enableBluetoothLayout.bringToFront();
    }

    @Override
    void onConfigurationUpdated() {
        updateHeader();
    }

    @Override
    void onStatesUpdated() {
    }

    @Override
    public MediaBrowser getMediaBrowser() {
        return mMediaBrowser;
    }

    /**
     * Returns 0 when no network is loaded. Level 2 hides adding devices, schedules and the
     * nearby-device prompts.
     */
    public int getAccessLevel() {
        Configuration configuration = ConfigurationManager.sharedInstance().configuration;
        return configuration == null ? 0 : configuration.accessLevel;
    }

    /**
     * Shows the title in the toolbar's own title view; DeviceDetailFragment calls this on rename.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // mTvTitle is null until onCreate looks it up.
        if (mTvTitle != null) {
            mTvTitle.setText(title);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only with the drawer closed does it pop the back stack
        // or finish.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Title, back arrow, IFTTT entry and drawer menu for the level on top of the back stack:
     * 0 the groups, 1 a group's devices, 2 one device.
     */
    private void updateHeader() {
        int depth = getSupportFragmentManager().getBackStackEntryCount();
        // Popped levels forget their selection: going back from a device (depth 2 to 1) clears
        // mSelectedDeviceId, and going back to the groups clears both ids.
        if (depth < 2) {
            mSelectedDeviceId = -1;
        }
        if (depth < 1) {
            mSelectedGroupId = -1;
        }
        Configuration configuration = ConfigurationManager.sharedInstance().configuration;
        Device device = configuration == null ? null : configuration.deviceByDeviceID(mSelectedDeviceId);
        Group group = configuration == null ? null : configuration.groupByGroupID(mSelectedGroupId);
        // The title is the selected device's name, else the group's, else the network's.
        if (device != null) {
            setTitle(device.getName());
        } else if (group != null) {
            setTitle(group.getName());
        } else {
            setTitle(getNetworkName(configuration));
        }

        // isIftttOn is a static field, refreshed on every header update; the icon shows only on
        // the group list.
        isIftttOn = SocketManager.sharedManager().isGatewayConfigured();
        imgIfttt.setVisibility(isIftttOn && depth == 0 ? View.VISIBLE : View.GONE);
        imgBack.setVisibility(depth > 0 ? View.VISIBLE : View.GONE);
        // The drawer gets the device's menu when a device is open, else the group's, else the
        // network's (null).
        menuAdapter.setMenus(getMenus(device != null ? new VelnovexBulb(device) : group != null ? new VelnovexGroup(group) : null));
    }

    private String getNetworkName(Configuration configuration) {
        // Takes the stored name first, then the configuration's name, then the app name. For
        // example, with no stored name and a configuration named Home, the title is Home.
        String name = SharedPrefManager.sharedManager().getSharedDataString("KEY_CURRENT_NETWORK_NAME");
        if (TextUtils.isEmpty(name) && configuration != null) {
            name = configuration.name;
        }
        return TextUtils.isEmpty(name) ? getString(R.string.app_name) : name;
    }

    /**
     * On the group list (wrapper null) the app's screens, then the whole network's controls and
     * favourites; for a group or device its controls, as its detail pages offer them. Access level
     * 2 may not add devices or edit schedules.
     */
    private ArrayList<ItemMenu> getMenus(VelnovexWrapper wrapper) {
        ArrayList<ItemMenu> menus = new ArrayList<>();
        boolean isGroup = wrapper instanceof VelnovexGroup;
        VelnovexGroup group = isGroup ? (VelnovexGroup) wrapper : null;
        // A device always has controls. A group needs lights and must not be made of astro timers,
        // smart plugs, single-channel PWM, or a kind without controls.
        boolean hasControls = wrapper != null && (!isGroup || (!group.getVelnovexBulbs().isEmpty() && !group.isGroupNotSupportingAnyControls()
                && !group.isAstroTimer() && !group.isSmartPlug() && !group.isPwmWithSingleChannel()));
        // White-only lights lose the colour and effects pages.
        boolean hasColours = wrapper != null && !wrapper.isWhiteOnly();
        boolean hasBrightness = isGroup && (group.isAcPwm() || group.isMeshtekStreetLight());
        // On the group list all three flags start false, because wrapper is null, and are set from
        // the network's groups below.
        if (wrapper == null) {
            if (getAccessLevel() != 2) {
                menus.add(new ItemMenu(R.drawable.ic_add_circle_outline_black_24dp, getString(R.string.add_devices)));
            }
            menus.add(new ItemMenu(R.drawable.ic_virtual_group, getString(R.string.virtual_groups)));
            menus.add(new ItemMenu(R.drawable.experience_music_icon, MENU_EXPERIENCE));
            menus.add(new ItemMenu(R.drawable.ic_tab_more, getString(R.string.tab_name_more)));
            menus.add(new ItemMenu(R.drawable.ic_user_place_holder, MENU_ACCOUNT));
            // The network's controls, decided over its groups as VirtualGroupActivity decides them
            // over a virtual group's: the colour pages need a colour light, brightness an AC PWM
            // light or a street light, both a group with controls.
            Configuration configuration = ConfigurationManager.sharedInstance().configuration;
            for (Group g : configuration == null ? new ArrayList<Group>() : configuration.nonDeletedGroups()) {
                // Any group with devices that supports controls gives the whole network controls.
                hasControls |= !g.nonDeletedDevices().isEmpty() && !g.isGroupNotSupportingAnyControls();
                for (Device d : g.nonDeletedDevices()) {
                    hasColours |= !d.isGateway() && !d.isSmartPlug() && !d.isAstronomicalTimer()
                            && !d.isPwmControllerWithSingleChannel() && !d.isMeshtekStreetLight() && !d.isAcPwm();
                    hasBrightness |= !d.isGateway() && (d.isAcPwm() || d.isMeshtekStreetLight());
                }
            }
            // The order matters: brightness is checked against controls before controls are
            // narrowed to colour. A network of AC PWM lights only ends with hasBrightness true and
            // hasControls false, so it shows Brightness but no colour, white, slider or preset
            // pages.
            hasBrightness &= hasControls;
            hasControls &= hasColours;
        }
        // With controls, white, RGBW sliders and presets show; colours and effects also need
        // colour.
        if (hasControls) {
            if (hasColours) {
                menus.add(new ItemMenu(true, R.drawable.icon_color, getString(R.string.colors)));
            }
            menus.add(new ItemMenu(true, R.drawable.icon_white, getString(R.string.title_whites)));
            menus.add(new ItemMenu(true, R.drawable.light_settings, getString(R.string.title_rgbw_sliders)));
            menus.add(new ItemMenu(true, R.drawable.icon_preset, getString(R.string.title_presets)));
            if (hasColours) {
                menus.add(new ItemMenu(true, R.drawable.icon_effects, getString(R.string.title_effects)));
            }
        }
        if (hasBrightness) {
            menus.add(new ItemMenu(true, R.drawable.icn_brightness, getString(R.string.brightness)));
        }
        if (wrapper == null) {
            menus.add(new ItemMenu(R.drawable.icon_favorite_small, getString(R.string.title_favorites)));
        } else if (isGroup && !group.getVelnovexBulbs().isEmpty() && getAccessLevel() != 2) {
            menus.add(new ItemMenu(true, R.drawable.ic_schedule, getString(R.string.title_control_schedules)));
        }
        return menus;
    }

    @Override
    public void onItemClick(ItemMenu item) {
        mDrawerLayout.closeDrawer(GravityCompat.START);
        // Items are told apart by their label, as getMenus built them.
        String menu = item.getMenuStr();
        // On the group list (no group) the controls and favourites are the whole network's.
        if (item.isControl() || getString(R.string.title_favorites).equals(menu)) {
            // A device id of -1 (no device open) is sent as 0. The group id is sent as it is,
            // which is -1 on the group list.
            NetworkControlDetailActivity.startControlDetailActivity(this, menu, Math.max(mSelectedDeviceId, 0),
                    mSelectedGroupId, getAccessLevel());
        } else if (getString(R.string.add_devices).equals(menu)) {
            // Same as the dashboard: a chooser when there is more than one kind to add.
            if (MoreItemsFactory.getItemsFor(MoreItemsFactory.ID_ADD_DEVICES).size() > 1) {
                startActivityForResult(new Intent(this, MoreActivity.class)
                        .putExtra("extra_parent_id", MoreItemsFactory.ID_ADD_DEVICES)
                        .putExtra("extra_title", menu), REQ_ADD_DEVICE);
            } else {
                startActivityForResult(new Intent(this, SearchNewVelnovexActivity.class), REQ_ADD_DEVICE);
            }
        } else if (getString(R.string.virtual_groups).equals(menu)) {
            startActivity(new Intent(this, VirtualGroupActivity.class));
        } else if (getString(R.string.tab_name_more).equals(menu)) {
            startActivity(new Intent(this, MoreActivity.class).putExtra("extra_parent_id", 0).putExtra("extra_title", menu));
        } else if (MENU_ACCOUNT.equals(menu)) {
            startActivity(new Intent(this, AccountActivity.class));
        } else if (MENU_EXPERIENCE.equals(menu)) {
            // Pushed onto the back stack, so back returns to the level below and the back arrow
            // shows.
            UiUtils.replaceFragmentWithSlide(this, R.id.fl_container, new ExperienceFragment(), "ExperienceFragment", null, true);
        }
    }

    // region [ DashboardAdapter.DashboardListListener ]

    /**
     * A gateway opens its own screen; any other group shows its devices here.
     */
    @Override
    public void openGroupDetails(VelnovexGroup group) {
        // A gateway group opens its own screen and leaves the selection and back stack as they
        // are.
        if (group.isGateway()) {
            group.openDetailsActivity(this);
            return;
        }
        // Set before the push, so updateHeader, run by the back stack listener, already shows this
        // group.
        mSelectedGroupId = group.getId();
        UiUtils.replaceFragmentWithSlide(this, R.id.fl_container, NewDashboardFragment.newInstanceForBulbs(group.getId()),
                NewDashboardFragment.LOG_TAG, null, true);
    }

    /**
     * Sensors open their own screen; other devices show their details here.
     */
    @Override
    public void openDeviceDetails(VelnovexBulb bulb) {
        if (((Device) bulb.getWrappedObject()).isSensor()) {
            bulb.openDetailsActivity(this);
            return;
        }
        // As with groups, the id is set before the push so the header and drawer switch to this
        // device.
        mSelectedDeviceId = bulb.getId();
        UiUtils.replaceFragmentWithSlide(this, R.id.fl_container, DeviceDetailFragment.getInstance(bulb.getId()),
                DeviceDetailFragment.LOG_TAG, null, true);
    }

    /**
     * Switches every device of the group on or off the network: the command goes to the lights and
     * the server keeps the group's disabled devices (all of them, or none).
     */
    @Override
    public void enableDisableGroup(Group group, boolean isDisable) {
        // Nothing happens when checkBluetoothAndInternetConditions fails for the group.
        if (!checkBluetoothAndInternetConditions(group.getName())) {
            return;
        }
        List<Device> devices = group.nonDeletedDevices();
        // Disabling sends every device id and enabling sends an empty array. For three devices,
        // disabling sends their three ids and enabling sends none.
        int[] disabledDeviceIds = new int[isDisable ? devices.size() : 0];
        for (int i = 0; i < disabledDeviceIds.length; i++) {
            disabledDeviceIds[i] = devices.get(i).getDeviceID();
        }
        showProgressDialog();
        // The lights get the command at once; the server update follows.
        BulbManager.sharedInstance().enableDisableStreetLight(isDisable, group, 3);
        ConfigurationManager.sharedInstance().enableDisableGroupDevices(group, disabledDeviceIds, true, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                hideProgressDialog();
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                hideProgressDialog();
                Toast.makeText(NewHomeActivity.this, "Could not change " + group.getName() + ", please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The list's own fragment handles these; calls that reach the host are passed to it.
     */
    @Override
    public void editWrapper(VelnovexWrapper wrapper) {
        NewDashboardFragment dashboard = currentDashboard();
        if (dashboard != null) {
            dashboard.editWrapper(wrapper);
        }
    }

    @Override
    public void enableDisableDevice(Device device, boolean isDisable) {
        NewDashboardFragment dashboard = currentDashboard();
        if (dashboard != null) {
            dashboard.enableDisableDevice(device, isDisable);
        }
    }

    @Override
    public void onGatewayLongPress() {
        NewDashboardFragment dashboard = currentDashboard();
        if (dashboard != null) {
            dashboard.onGatewayLongPress();
        }
    }

    @Override
    public void showProgress() {
        showProgressDialog();
    }

    @Override
    public void hideProgress() {
        hideProgressDialog();
    }

    private NewDashboardFragment currentDashboard() {
        // Null when the top fragment is a device or the Experience screen, so these calls are
        // dropped there.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_container);
        return fragment instanceof NewDashboardFragment ? (NewDashboardFragment) fragment : null;
    }

    // endregion

    // region [ Wall-switch restore, used by BulbRestoreCallback ]

    /**
     * Queues a device that was reset by its wall switch. Called with mResetDeviceId, the device
     * being restored, it means that restore failed (BulbRestoreCallback): the device goes to the end
     * of the queue and the queue goes on a little later. May be called from any thread.
     */
    void handleResetBulb(int deviceId) {
        mHandler.post(() -> {
            // Runs on the main thread. For example, with device 7 being restored,
            // handleResetBulb(7) clears the busy state, moves 7 to the end of the queue and goes
            // on after RESTORE_RETRY_DELAY_MS; any other id is queued once and the queue goes on
            // at once.
            boolean failed = deviceId == mResetDeviceId;
            if (failed) {
                mResetDeviceId = 0;
                mResetBulbHandlerBusy = false;
            }
            // 0 means no device and is never queued; an id already in the queue is not added
            // again.
            if (deviceId != 0 && !mResetBulbsQueue.contains(deviceId)) {
                mResetBulbsQueue.add(deviceId);
            }
            if (failed) {
                mHandler.postDelayed(this::processResetBulbsQueue, RESTORE_RETRY_DELAY_MS);
            } else {
                processResetBulbsQueue();
            }
        });
    }

    /**
     * Starts restoring the next queued device, unless a restore runs or the screen is not in front.
     * Devices no longer in the network, or without a group, are dropped.
     */
    void processResetBulbsQueue() {
        // While the screen is not in front, the queue just waits; onResume and the retry call this
        // again.
        if (mResetBulbHandlerBusy || !isInForeground()) {
            return;
        }
        Configuration configuration = ConfigurationManager.sharedInstance().configuration;
        Integer deviceId;
        // With no network loaded, nothing is taken from the queue. Devices gone from the network,
        // or without a group, are dropped and the next one is tried.
        while (configuration != null && (deviceId = mResetBulbsQueue.poll()) != null) {
            Device bulb = configuration.deviceByDeviceID(deviceId);
            Group group = bulb == null ? null : configuration.groupByObjectID(bulb.getGroupObjectID());
            if (group == null) {
                continue;
            }
            Log.i(TAG, "Restoring " + bulb.getName());
            // Busy and mResetDeviceId stay set until BulbRestoreCallback ends the restore or
            // reports a failure through handleResetBulb.
            mResetBulbHandlerBusy = true;
            mResetDeviceId = deviceId;
            // connectVelnovex returns false when it does not connect. Since mResetDeviceId is
            // already this id, handleResetBulb takes that as a failure: with a queue of 7 then 9,
            // refusing 7 leaves 9 then 7 and tries again after 5 s.
            if (!VelnovexSDK.sharedManager().connectVelnovex(bulb.getMacAddress(), new BulbRestoreCallback(this, bulb, group))) {
                // A connect request is already pending for it; try again later.
                handleResetBulb(deviceId);
            }
            // Only one device starts per call; the rest wait for the next call.
            return;
        }
    }

    /**
     * Marks an astro timer whose location could not be sent, so it is asked for again.
     */
    void updateAstroStatus(Device device) {
        if (device != null) {
            device.setAstroUpdateStatus(false);
        }
    }

    void showUpdateAstroDetailsPopup() {
        // Posted to the UI thread because callers may run on other threads. The flag allows one
        // prompt at a time, and no prompt shows when the screen is not in front.
        runOnUiThread(() -> {
            if (isAstroUpdatePopupShown || !isInForeground()) {
                return;
            }
            isAstroUpdatePopupShown = true;
            YesNoDialog dialog = YesNoDialog.newInstance(R.string.hey, R.string.msg_update_astro, R.string.alert_button_later, R.string.update);
            dialog.setListener(this, REQ_ASTRO_UPDATE);
            dialog.show(getSupportFragmentManager(), null);
        });
    }

    /**
     * The value at pos of a string-array resource of numbers.
     */
    int getValueFromArr(int arrId, int pos) {
        // Throws if pos is outside the array or the entry is not a whole number.
        return Integer.parseInt(getResources().getStringArray(arrId)[pos]);
    }

    // endregion

    /**
     * Offers once per visit to add a light or gateway that is nearby and not in the network.
     */
    private void offerToAdd(String mac, boolean isGateway) {
        // An open prompt, access level 2 or a screen in the back skips the offer. mOfferedMacs.add
        // comes last, so a MAC is marked only when its prompt really shows, and a skipped MAC can
        // be offered later; add returns false for a MAC already offered.
        if (isAstroUpdatePopupShown || isBulbPairDialogShown || isGatewayPairDialogShown
                || getAccessLevel() == 2 || !isInForeground() || !mOfferedMacs.add(mac)) {
            return;
        }
        if (isGateway) {
            // The flag stays set until clearPromptFlag runs on either button.
            isGatewayPairDialogShown = true;
        } else {
            isBulbPairDialogShown = true;
        }
        String message = isGateway ? "A new gateway is nearby. Do you want to add it to your network?"
                : "A new light is nearby. Do you want to add it to your network?";
        YesNoDialog dialog = YesNoDialog.newInstance(message, getString(R.string.hey),
                getString(R.string.alert_button_later), getString(R.string.add));
        // The request code carries the kind of device to onNoClick.
        dialog.setListener(this, isGateway ? REQ_PAIR_GATEWAY : REQ_PAIR_BULB);
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * The first button of these prompts is "later".
     */
    @Override
    public void onYesClick(int reqCode) {
        clearPromptFlag(reqCode);
    }

    @Override
    public void onNoClick(int reqCode) {
        clearPromptFlag(reqCode);
        if (reqCode == REQ_ASTRO_UPDATE) {
            // The second button acts: by request code it opens astro onboarding, the light search
            // or gateway onboarding.
            AstroTimerOnboardingActivity.startAstroTimerOnboardingActivity(this, null, false, 0);
        } else if (reqCode == REQ_PAIR_BULB) {
            startActivityForResult(new Intent(this, SearchNewVelnovexActivity.class), REQ_ADD_DEVICE);
        } else if (reqCode == REQ_PAIR_GATEWAY) {
            startActivity(new Intent(this, GatewayOnboardingActivity.class));
        }
    }

    private void clearPromptFlag(int reqCode) {
        // Clearing the flag lets the next prompt of that kind show, as well as the other prompts
        // that check it.
        if (reqCode == REQ_ASTRO_UPDATE) {
            isAstroUpdatePopupShown = false;
        } else if (reqCode == REQ_PAIR_BULB) {
            isBulbPairDialogShown = false;
        } else if (reqCode == REQ_PAIR_GATEWAY) {
            isGatewayPairDialogShown = false;
        }
    }
}
