/*
 * Restores one bulb into its group once a connection attempt reports its outcome. A successful
 * connection starts a chain of asynchronous BulbManager calls: read the device type, then update
 * device info, then pair the bulb with the group. Any failure in that chain goes to handleFailure.
 * After pairing, timed commands are posted on the activity's handler: type-specific settings at 2
 * s, optional custom strip colors and street-light settings, then the group default color. That
 * last step runs at 4, 8 or 10 s; it clears the activity's reset state and calls
 * processResetBulbsQueue so the next queued bulb can start.
 */
package com.velnovex.activities;

import android.os.Looper;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.CustomEffectColor;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.DeviceBehavior;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.data.utils.AppHelper;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.callbacks.IsSuccessCallBack;
import com.velnovex.utils.TimezoneMapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Callback bound to one bulb and its target group; it reads and writes the activity's reset fields
 * and posts to its handler, so the activity must outlive the scheduled tasks.
 */
final class BulbRestoreCallback implements IsSuccessCallBack {
    /**
     * Owner of the handler, dialog flags and reset-queue state used throughout the restore
     * sequence.
     */
    final NewHomeActivity activity;
    final Device bulb;
    final Group group;

    BulbRestoreCallback(NewHomeActivity activity, Device bulb, Group group) {
        this.activity = activity;
        this.bulb = bulb;
        this.group = group;
    }

