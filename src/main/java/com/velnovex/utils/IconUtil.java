/*
 * Turns a Device into the Android drawable resource id used to picture it, in on, small on, off
 * and setup forms. Each of the four methods runs the same chain of category predicates in the same
 * order and returns on the first match, so a device that answers true to more than one predicate
 * gets the icon of the earliest. Only a device that matches none of them reaches a switch on its
 * numeric device type, and a type with no case gets a transparent placeholder. Most categories
 * keep one drawable in every form; the forms differ only for generic strips, the typed bulbs and
 * the small PAR36 icon.
 */
package com.velnovex.utils;

import com.velnovex.blueroots.R;
import com.velnovex.data.models.Device;

/**
 * Holds no state: every method reads only the Device it is given, and a null Device throws
 * NullPointerException at the first predicate call.
 */
public class IconUtil {
    /**
     * Returns the on-state icon by running the checks from repeater down to AC PWM dimmer, then
     * the device type switch, then the placeholder returned at the end.
     */
    public static int getOnBulbIcon(Device device) {

        // The order of these checks is the tie-break: a device for which both isRepeater and
        // isStrip are true gets the repeater icon, because the chain stops at the first true
        // branch.
        if (device.isRepeater()) {
            return R.drawable.ic_repeater;
        } else if (device.isBleRemote()) {
            return R.drawable.ic_remote;
        } else if (device.isAstronomicalTimer()) {
            return R.drawable.ic_astro_timer;
        } else if (device.isMr16()) {
            // Within the MR16 category PAR36 is tested before bi-pin, and an MR16 that is neither
            // gets the generic MR16 drawable.
            if (device.isTypePar36()) {
                return R.drawable.ic_par_36_icon;
            } else if (device.isTypeBiPin()) {
                return R.drawable.ic_bi_pin_bulb;
            } else {
                return R.drawable.ic_mr16;
            }
        } else if (device.isDayLightHarvestingSensor()) {
            return R.drawable.ic_wala_sensor;
        } else if (device.isSmartPlug()) {
            return R.drawable.ic_smart_plug;
        } else if (device.isWallWasher()) {
            return R.drawable.ic_wallwasher;
        } else if (device.isPwmController()) {
            return R.drawable.ic_pwm;
        } else if (device.isAnalogController()) {
            return R.drawable.ic_analog;
        } else if (device.isCaliGreenHouseLightSensor()) {
            return R.drawable.ic_cali_sensor;
        } else if (device.isStrip()) {
            // C9 and patio-light strips use the same drawable in all four methods; only the
            // remaining strips get a state-specific strip icon, here the on one.
            if (device.isStripTypeC9()) {
                return R.drawable.ic_strip_c9;
            } else if (device.isStripTypePatioLights()) {
                return R.drawable.ic_strip_patio_lights;
            } else {
                return R.drawable.strip_icon_on;
            }
        } else if (device.isMeshtekStreetLight()) {
            return R.drawable.ic_street_light;
        } else if (device.isAcPwm()) {
            return R.drawable.ic_ac_pwm_dimmer;
        } else {
            // Reached only when every predicate above is false. A type value without a case leaves
            // the switch without returning and ends at the placeholder below; for example a device
            // of type 10 that matches no predicate gets the transparent icon.
            switch (device.getDeviceType()) {
                // A19
                case 2: {
                    return R.drawable.bulb_icon_a19_on;
                }
                // A21
                case 5: {
                    return R.drawable.bulb_icon_a21_on;
                }
                // BR30
                case 3: {
                    return R.drawable.bulb_icon_br30_on;
                }

                // Types 6 and 11 share the generic strip drawable that a strip of no named subtype
                // also gets above.
                case 6:
                case 11: {
                    return R.drawable.strip_icon_on;
                }

                // PAR30
                case 4: {
                    return R.drawable.bulb_icon_par30_on;
                }

                // BR30 Outdoor
                case 7: {
                    return R.drawable.bulb_icon_br30_outdoor_on;
                }

                // Bright White
                case 8: {
                    return R.drawable.bulb_icon_a19_white_on;
                }

                // Warm White
                case 9: {
                    return R.drawable.bulb_icon_br30_white_on;
                }
            }
        }

        // Shared fallback for device types the switch does not list, so every non-null device maps
        // to some drawable.
        return R.drawable.velnovex_icon_transparent;
    }

