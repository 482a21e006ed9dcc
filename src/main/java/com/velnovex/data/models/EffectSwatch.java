/*
 * Describes a saved effect preset: its name, the effect's id and name, speed, segment length, a
 * custom-colour flag and its colours as swatch indexes. fromJson reads one preset, taking indexes
 * from swatch_indexes when present and otherwise deriving them from the swatches array through
 * SwatchManager. toJson writes the same keys back. The array helpers convert whole lists, logging
 * and skipping any entry that fails.
 */
package com.velnovex.data.models;

import co.velnovex.logger.Log;

import com.velnovex.data.managers.SwatchManager;
import com.velnovex.data.utils.CommandHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EffectSwatch {

    private String name;
    private int effectId;
    private int speedMs;
    private int segmentLength;
    private List<Swatch> swatchList;
    private List<Integer> swatchIndexList;
    private String effectName;
    private boolean isCustomColorSwatch;

    public EffectSwatch(String name, int effectId, int speedMs, int segmentLength, String effectName, List<Integer> swatchIndexList, boolean isCustomColorEffect) {
        this.name = name;
        this.effectId = effectId;
        this.segmentLength = segmentLength;
        this.speedMs = speedMs;
        this.isCustomColorSwatch = isCustomColorEffect;
        this.swatchIndexList = swatchIndexList;
        this.effectName = effectName;
    }

    public String getName() {
        return name;
    }

    public int getEffectId() {
        return effectId;
    }

    public int getSpeedMs() {
        return speedMs;
    }

    public String getEffectName() {
        return effectName;
    }

    public int getSegmentLength() {
        return segmentLength;
    }

    public List<Swatch> getSwatchList() {
        return swatchList;
    }

    public List<Integer> getSwatchIndexList() {
        return swatchIndexList;
    }

    public boolean isCustomColorSwatch() {
        return isCustomColorSwatch;
    }

    /**
     * Missing scalar keys take the optString and optInt defaults, an empty string and 0; the
     * segment length is read from the length key.
     */
    public static EffectSwatch fromJson(JSONObject jsonObject) {
        List<Swatch> swatchList = new ArrayList<>();
        String name = jsonObject.optString("name");
        int effectId = jsonObject.optInt("effect_id");
        int speedMs = jsonObject.optInt("speed_ms");
        String effectName = jsonObject.optString("effect_name");
        int segmentLength = jsonObject.optInt("length");

        if (jsonObject.has("swatches")) {
            JSONArray jsonArray = jsonObject.optJSONArray("swatches");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A swatch entry that is not an object is logged and skipped, so the list can
                    // come out shorter than the array.
                    try {
                        swatchList.add(Swatch.fromJson(jsonArray.getJSONObject(i)));
                    } catch (JSONException e) {
                        Log.w(CommandHelper.LOG_TAG, "Error while parsing swatches jsonArray", e);
                    }
                }
            }
        }

        // An absent key gives false.
        boolean isCustomColorSwatch = jsonObject.has("is_custom_color_swatch") ? jsonObject.optBoolean("is_custom_color_swatch") : false;

        List<Integer> swatchIndexList = new ArrayList<>();
        // Explicit indexes take precedence; parsed swatches are used only to derive indexes when
        // this key is absent, and they are not passed to the constructor.
        if (jsonObject.has("swatch_indexes")) {
            JSONArray jsonArray = jsonObject.optJSONArray("swatch_indexes");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        // A non-integer entry is logged and skipped, shortening the index list.
                        swatchIndexList.add(jsonArray.getInt(i));
                    } catch (JSONException e) {
                        Log.w(CommandHelper.LOG_TAG, "Error while parsing swatches jsonArray", e);
                    }
                }
            }
        } else if (swatchList.size() > 0) {
            // Each swatch maps to one index in the same order, so three swatches give three
            // indexes in matching positions.
            for (Swatch s : swatchList) {
                swatchIndexList.add(SwatchManager.sharedManager().getIndexFromSwatch(s));
            }
        }

        return new EffectSwatch(name, effectId, speedMs, segmentLength, effectName, swatchIndexList, isCustomColorSwatch);
    }

    /**
     * Unlike the readers, this passes JSONException to the caller; toJsonArray catches it for each
     * entry.
     */
    public static JSONObject toJson(EffectSwatch effectSwatch) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", effectSwatch.name);
        jsonObject.put("effect_id", effectSwatch.effectId);
        jsonObject.put("speed_ms", effectSwatch.speedMs);
        jsonObject.put("length", effectSwatch.segmentLength);
        jsonObject.put("effect_name", effectSwatch.effectName);

        jsonObject.put("is_custom_color_swatch", effectSwatch.isCustomColorSwatch);

        // Swatches and indexes are each written only when their list is non-null; fromJson derives
        // indexes from swatches only when swatch_indexes is missing.
        if (effectSwatch.getSwatchList() != null) {
            jsonObject.put("swatches", Swatch.toJsonArray(effectSwatch.getSwatchList()));
        }

        if (effectSwatch.getSwatchIndexList() != null) {
            jsonObject.put("swatch_indexes", Swatch.toJsonArrayIndex(effectSwatch.getSwatchIndexList()));
        }
        return jsonObject;
    }

    /**
     * Entries that are not objects are logged and skipped; the rest keep their order.
     */
    public static ArrayList<EffectSwatch> fromJsonArray(JSONArray jsonArray) {
        ArrayList<EffectSwatch> swatches = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                swatches.add(fromJson(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                Log.w(CommandHelper.LOG_TAG, "Error while parsing swatches jsonArray", e);
            }
        }

        return swatches;
    }

    /**
     * A preset that fails to serialise is logged and left out, so the array can be shorter than
     * the list.
     */
    public static JSONArray toJsonArray(List<EffectSwatch> effectSwatchList) {
        JSONArray jsonArray = new JSONArray();
        for (EffectSwatch effectSwatch : effectSwatchList) {
            try {
                jsonArray.put(toJson(effectSwatch));
            } catch (JSONException e) {
                Log.w(CommandHelper.LOG_TAG, "Error converting swatches list to json array", e);
            }

        }
        return jsonArray;
    }

    /**
     * The index list appears only when it is not null.
     */
    @Override
    public String toString() {
        return "EffectSwatch{" +
                "name='" + name + '\'' +
                ", effectId=" + effectId +
                ", speedMs=" + speedMs +
                ", segmentLength=" + segmentLength +
                ", swatchList=" + swatchList +
                ", effectName='" + effectName + '\'' +
                (swatchIndexList != null ? ", swatchIndexList=" + swatchIndexList : "") +
                ", isCustomColorEffect=" + isCustomColorSwatch +
                '}';
    }
}
