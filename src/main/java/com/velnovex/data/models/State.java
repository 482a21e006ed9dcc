/*
 * Holds a device's live state (power, brightness, color, online flag, energy, temperature and
 * relay state) and maps it to and from JSON. objectWithJSON is a factory that returns null for
 * null or empty input. Optional keys are copied only when present, so an update keeps earlier
 * values for the keys it lacks.
 */
package com.velnovex.data.models;

import co.velnovex.logger.Log;

import org.json.JSONObject;

public class State extends JSONModel {
	public String uid;
	public boolean isOn;
	public float brightness;
	public ILColor color;
	public boolean isOnline;
	public String energy;
	public String temperature;
	/**
	 * -1 marks an unknown relay state; jsonRepresentation omits the key in that case.
	 */
	public int relayState = -1;

	public State() {
		this.isOn = false;
	}

	public static State objectWithJSON(JSONObject json) {
		if (json == null || json.toString().isEmpty()) {
			Log.e("State", "Invalid JSON parameter - " + json);
			return null;
		}
		State state = new State();
		state.updateWithJSON(json);
		return state;
	}

	@Override
	public void updateWithJSON(JSONObject json) {
		if (json == null || json.toString().isEmpty()) {
			Log.e("State", "Invalid JSON parameter - " + json);
			return;
		}
		try {
			uid = json.optString("uid");
			// Unlike brightness, isOn and isOnline are reset to false when their keys are missing.
			isOn = json.optBoolean("isOn");
			if (json.has("brightness")) {
				brightness = (float) (json.optDouble("brightness"));
			}
			isOnline = json.optBoolean("isOnline");
			// optString returns an empty string for a missing key, so the previous color is kept.
			String colorString = json.optString("currentColor");
			if (colorString != null && !colorString.isEmpty()) {
				color = new ILColor(colorString);
			}
			if (json.has("energy")) {
				energy = json.getString("energy");
			}
			if (json.has("temperature")) {
				temperature = json.getString("temperature");
			}
			if (json.has("relayState")) {
				relayState = json.optInt("relayState");
			}
		} catch(Exception e) {
			Log.e("State", "Unable to update with JSON object; exception=" + e);
		}
	}

	@Override
	public JSONObject jsonRepresentation() {
		JSONObject json = new JSONObject();
		try {
			// uid, currentColor and relayState are written only when they are set.
			if (uid != null) {
				json.put("uid", uid);
			}
			json.put("isOn", this.isOn);
			json.put("brightness", this.brightness);
			json.put("isOnline", this.isOnline);
			json.put("energy", this.energy);
			json.put("temperature", this.temperature);
			if (this.color != null) {
				json.put("currentColor", this.color.getColorString());
			}
			if(relayState != -1) {
				json.put("relayState", this.relayState);
			}
		} catch (Exception e) {
			Log.e("State", "Unable to create JSON representation; exception=" + e);
		}
		return json;
	}
}
