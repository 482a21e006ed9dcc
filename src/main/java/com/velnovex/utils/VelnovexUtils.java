/*
 * Feature gates that decide, from device categories and firmware numbers, whether the app offers a
 * feature for a selection of devices or for one device. Most methods return true as soon as one
 * qualifying device is found; isEffectDefaultColorSupported and the default branch of
 * isYearRangeSupported instead fail as soon as one device falls short. Several methods return
 * false for a null list, but isNewAstroScheduleSupported and isYearRangeSupported call size() and
 * so need a non-null list.
 */
package com.velnovex.utils;

import co.velnovex.logger.Log;

import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Effect;

import java.util.List;

public class VelnovexUtils {

    /**
     * Two vetoes run before the device loop: a non-strip effect with any MR16 in the list, and a
     * candle effect, each return false. The loop then returns true for the first device meeting
     * its threshold, strip 417, PWM or wall washer 422, analog 429; for example PWM at 421 plus
     * strip at 417 gives true through the strip.
     */
    public static boolean isEffectDetailsSupported(List<Device> devices, Effect effect, boolean showForStrip) {

        if (!effect.isStripEffect() && isMr16Present(devices)) {
            return false;
        }

        if (effect.isBulbCandleLightEffect()) {
            return false;
        }

        for (Device device : devices) {

            if (device.isStrip()) {
                if (device.getCurrentFirmwareNumber() >= 417) {
                    return true;
                }
            } else if (device.isPwmController() || device.isWallWasher()) {
                if (device.getCurrentFirmwareNumber() >= 422) {
                    return true;
                }
            } else if (device.isAnalogController()) {
                if (device.getCurrentFirmwareNumber() >= 429) {
                    return true;
                }
            } else if (device.isStrip() && showForStrip) {
                return true;
            }
        }

        return false;
    }

