package com.velnovex.sdk;

/**
 * The default color scheme of the lights
 */
enum VelnovexDefaultColorType
{
    /**
     * Three schemes chosen by time of day; declared order sets each ordinal.
     */
    DEFAULT_COLOR_DAY,
    DEFAULT_COLOR_EVENING,
    DEFAULT_COLOR_NIGHT
}
