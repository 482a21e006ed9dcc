/*
 * Runs a restore screen that repairs lights after each one is reset. A local broadcast reports a
 * reset device id, and the id is kept in mResetDeviceMap as false until the device is repaired.
 * handleResetBulb asks BulbManager to connect to that device and adds each connected device to
 * mConnectedBulbsQueue. processResetBulbsQueue pairs them one at a time through pairBulb and
 * pairDevice, guarded by mResetBulbHandlerBusy. After a pairing succeeds, stored settings are
 * pushed to the light in staged mHandler callbacks, and postProcessResetBulb frees the queue for
 * the next device. A one-minute timer offers to close the screen once every reported device is
 * repaired, and onDestroy hands the connection back to BLE or socket.
 */
package com.velnovex.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.CustomEffectColor;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.DeviceBehavior;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.TimezoneMapper;
import com.velnovex.widgets.CenteredLeftDrawableButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Receives YesNoDialog answers through tags: 1003 is the restore-finished prompt from
 * startRestoreInfoTimer and 1002 is the astro update prompt from showUpdateAstroDetailsPopup.
 */
public class RestoreLightsActivity extends BaseActivity implements YesNoDialog.OnButtonClickistener {
    @BindView(R.id.iv_back)
    ImageView ivBack;

    @BindView(R.id.tv_search_btns)
    TextView tvSearchBulbs;

    // Displays the Loader gif while searching for BLE lights
    @BindView(R.id.tv_loader)
    TextView tvLoader;
    @BindView(R.id.tv_try_again)
    CenteredLeftDrawableButton tvTryAgain;
    @BindView(R.id.tv_restore_lights_message)
    TextView tvRestoreLightsMessage;

    @BindView(R.id.enable_bluetooth_layout)
    View mEnableBluetoothLayout;
    private BroadcastReceiver mReceiver;
    /**
     * Incremented once for each successful post-process; the on-screen text is recounted from
     * mResetDeviceMap instead.
     */
    private int deviceRepairCount = 0;
    // lock if already processing queue
    private boolean mResetBulbHandlerBusy = false;
    // reset bulb queue handler
    private final Queue<Integer> mConnectedBulbsQueue = new ConcurrentLinkedQueue<>();
    // reset bulb hashmap to check if already in queue , add device id , if pair is success make it true.
    private final HashMap<Integer, Boolean> mResetDeviceMap = new HashMap<>();
    /**
     * Created without a Looper argument, so it binds to the thread that builds the activity, which
     * is the main thread. Every timeout, staged command and queue step runs there, and onDestroy
     * clears all of them at once.
     */
    private final Handler mHandler = new Handler();
    /**
     * Set only when the user leaves for astro onboarding; onDestroy then leaves the connections
     * and transport as they are.
     */
    private boolean mIsUpdatingAstro = false;
    /**
     * Stops the restore-finished dialog from stacking on every timer tick; only the Yes answer
     * clears it.
     */
    private boolean mIsInfoPopupIsVisible = false;

    /**
     * Makes the astro update prompt appear at most once per screen, even when several timers need
     * it.
     */
    private boolean mIsSendDefaultScheduleToAstroCalled = false;
    /**
     * Once the first connect request has gone out, later reset reports wait 7 s before connecting
     * so that attempts do not overlap.
     */
    private boolean mIsFirstConnectionMade=false;


    @Override
    void onConfigurationUpdated() {
    }

    @Override
    void onStatesUpdated() {
    }

    /**
     * Called from initSearch when Bluetooth is already on and by the base class when it turns on;
     * the restore flow needs BLE, so the transport is switched to it.
     */
    @Override
    void onBluetoothEnabled() {
        mEnableBluetoothLayout.setVisibility(View.GONE);
        // start BLE cycle
        BulbManager.sharedInstance().stopSocketAndUseBle();
    }

