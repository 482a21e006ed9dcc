/*
 * Holds one preset (uid, name, icon and background names, a white-support flag, and parallel lists
 * of colors and weights) and converts it to and from JSON. updateWithJSON fills the fields from a
 * single object, and jsonRepresentation writes them back. The static helpers turn a list of
 * presets into a JSON array, or parse a JSON array string into presets sorted by index. The name
 * is re-encoded on read and decoded again on write, so the pair round-trips.
 */
package com.velnovex.data.models;

import co.velnovex.logger.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data class that stores all the data for a preset, like name, uid, colors, icons etc.
 * Can easily be created using JSON objects.
 */
public class Preset extends JSONModel {
	private String uid;
	private String name;
	/**
	 * colors and weights are parallel lists: entry i of each comes from the same JSON element, so
	 * both are cleared and filled together.
	 */
	private List<ILColor> colors = new ArrayList<>();
	private List<Float> weights = new ArrayList<>();
	private int mIndex;
	private String icon;
	private String background;
	/**
	 * Starts true, but every successful call to updateWithJSON overwrites it, with false when the
	 * key is missing.
	 */
	private boolean shouldSupportWhite = true;

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public List<ILColor> getColors() {
		return colors;
	}

	public String getIcon() {
		// Appends the stored icon name and a PNG extension to a fixed asset path; before any
		// update the name part reads null, and after one with no icon key it is empty.
		return "https://assets.example/presets/assets/icons/" + icon + ".png";
	}

	public String getBackground() {
		return "https://assets.example/presets/assets/backgrounds/" + background + ".png";
	}

	public boolean isShouldSupportWhite() {
		return shouldSupportWhite;
	}

	@Override
	public void updateWithJSON(JSONObject json) {
		if (json == null || json.toString().isEmpty()) {
			Log.e("Preset", "Invalid JSON parameter - " + json);
			return;
		}
		try {
			uid = json.optString("uid");
			name = json.optString("name", "");
			// Re-decodes the UTF-8 bytes as ISO-8859-1, so each non-ASCII character becomes one
			// char per byte; for example "é" (two UTF-8 bytes) becomes two chars.
			name = new String(name.getBytes("UTF-8"), "ISO-8859-1");
			icon = json.optString("icon");
			background = json.optString("background");
			shouldSupportWhite = json.optBoolean("shouldSupportWhite");
			// getJSONArray throws when colors is missing; the catch logs it, so the fields set
			// above are updated while the old colors and weights stay in place.
			JSONArray jsonArray = json.getJSONArray("colors");
			colors.clear();
			weights.clear();
			for (int i=0; i<jsonArray.length(); i++) {
				colors.add(new ILColor(jsonArray.getJSONObject(i).optString("color")));
				// optDouble gives NaN for a missing or non-numeric weight.
				weights.add((float) jsonArray.getJSONObject(i).optDouble("weight"));
			}
		} catch (Exception e) {
			Log.e("Preset", "Unable to update with JSON object; exception=" + e);
		}
	}

	@Override
	public JSONObject jsonRepresentation() {
		JSONObject json = new JSONObject();
		try {
			json.put("uid", uid);
			// Reverses the read-side conversion, turning the two chars back into the single "é".
			json.put("name", new String(name.getBytes("ISO-8859-1"), "UTF-8"));
			json.put("icon", icon);
			json.put("background", background);
			json.put("shouldSupportWhite", shouldSupportWhite);
			JSONArray jsonArray = new JSONArray();
			for (int i=0; i<colors.size(); i++) {
				JSONObject dict = new JSONObject();
				dict.put("color", colors.get(i).getColorString());
				// NaN weights are left out, so reading the result back yields NaN again.
				if (!weights.get(i).isNaN()) {
					dict.put("weight", weights.get(i));
				}
				jsonArray.put(dict);
			}
			json.put("colors", jsonArray);
		} catch (Exception e) {
			Log.e("Preset", "Unable to create JSON representation; exception=" + e);
		}
		return json;
	}

	public static JSONArray jsonRepresentation(List<Preset> presets) {
		JSONArray jsonArray = new JSONArray();
		for (Preset preset : presets) {
			jsonArray.put(preset.jsonRepresentation());
		}
		return jsonArray;
	}

	/**
	 * A parse error stops the loop but keeps the presets built so far; a string that is not a JSON
	 * array yields an empty list.
	 */
	public static Collection<? extends Preset> fromJson(String json) {
		List<Preset> arr = new ArrayList<>();
		try {
			JSONArray base = new JSONArray(json);
			for(int i=0; i<base.length(); i++){
				JSONObject presetJSON = base.getJSONObject(i);
				Preset preset = new Preset();
				preset.updateWithJSON(presetJSON);
				arr.add(preset);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Orders ascending by getIndex(); Collections.sort is stable, so presets with equal
		// indices keep their array order.
		Collections.sort(arr, new Comparator<Preset>() {
			@Override
			public int compare(Preset o1, Preset o2) {
				return o1.getIndex() == o2.getIndex() ? 0 : o1.getIndex() < o2.getIndex() ? -1 : 1;
			}
		});
		return arr;
	}

	public int getIndex() {
		return mIndex;
	}

	@Override
	public String toString() {
		return "Preset{" +
				"uid='" + uid + '\'' +
				", name='" + name + '\'' +
				", colors=" + getColorsString() +
				"weights=" + weights +
				", mIndex=" + mIndex +
				", icon='" + icon + '\'' +
				", background='" + background + '\'' +
				", shouldSupportWhite=" + shouldSupportWhite +
				'}';
	}

	/**
	 * Every color is followed by ", ", including the last one.
	 */
	private String getColorsString() {
		String result = "";
		for (ILColor color : colors) {
			result += color.getColorString() + ", ";
		}
		return result;
	}
}
