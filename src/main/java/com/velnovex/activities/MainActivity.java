/*
 * Builds two linked ViewPagers, a narrow tab strip and the content pages, and keeps their
 * positions in step through each other's page listeners and the tab click callback. Bluetooth
 * state decides whether an enable banner covers the pages. When BLE is in use and a configuration
 * exists, the bulb manager is started with that network's key. Configuration and state updates
 * refresh the tabs, and results from the delete screens rebuild both pagers.
 */
package com.velnovex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.velnovex.adapters.AppPagerAdapter;
import com.velnovex.adapters.AppTabsAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.fragments.DashboardFragment;
import com.velnovex.fragments.MoreFragment;
import com.velnovex.models.SelectableFragment;
import com.velnovex.pagetransformers.ZoomOutPageTransformer;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.UiUtils;

/**
 * One network of the older home (HomeActivity's network list): a strip of tabs over the content
 * pages, Dashboard and More, kept on the same page. "access_level" is the user's access to the
 * network.
 */
public class MainActivity extends BaseActivity implements DashboardFragment.OnDashboardInteractionListener,
        MoreFragment.OnMoreInteractionListener, AppTabsAdapter.OnTabClickListener {

    /**
     * Request codes of the group, gateway and gateway Wi-Fi screens opened from the pages; a
     * deleted group or gateway refreshes the pages.
     */
    public static final int REQ_DELETE_GROUP = 3001;
    public static final int REQ_DELETE_GATEWAY = 3002;
    public static final int REQ_CONNECT_GATEWAY = 3003;

    private ViewPager mTabsViewPager;
    private ViewPager mContentsViewPager;
    private AppTabsAdapter mTabsAdapter;
    private AppPagerAdapter mContentsAdapter;
    /**
     * Banner asking the user to turn Bluetooth on; both of its buttons hide it, and the enable
     * button also requests Bluetooth.
     */
    private View enableBluetoothLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        mTabsViewPager = findViewById(R.id.tabs_viewpager);
        mContentsViewPager = findViewById(R.id.container);
        enableBluetoothLayout = findViewById(R.id.enable_bluetooth_layout);
        findViewById(R.id.tv_skip_bluetooth_disabled).setOnClickListener(v -> enableBluetoothLayout.setVisibility(View.GONE));
        findViewById(R.id.enable_bluetooth_button).setOnClickListener(v -> {
            enableBluetooth();
            enableBluetoothLayout.setVisibility(View.GONE);
        });

        // As in HomeActivity: the current tab in the middle third, its neighbours beside it.
        mTabsAdapter = new AppTabsAdapter(this);
        // The padding on each side is a third of sScreenWidth: on a 1080 px wide screen that is
        // 360 px, which leaves each tab page 360 px wide.
        mTabsViewPager.setPadding(UiUtils.sScreenWidth / 3, 0, UiUtils.sScreenWidth / 3, 0);
        mTabsViewPager.setClipToPadding(false);
        mTabsViewPager.setPageTransformer(false, new ZoomOutPageTransformer());
        // Keeps every tab page alive, so no tab is destroyed while it is scrolled off screen.
        mTabsViewPager.setOffscreenPageLimit(mTabsAdapter.getCount());
        mTabsViewPager.setAdapter(mTabsAdapter);

        mContentsAdapter = new AppPagerAdapter(this, getSupportFragmentManager());
        mContentsViewPager.setAdapter(mContentsAdapter);

        mTabsViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The two listeners call each other, but ViewPager does not report selection again
                // for the page already shown, so they stop after one round.
                mContentsViewPager.setCurrentItem(position);
            }
        });
        mContentsViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mTabsViewPager.setCurrentItem(position);
                Fragment page = mContentsAdapter.getItem(position);
                // Only pages that implement SelectableFragment are told they became current.
                if (page instanceof SelectableFragment) {
                    ((SelectableFragment) page).onSelected();
                }
            }
        });

        // The banner appears only when BLE is in use and Bluetooth is off; otherwise the enabled
        // path runs, which may start the bulb manager.
        if (!isBluetoothEnabled() && SocketManager.sharedManager().shouldUseBle()) {
            onBluetoothDisabled();
        } else {
            onBluetoothEnabled();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The tab click listener is set only while the screen is started, and onStop clears it.
        mTabsAdapter.setOnTabClickListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mTabsAdapter.setOnTabClickListener(null);
    }

    @Override
    public void onTabClick(int position) {
        mTabsViewPager.setCurrentItem(position);
    }

    public int getAccessLevel() {
        // The intent extra wins; without it the configuration's access level is used, or 0 when
        // there is no configuration.
        int configured = ConfigurationManager.sharedInstance().configuration == null ? 0
                : ConfigurationManager.sharedInstance().configuration.accessLevel;
        return getIntent().getIntExtra("access_level", configured);
    }

    /**
     * This screen has no edit mode for the dashboard.
     */
    @Override
    public boolean isEditing() {
        return false;
    }

    @Override
    public void updatePager() {
        mContentsAdapter.notifyDataSetChanged();
        mTabsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the delete screens rebuilds the pagers; REQ_CONNECT_GATEWAY results
        // change nothing here.
        if ((requestCode == REQ_DELETE_GROUP || requestCode == REQ_DELETE_GATEWAY) && resultCode == Activity.RESULT_OK) {
            updatePager();
        }
    }

    @Override
    void onBluetoothEnabled() {
        enableBluetoothLayout.setVisibility(View.GONE);
        startBulbManagerIfNeeded();
    }

    @Override
    void onBluetoothDisabled() {
        super.onBluetoothDisabled();
        enableBluetoothLayout.setVisibility(View.VISIBLE);
        // Brought to the front so it draws over both pagers.
        enableBluetoothLayout.bringToFront();
    }

    @Override
    void onConfigurationUpdated() {
        startBulbManagerIfNeeded();
        // A new configuration may carry the network key needed to start the bulb manager, so the
        // start is tried again here.
        mTabsAdapter.notifyDataSetChanged();
    }

    @Override
    void onStatesUpdated() {
        mTabsAdapter.notifyDataSetChanged();
    }

    private void startBulbManagerIfNeeded() {
        // Skipped when BLE is not used, when the SDK is already connected, or when there is no
        // configuration to supply a network key.
        if (SocketManager.sharedManager().shouldUseBle() && !VelnovexSDK.sharedManager().isSDKConnected()
                && ConfigurationManager.sharedInstance().configuration != null) {
            BulbManager.sharedInstance().startBulbManagerWithNetworkKey(ConfigurationManager.sharedInstance().configuration.networkKey);
        }
    }
}
