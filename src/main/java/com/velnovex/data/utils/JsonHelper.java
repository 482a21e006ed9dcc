/*
 * Rebuilds strip color lists from stored JSON in one of two formats. Effect colors are palette
 * indices that are looked up in the shared SwatchManager palette. Plain color lists are hex
 * strings that go straight into the StripRGBColor constructor. Both methods return a new list and
 * keep no state.
 */
package com.velnovex.data.utils;

import android.text.TextUtils;

import co.velnovex.logger.Log;

import com.velnovex.data.managers.SwatchManager;
import com.velnovex.sdk.VelnovexSDK;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonHelper {

    /**
     * Reads an effect "colors" array as ScheduleItem.getEffectColorIndexArray writes it: each entry
     * is a strip palette index, stored as a string ("5") or a number. Each index is turned back into
     * its palette color, so the index must lie inside the strip palette.
     */
    public static List<VelnovexSDK.StripRGBColor> getEffectColorsFromArray(JSONArray array) {
        List<VelnovexSDK.StripRGBColor> colors = new ArrayList<>();
        // An empty array gives an empty list; a null array throws here.
        for (int i = 0; i < array.length(); i++) {
            // org.json's optInt turns a numeric string into its number and gives 0 for an entry
            // that cannot be converted, so such an entry becomes palette index 0.
            colors.add(SwatchManager.sharedManager().getStripRgbColor(array.optInt(i)));
        }
        return colors;
    }

    /**
     * Reads a stored JSON array of hex colors as StripRGBColor.getColorString writes them, e.g.
     * ["FF8000","0000FF"]. A missing or unparsable value gives an empty list.
     */
    public static List<VelnovexSDK.StripRGBColor> getRgbColor(String colorArrayString) {
        List<VelnovexSDK.StripRGBColor> colors = new ArrayList<>();
        // Null and the empty string both take this early return.
        if (TextUtils.isEmpty(colorArrayString)) {
            return colors;
        }
        try {
            JSONArray array = new JSONArray(colorArrayString);
            for (int i = 0; i < array.length(); i++) {
                colors.add(new VelnovexSDK.StripRGBColor(array.getString(i)));
            }
        } catch (JSONException e) {
            // A parse error is logged together with the raw input and not rethrown, so callers
            // always get a list back.
            Log.e("JsonHelper", "Unable to parse colors: " + colorArrayString, e);
        }
        return colors;
    }
}
