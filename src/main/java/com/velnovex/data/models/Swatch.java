/*
 * Represents a color swatch either as a packed color int or as separate red, green, blue and white
 * fractions, plus saturation and brightness. getColorString uses the channel form when any channel
 * is nonzero and otherwise falls back to the color int. equals and hashCode both compare that
 * string. The static helpers convert single swatches and lists to and from JSON, logging and
 * skipping whatever fails.
 */
package com.velnovex.data.models;

import android.graphics.Color;

import co.velnovex.logger.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Swatch {
    /**
     * Packed Android color int, read with Color.red, Color.green and Color.blue.
     */
    public int color;
    public float saturation;
    public float brightness;
    /**
     * Channel values are treated as fractions; each is multiplied by 255 and truncated for hex
     * output.
     */
    public float colorRed;
    public float colorGreen;
    public float colorBlue;
    public float colorWhite;

    public Swatch(int color, float colorRed, float colorGreen, float colorBlue, float colorWhite, float saturation, float brightness) {
        this.color = color;
        this.colorRed = colorRed;
        this.colorGreen = colorGreen;
        this.colorBlue = colorBlue;
        this.colorWhite = colorWhite;
        this.saturation = saturation;
        this.brightness = brightness;
    }

    /**
     * Leaves all channels at 0, so getColorString uses the color int.
     */
    public Swatch(int color, float saturation, float brightness) {
        this.color = color;
        this.saturation = saturation;
        this.brightness = brightness;
    }

    public String getColorString() {
        // Any nonzero channel selects an eight-digit RRGGBBWW string; for example red 1 and white
        // 0.5 give 255 and (int)127.5 = 127, so "FF00007F".
        if (this.colorWhite != 0 || this.colorRed != 0 || this.colorGreen != 0 || this.colorBlue != 0) {
            return String.format("%02X%02X%02X%02X", (int)(this.colorRed * 255), (int)(this.colorGreen * 255), (int)(this.colorBlue * 255), (int)(this.colorWhite * 255));
        }
        return new ILColor(color).getColorString();
    }
    public String getRgbColorString() {
        // Alpha is ignored; only the six-digit RGB part of the int is shown.
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return String.format("%02X%02X%02X",r,g,b);
    }

    public static JSONObject toJson(Swatch swatch) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("color",swatch.color);

        json.put("color_red",swatch.colorRed);
        json.put("color_green",swatch.colorGreen);
        json.put("color_blue",swatch.colorBlue);
        json.put("color_white",swatch.colorWhite);

        json.put("saturation",swatch.saturation);
        json.put("brightness",swatch.brightness);
        return json;
    }
    public static Swatch fromJson(JSONObject json) {
	    // Each key is read separately, so a missing key only logs a warning and keeps its default:
	    // -1 for color, 0 for the channels, 100 for saturation and brightness.
	    int color = -1;
	    try {
		    color = json.getInt("color");

	    } catch ( JSONException e ) {
		    Log.w("Swatch","json did not contain key color swatches");
	    }
	    float redColor = 0f;
	    try {
		    redColor = (float)json.getDouble( "color_red");
	    } catch ( JSONException e ) {
		    Log.w("Swatch","json did not contain key color swatches");
	    }
	    float greenColor = 0f;
	    try {
		    greenColor = (float) json.getDouble( "color_green");
	    } catch ( JSONException e ) {
		    Log.w("Swatch","json did not contain key color swatches");
	    }
	    float blueColor = 0f;

	    try {
		    blueColor = ( float ) json.getDouble("color_blue");

	    } catch ( JSONException e ) {
		    Log.w("Swatch","json did not contain key color swatches");
	    }
	    float whiteColor = 0f;

	    try {
		    whiteColor = ( float ) json.getDouble("color_white");
	    } catch ( JSONException e ) {
		    Log.w("Swatch","json did not contain key color swatches");
	    }
	    // Read as an int and widened to float by the constructor.
	    int saturation = 100;

	    try {
		    saturation = json.getInt("saturation");
	    } catch ( JSONException e ) {
		    Log.w("Swatch","json did not contain key saturation swatches");
	    }
	    int brightness = 100;

	    try {
		    brightness = json.getInt("brightness");
	    } catch ( JSONException e ) {
		    Log.w("Swatch","json did not contain key brightness swatches");
	    }

	    return new Swatch( color, redColor, greenColor, blueColor, whiteColor, saturation, brightness );
    }

    public static JSONArray toJsonArray(List<Swatch> swatches) {
        JSONArray array = new JSONArray();
        for (Swatch swatch : swatches) {
            try {
                // A swatch that fails to convert is logged and skipped, so the array can be
                // shorter than the list.
                array.put(Swatch.toJson(swatch));
            } catch (JSONException e) {
            	Log.w("Swatch","Error converting swatches list to json array",e);
            }
        }
        return array;
    }
    /**
     * Copies the integer indices straight into a JSON array.
     */
    public static JSONArray toJsonArrayIndex(List<Integer> swatches) {
        JSONArray array = new JSONArray();
        for (Integer swatch : swatches) {
            array.put(swatch);
        }
        return array;
    }

    public static List<Swatch> fromJsonArray(JSONArray array) {
        List<Swatch> list = new ArrayList<>();
        for(int i = 0 ; i < array.length() ; i++) {
            try {
                // Entries that are not JSON objects are logged and skipped.
                Swatch swatch = Swatch.fromJson(array.getJSONObject(i));
                list.add(swatch);
            } catch (JSONException e) {
            	Log.w("Swatch","Error while parsing swatches jsonArray",e);
            }
        }
        return list;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || Swatch.class != o.getClass()) return false;

        Swatch comparisonOb = (Swatch) o;
        // Equality uses only the color string, so swatches that differ only in saturation or
        // brightness are equal.
        return this.getColorString().equals(comparisonOb.getColorString());

    }

    @Override
    public int hashCode() {
        // Hashes the same string that equals compares, which keeps the two consistent.
        return Objects.hash(getColorString());
    }
}
