/*
 * Shows and edits one light group or one bulb, chosen by the "group_id" or "bulb_id" intent extra
 * and looked up in the shared configuration, with a swipeable set of pages built by
 * DetailsPagerAdapter under a title bar. The pages call back into the activity through their
 * listener interfaces to read the current wrapper, hide or show the title bar, check the editing
 * state and ask for the pager to be rebuilt. Configuration and state updates re-resolve the
 * wrapper. Local broadcasts update the connection icon and pass schedule-write progress to a
 * ScheduleFragment page. The title bar toggles between a text view and an edit field, and
 * committing a rename adds a " (n)" suffix when the name is already taken. The wrapper must
 * resolve before any view is built, and receivers created in onCreate are registered in onResume
 * and unregistered in onPause.
 */
package com.velnovex.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import co.velnovex.logger.Log;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.velnovex.VelnovexApp;
import com.velnovex.adapters.DetailsPagerAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ScheduleWriteManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.dialogs.EditVelnovexOptionsNewDialogFragment;
import com.velnovex.dialogs.ProgressDialogFragment;
import com.velnovex.dialogs.SchedulingProgressFragment;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.fragments.ColorsFragment;
import com.velnovex.fragments.DashboardFragment;
import com.velnovex.fragments.LightingControllerFragment;
import com.velnovex.fragments.ScheduleFragment;
import com.velnovex.fragments.ServerEffectsFragment;
import com.velnovex.fragments.ServerPresetsFragment;
import com.velnovex.fragments.WhitesFragment;
import com.velnovex.models.VelnovexBulb;
import com.velnovex.models.VelnovexEditor;
import com.velnovex.models.VelnovexGroup;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.models.SelectableFragment;
import com.velnovex.models.more.NewSupportTicket;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.AssociationUtils;
import com.velnovex.utils.IconUtil;
import com.velnovex.utils.UiUtils;
import com.velnovex.widgets.CenteredLeftDrawableButton;
import com.velnovex.widgets.VelnovexViewPager;
import com.velnovex.widgets.TitleStripRecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the listener interface of every page fragment, so each page's callbacks land here and
 * act on the single shared mWrapper, title bar and pager.
 */
