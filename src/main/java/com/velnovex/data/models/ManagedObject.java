/*
 * Carries the identity and sync state shared by all cloud-synced models. A change calls
 * notifyObjectChange(), which hands the object to its IObjectManager. The isReadyForRemote...()
 * tests say whether the identity each kind of remote call needs is present: an insert needs only
 * the local objectID, while update, delete and move need the server UID. The managed fields travel
 * through JSON with updateJSONObjectWithManagedFields() and updateManagedFieldsWithJSON().
 * copyManagedFields() carries the server's UID and rv onto the local copy. setObjectManager() has
 * to come before any notification, because an unmanaged object is never queued.
 */
package com.velnovex.data.models;

import co.velnovex.logger.Log;

import com.velnovex.data.managers.IObjectManager;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model whose changes are tracked by an IObjectManager and sent to the cloud. objectID is the
 * local identity (issued by the manager), UID and rv the server's identity and revision. The
 * state flags say which remote operation a queued change needs: isNew = insert, isDeleted =
 * delete, isMove = move, isDirty = update.
 */
public class ManagedObject extends JSONModel {

    private String objectID;
    private String UID;
    // Transient so Gson never walks into the manager.
    private transient IObjectManager objectManager;

    /**
     * Server revision; it stays 0 until a server reply or stored JSON supplies one.
     */
    public int rv;
    /**
     * Starts true, so a newly created object counts as needing a remote insert until
     * updateManagedFieldsWithJSON() reads another value.
     */
    public boolean isNew = true;
    public boolean isDirty;
    public boolean isDeleted;
    public boolean isMove;
    // Set for an object read from a server payload, which carries no local "objectID".
    public boolean isServerRepresentation;
    public Date lastUpdated;

    public ManagedObject() {
    }

    public String getObjectID() {
        return objectID;
    }

    public void setObjectID(String objectID) {
        this.objectID = objectID;
    }

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    public IObjectManager getObjectManager() {
        return objectManager;
    }

    /**
     * An object that becomes managed without an objectID gets a new one from the manager.
     */
    public void setObjectManager(IObjectManager objectManager) {
        this.objectManager = objectManager;
        // An existing objectID is kept, so re-attaching an object read back from storage keeps its
        // local identity; only a null or empty objectID gets a fresh one.
        if (objectManager != null && (objectID == null || objectID.isEmpty())) {
            objectID = objectManager.newObjectID();
        }
    }

    public boolean isManaged() {
        return objectManager != null;
    }

    /**
     * Queues this object with its manager, unless it is unmanaged or management is paused (as it
     * is while a model updates itself from JSON or from another object).
     */
    public void notifyObjectChange() {
        if (isManaged() && objectManager.isManagementEnabled()) {
            objectManager.notifyObjectChange(this);
        }
    }

    /**
     * Adding and removing take the same path as any other change; the state flags, not the kind of
     * notification, tell the manager which operation is meant.
     */
    public void notifyAdded() {
        notifyObjectChange();
    }

    public void notifyRemoved() {
        notifyObjectChange();
    }

    /**
     * An insert can go out as soon as a local objectID exists, which setObjectManager() supplies
     * for any object it manages.
     */
    public boolean isReadyForRemoteInsert() {
        return objectID != null && !objectID.isEmpty();
    }

    /**
     * Update, delete and move all address the server copy, so each waits until a UID has been
     * received.
     */
    public boolean isReadyForRemoteUpdate() {
        return UID != null && !UID.isEmpty();
    }

    public boolean isReadyForRemoteDelete() {
        return UID != null && !UID.isEmpty();
    }

    public boolean isReadyForRemoteMove() {
        return UID != null && !UID.isEmpty();
    }

    public Object jsonStateRepresentation() {
        return null;
    }

    /**
     * Reads the managed fields. Keys that are absent leave objectID, UID and lastUpdated as they
     * are; the flags and rv fall back to false and 0.
     */
    public void updateManagedFieldsWithJSON(JSONObject json) {
        // Local storage writes "objectID" through updateJSONObjectWithManagedFields(), so a
        // payload without that key is taken to come from the server.
        isServerRepresentation = !json.has("objectID");
        if (json.has("objectID")) {
            objectID = json.optString("objectID");
        }
        if (json.has("uid")) {
            UID = json.optString("uid");
        }
        // These fields are read unconditionally, so parsing a server payload clears isNew,
        // isDirty, isDeleted and isMove, while a stored payload restores exactly the saved flags.
        rv = json.optInt("rv");
        isNew = json.optBoolean("isNew");
        isDirty = json.optBoolean("isDirty");
        isDeleted = json.optBoolean("isDeleted");
        isMove = json.optBoolean("isMove");
        if (json.has("lastUpdated")) {
            // lastUpdated is kept as epoch milliseconds, matching getTime() on the write side.
            lastUpdated = new Date(json.optLong("lastUpdated"));
        }
    }

    /**
     * This is the counterpart of updateManagedFieldsWithJSON(); writing "objectID" is what lets a
     * later read tell stored data from server data. put() with a null value leaves the key out,
     * and a later read then keeps that field as it is.
     */
    public void updateJSONObjectWithManagedFields(JSONObject json) {
        try {
            json.put("objectID", objectID);
            json.put("uid", UID);
            json.put("rv", rv);
            json.put("isNew", isNew);
            json.put("isDirty", isDirty);
            json.put("isDeleted", isDeleted);
            json.put("isMove", isMove);
            if (lastUpdated != null) {
                json.put("lastUpdated", lastUpdated.getTime());
            }
        } catch (JSONException e) {
            Log.e("ManagedObject", "Unable to create JSON representation; exception=" + e);
        }
    }

    /**
     * Copies the server identity and revision from source to target. The objectID (already
     * matched by the callers), the state flags and lastUpdated of the target stay as they are.
     */
    public static void copyManagedFields(ManagedObject source, ManagedObject target) {
        // Example: a local object with objectID "a1" and rv 0, given a server copy with UID "u9"
        // and rv 4, ends with objectID "a1", UID "u9" and rv 4, with its flags unchanged.
        target.UID = source.UID;
        target.rv = source.rv;
    }
}
