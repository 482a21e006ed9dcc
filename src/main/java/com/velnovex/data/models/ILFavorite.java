/*
 * Models a saved favorite as a managed object. It carries a description, a configuration link by
 * object ID and UID, a numeric favoriteId and an ILFavoriteDetails holding per-device settings.
 * The ID setters and setObjectManager keep the details' favorite IDs and manager in step with this
 * object. JSON import and updateWithObject switch the object manager's management off around their
 * field writes and back on afterwards. Insert, update and move readiness additionally require a
 * non-empty configuration UID.
 */
package com.velnovex.data.models;

import co.velnovex.logger.Log;

import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.IObjectManager;

import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ILFavorite extends ManagedObject {
	/**
	 * The remainder is below 245346634 in magnitude, so Math.abs never meets Integer.MIN_VALUE and
	 * the ID falls in 0..245346633.
	 */
	private int favoriteId = newFavoriteId();
	private String descript;
	private String configurationObjectID;
	private String configurationUID;
	public ILFavoriteDetails details = new ILFavoriteDetails();
	
	public String getDescript() { return descript; }
	public String getConfigurationUID() { return configurationUID; }
	
	public int newFavoriteId() {
		Random rnd = new Random();
		return Math.abs(rnd.nextInt() % 245346634);
	}
	
	public int getFavoriteId() {
		return favoriteId;
	}

	public void setFavoriteId(int id) {
		favoriteId = id;
	}
	
	/**
	 * A case-insensitive match is a no-op. Otherwise the new ID is pushed down to the details,
	 * without setting isDirty or notifying.
	 */
	public void setObjectID(String newID) {
		if (getObjectID()!=null && getObjectID().equalsIgnoreCase(newID)) { return; }
		super.setObjectID(newID);
		lastUpdated = new Date();
		if (details!=null) { details.setFavoriteObjectID(newID); }
	}
	
	public void setUID(String newUID) {
		if (getUID()!=null && getUID().equalsIgnoreCase(newUID)) { return; }
		super.setUID(newUID);
		lastUpdated = new Date();
		if (details!=null) { details.setFavoriteUID(newUID); }
	}
	
	/**
	 * A case-only change is ignored. Observers are notified only once the object is no longer new,
	 * though isDirty is set either way.
	 */
	public void setDescript(String newDescript) {
		if (descript != null && descript.equalsIgnoreCase(newDescript)) { return; }
		descript = newDescript;
		isDirty = true;
		lastUpdated = new Date();
		if (isNew) { return; }
		notifyObjectChange();
	}
	
	public ILFavorite() {
	}
	
	/**
	 * Only stamps lastUpdated; it neither marks the object dirty nor notifies.
	 */
	public void setConfigurationObjectID(String newConfigurationObjectID) {
		if (configurationObjectID != null && configurationObjectID.equalsIgnoreCase(newConfigurationObjectID)) { return; }
		configurationObjectID = newConfigurationObjectID;
		lastUpdated = new Date();
	}
	
	public void setConfigurationUID(String newConfigurationUID) {
		if (configurationUID != null && configurationUID.equalsIgnoreCase(newConfigurationUID)) { return; }
		configurationUID = newConfigurationUID;
		lastUpdated = new Date();
	}
	
	public void addDetails(ILFavoriteDetails newDetails) {
		if (newDetails == null) {
			Log.e("ILFavorite", "Invalid parameter - "+newDetails);
			return;
		}
		
		// The lock is taken on the instance being replaced. The new details are then stamped with
		// this favorite's IDs and manager. They are announced only when this object is managed and
		// management is enabled.
		synchronized(details) {
			details = newDetails;
			details.setFavoriteObjectID(getObjectID());
			details.setFavoriteUID(getUID());
			details.setObjectManager(getObjectManager());
			
			if (isManaged() && getObjectManager().isManagementEnabled()) {
				details.notifyAdded();
			}
		}
	}
	
	@Override
	public boolean isReadyForRemoteInsert() {
		if (!super.isReadyForRemoteInsert()) { return false; }
		
		// As a side effect, an empty configuration UID is filled from the current shared
		// configuration before the check. Update and move have no such fallback.
		if (configurationUID == null || configurationUID.isEmpty()) {
			configurationUID = ConfigurationManager.sharedInstance().configuration.getUID();
		}
		if (configurationUID == null) { return false; }
		if (configurationUID.isEmpty()) { return false; }
		
		return true;
	}
	
	@Override
	public boolean isReadyForRemoteUpdate() {
		if (!super.isReadyForRemoteUpdate()) { return false; }
		
		if (configurationUID == null) { return false; }
		if (configurationUID.isEmpty()) { return false; }
		
		return true;
	}
	
	@Override
	public boolean isReadyForRemoteDelete() {
		if (!super.isReadyForRemoteDelete()) { return false; }
		
		return true;
	}
	
	@Override
	public boolean isReadyForRemoteMove() {
		if (!super.isReadyForRemoteMove()) { return false; }
		
		if (configurationUID == null) { return false; }
		if (configurationUID.isEmpty()) { return false; }
		
		return true;
	}
	
	@Override
	public void setObjectManager(IObjectManager newObjectManager) {
		super.setObjectManager(newObjectManager);
		if (details != null) {
			details.setFavoriteObjectID(getObjectID());
			details.setObjectManager(newObjectManager);
		}
	}
	
	@Override
	public void notifyAdded() {
		super.notifyAdded();
		if (details != null) {
			details.notifyAdded();
		}
	}
	
	@Override
	public void notifyRemoved() {
		super.notifyRemoved();
	}
	
	public static ILFavorite objectWithJSON(JSONObject jsonObject) {
		if (jsonObject == null || jsonObject.toString().isEmpty()) {
			Log.e("ILFavorite", "Invalid JSON parameter - "+jsonObject);
			return null;
		}
		
		ILFavorite favorite = new ILFavorite();
		favorite.updateWithJSON(jsonObject);
		return favorite;
	}
	
	@Override
	public JSONObject jsonStateRepresentation() {
		return null;
	}
	
	@Override
	public void updateWithJSON(JSONObject jsonObject) {
		if (jsonObject == null || jsonObject.toString().isEmpty()) {
			Log.e("ILFavorite", "Invalid JSON parameter - "+jsonObject);
			return;
		}
		
		// Management is re-enabled at the end even when parsing throws, because the catch sits
		// inside this bracket.
		if (getObjectManager()!=null) {
			getObjectManager().disableManagement(this);
		}
		
		updateManagedFieldsWithJSON(jsonObject);
		try {
			// optString yields "" for a missing key, so an absent description clears the current
			// one.
			descript = jsonObject.optString("description");
			if(jsonObject.has("configurationObjectID")) {
				configurationObjectID = jsonObject.optString("configurationObjectID");
			}
			if(jsonObject.has("configurationUID")) {
				configurationUID = jsonObject.optString("configurationUID");
			}
			
			// A "devices" array and a "details" object both feed the details. When both are
			// present, "details" is applied second and wins.
			JSONArray devicesArray = jsonObject.optJSONArray("devices");
			if (devicesArray != null) {
				if (details == null) {
					addDetails(ILFavoriteDetails.objectWithJSONArray(devicesArray));
				} else {
					details.updateWithJSONArray(devicesArray);
				}
			}
			JSONObject detailsObject = jsonObject.optJSONObject("details");
			if (detailsObject!=null) {
				if (details == null) {
					details = ILFavoriteDetails.objectWithJSON(detailsObject);
				} else {
					details.updateWithJSON(detailsObject);
				}
			}
			
			// Re-stamps the details after any replacement so they point back at this favorite.
			details.setFavoriteUID(getUID());
			details.setFavoriteObjectID(getObjectID());
			
			// optInt returns 0 for a missing key, and 0 is treated as absent, so a fresh random ID
			// is drawn.
			favoriteId = jsonObject.optInt("favoriteId");
			if (favoriteId == 0) {
				favoriteId = newFavoriteId();
			}
		} catch (Exception e) {
			Log.e("ILFavorite", "Unable to update with JSON object; exception="+e);
		}
		
		if (getObjectManager()!=null) {
			getObjectManager().enableManagement(this);
		}
	}
	
	/**
	 * The full local form includes the configuration link and details. jsonServerRepresentation
	 * sends only the description.
	 */
	@Override
	public JSONObject jsonRepresentation() {
		JSONObject jsonObject = new JSONObject();
		updateJSONObjectWithManagedFields(jsonObject);
		try {
			jsonObject.put("description", descript);
			jsonObject.put("configurationObjectID", configurationObjectID);
			jsonObject.put("configurationUID", configurationUID);
			
			if (details != null) {
				jsonObject.put("details", details.jsonRepresentation());
			}
			
			jsonObject.put("favoriteId", favoriteId);
		} catch (Exception e) {
			Log.e("ILFavorite", "Unable to create JSON representation; exception="+e);
		}
		return jsonObject;
	}
	
	public JSONObject jsonServerRepresentation() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("description", descript);
		} catch (Exception e) {
			Log.e("ILFavorite", "Unable to create JSON representation; exception="+e);
		}
		return jsonObject;
	}
	
	public static void updateFavoritesAndRemoveOrphans() {
	}
	
	/**
	 * Merges only when both objectIDs are non-empty and equal ignoring case; otherwise it logs and
	 * leaves this object unchanged.
	 */
	public void updateWithObject(ILFavorite otherFavorite) {
		if (otherFavorite == null) {
			Log.e("ILFavorite", "Invalid parameter: "+otherFavorite);
			return;
		}
		
		if (getObjectID() == null || getObjectID().isEmpty()) {
			Log.e("ILFavorite", "Invalid managed object: objectID="+getObjectID());
			return;
		}
		
		if (otherFavorite.getObjectID() == null || otherFavorite.getObjectID().isEmpty()) {
			Log.e("ILFavorite", "Invalid object parameter: objectID="+otherFavorite.getObjectID());
			return;
		}
		
		if (getObjectID().equalsIgnoreCase(otherFavorite.getObjectID())==false) {
			Log.e("ILFavorite", "Manage ID values do not match: objectID="+getObjectID()+" objectID="+otherFavorite.getObjectID());
			return;
		}
		
		Log.d("ILFavorite", "updateWithObject; object="+otherFavorite.jsonRepresentation());
		
		if (getObjectManager()!=null) {
			getObjectManager().disableManagement(this);
		}
		
		ManagedObject.copyManagedFields(otherFavorite, this);
		descript = otherFavorite.descript;
		
		// The configuration link is copied only from a non-server representation.
		if (otherFavorite.isServerRepresentation == false) {
			setConfigurationObjectID(otherFavorite.configurationObjectID);
			setConfigurationUID(otherFavorite.configurationUID);
		}
		
		// The details are swapped only when the other favorite has at least one entry, so an empty
		// incoming list keeps the current details.
		if (otherFavorite.details != null && otherFavorite.details.details != null && otherFavorite.details.details.size() > 0) {
			details = otherFavorite.details;
		}
		
		setUID(otherFavorite.getUID());
		// This runs after setUID has already stamped the details, and overrides that with the
		// other favorite's details UID.
		details.setFavoriteUID(otherFavorite.details.getFavoriteUID());
		
		favoriteId = otherFavorite.favoriteId;
		
		if (getObjectManager()!=null) {
			getObjectManager().enableManagement(this);
		}
	}
}
