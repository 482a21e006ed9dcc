/*
 * Runs the home screen, which has a tab strip and a content pager. Two mirroring listeners keep
 * both pagers on the same page, and vertical swipes animate the tab strip between a collapsed and
 * an expanded height. onCreate either builds the pagers at once or, when the launching intent asks
 * for a refresh, first fetches the current account, turns its shared configurations into a network
 * list saved as JSON, and only then builds them. A login broadcast and an OK result for request
 * code 1101 run that refresh again. Bluetooth callbacks toggle an overlay, and yes/no dialogs
 * keyed by request codes chain into a rating or feedback flow.
 */
package com.velnovex.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.browse.MediaBrowser;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.velnovex.logger.Log;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.velnovex.VelnovexApp;
import com.velnovex.adapters.AppPagerAdapter;
import com.velnovex.adapters.HomePagerAdapter;
import com.velnovex.adapters.HomeTabsAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.customlistener.SwipeGestureDetector;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Account;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.dialogs.ProgressDialogFragment;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.fragments.ExperienceFragment;
import com.velnovex.fragments.FavoriteFragment;
import com.velnovex.fragments.MoreFragment;
import com.velnovex.fragments.SharedConfigListFragment;
import com.velnovex.models.SelectableFragment;
import com.velnovex.models.more.NewSupportTicket;
import com.velnovex.models.sharedconfigs.SharedConfig;
import com.velnovex.models.sharedconfigs.SharedConfigImpl;
import com.velnovex.pagetransformers.ZoomOutPageTransformer;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.UiUtils;
import com.velnovex.widgets.SoftKayboardReporterFrameLayout;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as its own listener for swipes, tab clicks, dialog buttons and fragment interactions, so
 * each of those components calls back into this activity.
 */
