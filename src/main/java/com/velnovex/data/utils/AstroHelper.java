/*
 * Converts astro schedule offsets between two index encodings and turns a current index into the
 * signed seconds the device expects. An old Android index is first mapped with
 * getCompatIndexForOldSchedule, and the result can then go to getOffsetSecondsFromValue. The two
 * methods share the index constants and keep no state.
 */
package com.velnovex.data.utils;

/**
 * Offsets of astro (sunrise/sunset) schedules. A schedule stores the offset as an index
 * (ScheduleItem.timeOffsetIndex, "offset" in its properties); the bulb and the gateway take it as
 * signed seconds ("delta_sec"), negative meaning before the sun event.
 *
 * Current index (shared with iOS and the offset picker), 15-minute steps from two hours before to
 * two hours after: 0 = -120 min, 1 = -105 min, ... 7 = -15 min, 8 = on time, 9 = +15 min, ...
 * 16 = +120 min.
 *
 * Old Android schedules (astro, no "platform" key, not from iOS) stored the index of their own
 * list: 0 = on time, 1..8 = +15..+120 min, 9..16 = -15..-120 min.
 */
public class AstroHelper {

    private static final int STEP_MINUTES = 15;
    /**
     * Midpoint of the 17 current indices: eight steps before, on time, eight steps after.
     */
    private static final int ON_TIME_INDEX = 8;
    private static final int OFFSET_COUNT = 17;

    /**
     * Maps an old Android offset index to the current one, e.g. 1 (+15 min) to 9 and 9 (-15 min)
     * to 7. An index outside the old list maps to "on time".
     */
    public static int getCompatIndexForOldSchedule(int oldIndex) {
        // Old index 0 already means on time, so it shares the fallback with out-of-range values.
        if (oldIndex <= 0 || oldIndex >= OFFSET_COUNT) {
            return ON_TIME_INDEX;
        }
        if (oldIndex <= ON_TIME_INDEX) {
            return ON_TIME_INDEX + oldIndex;
        }
        // Old indices 9..16 count minutes before the event, so they are mirrored around 8, e.g. 12
        // (-60 min) becomes 4.
        return 2 * ON_TIME_INDEX - oldIndex;
    }

    /**
     * Seconds for a current offset index, e.g. 0 gives -7200 and 9 gives 900. An index outside the
     * list gives 0 (on time).
     */
    public static int getOffsetSecondsFromValue(int index) {
        if (index < 0 || index >= OFFSET_COUNT) {
            return 0;
        }
        // Subtracting the on-time index gives the signed step count, e.g. 3 gives (3 - 8) * 15 *
        // 60 = -4500.
        return (index - ON_TIME_INDEX) * STEP_MINUTES * 60;
    }
}
