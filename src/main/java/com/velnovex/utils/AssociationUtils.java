/*
 * Resolves a location string to an index in LOCATIONS by a case-insensitive linear search, then
 * uses that one index for everything else: the canonical description, the icon from the parallel
 * LOCATION_ICONS array and, through the case numbers in getColorForLocation, the default color.
 * All three lookups agree for any input, and an unmatched string always lands on the last slot.
 * Schedule names come from a separate switch and share no state.
 */
package com.velnovex.utils;

import com.velnovex.blueroots.R;
import com.velnovex.data.models.ILColor;

/**
 * What goes with a group location (the description strings GroupLocationFragment stores, e.g.
 * "Living Room"): its icon, its default color and its description; plus schedule type names.
 * Location names match ignoring case; an unknown or null location counts as "Other".
 */
public class AssociationUtils {

    /**
     * Must stay the last element of LOCATIONS, because indexOfLocation falls back to the last
     * index; that fallback is what makes unknown names read as "Other".
     */
    private static final String OTHER = "Other";

    /**
     * The order matters. LOCATION_ICONS is read at the same index, and getColorForLocation names
     * positions 0, 1, 3 and 5 directly, so inserting a room shifts both.
     */
    private static final String[] LOCATIONS = {
            "Bedroom", "Living Room", "Kitchen", "Dining Room", "Bathroom",
            "Media Room", "Study", "Hallway", "Outdoor", OTHER};

    private static final int[] LOCATION_ICONS = {
            R.drawable.ic_location_bedroom, R.drawable.ic_location_living_room,
            R.drawable.ic_location_kitchen, R.drawable.ic_location_dining_room,
            R.drawable.ic_location_bathroom, R.drawable.ic_location_media_room,
            R.drawable.ic_location_study, R.drawable.ic_location_hallway,
            R.drawable.ic_location_outdoor, R.drawable.ic_location_other};

    private static int indexOfLocation(String location) {
        for (int i = 0; i < LOCATIONS.length; i++) {
            // equalsIgnoreCase returns false for null, so a null location matches nothing and
            // reaches the fallback. For example, "KITCHEN" gives 2 and "Garage" gives 9.
            if (LOCATIONS[i].equalsIgnoreCase(location)) {
                return i;
            }
        }
        return LOCATIONS.length - 1;
    }

    public static String getDefaultLocationAsOther() {
        return OTHER;
    }

    /**
     * Normalises spelling: "living room" comes back as "Living Room", and anything unknown comes
     * back as "Other".
     */
    public static String getLocationDescription(String location) {
        return LOCATIONS[indexOfLocation(location)];
    }

    /**
     * Rooms for relaxing (bedroom, living, dining and media room) default to candlelight, the
     * others to white.
     */
    public static ILColor getColorForLocation(String location) {
        switch (indexOfLocation(location)) {
            case 0:
            case 1:
            case 3:
            case 5:
                return ILColor.candlelightColor();
            default:
                return ILColor.whiteColor();
        }
    }

    public static int getResIdForLocation(String location) {
        return LOCATION_ICONS[indexOfLocation(location)];
    }

    /**
     * Returns the same drawable as getResIdForLocation; the dashboard and extra-small variants
     * share one icon set.
     */
    public static int getResIdForLocationForDashboard(String location) {
        return LOCATION_ICONS[indexOfLocation(location)];
    }

    public static int getExtraSmallResIdForLocation(String location) {
        return LOCATION_ICONS[indexOfLocation(location)];
    }

    /**
     * Name of a ScheduleItem type, as the schedule list shows it.
     */
    public static String getScheduleNameByType(int type) {
        switch (type) {
            case 0:
                return "Color";
            case 1:
                return "White";
            case 2:
                return "Effect";
            case 3:
                return "Preset";
            case 4:
                return "Scene";
            case 5:
                return "Turn Off";
            case 6:
                return "Turn On";
            case 7:
                return "Theme";
            case 8:
                return "Circadian";
            case 9:
                return "Candlelight";
            default:
                // Any type outside 0 to 9, negative ones included, gets this generic label.
                return "Schedule";
        }
    }
}
