/*
 * Keeps a queue of pending changes, both managed-object entries (queue type 0) and state entries
 * (queue type 1), and persists it as a JSON array string in SettingsManager under a key tied to
 * the current configuration. loadLocalData rebuilds the queue from that string or starts an empty
 * one, and notifyObjectChange adds at most one object entry per object. A processor then calls
 * notifyProcessing followed by notifyProcessedSuccess or notifyProcessedFailure, which drop the
 * entry (depending on flags) and re-save the cache. Each step broadcasts a notification through
 * the stored Context, and all callers share one instance holding the queue and the
 * management-disable owner.
 */
package com.velnovex.data.managers;

import android.content.Context;

import co.velnovex.logger.Log;

import com.google.gson.Gson;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.DeviceBehavior;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILFavorite;
import com.velnovex.data.models.ILFavoriteDetails;
import com.velnovex.data.models.ManagedObject;
import com.velnovex.data.models.ProcessingQueue;
import com.velnovex.data.models.ProcessingQueueObject;
import com.velnovex.data.models.ScheduleItem;
import com.velnovex.data.models.State;
import com.velnovex.data.utils.AppHelper;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores managed object and state changes and queues them up for processing and caching.
 * Queue object types: 0 = managed object, 1 = state.
 */

public class ObjectManager implements IObjectManager {
    /**
     * Created lazily by sharedInstance and shared by every caller, so the queue and the flags
     * below are process-wide state.
     */
    private static ObjectManager instance = null;
    /**
     * Owner of the current disable; only this same object can re-enable management.
     */
    private ManagedObject disabledManagementByObject;
    private boolean isManagementDisabled = false;
    private Context context;

    public boolean shouldCachePendingObjectChanges = true;
    public boolean shouldCachePendingStateChanges = true;
    public boolean shouldQueuePendingObjectChanges = true;

    public boolean shouldRemoveProcessedSuccess = true;
    public boolean shouldRemoveProcessedFailure = true;

    /**
     * Null until loadLocalData, createLocalData or notifyObjectChange creates it, and set back to
     * null by invalidate.
     */
    public ProcessingQueue pendingChanges = null;

    public static synchronized ObjectManager sharedInstance() {
        if (instance == null) {
            instance = new ObjectManager();
        }

        return instance;
    }

    /**
     * Broadcasts from loading, saving and queuing use this context, so call this before any of
     * them.
     */
    public void initialize(Context ctx) {
        this.context = ctx;
    }

    /**
     * Each configuration gets its own cache; with currentConfigUid "abc" the key is
     * "pendingChanges_abc".
     */
    public String getObjectManagerCacheName() {

        return "pendingChanges_" + ConfigurationManager.currentConfigUid;
    }

    //Checks if cache exists in settings
    private boolean cacheExists() {
        String name = this.getObjectManagerCacheName();
        SettingsManager settingsManager = SettingsManager.sharedInstance();
        String value = settingsManager.getValue(name);

        // A missing key and a stored empty string both count as no cache, but a saved empty queue
        // ("[]") counts as a cache.
        if (value == null)
            return false;

        return !value.equalsIgnoreCase("");
    }