public class DetailActivity extends BaseActivity implements DashboardFragment.OnDashboardInteractionListener,
        ColorsFragment.OnColorsInteractionListener, WhitesFragment.OnWhitesInteractionListener, ScheduleFragment.OnScheduleInteractionListener,
        View.OnClickListener, ViewPager.OnPageChangeListener, TextView.OnEditorActionListener, EditVelnovexOptionsNewDialogFragment.OnEditVelnovexOptionsInteractionListener,
        YesNoDialog.OnButtonClickistener, ServerEffectsFragment.OnEffectsInteractionListener, ServerPresetsFragment.OnPresetsInteractionListener, LightingControllerFragment.OnLightingControllerInteractionListener {

    /**
     * Group or bulb currently shown. initWrapper replaces it with a new instance on every
     * successful lookup and leaves it unchanged when neither id matches.
     */
    private VelnovexWrapper mWrapper;
    private VelnovexViewPager mViewPager;
    private DetailsPagerAdapter mPagesAdapter;
    private ImageButton mEditButton, mExitEditingButton;
    private ImageButton mScheduleErrorButton;
    private ImageView mConnectionView;
    private TextView mTitleTextView;
    private EditText mTitleEditText;
    private View mEnableBluetoothLayout;
    private View mTitlebarAndTitleStripLayout;
    private BroadcastReceiver mReceiver;
    private TitleStripRecyclerView viewPagerTitleStrip;
    private static final String TAG = "DetailActivity";
    private BroadcastReceiver mGatewayConnectionReceiver;
    /**
     * Limits the effect-firmware popup to once per activity instance. It is a plain field, so a
     * recreated activity starts at false again.
     */
    private boolean isEffectFirmwareVersionPopupShowed = false;
    /**
     * Read from the "access_level" extra, defaulting to 0. It is passed to every pager adapter
     * built here, and the edit button checks it.
     */
    private int accessLevel;

    public DetailActivity() {
        new ProgressDialogFragment();
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    /**
     * Also called from onCreate when BLE is not in use at all. The BulbManager start only happens
     * on the BLE path while the SDK reports no connection, using the network key from the current
     * configuration.
     */
    @Override
    void onBluetoothEnabled() {
        mEnableBluetoothLayout.setVisibility(View.GONE);


        if (SocketManager.sharedManager().shouldUseBle() && !VelnovexSDK.sharedManager().isSDKConnected()) {
            BulbManager.sharedInstance().startBulbManagerWithNetworkKey(ConfigurationManager.sharedInstance().configuration.networkKey);
        }

    }

    @Override
    void onBluetoothDisabled() {
        mEnableBluetoothLayout.setVisibility(View.VISIBLE);
        // Raises the prompt above the pager and title views so it covers them.
        mEnableBluetoothLayout.bringToFront();
    }


    @Override
    void onConfigurationUpdated() {
        Log.d(TAG, "onConfigurationUpdated");
        // Configuration and state changes both re-resolve the wrapper in the same way. Neither
        // rebuilds the pages.
        refreshUi();
    }

    @Override
    void onStatesUpdated() {
        Log.d(TAG, "onStatesUpdated");
        refreshUi();
    }

    /**
     * Re-reads the wrapper from the latest configuration. The activity finishes only when no
     * wrapper has ever been resolved, because initWrapper keeps an earlier value when nothing
     * matches.
     */
    private void refreshUi() {
        Log.d(TAG, "refreshUi");
        initWrapper();
        if (mWrapper == null) {
            Log.e(TAG, "Neither group nor bulb found in extras");
            finish();
        }
    }

    /**
     * Rebuilds the pages when the displayed group has no bulbs left.
     */
    private void checkForEmptyGroup() {
        // Rebuilds only when the wrapper is a group, the current adapter has more than one page
        // and the group has no bulbs. For example, a 3-page group whose last bulb was removed gets
        // a fresh adapter built from the same wrapper and access level.
        if (mWrapper instanceof VelnovexGroup && mPagesAdapter.getCount() > 1 && ((VelnovexGroup) mWrapper).getVelnovexBulbs().size() == 0) {
            Log.i(TAG, "onupdating pages");
            mPagesAdapter = new DetailsPagerAdapter(this, getSupportFragmentManager(),
                    mWrapper, accessLevel);
            mViewPager.setAdapter(mPagesAdapter);
            // The title strip is bound to the pager, so it is bound again to pick up the new
            // adapter's pages.
            viewPagerTitleStrip.setPager(mViewPager);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setConnectionIcon();
        // A new receiver is built on every resume and dropped in onPause, so each register call
        // here is matched by that unregister.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A status update that arrives while the last page is showing is skipped. Of the
                // other actions, only PROGRESS does any work: the current page's fragment gets the
                // "data" extra string, but only if it is a ScheduleFragment.
                if (!"NOTIF_SCHEDULE_WRITE_STATUS_UPDATE".equals(intent.getAction()) ||
                        mViewPager.getCurrentItem() != mPagesAdapter.getCount() - 1) {
                    if ("NOTIF_SCHEDULE_WRITE_COMPLETE".equals(intent.getAction())) {
                        // Nothing to do when the schedule write completes
                    } else if ("NOTIF_SCHEDULE_WRITE_PROGRESS".equals(intent.getAction())) {
                        Fragment fragment = mPagesAdapter.getItem(mViewPager.getCurrentItem());
                        if (fragment instanceof ScheduleFragment) {
                            String progressStr = intent.getStringExtra("data");
                            ((ScheduleFragment) fragment).onScheduleProgress(progressStr);
                        }
                    }
                }
            }
        };
        // One receiver is registered under four separate filters.
        // LocalBroadcastManager.unregisterReceiver removes all of them at once in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("NOTIF_SCHEDULE_WRITE_COMPLETE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("NOTIF_SCHEDULE_WRITE_STATUS_UPDATE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("NOTIF_SHOW_RATING_REQUEST"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("NOTIF_SCHEDULE_WRITE_PROGRESS"));

        // mGatewayConnectionReceiver is created in onCreate, which always runs before onResume, so
        // it is non-null here.
        LocalBroadcastManager.getInstance(this).registerReceiver(mGatewayConnectionReceiver, new IntentFilter("NOTIF_GATEWAY_SOCKET_CONNECTED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mGatewayConnectionReceiver, new IntentFilter("NOTIF_GATEWAY_SOCKET_DISCONNECTED"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGatewayConnectionReceiver);
        // Cleared after unregistering. onResume always assigns a fresh receiver before registering
        // again.
        mReceiver = null;

    }

    /**
     * App-indexing client. It is built in onCreate, connected in onStart and disconnected in
     * onStop.
     */
    private GoogleApiClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {




        // Read before the wrapper lookup so it is ready for the pager adapter created below.
        accessLevel = getIntent().getIntExtra("access_level", 0);

        // Resolved before super.onCreate and setContentView so a bad id can finish early.
        // super.onCreate is still called on that path, because Android requires it before an
        // activity may finish. Finishing inside onCreate goes straight to onDestroy, skipping
        // onStart and onStop.
        initWrapper();
        if (mWrapper == null) {
            super.onCreate(savedInstanceState);
            Log.e(TAG, "Neither group nor bulb found in extras");
            finish();
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);


        findViewById(R.id.tv_skip_bluetooth_disabled).setOnClickListener(this);
        mEnableBluetoothLayout = findViewById(R.id.enable_bluetooth_layout);
        ((Button) findViewById(R.id.enable_bluetooth_button)).setOnClickListener(this);


        // The Bluetooth prompt is shown only when BLE is the transport and Bluetooth is off. In
        // every other case the enabled path runs.
        if (isBluetoothEnabled() || !SocketManager.sharedManager().shouldUseBle()) {
            onBluetoothEnabled();
        } else {
            onBluetoothDisabled();
        }

        mTitlebarAndTitleStripLayout = findViewById(R.id.title_and_title_strip_layout);

        // The edit field and the text view both start with the stored name. Only one of them is
        // visible at a time, as set by the edit and close-editing clicks.
        mTitleEditText = (AppCompatEditText) findViewById(R.id.title_edittext);
        mTitleEditText.setOnEditorActionListener(this);
        mTitleEditText.setText(mWrapper.getName());
        mTitleTextView = (AppCompatTextView) findViewById(R.id.title_textview);
        mTitleTextView.setText(mWrapper.getName());
        // Called after the title text is set, because the icon size is derived from the title's
        // measured height or text size.
        adjustImage();

        mViewPager = (VelnovexViewPager) findViewById(R.id.container);
        mViewPager.addOnPageChangeListener(this);

        mPagesAdapter = new DetailsPagerAdapter(this, getSupportFragmentManager(), mWrapper, accessLevel);
        mViewPager.setAdapter(mPagesAdapter);

        // Restricted swipe is enabled on every page except a ColorsFragment. onPageSelected
        // repeats this check each time the page changes.
        Fragment fragment = mPagesAdapter.getItem(0);
        // Set the swipe mode
        mViewPager.setRestrictedSwipeEnabled(!(fragment instanceof ColorsFragment));

        viewPagerTitleStrip = (TitleStripRecyclerView) findViewById(R.id.view_pager_titlestrip);
        // Bound after the adapter is set so the strip can read the page titles.
        viewPagerTitleStrip.setPager(mViewPager);

        mConnectionView = (ImageView) findViewById(R.id.iv_current_connection);

        ((ImageButton) findViewById(R.id.up_button)).setOnClickListener(this);
        mEditButton = (ImageButton) findViewById(R.id.edit_button);
        mEditButton.setOnClickListener(this);
        mExitEditingButton = (ImageButton) findViewById(R.id.close_editing_button);
        mExitEditingButton.setOnClickListener(this);
        // Runs the close_editing_button branch of onClick once, to put the title bar into display
        // mode. It relies on the pager, both title views and mConnectionView being assigned above.
        // The edit field already holds the stored name, so no rename happens, although an empty
        // stored name would bring up the empty-name warning.
        mExitEditingButton.performClick();
        mScheduleErrorButton = (ImageButton) findViewById(R.id.sched_err_button);
        mConnectionView = (ImageView) findViewById(R.id.iv_current_connection);
        mScheduleErrorButton = (ImageButton) findViewById(R.id.sched_err_button);
        // The schedule-help button starts hidden. Clicking it opens the scheduling progress
        // dialog.
        mScheduleErrorButton.setImageResource(R.drawable.icon_help_sched);
        mScheduleErrorButton.setVisibility(View.GONE);
        mScheduleErrorButton.setOnClickListener(this);

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(AppIndex.API);
        client = builder.build();



        // On disconnect it asks SocketManager to start its heartbeat if the socket is down, and
        // then redraws the icon. On connect it only redraws the icon. Both actions come from the
        // filters registered in onResume, so getAction is non-null here.
        mGatewayConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("Dashboard", "===>>> mGatewayConnectionReceiver onReceive");
                String action = intent.getAction();

                if (action.equals("NOTIF_GATEWAY_SOCKET_DISCONNECTED")) {
                    SocketManager.sharedManager().startHeartBeatIfSocketNotConnected();
                    setConnectionIcon();
                } else if (action.equals("NOTIF_GATEWAY_SOCKET_CONNECTED")) {
                    setConnectionIcon();
                }
            }
        };


        // Sets the icon once at creation. onResume sets it again after every pause.
        setConnectionIcon();
    }

    /**
     * Scales the wrapper's icon to fit the title and places it next to the title text
     * once the title has been laid out.
     */
    private void adjustImage() {
        // Each call adds a new one-shot listener, which removes itself on the first layout pass,
        // so the icon is recomputed once per call using measured sizes.
        final ViewTreeObserver vto = mTitleTextView.getViewTreeObserver();

        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {

                final ViewTreeObserver obs = mTitleTextView.getViewTreeObserver();
                obs.removeOnGlobalLayoutListener(this);

                Object wrappedObject = mWrapper.getWrappedObject();
                Drawable image = null;
                if (wrappedObject instanceof Device) {
                    Device device = (Device) wrappedObject;
                    // A bulb's icon depends on its on/off state. A group's icon is chosen from its
                    // location string.
                    image = ContextCompat.getDrawable(getApplicationContext(), device.getIsOn() ? IconUtil.getOnBulbIcon(device) : IconUtil.getOffBulbIcon(device));
                } else if (wrappedObject instanceof Group) {
                    String location = ((Group) wrappedObject).getLocation();
                    image = ContextCompat.getDrawable(getApplicationContext(), AssociationUtils.getResIdForLocationForDashboard(location));
                }

                if (image != null) {

                    // The target height for a group is text size times horizontal text scale; for
                    // a bulb it is 75% of the measured title height. The width keeps the icon's
                    // aspect ratio. For example, a 48x24 icon at height 40 gives width 80.
                    float height = (wrappedObject instanceof Group) ? mTitleTextView.getTextSize() * mTitleTextView.getTextScaleX() : mTitleTextView.getMeasuredHeight() * 0.75f;
                    float width = ((float) image.getIntrinsicWidth() / image.getIntrinsicHeight()) * height;

                    float maxWidth = getResources().getDimension(R.dimen.button_min_height);

                    // Clamps the width to the button_min_height dimension and scales the height by
                    // the same factor. For example, width 80 and height 40 with a max of 60 become
                    // 60 and 30, so the ratio is kept.
                    if (width > maxWidth) {
                        height = height / width * maxWidth;
                        width = maxWidth;
                    }

                    image = scaleImage(image, (int) width, (int) height);
                    // As a colour int, -1 is opaque white. MULTIPLY with white keeps the icon's
                    // own colours while setting this filter on the drawable.
                    image.setColorFilter(new PorterDuffColorFilter(-1, PorterDuff.Mode.MULTIPLY));
                    // The relative variant puts the icon on the start side, which is the right
                    // side in RTL layouts.
                    mTitleTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(image, null, null, null);
                    mTitleTextView.setCompoundDrawablePadding(mTitleTextView.getResources().getDimensionPixelOffset(R.dimen.button_drawable_padding));

                    CenteredLeftDrawableButton.centerDrawables(mTitleTextView);
                }
            }

            // Only a BitmapDrawable is resized, with filtering off, to exactly the given pixel
            // sizes. Any other drawable is returned as is, and the compound-drawable call then
            // uses its intrinsic size.
            public Drawable scaleImage(Drawable imageDrawable, int widthDp, int heightDp) {

                // Get bitmap from drawable
                if (imageDrawable != null && imageDrawable instanceof BitmapDrawable) {
                    Bitmap b = ((BitmapDrawable) imageDrawable).getBitmap();

                    Bitmap bitmapResized = Bitmap.createScaledBitmap(b, widthDp, heightDp, false);
                    return new BitmapDrawable(getResources(), bitmapResized);
                }

                return imageDrawable;
            }
        });
    }

    /**
     * A group id takes precedence: the bulb id is looked up only when no group matches. Both
     * extras default to -1. If neither lookup finds anything, mWrapper keeps its previous value.
     */
    private void initWrapper() {
        int groupId = getIntent().getIntExtra("group_id", -1);
        Configuration configuration = ConfigurationManager.sharedInstance().configuration;
        Group group = configuration.groupByGroupID(groupId);
        if (group != null) {
            mWrapper = new VelnovexGroup(group);
        } else {
            Device device = configuration.deviceByDeviceID(getIntent().getIntExtra("bulb_id", -1));
            if (device != null) {
                mWrapper = new VelnovexBulb(device);
            }
        }
    }

    /**
     * Priority order: live socket first, then SQS, and Bluetooth otherwise. Each call re-checks
     * SocketManager, so the icon reflects the state at the moment of the call.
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.up_button:
                finish();
                break;
            case R.id.close_editing_button:

                Fragment currentFrag = mPagesAdapter.getItem(mViewPager.getCurrentItem());

                // Read before endEditing, so the commit uses exactly what the user typed, trimmed.
                String name = mTitleEditText.getText().toString().trim();

                if (currentFrag instanceof VelnovexEditor) {
                    ((VelnovexEditor) currentFrag).endEditing();
                }

                UiUtils.hideSoftKeyboard(mTitleEditText);

                // An empty name only shows a warning. The title text view keeps its old text, so
                // the comparison below sees the previous title and no rename happens.
                if (TextUtils.isEmpty(name)) {
                    YesNoDialog.newInstance(R.string.warning, R.string.error_name_empty, R.string.alert_button_ok, 0).show(getSupportFragmentManager(), null);
                }

                if (!TextUtils.isEmpty(name)) {
                    mTitleTextView.setText(name.toString());
                    adjustImage();
                }

                // Restores the connection icon hidden by the edit branch.
                mConnectionView.setVisibility(View.VISIBLE);

                mTitleTextView.clearFocus();
                String sTitle = mTitleTextView.getText().toString().trim();
                // A rename happens only when the displayed title differs from the wrapper's name.
                // A taken name gets the first free " (n)" suffix: if "Kitchen" and "Kitchen (1)"
                // both exist, the result is "Kitchen (2)".
                if (!sTitle.equals(mWrapper.getName())) {
                    String originalName = mWrapper.getName();
                    String newName;
                    // For a group, the new name is written to both the wrapper and the Group
                    // object. For a device, only the wrapper is updated here.
                    if (mWrapper.getWrappedObject() instanceof Group) {
                        Group group = (Group) mWrapper.getWrappedObject();
                        android.util.Log.d("GroupName--->>> ", "name : " + sTitle);
                        if (nameAlreadyExist(sTitle)) {
                            for (int i = 1; i < Integer.MAX_VALUE; i++){
                                newName = sTitle + " (" + i + ")";
                                if (!nameAlreadyExist(newName)){
                                    sTitle = newName;
                                    mTitleEditText.setText(sTitle);
                                    mTitleTextView.setText(sTitle);
                                    mWrapper.setName(sTitle);
                                    group.setName(sTitle);
                                    break;
                                }
                            }
                        } else {
                            mTitleEditText.setText(sTitle);
                            mTitleTextView.setText(sTitle);
                            mWrapper.setName(sTitle);
                            group.setName(sTitle);
                        }
                    } else if (mWrapper.getWrappedObject() instanceof Device) {
                        if (nameAlreadyExist(sTitle)) {
                            for (int i = 1; i < Integer.MAX_VALUE; i++){
                                newName = sTitle + " (" + i + ")";
                                if (!nameAlreadyExist(newName)){
                                    sTitle = newName;
                                    mTitleEditText.setText(sTitle);
                                    mTitleTextView.setText(sTitle);
                                    mWrapper.setName(sTitle);
                                    break;
                                }
                            }
                        } else {
                            mTitleEditText.setText(sTitle);
                            mTitleTextView.setText(sTitle);
                            mWrapper.setName(sTitle);
                        }
                    }
                }

                // Returns to display mode. The edit branch below is the exact reverse of these
                // four visibility changes.
                mTitleTextView.setVisibility(View.VISIBLE);
                mEditButton.setVisibility(View.VISIBLE);
                mTitleEditText.setVisibility(View.GONE);
                mExitEditingButton.setVisibility(View.GONE);
                break;

            case R.id.edit_button:

                // Access level 2 may not edit
                if (accessLevel == 2) {
                    Toast.makeText(this, R.string.access_denied, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only pages implementing VelnovexEditor take part in edit mode. Other pages just
                // get the title field.
                Fragment fragment = mPagesAdapter.getItem(mViewPager.getCurrentItem());
                if (fragment instanceof VelnovexEditor) {
                    ((VelnovexEditor) fragment).startEditing();
                }
                mConnectionView.setVisibility(View.GONE);
                mTitleTextView.setVisibility(View.GONE);
                mEditButton.setVisibility(View.GONE);
                mExitEditingButton.setVisibility(View.VISIBLE);
                mTitleEditText.setVisibility(View.VISIBLE);
                // Set the edit text to the Title TV content to enable and focus
                mTitleEditText.setText(mTitleTextView.getText());
                break;
            case R.id.enable_bluetooth_button:
                enableBluetooth();
                break;
            case R.id.sched_err_button:
                // The tag lookup prevents a second dialog from stacking. The dialog opens only
                // when ScheduleWriteManager has a non-empty write status.
                Fragment schedulingProgressFragment = getSupportFragmentManager().findFragmentByTag(SchedulingProgressFragment.TAG);

                if (schedulingProgressFragment == null && !ScheduleWriteManager.sharedInstance().getScheduleWriteStatus().isEmpty()) {
                    new SchedulingProgressFragment().show(getSupportFragmentManager(), SchedulingProgressFragment.TAG);
                }
                break;

            case R.id.tv_skip_bluetooth_disabled:
                // Hides the prompt without enabling Bluetooth. A later onBluetoothDisabled call
                // shows it again.
                mEnableBluetoothLayout.setVisibility(View.GONE);
                break;

            default:
        }
    }

    @Override
    public void hideTitlebar() {
        if (mTitlebarAndTitleStripLayout != null) {
            // Moves up by the layout's own height, so the title bar and strip slide fully off
            // screen. showTitlebar moves them back to 0. The null checks cover calls that arrive
            // after onDestroy has cleared the field.
            mTitlebarAndTitleStripLayout.animate()
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .translationY(-mTitlebarAndTitleStripLayout.getHeight());
        }
    }

    @Override
    public void showTitlebar() {
        if (mTitlebarAndTitleStripLayout != null) {
            mTitlebarAndTitleStripLayout.animate()
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .translationY(0);
        }
    }

    @Override
    public VelnovexWrapper getCurrentWrapper() {
        return mWrapper;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int newPageIndex) {

        // The page index comes straight from the pager callback, so both the swipe mode and the
        // selection notice apply to the page just selected.
        Fragment fragment = mPagesAdapter.getItem(newPageIndex);

        mViewPager.setRestrictedSwipeEnabled(!(fragment instanceof ColorsFragment));
        mEditButton.setVisibility(View.VISIBLE);

        // Leaving a page while editing commits the title edit through the close_editing_button
        // branch. By this point the pager's current item is already the new page.
        if (mExitEditingButton.getVisibility() == View.VISIBLE) {
            mExitEditingButton.performClick();
        }

        if (fragment instanceof SelectableFragment) {
            ((SelectableFragment) fragment).onSelected();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Any editor action, such as Done, commits the edit. Returning false leaves the event
     * unconsumed, so the default handling still runs.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        mExitEditingButton.performClick();
        return false;
    }

    /**
     * Checks whether another non-deleted group (for a group wrapper) or another non-deleted device
     * uses the name. The wrapper's own id is skipped, so keeping its current name never counts as
     * a clash. The comparison is exact and case-sensitive.
     */
    private boolean nameAlreadyExist(String name) {
        if (mWrapper instanceof VelnovexGroup) {
            for (Group g : ConfigurationManager.sharedInstance().configuration.nonDeletedGroups()) {
                if (g.getGroupID() != mWrapper.getId() && name.equals(g.getName())) {
                    return true;
                }
            }
        } else {
            for (Device d : ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices()) {
                if (d.getDeviceID() != mWrapper.getId() && name.equals(d.getName())) {
                    return true;
                }
            }
        }

        return false;
    }


    @Override
    public boolean isEditing() {
        // The close-editing button is visible only in edit mode, so its visibility is the edit
        // state.
        return (mExitEditingButton.getVisibility() == View.VISIBLE);
    }

    @Override
    public void showProgressDialog() {
        super.showProgressDialog();
    }

    @Override
    public void hideProgressDialog() {
        super.hideProgressDialog();
    }

    @Override
    public void updatePager() {
        checkForEmptyGroup();
    }

    @Override
    public void setNextButtonText(int idNewNextButton) {
    }

    @Override
    public void onIntroductionScreenNextButton() {

    }

    @Override
    public void getAlarmData(Device device) {
    }

    @Override
    public void getTime(Device device) {
        // The progress dialog is hidden on both the success and the failure path. On success the
        // result is cast to Date and formatted in the default locale's date-time style.
        showProgressDialog();
        BulbManager.sharedInstance().getDateTime(device, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                hideProgressDialog();
                YesNoDialog dialog = YesNoDialog.newInstance(SimpleDateFormat.getDateTimeInstance().format((Date) object), getString(R.string.time_info), getString(R.string.alert_button_ok), null);
                dialog.show(getSupportFragmentManager(), "YesNoDialog");
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                hideProgressDialog();
                YesNoDialog dialog = YesNoDialog.newInstance(getString(R.string.msg_failed_time), getString(R.string.time_info), getString(R.string.alert_button_ok), null);
                dialog.show(getSupportFragmentManager(), "YesNoDialog");
            }
        });
    }

    @Override
    public void changeGroup(Device device, Group newGroup) {
        // Continues only if the Bluetooth and internet check passes. The button label is passed to
        // that check. The target group's object id is handed over as a one-item preselection list.
        if (checkBluetoothAndInternetConditions(getString(R.string.button_change_group))) {
            ArrayList<String> previousSelectedItemsObjectIDs = new ArrayList<>(1);
            previousSelectedItemsObjectIDs.add(newGroup.getObjectID());
            MoveDeviceActivity.startMoveDeviceActivity(DetailActivity.this, device.getDeviceID(), false, previousSelectedItemsObjectIDs);
        }
    }

    @Override
    public void enableDisableDevice(Device device, boolean enable) {

    }

    @Override
    public void onStart() {
        super.onStart();

        // Connects before the view action starts. onStop ends the action before disconnecting.
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Detail Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://" + getPackageName() + "/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);

    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Detail Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://" + getPackageName() + "/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();

        // On a white-only wrapper, any page past the first is stored one higher. For example, page
        // 2 is saved as 3, while page 0 is saved as 0. Groups and bulbs use separate preference
        // keys.
        int offsetPage = 0;
        // mWrapper is non-null here, because a failed lookup finishes inside onCreate, and that
        // path never reaches onStart or onStop.
        if (mWrapper.isWhiteOnly() && mViewPager.getCurrentItem() > 0) {
            offsetPage = 1;
        }

        if (mWrapper instanceof VelnovexGroup) {
            SharedPrefManager.sharedManager().setSharedData("PREF_LAST_VISITED_GROUP_PAGE", mViewPager.getCurrentItem() + offsetPage);
        } else {
            SharedPrefManager.sharedManager().setSharedData("PREF_LAST_VISITED_BULB_PAGE", mViewPager.getCurrentItem() + offsetPage);
        }

    }

    @Override
    public void onYesClick(int dialogId) {
        Map<String, String> params = new HashMap<String, String>();
        // Yes on dialog 7483 opens dialog 23467. Yes on dialog 23467 turns off rating prompts
        // through VelnovexApp. Yes on dialog 235653 only records "Rate" in the local map.
        if (dialogId == 7483) {
            //Enjoying
            params.put("Enjoying", "false");
            YesNoDialog dialog = YesNoDialog.newInstance(getString(R.string.alert_title_request_rating_not_really), null, getString(R.string.alert_button_no_thanks), getString(R.string.alert_button_sure), 23467);
            dialog.setBackgrounds(R.drawable.bg_rating, R.drawable.button_white_bordered_holo);
            dialog.show(getSupportFragmentManager(), "YesNoDialog");
        } else if (23467 == dialogId) {
            //Not thanks
            params.put("ProvideFeedback", "false");
            VelnovexApp.sharedInstance().doNotShowRating();
        }

        if (235653 == dialogId) {
            params.put("Rate", "false");
        }
    }


    @Override
    public void onNoClick(int dialogId) {
        Map<String, String> params = new HashMap<String, String>();
        // No on dialog 7483 opens dialog 235653. No on dialog 235653 opens the store page.
        if (dialogId == 7483) {
            //Enjoying
            params.put("Enjoying", "true");
            YesNoDialog dialog = YesNoDialog.newInstance(getString(R.string.alert_title_request_rating_on_store), null, getString(R.string.alert_button_no_thanks), getString(R.string.alert_button_sure), 235653);
            dialog.setBackgrounds(R.drawable.bg_rating, R.drawable.button_white_bordered_holo);
            dialog.show(getSupportFragmentManager(), "YesNoDialog");
        } else if (235653 == dialogId) {
            params.put("Rate", "true");
            final String appPackageName = getPackageName();
            try {
                // First tries the market: scheme. If no app handles it, ActivityNotFoundException
                // falls back to the web store page for the same package.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }

        } else if (23467 == dialogId) {
            // The user wants to provide feedback
            params.put("ProvideFeedback", "true");
            // No on dialog 23467 opens a new support ticket through NewSupportTicket.
            new NewSupportTicket(0, 0, 2).onItemClick(this);
        } else if (456488 == dialogId || 67457 == dialogId) {
            // For either scheduling dialog id, a no-click shows the scheduling progress dialog,
            // reusing the fragment found under its tag when there is one.
            DialogFragment schedulingProgressFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(SchedulingProgressFragment.TAG);

            if (schedulingProgressFragment == null) {
                schedulingProgressFragment = new SchedulingProgressFragment();
                schedulingProgressFragment.show(getSupportFragmentManager(), SchedulingProgressFragment.TAG);
            } else {
                schedulingProgressFragment.show(getSupportFragmentManager(), SchedulingProgressFragment.TAG);
            }
        }

    }

    @Override
    protected void onDestroy() {
        mTitlebarAndTitleStripLayout = null;

        // mViewPager is null when onCreate finished early, hence the check. Otherwise the adapter
        // is detached before the view references are dropped.
        if (mViewPager != null) {
            mViewPager.setAdapter(null);
        }
        mViewPager = null;
        mEditButton = null;
        mExitEditingButton = null;
        mScheduleErrorButton = null;
        mTitleTextView = null;
        mTitleEditText = null;
        mEnableBluetoothLayout = null;

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2432 is handled here: an OK result triggers the empty-group rebuild, and the
        // result is not passed to any page. Every other request goes to the current page's
        // fragment.
        if (requestCode == 2432) {
            if (resultCode == RESULT_OK) {
                updatePager();
            }
            return;
        }

        Fragment fragment = mPagesAdapter.getItem(mViewPager.getCurrentItem());
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }


    }

    public void showEffectFirmwareVersionPopup() {
        // The flag is set before the dialog is shown, so repeated calls during the same activity's
        // life show it only once.
        if (!isEffectFirmwareVersionPopupShowed) {
            isEffectFirmwareVersionPopupShowed = true;
            YesNoDialog.newInstance(R.string.firmware_update, R.string.effect_firmware_msg, R.string.alert_button_ok, 0).show(getSupportFragmentManager(), null);
        }
    }
}
