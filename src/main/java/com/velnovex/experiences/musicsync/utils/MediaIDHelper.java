/*
 * Builds and parses the string ids of the music browser. createMediaID joins a category path and
 * an optional track id, and the other methods split such an id back apart. Every parser cuts at
 * the last '|' first and then splits the rest at the first '/' only, so they agree on which part
 * is the track and which is the path.
 */
package com.velnovex.experiences.musicsync.utils;

/**
 * Media ids of the music browser. A browsable id is a category path, such as "__BY_ALBUM__" or
 * "__BY_ALBUM__/Blue"; a playable id adds the track id after '|', such as "__BY_ALBUM__/Blue|42".
 * Ids have at most two levels, so the value after the first '/' may itself hold '/' (an artist
 * such as "AC/DC"); track ids never hold '|'.
 */
public class MediaIDHelper {

    private static final char CATEGORY_SEPARATOR = '/';
    private static final char LEAF_SEPARATOR = '|';

    private MediaIDHelper() {
    }

    /**
     * Joins the categories with '/' and, when musicID is not null, appends '|' and musicID. A
     * null category is left out.
     */
    public static String createMediaID(String musicID, String... categories) {
        StringBuilder sb = new StringBuilder();
        // With no categories the id is just '|' and the track id, such as "|42".
        if (categories != null) {
            for (String category : categories) {
                if (category == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(CATEGORY_SEPARATOR);
                }
                sb.append(category);
            }
        }
        if (musicID != null) {
            sb.append(LEAF_SEPARATOR).append(musicID);
        }
        return sb.toString();
    }

    /**
     * The track id after '|', or null for a browsable id.
     */
    public static String extractMusicIDFromMediaID(String mediaID) {
        int pos = mediaID.lastIndexOf(LEAF_SEPARATOR);
        return pos >= 0 ? mediaID.substring(pos + 1) : null;
    }

    /**
     * The category path of the id, for example ["__BY_ALBUM__", "Blue"] for "__BY_ALBUM__/Blue|42".
     */
    public static String[] getHierarchy(String mediaID) {
        int pos = mediaID.lastIndexOf(LEAF_SEPARATOR);
        if (pos >= 0) {
            mediaID = mediaID.substring(0, pos);
        }
        // The limit of 2 keeps later '/' in the value: "__BY_ARTIST__/AC/DC|7" gives
        // ["__BY_ARTIST__", "AC/DC"], and a bare "__BY_ALBUM__" gives a one-element array.
        return mediaID.split(String.valueOf(CATEGORY_SEPARATOR), 2);
    }

    /**
     * The value of a two-level category id ("Blue" for "__BY_ALBUM__/Blue"), or null for any other
     * depth.
     */
    public static String extractBrowseCategoryValueFromMediaID(String mediaID) {
        String[] hierarchy = getHierarchy(mediaID);
        // One element means a root category; the split never yields more than two.
        return hierarchy.length == 2 ? hierarchy[1] : null;
    }

    /**
     * True when the id holds no '|', whatever its depth: "__BY_ALBUM__/Blue" is browsable and
     * "__BY_ALBUM__/Blue|42" is not.
     */
    public static boolean isBrowseable(String mediaID) {
        return mediaID.indexOf(LEAF_SEPARATOR) < 0;
    }
}