    private void loadCache() {

        Log.d("ObjectManager", "loading Cache" + this.getObjectManagerCacheName());

        // With no cache, pendingChanges is left as it was, and loadLocalData then creates an empty
        // queue.
        if (!this.cacheExists())
            return;

        String cacheName = this.getObjectManagerCacheName();

        SettingsManager settingsManager = SettingsManager.sharedInstance();

        String cacheJson = settingsManager.getValue(cacheName);
        if (cacheJson == null)
            return;

        // Replaces any queue already in memory; if parsing fails later, entries added before the
        // failure are kept.
        this.pendingChanges = new ProcessingQueue();

        try {
            JSONArray jsonArray = new JSONArray(cacheJson);
            // Object entries are loaded in a first pass and state entries in a second, so the
            // rebuilt queue holds all objects before all states whatever their stored order.
            if (this.shouldCachePendingObjectChanges == true) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Works on a copy so that removing "dataObject" below leaves the array entry
                    // intact for the state pass, which reads it again.
                    JSONObject jObject = new JSONObject(jsonArray.getJSONObject(i).toString());
                    JSONObject dataObject = jObject.getJSONObject("dataObject");
                    // Removed before Gson so Gson maps only the flat queue fields; the data object
                    // is rebuilt by the type-specific factory instead.
                    jObject.remove("dataObject");
                    ProcessingQueueObject pObject = new Gson().fromJson(jObject.toString(), ProcessingQueueObject.class);

                    // An object entry whose dataObjectType matches none of these names is still
                    // queued, without a rebuilt data object.
                    if (pObject.queueObjectType == 0) {
                        if (pObject.dataObjectType.equalsIgnoreCase("Group"))
                            pObject.dataObject = Group.objectWithJSON(dataObject);
                        else if (pObject.dataObjectType.equalsIgnoreCase("Device"))
                            pObject.dataObject = Device.objectWithJSON(dataObject);
                        else if (pObject.dataObjectType.equalsIgnoreCase("ILFavorite"))
                            pObject.dataObject = ILFavorite.objectWithJSON(dataObject);
                        else if (pObject.dataObjectType.equalsIgnoreCase("ILFavoriteDetails"))
                            pObject.dataObject = ILFavoriteDetails.objectWithJSON(dataObject);
                        else if (pObject.dataObjectType.equalsIgnoreCase("ScheduleItem"))
                            pObject.dataObject = ScheduleItem.objectWithJSON(dataObject);
                        else if (pObject.dataObjectType.equalsIgnoreCase("DeviceBehavior"))
                            pObject.dataObject = DeviceBehavior.objectWithJSON(dataObject);

                        this.pendingChanges.addObject(pObject);
                    }
                }
            }

            // load the states...
            if (this.shouldCachePendingStateChanges == true) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // No copy is needed here because this is the last pass over the array.
                    JSONObject jObject = jsonArray.getJSONObject(i);
                    JSONObject dataObject = jObject.getJSONObject("dataObject");
                    jObject.remove("dataObject");
                    ProcessingQueueObject pObject = new Gson().fromJson(jObject.toString(), ProcessingQueueObject.class);