    public static boolean isMr16Present(List<Device> devices) {
        if (devices == null) {
            return false;
        }

        for (Device device : devices) {
            if (device.isMr16()) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when any device qualifies: smart plugs at any firmware, PWM controllers and wall
     * washers from 424, strips from 425, analog controllers from 431. A null or empty list gives
     * false.
     */
    public static boolean isCalenderScheduleSupported(List<Device> devices) {
        if (devices == null) {
            return false;
        }

        for (Device device : devices) {
            if (device.isStrip()) {
                if (device.getCurrentFirmwareNumber() >= 425) {
                    return true;
                }
            }
            if (device.isPwmController()) {
                if (device.getCurrentFirmwareNumber() >= 424) {
                    return true;
                }
            }
            if (device.isWallWasher()) {
                if (device.getCurrentFirmwareNumber() >= 424) {
                    return true;
                }
            }
            if (device.isAnalogController()) {
                if (device.getCurrentFirmwareNumber() >= 431) {
                    return true;
                }
            }
            if (device.isSmartPlug()) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only if some MR16 reports firmware 433 or higher.
     */
    public static boolean isNewMr16EffectSupported(List<Device> devices) {
        if (devices == null) {
            return false;
        }

        for (Device device : devices) {
            if (device.isMr16()) {
                if (device.getCurrentFirmwareNumber() >= 433) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isPwmPresent(List<Device> devices) {
        if (devices == null) {
            return false;
        }

        for (Device device : devices) {
            if (device.isPwmController()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts from true and looks for a reason to refuse: a strip effect with index 180, or any
     * strip below firmware 460. A null effect or a null or empty list cannot refuse, so the result
     * is true; [strip 470, strip 459] gives false through the second strip.
     */
    public static boolean isEffectDefaultColorSupported(Effect effect, List<Device> devices) {

        if (effect != null && effect.isStripEffect()) {
            if (effect.getIndex() == 180) {
                return false;
            }
        }

        if (devices != null && !devices.isEmpty()) {
            for (Device device : devices) {
                if (device.isStrip()) {
                    if (device.getCurrentFirmwareNumber() < 460) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * The comparison is strict, so a strip at exactly 460 fails here although it passes
     * isEffectDefaultColorSupported.
     */
    public static boolean isNewStripEffectSupported(List<Device> devices) {
        if (devices == null) {
            return false;
        }

        for (Device device : devices) {
            if (device.isStrip()) {
                if (device.getCurrentFirmwareNumber() > 460) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isNewStripEffectColorsSupported(List<Device> devices) {
        if (devices == null) {
            return false;
        }

        // Only the null guard is local; the decision belongs to the shared BulbManager instance.
        return BulbManager.sharedInstance().isNewStripEffectFormatSupported(devices);
    }

    /**
     * An empty list skips the loop and returns false; otherwise any astronomical timer at 446 or
     * above gives true.
     */
    public static boolean isNewAstroScheduleSupported(List<Device> devices) {

        if (devices.size() > 0) {
            for (Device device : devices) {
                if (device.isAstronomicalTimer()) {
                    if (device.getCurrentFirmwareNumber() >= 446) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * A configured gateway that reports no multi-year support vetoes every type before the devices
     * are examined. Types 1, 2, 5 and 6 then need just one qualifying device of their category,
     * while every other type needs all devices to pass; an empty list gives false on every path.
     */
    public static boolean isYearRangeSupported(int endYearType, List<Device> devices) {
        Log.i("isYearRangeSupported",""+endYearType);
        if (SocketManager.sharedManager().isGatewayConfigured()) {
            if (!SocketManager.sharedManager().isMultiYearFeatureSupportedInThisBsp()) {
                return false;
            }
        }

        if (endYearType == 1) { // Astro timer
            if (devices.size() > 0) {
                for (Device device : devices) {
                    if (device.isAstronomicalTimer()) {
                        if (device.getCurrentFirmwareNumber() >= 446) {
                            return true;
                        }
                    }
                }
            }

            return false;

        } else if (endYearType == 2) { // Smart plug
            if (devices.size() > 0) {
                for (Device device : devices) {
                    if (device.isSmartPlug()) {
                        // Strictly above 429 here, while type 4 below rejects 429 and under, so
                        // both accept 430 and up.
                        if (device.getCurrentFirmwareNumber() > 429) {
                            return true;
                        }
                    }
                }
            }

            return false;

        } else if (endYearType == 5) { // Street lights
            if (devices.size() > 0) {
                for (Device device : devices) {
                    if (device.isMeshtekStreetLight()) {
                        if (device.getCurrentFirmwareNumber() >= 453) {
                            return true;
                        }
                    }
                }
            }

            return false;
        } else if (endYearType == 6) {
            // Ac pwm dimmers
            if (devices.size() > 0) {
                for (Device device : devices) {
                    // AC PWM dimmers qualify at any firmware.
                    if (device.isAcPwm()) {
                        return true;
                    }
                }
            }

            return false;

        } else { // Other supported devices

            // Every device must clear the limit of each category it belongs to, and a device in
            // none of them adds no limit; [analog 445, strip 463] gives false, since 445 is above
            // 444 but 463 is not above 463.
            if (devices.size() > 0) {
                for (Device device : devices) {
                    if (device.isAnalogController())
                        if (device.getCurrentFirmwareNumber() <= 444) {
                            return false;
                        }

                    if (device.isPwmController())
                        if (device.getCurrentFirmwareNumber() <= 436) {
                            return false;
                        }

                    if (device.isStrip())
                        if (device.getCurrentFirmwareNumber() <= 463) {
                            return false;
                        }

                    if (device.isWallWasher())
                        if (device.getCurrentFirmwareNumber() <= 430) {
                            return false;
                        }

                    // Smart plugs limit only type 4; for other default-branch types a smart plug
                    // at any firmware passes.
                    if (endYearType == 4) { // Smart Plug
                        if (device.isSmartPlug())
                            if (device.getCurrentFirmwareNumber() <= 429) {
                                return false;
                            }
                    }
                }
                return true;
            }

            return false;
        }
    }

    public static void clearCookies(){
    }

    /**
     * Strictly above 453, so a street light at 453 fails here although it passes the type 5
     * year-range check, which accepts 453 or more.
     */
    public static boolean isDeviceDisableSupported(Device device) {
        if (device.isMeshtekStreetLight()) {
            if (device.getCurrentFirmwareNumber() > 453) {
                return true;
            }
        }

        return false;
    }

    public static boolean isStreetLightSensorThresholdSupported(Device device) {
        if (device.isMeshtekStreetLight()) {
            if (device.getCurrentFirmwareNumber() > 453) {
                return true;
            }
        }

        return false;
    }

    /**
     * List form of the single-device check: true if any street light is above 453, false for a
     * null or empty list.
     */
    public static boolean isDeviceDisableSupported(List<Device> devices) {
        if (devices != null && !devices.isEmpty()) {
            for (Device device : devices) {
                if (device.isMeshtekStreetLight()) {
                    if (device.getCurrentFirmwareNumber() > 453) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

}
