/*
 * Models one configuration as a managed object that owns lists of groups, virtual groups,
 * favorites, schedule items and custom effect colors, and converts itself to and from JSON.
 * Lookups scan those lists while holding a lock on the list object itself. They match by identity,
 * object ID, UID or a numeric ID, and string compares ignore case. Add and remove methods link or
 * unlink each child to this configuration's IDs and object manager, fire add or remove
 * notifications only while management is enabled, and most of them then persist through
 * ConfigurationManager. updateWithObject merges a second instance of the same configuration into
 * this one, keeping local children wherever they pair with incoming ones.
 */
package com.velnovex.data.models;

import android.text.TextUtils;

import co.velnovex.logger.Log;

import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.IObjectManager;
import com.velnovex.data.managers.SettingsManager;
import com.velnovex.data.managers.SharedPrefManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * updateWithJSON replaces each child list with a new instance, so a list reference taken before a
 * reload no longer reflects this configuration afterwards.
 */
public class Configuration extends ManagedObject {

    // -- Instance Fields --

    public String name;
    public String descript;
    /**
     * Read through a long-to-int cast in updateWithJSON and written back by intToUnsignedStr, so a
     * key of 4294967295 is held here as -1 and serialized again as 4294967295.
     */
    public int networkKey; // Unsigned 32-bit long is being stored in java int
    /**
     * Stays 0 unless the JSON carries an accessLevel key; updateWithObject copies it
     * unconditionally.
     */
    public int accessLevel = 0;
    /**
     * Changed only by updateWithJSON when an accountUID key is present, or by updateWithObject
     * from a non-server representation.
     */
    public String accountUID;

    /**
     * Both coordinates keep their 0.0 defaults when the JSON has no latitude or longitude key.
     */
    public double latitude = 0.0d;
    public double longitude = 0.0d;

    /**
     * A copy-on-write list, so the device and gateway scans that iterate it without a lock work on
     * a snapshot; the lookups and add/remove methods still lock the list object.
     */
    public CopyOnWriteArrayList<Group> groups = new CopyOnWriteArrayList<>();
    /**
     * A plain ArrayList, unlike groups; the lookup, add and remove methods lock the list object
     * before reading or changing it.
     */
    public ArrayList<Group> virtualGroups = new ArrayList<>();
    /**
     * Favorites are matched by object ID, UID or favoriteId, and their descriptions are made
     * unique at the end of updateWithObject.
     */
    public ArrayList<ILFavorite> favorites = new ArrayList<>();
    /**
     * Starts as a copy-on-write list, but addScheduleItem (when the field is null) and
     * updateWithJSON store a plain ArrayList here, so the concrete list type depends on which path
     * last set it.
     */
    public List<ScheduleItem> scheduleItems = new CopyOnWriteArrayList<>();
    /**
     * Matched on display order alone, both by customEffectColorByDisplayOrder and by the merge in
     * updateWithObject.
     */
    public List<CustomEffectColor> customEffectColors = new ArrayList<>();
    /**
     * Serialized under the JSON key iftttFlag and exposed through shouldEnablePolling.
     */
    private boolean enablePolling = false;
    /**
     * Changed through setGatewayConfigSend, which saves the local configuration immediately, and
     * restored from the isGatewayConfigSend JSON key.
     */
    private boolean isGatewayConfigSend = false;
    /**
     * Overwritten on every JSON load. It becomes false when the key is absent, because optBoolean
     * defaults to false.
     */
    public boolean isShare = false;

    /**
     * Builds a new configuration and fills it through updateWithJSON. An empty JSON object passes
     * the check, since its text is "{}", and yields a configuration with default fields and empty
     * lists.
     */
    public static Configuration objectWithJSON(JSONObject jsonObject) {

        // Parameter check
        if (null == jsonObject || jsonObject.toString().isEmpty()) {
            Log.e(Configuration.class.getSimpleName(), "Invalid JSON parameter - " + jsonObject);
            return null;
        }

        // Create object
        Configuration object = new Configuration();
        object.updateWithJSON(jsonObject);

        return object;
    }

    /**
     * Convert an int to its unsigned String representation so that keys are never negative
     *
     * @param signed Possible signed value
     * @return Unsigned value as a String
     */
    public static String intToUnsignedStr(int signed) {
        // Masking the sign-extended long with 0xffffffff keeps the low 32 bits, so -1 becomes
        // 4294967295 and -2147483648 becomes 2147483648, while non-negative values pass through
        // unchanged.
        long unsigned = (long) signed & 0xffffffffL;
        return String.valueOf(unsigned);
    }

    /**
     * Besides setting the ID, pushes it down as the configuration object ID of every group and
     * virtual group so those children keep referring to their owner.
     */
    @Override
    public void setObjectID(String objectID) {

        // A case-insensitive match with the current ID returns early, so lastUpdated is stamped
        // and children are rewritten only on a real change. A null current ID, or a null new ID
        // against a non-null one, proceeds.
        if (this.getObjectID() != null && this.getObjectID().equalsIgnoreCase(objectID)) {
            return;
        }

        super.setObjectID(objectID);
        this.lastUpdated = new Date();

        // if ObjectId is changed then update groups configuration objectId within that unit
        for (Group group : this.groups) {
            group.setConfigurationObjectID(objectID);
        }

        for (Group group : this.virtualGroups) {
            group.setConfigurationObjectID(objectID);
        }

    }

    /**
     * Same pattern as setObjectID, applied to the UID: skip on a case-insensitive match, otherwise
     * store it, stamp lastUpdated and copy it into each group and virtual group as their
     * configuration UID.
     */
    @Override
    public void setUID(String uid) {

        if (this.getUID() != null && this.getUID().equalsIgnoreCase(uid)) {
            return;
        }

        super.setUID(uid);
        this.lastUpdated = new Date();

        // if UID is changed then update groups configuration UID within that unit
        for (Group group : this.groups) {
            group.setConfigurationUID(uid);
        }

        for (Group group : this.virtualGroups) {
            group.setConfigurationUID(uid);
        }

    }

    public boolean getGatewayConfigSend() {

        return this.isGatewayConfigSend;
    }

    /**
     * Persists the whole local configuration on each call, even when the flag value does not
     * change.
     */
    public void setGatewayConfigSend(boolean send) {
        this.isGatewayConfigSend = send;
        // update the configuration file
        ConfigurationManager.sharedInstance().saveLocalConfiguration();
    }

    /**
     * Hands the manager down to each group, virtual group and favorite, and relinks their
     * configuration object ID to this configuration's current one.
     */
    @Override
    public void setObjectManager(IObjectManager objectManager) {

        super.setObjectManager(objectManager);

        if (this.groups != null) {

            for (Group group : this.groups) {
                group.setConfigurationObjectID(this.getObjectID());
                group.setObjectManager(objectManager);
            }
        }

        if (this.virtualGroups != null) {

            for (Group group : this.virtualGroups) {
                group.setConfigurationObjectID(this.getObjectID());
                group.setObjectManager(objectManager);
            }
        }

        if (this.favorites != null) {

            for (ILFavorite favorite : this.favorites) {
                favorite.setConfigurationObjectID(this.getObjectID());
                favorite.setObjectManager(objectManager);
            }
        }
    }