                    if (pObject.queueObjectType == 1) {
                        if (pObject.dataObjectType.equalsIgnoreCase("State"))
                            pObject.dataObject = State.objectWithJSON(dataObject);

                        this.pendingChanges.addObject(pObject);
                    }
                }
            }
        } catch (Exception ex) {
            // Any malformed entry stops the rest of the load; the loaded broadcast below is still
            // sent.
            Log.e("ObjectManager", "Unable to de-serialize pending changes - error=" + ex.getLocalizedMessage(), ex);
        }

        String action = "NOTIF_OBJECT_MANAGER_CACHE_LOADED";
        AppHelper.sendBroadcast(context, action, null);
    }

    private void saveCache() {
        // Without a queue nothing is written, so the stored value stays as it was.
        if (this.pendingChanges == null)
            return;

        String key = this.getObjectManagerCacheName();

        JSONArray jarr = new JSONArray();

        if (this.shouldCachePendingObjectChanges == true) {
            for (ProcessingQueueObject poArray : this.pendingChanges.allObjects()) {
                if (poArray.queueObjectType != 0)
                    continue;

                //do not store things that are processing
                if (poArray.isProcessing == true)
                    continue;

                jarr.put(poArray.jsonRepresentation());
            }
        }

        if (this.shouldCachePendingStateChanges == true) {
            for (ProcessingQueueObject poArray : this.pendingChanges.allObjects()) {
                if (poArray.queueObjectType != 1)
                    continue;

                //do not store things that are processing
                if (poArray.isProcessing == true)
                    continue;

                jarr.put(poArray.jsonRepresentation());
            }
        }

        // An empty queue is stored as "[]", which a later load turns into an empty queue.
        String jarrJSON = jarr.toString();
        SettingsManager settingsManager = SettingsManager.sharedInstance();
        settingsManager.setValue(key, jarrJSON);
        // setValue is followed by save so the value persists.
        settingsManager.save();

        String action = "NOTIF_OBJECT_MANAGER_CACHE_SAVED";
        AppHelper.sendBroadcast(context, action, null);
    }

    public void loadLocalData() {
        Log.i("ObjectManager", "loadLocalData");
        // After this call pendingChanges is always non-null, either loaded or freshly created and
        // saved as empty.
        this.loadCache();
        if (this.pendingChanges == null)
            this.createLocalData();

        Log.i("ObjectManager", "Local changes size" + this.pendingChanges.pendingObjects().size());
    }

    public void saveLocalData() {
        if (this.pendingChanges == null)
            return;

        this.saveCache();
    }

    public void createLocalData() {
        // Discards whatever was queued in memory, and the save overwrites the stored cache with an
        // empty array.
        this.pendingChanges = new ProcessingQueue();
        this.saveLocalData();
    }

    public String newObjectID()
    {
        return UUID.randomUUID().toString();
    }

    public boolean isManagementEnabled()
    {
        return !this.isManagementDisabled;
    }

    /**
     * The first caller to disable becomes the owner, and later calls from other objects are
     * ignored. For example, if A disables and then B disables, B is ignored, B's enable is also
     * ignored, and only A's enable turns management back on.
     */
    public void disableManagement(ManagedObject parentObject)
    {
        if(this.disabledManagementByObject != null && this.disabledManagementByObject != parentObject)
            return;

        this.isManagementDisabled = true;
        this.disabledManagementByObject = parentObject;
    }

    public void enableManagement(ManagedObject parentObject)
    {
        if(this.disabledManagementByObject != parentObject)
            return;

        this.isManagementDisabled = false;
        this.disabledManagementByObject = null;
    }

    /**
     * Matches either the same instance, or an entry with the same non-empty objectID
     * (case-insensitive) and the same simple class name. It reads pendingChanges directly, so the
     * queue must exist before this is called.
     */
    public boolean pendingChangesContainsManagedObject(ManagedObject mObject, Integer type) {
        boolean retVal = false;

        for (ProcessingQueueObject object : this.pendingChanges.pendingObjects()) {
            if (object.dataObject == null)
                continue;

            if (object.queueObjectType != type)
                continue;

            // check for exact match instance...
            if (object.dataObject == mObject)
                return true;

            // else check for objectID match...
            ManagedObject mo = (ManagedObject) object.dataObject;
            if (mo.getObjectID() == null || mo.getObjectID().isEmpty())
                continue;
            if (mObject.getObjectID() == null || mObject.getObjectID().isEmpty())
                continue;
            if (!mo.getObjectID().equalsIgnoreCase(mObject.getObjectID()))
                continue;
            // Stops objects of different classes that share an objectID, such as a Group and a
            // Device, from matching.
            if (!object.dataObjectType.equalsIgnoreCase(mObject.getClass().getSimpleName()))
                continue;

            return true;
        }

        return retVal;
    }

    public void notifyObjectChange(ManagedObject dataObject) {
        if (this.shouldQueuePendingObjectChanges == false)
            return;

        // Creating the queue here saves an empty cache, which overwrites any stored one that has
        // not been loaded yet.
        if (this.pendingChanges == null)
            this.createLocalData();

        // At most one pending entry per object, so its operation type stays as first queued even
        // if the object changes again; a move still gets its own entry.
        if (this.pendingChangesContainsManagedObject(dataObject, 0) == true && !dataObject.isMove)
            return;

        // 0 = insert, 1 = update, 2 = delete, 3 = move
        int operationType = -1;
        if (dataObject.isNew == true)
            operationType = 0;
        else if (dataObject.isDeleted == true)
            operationType = 2;
        else if (dataObject.isMove == true)
            operationType = 3;
        else if (dataObject.isDirty == true)
            operationType = 1;

        // Locks on the queue instance itself, so the entry is built and added without interleaving
        // with other code synchronized on the same queue.
        synchronized (this.pendingChanges) {
            ProcessingQueueObject pObject = new ProcessingQueueObject();
            pObject.queueObjectOperationType = operationType;
            pObject.queueObjectType = 0;
            pObject.dataObject = dataObject;
            // Stored as the simple class name, which is the form loadCache compares against when
            // rebuilding the data object.
            pObject.dataObjectType = dataObject.getClass().getSimpleName();

            this.pendingChanges.addObject(pObject);
        }

        String action = "NOTIF_OBJECT_MANAGER_OBJECT_CHANGE";
        AppHelper.sendBroadcast(context, action, null);
    }

    /**
     * Batch version of notifyProcessedSuccess; it has no isProcessing guard and only one save and
     * no broadcast for the whole list.
     */
    public void notifyStatesProcessedSuccess(ArrayList<ProcessingQueueObject> processedObjects)
    {
        for(ProcessingQueueObject object: processedObjects)
        {
            object.isProcessing = false;
            object.isProcessed = true;
            object.isSuccess = true;

            if(this.pendingChanges == null)
                return;

            if(this.shouldRemoveProcessedSuccess == true)
                this.pendingChanges.removeObject(object);
        }

        this.saveLocalData();
    }

    /**
     * Every entry is marked failed with errorCode -1 and the exception's message, so ex must not
     * be null.
     */
    public void notifyStatesProcessedFailure(ArrayList<ProcessingQueueObject> processedObjects, Exception ex)
    {
        for(ProcessingQueueObject object: processedObjects)
        {
            object.isProcessing = false;
            object.isProcessed = true;
            object.isSuccess = false;
            object.errorCode = -1;
            object.errorMessage = ex.getLocalizedMessage();

            if(this.shouldRemoveProcessedSuccess == true)
                this.pendingChanges.removeObject(object);
        }

        this.saveLocalData();
    }

    public void notifyProcessing(ProcessingQueueObject processingObject) {
        // Repeat calls for an entry already in flight do nothing.
        if(processingObject.isProcessing == true)
            return;

        processingObject.isProcessing = true;

        // reset the dirtiness of the object
        if(processingObject.queueObjectType == 0)
        {
            ManagedObject mObject = (ManagedObject) processingObject.dataObject;
            mObject.isNew = false;
            mObject.isDirty = false;
            mObject.isDeleted = false;
            mObject.isMove = false;
        }

        String action = "NOTIF_OBJECT_MANAGER_PROCESS_STATE_CHANGE";
        AppHelper.sendBroadcast(context, action, null);
    }

    public void notifyProcessedSuccess(ProcessingQueueObject processingObject) {
        // Only acts on entries previously passed to notifyProcessing; otherwise it returns without
        // any change.
        if (processingObject.isProcessing == false) {
            return;
        }

        processingObject.isProcessing = false;
        processingObject.isProcessed = true;
        processingObject.isSuccess = true;

        if (this.pendingChanges == null) {
            return;
        }

        if (this.shouldRemoveProcessedSuccess == true) {
            this.pendingChanges.removeObject(processingObject);
        }

        this.saveLocalData();

        String action = "NOTIF_OBJECT_MANAGER_PROCESS_STATE_CHANGE";
        AppHelper.sendBroadcast(context, action, null);

    }

    public void notifyProcessedFailure(ProcessingQueueObject processingObject, Exception ex) {
        // Same guard as on success; ex must not be null because its message is stored on the
        // entry.
        if (processingObject.isProcessing == false) {
            return;
        }

        processingObject.isProcessing = false;
        processingObject.isProcessed = true;
        processingObject.isSuccess = false;
        processingObject.errorCode = -1;
        processingObject.errorMessage = ex.getLocalizedMessage();

        if (this.pendingChanges == null) {
            return;
        }

        if (this.shouldRemoveProcessedFailure == true) {
            this.pendingChanges.removeObject(processingObject);
        }

        this.saveLocalData();

        String action = "NOTIF_OBJECT_MANAGER_PROCESS_STATE_CHANGE";
        AppHelper.sendBroadcast(context, action, null);

    }

    public boolean hasPendingChanges() {
        if (this.pendingChanges == null)
            return false;

        if (this.pendingChanges.pendingObjects() == null)
            return false;

        if (this.pendingChanges.pendingObjects().size() > 0)
            return true;

        return false;
    }

    /**
     * Returns a new list each call, so callers can change it without touching the queue.
     */
    public ArrayList<ProcessingQueueObject> pendingObjectChanges() {
        ArrayList<ProcessingQueueObject> pendObjects = new ArrayList<>();

        if (this.hasPendingChanges() == false)
            return pendObjects;

        for (ProcessingQueueObject object : this.pendingChanges.pendingObjects()) {
            if (object.queueObjectType != 0)
                continue;

            pendObjects.add(object);
        }

        return pendObjects;
    }

    public ArrayList<ProcessingQueueObject> pendingStateChanges() {
        ArrayList<ProcessingQueueObject> pendObjects = new ArrayList<>();

        if (this.hasPendingChanges() == false)
            return pendObjects;

        for (ProcessingQueueObject object : this.pendingChanges.pendingObjects()) {
            if (object.queueObjectType != 1)
                continue;

            pendObjects.add(object);
        }

        return pendObjects;
    }

    /**
     * Saves first so unprocessed entries persist before the queue is dropped. Call loadLocalData
     * again before queuing, because notifyObjectChange on a null queue would overwrite the stored
     * cache with an empty array.
     */
    public void invalidate()
    {
        Log.i("ObjectManager", "Invalidating..");
        this.saveLocalData();
        this.pendingChanges = null;
    }
}
