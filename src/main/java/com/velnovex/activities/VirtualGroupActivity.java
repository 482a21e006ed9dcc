/*
 * Shows the virtual-group list, opens a group's child groups when one is selected, and offers a
 * drawer menu of controls whose entries depend on the devices in the selected group.
 * mSelectedVirtualGroupId is the shared state: it is -1 at the top level, set by openGroupDetails
 * and reset by onBackPressed once the back stack is empty, and getMenus reads it each time the
 * menu is rebuilt. Bluetooth callbacks switch an enable-Bluetooth overlay and the drawer lock, and
 * configuration updates rebuild the menu. Menu clicks open the control detail screen for the
 * selected group at the current access level.
 */
package com.velnovex.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velnovex.adapters.MenuAdapter;
import com.velnovex.adapters.VirtualGroupAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.fragments.VirtualGroupListFragment;
import com.velnovex.models.VelnovexGroup;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.models.ItemMenu;
import com.velnovex.models.OnItemClickListener;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.UiUtils;

import java.util.ArrayList;

public class VirtualGroupActivity extends BaseActivity implements VirtualGroupAdapter.VirtualGroupListener, OnItemClickListener<ItemMenu> {

    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.drawer_layout)
    DrawerLayout mDrawerLayout;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.tv_title)
    TextView mTvTitle;
    @BindView(R.id.tv_skip_bluetooth_disabled)
    View tvSkipBluetoothDisabled;
    @BindView(R.id.enable_bluetooth_button)
    View enableBluetoothButton;
    @BindView(R.id.enable_bluetooth_layout)
    View enableBluetoothLayout;
    @BindView(R.id.rv_menu)
    RecyclerView rvMenu;

    private ActionBarDrawerToggle toggle;

    private VirtualGroupListFragment virtualGroupListFragment;
    private MenuAdapter menuAdapter;
    /**
     * -1 marks that no virtual group is selected; openGroupDetails replaces it with the chosen
     * group's id.
     */
    private int                 mSelectedVirtualGroupId = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_new);
        ButterKnife.bind(this);

        // Bluetooth counts as missing only when the socket manager says BLE is in use; otherwise
        // the enabled path runs even with the radio off.
        if (!isBluetoothEnabled() && SocketManager.sharedManager().shouldUseBle()) {
            onBluetoothDisabled();
        } else {
            onBluetoothEnabled();
        }
        UiUtils.replaceFragment(this, R.id.fl_container, virtualGroupListFragment = VirtualGroupListFragment.getInstanceForVirtualGroups(),
                VirtualGroupListFragment.LOG_TAG,null,false);

        // setupToolbar runs after the Bluetooth callback, so its drawer lock overrides the unlock
        // that onBluetoothEnabled applies, and the top-level list opens with the drawer locked
        // closed.
        setupToolbar();
    }

    void setupToolbar() {

        setSupportActionBar(mToolbar);
        mTvTitle.setText(R.string.virtual_groups);
        findViewById(R.id.img_ifttt).setVisibility(View.GONE);

        toggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(toggle);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // At the top level the drawer indicator is hidden and the drawer stays shut;
        // openGroupDetails turns both on, and onBackPressed turns them off again.
        toggle.setDrawerIndicatorEnabled(false);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        imgBack.setVisibility(View.VISIBLE);
        // The back image uses onBackPressed, so it closes an open drawer first and resets the
        // title and selection on reaching the top level.
        imgBack.setOnClickListener(view -> onBackPressed());
    }

    @Override
    public void onBluetoothEnabled() {
        enableBluetoothLayout.setVisibility(View.GONE);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        mDrawerLayout.setBackgroundResource(R.drawable.bg_home);
        // The bulb manager is started with the configuration's network key only when BLE is in
        // use, the SDK is not yet connected and a configuration is loaded.
        if (SocketManager.sharedManager().shouldUseBle() && !VelnovexSDK.sharedManager().isSDKConnected() && ConfigurationManager.sharedInstance().configuration != null) {
            BulbManager.sharedInstance().startBulbManagerWithNetworkKey(ConfigurationManager.sharedInstance().configuration.networkKey);
        }
        // menuAdapter is created here, so every later setMenus call depends on this method having
        // run.
        menuAdapter = new MenuAdapter(getMenus(), this);
        rvMenu.setAdapter(menuAdapter);


    }

    private ArrayList<ItemMenu> getMenus() {
        ArrayList<ItemMenu> menus = new ArrayList<>();

        // Every entry needs at least one subgroup that supports controls. The colour-related
        // entries are also dropped when every device lacks RGB support, and brightness is added on
        // its own test, so a group can end up with brightness and schedules only.
        if (isControlSupported()) {
            if (!isOnlyDevicesWithoutRgbSupport()) {
                menus.add(new ItemMenu(true, R.drawable.icon_color, getString(R.string.colors)));
                menus.add(new ItemMenu(true, R.drawable.icon_white, getString(R.string.title_whites)));
                menus.add(new ItemMenu(true, R.drawable.light_settings, getString(R.string.title_rgbw_sliders)));
                menus.add(new ItemMenu(true, R.drawable.icon_preset, getString(R.string.title_presets)));
                menus.add(new ItemMenu(true, R.drawable.icon_effects, getString(R.string.title_effects)));
            }

            if (isBrightnessControlSupported()) {
                menus.add(new ItemMenu(true, R.drawable.icn_brightness, getString(R.string.brightness)));
            }

            // schedules are hidden for access level 2
            if (ConfigurationManager.sharedInstance().configuration != null && getAccessLevel() != 2) {
                menus.add(new ItemMenu(true, R.drawable.ic_schedule, getString(R.string.title_control_schedules)));
            }


        }
        return menus;
    }

    /**
     * Returns true at the first non-null subgroup that has non-deleted devices and supports some
     * control. A missing configuration, an unknown group id or a group with no such subgroup gives
     * false.
     */
    private boolean isControlSupported() {
        if (ConfigurationManager.sharedInstance().configuration == null) {
            return false;
        }
        Group virtualGroup = ConfigurationManager.sharedInstance().configuration.virtualGroupByGroupID(mSelectedVirtualGroupId);
        if (virtualGroup == null) {
            return false;
        }
        for (Group subGroup: virtualGroup.getSubGroups()) {
            if (subGroup != null && subGroup.nonDeletedDevices().size() > 0
                    && !subGroup.isGroupNotSupportingAnyControls()) {
                return true;
            }
        }
        return false;
    }

    private boolean isBrightnessControlSupported() {

        // Unlike isControlSupported, this does not check for a missing configuration; getMenus
        // calls it only after isControlSupported has returned true.
        Group virtualGroup = ConfigurationManager.sharedInstance().configuration.virtualGroupByGroupID(mSelectedVirtualGroupId);
        if (virtualGroup == null) {
            return false;
        }
        for (Group subGroup : virtualGroup.getSubGroups()) {

            for(Device d : subGroup.nonDeletedDevices()){

                // Gateways never count; the first other device for which isAcPwm or
                // isMeshtekStreetLight holds enables brightness.
                if(!d.isGateway() && (d.isAcPwm() || d.isMeshtekStreetLight())){
                        return true;
                    }
                }
            }

        return false;
    }

    /**
     * An unknown group gives false here, while a known group whose subgroups hold no non-deleted
     * devices gives true, because the loop never finds a device to reject.
     */
    private boolean isOnlyDevicesWithoutRgbSupport() {
        Group virtualGroup = ConfigurationManager.sharedInstance().configuration.virtualGroupByGroupID(mSelectedVirtualGroupId);
        if (virtualGroup == null) {
            return false;
        }
        for (Group subGroup : virtualGroup.getSubGroups()) {
            for(Device d: subGroup.nonDeletedDevices()){
                // Any non-gateway device that is none of the listed kinds counts as RGB-capable
                // and ends the search. For example, a group holding only a smart plug and a
                // gateway returns true, so the colour entries are hidden.
                if(!d.isGateway() && !d.isSmartPlug() &&!d.isAstronomicalTimer() && !d.isPwmControllerWithSingleChannel() &&!d.isMeshtekStreetLight() && !d.isAcPwm()){
                    return false;
                }
            }

        }
        return true;
    }

    @Override
    public void onBluetoothDisabled() {
        super.onBluetoothDisabled();
        mDrawerLayout.setBackgroundResource(R.drawable.ic_bg_drawer);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        enableBluetoothLayout.setVisibility(View.VISIBLE);
        enableBluetoothLayout.bringToFront();

    }

    @Override
    void onStatesUpdated() {

    }

    @Override
    void onConfigurationUpdated() {

        // Rebuilds the entries from the new configuration for the group that is selected now.
        menuAdapter.setMenus(getMenus());

    }

    @Override
    public void openGroupDetails(VelnovexGroup group) {
        // The id must be stored before getMenus runs at the end of this method, or the menu would
        // be built for the previous selection.
        mSelectedVirtualGroupId = group.getId();
        imgBack.setVisibility(View.VISIBLE);
        mTvTitle.setText(group.getName());
        UiUtils.replaceFragmentWithSlide(this, R.id.fl_container, virtualGroupListFragment = VirtualGroupListFragment
                .getInstanceForVirtualGroupsChildGroups(group.getId()), VirtualGroupListFragment.LOG_TAG, null,true);
        // Inside a group the drawer indicator is shown and the drawer unlocked, which gives access
        // to the control menu.
        toggle.setDrawerIndicatorEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        menuAdapter.setMenus(getMenus());
    }

    @Override
    public void editWrapper(VelnovexWrapper wrapper) {
        // The list fragment is looked up by tag, and the call is dropped when the tagged fragment
        // is missing or of another type.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(VirtualGroupListFragment.LOG_TAG);
        if (fragment instanceof VirtualGroupListFragment) {
            ((VirtualGroupListFragment) fragment).editWrapper(wrapper);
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

    @Override
    public void onBackPressed() {

        // While the drawer is open, back only closes it and leaves the fragments and selection as
        // they are.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        super.onBackPressed();
        // An empty back stack after the pop means the top-level list is showing again, so the
        // title, selection and drawer state return to their starting values. The menu entries are
        // not rebuilt here.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            mTvTitle.setText(R.string.virtual_groups);
            mSelectedVirtualGroupId = -1;
            toggle.setDrawerIndicatorEnabled(false);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public void onItemClick(ItemMenu obj) {

        // Control entries and the favorites label open the detail screen with the menu label, 0,
        // the selected group id and the access level. The drawer is closed whether or not a screen
        // was opened.
        if (obj.isControl() || obj.getMenuStr().equals(getString(R.string.title_favorites))) {
            int currentAccessLevel = getAccessLevel();
            NetworkControlDetailActivity.startControlDetailActivity(VirtualGroupActivity.this, obj.getMenuStr(), 0, mSelectedVirtualGroupId, currentAccessLevel);

        }

        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }

    }

    private int getAccessLevel() {
        // This reads the loaded configuration without a null check, so callers need a
        // configuration to be present.
        return ConfigurationManager.sharedInstance().configuration.accessLevel;
    }
}