    /**
     * Returns true on the first stored group that is the same instance, or whose object ID or UID
     * equals the given group's ignoring case. Stored groups with a null ID skip that test, and a
     * null ID on the given group never matches because equalsIgnoreCase(null) is false.
     */
    public boolean groupExists(Group object) {

        // Parameter check
        if (null == object) {
            Log.e(Configuration.class.getSimpleName(), "groupExists - Invalid parameter: object=" + object);
            return false;
        }

        synchronized (this.groups) {

            for (Group anObject : this.groups) {

                // Memory address compare
                if (anObject == object) {
                    return true;
                }

                // Object ID compare
                if (null != anObject.getObjectID()) {
                    if (anObject.getObjectID().equalsIgnoreCase(object.getObjectID())) {
                        return true;
                    }
                }

                // UID compare {Derived information}
                if (null != anObject.getUID()) {
                    if (anObject.getUID().equalsIgnoreCase(object.getUID())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Linear scan; the first group whose object ID matches ignoring case wins, so a later
     * duplicate is never returned.
     */
    public Group groupByObjectID(String objectID) {

        // Parameter check
        if (null == objectID || objectID.isEmpty()) {
            Log.e(Configuration.class.getSimpleName(), "groupByObjectID - Invalid parameter: objectID=" + objectID);
            return null;
        }

        synchronized (this.groups) {

            for (Group anObject : this.groups) {

                // Object ID compare
                if (null == anObject.getObjectID()) {
                    continue;
                }

                if (anObject.getObjectID().equalsIgnoreCase(objectID))
                    return anObject;
            }
        }
        return null;
    }

    /**
     * Same scan as groupByObjectID but on the UID; updateWithObject uses it first when pairing an
     * incoming group with a local one.
     */
    public Group groupByUID(String UID) {

        // Parameter check
        if (null == UID || UID.isEmpty()) {
            Log.e(Configuration.class.getSimpleName(), "groupByUID - Invalid parameter: uid=" + UID);
            return null;
        }

        synchronized (this.groups) {

            for (Group anObject : this.groups) {

                // UID compare
                if (null == anObject.getUID()) {
                    continue;
                }

                if (anObject.getUID().equalsIgnoreCase(UID)) {
                    return anObject;
                }
            }
        }

        return null;
    }

    /**
     * IDs of zero or below are rejected with an error log, so a group whose ID is 0 cannot be
     * found here. updateWithObject uses this lookup as its fallback after a failed UID match.
     */
    public Group groupByGroupID(int groupID) {

        // Parameter check
        if (groupID <= 0) {
            Log.e(Configuration.class.getSimpleName(), "groupByGroupID - Invalid parameter: groupId=" + groupID);
            return null;
        }

        synchronized (this.groups) {

            for (Group iObject : this.groups) {

                if (iObject.getGroupID() == groupID) {
                    return iObject;
                }
            }
        }

        return null;
    }

    /**
     * Private counterpart of groupExists for the virtual list, with the same three tests. It has
     * no null check of its own; addVirtualGroup performs one before calling it.
     */
    private boolean virtualGroupExists(Group object) {

        synchronized (this.virtualGroups) {

            for (Group anObject : this.virtualGroups) {

                if (anObject == object
                        || (null != anObject.getObjectID() && anObject.getObjectID().equalsIgnoreCase(object.getObjectID()))
                        || (null != anObject.getUID() && anObject.getUID().equalsIgnoreCase(object.getUID()))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns null quietly, without a log, for a null or empty UID, unlike the public group
     * lookups.
     */
    private Group virtualGroupByUID(String UID) {

        if (null == UID || UID.isEmpty()) {
            return null;
        }

        synchronized (this.virtualGroups) {

            for (Group anObject : this.virtualGroups) {

                if (null != anObject.getUID() && anObject.getUID().equalsIgnoreCase(UID)) {
                    return anObject;
                }
            }
        }

        return null;
    }

    /**
     * Virtual-group twin of groupByGroupID, with the same rejection of IDs at or below zero and
     * the same log tag.
     */
    public Group virtualGroupByGroupID(int groupID) {

        // Parameter check
        if (groupID <= 0) {
            Log.e(Configuration.class.getSimpleName(), "groupByGroupID - Invalid parameter: groupId=" + groupID);
            return null;
        }

        synchronized (this.virtualGroups) {

            for (Group iObject : this.virtualGroups) {

                if (iObject.getGroupID() == groupID) {
                    return iObject;
                }
            }
        }

        return null;
    }
    
    /**
     * Adds a group and links it to this configuration's object ID, UID and manager. It fires
     * notifyAdded only while this configuration is managed and its manager has management enabled,
     * then saves the local configuration. A duplicate by identity, object ID or UID is logged and
     * ignored.
     */
    public void addGroup(Group object) {

        Log.d(Configuration.class.getSimpleName(), "addGroup");

        // Parameter check
        if (null == object) {
            Log.e(Configuration.class.getSimpleName(), "addGroup - Invalid parameter: object=" + object);
            return;
        }

        // A null list is recreated and the duplicate test skipped, since the new list is empty.
        if (this.groups == null) {
            this.groups = new CopyOnWriteArrayList<>();
        } else if (this.groupExists(object)) {
            Log.w(Configuration.class.getSimpleName(), "addGroup - Object already exists: " + object);
            return;
        }

        synchronized (this.groups) {
            this.groups.add(object);

            object.setConfigurationObjectID(this.getObjectID());
            object.setConfigurationUID(this.getUID());
            object.setObjectManager(this.getObjectManager());

            // The add notification goes out only after the group is in the list and linked, so a
            // listener sees it with its configuration IDs and manager already set.
            if (this.isManaged() && this.getObjectManager().isManagementEnabled()) {
                object.notifyAdded();
            }

            // update configuration file
            ConfigurationManager.sharedInstance().saveLocalConfiguration();
        }
    }

    /**
     * Mirrors addGroup for the virtual list, using virtualGroupExists for the duplicate test.
     */
    public void addVirtualGroup(Group object){

        Log.d(Configuration.class.getSimpleName(), "addVirtualGroup");

        // Parameter check
        if (null == object) {
            Log.e(Configuration.class.getSimpleName(), "addVirtualGroup - Invalid parameter: object=" + object);
            return;
        }

        if (this.virtualGroups == null) {
            this.virtualGroups = new ArrayList<>();
        } else if (this.virtualGroupExists(object)) {
            Log.w(Configuration.class.getSimpleName(), "addGroup - Object already exists: " + object);
            return;
        }

        synchronized (this.virtualGroups) {
            this.virtualGroups.add(object);

            object.setConfigurationObjectID(this.getObjectID());
            object.setConfigurationUID(this.getUID());
            object.setObjectManager(this.getObjectManager());

            if (this.isManaged() && this.getObjectManager().isManagementEnabled()) {
                object.notifyAdded();
            }

            // update configuration file
            ConfigurationManager.sharedInstance().saveLocalConfiguration();
        }
    }

    /**
     * Marks and unlinks the group, notifies while it still holds its manager, clears the manager,
     * drops it from the list and saves. A group that is not in this list still goes through every
     * step except the list removal.
     */
    public void removeGroup(Group object) {

        Log.d(Configuration.class.getSimpleName(), "removeGroup");

        // Parameter check
        if (null == object) {
            Log.e(Configuration.class.getSimpleName(), "removeGroup - Invalid parameter: object=" + object);
            return;
        }

        // A null or empty list logs an error and returns without marking the group deleted or
        // saving.
        if (this.groups == null || this.groups.size() == 0) {
            Log.e(Configuration.class.getSimpleName(), "removeGroup - Empty collection: " + this.groups);
            return;
        }

        synchronized (this.groups) {
            object.isDeleted = true;
            object.setConfigurationObjectID(null);
            object.setConfigurationUID(null);

            if (this.isManaged() && this.getObjectManager().isManagementEnabled()) {
                object.notifyRemoved();
            }

            object.setObjectManager(null);

            // deleted from local
            this.groups.remove(object);
        }
        // update configuration file
        ConfigurationManager.sharedInstance().saveLocalConfiguration();
    }

    /**
     * Same steps as removeGroup, applied to the virtual list; its log tags say removeGroup.
     */
    public void removeVirtualGroup(Group object) {

        Log.d(Configuration.class.getSimpleName(), "removeGroup");

        // Parameter check
        if (null == object) {
            Log.e(Configuration.class.getSimpleName(), "removeGroup - Invalid parameter: object=" + object);
            return;
        }

        if (this.virtualGroups == null || this.virtualGroups.size() == 0) {
            Log.e(Configuration.class.getSimpleName(), "removeGroup - Empty collection: " + this.virtualGroups);
            return;
        }

        synchronized (this.virtualGroups) {
            object.isDeleted = true;
            object.setConfigurationObjectID(null);
            object.setConfigurationUID(null);

            if (this.isManaged() && this.getObjectManager().isManagementEnabled()) {
                object.notifyRemoved();
            }

            object.setObjectManager(null);

            // deleted from local
            this.virtualGroups.remove(object);
        }
        // update configuration file
        ConfigurationManager.sharedInstance().saveLocalConfiguration();
    }

    /**
     * Returns a new list, so callers can change it without affecting the configuration; the group
     * objects in it are the same instances.
     */
    public ArrayList<Group> nonDeletedGroups() {

        // Update
        ArrayList<Group> list = new ArrayList<>();

        synchronized (this.groups) {

            for (Group object : this.groups) {

                if (object.isDeleted == false) {
                    list.add(object);
                }
            }
        }

        return list;
    }

    /**
     * Snapshot of the virtual groups not flagged as deleted, built while holding the list lock.
     */
    public ArrayList<Group> nonDeletedVirtualGroups() {

        // Update
        ArrayList<Group> list = new ArrayList<>();

        synchronized (this.virtualGroups) {

            for (Group object : this.virtualGroups) {

                if (object.isDeleted == false) {
                    list.add(object);
                }
            }
        }

        return list;
    }

    /**
     * Adds a fourth test beyond identity, object ID and UID: equal favoriteId values count as a
     * match even when the IDs differ, so two favorites with the same favoriteId cannot both be
     * added through addFavorite.
     */
    public boolean favoriteExists(ILFavorite object) {

        // Parameter check
        if (null == object) {
            Log.e(Configuration.class.getSimpleName(), "favoriteExists - Invalid parameter: object=" + object);
            return false;
        }

        synchronized (this.favorites) {

            for (ILFavorite anObject : this.favorites) {

                // Memory address compare
                if (anObject == object) {
                    return true;
                }

                // Object ID compare
                if (null != anObject.getObjectID()) {
                    if (anObject.getObjectID().equalsIgnoreCase(object.getObjectID())) {
                        return true;
                    }
                }

                // UID compare {Derived information}
                if (null != anObject.getUID()) {

                    if (anObject.getUID().equalsIgnoreCase(object.getUID())) {
                        return true;
                    }
                }

                if (anObject.getFavoriteId() == object.getFavoriteId()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Case-insensitive object ID scan over favorites, skipping entries without an object ID.
     */
    public ILFavorite favoriteByObjectID(String objectID) {

        // Parameter check
        if (null == objectID || objectID.isEmpty()) {
            Log.e(Configuration.class.getSimpleName(), "favoriteByObjectID - Invalid parameter: objectID=" + objectID);
            return null;
        }

        synchronized (this.favorites) {

            for (ILFavorite anObject : this.favorites) {

                // Object ID compare
                if (anObject.getObjectID() == null) {
                    continue;
                }

                if (anObject.getObjectID().equalsIgnoreCase(objectID)) {
                    return anObject;
                }
            }
        }

        return null;
    }

    /**
     * IDs of zero or below are rejected, so this lookup finds only positive favorite IDs, although
     * favoriteExists also matches equal non-positive ones.
     */
    public ILFavorite favoriteByFavoriteId(int favoriteId) {

        // Parameter check
        if (favoriteId <= 0) {
            Log.e(Configuration.class.getSimpleName(), "favoriteByFavoriteId - Invalid parameter: favoriteId=" + favoriteId);
            return null;
        }

        synchronized (this.favorites) {

            for (ILFavorite anObject : this.favorites) {

                if (anObject.getFavoriteId() == favoriteId) {
                    return anObject;
                }
            }
        }

        return null;
    }

    /**
     * updateWithObject pairs incoming favorites with local ones through this UID lookup alone,
     * with no fallback.
     */
    public ILFavorite favoriteByUID(String UID) {

        // Parameter check
        if (null == UID || UID.isEmpty()) {
            Log.e(Configuration.class.getSimpleName(), "favoriteByUID - Invalid parameter: uid=" + UID);
            return null;
        }

        synchronized (this.favorites) {

            for (ILFavorite anObject : this.favorites) {

                // UID compare
                if (anObject.getUID() == null) {
                    continue;
                }

                if (anObject.getUID().equalsIgnoreCase(UID)) {
                    return anObject;
                }
            }
        }

        return null;
    }

    /**
     * Links and notifies like addGroup. Unlike addGroup, it does not call saveLocalConfiguration.
     */
    public void addFavorite(ILFavorite object) {

        // Parameter check
        if (null == object) {
            Log.e(Configuration.class.getSimpleName(), "addFavorite - Invalid parameter: object=" + object);
            return;
        }

        // A null list is replaced by an empty one and the duplicate test is skipped.
        if (this.favorites == null) {
            this.favorites = new ArrayList<ILFavorite>();
        } else if (this.favoriteExists(object)) {
            Log.w(Configuration.class.getSimpleName(), "addFavorite - Object already exists: " + object);
            return;
        }

        synchronized (this.favorites) {

            this.favorites.add(object);

            object.setConfigurationObjectID(this.getObjectID());
            object.setConfigurationUID(this.getUID());
            object.setObjectManager(this.getObjectManager());

            if (this.isManaged() && this.getObjectManager().isManagementEnabled()) {
                object.notifyAdded();
            }
        }
    }

    /**
     * Same unlink, notify and remove order as removeGroup; here the save happens inside the lock.
     */
    public void removeFavorite(ILFavorite object) {

        // Parameter check
        if (null == object) {
            Log.e(Configuration.class.getSimpleName(), "removeFavorite - Invalid parameter: object=" + object);
            return;
        }

        if (this.favorites == null || this.favorites.size() == 0) {
            Log.e(Configuration.class.getSimpleName(), "removeFavorite - Empty collection: " + this.favorites);
            return;
        }

        synchronized (this.favorites) {

            object.isDeleted = true;
            object.setConfigurationObjectID(null);
            object.setConfigurationUID(null);

            if (this.isManaged() && this.getObjectManager().isManagementEnabled()) {
                object.notifyRemoved();
            }

            object.setObjectManager(null);

            // deleted from local
            this.favorites.remove(object);

            // Update the configuration
            ConfigurationManager.sharedInstance().saveLocalConfiguration();
        }
    }

    /**
     * Snapshot of favorites not flagged as deleted, in list order.
     */
    public ArrayList<ILFavorite> nonDeletedFavorites() {

        // Update
        ArrayList<ILFavorite> list = new ArrayList<ILFavorite>();

        synchronized (this.favorites) {

            for (ILFavorite object : this.favorites) {

                if (object.isDeleted == false) {

                    list.add(object);
                }
            }
        }

        return list;
    }

    /**
     * Asks each ordinary group in turn and returns the first device found, so group order decides
     * the result if two groups hold the same object ID. Virtual groups are not searched.
     */
    public Device deviceByObjectID(String objectID) {

        // Parameter check
        if (null == objectID || objectID.isEmpty()) {
            Log.e(Configuration.class.getSimpleName(), "deviceByObjectID - Invalid parameter: objectID=" + objectID);
            return null;
        }

        synchronized (this.groups) {

            // Try to find the device
            for (Group anObject : this.groups) {

                // Try to find the device
                Device d = anObject.deviceByObjectID(objectID);
                if (null != d) {
                    return d;
                }
            }
        }

        return null;
    }

    /**
     * Same group-by-group search as deviceByObjectID, leaving the UID match to each group.
     */
    public Device deviceByUID(String UID) {

        // Parameter check
        if (null == UID || UID.isEmpty()) {
            Log.e(Configuration.class.getSimpleName(), "deviceByUID - Invalid parameter: uid=" + UID);
            return null;
        }

        synchronized (this.groups) {

            // Try to find the device
            for (Group anObject : this.groups) {

                // Try to find the device
                Device d = anObject.deviceByUID(UID);
                if (null != d) {
                    return d;
                }
            }
        }

        return null;
    }

    /**
     * Device IDs at or below zero are rejected before the search.
     */
    public Device deviceByDeviceID(int deviceID) {

        // Parameter check
        if (deviceID <= 0) {
            Log.e(Configuration.class.getSimpleName(), "deviceByDeviceID - Invalid parameter: deviceId=" + deviceID);
            return null;
        }

        synchronized (this.groups) {

            // Try to find the device
            for (Group anObject : this.groups) {

                // Try to find the device
                Device d = anObject.deviceByDeviceID(deviceID);
                if (null != d) {
                    return d;
                }
            }
        }

        return null;
    }

    /**
     * Returns the owning group rather than the device, testing each group with deviceByDeviceID;
     * its error log reuses the deviceByDeviceID wording.
     */
    public Group groupByDeviceID(int deviceID) {

        // Parameter check
        if (deviceID <= 0) {
            Log.e(Configuration.class.getSimpleName(), "deviceByDeviceID - Invalid parameter: deviceId=" + deviceID);
            return null;
        }

        synchronized (this.groups) {

            // Try to find the device
            for (Group anObject : this.groups) {

                // Try to find the device

                if (anObject.deviceByDeviceID(deviceID) != null) {
                    return anObject;
                }
            }
        }

        return null;
    }

    /**
     * newDeviceNameForGroup calls this to test whether a candidate name is already taken.
     */
    public Device deviceByName(String name) {

        // Parameter check
        if (null == name || name.isEmpty()) {
            Log.e(Configuration.class.getSimpleName(), "deviceByName - Invalid parameter: name=" + name);
            return null;
        }

        synchronized (this.groups) {

            // Try to find the device
            for (Group anObject : this.groups) {

                // Try to find the device
                Device d = anObject.deviceByName(name);
                if (null != d) {
                    return d;
                }
            }
        }

        return null;
    }

    /**
     * Passes the same byte array to each group; a null or empty array is rejected here.
     */
    public Device deviceByMacAddress(byte[] macAddress) {

        // Parameter check
        if (null == macAddress || macAddress.length == 0) {
            Log.e(Configuration.class.getSimpleName(), "deviceByMacAddress - Invalid parameter: macAddress=" + macAddress);
            return null;
        }

        synchronized (this.groups) {

            // Try to find the device
            for (Group anObject : this.groups) {

                // Try to find the device
                Device d = anObject.deviceByMacAddress(macAddress);
                if (null != d) {
                    return d;
                }
            }
        }

        return null;
    }

    /**
     * Move the specified device from it's existing group to the specified group
     *
     * @param object Managed object; expected to be a device
     * @param group  Managed object; expected to be a `Group` object
     */
    public void moveDevice(Device object, Group group) {

        // Parameter check
        if (null == object) {
            Log.e(Configuration.class.getSimpleName(), "moveDevice - Invalid parameter: device=" + object);
            return;
        }

        if (null == group) {
            Log.e(Configuration.class.getSimpleName(), "moveDevice - Invalid parameter: group=" + group);
            return;
        }

        // Get the existing group for the device
        Group oldGroup = this.groupByObjectID(object.getGroupObjectID());
        if (null != oldGroup) {
            synchronized (oldGroup.devices) {
                // Remove from the old group
                oldGroup.devices.remove(object);
            }
        }

        // Group devices collection check
        if (group.devices == null) {
            group.devices = new CopyOnWriteArrayList<Device>();
        }

        Log.i("Change Group", "moveDevice group is:" + group.getName() + " " + group.getUID());

        // Validate current device does not already exists
        if (group.deviceExists(object)) {
            Log.w(Configuration.class.getSimpleName(), "Object already exists: " + object.jsonRepresentation());
            return;
        }

        object.isMove = true;

        synchronized (group.devices) {

            // Add the device to the collection
            group.devices.add(object);
        }

        // The device takes its group IDs and manager from the target group, not from this
        // configuration. A single change notification then covers the move when management is
        // enabled.
        object.setGroupObjectID(group.getObjectID());
        object.setGroupUID(group.getUID());
        object.setObjectManager(group.getObjectManager());

        if (this.isManaged() && this.getObjectManager().isManagementEnabled()) {
            object.notifyObjectChange();
        }
    }

    /**
     * Iterates groups and their devices without locks, relying on the copy-on-write snapshot of
     * groups; virtual groups are left out.
     */
    public ArrayList<Device> allNonDeletedDevices() {

        ArrayList<Device> list = new ArrayList<Device>();

        for (Group g : this.groups) {

            for (Device object : g.devices) {

                if (object.isDeleted == false) {

                    list.add(object);
                }
            }
        }
        return list;
    }

    /**
     * Skips whole groups that report isGateway and, inside the remaining groups, devices that
     * report isGateway, then keeps only devices not flagged as deleted.
     */
    public ArrayList<Device> allNonDeletedDevicesExceptGateway() {

        ArrayList<Device> list = new ArrayList<Device>();

        for (Group g : this.groups) {

            if (g.isGateway()) {
                continue;
            }

            for (Device object : g.devices) {

                if (object.isGateway()) {
                    continue;
                }

                if (object.isDeleted == false) {

                    list.add(object);
                }
            }
        }
        return list;
    }

    /**
     * New list of the ordinary groups that do not report isGateway, in list order.
     */
    public ArrayList<Group> allGroupsExceptGateway() {

        ArrayList<Group> groupList = new ArrayList<Group>();

        for (Group g : this.groups) {
            if (g.isGateway()) {
                continue;
            }
            groupList.add(g);
        }
        return groupList;
    }

    /**
     * Counts only groups flagged as gateways; devices are not examined.
     */
    public int getGatewayCount() {
        int ii = 0;
        for (Group g : this.groups) {
            if (g.isGateway()) {
                ii++;
            }
        }
        return ii;
    }

    /**
     * Same identity, object ID and UID tests as groupExists, except that an empty stored object ID
     * is ruled out through TextUtils.isEmpty. Two items that both have an empty object ID are
     * therefore not matched by that test.
     */
    public boolean scheduleItemExists(ScheduleItem object) {

        // Parameter check
        if (null == object) {
            Log.e("Invalid parameter: object is invalid.", "");
            return false;
        }

        synchronized (this.scheduleItems) {

            for (ScheduleItem anObject : this.scheduleItems) {

                // Memory address compare
                if (anObject == object) {
                    return true;
                }

                // Object ID compare
                if (null != anObject.getObjectID()) {
                    if (!TextUtils.isEmpty(anObject.getObjectID())
                            && anObject.getObjectID().equalsIgnoreCase(object.getObjectID())) {
                        return true;
                    }
                }

                // UID compare {Derived information}
                if (null != anObject.getUID()) {

                    if (anObject.getUID().equalsIgnoreCase(object.getUID())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Case-insensitive object ID scan, the first of three lookups updateWithObject tries for each
     * incoming schedule.
     */
    public ScheduleItem getScheduleItemByObjectID(String objectID) {

        // Parameter check
        if (null == objectID || objectID.length() == 0) {
            Log.e("Invalid parameter: objectID is invalid", "");
            return null;
        }

        synchronized (this.scheduleItems) {

            for (ScheduleItem anObject : this.scheduleItems) {

                if (anObject.getObjectID() == null) {
                    continue;
                }

                if (anObject.getObjectID().equalsIgnoreCase(objectID)) {
                    return anObject;
                }
            }
        }

        return null;
    }

    /**
     * Second schedule lookup in the merge; entries with a null UID are skipped.
     */
    public ScheduleItem scheduleItemByUID(String UID) {

        // Parameter check
        if (null == UID || UID.length() == 0) {
            Log.e("Invalid parameter: uid is invalid", "");
            return null;
        }

        synchronized (this.scheduleItems) {

            for (ScheduleItem anObject : this.scheduleItems) {

                if (anObject.getUID() == null) {
                    continue;
                }

                if (anObject.getUID().equalsIgnoreCase(UID)) {
                    return anObject;
                }
            }
        }

        return null;
    }

    /**
     * Last fallback in the schedule merge, matching getRandomUid ignoring case. removeScheduleItem
     * records this same value in the deleted-schedules cache.
     */
    public ScheduleItem scheduleItemByRandomId(String randomUid) {

        // Parameter check
        if (null == randomUid || randomUid.length() == 0) {
            Log.e("Invalid parameter: uid is invalid", "");
            return null;
        }

        synchronized (this.scheduleItems) {

            for (ScheduleItem anObject : this.scheduleItems) {

                if (anObject.getRandomUid() == null) {
                    continue;
                }

                if (anObject.getRandomUid().equalsIgnoreCase(randomUid)) {
                    return anObject;
                }
            }
        }

        return null;
    }

    /**
     * When isApplyUpdates is true, ConfigurationManager applies schedule updates right after the
     * add and before the item is linked to the manager or notified; the merge in updateWithObject
     * passes false. Unlike groups, the item gets only the manager here, not configuration IDs.
     */
    public void addScheduleItem(ScheduleItem object, boolean isApplyUpdates) {

        // Parameter check
        if (null == object) {
            Log.e("Invalid parameter: object= is null", "");
            return;
        }

        // A null list is replaced by a plain ArrayList, and the duplicate test is skipped since
        // the list is empty.
        if (this.scheduleItems == null) {
            this.scheduleItems = new ArrayList<ScheduleItem>();
        } else if (this.scheduleItemExists(object)) {
            Log.w("Object already exists: %s", object.toString());
            return;
        }

        synchronized (this.scheduleItems) {

            this.scheduleItems.add(object);

            // Apply schedule updates when requested
            if (isApplyUpdates) {
                ConfigurationManager.sharedInstance().applyScheduleUpdates();
            }

            // link this to reference configuration
            object.setObjectManager(this.getObjectManager());
            if (this.isManaged() && this.getObjectManager().isManagementEnabled()) {
                object.notifyAdded();
            }

            // Update the configuration and save it locally
            ConfigurationManager.sharedInstance().saveLocalConfiguration();
        }
    }

    /**
     * Marks the item deleted, notifies while it still has a manager, unlinks it and removes it. It
     * then records the item's random UID as deleted unless that UID is already recorded, and saves
     * the local configuration last.
     */
    public void removeScheduleItem(ScheduleItem object) {

        // Parameter check
        if (null == object) {
            Log.e("Invalid parameter: object is invalid", "-->>");
            return;
        }

        if (this.scheduleItems == null || this.scheduleItems.size() == 0) {
            Log.e("Empty collection: scheduleItems", "-->>");
            return;
        }

        synchronized (this.scheduleItems) {

            object.isDeleted = true;

            if (this.isManaged() && this.getObjectManager().isManagementEnabled()) {
                object.notifyRemoved();
            }
            object.setObjectManager(null);

            // deleted from local
            this.scheduleItems.remove(object);

            // add for checking already delete schedules for multi strip channels
            if (!isScheduleAlreadyDeleted(object.getRandomUid())) {

                // Items reporting multi-strip-channel details are kept out of the deleted cache,
                // so isScheduleAlreadyDeleted reports false for their random UID unless it was
                // recorded another way.
                if (!object.isMultiStripChannelDetails()) {
                    addIntoDeletedSchedules(object.getRandomUid());
                }
            }

            // Update the configuration and save it locally
            ConfigurationManager.sharedInstance().saveLocalConfiguration();
        }
    }

    /**
     * The settings key is built from ConfigurationManager's current configuration UID plus
     * "_delSCHEDULES", rather than from this object's getUID(). The stored JSON text is searched
     * with String.contains for the id, without parsing the array.
     */
    public boolean isScheduleAlreadyDeleted(String randomId) {
        // Parameter check
        if (null == randomId) {
            return false;
        }

        // Get key from the cache
        String key = ConfigurationManager.sharedInstance().getCurrentConfigUid() + "_delSCHEDULES";

        // Without a stored entry for the key nothing has been recorded yet, so the result is
        // false.
        if (SettingsManager.sharedInstance().valueExists(key)) {

            String valueArrayStr = SettingsManager.sharedInstance()
                    .getValue(key);
            return valueArrayStr.contains(randomId);
        }
        return false;

    }

    /*
     * add deleted schedule details into cache with random uuid
     */
    public void addIntoDeletedSchedules(String randomId) {

        // Appends the id to the JSON array stored under the key that isScheduleAlreadyDeleted
        // reads, then writes and saves the settings. Nothing here checks for an existing copy;
        // removeScheduleItem checks before calling.
        String valueArrayStr = "";

        // Parameter check
        if (null == randomId || TextUtils.isEmpty(randomId)) {
            return;
        }

        // Get key from the cache
        String key = ConfigurationManager.sharedInstance().getCurrentConfigUid() + "_delSCHEDULES";
        // Convert to a value
        JSONArray valueArray = new JSONArray();

        // Load deleted schedules from the cache
        try {

            // If the stored text is not a valid JSON array, the parse throws, the error is logged
            // and the array stays empty, so the save below replaces the old entry with just this
            // id.
            if (SettingsManager.sharedInstance().valueExists(key)) {

                String valueArrayStr1 = SettingsManager.sharedInstance()
                        .getValue(key);
                valueArray = new JSONArray(valueArrayStr1);
            }

        } catch (Exception e) {
            Log.e("ConfigurationManager",
                    "Unable to de-serialize pending changes - addIntoCompletedSchedules error="
                            + e.getLocalizedMessage(), e);
        }

        // Example: a stored ["a1"] plus id "b2" is saved as ["a1","b2"].
        valueArray.put(randomId);
        valueArrayStr = valueArray.toString();
        Log.v("ConfigurationManager", "deleting schedule= " + key + " "
                + valueArrayStr);
        // Set & save the value in the cache
        SettingsManager.sharedInstance().setValue(key, valueArrayStr);
        SettingsManager.sharedInstance().save();
    }

    /**
     * Zero is a valid display order here, unlike the positive-only ID lookups; the first color
     * with an equal order is returned.
     */
    public CustomEffectColor customEffectColorByDisplayOrder(int displayOrder) {
        // Parameter check
        if (displayOrder < 0) {
            Log.e(Configuration.class.getSimpleName(), "customEffectColorByUid - Invalid parameter: index=" + displayOrder);
            return null;
        }

        synchronized (this.customEffectColors) {

            for (CustomEffectColor object : this.customEffectColors) {

                // Object display order compare
                if (object.getDisplayOrder() == displayOrder) {
                    return object;
                }
            }
        }

        return null;
    }

    /**
     * Snapshot of schedule items not flagged as deleted, built while holding the list lock.
     */
    public ArrayList<ScheduleItem> nonDeletedScheduleItems() {

        // Update
        ArrayList<ScheduleItem> list = new ArrayList<>();

        synchronized (this.scheduleItems) {

            for (ScheduleItem object : this.scheduleItems) {

                if (object.isDeleted == false) {
                    list.add(object);

                }
            }
        }

        return list;
    }

    /**
     * Replaces this configuration's fields and all five child lists from JSON, with management
     * disabled on the manager meanwhile. Management is re-enabled afterwards even when parsing
     * fails, because the exception is caught inside.
     */
    @Override
    public void updateWithJSON(JSONObject jsonObject) {

        // Parameter check
        if (null == jsonObject || jsonObject.toString().isEmpty()) {
            Log.e(Configuration.class.getSimpleName(), "Invalid JSON parameter - " + jsonObject);
            return;
        }

        // Suspend management while updating
        if (this.getObjectManager() != null) {
            this.getObjectManager().disableManagement(this);
        }

        // Debugging
        Log.d(Configuration.class.getSimpleName(), "JSONObject=" + jsonObject.toString());

        // Call the base representation
        this.updateManagedFieldsWithJSON(jsonObject);

        try {

            // Assigned directly rather than through setGatewayConfigSend, so loading does not
            // trigger a save.
            if (jsonObject.has("isGatewayConfigSend")) {
                this.isGatewayConfigSend = jsonObject.optBoolean("isGatewayConfigSend");
            }

            // Update specific fields
            this.name = jsonObject.optString("name");
            // Like name, the description is overwritten on every load and becomes "" when the key
            // is missing; its JSON key is description.
            this.descript = jsonObject.optString("description");
            // optLong followed by an int cast keeps the low 32 bits: a stored 4294967295, as a
            // number or numeric string, becomes -1, the inverse of intToUnsignedStr. A missing key
            // gives 0.
            this.networkKey = (int) jsonObject.optLong("networkKey");
            this.isShare = jsonObject.optBoolean("isShare");
            // accessLevel, accountUID, latitude and longitude change only when their keys are
            // present, so earlier values survive a partial JSON.
            if (jsonObject.has("accessLevel")) {
                this.accessLevel = jsonObject.optInt("accessLevel");
            }
            if (jsonObject.has("accountUID")) {
                this.accountUID = jsonObject.optString("accountUID");
            }

            if (jsonObject.has("latitude")) {
                this.latitude = jsonObject.optDouble("latitude");
            }
            if (jsonObject.has("longitude")) {
                this.longitude = jsonObject.optDouble("longitude");
            }

            // Forced loading always enables polling
            if (SharedPrefManager.sharedManager().getSharedDataBoolean("TEMP_KEY_FORCE_LOADING")) {

                // Polling precedence: the TEMP_KEY_FORCE_LOADING shared preference wins and sets
                // true. Otherwise iftttFlag sets it when present. Otherwise enablePolling keeps
                // its previous value.
                this.enablePolling = true;

            } else if (jsonObject.has("iftttFlag")) {
                // Update polling from the IFTTT flag
                try {
                    this.enablePolling = jsonObject.optBoolean("iftttFlag");
                } catch (Exception e) {
                    Log.w(Configuration.class.getSimpleName(), "iftttFlag not present or has wrong value: " + jsonObject.opt("iftttFlag"));
                }
            }

            // Groups
            this.groups = new CopyOnWriteArrayList<>();
            // A new empty list replaces the groups before parsing, so groups from an earlier load
            // are dropped rather than merged. Entries for which Group.objectWithJSON returns null
            // are skipped.
            JSONArray groupArray = jsonObject.optJSONArray("groups");
            if (null != groupArray) {

                for (int i = 0; i < groupArray.length(); i++) {

                    JSONObject obj = groupArray.optJSONObject(i);
                    Group group = Group.objectWithJSON(obj);
                    if (null == group) {
                        continue;
                    }

                    // Configuration
                    group.setConfigurationUID(this.getUID());
                    // Each parsed group is linked to this configuration's current UID and object
                    // ID, but not to its manager.
                    group.setConfigurationObjectID(this.getObjectID());

                    // Add
                    synchronized (this.groups) {
                        this.groups.add(group);
                    }
                }
            }

            // Schedule items
            this.scheduleItems = new ArrayList<ScheduleItem>();
            // Schedule items go into a plain ArrayList and, unlike groups and favorites, receive
            // no configuration IDs.
            JSONArray scheduleItemArray = jsonObject.optJSONArray("schedules");
            if (null != scheduleItemArray) {

                for (int i = 0; i < scheduleItemArray.length(); i++) {

                    JSONObject obj = scheduleItemArray.optJSONObject(i);
                    ScheduleItem scheduleItem = ScheduleItem.objectWithJSON(obj);
                    if (null == scheduleItem) {
                        continue;
                    }

                    // Add
                    synchronized (this.scheduleItems) {
                        this.scheduleItems.add(scheduleItem);
                    }
                }
            }

            // Favorites
            this.favorites = new ArrayList<ILFavorite>();
            // Favorites are rebuilt from scratch and linked to this configuration's UID and object
            // ID, like groups.
            JSONArray favoriteArray = jsonObject.optJSONArray("favorites");
            if (null != favoriteArray) {

                for (int i = 0; i < favoriteArray.length(); i++) {
                    JSONObject obj = favoriteArray.optJSONObject(i);
                    ILFavorite favorite = ILFavorite.objectWithJSON(obj);
                    if (null == favorite) {
                        continue;
                    }

                    // Configuration
                    favorite.setConfigurationUID(this.getUID());
                    favorite.setConfigurationObjectID(this.getObjectID());

                    // Add
                    synchronized (this.favorites) {
                        this.favorites.add(favorite);
                    }
                }
            }
            // Virtual groups
            this.virtualGroups = new ArrayList<Group>();
            // Virtual groups come from the virtualGroups key and are parsed with the same
            // Group.objectWithJSON as ordinary groups; only the list they land in sets them apart.
            JSONArray vGroupArray = jsonObject.optJSONArray("virtualGroups");
            if (null != vGroupArray) {

                for (int i = 0; i < vGroupArray.length(); i++) {

                    JSONObject obj = vGroupArray.optJSONObject(i);
                    Group vGroup = Group.objectWithJSON(obj);
                    if (null == vGroup) {
                        continue;
                    }

                    // Configuration
                    vGroup.setConfigurationUID(this.getUID());
                    vGroup.setConfigurationObjectID(this.getObjectID());

                    // Add
                    synchronized (this.virtualGroups) {
                        this.virtualGroups.add(vGroup);
                    }
                }
            }

            this.customEffectColors = new ArrayList<CustomEffectColor>();
            // Read from the configurationEffectColors key, the same key jsonRepresentation writes.
            JSONArray customEffectColorArray = jsonObject.optJSONArray("configurationEffectColors");

            if (null != customEffectColorArray) {

                for (int i = 0; i < customEffectColorArray.length(); i++) {
                    JSONObject obj = customEffectColorArray.optJSONObject(i);
                    CustomEffectColor customEffectColor = CustomEffectColor.objectWithJSON(obj);
                    if (null == customEffectColor) {
                        continue;
                    }

                    // Add
                    synchronized (this.customEffectColors) {
                        this.customEffectColors.add(customEffectColor);
                    }
                }
            }

        } catch (Exception e) {
            // An exception stops parsing. Lists after the failing step keep the contents they had
            // before this call, while earlier ones are already replaced.
            Log.e(Configuration.class.getSimpleName(), "Unable to update with JSON object; exception=" + e);
        }

        // Resume management
        if (this.getObjectManager() != null) {
            this.getObjectManager().enableManagement(this);
        }
    }

    /**
     * Writes the managed fields first, then this class's fields under the keys updateWithJSON
     * reads, so objectWithJSON can parse the output back. enablePolling goes out as iftttFlag and
     * networkKey as an unsigned decimal string.
     */
    @Override
    public JSONObject jsonRepresentation() {

        // Create the object
        JSONObject jObject = new JSONObject();
        this.updateJSONObjectWithManagedFields(jObject);

        try {

            // Update specific fields
            jObject.put("name", this.name);
            jObject.put("description", this.descript);
            jObject.put("networkKey", intToUnsignedStr(this.networkKey));
            jObject.put("isShare", this.isShare);
            jObject.put("iftttFlag", this.enablePolling);
            jObject.put("isGatewayConfigSend", this.isGatewayConfigSend);

            // Create the array
            JSONArray groupArray = new JSONArray();

            // A null groups list is written as an empty array rather than omitted.
            if (this.groups != null) {

                for (Group group : this.groups) {
                    groupArray.put(group.jsonRepresentation());
                }
            }
            jObject.put("groups", groupArray);
            jObject.put("accessLevel", this.accessLevel);

            // Create the array
            JSONArray favoriteArray = new JSONArray();

            if (this.favorites != null) {
                for (ILFavorite favorite : this.favorites) {
                    favoriteArray.put(favorite.jsonRepresentation());
                }
            }
            jObject.put("favorites", favoriteArray);

            // Create the array
            JSONArray scheduleItemArray = new JSONArray();

            if (this.scheduleItems != null) {
                for (ScheduleItem scheduleItem : this.scheduleItems) {
                    scheduleItemArray.put(scheduleItem.jsonRepresentation());
                }
            }
            jObject.put("schedules", scheduleItemArray);

            // Create the array
            JSONArray virtualGroupArray = new JSONArray();

            if (this.virtualGroups != null) {

                for (Group group : this.virtualGroups) {
                    virtualGroupArray.put(group.jsonRepresentation());
                }
            }
            jObject.put("virtualGroups", virtualGroupArray);

            // Create the configuration effect colors

            JSONArray customEffectColorArray = new JSONArray();
            if (this.favorites != null) {

                for (CustomEffectColor customEffectColor : this.customEffectColors) {
                    customEffectColorArray.put(customEffectColor.jsonRepresentation());
                }
            }
            jObject.put("configurationEffectColors", customEffectColorArray);

            jObject.put("accessLevel", this.accessLevel);
            jObject.put("latitude", this.latitude);
            jObject.put("longitude", this.longitude);

        } catch (Exception e) {
            // A failure is logged and the partly filled object is still returned, so the result is
            // never null.
            Log.e(Configuration.class.getSimpleName(), "Unable to create JSON representation; exception=" + e);
        }

        return jObject;
    }

    /**
     * Updates this configuration from another instance with the same Object ID.  Management is
     * disabled while the collections are synchronized.
     *
     * @param object Manage object; expected to be a different instance with the same Object ID value
     */
    public void updateWithObject(Configuration object) {

        // Parameter check
        if (null == object) {
            Log.e(Configuration.class.getSimpleName(), "Invalid parameter: " + object);
            return;
        }

        // Object ID check
        if (null == this.getObjectID() || this.getObjectID().isEmpty()) {
            // Both sides need a non-empty object ID, and the two must match ignoring case. Each
            // failed check logs and returns before management is suspended or any field is copied.
            Log.e(Configuration.class.getSimpleName(), "Invalid managed object: objectID=" + this.getObjectID());
            return;
        }

        if (null == object.getObjectID() || object.getObjectID().isEmpty()) {
            Log.e(Configuration.class.getSimpleName(), "Invalid object parameter: objectID=" + object.getObjectID());
            return;
        }

        // Object IDs must match
        if (!this.getObjectID().equalsIgnoreCase(object.getObjectID())) {
            Log.e(Configuration.class.getSimpleName(), "Manage ID values do not match: "
                    + "objectID=" + this.getObjectID() + " objectID=" + object.getObjectID());
            return;
        }

        // Log
        String jsonString = object.jsonRepresentation().toString();
        Log.d(Configuration.class.getSimpleName(), "updateWithObject; object=" + jsonString);

        // Suspend management while updating
        if (this.getObjectManager() != null) {
            this.getObjectManager().disableManagement(this);
        }

        // Copy the managed fields
        copyManagedFields(object, this);

        // Update specific fields
        this.name = object.name;
        this.descript = object.descript;
        this.networkKey = object.networkKey;
        this.isShare = object.isShare;
        this.accessLevel = object.accessLevel;
        // Scalar fields are copied without checks, so the other instance's values win even when
        // they are defaults.
        this.enablePolling = object.enablePolling;

        this.latitude = object.latitude;
        this.longitude = object.longitude;

        // Account UID is only copied from local representations
        if (!object.isServerRepresentation) {
            this.accountUID = object.accountUID;
        }

        // Synchronization Inventory: Groups
        synchronized (this.groups) {

            // Get a local copy of the collection
            ArrayList<Group> currentList = new ArrayList<>(this.groups);

            // Iterate through the object's collection
            for (Group o : object.groups) {

                // Find the corresponding object in the current collection
                Group currentObject = this.groupByUID(o.getUID());

                // Fall back to the group ID
                if (null == currentObject) {
                    // Each incoming group is paired by UID, then by group ID, so a group whose ID
                    // is zero or below can pair only by UID. addGroup runs while this thread
                    // already holds the groups lock; Java monitors are reentrant, and addGroup
                    // saves the configuration once per new group.
                    currentObject = this.groupByGroupID(o.getGroupID());
                }

                // Add the new object
                if (null == currentObject) {
                    // Add the object to the collection
                    this.addGroup(o);

                } else {
                    // Group ID initialization
                    o.setObjectID(currentObject.getObjectID());

                    // The incoming copy takes the local object ID, then the local group absorbs
                    // its contents in place, keeping the local instance and any references to it.
                    currentObject.updateWithObject(o);

                    // Remove from temporary object collection
                    currentList.remove(currentObject);
                }
            }

            // The remaining local items can be removed; newly added local managed
            // objects are ignored.
            for (Group o : currentList) {

                // Don't remove local managed objects that have not been saved to the server.
                if (o.isNew) {
                    // Example: local [A(u1), B(u2)], incoming [A'(u1), C(u3)]: A absorbs A', C is
                    // added, and B is dropped unless it is isNew. Removal bypasses removeGroup, so
                    // B is not marked deleted or unlinked, and nothing is saved at this step.
                    continue;
                }

                // Remove the old object from the local program and device models
                // {No notifications are created}
                this.groups.remove(o);
            }
        }

        // Synchronization Inventory: Virtual groups
        synchronized (this.virtualGroups) {

            // Get a local copy of the collection
            ArrayList<Group> currentVGroupList = new ArrayList<>(this.virtualGroups);

            // Iterate through the object's collection
            for (Group o : object.virtualGroups) {

                // Find the corresponding object in the current collection
                Group currentObject = this.virtualGroupByUID(o.getUID());

                // Fall back to the group ID
                if (null == currentObject) {
                    // Virtual groups follow the same pairing by UID, then group ID, through the
                    // private virtual lookups, and new ones go in through addVirtualGroup.
                    currentObject = this.virtualGroupByGroupID(o.getGroupID());
                }

                // Add the new object
                if (null == currentObject) {
                    // Add the object to the collection
                    this.addVirtualGroup(o);

                } else {
                    // Group ID initialization
                    o.setObjectID(currentObject.getObjectID());

                    currentObject.updateWithObject(o);

                    // Remove from temporary object collection
                    currentVGroupList.remove(currentObject);
                }
            }

            // The remaining local items can be removed; newly added local managed
            // objects are ignored.
            for (Group o : currentVGroupList) {

                // Don't remove local managed objects that have not been saved to the server.
                if (o.isNew) {
                    // As with groups, unpaired virtual groups leave the list silently unless they
                    // are flagged isNew.
                    continue;
                }

                // Remove the old object from the local program and device models
                // {No notifications are created}
                this.virtualGroups.remove(o);
            }
        }

        // Synchronization Inventory: Schedules
        synchronized (this.scheduleItems) {

            // Get a local copy of the collection
            ArrayList<ScheduleItem> currentList = new ArrayList<>(this.scheduleItems);

            // Iterate through the object's collection
            for (ScheduleItem o : object.scheduleItems) {

                // Find the corresponding object in the current collection
                ScheduleItem currentObject = this.getScheduleItemByObjectID(o.getObjectID());

                // Fall back to the UID
                if (null == currentObject) {
                    // Schedules pair by object ID, then UID, then random UID; each lookup logs an
                    // error on a null or empty key before the next one is tried.
                    currentObject = this.scheduleItemByUID(o.getUID());
                }
                // Fall back to the random id
                if (null == currentObject) {
                    currentObject = this.scheduleItemByRandomId(o.getRandomUid());
                }

                // Add the new object
                if (null == currentObject) {
                    // Add the object to the collection without applying schedule updates
                    this.addScheduleItem(o, false);

                } else {
                    // Keep the local schedule item object ID
                    o.setObjectID(currentObject.getObjectID());

                    // New schedules are added with isApplyUpdates false, so a merge does not
                    // trigger applyScheduleUpdates, though addScheduleItem still saves once per
                    // new item.
                    currentObject.updateWithObject(o);

                    // Remove from temporary object collection
                    currentList.remove(currentObject);
                }
            }

            // The remaining local items can be removed; newly added local managed
            // objects are ignored.
            for (ScheduleItem o : currentList) {

                // Don't remove local managed objects that have not been saved to the server.
                if (o.isNew) {
                    // Unpaired schedules that are not isNew leave the list without going through
                    // removeScheduleItem, so their random UIDs are not recorded in the
                    // deleted-schedules cache.
                    continue;
                }

                // Remove the old object from the local program and device models
                // {No notifications are created}
                this.scheduleItems.remove(o);
            }

            // print schedules
            Log.i(Configuration.class.getSimpleName(), "Size of Schedules:" + scheduleItems.size());
        }

        // Synchronization Inventory: Favorites
        synchronized (this.favorites) {

            // Get a local copy of the collection
            ArrayList<ILFavorite> currentList = new ArrayList<>(this.favorites);

            // Iterate through the object's collection
            for (ILFavorite o : object.favorites) {

                // Find the corresponding object in the current collection
                ILFavorite currentObject = this.favoriteByUID(o.getUID());

                // Add the new object
                if (null == currentObject) {
                    // Add the object to the collection
                    this.addFavorite(o);

                } else {
                    // Favorite ID initialization
                    o.setObjectID(currentObject.getObjectID());

                    // Favorites pair by UID alone. Unpaired ones go through addFavorite, which
                    // rejects duplicates by identity, object ID, UID or favoriteId.
                    currentObject.updateWithObject(o);

                    // Remove from temporary object collection
                    currentList.remove(currentObject);
                }
            }

            // The remaining local items can be removed; newly added local managed
            // objects are ignored.
            for (ILFavorite o : currentList) {

                // Don't remove local managed objects that have not been saved to the server.
                if (o.isNew) {
                    continue;
                }

                // Remove the old object from the local program and device models
                // {No notifications are created}
                this.favorites.remove(o);
            }
        }

        // Resume management
        if (this.getObjectManager() != null) {
            // Management is resumed before the favorite renaming and the effect color merge below,
            // so those changes happen with management enabled.
            this.getObjectManager().enableManagement(this);
        }

        // Make favorite descriptions unique
        for (ILFavorite fav : this.favorites) {

            // A favorite whose description is also used by a favorite with a different favoriteId
            // gets the first free " (n)" suffix. Example: two favorites named Home, IDs 1 and 2 in
            // that order: ID 1 becomes "Home (1)", after which ID 2's "Home" is unique and stays.
            if (isFavouriteDescriptAlreadyExist(this.favorites, fav, fav.getDescript())) {
                // assigning different names
                Log.i(Configuration.class.getSimpleName(), "Checking name..");
                for (int ii = 1; ii < Integer.MAX_VALUE; ii++) {
                    String newFavName = fav.getDescript() + " (" + ii + ")";
                    if (!isFavouriteDescriptAlreadyExist(this.favorites, fav, newFavName)) {
                        Log.i(Configuration.class.getSimpleName(), "Updating name.." + newFavName);
                        fav.setDescript(newFavName);
                        break;
                    }
                }
            }
        }//for

        // Synchronization Inventory: Configuration Effect Colors
        synchronized (this.customEffectColors) {
            // get local copy
            ArrayList<CustomEffectColor> currentList = new ArrayList<>(this.customEffectColors);

            // iterate through objects collection
            for (CustomEffectColor customEffectColor : object.customEffectColors) {

                // find corresponding object in current collection
                CustomEffectColor currentObj = this.customEffectColorByDisplayOrder(customEffectColor.getDisplayOrder());

                // Effect colors pair by display order only. Unmatched incoming colors are added by
                // reference, bypassing any add method. Unmatched local colors are all removed,
                // since no isNew exemption applies here.
                if (null == currentObj) {
                    this.customEffectColors.add(customEffectColor);
                } else {
                    currentObj.updateWithObject(customEffectColor);

                    // remove from temporary current list
                    currentList.remove(currentObj);
                }
            }

            // The remaining local items are removed
            for (CustomEffectColor customEffectColor : currentList) {
                this.customEffectColors.remove(customEffectColor);
            }
        }
    }

    /**
     * Network Key
     *
     * Returns a new non-negative network key below 1435234234
     *
     * @return Generated network Key
     */
    public int newNetworkKey() {
        // Each call builds its own SecureRandom, and the key is only returned; networkKey is not
        // assigned here.
        SecureRandom r = new SecureRandom();
        return r.nextInt(1435234234);
    }

    public boolean shouldEnablePolling() {
        return enablePolling;
    }

    /**
     * Constant false; nothing in this class changes it.
     */
    public boolean getIsBidirectionalEnabled() {
        return false;
    }

    /*
    * get the new device name for group
     */
    public String newDeviceNameForGroup(Device device, Group group) {

        // Picks the first name not used by any device in the ordinary groups. Sensors try
        // "Sensor", then "Sensor 1", "Sensor 2" and so on; other devices try the group name plus a
        // counter from 1, such as "Kitchen 1", then "Kitchen 2". The loop ends only when
        // deviceByName finds no match.
        int index = 1;
        if (device.isSensor()) {
            index = 0;
        }
        String groupName = null;

        String newDeviceName = null;
        String groupName2 = group.getName();
        while (true) {
            if (device.isSensor()) {
                if (index == 0) {
                    groupName = "Sensor";
                } else {
                    groupName = "Sensor " + index;
                }

            } else {
                groupName = groupName2 + " " + index;
            }

            newDeviceName = groupName;
            if (deviceByName(newDeviceName) == null) {
                break;
            }
            index++;
        }
        return newDeviceName;

    }

    // Checks whether another favorite already uses the given description
    private boolean isFavouriteDescriptAlreadyExist(ArrayList<ILFavorite> lstFavorites, ILFavorite givenFav, String checkName) {

        // Skips every favorite sharing givenFav's favoriteId, itself included, and compares
        // descriptions with case-sensitive equals, stopping at the first hit.
        boolean isNameUsed = false;

        for (ILFavorite favorite : lstFavorites) {
            if (favorite.getFavoriteId() == givenFav.getFavoriteId()) {
                continue;
            }
            if (checkName.equals(favorite.getDescript())) {
                isNameUsed = true;
                break;
            }
        }
        return isNameUsed;
    }//isFavouriteDescriptAlreadyExist

    /**
     * Scans devices of ordinary groups for a gateway with a non-empty UID whose name does not
     * contain its group's name, and returns the first such name that parses as an integer.
     * Example: a gateway named "12" in group "Hub" yields 12, while one named "Hub main" is
     * skipped. With no such device the result is -1.
     */
    public int getBspVersion() {
        int bspVersion = -1;
        boolean isAdded = false;

        for (Group group : groups) {
            for (Device device : group.devices) {
                if (device.isGateway()) {
                    // Using UID field from Device;
                    isAdded = device.getUID() != null && !TextUtils.isEmpty(device.getUID())
                            && !device.getName().contains(group.getName());

                    if (isAdded) {
                        // Checking numeric
                        try {
                            // A non-numeric name throws NumberFormatException, which clears
                            // isAdded and lets the scan move on to the next device.
                            bspVersion = Integer.parseInt(device.getName());
                        } catch (Exception e) {
                            isAdded = false;
                        }
                    }
                    if (isAdded) {
                        return bspVersion;
                    }
                }
            }
        }

        return bspVersion;
    }

    /**
     * Returns null; a configuration produces no state representation.
     */
    @Override
    public JSONObject jsonStateRepresentation() {
        return null;
    }
}
