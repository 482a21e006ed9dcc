/*
 * Models one device or group setting inside a favorite: a brightness and color, or a named effect
 * with its own brightness, plus a target device object ID and a numeric group ID. The local JSON
 * form carries every field. The server form sends either brightness and color or the effect
 * fields, depending on whether an effect name is set.
 */
package com.velnovex.data.models;

import co.velnovex.logger.Log;

import org.json.JSONObject;

public class ILFavoriteDetail extends JSONModel {
	
	public float brightness;
	/**
	 * Each detail starts as white until JSON or a caller replaces the color.
	 */
	public ILColor color = ILColor.whiteColor();
	public String effectName;
	public float effectBrightness;
	public String deviceObjectID;
	public int groupId;
	
	public ILFavoriteDetail() {
		super();
	}
	
	public ILFavoriteDetail copy() {
		ILFavoriteDetail newDetail = new ILFavoriteDetail();
		newDetail.brightness = brightness;
		// The color is cloned through its RRGGBBWW string, so each channel is truncated to a 1/255
		// step: 0.5 comes back as 127/255.
		if (color != null) { newDetail.color = new ILColor(color.getColorString()); }
		newDetail.effectName = effectName;
		newDetail.effectBrightness = effectBrightness;
		newDetail.deviceObjectID = deviceObjectID;
		newDetail.groupId = groupId;
		return newDetail;
	}
	
	public static ILFavoriteDetail objectWithJSON(JSONObject jsonObject) {
		if (jsonObject == null || jsonObject.toString().isEmpty()) {
			Log.e("ILFavoriteDetail", "Invalid JSON parameter - "+jsonObject);
			return null;
		}
		
		ILFavoriteDetail detail = new ILFavoriteDetail();
		detail.updateWithJSON(jsonObject);
		return detail;
	}
	
	@Override
	public void updateWithJSON(JSONObject jsonObject) {
		if (jsonObject == null || jsonObject.toString().isEmpty()) {
			Log.e("ILFavoriteDetail", "Invalid JSON parameter - "+jsonObject);
			return;
		}
		
		try {
			if(jsonObject.has("brightness")) {
				brightness = (float)jsonObject.optDouble("brightness");
			}
			String colorString = jsonObject.optString("color");
			// An empty or missing color string keeps the current color.
			if (colorString != null && colorString.isEmpty()==false) {
				color = new ILColor(colorString);
			}
			// Missing effectName becomes "" through optString, which the server form treats as no
			// effect.
			effectName = jsonObject.optString("effectName");
			if(jsonObject.has("effectBrightness")) {
				effectBrightness = (float)jsonObject.optDouble("effectBrightness");
			}
			if(jsonObject.has("deviceObjectID")) {
				deviceObjectID = jsonObject.optString("deviceObjectID");
			}
			if(jsonObject.has("groupId")) {
				groupId = jsonObject.optInt("groupId");
			}

			// deviceUid is read after groupId, so a numeric deviceUid wins. A non-numeric one is
			// logged and the groupId value stays.
			if(jsonObject.has("deviceUid")) {
				try {
					groupId = Integer.parseInt(jsonObject.optString("deviceUid"));
				} catch (Exception e) {
					Log.i("Group Id", "groupId is not valid" + e.getMessage());
				}
			}
		} catch (Exception e) {
			Log.e("ILFavoriteDetail", "Unable to update with JSON object; exception="+e);
		}
	}
	
	@Override
	public JSONObject jsonRepresentation() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("brightness", brightness);
			if (color != null) {
				jsonObject.put("color", color.getColorString());
			}
			jsonObject.put("effectName", effectName);
			jsonObject.put("effectBrightness", effectBrightness);
			jsonObject.put("deviceObjectID", deviceObjectID);
			jsonObject.put("groupId", groupId);
			// The group ID is also written as the string deviceUid, which updateWithJSON reads
			// back into groupId.
			jsonObject.put("deviceUid", String.valueOf(groupId));
		} catch (Exception e) {
			Log.e("ILFavoriteDetail", "Unable to create JSON representation; exception="+e);
		}
		return jsonObject;
	}
	
	public JSONObject jsonServerRepresentation() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("deviceUid", String.valueOf(groupId));
			// A null or empty effect name sends brightness and color. Otherwise only the effect
			// fields go to the server.
			if (effectName == null || effectName.length() == 0) {
				jsonObject.put("brightness", brightness);
				if (color != null) {
					jsonObject.put("color", color.getColorString());
				}
			} else {
				jsonObject.put("effectName", effectName);
				jsonObject.put("effectBrightness", effectBrightness);
			}
		} catch (Exception e) {
			Log.e("ILFavoriteDetail", "Unable to create JSON representation; exception="+e);
		}
		return jsonObject;
	}
}