    /**
     * Same decision chain and same drawables as getOnBulbIcon with one exception, the PAR36
     * branch, which returns a small-size drawable; a change to either method normally needs the
     * same change in the other to keep them in step.
     */
    public static int getOnBulbIconSmall(Device device) {

        if (device.isRepeater()) {
            return R.drawable.ic_repeater;
        } else if (device.isBleRemote()) {
            return R.drawable.ic_remote;
        } else if (device.isAstronomicalTimer()) {
            return R.drawable.ic_astro_timer;
        } else if (device.isMr16()) {
            if (device.isTypePar36()) {
                // The only drawable in this method that differs from getOnBulbIcon.
                return R.drawable.ic_par_36_icon_small;
            } else if (device.isTypeBiPin()) {
                return R.drawable.ic_bi_pin_bulb;
            } else {
                return R.drawable.ic_mr16;
            }
        } else if (device.isDayLightHarvestingSensor()) {
            return R.drawable.ic_wala_sensor;
        } else if (device.isSmartPlug()) {
            return R.drawable.ic_smart_plug;
        } else if (device.isWallWasher()) {
            return R.drawable.ic_wallwasher;
        } else if (device.isPwmController()) {
            return R.drawable.ic_pwm;
        } else if (device.isAnalogController()) {
            return R.drawable.ic_analog;
        } else if (device.isCaliGreenHouseLightSensor()) {
            return R.drawable.ic_cali_sensor;
        } else if (device.isStrip()) {
            if (device.isStripTypeC9()) {
                return R.drawable.ic_strip_c9;
            } else if (device.isStripTypePatioLights()) {
                return R.drawable.ic_strip_patio_lights;
            } else {
                return R.drawable.strip_icon_on;
            }
        } else if (device.isMeshtekStreetLight()) {
            return R.drawable.ic_street_light;
        } else if (device.isAcPwm()) {
            return R.drawable.ic_ac_pwm_dimmer;
        } else {
            switch (device.getDeviceType()) {
                // A19
                case 2: {
                    return R.drawable.bulb_icon_a19_on;
                }
                // A21
                case 5: {
                    return R.drawable.bulb_icon_a21_on;
                }
                // BR30
                case 3: {
                    return R.drawable.bulb_icon_br30_on;
                }
                // PAR30
                case 4: {
                    return R.drawable.bulb_icon_par30_on;
                }
                case 6:
                case 11: {
                    return R.drawable.strip_icon_on;
                }
                // BR30 Outdoor
                case 7: {
                    return R.drawable.bulb_icon_br30_outdoor_on;
                }

                // Bright White
                case 8: {
                    return R.drawable.bulb_icon_a19_white_on;
                }

                // Warm White
                case 9: {
                    return R.drawable.bulb_icon_br30_white_on;
                }
            }
        }

        return R.drawable.velnovex_icon_transparent;
    }

    /**
     * Off-state counterpart of getOnBulbIcon: the chain and fallback are identical, and the result
     * differs only for strips with no named subtype and for the typed bulbs in the switch, which
     * get their off drawables; every other category returns its single drawable.
     */
    public static int getOffBulbIcon(Device device) {

        if (device.isRepeater()) {
            return R.drawable.ic_repeater;
        } else if (device.isBleRemote()) {
            return R.drawable.ic_remote;
        } else if (device.isAstronomicalTimer()) {
            return R.drawable.ic_astro_timer;
        } else if (device.isMr16()) {
            if (device.isTypePar36()) {
                return R.drawable.ic_par_36_icon;
            } else if (device.isTypeBiPin()) {
                return R.drawable.ic_bi_pin_bulb;
            } else {
                return R.drawable.ic_mr16;
            }
        } else if (device.isDayLightHarvestingSensor()) {
            return R.drawable.ic_wala_sensor;
        } else if (device.isSmartPlug()) {
            return R.drawable.ic_smart_plug;
        } else if (device.isWallWasher()) {
            return R.drawable.ic_wallwasher;
        } else if (device.isPwmController()) {
            return R.drawable.ic_pwm;
        } else if (device.isAnalogController()) {
            return R.drawable.ic_analog;
        } else if (device.isCaliGreenHouseLightSensor()) {
            return R.drawable.ic_cali_sensor;
        } else if (device.isStrip()) {
            if (device.isStripTypeC9()) {
                return R.drawable.ic_strip_c9;
            } else if (device.isStripTypePatioLights()) {
                return R.drawable.ic_strip_patio_lights;
            } else {
                // Generic strips get the off drawable, matching cases 6 and 11 below, while C9 and
                // patio-light strips keep their one icon.
                return R.drawable.strip_icon_off;
            }
        } else if (device.isMeshtekStreetLight()) {
            return R.drawable.ic_street_light;
        } else if (device.isAcPwm()) {
            return R.drawable.ic_ac_pwm_dimmer;
        } else {
            switch (device.getDeviceType()) {
                // A19
                case 2: {
                    return R.drawable.bulb_icon_a19_off;
                }
                // A21
                case 5: {
                    return R.drawable.bulb_icon_a21_off;
                }
                // BR30
                case 3: {
                    return R.drawable.bulb_icon_br30_off;
                }
                // PAR30
                case 4: {
                    return R.drawable.bulb_icon_par30_off;
                }
                case 6:
                case 11: {
                    return R.drawable.strip_icon_off;
                }
                // BR30 Outdoor
                case 7: {
                    return R.drawable.bulb_icon_br30_outdoor_off;
                }

                // Bright White
                case 8: {
                    return R.drawable.bulb_icon_a19_white_off;
                }

                // Warm White
                case 9: {
                    return R.drawable.bulb_icon_br30_white_off;
                }
            }
        }

        // Same placeholder as the on-state methods, reached for any type the switch lacks.
        return R.drawable.velnovex_icon_transparent;
    }


