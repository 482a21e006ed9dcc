/*
 * Holds the settings of a strip effect: speed, segment length, colours as swatches, and a list of
 * swatch indexes resolved through SwatchManager with a standard or custom-colour lookup. The
 * constructors accept swatches directly, SDK RGB colours converted into opaque swatches, or
 * indexes resolved by SwatchManager. fromJSON and toJson persist only speed, segment length,
 * indexes and the custom-colour flag, so a detail read back has no swatch list until one is set.
 * equals compares swatches when either side has them and indexes otherwise.
 */
package com.velnovex.data.models;

import android.graphics.Color;
import android.util.Log;

import com.velnovex.data.managers.SwatchManager;
import com.velnovex.sdk.VelnovexSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EffectDetail {

    private List<Swatch> swatchList;
    private int effectSpeed;
    /**
     * Defaults to 1, but fromJSON stores 0 when segment_length is missing, since optInt defaults
     * to 0.
     */
    private int segmentLength = 1;
    private boolean isCustomColorSupported;
    /**
     * Starts empty so reduceSwatchList and equals can read it before any index list is set.
     */
    private List<Integer> indexList = new ArrayList<>();

    public EffectDetail() {
    }

    public EffectDetail(int effectSpeed, int segmentLength, List<Swatch> swatchList) {
        this.effectSpeed = effectSpeed;
        this.segmentLength = segmentLength;
        this.swatchList = swatchList;
    }

    public EffectDetail(List<VelnovexSDK.StripRGBColor> swatchList, int effectSpeed, int segmentLength) {
        this.effectSpeed = effectSpeed;
        this.segmentLength = segmentLength;
        // A null colour list leaves swatchList null rather than empty.
        if (swatchList != null) {
            this.swatchList = getSwatchList(swatchList);
        }
    }

    public EffectDetail(boolean isCustomColorSupported, int effectSpeed, List<Integer> indexList, int segmentLength) {
        this.effectSpeed = effectSpeed;
        this.segmentLength = segmentLength;
        this.indexList = indexList;
        this.isCustomColorSupported = isCustomColorSupported;
        // Picks the SwatchManager lookup for custom colours or for standard strip swatches; the
        // indexes are kept as well, so reduceSwatchList trims the indexes rather than the
        // swatches.
        if (isCustomColorSupported) {
            this.swatchList = SwatchManager.sharedManager().getStripSwatchListNewCustomColorFromIndexes(indexList);
        } else {
            this.swatchList = SwatchManager.sharedManager().getStripSwatchListFromIndexes(indexList);
        }
    }

    public int getEffectSpeed() {
        return effectSpeed;
    }

    public void setEffectSpeed(int effectSpeed) {
        this.effectSpeed = effectSpeed;
    }

    public int getSegmentLength() {
        return segmentLength;
    }

    public void setSegmentLength(int segmentLength) {
        this.segmentLength = segmentLength;
    }

    public List<Swatch> getSwatchList() {
        return swatchList;
    }

    public void setSwatchList(List<Swatch> swatchList) {
        this.swatchList = swatchList;
    }

    public boolean isCustomColorSupported() {
        return isCustomColorSupported;
    }

    public void setCustomColorSupported(boolean customColorSupported) {
        isCustomColorSupported = customColorSupported;
    }

    public List<Integer> getIndexList() {
        return indexList;
    }

    public void setIndexList(List<Integer> indexList) {
        this.indexList = indexList;
    }

    /**
     * With indexes present, keeps only the first maxSwatches of them when maxSwatches is from 0 to
     * size minus 1: 5 indexes and a limit of 3 keep indexes 0-2. Otherwise trims swatchList the
     * same way, leaving it as is when null, empty or shorter than maxSwatches. subList gives a
     * view backed by the original list.
     */
    public void reduceSwatchList(int maxSwatches) {

        if (indexList.size() > 0) {

            if(maxSwatches >= 0 && maxSwatches < indexList.size()){
                indexList = indexList.subList(0, maxSwatches);
            }

        } else {

            if (swatchList == null || swatchList.size() == 0) {
                return;
            }

            if (maxSwatches > swatchList.size()) {
                return;
            }

            swatchList = swatchList.subList(0, maxSwatches);
            Log.d("EffectDetails", "" + swatchList.size());
        }
    }

    public ArrayList<VelnovexSDK.StripRGBColor> getRgbColorList() {
        ArrayList<VelnovexSDK.StripRGBColor> rgbColorList = new ArrayList<>();
        if (swatchList == null) return rgbColorList;

        for (Swatch swatch : swatchList) {
            // Color.red, green and blue take the channels out of the packed ARGB int and drop
            // alpha: 0xFF3366CC gives 51, 102, 204.
            VelnovexSDK.StripRGBColor rgbColor = new VelnovexSDK.StripRGBColor(Color.red(swatch.color), Color.green(swatch.color), Color.blue(swatch.color));
            rgbColorList.add(rgbColor);
        }
        return rgbColorList;
    }

    /**
     * Uses no instance state; each colour is made fully opaque with alpha 255 and wrapped in a
     * Swatch with both remaining values at 100.
     */
    public ArrayList<Swatch> getSwatchList(List<VelnovexSDK.StripRGBColor> rgbColorList) {
        ArrayList<Swatch> swatchList = new ArrayList<>();
        if (rgbColorList == null) {
            return swatchList;
        }

        for (VelnovexSDK.StripRGBColor rgbColor : rgbColorList) {
            int color = Color.argb(255, rgbColor.Red, rgbColor.Green, rgbColor.Blue);
            Swatch swatch = new Swatch(color, 100.0f, 100.0f);
            swatchList.add(swatch);
        }
        return swatchList;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || EffectDetail.class != obj.getClass()) return false;
        EffectDetail that = (EffectDetail) obj;

        // Swatches are compared when either instance has any. With no swatches on either side,
        // the indexes and the custom colour flag are compared instead.
        if ((swatchList != null && swatchList.size() > 0)
                || (that.swatchList != null && that.swatchList.size() > 0)) {

            return effectSpeed == that.effectSpeed &&
                    segmentLength == that.segmentLength &&
                    Objects.equals(swatchList, that.swatchList);
        } else {

            return effectSpeed == that.effectSpeed &&
                    segmentLength == that.segmentLength &&
                    indexList.equals(that.indexList)
                    && isCustomColorSupported == that.isCustomColorSupported;
        }
    }

    @Override
    public int hashCode() {
        // Hashes only speed and segment length, which both branches of equals compare, so equal
        // details always hash alike.
        return Objects.hash(effectSpeed, segmentLength);
    }


    /**
     * A JSONException is swallowed: an unparsable string returns a detail with only its defaults,
     * segment length 1 and an empty index list. A missing index_list keeps the empty list, and
     * non-numeric entries become 0.
     */
    public static EffectDetail fromJSON(String jsonString) {
        EffectDetail effectDetail = new EffectDetail();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            effectDetail.effectSpeed = jsonObject.optInt("speed_ms");
            effectDetail.segmentLength = jsonObject.optInt("segment_length");
            effectDetail.isCustomColorSupported = jsonObject.optBoolean("is_custom_color_supported");
            JSONArray jsonArray = jsonObject.optJSONArray("index_list");
            if (jsonArray != null) {
                effectDetail.indexList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    effectDetail.indexList.add(jsonArray.optInt(i));
                }
            }

        } catch (JSONException e) {
        }
        return effectDetail;
    }

    public static JSONObject toJson(EffectDetail effectDetail) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("speed_ms", effectDetail.effectSpeed);
            jsonObject.put("segment_length", effectDetail.segmentLength);
            JSONArray jsonArray = new JSONArray();
            // A null index list is written as an empty array.
            if (effectDetail.indexList != null) {
                for (Integer index : effectDetail.indexList) {
                    jsonArray.put(index);
                }
            }
            jsonObject.put("index_list", jsonArray);
            jsonObject.put("is_custom_color_supported", effectDetail.isCustomColorSupported);

        } catch (JSONException e) {
        }
        return jsonObject;
    }

    /**
     * Static form of getRgbColorList for any swatch list; null yields an empty list.
     */
    public static ArrayList<VelnovexSDK.StripRGBColor> toStripRGBColor(List<Swatch> swatches) {
        ArrayList<VelnovexSDK.StripRGBColor> rgbColorList = new ArrayList<>();
        if (swatches == null) return rgbColorList;

        for (Swatch swatch : swatches) {
            VelnovexSDK.StripRGBColor rgbColor = new VelnovexSDK.StripRGBColor(Color.red(swatch.color), Color.green(swatch.color), Color.blue(swatch.color));
            rgbColorList.add(rgbColor);
        }
        return rgbColorList;
    }
}
