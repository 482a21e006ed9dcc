/*
 * Models a managed behavior that links a device, by deviceUID, to a schedule item and to lists of
 * action, pattern and schedule indexes, each list with its own revision number. Objects come from
 * JSON through objectWithJSON or updateWithJSON, which also look the device up through
 * ConfigurationManager. They are written back through jsonRepresentation for storage or
 * jsonServerRepresentation for the server. setObjectID, setDeviceUID and setActionIdxs mark the
 * object dirty, stamp lastUpdated and call notifyObjectChange, while JSON and object updates are
 * bracketed by disableManagement and enableManagement. Before a remote insert or update, the
 * readiness checks fill in or translate deviceUID.
 */
package com.velnovex.data.models;

import android.text.TextUtils;

import co.velnovex.logger.Log;

import com.google.gson.annotations.SerializedName;
import com.velnovex.data.managers.ConfigurationManager;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceBehavior extends ManagedObject
{
    /**
     * Marked transient, so Gson skips these two references; only the UID fields below carry the
     * links.
     */
    public transient Device device;
    public transient ScheduleItem scheduleItem;

    public String deviceUID;
    /**
     * Gson reads and writes this under the key scheduleUid, the same key the JSON methods use.
     */
    @SerializedName("scheduleUid")
    public String scheduleItemUID;

    @SerializedName("actions")
    public ArrayList<Integer> actionIdxs;
    /**
     * Revisions start at 1 in init; the JSON methods write them as actionsRevision,
     * patternsRevision and schedulesRevision.
     */
    public int actionsRV;
    @SerializedName("patterns")
    public ArrayList<Integer> patternIdxs;
    public int patternsRV;
    @SerializedName("schedules")
    public ArrayList<Integer> scheduleIdxs;
    public int schedulesRV;

    /**
     * Reached only through objectWithJSON, so scheduleItem stays null and the device link comes
     * from the JSON instead.
     */
    private DeviceBehavior()
    {
        init();
    }

    public DeviceBehavior(ScheduleItem aScheduleItem)
    {
        scheduleItem = aScheduleItem;
        init();
    }

    public static DeviceBehavior objectWithJSON(JSONObject aJSONRepresentation)
    {
        DeviceBehavior result = null;
        // Returns null for null or empty JSON instead of an empty behavior.
        boolean isValidJson = ((aJSONRepresentation != null) && (aJSONRepresentation.toString().isEmpty() == false));
        if (isValidJson)
        {
            result = new DeviceBehavior();
            result.updateWithJSON(aJSONRepresentation);
        }

        return result;
    }

    /**
     * Both constructors call this, so the index lists are non-null right after construction and
     * updateWithJSON can append to them.
     */
    private void init()
    {
        patternsRV = 1;
        actionsRV = 1;
        schedulesRV = 1;

        actionIdxs = new ArrayList<Integer>();
        patternIdxs = new ArrayList<Integer>();
        scheduleIdxs = new ArrayList<Integer>();
    }

    /**
     * Writes the same arrays and revisions as jsonRepresentation, but without the superclass and
     * managed fields and without deviceUID; errors are logged and the partly filled object is
     * returned.
     */
    public Object jsonServerRepresentation()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("scheduleUid", scheduleItemUID);

            JSONArray actionIdxsJSON = new JSONArray();
            for (int i = 0; i < actionIdxs.size(); i++)
            {
                // put(index, value) places each entry at its own position, so the array keeps list
                // order.
                actionIdxsJSON.put(i, actionIdxs.get(i));
            }
            json.put("actions", actionIdxsJSON);
            json.put("actionsRevision", actionsRV);


            JSONArray patternIdxsJSON = new JSONArray();
            for (int i = 0; i < patternIdxs.size(); i++)
            {
                patternIdxsJSON.put(i, patternIdxs.get(i));
            }
            json.put("patterns", patternIdxsJSON);
            json.put("patternsRevision", patternsRV);

            JSONArray scheduleIdxsJSON = new JSONArray();
            for (int i = 0; i < scheduleIdxs.size(); i++)
            {
                scheduleIdxsJSON.put(i, scheduleIdxs.get(i));
            }
            json.put("schedules", scheduleIdxsJSON);
            json.put("schedulesRevision", schedulesRV);
        }
        catch (Exception e)
        {
            Log.e("Device Behavior::", "Unable to create JSON representation; exception=" + e);
        }

        return json;
    }

    public void updateWithObject(DeviceBehavior aSrc)
    {
        if (aSrc == null)
            return;

        // Copies only between two objects whose object IDs are both non-empty and equal ignoring
        // case; any other source is ignored.
        if (getObjectID() == null || getObjectID().isEmpty() || aSrc.getObjectID() == null || aSrc.getObjectID().isEmpty())
            return;

        if (!getObjectID().equalsIgnoreCase(aSrc.getObjectID()))
            return;

        // Management is suspended for the copy and restored afterwards, when an object manager is
        // set.
        if (getObjectManager() != null)
            getObjectManager().disableManagement(this);

        copyManagedFields(aSrc, this);
        deviceUID = aSrc.deviceUID;
        scheduleItemUID = aSrc.scheduleItemUID;
        // The lists are assigned by reference, so both behaviors share the same list objects after
        // the copy.
        actionIdxs = aSrc.actionIdxs;
        patternIdxs = aSrc.patternIdxs;
        scheduleIdxs = aSrc.scheduleIdxs;
        schedulesRV = aSrc.schedulesRV;
        actionsRV = aSrc.actionsRV;
        patternsRV = aSrc.patternsRV;

        if (getObjectManager() != null)
            getObjectManager().enableManagement(this);
    }

    @Override
    public void updateWithJSON(JSONObject aJSONRepresentation)
    {
        boolean isValidJson = ((aJSONRepresentation != null) && (aJSONRepresentation.toString().isEmpty() == false));
        if (isValidJson)
        {
            // As in updateWithObject, a set object manager is disabled for the whole update and
            // re-enabled after it, even when parsing fails partway.
            if (getObjectManager() != null)
                getObjectManager().disableManagement(this);
            updateManagedFieldsWithJSON(aJSONRepresentation);

            try
            {
                // This override marks the object dirty and may notify before isNew is read from
                // JSON, so it sees the previous isNew; the isDirty read just below then overwrites
                // the true it set.
                setObjectID(aJSONRepresentation.optString("objectID"));
                setUID(aJSONRepresentation.optString("uid"));
                rv = aJSONRepresentation.optInt("rv");
                isNew = aJSONRepresentation.optBoolean("isNew");
                isDeleted = aJSONRepresentation.optBoolean("isDeleted");
                isDirty = aJSONRepresentation.optBoolean("isDirty");
                lastUpdated = new Date();


                deviceUID = aJSONRepresentation.optString("deviceUID");
                // The device reference is looked up again from deviceUID on every JSON update.
                device = ConfigurationManager.sharedInstance().deviceByUID(deviceUID);

                scheduleItemUID = aJSONRepresentation.optString("scheduleUid");

                // Entries are appended to the existing lists, which are not cleared first; an
                // absent array leaves its list as it was.
                JSONArray actionJSON = aJSONRepresentation.optJSONArray("actions");
                if (actionJSON != null)
                {
                    for (int i = 0; i < actionJSON.length(); i++)
                    {
                        actionIdxs.add(actionJSON.getInt(i));
                    }
                }

                JSONArray patternJSON = aJSONRepresentation.optJSONArray("patterns");
                if (patternJSON != null)
                {
                    for (int i = 0; i < patternJSON.length(); i++)
                    {
                        patternIdxs.add(patternJSON.getInt(i));
                    }
                }

                    JSONArray scheduleJSON = aJSONRepresentation.optJSONArray("schedules");
                if (scheduleJSON != null)
                {
                    for (int i = 0; i < scheduleJSON.length(); i++)
                    {
                        scheduleIdxs.add(scheduleJSON.getInt(i));
                    }
                }

                // getInt throws when a revision key is missing or not a number; the catch swallows
                // it, and the revisions after it in this order keep their old values.
                schedulesRV = aJSONRepresentation.getInt("schedulesRevision");
                actionsRV = aJSONRepresentation.getInt("actionsRevision");
                patternsRV = aJSONRepresentation.getInt("patternsRevision");
            }
            catch (Exception e)
            {

            }

            if (getObjectManager() != null)
                getObjectManager().enableManagement(this);
        }
    }

    @Override
    public void setObjectID(String aObjectID)
    {
        // Setting the same ID again does nothing; a change marks the object dirty and notifies
        // only once the object is no longer new.
        String tmpObjectID = super.getObjectID();
        if (tmpObjectID != null && tmpObjectID.equals(aObjectID))
            return;

        super.setObjectID(aObjectID);
        isDirty = true;
        lastUpdated = new Date();

        if (isNew)
            return;

        notifyObjectChange();
    }

    @Override
    public void setUID(String aUID)
    {
        // Compares ignoring case and, unlike setObjectID, neither marks the object dirty nor
        // notifies.
        if (getUID() != null && getUID().equalsIgnoreCase(aUID))
            return;

        super.setUID(aUID);
        lastUpdated = new Date();
    }

    public String getDeviceUID()
    {
        return deviceUID;
    }

    public void setDeviceUID(String aDeviceUID)
    {
        deviceUID = aDeviceUID;

        isDirty = true;
        lastUpdated = new Date();

        notifyObjectChange();
    }

    /**
     * Assigns without marking dirty, stamping lastUpdated or notifying.
     */
    public void setDeviceUIDWithoutNotify(String aDeviceUID)
    {
        deviceUID = aDeviceUID;
    }

    public void setActionIdxs(ArrayList<Integer> aActionIdx)
    {
        // Keeps the caller's list itself, so later changes to that list show up here without
        // another notification.
        actionIdxs = aActionIdx;

        isDirty = true;
        lastUpdated = new Date();

        notifyObjectChange();
    }

    public boolean isSensorBehavior()
    {
        // Sentinel scheduleItemUID values mark special behaviors; calling equals on the constant
        // keeps a null UID from throwing.
        return "SENSOR_BEHAVIOR".equals(scheduleItemUID);
    }

    public boolean isStripBehavior()
    {
        return "STRIP_BEHAVIOR".equals(scheduleItemUID);
    }

    public boolean isCaliSensorBehavior()
    {
        return "CALI_SENSOR_BEHAVIOR".equals(scheduleItemUID);
    }

    public String getScheduleItemUID() {
        return scheduleItemUID;
    }

    @Override
    public boolean isReadyForRemoteInsert()
    {
        boolean isReady = super.isReadyForRemoteInsert();
        if (isReady == false)
            return false;

        // With no deviceUID, it is taken from the linked device; without a device, or when the
        // device has no UID, the behavior is not ready.
        if (deviceUID == null || TextUtils.isEmpty(deviceUID))
        {

            if (device == null)
                return false;

            if (device.getUID() == null || TextUtils.isEmpty(device.getUID()))
                return false;

            deviceUID = device.getUID();
            isReady = true;
        }
        else
        {
            try
            {
                // a numeric deviceUID is a local device ID; replace it with that device's UID
                Device localDevice = ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(Integer.parseInt(deviceUID));
                // A numeric ID whose local device is missing or has no UID blocks the insert.
                if (localDevice == null || localDevice.getUID() == null || TextUtils.isEmpty(localDevice.getUID()))
                    return false;

                deviceUID = localDevice.getUID();
            }
            catch (Exception e)
            {
                // A deviceUID that fails to parse as an integer, such as "x7", lands here and is
                // kept as it is, and the behavior counts as ready.
                return true;
            }
        }

        return isReady;
    }

    @Override
    public boolean isReadyForRemoteUpdate()
    {
        boolean isReady = super.isReadyForRemoteUpdate();
        if (isReady == false)
            return false;

        // Fills deviceUID from the device like the insert check, but leaves an existing numeric
        // deviceUID untranslated.
        if (deviceUID == null || TextUtils.isEmpty(deviceUID))
        {
            if (device == null)
                return false;

            if (device.getUID() == null || TextUtils.isEmpty(device.getUID()))
                return false;

            deviceUID = device.getUID();
            isReady = true;
        }

        return isReady;
    }

    @Override
    public JSONObject jsonRepresentation()
    {
        // Starts from the superclass JSON plus the managed fields, then adds the arrays, revisions
        // and deviceUID under the keys updateWithJSON reads; exceptions are swallowed.
        JSONObject result = super.jsonRepresentation();
        updateJSONObjectWithManagedFields(result);
        try
        {
            result.put("scheduleUid", scheduleItemUID);

            JSONArray actionIdxsJSON = new JSONArray();
            for (int i = 0; i < actionIdxs.size(); i++)
            {
                actionIdxsJSON.put(i, actionIdxs.get(i));
            }
            result.put("actions", actionIdxsJSON);
            result.put("actionsRevision", actionsRV);


            JSONArray patternIdxsJSON = new JSONArray();
            for (int i = 0; i < patternIdxs.size(); i++)
            {
                patternIdxsJSON.put(i, patternIdxs.get(i));
            }
            result.put("patterns", patternIdxsJSON);
            result.put("patternsRevision", patternsRV);

            JSONArray scheduleIdxsJSON = new JSONArray();
            for (int i = 0; i < scheduleIdxs.size(); i++)
            {
                scheduleIdxsJSON.put(i, scheduleIdxs.get(i));
            }
            result.put("schedules", scheduleIdxsJSON);
            result.put("schedulesRevision", schedulesRV);

            result.put("deviceUID", deviceUID);
        }
        catch (Exception e)
        {
        }

        return result;
    }

    @Override
    public Object jsonStateRepresentation()
    {
        // Has no state representation, so callers always get null.
        return null;
    }
}
