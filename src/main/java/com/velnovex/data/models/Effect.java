/*
 * Models one lighting effect read from JSON: identity and display text, a device index, an
 * optional strip index and a colour pattern made of timed colour steps. updateWithJSON fills the
 * fields and flattens the nested colorSteps arrays into pattern.patternSteps, building each step
 * through getColorFlashPattern. jsonRepresentation writes the same keys back, so a stored list can
 * round-trip through the static jsonRepresentation and fromJson. The classification methods
 * compare either index or the index ServerEffectManager reports for this effect against fixed
 * values. Steps hold colour channels as fractions of 255, and these are turned back into 0-255
 * integers when serialised or rebuilt with a new brightness.
 */
package com.velnovex.data.models;

import co.velnovex.logger.Log;

import com.velnovex.data.managers.ServerEffectManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Effect extends JSONModel {

    /**
     * Falls back to the name when uid is empty, which is what updateWithJSON stores when the
     * effect key is missing, because optString yields an empty string.
     */
    public String getUid() {
        if(uid.isEmpty()) {
            return getName();
        }
        return uid;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Joins the raw icon name into a full PNG address under a fixed icons path; getOnlyIcon gives
     * the bare name.
     */
    public String getIcon() {
        return "https://cdn.example/effects-presets/effects/assets/icons/" + icon + ".png";
    }

    public String getOnlyIcon() {
        return icon;
    }

    /**
     * Same scheme as getIcon, under the backgrounds path.
     */
    public String getBackground() {
        return "https://cdn.example/effects-presets/effects/assets/backgrounds/" + background + ".png";
    }
    public String getOnlyBackground() { return background; }

    /**
     * Indexes from 0xA0 upward count as strip effects; isSpecialEffect and isEffectNewMr16 only
     * cover indexes below it.
     */
    public boolean isStripEffect() { return index >= 0xA0; }

    /**
     * True only when index is below 0xA0 and ServerEffectManager does not map this effect to 0x85,
     * so for one manager answer it never holds together with isBulbCandleLightEffect.
     */
    public boolean isSpecialEffect() {
        if (index < 0xA0) {
            if(ServerEffectManager.sharedInstance().getIndexForEffect(this) != 0x85) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the manager's index for this effect rather than the index field, so the answer depends
     * on that manager's mapping.
     */
    public boolean isBulbCandleLightEffect() {
        int idx = ServerEffectManager.sharedInstance().getIndexForEffect(this);
        return idx == 0x85;
    }

    /**
     * Rebuilds every step with the given brightness in place of each step's own. Colour fractions
     * are scaled back to 0-255 and truncated, so 0.5 becomes 127, and each step draws fresh random
     * sustain and transit times between its stored bounds through getColorFlashPattern.
     */
    public ColorPattern getPatternWithBrightness(float brightness) {
        ColorPattern newPattern = new ColorPattern();

        for(ColorPattern.PatternStep step : pattern.patternSteps) {
            newPattern.patternSteps.addAll(getColorFlashPattern(brightness,
                    (int)(step.color.red * 255.0F),
                    (int)(step.color.green * 255.0F),
                    (int)(step.color.blue * 255.0F),
                    (int)(step.color.white * 255.0F),
                    (float)step.maxSustainTime,
                    (float)step.minSustainTime,
                    (float)step.maxTransitTime,
                    (float)step.minTransitTime).patternSteps);
        }

        return newPattern;
    }

    public boolean isShouldSupportWhite() {
        return shouldSupportWhite;
    }

    public boolean isEffectNewMr16() {
        // Covers 0x87 through 0x9F inclusive.
        return getIndex() >= 0x87 && getIndex() < 0xa0;
    }

    public boolean isStripCandleLightEffect() {
        return getIndex() == 0xA5;
    }

    public boolean isMauiSunriseEffect() {
        return getIndex() == 0xA4;
    }

    public int getStripIndex() {
        return stripIndex;
    }

    private String uid;
    private String name;
    /**
     * Device index used by the classification methods and the sort in fromJson; updateWithJSON
     * copies sortingIndex here when the index key is absent.
     */
    private int index;
    private int sortingIndex;
    private String description;
    private String icon;
    private String background;
    private boolean shouldShuffle;
    /**
     * updateWithJSON replaces its step list only after the pattern object, shouldShuffle and
     * colorSteps have all been read.
     */
    private ColorPattern pattern = new ColorPattern();
    private boolean shouldSupportWhite;

    /**
     * Parsed from a hexadecimal stripEffect string; stays 0 when the key is missing or too short.
     */
    private int stripIndex;

    @Override
    public void updateWithJSON(JSONObject json) {
        // On null input nothing changes and all fields keep their current values.
        if (json == null || json.toString().isEmpty()) {
            Log.e("Effect", "Invalid JSON parameter - " + json);
            return;
        }

        try {
            uid = json.optString("effect");
            // Each char is turned back into one ISO-8859-1 byte and the bytes are decoded as
            // UTF-8, so text whose UTF-8 bytes arrived as single chars is restored: "Ã©" (C3 A9)
            // becomes "é". jsonRepresentation applies the inverse.
            name = new String(json.optString("name", "").getBytes("ISO-8859-1"), "UTF-8");
            index = json.optInt("index", -1);
            sortingIndex = json.optInt("sortingIndex");

            // Example: {"sortingIndex":7} with no index key gives index 7; with neither key, index
            // ends as 0.
            if (index == -1) {
                index = sortingIndex;
            }

            description = new String(json.optString("description", "").getBytes("ISO-8859-1"), "UTF-8");
            icon = json.optString("icon");
            background = json.optString("background");
            this.shouldSupportWhite = json.optBoolean("shouldSsupportWhite");

            // Drops the first two characters and parses the rest as hex, so "0x1F" gives 31; a
            // non-hex value throws and the catch below ends parsing.
            String string = json.optString("stripEffect");
            if (string != null && string.length() > 2) {
                stripIndex = Integer.valueOf(string.substring(2), 16);
            }

            // A Candlelight entry without a pattern gets one built from its candleColor object, so
            // the pattern parsing below can run unchanged.
            if ("Candlelight".equals(name) && !json.has("pattern")) {
                addDummyKeyPatternForReferenceToColor(json, "candleColor");
            }

            // These get calls throw when pattern, shouldShuffle or colorSteps is missing; the
            // catch then stops parsing before the step list is replaced, so the earlier steps
            // stay.
            JSONObject patternObject = json.getJSONObject("pattern");

            this.shouldShuffle = patternObject.getBoolean("shouldShuffle");

            JSONArray colorStepsArray = patternObject.getJSONArray("colorSteps");

            pattern.patternSteps = new ArrayList<>();

            // colorSteps is an array of arrays, and every inner step is appended in order to one
            // flat list: [[a,b],[c]] yields a, b, c.
            for (int i = 0; i < colorStepsArray.length(); i++) {
                for (int patternStepIndex = 0; patternStepIndex < colorStepsArray.getJSONArray(i).length(); patternStepIndex++) {
                    JSONObject patternStepObject = colorStepsArray.getJSONArray(i).getJSONObject(patternStepIndex);

                    JSONObject colorObject = patternStepObject.optJSONObject("color");

                    int red = colorObject.optInt("r");
                    int green = colorObject.optInt("g");
                    int blue = colorObject.optInt("b");
                    int white = colorObject.optInt("w");

                    // optDouble yields NaN for a missing brightness, min or max, and the float
                    // cast keeps it NaN.
                    float brightness = (float) patternStepObject.optDouble("brightness");
                    JSONObject sustainTimeObject = patternStepObject.getJSONObject("sustainTime");
                    float sustainTimeMin = (float) sustainTimeObject.optDouble("min");
                    float sustainTimeMax = (float) sustainTimeObject.optDouble("max");

                    JSONObject transitTimeObject = patternStepObject.getJSONObject("transitTime");
                    float transitTimeMin = (float) transitTimeObject.optDouble("min");
                    float transitTimeMax = (float) transitTimeObject.optDouble("max");

                    // Produces a one-step pattern with random times between the bounds; the loop
                    // then stores the parsed min and max bounds on each produced step before
                    // adding it.
                    ColorPattern newColorFlashPattern = getColorFlashPattern(brightness,
                            red,
                            green,
                            blue,
                            white,
                            sustainTimeMax, sustainTimeMin, transitTimeMax, transitTimeMin);

                    for (ColorPattern.PatternStep step : newColorFlashPattern.patternSteps) {
                        step.minSustainTime = sustainTimeMin;
                        step.maxSustainTime = sustainTimeMax;

                        step.minTransitTime = transitTimeMin;
                        step.maxTransitTime = transitTimeMax;

                        this.pattern.patternSteps.add(step);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Effect", "Unable to update with JSON object; exception=" + e);
        }
    }

    /**
     * Adds a pattern key holding one colour step, copied from the colour object under
     * keyWithColor, in the nested shape updateWithJSON expects. Timing and brightness come from a
     * newly built PatternStep's defaults, and shouldShuffle from this object's current value,
     * which on a new Effect is false. Does nothing when the key is absent, so the caller's later
     * read of pattern throws.
     */
    private void addDummyKeyPatternForReferenceToColor(JSONObject json, String keyWithColor) throws JSONException {
        if(!json.has(keyWithColor)) {
            return;
        }

        JSONObject colorObject = json.optJSONObject(keyWithColor);
        int red = colorObject.optInt("r");
        int green = colorObject.optInt("g");
        int blue = colorObject.optInt("b");
        int white = colorObject.optInt("w");

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("shouldShuffle", shouldShuffle);

        JSONArray colorSteps = new JSONArray();

        JSONObject colorStep = new JSONObject();

        ColorPattern.PatternStep patternStep = new ColorPattern.PatternStep();

        JSONObject jsonColor = new JSONObject();

        jsonColor.put("r", red);
        jsonColor.put("g", green);
        jsonColor.put("b", blue);
        jsonColor.put("w", white);

        colorStep.put("color", jsonColor);

        JSONObject jsonSustain = new JSONObject();
        jsonSustain.put("min", patternStep.minSustainTime);
        jsonSustain.put("max", patternStep.maxSustainTime);

        colorStep.put("sustainTime", jsonSustain);

        JSONObject jsonTransit = new JSONObject();
        jsonTransit.put("min", patternStep.minTransitTime);
        jsonTransit.put("max", patternStep.maxTransitTime);

        colorStep.put("transitTime", jsonTransit);
        colorStep.put("brightness", patternStep.brightness);

        JSONArray colorStepInArray = new JSONArray();
        colorStepInArray.put(colorStep);

        // One inner array holding the single step, matching the array-of-arrays nesting the parser
        // walks.
        colorSteps.put(colorStepInArray);

        jsonObject.put("colorSteps", colorSteps);

        json.put("pattern", jsonObject);
    }

    @Override
    public JSONObject jsonRepresentation() {
        JSONObject json = new JSONObject();
        try {
            json.put("effect", this.uid);
            // Inverse of the conversion in updateWithJSON: UTF-8 bytes become one char each, so
            // "é" is written as "Ã©".
            json.put("name", new String(this.name.getBytes("UTF-8"), "ISO-8859-1"));
            json.put("index", this.index);
            json.put("sortingIndex", this.sortingIndex);
            json.put("description", new String(this.description.getBytes("UTF-8"), "ISO-8859-1"));
            json.put("icon", this.icon);
            json.put("background", this.background);
            json.put("shouldSsupportWhite", this.shouldSupportWhite);
            // Written as 0x plus lowercase hex, so 31 becomes "0x1f", which updateWithJSON parses
            // back by dropping the first two characters.
            json.put("stripEffect","0x" + Integer.toHexString(this.stripIndex));

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("shouldShuffle", this.shouldShuffle);
            JSONArray rowArray = new JSONArray();
            if (this.pattern.patternSteps != null) {
                // Each step goes into its own one-element inner array, so steps read from
                // [[a,b],[c]] are written as [[a],[b],[c]]; reading that back gives the same flat
                // order.
                for (int i = 0; i < this.pattern.patternSteps.size(); i ++) {
                    JSONObject colArray = new JSONObject();

                    ColorPattern.PatternStep step = this.pattern.patternSteps.get(i);
                    JSONObject colorColor = new JSONObject();
                    // Colour fractions are scaled back to 0-255 and truncated.
                    colorColor.put("r", (int)(step.color.red*255.0f));
                    colorColor.put("g", (int)(step.color.green*255.0f));
                    colorColor.put("b", (int)(step.color.blue*255.0f));
                    colorColor.put("w", (int)(step.color.white*255.0f));
                    colArray.put("color", colorColor);
                    JSONObject jsonSustainTime = new JSONObject();
                    jsonSustainTime.put("min", step.minSustainTime);
                    jsonSustainTime.put("max", step.maxSustainTime);
                    colArray.put("sustainTime", jsonSustainTime);
                    JSONObject jsonTransitTime = new JSONObject();
                    jsonTransitTime.put("min", step.minTransitTime);
                    jsonTransitTime.put("max", step.maxTransitTime);
                    colArray.put("transitTime", jsonTransitTime);
                    colArray.put("brightness", step.brightness);

                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(colArray);

                    rowArray.put(jsonArray);
                }
            }
            jsonObject.put("colorSteps", rowArray);
            json.put("pattern", jsonObject);
        } catch (Exception e) {
            Log.e("Effect", "Unable to create JSON representation; exception=" + e);
        }

        return json;
    }

    /**
     * Update this instance with an object.
     * @param effect the Effect object to extract object from
     */
    public void updateWithObject(Effect effect) {
        if (effect == null) {
            Log.e("Effect", "Invalid parameter: " + effect);
            return;
        }

        this.uid = effect.uid;
        this.name = effect.name;
        this.index = effect.index;
        this.description = effect.description;
        this.icon = effect.icon;
        this.background = effect.background;
        this.shouldShuffle = effect.shouldShuffle;
        this.shouldSupportWhite = effect.shouldSupportWhite;
        this.stripIndex = effect.stripIndex;

        // A new list is made, but the step objects themselves are shared with the source effect,
        // so changing a step later changes it in both.
        this.pattern.patternSteps = new ArrayList<>();
        for (ColorPattern.PatternStep step : effect.pattern.patternSteps) {
            this.pattern.patternSteps.add(step);
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------
    // HELPER:
    public ColorPattern getColorFlashPattern(float base_brightness, int red, int green, int blue, int white, float timeMax, float timeMin, float transitTimeMax, float transitTimeMin) {

        ColorPattern pattern = new ColorPattern();

        Random rand = new Random();
        // nextDouble lies in [0,1), so the factor runs from about 1e-9 up to just under 1; it
        // stays above zero, so the minimum bounds are never hit exactly.
        double randomness = (rand.nextDouble() * 9.99999999E07 + 0.10000000149011612) / 1E08;

        ILColor color = new ILColor(red / 255.0F, green / 255.0F, blue / 255.0F, white / 255.0F);
        // One factor places both times at the same relative point between their bounds: with
        // sustain bounds 2 and 4, transit bounds 0 and 1 and a factor of 0.5, sustain is 3 and
        // transit 0.5.
        pattern.patternSteps.add(new ColorPattern.PatternStep().stepWithILColor(color, base_brightness, (timeMin + ((timeMax - timeMin) * randomness)), (double) transitTimeMin + (randomness * (double) (transitTimeMax - transitTimeMin))));

        return pattern;
    }

    /**
     * Serialises each effect in list order, one object per entry.
     */
    public static JSONArray jsonRepresentation(List<Effect> effectList) {
        JSONArray jsonArray = new JSONArray();
        for (Effect effect : effectList) {
            jsonArray.put(effect.jsonRepresentation());
        }
        return jsonArray;
    }

    /**
     * A JSONException, from a malformed string or an entry that is not an object, ends the loop
     * but keeps the effects already parsed; an effect whose own update failed is still added. The
     * result is sorted ascending by index, and because Collections.sort is stable, equal indexes
     * keep their input order.
     */
    public static List<Effect> fromJson(String lastFetchedEffectsStr) {
        List<Effect> effects = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(lastFetchedEffectsStr);
            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Effect effect = new Effect();
                effect.updateWithJSON(jsonObject);
                effects.add(effect);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Collections.sort(effects, new Comparator<Effect>() {
            @Override
            public int compare(Effect a, Effect b) {
                return (a.getIndex() == b.getIndex()) ? 0 : (a.getIndex() < b.getIndex() ? -1 : 1);
            }
        });
        return effects;
    }

    /**
     * Compares identity, text and flag fields but not the pattern, so effects differing only in
     * their steps are equal; hashCode hashes the same fields, keeping the two consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Effect.class != o.getClass()) return false;
        Effect effect = (Effect) o;
        return index == effect.index &&
                sortingIndex == effect.sortingIndex &&
                shouldShuffle == effect.shouldShuffle &&
                shouldSupportWhite == effect.shouldSupportWhite &&
                stripIndex == effect.stripIndex &&
                Objects.equals(uid, effect.uid) &&
                Objects.equals(name, effect.name) &&
                Objects.equals(description, effect.description) &&
                Objects.equals(icon, effect.icon) &&
                Objects.equals(background, effect.background);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uid, name, index, sortingIndex, description, icon, background, shouldShuffle, shouldSupportWhite, stripIndex);
    }

    @Override
    public String toString() {
        return "Effect{" +
                "uid='" + uid + '\'' +
                ", name='" + name + '\'' +
                ", index=" + index +
                ", description='" + description + '\'' +
                ", icon='" + icon + '\'' +
                ", background='" + background + '\'' +
                ", shouldShuffle=" + shouldShuffle +
                ", pattern=" + pattern +
                ", shouldSupportWhite=" + shouldSupportWhite +
                ", stripIndex=" + stripIndex +
                '}';
    }
}
