/*
 * Keeps recently used colour swatches and per-effect colour choices in one private
 * SharedPreferences file and turns palette indexes into colours and back again. Call init with a
 * Context before any read or write, since every preference method uses the SharedPreferences it
 * opens. Recent swatches are stored as a JSON array, effect colour maps as Gson JSON objects, and
 * effect-detail swatches as a JSON array, each under its own key. Any change to the recent-swatch
 * key is sent back out to registered listeners. Two fixed RGB tables, a 31-entry strip palette and
 * a 46-entry custom palette, are rebuilt on each call and serve as the lookup source for the index
 * conversions and the default colours for each effect.
 */
package com.velnovex.data.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import co.velnovex.logger.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnovex.data.models.CustomEffectColor;
import com.velnovex.data.models.EffectSwatch;
import com.velnovex.data.models.Swatch;
import com.velnovex.sdk.VelnovexSDK;

import java.lang.ref.SoftReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Triple;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registers itself as the preference listener in init, so its own writes to the recent-swatch key
 * come back through onSharedPreferenceChanged and reach the listeners.
 */
public class SwatchManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    // SINGLETON
    private static SwatchManager instance;
    /**
     * Listeners are held through SoftReference, so this list does not keep a listener alive on its
     * own; entries whose referent is cleared are skipped when notifying but stay in the list.
     */
    private List<SoftReference<OnSwatchesListUpdated>> mListeners;

    /**
     * Lazily creates the shared instance on first call; the null check sits outside the
     * synchronized block, so only the assignment itself is guarded.
     */
    public static SwatchManager sharedManager() {
        if (instance == null) {

            // CREATE THE SWATCH MANAGER ON FIRST USE
            synchronized (SwatchManager.class) {
                instance = new SwatchManager();
            }

        }
        // RETURN SWATCH MANAGER INSTANCE ...
        return instance;
    }

    /**
     * Remains null until init runs; every getter and setter that touches preferences dereferences
     * it.
     */
    private SharedPreferences mSwatchesPreference;

    /**
     * PREFERENCE FILE AND KEYS WHERE THE SWATCHES ARE STORED
     */
    private static final String KEY_SWATCHES = "KEY_SWATCHES";
    private static final String KEY_STRIP_EFFECT_SWATCHES = "KEY_STRIP_EFFECT_SWATCHES";
    private static final String KEY_STRIP_EFFECT_SWATCHES_WITH_CUSTOM_COLOR = "KEY_STRIP_EFFECT_SWATCHES_WITH_CUSTOM_COLOR";
    private static final String KEY_EFFECT_DETAILS_SWATCHES = "KEY_EFFECT_DETAILS_SWATCHES";

    private static final String PREFS_SWATCHES = "PREFS_SWATCHES";

    /**
     * Called with the freshly reloaded recent-swatch list each time that preference key changes.
     */
    public interface OnSwatchesListUpdated {
        void onSwatchesListUpdated(List<Swatch> swatches);
    }

    /**
     * The constructor is public, so an instance made here is separate from the one returned by
     * sharedManager and has no preferences until its own init call.
     */
    public SwatchManager() {
        mListeners = new ArrayList<>();
    }

    /**
     * The application context is used so the preferences object does not hold on to the caller's
     * Activity or other short-lived context.
     */
    public void init(Context context) {
        mSwatchesPreference = context.getApplicationContext()
                .getSharedPreferences(PREFS_SWATCHES, Context.MODE_PRIVATE);
        // After this call, every later apply on a watched key is reported to
        // onSharedPreferenceChanged.
        mSwatchesPreference.registerOnSharedPreferenceChangeListener(this);
    }

    public List<Swatch> getRecentSwatches() {
        return getSwatchesList(KEY_SWATCHES);
    }

    public void setRecentSwatches(List<Swatch> swatches) {
        setRecentSwatches(swatches, KEY_SWATCHES);
    }

    /**
     * Shared reader for JSON-array swatch keys; when nothing is stored, the default string makes
     * the JSONArray constructor throw, and the catch turns that into an empty list.
     */
    private List<Swatch> getSwatchesList(String keySwatches) {
        /*
         * Here we get data from preferences in app to get the
         * information / or value for the requested key, and return
         * that specified info / or value with the requested key
         *
         * NOTE: The empty double quotation in the 2nd parameter
         * is to return an empty string if the asked value
         * is not found for the requested key.
         */

        // LOAD SET FROM PREFS
        String categoryListString = mSwatchesPreference.getString(keySwatches, "");

        // Any JSONException is treated as having no swatches, whether the key is missing or the
        // stored text is malformed.
        try {
            return Swatch.fromJsonArray(new JSONArray(categoryListString));
        } catch (JSONException e) {
            Log.i("SwatchManager", "There are no swatches available");
            return new ArrayList<>();
        }
    }

    /**
     * Truncates and saves; for example, a 73-item list is cut to its first 50 entries, while a
     * 12-item list is saved whole because Math.min picks 12.
     */
    private void setRecentSwatches(List<Swatch> swatches, String keySwatches) {
        // KEEP ONLY THE FIRST 50 SWATCHES
        swatches = swatches.subList(0, Math.min(50, swatches.size()));

        // CONVERT TO JSON ARRAY AND SAVE TO PREFS
        mSwatchesPreference
                .edit()
                .putString(keySwatches, Swatch.toJsonArray(swatches).toString())
                .apply();
    }

    /**
     * Reads the map stored under the plain strip-effect key; it returns null rather than an empty
     * map when nothing has been saved.
     */
    public HashMap<String, String> getStripEffectColors() {
        return getEffectWatches(KEY_STRIP_EFFECT_SWATCHES);
    }

    public void setStripEffectColors(HashMap<String,String> swatches) {
        setStripEffectColors(swatches, KEY_STRIP_EFFECT_SWATCHES);
    }

    /**
     * Public overload that writes any HashMap under a caller-chosen key; setEffectColorIndexes
     * reuses it for the custom-colour key.
     */
    public void setStripEffectColors(HashMap<String,String> swatches, String keySwatches) {
        // CONVERT TO JSON AND SAVE TO PREFS
        String swatchData = convertSwatchListToString(swatches);
        mSwatchesPreference
                .edit()
                .putString(keySwatches, swatchData)
                .apply();
    }

    /**
     * Serialises the map as a Gson JSON object, for example {"a":"1"}, which is the format
     * convertStringToHashMap reads back.
     */
    public String convertSwatchListToString(HashMap<String,String> swatches) {
        Gson gson = new Gson();
        return gson.toJson(swatches);
    }

    /**
     * Loads a Gson-encoded map from the given key; an absent key passes the empty default string
     * to Gson, which returns null.
     */
    private HashMap<String,String> getEffectWatches(String keySwatches) {

        String swatchData = mSwatchesPreference.getString(keySwatches, "");

        HashMap<String, String> swatchesHashMap = convertStringToHashMap(swatchData);


        return swatchesHashMap;
    }

    /**
     * The anonymous TypeToken subclass keeps the generic HashMap<String, String> type so Gson
     * builds a map with String values; a string that is not valid JSON makes Gson throw rather
     * than return null.
     */
    public HashMap<String,String> convertStringToHashMap(String jsonArray) {

        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String, String>>(){}.getType();
        return gson.fromJson(jsonArray, type);
    }


    /**
     * Scans the soft references for one whose referent is the same object as the listener,
     * compared by identity; a null listener never matches.
     */
    private int findIndexOf(OnSwatchesListUpdated listener) {
        int i = 0;
        for (SoftReference<OnSwatchesListUpdated> softListener : mListeners) {
            if (listener != null && softListener.get() == listener) {
                return i;
            }
            ++i;
        }
        // After the loop i equals the list size, so this evaluates to -1 whenever no match was
        // found.
        return mListeners.size() == i? -1 : i;
    }

    /**
     * Adds a listener only if it is not already registered, so calling this twice with the same
     * object registers it once; no method removes listeners.
     */
    public void addOnSwatchesListUpdated(OnSwatchesListUpdated listener) {
        if (findIndexOf(listener) < 0) {
            mListeners.add(new SoftReference<OnSwatchesListUpdated>(listener));
        }
    }

    /**
     * Reacts only to the recent-swatch key, or to a null key, which Android passes on newer
     * versions when the preference file is cleared; every other key returns early.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key != null && !KEY_SWATCHES.equals(key)) {
            return;
        }
        // Reloads from preferences instead of reusing what was written, so every listener sees the
        // stored list, already cut to 50 entries.
        List<Swatch> swatches = getSwatchesList(KEY_SWATCHES);
        Log.v("SwatchManager", SwatchManager.class.getName() + ".onSwatchesListUpdated: "
                + swatches.size());

        // Each listener is called on the thread that delivers the preference callback; get() is
        // called twice, so a referent cleared in between would be missed by the first check.
        for (SoftReference<OnSwatchesListUpdated> listener : mListeners) {
            if (listener != null) {
                if (listener.get() != null) {
                    listener.get().onSwatchesListUpdated(swatches);
                }
            }
        }
    }

    // Effects without a default palette return null
    public List<Swatch> getDefaultSwatchesForEffect(boolean driverSupportsNewCustomColors, int effectKey) {
        // Any effectKey not listed below leaves this null and it is returned as is; the boolean
        // matters only for keys 128, 129, 132 and 134.
        List<Swatch> swatches = null;
        switch (effectKey) {
            // Each int array holds positions in the 31-entry strip palette; for example {0, 26}
            // gives red (255,0,0) then white (255,255,255).
            case 128:
                if (driverSupportsNewCustomColors) {
                    swatches = getRandomSwatch();
                } else {
                    swatches = getEffectColorFor(new int[]{0, 4, 8, 9, 16, 22, 21});
                }
                break;
            case 129:
                if (driverSupportsNewCustomColors) {
                    swatches = getRandomSwatch();
                } else {
                    swatches = getEffectColorFor(new int[]{25, 9, 0, 17, 16, 8, 26});
                }
                break;
            case 130:
                swatches = getEffectColorFor(new int[]{0, 26});
                break;
            case 131:
                swatches = getEffectColorFor(new int[]{10, 12, 18, 25, 1, 16});
                break;
            case 132:
                if (driverSupportsNewCustomColors) {
                    swatches = getRandomSwatch();
                } else {
                    swatches = getEffectColorFor(new int[]{26});
                }
                break;
            case 134:
                if (driverSupportsNewCustomColors) {
                    // Unlike the other cases, key 134 picks a fixed five-colour palette, not the
                    // random-swatch set, when the driver flag is true.
                    swatches = getEffectColorFor(new int[]{2, 29, 27, 28, 26});
                } else {
                    swatches = getEffectColorFor(new int[]{25, 9, 0, 17, 16, 8, 26});
                }
                break;
            case 160:
                swatches = getEffectColorFor(new int[]{9, 0});
                break;
            case 161:
                swatches = getEffectColorFor(new int[]{0, 26, 17});
                break;
            case 162:
                swatches = getEffectColorFor(new int[]{2, 29, 27, 28, 26});
                break;
            case 163:
                swatches = getRandomSwatch();
                break;
            case 165:
                swatches = getEffectColorFor(new int[]{5});
                break;
            case 166:
                swatches = getEffectColorFor(new int[]{10, 12, 18, 25, 1, 16});
                break;
            // Keys 167 to 171 fall through to the same four-colour set.
            case 167:
            case 168:
            case 169:
            case 170:
            case 171:
                swatches = getRandomSwatch();
                break;
            case 181:
            case 182:
                swatches = getEffectColorFor(new int[]{0, 9, 17, 8});
                break;
            case 183:
                swatches = getEffectColorFor(new int[]{0, 9, 17});
                break;
            case 184:
                swatches = getRandomSwatch();
                break;
            case 185:
                swatches = getEffectColorFor(new int[]{26, 0});
                break;
            case 186:
                swatches = getEffectColorFor(new int[]{0, 9, 17, 8});
                break;
        }
        return swatches;
    }

    /**
     * Maps each palette index, in order, to an opaque Swatch; an index outside 0 to 30 makes the
     * list get throw IndexOutOfBoundsException.
     */
    private List<Swatch> getEffectColorFor(int[] color) {
        ArrayList<Swatch> list  = new ArrayList<>();
        List<Triple<Integer, Integer, Integer>> stripColors = getStripColorValue();
        for (int i = 0; i < color.length; i++) {
            int index = color[i];
            Triple<Integer, Integer, Integer> curVal = stripColors.get(index);
            Swatch swatch = getSwatchFromRgb(curVal.getFirst(), curVal.getSecond(), curVal.getThird());
            list.add(swatch);
        }
        return list;
    }

    /**
     * Always returns the same four colours, indexes 25, 9, 0 and 17, which are (255,0,255),
     * (0,255,0), (255,0,0) and (0,0,255); nothing in it is random.
     */
    private List<Swatch> getRandomSwatch() {
        return getEffectColorFor(new int[]{25, 9, 0, 17});
    }

    /**
     * Builds a new list on every call; the position of each entry is the index stored and compared
     * elsewhere, so reordering or inserting entries changes the meaning of saved indexes.
     */
    private List<Triple<Integer, Integer, Integer>> getStripColorValue() {

        ArrayList<Triple<Integer, Integer, Integer>> colorList = new ArrayList<>();

        colorList.add(new Triple<Integer, Integer, Integer>(255, 0, 0));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 30, 0));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 55, 0));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 80, 0));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 105, 0));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 130, 0));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 155, 0));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 205, 0));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 255, 0));
        colorList.add(new Triple<Integer, Integer, Integer>(0, 255, 0));
        colorList.add(new Triple<Integer, Integer, Integer>(0, 255, 30));
        colorList.add(new Triple<Integer, Integer, Integer>(0, 255, 55));
        colorList.add(new Triple<Integer, Integer, Integer>(0, 255, 80));
        colorList.add(new Triple<Integer, Integer, Integer>(0, 255, 105));
        colorList.add(new Triple<Integer, Integer, Integer>(0, 255, 130));
        colorList.add(new Triple<Integer, Integer, Integer>(0, 255, 205));
        colorList.add(new Triple<Integer, Integer, Integer>(0, 255, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(0, 0, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(30, 0, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(55, 0, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(80, 0, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(105, 0, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(130, 0, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(155, 0, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(205, 0, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 0, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 255, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 130, 20));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 200, 200));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 94, 14));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 96, 16));


        return colorList;
    }


    /**
     * The 46-entry custom palette, indexes 0 to 45; indexes from 46 up are resolved through the
     * configuration's custom effect colours instead of this table.
     */
    private List<Triple<Integer, Integer, Integer>> getStripNewCustomColorsValue() {

        ArrayList<Triple<Integer, Integer, Integer>> colorList = new ArrayList<>();

        colorList.add(new Triple<Integer, Integer, Integer>(255, 0, 0));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 0, 36));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 0, 73));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 0, 109));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 0, 146));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 0, 182));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 0, 219));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 0, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 36, 0));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 73, 0));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 109, 0));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 146, 0));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 182, 0));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 219, 0));
        colorList.add(new Triple<Integer, Integer, Integer>(0, 255, 0));
        colorList.add(new Triple<Integer, Integer, Integer>(0, 255, 36));
        colorList.add(new Triple<Integer, Integer, Integer>(0, 255, 73));
        colorList.add(new Triple<Integer, Integer, Integer>(0, 255, 109));
        colorList.add(new Triple<Integer, Integer, Integer>(0, 255, 146));
        colorList.add(new Triple<Integer, Integer, Integer>(0, 255, 182));
        colorList.add(new Triple<Integer, Integer, Integer>(0, 255, 219));
        colorList.add(new Triple<Integer, Integer, Integer>(0, 255, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(36, 255, 0));
        colorList.add(new Triple<Integer, Integer, Integer>(73, 255, 0));
        colorList.add(new Triple<Integer, Integer, Integer>(109, 255, 0));
        colorList.add(new Triple<Integer, Integer, Integer>(146, 255, 0));
        colorList.add(new Triple<Integer, Integer, Integer>(182, 255, 0));
        colorList.add(new Triple<Integer, Integer, Integer>(219, 255, 0));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 255, 0));
        colorList.add(new Triple<Integer, Integer, Integer>(0, 0, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(0, 36, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(0, 73, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(0, 109, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(0, 146, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(0, 182, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(0, 219, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(36, 0, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(73, 0, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(109, 0, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(146, 0, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(182, 0, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(219, 0, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(0, 0, 0));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 255, 255));
        colorList.add(new Triple<Integer, Integer, Integer>(0, 68, 111));
        colorList.add(new Triple<Integer, Integer, Integer>(255, 180, 16));


        return colorList;
    }

    /**
     * Turns the whole custom palette into opaque Swatch objects with both extra Swatch values set
     * to 100, in table order.
     */
    public ArrayList<Swatch> getStripNewCustomColorColorsAsSwatch() {
        ArrayList<Swatch> list  = new ArrayList<>();
        List<Triple<Integer, Integer, Integer>> stripColors = getStripNewCustomColorsValue();
        for (Triple<Integer, Integer, Integer> curVal : stripColors) {
            Swatch swatch = getSwatchFromRgb(curVal.getFirst(), curVal.getSecond(), curVal.getThird());
            list.add(swatch);
        }
        return list;
    }


    /**
     * Alpha is fixed at 255, so each swatch built here is fully opaque.
     */
    private Swatch getSwatchFromRgb(int red, int green, int blue) {
        return new Swatch(Color.argb(255, red, green, blue), 100f, 100f);
    }

    /**
     * Packs the strip palette into ARGB ints so that colours coming from the SDK can be matched
     * with indexOf on exact integer equality.
     */
    private List<Integer> getStripRgbColorsAsInt() {
        ArrayList<Integer> list  = new ArrayList<>();
        List<Triple<Integer, Integer, Integer>> stripColors = getStripColorValue();
        for (Triple<Integer, Integer, Integer> curVal : stripColors) {
            int rgb = Color.argb(255, curVal.getFirst(), curVal.getSecond(), curVal.getThird());
            list.add(rgb);
        }
        return list;
    }


    public ArrayList<Swatch> getStripColorsAsSwatch() {
        ArrayList<Swatch> list  = new ArrayList<>();
        List<Triple<Integer, Integer, Integer>> stripColors = getStripColorValue();
        for (Triple<Integer, Integer, Integer> curVal : stripColors) {
            Swatch swatch = getSwatchFromRgb(curVal.getFirst(), curVal.getSecond(), curVal.getThird());
            list.add(swatch);
        }
        return list;
    }

    /**
     * For each SDK colour, finds its position in the strip palette; a colour with no exact match
     * becomes "0", so it cannot be told apart from real red at index 0.
     */
    public String[] getColorIndexArray(List<VelnovexSDK.StripRGBColor> colors) {
        String[] indexes = new String[colors.size()];
        List<Integer> allColors = getStripRgbColorsAsInt();
        for (int i = 0; i < colors.size(); i++) {
            VelnovexSDK.StripRGBColor curVal = colors.get(i);
            int selectedColor = Color.argb(255, curVal.Red, curVal.Green, curVal.Blue);
            int index = allColors.indexOf(selectedColor);
            indexes[i] = index >= 0? String.valueOf(index) : String.valueOf(0);
        }
        return indexes;
    }

    /**
     * Same matching as getColorIndexArray, returning primitive ints; for example, SDK colour
     * (0,255,0) yields 9.
     */
    public int[] getColorIndexArrayInt(List<VelnovexSDK.StripRGBColor> colors) {
        int[] indexes = new int[colors.size()];
        List<Integer> allColors = getStripRgbColorsAsInt();
        for (int i = 0; i < colors.size(); i++) {
            VelnovexSDK.StripRGBColor curVal = colors.get(i);
            int selectedColor = Color.argb(255, curVal.Red, curVal.Green, curVal.Blue);
            int index = allColors.indexOf(selectedColor);
            indexes[i] = index >= 0? index : 0;
        }
        return indexes;
    }

    /**
     * Same matching again, collected into a List<Integer>; unmatched colours still add 0, so the
     * output always has as many entries as the input.
     */
    public List<Integer> getColorIndexArrayInInt(List<VelnovexSDK.StripRGBColor> colors) {
        List<Integer> colorValues = new ArrayList<>();
        List<Integer> allColors = getStripRgbColorsAsInt();
        for (int i = 0; i < colors.size(); i++) {
            VelnovexSDK.StripRGBColor curVal = colors.get(i);
            int selectedColor = Color.argb(255, curVal.Red, curVal.Green, curVal.Blue);
            int index = allColors.indexOf(selectedColor);
            if(index >=0) colorValues.add(index);
            else colorValues.add(0);
        }
        return colorValues;
    }

    /**
     * Reverse of the index conversions, for strip-palette indexes; one invalid index aborts the
     * whole call with an exception and adds no placeholder.
     */
    public List<VelnovexSDK.StripRGBColor> getStripRgbColorListFromIndexes(List<Integer> indexes) {
        List<VelnovexSDK.StripRGBColor> colorList = new ArrayList<>();
        for (int index: indexes) {
            VelnovexSDK.StripRGBColor rgbColor = getStripRgbColor(index);
            colorList.add(rgbColor);
        }
        return colorList;
    }

    /**
     * Like getStripRgbColorListFromIndexes but returns Swatch objects, rebuilding the palette list
     * once for each index.
     */
    public List<Swatch> getStripSwatchListFromIndexes(List<Integer> indexes) {
        List<Swatch> colorList = new ArrayList<>();
        for (int index: indexes) {
            Swatch rgbColor = getSwatchFromIndex(index);
            colorList.add(rgbColor);
        }
        return colorList;
    }


    /**
     * Custom-palette indexes are resolved one by one, and any that resolve to null are dropped, so
     * the result can be shorter than the input.
     */
    public List<VelnovexSDK.StripRGBColor> getStripRgbColorListNewCustomColorIndexes(List<Integer> indexes) {
        List<VelnovexSDK.StripRGBColor> colorList = new ArrayList<>();
        for (int index: indexes) {
            VelnovexSDK.StripRGBColor rgbColor = getStripRgbColorFromNewCustomColorList(index);
            if (rgbColor != null) {
                colorList.add(rgbColor);
            }
        }
        return colorList;
    }

    /**
     * Swatch version of the custom-index lookup; null lookups are skipped in the same way, so
     * output order follows input order minus the gaps.
     */
    public List<Swatch> getStripSwatchListNewCustomColorFromIndexes(List<Integer> indexes) {
        List<Swatch> colorList = new ArrayList<>();
        for (int index: indexes) {
            Swatch rgbColor = getNewCustomColorSwatchFromIndex(index);
            if (rgbColor != null) {
                colorList.add(rgbColor);
            }
        }
        return colorList;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to 30, since it indexes the table
     * with no range check.
     */
    public VelnovexSDK.StripRGBColor getStripRgbColor(int indexOf) {
        List<Triple<Integer, Integer, Integer>> rgbColors = getStripColorValue();
        Triple<Integer, Integer, Integer> rgbColor = rgbColors.get(indexOf);
        return new VelnovexSDK.StripRGBColor(rgbColor.getFirst(), rgbColor.getSecond(), rgbColor.getThird());
    }

    /**
     * Relies on Swatch equality against the rebuilt palette; it returns -1 from List.indexOf when
     * no entry is equal.
     */
    public int getIndexFromSwatch(Swatch swatch) {
        return getStripColorsAsSwatch().indexOf(swatch);
    }

    public Swatch getSwatchFromIndex(int indexOf) {
        return getStripColorsAsSwatch().get(indexOf);
    }

    /**
     * Indexes below 46 come from the built-in table; higher ones ask the configuration for a
     * custom effect colour at that display order, parse its colour text with parseColorString, and
     * build a Swatch with both extra values set to 1 rather than 100.
     */
    public Swatch getNewCustomColorSwatchFromIndex(int indexOf) {
        List<Swatch> rgbColors = getStripNewCustomColorColorsAsSwatch();
        if (indexOf < rgbColors.size()) {
            return rgbColors.get(indexOf);
        }
        // ConfigurationManager's shared configuration must already be loaded here, since its
        // configuration field is dereferenced directly.
        CustomEffectColor effect = ConfigurationManager.sharedInstance().configuration.customEffectColorByDisplayOrder(indexOf);
        if (effect != null) {
            int c = parseColorString(effect.getColor());
            return new Swatch(c, 1f, 1f);
        }
        return null;
    }

    /**
     * Mirror of getNewCustomColorSwatchFromIndex for SDK colours; it returns null when neither the
     * table nor the configuration supplies a colour.
     */
    public VelnovexSDK.StripRGBColor getStripRgbColorFromNewCustomColorList(int indexOf) {
        List<Triple<Integer, Integer, Integer>> rgbColors = getStripNewCustomColorsValue();
        if (indexOf < rgbColors.size()) {
            Triple<Integer, Integer, Integer> rgbColor = rgbColors.get(indexOf);
            return new VelnovexSDK.StripRGBColor(rgbColor.getFirst(), rgbColor.getSecond(), rgbColor.getThird());
        }
        CustomEffectColor effect = ConfigurationManager.sharedInstance().configuration.customEffectColorByDisplayOrder(indexOf);
        if (effect != null) {
            // Unlike the Swatch lookup, this prefixes "#" directly, so the stored text must be six
            // or eight hex digits without its own "#", otherwise Color.parseColor throws
            // IllegalArgumentException.
            int c = Color.parseColor("#" + effect.getColor());
            return new VelnovexSDK.StripRGBColor(Color.red(c), Color.green(c), Color.blue(c));
        }
        return null;
    }


    /**
     * Accepts four shapes of text: six hex digits get an opaque FF alpha, for example "00FF00"
     * becomes "#FF00FF00"; seven characters starting with "#" have the "#" dropped and are handled
     * the same way.
     */
    public int parseColorString(String color) {
        if (color.length() == 6) {
            return Color.parseColor("#FF" + color);
        } else if (color.length() == 7 && color.charAt(0) == '#') {
            return Color.parseColor("#FF" + color.substring(1));
        } else if (color.length() == 8) {
            return Color.parseColor("#" + color.substring(0, 6));
        } else if (color.length() == 9 && color.charAt(0) == '#') {
            return Color.parseColor("#" + color.substring(7, 9) + color.substring(1, 7));
        }
        // Any other length falls through to -1, which as an ARGB int equals 0xFFFFFFFF, opaque
        // white.
        return -1;
    }

    /**
     * Reads the effect-detail list the same way getSwatchesList does, so a missing or malformed
     * value gives an empty list instead of an exception.
     */
    public ArrayList<EffectSwatch> getEffectDetailsSwatches() {
        String categoryListString = mSwatchesPreference.getString(KEY_EFFECT_DETAILS_SWATCHES, "");
        try {
            return EffectSwatch.fromJsonArray(new JSONArray(categoryListString));
        } catch (JSONException e) {
            Log.i("SwatchManager", "There are no swatches available");
            return new ArrayList<>();
        }
    }

    /**
     * Stored as a JSON array, so getEffectDetailsSwatches can parse it as one.
     */
    public void setEffectDetailsSwatches(List<EffectSwatch> arraylist) {
        // CONVERT TO JSON ARRAY AND SAVE TO PREFS
        mSwatchesPreference
                .edit()
                .putString(KEY_EFFECT_DETAILS_SWATCHES, EffectSwatch.toJsonArray(arraylist).toString())
                .apply();
    }


    /**
     * Map stored under the custom-colour key; it comes back null until setEffectColorIndexes has
     * saved something.
     */
    public HashMap<String,String> getEffectColorIndexes() {
        return getEffectWatches(KEY_STRIP_EFFECT_SWATCHES_WITH_CUSTOM_COLOR);
    }
    /**
     * Saved as a Gson JSON object through the shared setter, so the value can be read back by
     * getEffectColorIndexes.
     */
    public void setEffectColorIndexes(HashMap<String,String> swatchMap) {
        setStripEffectColors(swatchMap, KEY_STRIP_EFFECT_SWATCHES_WITH_CUSTOM_COLOR);
    }
}
