/*
 * Runs the pairing flow for newly found lighting devices: a search fragment is loaded first, and
 * after each pairing the activity stacks a setup fragment for that device's kind in one container
 * (strip type, length or channels, controller type, MR16 type, sensor details, or astronomical
 * timer onboarding). All fragments are added rather than replaced, so earlier steps stay
 * underneath and reappear when popped. The shared mGroupId, set by onPaired and the navigation
 * methods, decides whether finishing a step moves on (nonzero) or closes the activity (zero). Each
 * setup path ends by popping its own fragments and calling processAfterPair, which disconnects the
 * device after a short delay and tells the search fragment one pairing is done.
 */
package com.velnovex.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import co.velnovex.logger.Log;

import com.velnovex.adapters.SearchNewVelnovexGroupsAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.MessageManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.experiences.SelectNewVelnovexGroupFragment;
import com.velnovex.fragments.ColorsFragment;
import com.velnovex.fragments.GroupLocationFragment;
import com.velnovex.fragments.GroupRecommendationsFragment;
import com.velnovex.fragments.Mr16TypeFragment;
import com.velnovex.fragments.NewVelnovexGroupSuggestionFragment;
import com.velnovex.fragments.PwmControllerTypeFragment;
import com.velnovex.fragments.SearchNewVelnovexFragment;
import com.velnovex.fragments.StripLengthFragment;
import com.velnovex.fragments.StripTypeFragment;
import com.velnovex.fragments.WhitesFragment;
import com.velnovex.fragments.astro.onboarding.AstroPairIntroductionFragment;
import com.velnovex.fragments.astro.onboarding.AstroPairingInteractListener;
import com.velnovex.fragments.astro.onboarding.BaseAstroOnBoardingFragment;
import com.velnovex.fragments.sensor.LightworksGreenhouseLightSensorFragment;
import com.velnovex.fragments.sensor.SensorDetailFragment;
import com.velnovex.fragments.stripnewcontroller.ConfigureStripChannelsFragment;
import com.velnovex.models.VelnovexGroup;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.sdk.VelnovexSDK;

/**
 * Activity for Search new velnovex
 */
