/*
 * Runs a step-by-step pairing flow for timer devices, with one fragment container holding the
 * current step. Launch extras decide the first step: the introduction fragment for first-time
 * setup, or an info alert plus the device-selection fragment, both chosen by type. While the
 * screen is open it switches from socket to BLE when sockets are preferred, and onDestroy
 * disconnects the bulbs and restores the preferred transport. The step fragments drive the flow
 * through the listener methods: onNext replaces the current step, setFoundDevice and
 * getFoundDevice share the found device, and the progress dialog is shown and hidden here.
 */
package com.velnovex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.dialogs.ProgressDialogFragment;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.fragments.astro.onboarding.AstroPairIntroductionFragment;
import com.velnovex.fragments.astro.onboarding.AstroPairingInteractListener;
import com.velnovex.fragments.astro.onboarding.AstroSelectDeviceFragment;
import com.velnovex.fragments.astro.onboarding.BaseAstroOnBoardingFragment;
import com.velnovex.sdk.VelnovexSDK;

/**
 * Activity for pairing timers.
 *
 */
public class AstroTimerOnboardingActivity extends BaseActivity implements
        AstroPairingInteractListener {

    public static final String TAG = AstroTimerOnboardingActivity.class.getSimpleName();

    // == CONSTANT
    private static final String DATA_MAC = "data_mac";
    private static final String DATA_IS_SEARCHING = "data_is_searching";

    //CONSTANTS for Timer Types
    private static final String TYPE = "type";
    /**
     * Read from the TYPE extra. In showInfoAlert, 0 selects the astro-timer texts, 1 the
     * street-light texts, and any other value the AC PWM texts.
     */
    private int type;


    @BindView(R.id.fragment_container)
    FrameLayout container;

    //==attributes
    private boolean isFirstTimeSetup;
    /**
     * Set by a step fragment through setFoundDevice and read back by later steps.
     */
    private Device foundDevice;
    private Group selectedGroup;

    // protected variable
    protected ProgressDialogFragment mProgressDialogFragment;


    @Override
    void onBluetoothEnabled() {
        // START BULB MANAGER
        if (SocketManager.sharedManager().shouldUseBle() && !VelnovexSDK.sharedManager().isSDKConnected()) {
            BulbManager.sharedInstance().startBulbManagerWithNetworkKey(
                    ConfigurationManager.sharedInstance().configuration.networkKey);
        }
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
     * Packs the MAC, the searching flag and the type under the same keys that readExtras reads.
     */
    public static void startAstroTimerOnboardingActivity(Context context, String strMac,boolean isSearching,int type) {
        Bundle bundle = new Bundle();
        bundle.putString(DATA_MAC, strMac);
        bundle.putBoolean(DATA_IS_SEARCHING, isSearching);
        bundle.putInt(TYPE,type);
        Intent intent = new Intent(context, AstroTimerOnboardingActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_astro_timer_onboarding);

        ButterKnife.bind(this);
        // Extras must be read before the branch below, because both the first step and the alert
        // depend on them.
        readExtras();


        // In socket mode, the skipping flag is set and BLE is forced for pairing. onDestroy undoes
        // both.
        if(!SocketManager.sharedManager().shouldUseBle()) {
            SocketManager.sharedManager().setSkippingSocketOn(true);
            BulbManager.sharedInstance().stopSocketAndUseBle();
        }

        // On recreation nothing is added, which avoids stacking a second first step over the
        // restored one.
        if (savedInstanceState != null) {
            // The fragment manager restores the current step and any shown dialog.
        } else if (isFirstTimeSetup) {
            AstroPairIntroductionFragment addAstroOnBoardingFragment = new AstroPairIntroductionFragment();
            // The first step is added without a back-stack entry, so pressing back from it leaves
            // the activity.
            addFragment(addAstroOnBoardingFragment, AstroPairIntroductionFragment.TAG, null, false);


        } else {
            Log.i(TAG, "isconnected..." + VelnovexSDK.sharedManager().isSDKConnected());
            showInfoAlert();
            AstroSelectDeviceFragment astroSelectDeviceFragment = new AstroSelectDeviceFragment();
            Bundle bundle = new Bundle();
            // The timer type is passed on so the selection step knows which device kind to look
            // for.
            bundle.putInt(TYPE,type);
            addFragment(astroSelectDeviceFragment, AstroSelectDeviceFragment.TAG, bundle, false);
        }
    }

    private void showInfoAlert() {
        YesNoDialog dialog;
        if(type == 0)
            dialog = YesNoDialog.newInstance(getString(R.string.msg_info_update_astro),
                    getString(R.string.item_restore_astro_timer), getString(R.string.alert_button_ok),null);
        else if (type == 1)
            dialog = YesNoDialog.newInstance(getString(R.string.msg_info_update_street_light),
                    getString(R.string.item_restore_street_light), getString(R.string.alert_button_ok),null);
        else
            dialog = YesNoDialog.newInstance(getString(R.string.msg_info_update_ac_pwm),
                    getString(R.string.item_restore_ac_pwm), getString(R.string.alert_button_ok),null);

        dialog.show(getSupportFragmentManager(), "YesNoDialog");
    }

    private void readExtras() {
        isFirstTimeSetup = getIntent().getBooleanExtra(DATA_IS_SEARCHING, false);
        getIntent().getStringExtra(DATA_MAC);
        // A missing type extra defaults to 0, which picks the astro-timer texts.
        type = getIntent().getIntExtra(TYPE,0);
    }


    @Override
    public void onNext(BaseAstroOnBoardingFragment fragment, String fragmentTag, Bundle args,
                       Boolean shouldAddToBackstack) {
        replaceNextFragment(fragment, fragmentTag, args, shouldAddToBackstack);
    }

    @Override
    public void setFoundDevice(Device device) {
        foundDevice = device;
    }

    @Override
    public Device getFoundDevice() {
        return foundDevice;
    }

    @Override
    public Group getSelectedGroup() {
        return selectedGroup;
    }

    @Override
    public boolean isFirstTimeSetup() {
        return isFirstTimeSetup;
    }

    @Override
    public void onBackPressed() {
        // Pops a step only when more than one entry is stacked. With one entry or none, the
        // default back handling runs.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }


    //===== FRAGMENT MANAGEMENT

    private void addFragment(BaseAstroOnBoardingFragment baseOnboardingFragment, String fragmentTag,
                             Bundle args, boolean shouldAddToBackstack) {
        FragmentManager fm = getSupportFragmentManager();
        // Arguments are set even when null here, unlike replaceNextFragment.
        baseOnboardingFragment.setArguments(args);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.fragment_container, baseOnboardingFragment, fragmentTag);
        if (shouldAddToBackstack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    private void replaceNextFragment(BaseAstroOnBoardingFragment fragment, String fragmentTag,
                                     Bundle args, Boolean shouldAddToBackstack) {
        FragmentManager fm = getSupportFragmentManager();
        // When args is null the fragment keeps any arguments it already has.
        if (args != null) {
            fragment.setArguments(args);
        }
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, fragmentTag);
        if (shouldAddToBackstack) {
            transaction.addToBackStack(null);
        }
        // Allowing state loss lets a step advance even after state has been saved, for example
        // from an async callback. The cost is that this transaction may be missing after a
        // restore.
        transaction.commitAllowingStateLoss();

    }


    @Override
    protected void onDestroy() {
        // Bulbs are disconnected first. Then the skipping flag is cleared and the transport
        // matching shouldUseBle is restarted.
        BulbManager.sharedInstance().disconnectAllBulbs();

        SocketManager.sharedManager().setSkippingSocketOn(false);
        if(!SocketManager.sharedManager().shouldUseBle()) {
            BulbManager.sharedInstance().stopBleAndUseSocket();
        }else {
            BulbManager.sharedInstance().stopSocketAndUseBle();
        }

        super.onDestroy();
    }


    @Override
    public void onAstroFinishSetup(Device pairedDevice) {

    }

    @Override
    public void showProgressDialog() {
        Log.i(TAG,"Showing Progress..");
        try {
            // A new dialog fragment is made on each call, and the field keeps only the latest, so
            // hideProgressDialog dismisses just that one.
            mProgressDialogFragment = new ProgressDialogFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            // showNow commits at once, so the dialog already exists when a quick
            // hideProgressDialog follows. Any failure is only logged.
            mProgressDialogFragment.showNow(fragmentManager, "ProgressDialogFragment");
        }catch (Throwable e){
            Log.i(TAG,"Showing Progress Error"+ e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void hideProgressDialog() {
        Log.i(TAG,"Hiding Progress..");
        try {
            // A dialog that is showing is dismissed normally; otherwise dismissAllowingStateLoss
            // is used. If hide runs before any show, the null field throws, and the exception is
            // caught and logged.
            if(mProgressDialogFragment.getDialog() != null && mProgressDialogFragment.getDialog().isShowing()) {
                Log.i(TAG,"Hiding Progress..if");
                mProgressDialogFragment.dismiss();
            }
            else {
                Log.i(TAG,"Hiding Progress..else");
                mProgressDialogFragment.dismissAllowingStateLoss();
            }
        }catch (Throwable e){
            Log.i(TAG,"Hiding Progress..Error"+ e.getMessage());
            e.printStackTrace();
        }
    }
}