    @Override
    public void run(boolean success) {
        // A false result means the connection failed, so the whole chain is skipped and the
        // failure path runs at once.
        if (success) {
            Log.v(NewHomeActivity.TAG, "Getting device type");
            BulbManager.sharedInstance().getDeviceType(bulb, new ServiceAgentCallback() {
                @Override
                public void onSuccess(Object result) {
                    super.onSuccess(result);
                    Log.v(NewHomeActivity.TAG, "Device type is: " + result);

                    // The type lookup is expected to yield an Integer; any other result type makes
                    // this cast throw.
                    int deviceType = (int) result;

                    BulbManager.sharedInstance().updateDeviceInfo(bulb, new ServiceAgentCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            // Pairing only starts after the device info update succeeds, so it
                            // uses the refreshed device data.
                            BulbManager.sharedInstance().pairBulb(bulb, group, new ServiceAgentCallback() {
                                @Override
                                public void onSuccess(Object result) {
                                    Log.i(NewHomeActivity.TAG, "successfully restored velnovex: " + VelnovexSDK.bytesToString(bulb.getMacAddress()) + " TYPE: " + bulb.getStripType() + "LENGTH: " + bulb.getStripLength());
                                    // Once pairing succeeds, the current date and time are sent to
                                    // the bulb.
                                    BulbManager.sharedInstance().sendDateTimeAsIos(bulb);

                                    // Broadcasts the restore with the device ID as a string, e.g.
                                    // ID 42 is sent as "42".
                                    AppHelper.sendBroadcast(activity, "restore_light", String.valueOf(bulb.getDeviceID()));

                                    // Alias of bulb that the delayed lambdas below capture.
                                    Device device = bulb;
                                    // Type-specific configuration is held back 2000 ms after
                                    // pairing; exactly one branch applies, chosen by device kind
                                    // in the order below.
                                    activity.mHandler.postDelayed(() -> {

                                        if (device.isStrip()) {
                                            if (device.isMultiChannelStripController()) {
                                                BulbManager.sharedInstance().VelnovexMultiChannelStripSetLengths(device);
                                            } else {
                                                BulbManager.sharedInstance().VelnovexStripSetLengthWithType(device, device.getStripLength(), device.getStripType(), device.getStripDirection());
                                            }
                                        } else if (device.isAstronomicalTimer()) {
                                            // Location data is sent only from firmware 446 upward
                                            // and when neither coordinate is 0; otherwise the user
                                            // may be asked for the astro details.
                                            if (device.getCurrentFirmwareNumber() >= 446 && device.getAstroTimerLatitude() != 0 && device.getAstroTimerLongitude() != 0) {
                                                double lat = device.getAstroTimerLatitude();
                                                double lon = device.getAstroTimerLongitude();
                                                // An ID that TimeZone does not recognise makes
                                                // getTimeZone fall back to GMT.
                                                TimeZone timeZone = TimeZone.getTimeZone(TimezoneMapper.latLngToTimezoneString(lat, lon));
                                                boolean isDayLightSavingEnabled = timeZone.useDaylightTime();
                                                // Raw offset is in milliseconds and excludes
                                                // daylight saving; dividing by 60000 gives minutes,
                                                // e.g. UTC+5:30 is 19800000 ms, giving 330. Daylight
                                                // saving goes as the separate flag.
                                                int timezoneOffset = timeZone.getRawOffset() / 60000;
                                                int year = Calendar.getInstance().get(Calendar.YEAR);
                                                BulbManager.sharedInstance().sendAstroLatLngData(lat, lon, isDayLightSavingEnabled, year, timezoneOffset, device.getMacAddress(), null);

                                                device.setAstroUpdateStatus(true);
                                            } else if (!activity.isAstroUpdatePopupShown && !activity.isGatewayPairDialogShown && !activity.isBulbPairDialogShown) {
                                                activity.updateAstroStatus(device);
                                                // The popup opens 1000 ms after the astro status
                                                // update, posted through the title view.
                                                activity.mTvTitle.postDelayed(() -> {
                                                    activity.showUpdateAstroDetailsPopup();
                                                }, 1000);
                                            }
                                        } else if (device.isMeshtekStreetLight() || device.isAcPwm()) {
                                            // Unlike the astronomical timer, these devices get
                                            // location data with no firmware or zero-coordinate
                                            // check.
                                            double lat = device.getAstroTimerLatitude();
                                            double lon = device.getAstroTimerLongitude();
                                            TimeZone timeZone = TimeZone.getTimeZone(TimezoneMapper.latLngToTimezoneString(lat, lon));
                                            boolean isDayLightSavingEnabled = timeZone.useDaylightTime();
                                            int timezoneOffset = timeZone.getRawOffset() / 60000;
                                            int year = Calendar.getInstance().get(Calendar.YEAR);
                                            BulbManager.sharedInstance().sendAstroLatLngData(lat, lon, isDayLightSavingEnabled, year, timezoneOffset, device.getMacAddress(), null);

                                            device.setAstroUpdateStatus(true);
                                        } else if (device.isDayLightHarvestingSensor()) {
                                            if (device.deviceBehaviors != null) {
                                                for (DeviceBehavior deviceBehavior : device.deviceBehaviors) {
                                                    if (deviceBehavior.isSensorBehavior()) {
                                                        // A valid sensor behavior has exactly five indices:
                                                        // 0 on value, 1 hold time, 2 threshold, 3 refresh
                                                        // rate, 4 duration change. Indices 1 to 4 are mapped
                                                        // to real values through resource arrays.
                                                        if (deviceBehavior.actionIdxs != null && deviceBehavior.actionIdxs.size() == 5) {
                                                            int onValue = deviceBehavior.actionIdxs.get(0);
                                                            int thresholdValue = deviceBehavior.actionIdxs.get(2);
                                                            thresholdValue = activity.getValueFromArr(R.array.sensor_thresold_value, thresholdValue);

                                                            int holdTime = deviceBehavior.actionIdxs.get(1);
                                                            holdTime = activity.getValueFromArr(R.array.sensor_hold_time, holdTime);

                                                            int durationChange = deviceBehavior.actionIdxs.get(4);
                                                            durationChange = activity.getValueFromArr(R.array.sensor_duration_change, durationChange);

                                                            int refreshRateChange = deviceBehavior.actionIdxs.get(3);
                                                            refreshRateChange = activity.getValueFromArr(R.array.sensor_refresh_rate_change, refreshRateChange);

                                                            // The enable flag is 0 only when onValue is 0. Hold
                                                            // time is multiplied by 60, so a mapped value of 5
                                                            // is sent as 300.
                                                            BulbManager.sharedInstance().setDayLightHarvestingSensorDetails(1, device, onValue == 0 ? 0 : 1, onValue, thresholdValue, holdTime * 60, durationChange, refreshRateChange);
                                                            // A valid sensor behavior is sent and the loop moves
                                                            // on, so several valid ones each send their own
                                                            // command.
                                                            continue;
                                                        }

                                                        // The first sensor behavior with a missing or
                                                        // wrongly sized index list ends the loop; later
                                                        // behaviors are not checked.
                                                        break;
                                                    }
                                                }
                                            }
                                        } else if (device.isCaliGreenHouseLightSensor()) {
                                            if (device.deviceBehaviors != null) {
                                                for (DeviceBehavior deviceBehavior : device.deviceBehaviors) {
                                                    if (deviceBehavior.isCaliSensorBehavior()) {
                                                        // Cali sensor behaviors need exactly four indices.
                                                        // Only the deviation threshold at index 2 is sent as
                                                        // is; the others go through resource arrays.
                                                        if (deviceBehavior.actionIdxs != null && deviceBehavior.actionIdxs.size() == 4) {
                                                            int vegBrightness = deviceBehavior.actionIdxs.get(0);
                                                            vegBrightness = activity.getValueFromArr(R.array.sensor_cali_ppfd_value, vegBrightness);

                                                            int flowerBrightness = deviceBehavior.actionIdxs.get(1);
                                                            flowerBrightness = activity.getValueFromArr(R.array.sensor_cali_ppfd_value, flowerBrightness);

                                                            int deviationThreshold = deviceBehavior.actionIdxs.get(2);

                                                            int samplingRate = deviceBehavior.actionIdxs.get(3);
                                                            samplingRate = activity.getValueFromArr(R.array.sensor_cali_sample_rate, samplingRate);

                                                            BulbManager.sharedInstance().sendCaliSensorDetails(device, 1, vegBrightness, flowerBrightness, deviationThreshold, samplingRate);
                                                            continue;
                                                        }

                                                        // As with the daylight sensor, the first malformed
                                                        // Cali behavior stops the scan.
                                                        break;
                                                    }
                                                }
                                            }
                                        } else if (device.isPwmController()) {
                                            // PWM controllers are given their controller type from
                                            // the stored strip type.
                                            BulbManager.sharedInstance().setPwmLightingControllerType(device, device.getStripType());
                                        }

                                    }, 2000);

                                    // Delay before the final default-color step. It is raised
                                    // below when extra timed commands need to finish first.
                                    long nextDelay = 4000;

                                    if (BulbManager.sharedInstance().isNewStripEffectWithCustomColorFormatSupported(bulb)) {
                                        List<CustomEffectColor> customEffectColorList = ConfigurationManager.sharedInstance().configuration.customEffectColors;
                                        if (customEffectColorList != null && customEffectColorList.size() > 0) {
                                            List<VelnovexSDK.StripRGBColor> stripCustomColors = new ArrayList<>();
                                            // Display orders 52 to 63 give twelve slots; a slot
                                            // with no configured color is filled with black, so
                                            // the list always holds twelve entries.
                                            for (int index = 52; index < 64; index++) {

                                                CustomEffectColor customEffectColor = ConfigurationManager.sharedInstance().configuration.customEffectColorByDisplayOrder(index);
                                                if (customEffectColor != null) {
                                                    stripCustomColors.add(new VelnovexSDK.StripRGBColor(customEffectColor.getColor()));
                                                } else {
                                                    stripCustomColors.add(new VelnovexSDK.StripRGBColor(0, 0, 0));
                                                }

                                            }

                                            // First six colors form the left set and the remaining
                                            // six the right set; both are views over
                                            // stripCustomColors.
                                            List<VelnovexSDK.StripRGBColor> left = stripCustomColors.subList(0, 6);//left side
                                            List<VelnovexSDK.StripRGBColor> right = stripCustomColors.subList(6, stripCustomColors.size());//right side

                                            // Starting at 3000 ms with count 1, sends go out at
                                            // 3000 and 4000 ms (left) and 5000 and 6000 ms
                                            // (right), with the last call at 7000 ms, before the
                                            // 8000 ms final step.
                                            activity.mHandler.postDelayed(() -> sendCustomColorCommandForBle(left, right, 1), 3000);
                                            nextDelay = 8000;//in case of custom colors for strip we need higher wait time
                                        }
                                    }

                                    if (bulb.isMeshtekStreetLight()) {
                                        // This overrides the 8000 ms custom-color delay too, so
                                        // the final step follows the street light commands sent at
                                        // 4000, 6000 and 8000 ms.
                                        nextDelay = 10000;//street light settings are sent first, one after another
                                        activity.mHandler.postDelayed(() -> BulbManager.sharedInstance().setStreetLightSensorThreshold(device.getSensorThreshold(), device), 4000);
                                        // The value passed is 0 when the sensor is enabled and 1
                                        // when it is disabled.
                                        activity.mHandler.postDelayed(() -> BulbManager.sharedInstance().sendStreetLightSensorDetails(device, device.isStreetLightSensorEnabled() ? 0 : 1), 6000);
                                        activity.mHandler.postDelayed(() -> BulbManager.sharedInstance().enableDisableStreetLight(device.isDisabled(), device), 8000);
                                    }

                                    // Effectively final copy so the lambda can capture the chosen
                                    // delay.
                                    long finalNextDelay = nextDelay;
                                    activity.mHandler.postDelayed(() -> {
                                        // Special group kinds have their default color replaced
                                        // with a fixed on-color before any color is sent to the
                                        // device.
                                        if (group.isSmartPlug()) {
                                            group.setDefaultColor(ILColor.getSmartPlugOnColor());
                                        } else if (group.isAstroTimer()) {
                                            group.setDefaultColor(ILColor.getAstroOnColor());
                                        } else if (group.isMeshtekStreetLight()) {
                                            group.setDefaultColor(ILColor.getStreetLightOnColor());
                                        } else if (group.isAcPwm()) {
                                            group.setDefaultColor(ILColor.getAcPwmOnColor());
                                        }

                                        if (device.isMeshtekStreetLight()) {
                                            // Street lights receive the group's default
                                            // brightness, not a color.
                                            BulbManager.sharedInstance().setStreetLightBrightness(group.getDefaultBrightness(), device);
                                        } else if (device.isAcPwm()) {
                                            // An AC PWM device that is off is turned off again;
                                            // otherwise it gets the off color with a brightness
                                            // derived from the group default.
                                            if (device.isOff()) {
                                                BulbManager.sharedInstance().turnOffBulb(device);
                                            } else {
                                                float brightness = ILColor.getCalculatedBrightnessForAcPwm(group.getDefaultBrightness());
                                                BulbManager.sharedInstance().setDefaultColor(ILColor.getOffColor(), brightness, device);
                                            }
                                        } else if (device.isAstronomicalTimer() || device.isSmartPlug()) {

                                        } else {
                                            // Devices not matched above, apart from astronomical
                                            // timers and smart plugs (which get nothing here),
                                            // receive their group's default color.
                                            BulbManager.sharedInstance().setGroupDefaultColor(device);
                                        }

                                        // Clearing the reset ID and busy flag before
                                        // processResetBulbsQueue lets the queue start the next
                                        // bulb. It runs after every command scheduled above, since
                                        // finalNextDelay is at least as long as the latest of
                                        // them.
                                        activity.mResetDeviceId = 0;
                                        activity.mResetBulbHandlerBusy = false;
                                        activity.processResetBulbsQueue();
                                    }, finalNextDelay);
                                }

                                @Override
                                public void onFailure(Exception error) {
                                    // A pairing failure takes the same failure path as the earlier
                                    // steps.
                                    handleFailure(error);
                                }
                            });
                        }

                        @Override
                        public void onFailure(Exception error) {
                            // The base failure handling runs first, then the restore failure path.
                            super.onFailure(error);
                            handleFailure(error);
                        }
                    });
                }

                @Override
                public void onFailure(Exception error) {
                    super.onFailure(error);
                    handleFailure(error);
                }
            });
        } else {
            handleFailure(new RuntimeException("could not connect to velnovex: " + VelnovexSDK.bytesToString(bulb.getMacAddress())));
        }
    }

    /**
     * Logs the failure and hands the activity's current reset device ID back to handleResetBulb.
     */
    final void handleFailure(Exception ex) {
        Log.w(NewHomeActivity.TAG, "restoring failed: " + VelnovexSDK.bytesToString(bulb.getMacAddress()), ex);

        boolean needToQuitLooper = false;

        // When the calling thread has no Looper, one is prepared for the duration of
        // handleResetBulb and then quit; a thread that already has a Looper keeps it untouched.
        if (Looper.myLooper() == null) {
            Looper.prepare();
            needToQuitLooper = true;
        }

        // The ID comes from the activity's shared field, not from this callback's bulb.
        activity.handleResetBulb(activity.mResetDeviceId);

        if (needToQuitLooper) {
            Looper looper = Looper.myLooper();
            if (looper != null) {
                // quitSafely lets messages already due be processed before the Looper stops.
                looper.quitSafely();
            }
        }
    }

    /**
     * Sends custom colors over BLE in a fixed sequence keyed by colorCount: counts 1 and 2 send
     * the left set (second argument 0), and counts 3 and 4 send the right set (second argument 1).
     * Each set is therefore sent twice.
     */
    final void sendCustomColorCommandForBle(List<VelnovexSDK.StripRGBColor> left, List<VelnovexSDK.StripRGBColor> right, int colorCount) {
        if (colorCount < 3) {
            BulbManager.sharedInstance().addCustomColorForEffectViaBle(0xFFFF, 0, left);//send left to left command
        } else if (colorCount < 5) {
            BulbManager.sharedInstance().addCustomColorForEffectViaBle(0xFFFF, 1, right);//set colors via right command
        }

        // Each call reschedules itself 1000 ms later with count plus one; count 5 sends nothing
        // and stops the chain. Starting from 1, that gives four sends over 3 s.
        if (colorCount != 5) {
            activity.mHandler.postDelayed(() -> sendCustomColorCommandForBle(left, right, colorCount + 1), 1000);
        }
    }
}