public class SearchNewVelnovexActivity extends BaseActivity implements View.OnClickListener,
        SearchNewVelnovexFragment.OnSearchNewVelnovexInteractionListener,
        WhitesFragment.OnWhitesInteractionListener, ColorsFragment.OnColorsInteractionListener, GroupLocationFragment.GroupLocationInteractionListener,
        StripLengthFragment.OnStripLengthSetListener, StripTypeFragment.OnStripTypeSetListener, SelectNewVelnovexGroupFragment.OnSelectGroupListener,
        AstroPairingInteractListener, PwmControllerTypeFragment.OnControllerTypeSetListener, SensorDetailFragment.SensorDetailInteractListener, ConfigureStripChannelsFragment.OnConfigureStripChannelsListener, YesNoDialog.OnButtonClickistener, Mr16TypeFragment.OnMr16TypeSetListener {

    /**
     * Group the current device is being added to; 0 means none is known, and the step callbacks
     * then call finish() instead of moving on.
     */
    private int mGroupId;
    /**
     * Kept so pairing results and completion can be reported back to the search screen.
     */
    private SearchNewVelnovexFragment mSearchNewVelnovexFragment;
    /**
     * Device passed to processAfterPair and read later by the delayed task, so a second call
     * before the delay ends replaces it.
     */
    private Device mDevice;
    public boolean shouldResumeFirstFragment = false;
    /**
     * Overlay asking the user to turn Bluetooth on; it covers the fragment container while
     * Bluetooth is off.
     */
    private View mEnableBluetoothLayout;
    /**
     * Only set in changeToRecommendationsFragment; onChooseColor uses it to refresh that screen.
     */
    private GroupRecommendationsFragment mGroupRecommendationsFragment;
    private VelnovexWrapper mWrapper;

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
        // bringToFront raises the overlay above its sibling views so fragments added to the
        // container do not draw over it.
        mEnableBluetoothLayout.bringToFront();

    }

    @Override
    protected void onStop() {
        super.onStop();
        BulbManager.sharedInstance().stopSearchingBulbs();
        BulbManager.sharedInstance().exitSetupMode();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_new_velnovex);
        // Resets the static adapter flag only on a fresh start; after recreation the flag keeps
        // whether a group was already added.
        if (savedInstanceState == null) {
            SearchNewVelnovexGroupsAdapter.wasGroupAdded = false;
        }

        mEnableBluetoothLayout = findViewById(R.id.enable_bluetooth_layout);
        Button enableButton = (Button) findViewById(R.id.enable_bluetooth_button);
        enableButton.setOnClickListener(this);
        findViewById(R.id.tv_skip_bluetooth_disabled).setOnClickListener(this);
        // Applies the Bluetooth state at startup through the same two handlers used for later
        // changes.
        if (isBluetoothEnabled()) {
            onBluetoothEnabled();
        } else {
            onBluetoothDisabled();
        }
        // Logs the id of every back-stack entry on each change; it does not affect navigation.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                FragmentManager manager = getSupportFragmentManager();
                for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
                    co.velnovex.logger.Log.i("SearchNewVelnovexActivity", ("Found fragment: " + manager.getBackStackEntryAt(i).getId()));

                }
            }
        });
        // The search fragment becomes the first back-stack entry; onBackPressed finishes the
        // activity rather than popping it.
        loadSearchVelnovexFragment(true);
    }

    /**
     * The back-stack entry is named after the suggestion step, not this fragment's tag;
     * onBackPressed compares entry names, not tags.
     */
    public void changeToLocationFragment(int groupId) {
        mGroupId = groupId;
        GroupLocationFragment fragment = GroupLocationFragment.newInstance(groupId);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.fragment_container, fragment, "GroupLocationFragment");
        ft.addToBackStack("NewVelnovexGroupSuggestionFragment");
        ft.commit();
    }

    /**
     * The fragment is also stored in a field so onChooseColor can refresh it.
     */
    public void changeToRecommendationsFragment(int groupId) {
        this.mGroupId = groupId;
        this.mGroupRecommendationsFragment = GroupRecommendationsFragment.newInstance(groupId);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.fragment_container, mGroupRecommendationsFragment, "GroupRecommendationsFragment");
        ft.addToBackStack("GroupLocationFragment");
        ft.commit();
    }

    /**
     * Same stacking as the other steps; the done button stands in for the bottom bar on this
     * screen.
     */
    public void changeToWhitesFragment(int groupId) {
        this.mGroupId = groupId;
        WhitesFragment fragment = WhitesFragment.newInstance(groupId);
        fragment.showDoneInPlaceOfBottomBar();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.fragment_container, fragment, "WhitesFragment");
        ft.addToBackStack("GroupRecommendationsFragment");
        ft.commit();
    }

    public void changeToColorsFragment(int groupId) {
        this.mGroupId = groupId;
        ColorsFragment fragment = ColorsFragment.newInstance(groupId);
        fragment.showDoneInPlaceOfBottomBar();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.fragment_container, fragment, "ColorsFragment");
        ft.addToBackStack("GroupRecommendationsFragment");
        ft.commit();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_skip_bluetooth_disabled:
                mEnableBluetoothLayout.setVisibility(View.GONE);
                break;
            case R.id.enable_bluetooth_button:
                enableBluetooth();
                break;
        }
    }

    /**
     * Looks the group up again for the current mGroupId on each call and wraps it in a new
     * VelnovexGroup.
     */
    @Override
    public VelnovexWrapper getCurrentWrapper() {
        Group g = ConfigurationManager.sharedInstance().configuration.groupByGroupID(mGroupId);
        mWrapper = new VelnovexGroup(g);
        if (mWrapper == null) {
            Log.i("SearchNewVelnovexActivity", "Group not found");
            finish();
            return null;
        }
        return mWrapper;
    }

    @Override
    public void moveToNextFragmentFromLocationFragment(int groupId) {
        changeToRecommendationsFragment(groupId);
    }


    /**
     * Used for multi-channel strip controllers; the tag is also the back-stack name, and
     * onStripChannelConfigured pops this entry plus the strip type entry under it.
     */
    public void changeToConfigureStripChannelsFragment(Device device) {
        ConfigureStripChannelsFragment fragment = ConfigureStripChannelsFragment.newInstance(device.getDeviceID(), false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.fragment_container, fragment, ConfigureStripChannelsFragment.TAG);
        ft.addToBackStack(ConfigureStripChannelsFragment.TAG);
        ft.commit();
    }

    /**
     * Its tag doubles as the back-stack name that onBackPressed checks before warning about a
     * single-channel strip.
     */
    public void changeToSetStripTypeFragment(Device device) {
        StripTypeFragment fragment = StripTypeFragment.newInstance(device.getDeviceID(), false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.fragment_container, fragment, StripTypeFragment.TAG);
        ft.addToBackStack(StripTypeFragment.TAG);
        ft.commit();
    }

    /**
     * A type of 0 uses the short factory with no preset; any other type also passes the chosen
     * type and length, e.g. type 2 with length 50 opens with those values.
     */
    public void changeToSetStripLengthFragment(Device device, int type, int length, int groupId) {
        mGroupId = groupId;
        StripLengthFragment fragment;
        if (type == 0) {
            fragment = StripLengthFragment.newInstance(device.getDeviceID(), false);
        } else {
            fragment = StripLengthFragment.newInstance(device.getDeviceID(), type, length, false);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.fragment_container, fragment, StripLengthFragment.TAG);
        ft.addToBackStack(StripLengthFragment.TAG);
        ft.commit();
    }

    public void changeToSelectGroup(Device device) {
        SelectNewVelnovexGroupFragment fragment = SelectNewVelnovexGroupFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.fragment_container, fragment, SelectNewVelnovexGroupFragment.TAG);
        ft.addToBackStack(SelectNewVelnovexGroupFragment.TAG);
        ft.commit();
    }

    /**
     * Daylight harvesting sensor step; onFinishSensorSetup pops it and continues.
     */
    public void changeToSensorDetailsFragment(int groupId, int deviceId) {
        mGroupId = groupId;
        SensorDetailFragment fragment = SensorDetailFragment.getInstance(false, true, deviceId);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.fragment_container, fragment, SensorDetailFragment.TAG);
        ft.addToBackStack(SensorDetailFragment.TAG);
        ft.commit();
    }

    /**
     * Greenhouse light sensor step, stacked and finished the same way as the daylight sensor step.
     */
    public void changeToCaliSensorDetailsFragment(int groupId, int deviceId) {
        mGroupId = groupId;
        LightworksGreenhouseLightSensorFragment fragment = LightworksGreenhouseLightSensorFragment.getInstance(false, true, deviceId);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.fragment_container, fragment, LightworksGreenhouseLightSensorFragment.TAG);
        ft.addToBackStack(LightworksGreenhouseLightSensorFragment.TAG);
        ft.commit();
    }

    /**
     * First astro onboarding screen; later screens replace it through onNext, and
     * onAstroFinishSetup pops the last one.
     */
    private void changeToAstroFlowFragment() {

        AstroPairIntroductionFragment fragment = new AstroPairIntroductionFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.fragment_container, fragment, AstroPairIntroductionFragment.TAG);
        ft.addToBackStack(AstroPairIntroductionFragment.TAG);
        ft.commit();
    }

    /**
     * Records the group so onTypeSet can move on; onTypeSet pops this fragment.
     */
    public void changeToControllerTypeFragment(Device device, int groupId) {
        mGroupId = groupId;

        PwmControllerTypeFragment controllerTypeFragment = PwmControllerTypeFragment.newInstance(device.getDeviceID(), false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.fragment_container, controllerTypeFragment, PwmControllerTypeFragment.LOG_TAG);
        ft.addToBackStack(PwmControllerTypeFragment.LOG_TAG);
        ft.commit();
    }

    /**
     * Same as the controller type step; onMr16TypeSet pops this fragment.
     */
    public void changeToMr16TypeFragment(Device device, int groupId) {
        mGroupId = groupId;

        Mr16TypeFragment mr16Fragment = Mr16TypeFragment.newInstance(device.getDeviceID(), false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.fragment_container, mr16Fragment, Mr16TypeFragment.LOG_TAG);
        ft.addToBackStack(Mr16TypeFragment.LOG_TAG);
        ft.commit();
    }

    public void changeToSuggestionFragment(int groupId) {
        mGroupId = groupId;
        NewVelnovexGroupSuggestionFragment fragment = NewVelnovexGroupSuggestionFragment.newInstance(groupId, true);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.fragment_container, fragment, "NewVelnovexGroupSuggestionFragment");
        ft.addToBackStack("NewVelnovexGroupSuggestionFragment");
        ft.commit();
    }

    @Override
    public void onStripLengthSet(Device device, int length) {
        if (mGroupId != 0) {
            if (SearchNewVelnovexGroupsAdapter.isGroupNew()) {
                changeToSuggestionFragment(mGroupId);
            } else {
                getSupportFragmentManager().popBackStack();
                getSupportFragmentManager().popBackStack();
                processAfterPair(device);
            }
        } else {
            finish();
        }
    }

    @Override
    public void onStripTypeSet(Device device, int length, int stripType) {
        if (mGroupId != 0) {
            if (device.isMultiChannelStripController()) {
                changeToConfigureStripChannelsFragment(device);
            } else {
                changeToSetStripLengthFragment(device, stripType, length, mGroupId);
            }
        } else {
            finish();
        }
    }

    /**
     * Looks the fragment up by tag first, so after recreation the instance restored by the
     * fragment manager is reused and no second copy is added.
     */
    private void loadSearchVelnovexFragment(boolean firstload) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        mSearchNewVelnovexFragment = (SearchNewVelnovexFragment) manager.findFragmentByTag("SearchNewVelnovexFragment");
        if (mSearchNewVelnovexFragment == null) {
            mSearchNewVelnovexFragment = SearchNewVelnovexFragment.newInstance();
            ft.add(R.id.fragment_container, mSearchNewVelnovexFragment, "SearchNewVelnovexFragment");
            ft.addToBackStack("SearchNewVelnovexFragment");
            ft.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SocketManager.sharedManager().setSkippingSocketOn(false);
        if (!SocketManager.sharedManager().shouldUseBle()) {
            BulbManager.sharedInstance().stopBleAndUseSocket();
        } else {
            BulbManager.sharedInstance().disconnectAllBulbs();
            BulbManager.sharedInstance().stopSocketAndUseBle();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            String lastFragmentName = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
            Device foundDevice = SearchNewVelnovexGroupsAdapter.getCurrentBulb();
            // A single-channel strip on the type step gets a confirmation dialog; request code
            // 1003 ties it to onNoClick.
            if (StripTypeFragment.TAG.equals(lastFragmentName) && foundDevice != null && foundDevice.isSingleChannelStrip()) {
                YesNoDialog.newInstance("Are you sure you want to cancel the setup? By default 100 length will be applied to your Strip.",
                        getString(R.string.warning),
                        getString(R.string.button_cancel),
                        getString(R.string.alert_button_ok), 1003).show(getSupportFragmentManager(), null);
                return;
            } else if (StripLengthFragment.TAG.equals(lastFragmentName)) {
                // On the length step the press is handed to the fragment, which handles its own
                // back navigation.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(StripLengthFragment.TAG);
                if(fragment instanceof StripLengthFragment){
                    ((StripLengthFragment)fragment).onBackPressed();
                    return;
                }
            }
        } catch (Exception e) {
            //ignore
        }


        // With only the search entry left, finish instead of popping it, which would leave the
        // container empty.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onTypeSet(Device device) {
        if (mGroupId != 0) {
            getSupportFragmentManager().popBackStack();
            processAfterPair(device);
        } else {
            finish();
        }
    }

    @Override
    public void onMr16TypeSet(Device device) {
        if (mGroupId != 0) {
            getSupportFragmentManager().popBackStack();
            processAfterPair(device);
        } else {
            finish();
        }
    }

    /**
     * Common end of every setup path, whether pairing succeeded or failed.
     */
    private void processAfterPair(Device device) {
        mDevice = device;
        disconnectAndChooseNextDevice();
    }

    /**
     * After 500 ms on a handler for the calling thread, mDevice is read at run time, disconnected
     * if set, and the search fragment is told one pairing finished.
     */
    public void disconnectAndChooseNextDevice() {
        new Handler().postDelayed(() -> {
            if (mDevice != null) {
                BulbManager.sharedInstance().disconnectBulb(mDevice);
            }
            if (mSearchNewVelnovexFragment != null) {
                mSearchNewVelnovexFragment.onCompletePairingOneDevice();
            }
        }, 500);
    }

    @Override
    public void onCancelStripLength() {
        super.onBackPressed();
    }

    @Override
    public boolean isFirstTimeSetup() {
        return true;
    }

    @Override
    public void onPaired(int groupId, boolean success) {
        if (success) {

            mGroupId = groupId;
            setResult(RESULT_OK);

            Device currentDevice = SearchNewVelnovexGroupsAdapter.getCurrentBulb();
            if (SocketManager.sharedManager().isGatewayConfigured()) {
                MessageManager.sharedInstance().createAddRemoveDevice(currentDevice.getDeviceID(), currentDevice.macAddressString(), groupId, 1, null);
            }

            // The first matching branch wins, so a strip is handled by a strip branch before the
            // PWM and MR16 checks; types 6, 11 and 28 and multi-channel controllers go to strip
            // length setup through the search fragment's listener.
            if (currentDevice.isStrip() && (currentDevice.getDeviceType() == 6 || currentDevice.getDeviceType() == 11 || currentDevice.getDeviceType() == 28)) {
                mSearchNewVelnovexFragment.getmSearchAdapterInteractionListener().setStripLength(SearchNewVelnovexGroupsAdapter.getCurrentBulb());
            } else if (currentDevice.isStrip() && currentDevice.isMultiChannelStripController()) {
                mSearchNewVelnovexFragment.getmSearchAdapterInteractionListener().setStripLength(SearchNewVelnovexGroupsAdapter.getCurrentBulb());
            } else if (SearchNewVelnovexGroupsAdapter.getCurrentBulb().isDayLightHarvestingSensor()) {
                changeToSensorDetailsFragment(groupId, SearchNewVelnovexGroupsAdapter.getCurrentBulb().getDeviceID());
            } else if (SearchNewVelnovexGroupsAdapter.getCurrentBulb().isCaliGreenHouseLightSensor()) {
                changeToCaliSensorDetailsFragment(groupId, SearchNewVelnovexGroupsAdapter.getCurrentBulb().getDeviceID());
            } else if (SearchNewVelnovexGroupsAdapter.getCurrentBulb().isAstronomicalTimer() ||
                    SearchNewVelnovexGroupsAdapter.getCurrentBulb().isMeshtekStreetLight() || SearchNewVelnovexGroupsAdapter.getCurrentBulb().isAcPwm()) {
                changeToAstroFlowFragment();
            } else if (SearchNewVelnovexGroupsAdapter.getCurrentBulb().isPwmController()) {
                changeToControllerTypeFragment(SearchNewVelnovexGroupsAdapter.getCurrentBulb(), groupId);
            } else if (SearchNewVelnovexGroupsAdapter.getCurrentBulb().isMr16()) {
                changeToMr16TypeFragment(SearchNewVelnovexGroupsAdapter.getCurrentBulb(), groupId);
            } else {
                // Devices with no extra setup go straight to disconnect and the next device.
                processAfterPair(SearchNewVelnovexGroupsAdapter.getCurrentBulb());
            }

            // Runs after whichever step was opened, so the list is updated while the setup
            // fragment is still showing.
            mSearchNewVelnovexFragment.getmSearchAdapterInteractionListener().onOnNewGroupItemAdded();
            mSearchNewVelnovexFragment.getmSearchAdapterInteractionListener().pairedSuccessfully(SearchNewVelnovexGroupsAdapter.getCurrentBulb());
        } else {
            Toast.makeText(this, "Failed to pair this device", Toast.LENGTH_SHORT).show();
            // A failed pairing still disconnects and moves on so the search continues.
            processAfterPair(SearchNewVelnovexGroupsAdapter.getCurrentBulb());
        }
    }


    @Override
    public void hideTitlebar() {

    }

    @Override
    public void showTitlebar() {

    }

    @Override
    public Group getSelectedGroup() {
        return null;
    }

    @Override
    public boolean showSkinAndNextButton() {
        return true;
    }

    @Override
    public boolean overrideDefaultColor() {
        return true;
    }

    @Override
    public void onNext(BaseAstroOnBoardingFragment fragment, String nextFragmentTag, Bundle bundle, Boolean addToBackStack) {
        replaceNextFragment(fragment, nextFragmentTag, bundle, true);
    }

    /**
     * Pops the current onboarding screen and then adds the next one, so only one onboarding entry
     * is on the back stack; both are queued and run in that order.
     */
    private void replaceNextFragment(BaseAstroOnBoardingFragment fragment, String fragmentTag, Bundle bundle, Boolean addToTheBackStack) {
        FragmentManager fm = getSupportFragmentManager();

        fm.popBackStack();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }

        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.fragment_container, fragment, fragmentTag);
        if (addToTheBackStack) {
            // The entry gets no name, so the name checks in onBackPressed never match it.
            ft.addToBackStack(null);
        }

        ft.commit();

    }

    @Override
    public void onAstroFinishSetup(Device device) {
        getSupportFragmentManager().popBackStack();
        processAfterPair(device);
    }

    @Override
    public Device getFoundDevice() {
        return SearchNewVelnovexGroupsAdapter.getCurrentBulb();
    }

    @Override
    public void onFinishSensorSetup(Device sensor) {
        getSupportFragmentManager().popBackStack();
        processAfterPair(sensor);
    }

    public void onChooseColor() {
        // Refreshes the recommendations screen only if it was opened in this session.
        if (mGroupRecommendationsFragment != null) {
            mGroupRecommendationsFragment.onUpdateForeGround();
        }
    }

    @Override
    public void onStripChannelConfigured(Device device) {
        if (mGroupId != 0) {
            getSupportFragmentManager().popBackStack();
            getSupportFragmentManager().popBackStack();
            processAfterPair(device);
        } else {
            finish();
        }
    }

    @Override
    public void setFoundDevice(Device device) {
    }

    @Override
    void onConfigurationUpdated() {

    }

    @Override
    void onStatesUpdated() {

    }

    @Override
    public void onYesClick(int requestCode) {

    }

    @Override
    public void onNoClick(int requestCode) {
        if (requestCode == 1003) {
            super.onBackPressed();
        }

    }
}