    /**
     * Returns the icon shown while a device is being set up; generic strips and the typed bulbs
     * get setup drawables, the rest reuse their single icon. Unlike the other three methods, its
     * switch has a default case, so every path returns inside the chain and no trailing return
     * follows.
     */
    public static int getSetupIcon(Device device) {

        if (device.isRepeater()) {
            return R.drawable.ic_repeater;
        } else if (device.isBleRemote()) {
            return R.drawable.ic_remote;
        } else if (device.isAstronomicalTimer()) {
            return R.drawable.ic_astro_timer;
        } else if (device.isMr16()) {
            if (device.isTypePar36()) {
                return R.drawable.ic_par_36_icon;
            } else if (device.isTypeBiPin()) {
                return R.drawable.ic_bi_pin_bulb;
            } else {
                return R.drawable.ic_mr16;
            }
        } else if (device.isDayLightHarvestingSensor()) {
            return R.drawable.ic_wala_sensor;
        } else if (device.isSmartPlug()) {
            return R.drawable.ic_smart_plug;
        } else if (device.isWallWasher()) {
            return R.drawable.ic_wallwasher;
        } else if (device.isPwmController()) {
            return R.drawable.ic_pwm;
        } else if (device.isAnalogController()) {
            return R.drawable.ic_analog;
        } else if (device.isCaliGreenHouseLightSensor()) {
            return R.drawable.ic_cali_sensor;
        } else if (device.isStrip()) {
            if (device.isStripTypeC9()) {
                return R.drawable.ic_strip_c9;
            } else if (device.isStripTypePatioLights()) {
                return R.drawable.ic_strip_patio_lights;
            } else {
                // Generic strips get the setup strip drawable, the same one cases 6 and 11 return
                // below.
                return R.drawable.strip_icon_setup;
            }
        } else if (device.isMeshtekStreetLight()) {
            return R.drawable.ic_street_light;
        } else if (device.isAcPwm()) {
            return R.drawable.ic_ac_pwm_dimmer;
        } else {
            switch (device.getDeviceType()) {
                // A19
                case 2: {
                    return R.drawable.bulb_icon_a19_off_setup;
                }
                // A21
                case 5: {
                    return R.drawable.bulb_icon_a21_off_setup;
                }
                // BR30
                case 3: {
                    return R.drawable.bulb_icon_br30_off_setup;
                }
                // PAR30
                case 4: {
                    return R.drawable.bulb_icon_par30_off_setup;
                }
                case 6:
                case 11: {
                    return R.drawable.strip_icon_setup;
                }
                // BR30 Outdoor
                case 7: {
                    return R.drawable.bulb_icon_br30_outdoor_off_setup;
                }

                // Bright White
                case 8: {
                    return R.drawable.bulb_icon_a19_white_off_setup;
                }

                // Warm White
                case 9: {
                    return R.drawable.bulb_icon_br30_white_off_setup;
                }
                // Gives unlisted types the same transparent placeholder the other methods return
                // after their switch; for example type 10 yields it here too.
                default: {
                    return R.drawable.velnovex_icon_transparent;
                }
            }
        }
    }
}