    @Override
    void onBluetoothDisabled() {
        // The prompt is brought to the front so it covers the search UI until the user enables
        // Bluetooth.
        super.onBluetoothDisabled();
        mEnableBluetoothLayout.setVisibility(View.VISIBLE);
        mEnableBluetoothLayout.bringToFront();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both actions go to the same receiver through two filters, and the single
        // unregisterReceiver call in onPause removes both. mReceiver already exists here because
        // onCreate runs initSearch before onResume.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("NOTIF_MY_BULB_RESET_BY_WALL_SWITCH"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("restore_light"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restore mode is entered before the search starts, and onDestroy exits it.
        // updateRepairText shows "0 Of 0" until the first report arrives.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_lights);

        ButterKnife.bind(this);
        BulbManager.sharedInstance().enterRestoreMode();
        updateRepairText();
        initSearch();
        startRestoreInfoTimer();
    }


    /**
     * Also run again by the Try Again button, and each run builds a new receiver and restarts the
     * bulb manager with the network key.
     */
    private void initSearch(){
        showPairingUI();
        tvSearchBulbs.setVisibility(View.GONE);
        tvLoader.setVisibility(View.VISIBLE);
        tvTryAgain.setVisibility(View.GONE);
        // Tells the command processor not to take its orders from the socket while restoring;
        // onDestroy turns this off again.
        SocketManager.sharedManager().setSkippingSocketOn(true);
        if (isBluetoothEnabled())
            onBluetoothEnabled();
        else
            onBluetoothDisabled();

       initBroadcastReciever();
    }


    /**
     * Counts the map entries whose value is true. For example, {5:true, 9:false, 12:true} shows "2
     * Of 3 devices repaired.". It posts to the UI thread because the receiver and pairing
     * callbacks also call it.
     */
    private void updateRepairText() {
        runOnUiThread(() -> {
            int repairedCount = 0;
            for (Integer id : mResetDeviceMap.keySet()) {
                Boolean status = mResetDeviceMap.get(id);
                if (status != null && status) {
                    repairedCount++;
                }
            }
            tvRestoreLightsMessage.setText(repairedCount + " Of " + mResetDeviceMap.size() + " devices repaired.");
        });
    }


    // Show Searching UI while scanning for BLE lights
    private void showPairingUI() {
        // Play gif
        tvLoader.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.web_progress_bar, 0, 0);
        // getCompoundDrawables returns four slots, and index 1 is the top slot where the progress
        // drawable was just set.
        Drawable[] drawables = tvLoader.getCompoundDrawables();
        if (drawables.length > 0) {
            Drawable top = drawables[1];
            // The animation is started only when the resource loads as a frame animation; any
            // other drawable stays static.
            if (top instanceof AnimationDrawable) {
                ((AnimationDrawable) top).start();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    protected void onDestroy() {
        // Pending callbacks are removed first, so no delayed pairing step, timeout or info timer
        // fires after the screen is gone.
        mHandler.removeCallbacksAndMessages(null);
        BulbManager.sharedInstance().exitRestoreMode();
        // When the user went to astro onboarding, the bulbs stay connected and the transport is
        // left unchanged for that screen.
        if (!mIsUpdatingAstro){
            BulbManager.sharedInstance().disconnectAllBulbs();
            // ask command processor to take its orders from socket now.
            SocketManager.sharedManager().setSkippingSocketOn(false);
            // Switch to ble or socket as the socket manager decides.
            if (!SocketManager.sharedManager().shouldUseBle()) {
                BulbManager.sharedInstance().stopBleAndUseSocket();
            } else {
                BulbManager.sharedInstance().stopSocketAndUseBle();
            }
        }
        super.onDestroy();
        mReceiver =null;
    }

    /**
     * Both actions carry the device id as a decimal string in the "data" extra.
     */
    private void initBroadcastReciever() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("NOTIF_MY_BULB_RESET_BY_WALL_SWITCH".equals(intent.getAction())) {
                    bulbResetByUser(intent);
                } else if ("restore_light".equals(intent.getAction())) {
                    try {
                        // For restore_light, only ids already in the map are marked repaired;
                        // unknown ids are ignored and parse errors are only logged.
                        int deviceId = Integer.parseInt(intent.getStringExtra("data"));
                        Log.d("RestoreLightsActivity", "restore Light from main:" + deviceId);
                        if (mResetDeviceMap.containsKey(deviceId)) {
                            Log.d("RestoreLightsActivity", "restored:");
                            mResetDeviceMap.put(deviceId, true);
                            updateRepairText();
                            return;
                        }

                    } catch (Exception e) {
                        Log.i("RestoreLightsActivity", "Error Parsing device Id:" + e.getMessage());
                    }
                }
            }

            // A new id is added as false, and an id already present keeps its value, so a device
            // that is already repaired is not reset to false.
            private void bulbResetByUser(Intent intent) {
                try {
                    // someone has reset a bulb, so start trying to connect to it.
                    int deviceId = Integer.parseInt(intent.getStringExtra("data"));
                    if (!mResetDeviceMap.containsKey(deviceId))
                        mResetDeviceMap.put(deviceId, false);
                    updateRepairText();
                    // The first report connects right away; later reports wait 7 s so that a new
                    // connect request does not collide with one already running.
                    if (mIsFirstConnectionMade){
                        mHandler.postDelayed(() -> {
                            handleResetBulb(deviceId);
                        }, 7000);

                    }else {

                        handleResetBulb(deviceId);
                    }


                } catch (NullPointerException e) {
                    Log.w("RestoreLightsActivity", "Error while handling broadcast " + intent.getAction() + " - " + intent.getData() + " - " + intent.getStringExtra("data") + "  " + e.getMessage());
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    Log.w("RestoreLightsActivity", "Error while handling broadcast " + intent.getAction() + " - " + intent.getData() + " - " + intent.getStringExtra("data") + "  " + e.getMessage());
                    e.printStackTrace();
                }
            }
        };

