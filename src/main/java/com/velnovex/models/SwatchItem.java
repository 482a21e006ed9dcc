/*
 * Pairs a color index with its Swatch, and writes or reads JSON that holds only the index. Indexes
 * of 52 or more mark custom colors: when isNewFW is set, fromJSONObject resolves them through
 * ConfigurationManager's custom colors and looks lower indexes up in SwatchManager's new strip
 * color list. toJSONObject shifts a custom item's index up by 52 so a reader can recognise it.
 */
package com.velnovex.models;

import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SwatchManager;
import com.velnovex.data.models.CustomEffectColor;
import com.velnovex.data.models.Swatch;

import org.json.JSONException;
import org.json.JSONObject;

public class SwatchItem {
    boolean isCustomSwatch;
    int colorIndex;
    Swatch swatch;
    String colorName;

    public SwatchItem() {
    }

    public SwatchItem(int colorIndex, Swatch color) {
        // The index alone sets the custom flag here: 51 gives a built-in swatch and 52 a custom
        // one.
        isCustomSwatch = colorIndex < 52 ? false : true;
        this.colorIndex = colorIndex;
        swatch = color;
        colorName = "";
    }

    public SwatchItem(boolean isCustomSwatch, int colorIndex, Swatch color, String _colorName) {
        this.isCustomSwatch = isCustomSwatch;
        this.colorIndex = colorIndex;
        swatch = color;
        colorName = _colorName;
    }

    public void setSwatch(Swatch color) {
        swatch = color;
    }

    public Swatch getSwatch() {
        return swatch;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public void setColorName(String _colorName) {
        colorName = _colorName;
    }

    public String getColorName() {
        return colorName;
    }

    public boolean isCustomSwatch() {
        return isCustomSwatch;
    }

    /**
     * Returns null when a custom index has no matching configured color; optInt yields 0 when the
     * key is absent.
     */
    public static SwatchItem fromJSONObject(boolean isNewFW, JSONObject jObject) {
        SwatchItem rv = new SwatchItem();

        rv.colorIndex = jObject.optInt("colorIndex");
        if (isNewFW) {
            if(rv.colorIndex>= 52) {
                rv.isCustomSwatch = true;
                CustomEffectColor colorCfg = ConfigurationManager.sharedInstance().configuration.customEffectColorByDisplayOrder(rv.colorIndex);
                if (colorCfg == null) {
                    return null;
                }

                int color = SwatchManager.sharedManager().parseColorString(colorCfg.getColor());
                // A custom color gets a Swatch built from the parsed configured color string, with
                // both float arguments fixed at 1.0.
                rv.swatch = new Swatch(color, (float)1.0, (float)1.0);
            } else {
                rv.swatch = SwatchManager.sharedManager().getStripNewCustomColorColorsAsSwatch().get(rv.getColorIndex());
            }
        } else {
            rv.swatch = SwatchManager.sharedManager().getStripColorsAsSwatch().get(rv.getColorIndex());
        }
        return rv;
    }

    public JSONObject toJSONObject() {
        JSONObject jObject = new JSONObject();
        try {
            // Adds 52 to the stored field itself, not only to the output: a custom item with index
            // 3 writes 55 and keeps 55, so a second call also writes 55.
            if(this.isCustomSwatch && this.colorIndex < 52) {
                this.colorIndex = this.colorIndex + 52;
            }
            jObject.put("colorIndex", this.colorIndex);
        } catch (JSONException e) {
            // nothing to do
        }
        return jObject;
    }
}
