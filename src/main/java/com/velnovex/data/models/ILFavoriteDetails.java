/*
 * Keeps one favorite's device list together with the favorite's two IDs, loaded from JSON, merged
 * from another copy or written back out. updateWithJSON and updateWithObject both run their field
 * changes between the object manager's disableManagement and enableManagement calls. Any new early
 * return inside that span would leave management disabled. Both merges only overwrite fields the
 * source actually supplies.
 */
package com.velnovex.data.models;

import co.velnovex.logger.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The per-device settings of one favorite, managed on their own so they can be inserted after
 * the favorite has a server UID. The favorite keeps favoriteObjectID and favoriteUID in step
 * with its own IDs.
 */
public class ILFavoriteDetails extends ManagedObject {
    private String favoriteObjectID;
    private String favoriteUID;
    /**
     * Public and replaced by reference on every update, so callers holding the old list do not see
     * later changes.
     */
    public List<ILFavoriteDetail> details = new ArrayList<>();

    public ILFavoriteDetails() {
    }

    public String getFavoriteObjectID() {
        return favoriteObjectID;
    }

    public void setFavoriteObjectID(String newFavoriteObjectID) {
        favoriteObjectID = newFavoriteObjectID;
    }

    public String getFavoriteUID() {
        return favoriteUID;
    }

    public void setFavoriteUID(String newFavoriteUID) {
        favoriteUID = newFavoriteUID;
    }

    @Override
    public boolean isReadyForRemoteInsert() {
        // Besides the base checks, an insert waits until favoriteUID is set and not empty.
        return super.isReadyForRemoteInsert() && favoriteUID != null && !favoriteUID.isEmpty();
    }

    public static ILFavoriteDetails objectWithJSON(JSONObject jsonObject) {
        // A failed parse gives null and not an empty object.
        if (jsonObject == null || jsonObject.toString().isEmpty()) {
            Log.e("ILFavoriteDetails", "Invalid JSON parameter - " + jsonObject);
            return null;
        }

        ILFavoriteDetails favoriteDetails = new ILFavoriteDetails();
        favoriteDetails.updateWithJSON(jsonObject);
        return favoriteDetails;
    }

    /**
     * Builds the details from a server "devices" array, one ILFavoriteDetail per entry.
     */
    public static ILFavoriteDetails objectWithJSONArray(JSONArray jsonArray) {
        ILFavoriteDetails favoriteDetails = new ILFavoriteDetails();
        favoriteDetails.updateWithJSONArray(jsonArray);
        return favoriteDetails;
    }

    /**
     * Replaces the detail list with the entries of the array; entries that are not objects are
     * skipped.
     */
    public void updateWithJSONArray(JSONArray jsonArray) {
        List<ILFavoriteDetail> newDetails = new ArrayList<>();
        // optJSONObject gives null for entries that are not objects, and
        // ILFavoriteDetail.objectWithJSON is expected to return null for them. For example, [{…},
        // 5, {…}] yields two details.
        for (int i = 0; i < jsonArray.length(); i++) {
            ILFavoriteDetail detail = ILFavoriteDetail.objectWithJSON(jsonArray.optJSONObject(i));
            if (detail != null) {
                newDetails.add(detail);
            }
        }
        // The new list is built fully before it is assigned, so details is never seen half-filled.
        details = newDetails;
    }

    @Override
    public void updateWithJSON(JSONObject jsonObject) {
        if (jsonObject == null || jsonObject.toString().isEmpty()) {
            Log.e("ILFavoriteDetails", "Invalid JSON parameter - " + jsonObject);
            return;
        }

        if (getObjectManager() != null) {
            getObjectManager().disableManagement(this);
        }

        updateManagedFieldsWithJSON(jsonObject);
        // Keys are checked with has(), so a key missing from the JSON keeps the current value
        // instead of becoming "".
        if (jsonObject.has("favoriteObjectID")) {
            favoriteObjectID = jsonObject.optString("favoriteObjectID");
        }
        if (jsonObject.has("favoriteUID")) {
            favoriteUID = jsonObject.optString("favoriteUID");
        }
        // A missing or non-array "devices" value leaves the current details unchanged.
        JSONArray devicesArray = jsonObject.optJSONArray("devices");
        if (devicesArray != null) {
            updateWithJSONArray(devicesArray);
        }

        if (getObjectManager() != null) {
            getObjectManager().enableManagement(this);
        }
    }

    @Override
    public JSONObject jsonRepresentation() {
        JSONObject jsonObject = new JSONObject();
        updateJSONObjectWithManagedFields(jsonObject);
        try {
            // A null favoriteUID is left out of the output, because put with null removes the key.
            jsonObject.put("favoriteObjectID", favoriteObjectID);
            jsonObject.put("favoriteUID", favoriteUID);
            // "devices" is always written, as an empty array when there are no details.
            JSONArray devicesArray = new JSONArray();
            for (ILFavoriteDetail detail : details) {
                devicesArray.put(detail.jsonRepresentation());
            }
            jsonObject.put("devices", devicesArray);
        } catch (Exception e) {
            Log.e("ILFavoriteDetails", "Unable to create JSON representation; exception=" + e);
        }
        return jsonObject;
    }

    /**
     * Takes the server IDs and the detail list of the other object when both have the same
     * objectID (ignoring case).
     */
    public void updateWithObject(ILFavoriteDetails other) {
        if (other == null) {
            Log.e("ILFavoriteDetails", "Invalid parameter: " + other);
            return;
        }

        // equalsIgnoreCase on a null other ID returns false, so a merge needs both objectIDs to be
        // non-null and matching.
        if (getObjectID() == null || !getObjectID().equalsIgnoreCase(other.getObjectID())) {
            Log.e("ILFavoriteDetails", "Manage ID values do not match: objectID=" + getObjectID() + " objectID=" + other.getObjectID());
            return;
        }

        if (getObjectManager() != null) {
            getObjectManager().disableManagement(this);
        }

        ManagedObject.copyManagedFields(other, this);
        // favoriteObjectID is never taken from the other object, and favoriteUID only when the
        // other object has one.
        if (other.favoriteUID != null) {
            favoriteUID = other.favoriteUID;
        }
        // An empty incoming list never wipes the current details. When the incoming list is used,
        // it is shared with the other object rather than copied.
        if (other.details != null && other.details.size() > 0) {
            details = other.details;
        }

        if (getObjectManager() != null) {
            getObjectManager().enableManagement(this);
        }
    }
}