public class HomeActivity extends BaseActivity
        implements SwipeGestureDetector.OnSwipeListener,
        MoreFragment.OnMoreInteractionListener,
        HomeTabsAdapter.OnTabClickListener,
        YesNoDialog.OnButtonClickistener,
        SharedConfigListFragment.OnSharedConfigListInteractionListener,
        ExperienceFragment.OnExperienceInteractionListener
{
    private static String TAG = "HomeActivity";

    /**
     * Integer.MIN_VALUE marks a lazy field as not yet read from resources. Only setHomeUI writes
     * it into the fields; before that they hold the int default 0.
     */
    private int UNINITIALIZED_VALUE = Integer.MIN_VALUE;
    /**
     * Filled on demand by the getters below and reset each time setHomeUI runs.
     */
    private int mTabsCollapsedHeight;
    private int mTabsExpandedHeight;
    private int mAnimationDuration;

    /**
     * ButterKnife.bind in onCreate fills these, so they must not be used before setContentView and
     * bind have run.
     */
    @BindView(R.id.tabs_viewpager) ViewPager mTabsViewPager;
    @BindView(R.id.container) ViewPager contentsViewPager;
    @BindView(R.id.tv_skip_bluetooth_disabled) AppCompatTextView tvSkipBluetoothDisabled;
    @BindView(R.id.enable_bluetooth_button) Button enableBluetoothButton;
    @BindView(R.id.enable_bluetooth_layout) FrameLayout enableBluetoothLayout;
    @BindView(R.id.main_content) SoftKayboardReporterFrameLayout mainContent;

    /**
     * Receives every touch from dispatchTouchEvent and reports vertical swipes back to onSwipeTop
     * and onSwipeBottom.
     */
    private SwipeGestureDetector mSwipeDetector;
    private HomePagerAdapter homePagerAdapter;
    private HomeTabsAdapter mTabsAdapter;
    /**
     * Created once in setHomeUI; a non-null value means the two pagers are already cross-linked,
     * so later runs do not add duplicate listeners.
     */
    private ViewPager.OnPageChangeListener mTabsPageListener;
    private ViewPager.OnPageChangeListener mContentsPageListener;
    // Mirrors a page selection onto the referenced pager
    private static class SynchronizedOnPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * A soft reference, so the listener does not by itself keep the other pager alive; a
         * cleared reference makes onPageSelected do nothing.
         */
        private SoftReference<ViewPager> mViewPagerRef;
        /**
         * Set while this listener is moving the other pager, so a nested onPageSelected on the
         * same listener during that call is skipped.
         */
        private boolean mChangingPage = false;

        public SynchronizedOnPageChangeListener(ViewPager viewPager) {
            this.mViewPagerRef = new SoftReference<>(viewPager);
        }

        @Override
        public void onPageSelected(int position) {
            // Without this guard, the tab and content listeners could keep calling setCurrentItem
            // on each other.
            if (!mChangingPage) {
                mChangingPage = true;
                ViewPager viewPager = mViewPagerRef.get();
                if (viewPager != null) {
                    // Mirrors the selection, so picking page 2 in the tabs also moves the contents
                    // to page 2, and the other pager's listener then does the reverse.
                    viewPager.setCurrentItem(position);

                    PagerAdapter pagerAdapter = viewPager.getAdapter();

                    if (pagerAdapter instanceof AppPagerAdapter) {
                        AppPagerAdapter adapter = (AppPagerAdapter)pagerAdapter;
                        Fragment frag = adapter.getItem(position);

                        // Leaving the favorites page ends any edit mode it had open, so editing
                        // does not carry over to another page.
                        if (!(frag instanceof FavoriteFragment)) {
                            Fragment favFrag = adapter.getFavoriteFragment();
                            if (favFrag instanceof FavoriteFragment) {
                                ((FavoriteFragment) favFrag).endEditWhileSwipe();
                            }
                        }

                        // Tells an experience page it is now visible, then tells any selectable
                        // page it was selected.
                        if (frag instanceof ExperienceFragment) {
                            ((ExperienceFragment)frag).onConnected();
                        }

                        if (frag instanceof SelectableFragment) {
                            ((SelectableFragment)frag).onSelected();
                        }
                    }
                }
            }
           // Cleared after each call, whether or not the mirroring step ran.
           mChangingPage = false;
        }
        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
    };
    /**
     * Applied to the tab pager in onCreate to scale neighbouring tabs as they scroll.
     */
    private ZoomOutPageTransformer mPageTransformer = new ZoomOutPageTransformer();
    /**
     * True while a tab height animation runs. Both swipe handlers ignore swipes then, and the
     * animator's end callback clears it.
     */
    private boolean mSwipeLatched = false;

    private com.google.android.gms.common.api.GoogleApiClient client;

    public HomeActivity() {
        new ProgressDialogFragment();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // client is built in onCreate, which runs before onStart, so it is never null here.
        if (!client.isConnected()) {
            client.connect();
        }
        // The tab click listener is attached only while the activity is started and removed again
        // in onStop.
        mTabsAdapter.setOnTabClickListener(this);
        // Opens the app indexing view action; onStop ends the same action before it disconnects
        // the client.
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    protected void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        mTabsAdapter.setOnTabClickListener(null);
        if (client.isConnected()) {
            client.disconnect();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the layout exists, so a login broadcast can arrive at any point in the
        // lifecycle; onDestroy unregisters it.
        registerLoginBroadCast();
        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);

        mSwipeDetector = new SwipeGestureDetector(this, this);
        homePagerAdapter = new HomePagerAdapter(getSupportFragmentManager());

        // Each side gets a third of the screen width, so on a 1080 px wide screen the centre tab
        // is 360 px wide and 360 px of each neighbour shows.
        mTabsViewPager.setPadding(UiUtils.sScreenWidth/3, 0, UiUtils.sScreenWidth/3, 0);
        // Lets the neighbouring tabs draw inside that padding instead of being cut off.
        mTabsViewPager.setClipToPadding(false);
        mTabsViewPager.setPageTransformer(false, mPageTransformer);
        mTabsAdapter = new HomeTabsAdapter(this);
        // Two more than the tab count, so every tab page stays built and keeps its transform while
        // scrolling.
        mTabsViewPager.setOffscreenPageLimit(mTabsAdapter.getCount() + 2);
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(AppIndex.API);
        client = builder.build();

        // Allow blocking work on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // A true doRefreshHome extra delays setHomeUI until the account and network list are
        // fetched. A false or missing extra builds the UI at once from stored data.
        if(getIntent() != null && getIntent().hasExtra("doRefreshHome")) {
            boolean isRefreshed = getIntent().getExtras().getBoolean("doRefreshHome");
            if(isRefreshed) {
                Log.i(TAG, "isrefreshed");
                showProgressDialog();
                getAccountForFreshNetworkList(true);
            } else {
                setHomeUI();
            }
        } else {
            setHomeUI();
        }
    }

    private void registerLoginBroadCast() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mLoginReceiver,
                new IntentFilter("com.velnovex.data.reachability.NOTIF_SESSION_LOGIN"));

    }

    /**
     * Every caller in this class passes true, so the account is always fetched again. The shortcut
     * path needs an account that already has sharedConfigurations.
     */
    private void getAccountForFreshNetworkList(boolean forceRetrieval)
    {
       if (!forceRetrieval && AccountManager.sharedInstance().account != null &&
               AccountManager.sharedInstance().account.sharedConfigurations != null) {
            getFreshNetworkList();
        } else {
            // The progress dialog shown by callers is hidden on each failure path here. On success
            // it is hidden in setListToPreference.
            AccountManager.sharedInstance().getCurrentAccount(new ServiceAgentCallback() {
                @Override
                public void onSuccess(Object data) {
                    if (data instanceof Account) {
                        Account account = (Account) data;

                        Log.i(TAG, "Successfully retrieved current account: " + account.emailAddress);
                        account.log();

                        // getFreshNetworkList reads the configurations from the manager's account
                        // field, not from this callback's data argument.
                        getFreshNetworkList();
                    } else {
                        hideProgressDialog();
                        Log.e(TAG, getClass().getName() + ".handleSuccessfulLogin - getCurrentAccount expecting Account got: " + data);
                    }
                }

                @Override
                public void onFailure(Exception error) {
                    error.printStackTrace();
                    Log.e(TAG, getClass().getName() + ".handleSuccessfulLogin - getCurrentAccount - onFailure - " + error.getLocalizedMessage());
                    hideProgressDialog();
                }
            });
        }
    }

    /**
     * Can run more than once. Each run attaches the adapters and resets the lazy fields, so
     * dimensions are read again. The pagers are cross-linked on the first run only.
     */
    private void setHomeUI() {
        // Setting the adapters again on a refresh makes both pagers rebuild from the newly saved
        // network list.
        contentsViewPager.setAdapter(homePagerAdapter);
        mTabsViewPager.setAdapter(mTabsAdapter);
        if (mTabsPageListener == null) {
            mTabsPageListener = new SynchronizedOnPageChangeListener(contentsViewPager);
            mContentsPageListener = new SynchronizedOnPageChangeListener(mTabsViewPager);
            mTabsViewPager.addOnPageChangeListener(mTabsPageListener);
            contentsViewPager.addOnPageChangeListener(mContentsPageListener);
        }

        // Lazy init section
        mTabsCollapsedHeight = mTabsExpandedHeight = mAnimationDuration = UNINITIALIZED_VALUE;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    void onBluetoothEnabled() {
        enableBluetoothLayout.setVisibility(View.GONE);
        // Starts the bulb manager only when BLE is the chosen transport, the SDK is not already
        // connected and a configuration with its network key is loaded.
        if (SocketManager.sharedManager().shouldUseBle()&& !VelnovexSDK.sharedManager().isSDKConnected() && ConfigurationManager.sharedInstance().configuration != null) {
            BulbManager.sharedInstance().startBulbManagerWithNetworkKey(ConfigurationManager.sharedInstance().configuration.networkKey);
        }
    }

    @Override
    void onBluetoothDisabled() {
        super.onBluetoothDisabled();
        enableBluetoothLayout.setVisibility(View.VISIBLE);
        enableBluetoothLayout.bringToFront();
    }

    @Override
    void onConfigurationUpdated() {
        // Same start condition as onBluetoothEnabled, so a configuration that arrives after
        // Bluetooth is on still starts the bulb manager.
        if (SocketManager.sharedManager().shouldUseBle()&& !VelnovexSDK.sharedManager().isSDKConnected() && ConfigurationManager.sharedInstance().configuration != null) {
            Log.d("check ble","true");
            BulbManager.sharedInstance().startBulbManagerWithNetworkKey(ConfigurationManager.sharedInstance().configuration.networkKey);
        }

        // mTabsAdapter may still be null if this callback fires before onCreate creates it.
        if (mTabsAdapter != null) {
            mTabsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    void onStatesUpdated() {
        if (mTabsAdapter != null) {
            mTabsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The deep link is only logged; it does not change the shown page.
        Uri deepLinkUri = intent.getData();
        Log.d(TAG, "onNewIntent - "+deepLinkUri);
    }

    @Override
    public void onTabClick(int position) {
        // Only the tab pager is moved; its mirroring listener then moves the content pager to the
        // same page.
        if (mTabsViewPager.getCurrentItem() != position)
            mTabsViewPager.setCurrentItem(position);
    }

    @Override
    public void onSwipeLeft() {
    }

    @Override
    public void onSwipeRight() {
    }

    @Override
    public void onSwipeBottom() {
        Log.v(TAG, getClass().getSimpleName() + ".onSwipeBottom - mTabsViewPager.getHeight(): " + mTabsViewPager.getHeight());
        // Runs when the strip is shorter than the expanded height and no animation is running, and
        // then animates it to its expanded height.
        if (!mSwipeLatched
                && mTabsViewPager.getHeight() < getTabsExpandedHeight())
            collapseTabs(false);
    }

    @Override
    public void onSwipeTop() {
        Log.v(TAG, getClass().getSimpleName() + ".onSwipeTop - mTabsViewPager.getHeight(): " + mTabsViewPager.getHeight());
        // Collapses only from above the collapsed height, so a second swipe on a collapsed strip
        // does nothing.
        if (mTabsViewPager.getHeight() > getTabsCollapsedHeight()
                && !mSwipeLatched)
            collapseTabs(true);
    }

    @Override
    public void onYesClick(int requestCode) {
        // 7483 is the first rating question. This button opens a follow-up dialog with request
        // code 23467, whose answers come back to these two methods.
        if (7483 == requestCode) {
            Map<String, String> map = new HashMap<>();
            map.put("Enjoying", "false");

            YesNoDialog dialog = YesNoDialog.newInstance(getString(R.string.alert_title_request_rating_not_really), null,
                    getString(R.string.alert_button_no_thanks), getString(R.string.alert_button_sure), 23467);

            dialog.setBackgrounds(R.drawable.bg_rating, R.drawable.button_white_bordered_holo);

            dialog.show(getSupportFragmentManager(), "YesNoDialog");

        } else if (23467 == requestCode) {
            // Answering 23467 with this button stops the rating prompt from being shown again.
            VelnovexApp.sharedInstance().doNotShowRating();

            Map<String, String> map = new HashMap<>();
            map.put("ProvideFeedback", "false");
        }

        if (235653 == requestCode) {
            Map<String, String> map = new HashMap<>();
            map.put("Rate", "false");
        }
    }

    @Override
    public void onNoClick(int requestCode) {
        // Here the 7483 dialog leads instead to a dialog with request code 235653, which asks for
        // a store rating.
        if (7483 == requestCode) {
            Map<String, String> map = new HashMap<>();
            map.put("Enjoying", "true");

            YesNoDialog dialog = YesNoDialog.newInstance(getString(R.string.alert_title_request_rating_on_store), null,
                    getString(R.string.alert_button_no_thanks), getString(R.string.alert_button_sure), 235653);

            dialog.setBackgrounds(R.drawable.bg_rating, R.drawable.button_white_bordered_holo);

            dialog.show(getSupportFragmentManager(), "YesNoDialog");

        } else if (235653 == requestCode) {
            Map<String, String> map = new HashMap<>();
            map.put("Rate", "true");

            final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
            // Tries the store app's market scheme first. If no activity can handle it, the web
            // store page for the same package name opens instead.
            try {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                startActivity(marketIntent);
            } catch (ActivityNotFoundException anfe) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                startActivity(marketIntent);
            }
            // After the store is opened, the rating prompt is turned off for good.
            VelnovexApp.sharedInstance().doNotShowRating();

        } else if (23467 == requestCode) {

            Map<String, String> map = new HashMap<>();
            map.put("ProvideFeedback", "true");


            // The other button on 23467 opens a new support ticket flow, using this activity as
            // its context.
            NewSupportTicket ticket = new NewSupportTicket(0, 0, 2);
            ticket.onItemClick(HomeActivity.this);

        }
    }

    // No music service is bound here, so the browser is never connected.
    @Override
    public MediaBrowser getMediaBrowser() {
        return new MediaBrowser(this, new ComponentName(this, "com.velnovex.experiences.musicsync.MusicService"), new MediaBrowser.ConnectionCallback() {}, null);
    }

    /**
     * The ssid, auth and wpaUri parameters are not passed on; the screen is started with request
     * code 5516.
     */
    public void launchAddNetworkScreen(String ssid, String auth, Uri wpaUri) {
        Intent intent = new Intent(this, AddNetworkActivity.class);
        startActivityForResult(intent, 5516);
    }

    /**
     * Builds a new view action, marked as completed, on each call. onStart and onStop both use it,
     * so start and end describe the same page.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Main Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Reads the dimension once and then returns the cached value until setHomeUI resets the field.
     */
    private int getTabsCollapsedHeight() {
        if (UNINITIALIZED_VALUE == mTabsCollapsedHeight)
            mTabsCollapsedHeight = getResources().getDimensionPixelSize(R.dimen.tabbar_collapsed_height);
        Log.v(TAG, "mTabsCollapsedHeight: " + mTabsCollapsedHeight);
        return mTabsCollapsedHeight;
    }

    private int getTabsExpandedHeight() {
        if (UNINITIALIZED_VALUE == mTabsExpandedHeight)
            mTabsExpandedHeight = getResources().getDimensionPixelSize(R.dimen.tabbar_expanded_height);
        Log.v(TAG, "mTabsExpandedHeight: " + mTabsExpandedHeight);
        return mTabsExpandedHeight;
    }

    /**
     * Uses the platform's short animation time as the duration of the tab height animation.
     */
    private int getAnimationDuration() {
        if(UNINITIALIZED_VALUE == mAnimationDuration) {
            mAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        }
        return mAnimationDuration;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes to the swipe detector before normal dispatch, so swipes are seen even
        // when a child view handles the event; the return value comes from the normal dispatch.
        mSwipeDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    private void collapseTabs(final boolean collapse) {
        // When expanding, the tab icon is switched to its expanded look before the strip grows.
        // When collapsing, the switch waits until the animation ends.
        if (!collapse)
            mTabsAdapter.expandTabIcon();

        // Pins the top-left corner, so scaling from the page transformer keeps the strip anchored
        // while its height changes.
        mTabsViewPager.setPivotX(0.0f);
        mTabsViewPager.setPivotY(0.0f);

        Animator animator = getTabsAnimator(collapse);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // Frees swipes again once the height change is done.
                mSwipeLatched = false;

                if (collapse)
                    mTabsAdapter.collapseTabIcon();

                // Removes itself, so the animator keeps no reference to this one-off listener.
                animation.removeListener(this);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        // Latches before start, so a swipe during the first frame cannot start a second animation.
        mSwipeLatched = true;
        animator.start();
    }

    private Animator getTabsAnimator(boolean collapse) {
        // Animates between the two heights: collapsing goes from expanded to collapsed, and
        // expanding goes the other way.
        ValueAnimator animator = ObjectAnimator.ofInt(
                new int[]{ collapse ? getTabsExpandedHeight() : getTabsCollapsedHeight(),
                        collapse ? getTabsCollapsedHeight() : getTabsExpandedHeight() });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the animated value into the layout height and reapplies the
                // params, so the pager is laid out again at that size.
                int newHeight = (int) animation.getAnimatedValue();

                ViewGroup.LayoutParams params = mTabsViewPager.getLayoutParams();
                params.height = newHeight;
                mTabsViewPager.setLayoutParams(params);
            }
        });
        // Moves slightly past the start value first and past the end value last before settling,
        // so the height briefly goes beyond both limits.
        animator.setInterpolator(new AnticipateOvershootInterpolator());
        animator.setDuration(getAnimationDuration());
        return animator;
    }

    /**
     * The comparison ignores case. Any other or missing data extra is ignored, and the fetch runs
     * without showing the progress dialog.
     */
    private BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("reestablishOAuthSession".equalsIgnoreCase(intent.getStringExtra("data")))
            {
                getAccountForFreshNetworkList(true);
            }
        }
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult");
        // Only an OK result for request code 1101 triggers a refresh.
        if (requestCode == 1101 && resultCode == Activity.RESULT_OK) {
            Log.i(TAG, "onActivityResult with req code");
            // The Handler is created on the main thread, so after the 400 ms delay the dialog and
            // fetch start on that thread.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                showProgressDialog();
                getAccountForFreshNetworkList(true);
            }, 400);
        }
    }

    private void getFreshNetworkList() {
        List<SharedConfig> networkList = new ArrayList<>();
        SharedConfig networkCell;
        // Must not be null; each JSONObject becomes one SharedConfig, in the same order.
        ArrayList<JSONObject> configList = AccountManager.sharedInstance().account.sharedConfigurations;
        int i = 0;
        for (JSONObject obj: configList) {
            // Picture paths are stored under each configuration's uidEx. A configuration with no
            // saved picture gets an empty path.
            SharedPreferences pref = getSharedPreferences("PREFS_PICS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = getSharedPreferences("PREFS_PICS", Context.MODE_PRIVATE).edit();
            String imagePath = pref.getString(obj.optString("uidEx"), "");
            // A pending NEW_NETWORK_PIC is moved onto the last configuration and deleted. With 3
            // configurations this happens at i == 2, so the newest network receives the picture.
            if (i == configList.size()-1) {
                String newNetworkImagePath = pref.getString("NEW_NETWORK_PIC", null);
                if (newNetworkImagePath != null){
                    imagePath = pref.getString("NEW_NETWORK_PIC", null);
                    editor.putString(obj.optString("uidEx"), imagePath);
                    editor.remove("NEW_NETWORK_PIC");
                    editor.apply();
                }
            }
            i++;
            // Missing JSON keys become 0 for the int fields and an empty string for the text
            // fields.
            networkCell = new SharedConfigImpl(obj.optInt("privilegeType"),
                    obj.optString("uidEx"),
                    obj.optString("uid"),
                    obj.optString("name"),
                    obj.optInt("ownershipType"), imagePath);
            networkList.add(networkCell);
        }
        setListToPreference(networkList);
    }

    private void setListToPreference(List<SharedConfig> networkList)
    {
        hideProgressDialog();
        // Serialises the whole list with Gson and saves it under NetworkList before setHomeUI
        // rebuilds the pagers.
        String json = new Gson().toJson(networkList);
        SharedPrefManager.sharedManager().setSharedData("NetworkList", json);
        setHomeUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLoginReceiver);
    }

    @OnClick({R.id.tv_skip_bluetooth_disabled, R.id.enable_bluetooth_button})
    public void onViewClicked(View view) {
        // Both buttons hide the overlay; only the enable button also asks to turn Bluetooth on.
        switch (view.getId()) {
            case R.id.tv_skip_bluetooth_disabled:
                enableBluetoothLayout.setVisibility(View.GONE);
                break;
            case R.id.enable_bluetooth_button:
                enableBluetooth();
                enableBluetoothLayout.setVisibility(View.GONE);
                break;
        }
    }
}