        // Runs on every initSearch, restarting the bulb manager with the network key of the
        // current configuration.
        BulbManager.sharedInstance().startBulbManagerWithNetworkKey(ConfigurationManager.sharedInstance().configuration.networkKey);
    }

    /**
     * Returns early for an unknown device id or when the screen is not in the foreground, so no
     * connect request is made in the background.
     */
    private void handleResetBulb(int deviceId) {
        final Configuration configuration = ConfigurationManager.sharedInstance().configuration;

        final Device bulb = configuration.deviceByDeviceID(deviceId);
        if (bulb == null) {
            return;
        }
        if (!isInForeground()) {
            return;
        }
        ServiceAgentCallback callback = new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);
                // A connect success carries the MAC address as bytes, and the device is resolved
                // again by that MAC, so the device queued is the one that actually connected.
                final byte[] macAddress = (byte[]) response;

                final Device bulb = configuration.deviceByMacAddress(macAddress);
                if (bulb == null) {
                    return;
                }
                // Skips a device that is already queued or already repaired, so each device is
                // paired only once.
                if (mConnectedBulbsQueue.contains(bulb.getDeviceID()) || mResetDeviceMap.get(bulb.getDeviceID())) {
                    return;
                }
                mConnectedBulbsQueue.add(bulb.getDeviceID());
                processResetBulbsQueue();

            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                // Retries the connect straight away on any failure, unless the error message is
                // found inside the fixed pending-connect text, because that request is still
                // running.
                if (e.getMessage() == null || !"Already has pending connect request velnovex".contains(e.getMessage()))
                    handleResetBulb(deviceId);

            }
        };
        // A connect request is made only for a device not yet marked repaired;
        // mIsFirstConnectionMade then turns on the 7 s delay for later reports.
        if (!mResetDeviceMap.get(bulb.getDeviceID())) {
            BulbManager.sharedInstance().connectBulb(bulb, callback);
            mIsFirstConnectionMade=true;


        }
    }

    // Complete the Pairing of the Bulb
    private void pairBulb(final Device bulb, final Group group) {

        // Set before pairing starts so that processResetBulbsQueue cannot start a second pairing;
        // postProcessResetBulb clears it 1 s after the result.
        mResetBulbHandlerBusy = true;
        Log.i("RestoreLightsActivity", "PAiring..." + bulb.getName());
        pairDevice(bulb, group, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);
                Log.i("RestoreLightsActivity", "PAiring...success" + bulb.getName());
                // The date and time are sent right after pairing; device-specific setup follows 2
                // s later, and the default color comes last at the chosen delay.
                BulbManager.sharedInstance().sendDateTimeAsIos(bulb);
                mHandler.postDelayed(() -> {
                    if (bulb.isStrip()) {
                        if (bulb.isMultiChannelStripController()) {
                            BulbManager.sharedInstance().VelnovexMultiChannelStripSetLengths(bulb);
                        } else {
                            BulbManager.sharedInstance().VelnovexStripSetLengthWithType(bulb, bulb.getStripLength(), bulb.getStripType(), bulb.getStripDirection());
                        }
                    } else if (bulb.isAstronomicalTimer()) {
                        // A location update is sent only from firmware 446 up and only with
                        // non-zero coordinates. Otherwise the timer is marked as needing an update
                        // and the prompt is offered.
                        if (bulb.getCurrentFirmwareNumber() >= 446 && bulb.getAstroTimerLatitude() != 0 && bulb.getAstroTimerLongitude() != 0) {
                            double lat = bulb.getAstroTimerLatitude();
                            double lng = bulb.getAstroTimerLongitude();
                            TimeZone tz = TimeZone.getTimeZone(TimezoneMapper.latLngToTimezoneString(lat, lng));
                            boolean dl = tz.useDaylightTime();
                            // The raw offset is in milliseconds and leaves out daylight saving,
                            // which is sent separately as dl. For example, UTC+5:30 gives
                            // 19,800,000 ms, which is 330 minutes.
                            int tcOffset = (tz.getRawOffset() / 60000);
                            int year = Calendar.getInstance().get(Calendar.YEAR);
                            BulbManager.sharedInstance().sendAstroLatLngData(lat, lng, dl, year, tcOffset, bulb.getMacAddress(), null);
                            bulb.setAstroUpdateStatus(true);

                        } else {
                            // Runs 200 ms later; the flag is checked and set inside this callback,
                            // so only the first astro timer to get here shows the popup.
                            mHandler.postDelayed(() -> {
                                updateAstroStatus(bulb);
                                // ask once whether to update the astro timer details
                                if (!mIsSendDefaultScheduleToAstroCalled) {
                                    mIsSendDefaultScheduleToAstroCalled=true;
                                    showUpdateAstroDetailsPopup();

                                }
                            }, 200);

                        }
                    } else if (bulb.isMeshtekStreetLight() || bulb.isAcPwm()) {
                        // Street lights and AC PWM devices send their stored location without the
                        // firmware or zero-coordinate check used for astro timers.
                        double lat = bulb.getAstroTimerLatitude();
                        double lng = bulb.getAstroTimerLongitude();
                        TimeZone tz = TimeZone.getTimeZone(TimezoneMapper.latLngToTimezoneString(lat, lng));
                        boolean dl = tz.useDaylightTime();
                        int tcOffset = (tz.getRawOffset() / 60000);
                        int year = Calendar.getInstance().get(Calendar.YEAR);
                        BulbManager.sharedInstance().sendAstroLatLngData(lat, lng, dl, year, tcOffset, bulb.getMacAddress(), null);
                        bulb.setAstroUpdateStatus(true);
                    }else if (bulb.isDayLightHarvestingSensor()){
                        // For each sensor behavior that has exactly five action indexes, the
                        // indexes are mapped through string arrays: 0 is the enable flag, 1 the
                        // hold time, 2 the threshold, 3 the refresh rate and 4 the duration
                        // change. A behavior of any other size returns from this 2 s callback
                        // only, skipping the behaviors left in the loop. The later staged steps
                        // still run.
                        ArrayList<DeviceBehavior> deviceBehaviors = bulb.deviceBehaviors;
                        if (deviceBehaviors != null){
                            for (DeviceBehavior deviceBehavior : deviceBehaviors) {
                                if (deviceBehavior.isSensorBehavior())
                                {
                                    ArrayList<Integer> actionIdxs=  deviceBehavior.actionIdxs;
                                    if (actionIdxs!=null && actionIdxs.size()==5){
                                        int isEnable=actionIdxs.get(0);
                                        int th= getValueFromArr(R.array.sensor_thresold_value,actionIdxs.get(2));
                                        int ht= getValueFromArr(R.array.sensor_hold_time,actionIdxs.get(1));
                                        int dc= getValueFromArr(R.array.sensor_duration_change,actionIdxs.get(4));
                                        int rr= getValueFromArr(R.array.sensor_refresh_rate_change,actionIdxs.get(3));
                                        // The hold time is sent in seconds, so a hold value of 5
                                        // becomes 300. The third argument turns the enable index
                                        // into 0 or 1, and the fourth passes it unchanged.
                                        BulbManager.sharedInstance().setDayLightHarvestingSensorDetails(1,bulb,isEnable==0?0:1,isEnable,th,(ht*60), dc,rr);
                                    }else {
                                        return;
                                    }
                                }
                            }
                        }
                    }else if (bulb.isCaliGreenHouseLightSensor()){
                        ArrayList<DeviceBehavior> deviceBehaviors = bulb.deviceBehaviors;
                        if (deviceBehaviors != null){
                            for (DeviceBehavior deviceBehavior : deviceBehaviors) {
                                if (deviceBehavior.isCaliSensorBehavior())
                                {
                                    ArrayList<Integer> actionIdxs=  deviceBehavior.actionIdxs;

                                    // Needs exactly four indexes: 0 and 1 map through the PPFD
                                    // array, 2 is passed unchanged and 3 maps through the
                                    // sample-rate array.
                                    if (actionIdxs!=null && actionIdxs.size()==4){
                                        int s=getValueFromArr(R.array.sensor_cali_ppfd_value,actionIdxs.get(0));
                                        int e=getValueFromArr(R.array.sensor_cali_ppfd_value,actionIdxs.get(1));
                                        int p=actionIdxs.get(2);
                                        int s1=getValueFromArr(R.array.sensor_cali_sample_rate,actionIdxs.get(3));
                                        BulbManager.sharedInstance().sendCaliSensorDetails(bulb,1,s,e,p,s1);

                                    }else {
                                        return;
                                    }
                                }
                            }
                        }
                    } else if (bulb.isPwmController()) {
                        BulbManager.sharedInstance().setPwmLightingControllerType(bulb, bulb.getStripType());
                    }
                }, 2000);
                // Base delay before the final default-color step. It rises to 8000 when custom
                // colors are sent and to 10000 for street lights, so that the last step runs after
                // the staged commands.
                int delay = 4000;
                if (BulbManager.sharedInstance().isNewStripEffectWithCustomColorFormatSupported(bulb)) {
                    List<CustomEffectColor> customEffectColors = ConfigurationManager.sharedInstance().configuration.customEffectColors;
                    if (customEffectColors != null && customEffectColors.size() > 0) {
                        List<VelnovexSDK.StripRGBColor> strip1Colors = new ArrayList<>();
                        // Reads display orders 52 to 63, which is 12 colors, and fills each
                        // missing slot with black. The list then splits into six left colors (0 to
                        // 5) and six right colors (6 to 11).
                        for (int i = 52; i < 64; i++) {
                            CustomEffectColor customEffectColor = ConfigurationManager.sharedInstance().configuration.customEffectColorByDisplayOrder(i);
                            if (customEffectColor != null) {
                                strip1Colors.add(new VelnovexSDK.StripRGBColor(customEffectColor.getColor()));
                            } else {
                                strip1Colors.add(new VelnovexSDK.StripRGBColor(0, 0, 0));
                            }
                        }
                        List<VelnovexSDK.StripRGBColor> strip1ColorsLeft = strip1Colors.subList(0, 6);
                        List<VelnovexSDK.StripRGBColor> strip1ColorsRight = strip1Colors.subList(6, strip1Colors.size());
                        delay = 8000;
                        // Starts the color sequence at 3 s. Sends then follow at 3 s and 4 s for
                        // the left half and at 5 s and 6 s for the right half, all before the 8 s
                        // final step.
                        mHandler.postDelayed(() -> {
                            sendCustomColorCommandForBle(strip1ColorsLeft, strip1ColorsRight, 1);
                        }, 3000);
                    }
                }
                // Special processing for street lights
                if (bulb.isMeshtekStreetLight()) {
                    // The threshold, sensor and enable commands go out at 4, 6 and 8 s, and the
                    // final step moves to 10 s.
                    delay = 10000;
                    mHandler.postDelayed(() -> {
                        BulbManager.sharedInstance().setStreetLightSensorThreshold(bulb.getSensorThreshold(), bulb);
                    }, 4000);
                    mHandler.postDelayed(() -> {
                        BulbManager.sharedInstance().sendStreetLightSensorDetails(bulb, bulb.isStreetLightSensorEnabled()?0:1);
                    }, 6000);
                    mHandler.postDelayed(() -> {
                        BulbManager.sharedInstance().enableDisableStreetLight(bulb.isDisabled(), bulb);
                    }, 8000);
                }

                // Sets the group default color by group type, then sends the matching command to
                // the bulb. Astro timers and smart plugs get no color command. The step ends by
                // reporting success, which frees the queue.
                mHandler.postDelayed(() -> {
                    if (group.isSmartPlug()) {
                        group.setDefaultColor(ILColor.getSmartPlugOnColor());
                    } else if (group.isAstroTimer()) {
                        group.setDefaultColor(ILColor.getAstroOnColor());
                    } else if (group.isMeshtekStreetLight()) {
                        group.setDefaultColor(ILColor.getStreetLightOnColor());
                    } else if (group.isMeshtekStreetLight()) {
                        group.setDefaultColor(ILColor.getStreetLightOnColor());
                    } else if (group.isAcPwm()) {
                        group.setDefaultColor(ILColor.getAcPwmOnColor());
                    }
                    if (bulb.isMeshtekStreetLight()) {
                        float dimValue = group.getDefaultBrightness();
                        BulbManager.sharedInstance().setStreetLightBrightness(dimValue, bulb);
                    } else if (bulb.isAcPwm()) {
                        if (bulb.isOff()) {
                            BulbManager.sharedInstance().turnOffBulb(bulb);
                        } else {
                            // For an AC PWM device that is on, the group brightness is converted
                            // and sent with the off color as the color value.
                            float b = ILColor.getCalculatedBrightnessForAcPwm(group.getDefaultBrightness());
                            BulbManager.sharedInstance().setDefaultColor(ILColor.getOffColor(), b, bulb);

                        }
                    } else if (!bulb.isAstronomicalTimer() && !bulb.isSmartPlug()) {
                        BulbManager.sharedInstance().setGroupDefaultColor(bulb);
                    }
                    postProcessResetBulb(bulb, true);

                }, delay);


            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.i("RestoreLightsActivity", "PAiring...fail" + bulb.getName() + "with error:" + e.getMessage());
                // A failed pairing still goes through post-processing, so the bulb is disconnected
                // and the queue moves on; the device stays false in the map.
                postProcessResetBulb(bulb, false);
            }
        });
    }

    // Steps 1-2 send the left colors, steps 3-4 the right colors, one second apart; stops at step 5.
    private void sendCustomColorCommandForBle(List<VelnovexSDK.StripRGBColor> left, List<VelnovexSDK.StripRGBColor> right, int index) {
        // Each half is sent twice: indexes 1 and 2 send the left colors to slot 0, and indexes 3
        // and 4 send the right colors to slot 1.
        if (index < 3)
            BulbManager.sharedInstance().addCustomColorForEffectViaBle(0xFFFF, 0, left);
        else if (index < 5)
            BulbManager.sharedInstance().addCustomColorForEffectViaBle(0xFFFF, 1, right);
        if (index != 5)
            mHandler.postDelayed(() -> sendCustomColorCommandForBle(left, right, index + 1), 1000);
    }

    // Pair the Bulb
    private void pairDevice(final Device bulb, final Group group, final ServiceAgentCallback callback) {
        // Single-element arrays let the nested anonymous callbacks and the timeout lambda share
        // state that they can change, since captured locals must be effectively final.
        final ServiceAgentCallback[] commissionCallback = new ServiceAgentCallback[1];
        final boolean[] timedOut = new boolean[1];

        // Fails the pairing if no stage answers within 17 s. timedOut makes every later callback
        // return early, and the failure path in pairBulb post-processes the bulb so the queue is
        // not blocked.
        final java.lang.Runnable runnable = () -> {
            Log.v("RestoreLightsActivity", "Timeout for callback!");
            timedOut[0] = true;
            callback.onFailure(new Exception("Failed to get callback"));
            commissionCallback[0] = null;
        };

        // Get device type before connecting

        Log.v("RestoreLightsActivity", "Getting device type");

        // Pairing runs in three stages: device type, device info, then pairBulb. The timeout is
        // removed and posted again as each stage starts, so each stage gets its own 17 s.
        BulbManager.sharedInstance().getDeviceType(bulb, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object deviceType) {
                super.onSuccess(deviceType);
                if (timedOut[0]) return;

                Log.v("RestoreLightsActivity", "Device type is: " + deviceType);

                // The response must be an Integer; anything else makes this cast throw.
                int bulbType = (int) deviceType;

                BulbManager.sharedInstance().updateDeviceInfo(bulb, new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object response2) {
                        super.onSuccess(response2);
                        if (timedOut[0]) return;

                        // Callback triggered when pairing is complete
                        commissionCallback[0] = new ServiceAgentCallback() {
                            @Override
                            public void onSuccess(Object response) {
                                super.onSuccess(response);
                                if (timedOut[0]) return;
                                callback.onSuccess(response);
                                // The caller is notified before the timer is cancelled; timedOut
                                // stays false, so the timeout has not fired here.
                                mHandler.removeCallbacks(runnable);

                            }

                            @Override
                            public void onFailure(Exception e) {
                                super.onFailure(e);
                                if (timedOut[0]) return;
                                callback.onFailure(e);
                                mHandler.removeCallbacks(runnable);


                            }
                        };

                        BulbManager.sharedInstance().pairBulb(bulb, group, commissionCallback[0]);


                        mHandler.removeCallbacks(runnable);
                        mHandler.postDelayed(runnable, 17000);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        super.onFailure(e);
                        // Failures in the first two stages post-process directly instead of going
                        // through callback; only the commission stage reports through callback.
                        if (timedOut[0]) return;
                        mHandler.removeCallbacks(runnable);
                        Log.i("RestoreLightsActivity", "PAiring...fail" + bulb.getName() + "with error:" + e.getMessage());
                        postProcessResetBulb(bulb, false);
                    }
                });

                mHandler.removeCallbacks(runnable);
                mHandler.postDelayed(runnable, 17000);
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                if (timedOut[0]) return;
                mHandler.removeCallbacks(runnable);
                Log.i("RestoreLightsActivity", "PAiring...fail" + bulb.getName() + "with error:" + e.getMessage());
                postProcessResetBulb(bulb, false);
            }
        });

        // Starts the first 17 s window for the device-type request.
        mHandler.postDelayed(runnable, 17000);
    }


    // Post process the bulb that was attempting to be paired
    private void postProcessResetBulb(final Device bulb, final boolean wasSuccessful) {
        // Only a success marks the device repaired and updates the text. In every case the bulb is
        // disconnected and the busy flag cleared after 1 s, so no new pairing starts before the
        // disconnect is issued.
        Log.d("RestoreLightsActivity", "postProcess..." + bulb.getName() + " isSuccess" + wasSuccessful);
        if (wasSuccessful) {
            deviceRepairCount++;
            mResetDeviceMap.put(bulb.getDeviceID(), true);
            updateRepairText();
        }
        mHandler.postDelayed(() -> {
            BulbManager.sharedInstance().disconnectBulb(bulb);
            mResetBulbHandlerBusy = false;
            processResetBulbsQueue();
            Log.d("RestoreLightsActivity", "complete processing next with queue size...." + mConnectedBulbsQueue.size());

        }, 1000);
    }



    /**
     * Re-arms itself every 60 s until onDestroy clears the handler. When every reported device is
     * true, including when the map is still empty (0 equals 0), it shows the 1003 dialog once
     * until Yes is pressed.
     */
    private void startRestoreInfoTimer() {
        mHandler.postDelayed(() -> runOnUiThread(() -> {
            int repairedCount = 0;
            for (Integer id : mResetDeviceMap.keySet()) {
                Boolean status = mResetDeviceMap.get(id);
                if (status != null && status) {
                    repairedCount++;
                }
            }

            if (repairedCount == mResetDeviceMap.size()){
                if (!mIsInfoPopupIsVisible){
                    mIsInfoPopupIsVisible =true;
                    YesNoDialog dialog = YesNoDialog.newInstance(R.string.more_item_restore_lights, R.string.msg_restore_alert, R.string.alert_button_no, R.string.alert_button_yes);
                    dialog.setListener(RestoreLightsActivity.this,1003);
                    dialog.show(getSupportFragmentManager(), null);
                }
            }

            startRestoreInfoTimer();


        }), 1000 * 60);
    }



    /**
     * A negative answer to tag 1002 opens astro onboarding and closes this screen; a positive
     * answer does nothing.
     */
    private void showUpdateAstroDetailsPopup() {
        runOnUiThread(() -> {
            Log.i("RestoreLightsActivity", "showUpdateAstroDetailsPopup");
            YesNoDialog dialog = YesNoDialog.newInstance(R.string.hey, R.string.msg_update_astro, R.string.alert_button_later, R.string.update);
            dialog.setListener(RestoreLightsActivity.this,1002);
            dialog.show(getSupportFragmentManager(), null);
        });
    }


    // process the queue of bulbs that need to be reset if one is not already being processed.
    private void processResetBulbsQueue() {

        Log.d("RestoreLightsActivity", "processResetBulbsQueue: " + mResetBulbHandlerBusy);
        // Only one pairing runs at a time; postProcessResetBulb calls this again once the busy
        // flag is cleared.
        if (mResetBulbHandlerBusy) {
            return;
        }

        if (mConnectedBulbsQueue.isEmpty()) {
            return;
        }

        final Configuration configuration = ConfigurationManager.sharedInstance().configuration;


        Log.d("RestoreLightsActivity", "processResetBulbsQueue:  connected size.." + mConnectedBulbsQueue.size() + "device" + mConnectedBulbsQueue);
        // The head of the queue is removed before the checks, so an entry that is skipped is
        // dropped rather than kept for a retry.
        Device bulb =configuration.deviceByDeviceID(mConnectedBulbsQueue.poll());

        // An unknown device, a device already repaired or a missing group moves straight on to the
        // next entry; the recursion is at most as deep as the queue.
        if (bulb == null) {
           processResetBulbsQueue();
            return;
        }

        Log.i("RestoreLightsActivity", "bulb to process." + bulb.getName());


        if (mResetDeviceMap.get(bulb.getDeviceID())) {
            processResetBulbsQueue();
            return;
        }




        // A group is needed because pairBulb passes it to the pairing call and reads its type and
        // brightness afterwards.
        final Group group = configuration.groupByObjectID(bulb.getGroupObjectID());
        if (group == null) {
            processResetBulbsQueue();

            return;
        }


        Log.i("RestoreLightsActivity", "starting pair.. " + bulb.getName());

        pairBulb(bulb, group);

    }




    /**
     * Marks an astro timer as needing updated details when its location could not be sent after
     * pairing.
     */
    private void updateAstroStatus(Device bulb) {
        if (bulb == null) {
            return;
        }
        Log.i("RestoreLightsActivity", "Updating Behaviour");
        bulb.setAstroUpdateStatus(false);


    }


    @OnClick({R.id.iv_back, R.id.enable_bluetooth_button, R.id.tv_try_again})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                // onBackPressed is followed by an explicit finish call.
                onBackPressed();
                finish();
                break;
            case R.id.enable_bluetooth_button:
                enableBluetooth();
                break;
            case R.id.tv_try_again:
                 // Restarts the search UI, Bluetooth check, receiver and bulb manager without
                 // resetting the map or the queue.
                 initSearch();
                break;
        }
    }

    @Override
    public void onYesClick(int tag) {
          // Yes on the restore-finished dialog only lets the next timer tick show it again.
          if (tag==1003){
             mIsInfoPopupIsVisible =false;
          }
    }

    @Override
    public void onNoClick(int tag) {
        // The negative answer on the restore-finished dialog closes the screen.
        if (tag==1003){
            finish();
        }else if (tag==1002){
            AstroTimerOnboardingActivity.startAstroTimerOnboardingActivity(RestoreLightsActivity.this, null, false, 0);
            // Set before finish so that onDestroy keeps the bulbs connected and the transport
            // unchanged for onboarding.
            mIsUpdatingAstro = true;
            finish();
        }
    }



    /**
     * Looks up a string-array resource and parses the entry at pos as an int. For example,
     * {"10","20","30"} with pos 2 gives 30. pos must be in range and the entry numeric, or an
     * exception is thrown.
     */
    private int getValueFromArr(int arr_id, int pos) {
        String[] sensor_thresold_value_arr = getResources().getStringArray(arr_id);
        return Integer.parseInt(sensor_thresold_value_arr[pos]);

    }


}
