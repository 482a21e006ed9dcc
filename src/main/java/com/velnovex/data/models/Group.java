/*
 * Models a group as a managed object that holds a list of devices, group-level defaults and an
 * optional comma-separated list of sub-group IDs used when the group is virtual. Field setters
 * record a change by marking the object dirty, stamping lastUpdated and, once the object is no
 * longer new, calling notifyObjectChange. ID and configuration setters instead push the new value
 * down to every device. Current colour, brightness and on state are worked out from the devices
 * and from device states held by ConfigurationManager, not read from the stored fields. JSON
 * parsing, JSON output and updateWithObject merging turn object management off while fields are
 * overwritten and back on afterwards, and adding or removing a device saves the local
 * configuration.
 */
package com.velnovex.data.models;

import android.text.TextUtils;

import co.velnovex.logger.Log;

import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.IObjectManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Group extends ManagedObject implements Comparable<Group> {
   /**
    * Calls newGroupID, which walks the current configuration's groups, so a current configuration
    * must exist before any Group is built. 9999 is the display order that calculateDisplayOrder
    * treats as not yet placed.
    */
   public Group() {
      this.color = ILColor.whiteColor();
      this.defaultColor = ILColor.whiteColor();
      this.devices = new CopyOnWriteArrayList<>();
      this.isOn = false;
      this.isVirtual = false;
      this.groupId = this.newGroupID();
      this.devices = new CopyOnWriteArrayList<>();
      this.displayOrder = 9999;
   }

   public static Group newGroup() {
      return new Group();
   }

   /**
    * Does nothing when the ID matches ignoring case. On a change it re-links every device to the
    * new ID but neither sets isDirty nor notifies, unlike the field setters below.
    */
   public void setObjectID(String objectID) {
      if (this.getObjectID() == null || !this.getObjectID().equalsIgnoreCase(objectID)) {
         super.setObjectID(objectID);
         super.lastUpdated = new Date();
         if (this.devices != null) {

            for (Device d : this.devices) {
               d.setGroupObjectID(objectID);
            }
         }
      }

   }

   /**
    * Same pattern as setObjectID, writing the new UID into each device's group UID.
    */
   public void setUID(String UID) {
      if (this.getUID() == null || !this.getUID().equalsIgnoreCase(UID)) {
         super.setUID(UID);
         super.lastUpdated = new Date();
         if (this.devices != null) {

            for (Device d : this.devices) {
               d.setGroupUID(UID);
            }
         }
      }

   }

   /**
    * Field setters share one pattern: no-op when unchanged, otherwise mark dirty, stamp
    * lastUpdated, and call notifyObjectChange only when the object is not new.
    */
   public void setGroupID(int groupID) {
      if (this.groupId != groupID) {
         this.groupId = groupID;
         super.isDirty = true;
         super.lastUpdated = new Date();
         if (!super.isNew) {
            this.notifyObjectChange();
         }
      }

   }

   public void setName(String name) {
      // The comparison ignores case, so renaming 'Kitchen' to 'KITCHEN' counts as no change and
      // the stored name keeps its old casing.
      if (this.name == null || !this.name.equalsIgnoreCase(name)) {
         this.name = name;
         super.isDirty = true;
         super.lastUpdated = new Date();
         if (!super.isNew) {
            this.notifyObjectChange();
         }
      }

   }

   public void setDescript(String descript) {
      if (this.descript == null || !this.descript.equalsIgnoreCase(descript)) {
         this.descript = descript;
         super.isDirty = true;
         super.lastUpdated = new Date();
         if (!super.isNew) {
            this.notifyObjectChange();
         }
      }

   }

   /**
    * Compares against getIsOn, which is derived from the devices, not against the stored field. If
    * any device already reports on, setIsOn(true) changes nothing and leaves isDirty untouched. No
    * notification is sent either way.
    */
   public void setIsOn(boolean isOn) {
      if (this.getIsOn() != isOn) {
         this.isOn = isOn;
         super.isDirty = true;
         super.lastUpdated = new Date();
      }

   }

   /**
    * Marks dirty and stamps the time but never calls notifyObjectChange, unlike the default-value
    * setters.
    */
   public void setBrightness(float brightness) {
      if (this.brightness != brightness) {
         this.brightness = brightness;
         super.isDirty = true;
         super.lastUpdated = new Date();
      }

   }

   public void setDefaultBrightness(float defaultBrightness) {
      if (this.defaultBrightness != defaultBrightness) {
         this.defaultBrightness = defaultBrightness;
         super.isDirty = true;
         super.lastUpdated = new Date();
         if (!super.isNew) {
            this.notifyObjectChange();
            // For a tracked object a new default also becomes the stored current brightness.
            // setBrightness then marks dirty again, which changes nothing further.
            this.setBrightness(defaultBrightness);
         }
      }

   }

   public void setColor(ILColor color) {
      // The argument must be non-null because its color string is read for the comparison. Strings
      // are compared ignoring case.
      if (this.color == null || !this.color.getColorString().equalsIgnoreCase(color.getColorString())) {
         this.color = new ILColor(color);
         super.isDirty = true;
         super.lastUpdated = new Date();
      }

   }

   public void setDefaultColor(ILColor defaultColor) {
      if (this.defaultColor == null || !this.defaultColor.getColorString().equalsIgnoreCase(defaultColor.getColorString())) {
         this.defaultColor = new ILColor(defaultColor);
         super.isDirty = true;
         super.lastUpdated = new Date();
         if (!super.isNew) {
            this.notifyObjectChange();
         }
      }

   }

   public void setLocation(String location) {
      if (this.location == null || !this.location.equalsIgnoreCase(location)) {
         this.location = location;
         super.isDirty = true;
         super.lastUpdated = new Date();
         if (!super.isNew) {
            this.notifyObjectChange();
         }
      }

   }

   /**
    * Like the ID setters, this only re-points each device and stamps lastUpdated, without marking
    * dirty or notifying.
    */
   public void setConfigurationObjectID(String configurationObjectID) {
      if (this.configurationObjectID == null || !this.configurationObjectID.equalsIgnoreCase(configurationObjectID)) {
         this.configurationObjectID = configurationObjectID;
         super.lastUpdated = new Date();
         if (this.devices != null) {

            for (Device d : this.devices) {
               d.setConfigurationObjectID(configurationObjectID);
            }
         }
      }

   }

   public void setConfigurationUID(String configurationUID) {
      if (this.configurationUID == null || !this.configurationUID.equalsIgnoreCase(configurationUID)) {
         this.configurationUID = configurationUID;
         super.lastUpdated = new Date();
         if (this.devices != null) {

            for (Device d : this.devices) {
               d.setConfigurationUID(configurationUID);
            }
         }
      }

   }

   public void setDisplayOrder(int displayOrder) {
      if (this.displayOrder != displayOrder) {
         this.displayOrder = displayOrder;
         super.isDirty = true;
         super.lastUpdated = new Date();
         if (!super.isNew) {
            this.notifyObjectChange();
         }
      }

   }

   /**
    * Changes only the field, with no dirty flag, timestamp or notification. The return value
    * reports whether anything changed: going from 1200 to 1300 returns true, while 1300 to 1300
    * returns false.
    */
   public boolean setDisplayOrderWithoutUpdate(int displayOrder) {
      if (this.displayOrder != displayOrder) {
         this.displayOrder = displayOrder;
         return true;
      } else {
         return false;
      }
   }

   public void setSubGroupIds(String subGroupIds) {
      // Uses case-sensitive equals, unlike the other string setters, so '1,abc' and '1,ABC' count
      // as different values.
      if (this.subGroupIds == null || !this.subGroupIds.equals(subGroupIds)) {
         this.subGroupIds = subGroupIds;
         super.isDirty = true;
         super.lastUpdated = new Date();
         if (!super.isNew) {
            this.notifyObjectChange();
         }
      }

   }

   /**
    * Places this group after the highest-ordered other group of the same kind. Peers come from the
    * non-deleted virtual groups or from all groups except the gateway, excluding this groupId, and
    * are sorted ascending. An empty peer list gives 1000, and a last peer at 1200 gives 1300. A
    * last value of 0 or 9999, at or below 500, or at or above 9900 keeps the current displayOrder.
    * Any exception is swallowed and the value stays as it was.
    */
   public void calculateDisplayOrder(boolean isVirtualGroup) {
      try {
         Configuration configuration = this.getConfiguration();
         if (configuration != null) {
            List<Group> tempList = new ArrayList();
            if (isVirtualGroup) {

               for (Group g : configuration.nonDeletedVirtualGroups()) {
                  if (this.groupId != g.groupId) {
                     tempList.add(g);
                  }
               }
            } else {
               for (Group g : configuration.allGroupsExceptGateway()) {
                  if (this.groupId != g.groupId) {
                     tempList.add(g);
                  }
               }
            }

            // Sorting uses compareTo, so the last element holds the largest displayOrder. That
            // includes a 9999 default, which then blocks the increment.
            Collections.sort(tempList);
            if (tempList.size() == 0) {
               this.displayOrder = 1000;
            } else {
               Group g = tempList.get(tempList.size() - 1);
               int displayOrderValue = g.displayOrder;
               if (displayOrderValue != 0 && displayOrderValue != 9999 && displayOrderValue > 500 && displayOrderValue < 9900) {
                  displayOrderValue += 100;
                  this.displayOrder = displayOrderValue;
               }
            }
         }
      } catch (Exception e) {
      }

   }

   public int getGroupID() {
      return this.groupId;
   }

   public String getName() {
      return this.name;
   }

   public String getDescript() {
      return this.descript;
   }

   public String getLocation() {
      return this.location;
   }

   public String getConfigurationObjectID() {
      return this.configurationObjectID;
   }

   public String getConfigurationUID() {
      return this.configurationUID;
   }

   public int getDisplayOrder() {
      return this.displayOrder;
   }

   // Returns the color shared by the most devices in the group.
   public ILColor getColor() {
      ILColor color = ILColor.whiteColor();
      // Counts devices per color string. Devices without a color are skipped, and when none are
      // counted the result stays white.
      Map<String, Integer> colors = new HashMap();
      if (this.devices != null) {

         for (Device d : this.devices) {
            if (d.getColor() != null) {
               String c = d.getColor().getColorString();
               int count = 0;
               if (colors.get(c) != null) {
                  count = colors.get(c);
               }

               ++count;
               colors.put(c, count);
            }
         }
      }

      int mostPopularColorCount = -1;

      for (String c : colors.keySet()) {
         int count = colors.get(c);
         // Strict greater-than keeps the first key that reaches the top count, and HashMap
         // iteration order decides ties: two red and two blue devices can yield either. If a
         // string fails to parse, the count still advances, so the previously chosen color is
         // returned.
         if (count > mostPopularColorCount) {
            try {
               color = new ILColor(c);
            } catch (Exception e) {
               Log.e("Group", "Unable to create color from string " + c + "; exception=" + e);
            }

            mostPopularColorCount = count;
         }
      }

      return color;
   }

   public ILColor getDefaultColor() {
      return this.defaultColor;
   }

   // Returns the brightness shared by the most devices in the group.
   public float getBrightness() {
      // Counts devices per brightness, boxed to Float as the map key. Exact float equality
      // applies, so 0.5 and 0.50001 are separate entries.
      Map<Float, Integer> brightnessList = new HashMap();
      if (this.devices != null) {

         for (Device d : this.devices) {
            Float brightness = d.getBrightness();
            int count = 0;
            if (brightnessList.get(brightness) != null) {
               count = brightnessList.get(brightness);
            }

            ++count;
            brightnessList.put(brightness, count);
         }
      }

      int mostPopularColorCount = -1;
      // With no devices the result is 0, not the stored brightness field. For example, devices at
      // 0.8, 0.8 and 0.3 give 0.8.
      float dominantBrightness = 0.0F;

      for (Float b : brightnessList.keySet()) {
         int count = brightnessList.get(b);
         if (count > mostPopularColorCount) {
            dominantBrightness = b;
            mostPopularColorCount = count;
         }
      }

      return dominantBrightness;
   }

   public float getDefaultBrightness() {
      return this.defaultBrightness;
   }

   /**
    * Returns true as soon as one device is on. A State from ConfigurationManager for the device's
    * UID takes precedence, and the device's own flag is read only when no state exists. The stored
    * isOn field is not read.
    */
   public boolean getIsOn() {
      if (this.devices != null) {

         for (Device d : this.devices) {
            State devState = ConfigurationManager.sharedInstance().getDeviceStateByUid(d.getUID());
            if (devState != null) {
               if (devState.isOn) {
                  return true;
               }
            } else if (d.getIsOn()) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Returns the isGroupVirtual flag that drives the sub-group logic, not the separately parsed
    * isVirtual field.
    */
   public boolean getIsVirtual() {
      return this.isGroupVirtual;
   }

   /**
    * An empty or missing device list counts as not disabled. Otherwise the group is disabled only
    * when every device is.
    */
   public boolean isDisabled() {
      if (this.devices != null && this.devices.size() > 0) {
         for (Device d : this.devices) {
            if (!d.isDisabled()) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * contains relies on equals, so a virtual group matches when any of its resolved sub-groups has
    * this groupId. Reads ConfigurationManager's current configuration directly, so that
    * configuration must be set.
    */
   public List<Group> getVirtualGroupsForGroup() {
      List<Group> virtualGroupsFor = new ArrayList();

      for (Group group : ConfigurationManager.sharedInstance().configuration.virtualGroups) {
         if (group.getSubGroups().contains(this)) {
            virtualGroupsFor.add(group);
         }
      }

      return virtualGroupsFor;
   }

   public String getSubGroupIds() {
      return this.subGroupIds;
   }

   public int getSubGroupCount() {
      // Counts comma-separated entries: '3,7,12' gives 3. String.split drops trailing empty
      // entries, so '3,7,' gives 2.
      return !TextUtils.isEmpty(this.subGroupIds) ? this.subGroupIds.split(",").length : 0;
   }

   /**
    * Each entry is tried first as a numeric groupId and, if Integer.parseInt rejects it, as a UID.
    * Entries that resolve to nothing are dropped, so '12,abc,99' yields up to three groups.
    * Whitespace is not trimmed, so ' 12' is looked up as a UID.
    */
   public ArrayList<Group> getSubGroups() {
      Configuration configuration = ConfigurationManager.sharedInstance().configuration;
      ArrayList<Group> subGroups = new ArrayList<>();
      if (!TextUtils.isEmpty(this.getSubGroupIds()) && configuration != null) {
         String[] subGroupIdsArray = this.getSubGroupIds().split(",");
         if (subGroupIdsArray.length > 0) {

            for(String id : subGroupIdsArray) {
               Group group = null;

               try {
                  group = ConfigurationManager.sharedInstance().configuration.groupByGroupID(Integer.parseInt(id));
               } catch (NumberFormatException e) {
                  group = ConfigurationManager.sharedInstance().configuration.groupByUID(id);
               }

               if (group != null) {
                  subGroups.add(group);
               }
            }
         }
      }

      return subGroups;
   }

   /**
    * Resolves entries exactly as getSubGroups does and concatenates the non-deleted devices of
    * each resolved group.
    */
   public ArrayList<Device> getSubGroupDevices() {
      Configuration configuration = ConfigurationManager.sharedInstance().configuration;
      ArrayList<Device> subGroupDevices = new ArrayList<>();
      if (!TextUtils.isEmpty(this.getSubGroupIds()) && configuration != null) {
         String[] subGroupIdsArray = this.getSubGroupIds().split(",");
         if (subGroupIdsArray.length > 0) {

            for(String id : subGroupIdsArray) {
               Group group = null;

               try {
                  group = ConfigurationManager.sharedInstance().configuration.groupByGroupID(Integer.parseInt(id));
               } catch (NumberFormatException e) {
                  group = ConfigurationManager.sharedInstance().configuration.groupByUID(id);
               }

               if (group != null) {
                  subGroupDevices.addAll(group.nonDeletedDevices());
               }
            }
         }
      }

      return subGroupDevices;
   }

   /**
    * Inserts, updates and moves also need a non-empty configurationUID, while deletion relies only
    * on the parent check.
    */
   public boolean isReadyForRemoteInsert() {
      if (!super.isReadyForRemoteInsert()) {
         return false;
      } else {
         return this.configurationUID != null && !this.configurationUID.isEmpty();
      }
   }

   public boolean isReadyForRemoteUpdate() {
      if (!super.isReadyForRemoteUpdate()) {
         return false;
      } else {
         return this.configurationUID != null && !this.configurationUID.isEmpty();
      }
   }

   public boolean isReadyForRemoteDelete() {
      return !super.isReadyForRemoteDelete() ? false : true;
   }

   public boolean isReadyForRemoteMove() {
      if (!super.isReadyForRemoteMove()) {
         return false;
      } else {
         return this.configurationUID != null && !this.configurationUID.isEmpty();
      }
   }

   /**
    * Re-links each device to this group's objectID and configuration objectID before handing it
    * the same manager. This covers devices loaded from JSON or added earlier.
    */
   public void setObjectManager(IObjectManager objectManager) {
      super.setObjectManager(objectManager);
      if (this.devices != null && this.devices != null) {

         for (Device device : this.devices) {
            device.setGroupObjectID(this.getObjectID());
            device.setConfigurationObjectID(this.getConfigurationObjectID());
            device.setObjectManager(objectManager);
         }
      }

   }

   /**
    * Cascades the add notification to every device. notifyRemoved below does not cascade to
    * devices.
    */
   public void notifyAdded() {
      super.notifyAdded();
      if (this.devices != null) {
         for( Device device : this.devices) {
            device.notifyAdded();
         }
      }
   }

   public void notifyRemoved() {
      super.notifyRemoved();
   }

   /**
    * A device matches by identity, by objectID or by UID, with both IDs compared ignoring case. A
    * null ID on the argument never matches, because equalsIgnoreCase(null) returns false.
    */
   public boolean deviceExists(Device object) {
      if (object == null) {
         Log.e("Group", "deviceExists - Invalid parameter: object=" + object);
         return false;
      } else {
         if (this.devices != null) {
            // Lookups and mutations in this class all lock on the list object itself.
            synchronized(this.devices) {
               for (Device d : this.devices) {
                  if (d == object) {
                     return true;
                  }

                  if (d.getObjectID() != null && d.getObjectID().equalsIgnoreCase(object.getObjectID())) {
                     return true;
                  }

                  if (d.getUID() != null && d.getUID().equalsIgnoreCase(object.getUID())) {
                     return true;
                  }
               }
            }
         }

         return false;
      }
   }

   public Device deviceByObjectID(String objectID) {
      if (objectID != null && !objectID.isEmpty()) {
         if (this.devices != null) {
            synchronized(this.devices) {
               for (Device d : this.devices) {
                  if (d.getObjectID() != null && d.getObjectID().equalsIgnoreCase(objectID)) {
                     return d;
                  }
               }
            }
         }

         return null;
      } else {
         Log.e("Group", "deviceByObjectID - Invalid parameter: objectID=" + objectID);
         return null;
      }
   }

   /**
    * Same scan as deviceByObjectID, keyed on UID ignoring case. A null or empty UID is logged and
    * gives null.
    */
   public Device deviceByUID(String UID) {
      if (UID != null && !UID.isEmpty()) {
         if (this.devices != null && this.devices != null) {
            synchronized(this.devices) {
               for (Device d : this.devices) {
                  if (d.getUID() != null && d.getUID().equalsIgnoreCase(UID)) {
                     return d;
                  }
               }
            }
         }

         return null;
      } else {
         Log.e("Group", "deviceByUID - Invalid parameter: uid=" + UID);
         return null;
      }
   }

   public Device deviceByDeviceID(int deviceID) {
      // Rejects zero and negative IDs, so a device whose ID is 0 can never be found by ID.
      if (deviceID <= 0) {
         Log.e("Group", "deviceByDeviceID - Invalid parameter: deviceId=" + deviceID);
         return null;
      } else {
         if (this.devices != null) {
            synchronized(this.devices) {
               for (Device d : this.devices) {
                  if (d.getDeviceID() == deviceID) {
                     return d;
                  }
               }
            }
         }

         return null;
      }
   }

   /**
    * Compares through Device.macAddressIsEqualTo and skips devices that have no MAC address.
    */
   public Device deviceByMacAddress(byte[] macAddress) {
      if (macAddress != null && macAddress.length != 0) {
         if (this.devices != null) {
            synchronized(this.devices) {
               for (Device d : this.devices) {
                  if (d.getMacAddress() != null && d.macAddressIsEqualTo(macAddress)) {
                     return d;
                  }
               }
            }
         }

         return null;
      } else {
         Log.e("Group", "deviceByMacAddress - Invalid parameter: macAddress=" + macAddress);
         return null;
      }
   }

   /**
    * Returns the first device whose name matches ignoring case, so with duplicate names the
    * earlier one in the list wins.
    */
   public Device deviceByName(String name) {
      if (name != null && !name.isEmpty()) {
         if (this.devices != null) {
            synchronized(this.devices) {
               for (Device d : this.devices) {
                  if (d.getName() != null && d.getName().equalsIgnoreCase(name)) {
                     return d;
                  }
               }
            }
         }

         return null;
      } else {
         Log.e("Group", "deviceByName - Invalid parameter: name=" + name);
         return null;
      }
   }

   /**
    * Delegates with newObject false, so the device receives a generated name from the
    * configuration.
    */
   public void addDevice(Device object) {
      this.addDevice(object, false);
   }

   /**
    * When newObject is true the device keeps its own name; updateWithObject uses this for incoming
    * devices. A duplicate, as judged by deviceExists, is logged and ignored. The device takes this
    * group's objectID, UID and manager and is announced only when this group is managed and
    * management is enabled. Every successful add saves the local configuration.
    */
   public void addDevice(Device object, boolean newObject) {
      if (object == null) {
         Log.e("Group", "addDevice - Invalid parameter: object=" + object);
      } else {
         if (this.devices == null) {
            this.devices = new CopyOnWriteArrayList<>();
         } else if (this.deviceExists(object)) {
            Log.w("Group", "addDevice - Object already exists: " + object);
            return;
         }

         synchronized(this.devices) {
            this.devices.add(object);
            object.setGroupObjectID(this.getObjectID());
            object.setGroupUID(this.getUID());
            if (!newObject) {
               // getConfiguration falls back to the current configuration, and one of the two must
               // exist here.
               object.setName(this.getConfiguration().newDeviceNameForGroup(object, this));
            }

            object.setObjectManager(this.getObjectManager());
            if (this.isManaged() && this.getObjectManager().isManagementEnabled()) {
               object.notifyAdded();
            }

            ConfigurationManager.sharedInstance().saveLocalConfiguration();
         }
      }
   }

   /**
    * Same steps as addDevice with a generated name, plus createBehaviorForAstro on the manager
    * singleton before the configuration is saved.
    */
   public void addDeviceForAstro(Device object) {
      if (object == null) {
         Log.e("Group", "addDevice - Invalid parameter: object=" + object);
      } else {
         if (this.devices == null) {
            this.devices = new CopyOnWriteArrayList<>();
         } else if (this.deviceExists(object)) {
            Log.w("Group", "addDevice - Object already exists: " + object);
            return;
         }

         synchronized(this.devices) {
            this.devices.add(object);
            object.setGroupObjectID(this.getObjectID());
            object.setGroupUID(this.getUID());
            object.setName(this.getConfiguration().newDeviceNameForGroup(object, this));
            object.setObjectManager(this.getObjectManager());
            if (this.isManaged() && this.getObjectManager().isManagementEnabled()) {
               object.notifyAdded();
            }

            ConfigurationManager.sharedInstance().createBehaviorForAstro(object, 0);
            ConfigurationManager.sharedInstance().saveLocalConfiguration();
         }
      }
   }

   /**
    * Detaches the device: marks it deleted, clears its group and configuration links, and notifies
    * removal while management is on. It then drops the device's manager, removes it from the list
    * and saves. notifyRemoved runs while the device still holds its manager. A null or empty list
    * only logs.
    */
   public void removeDevice(Device object) {
      if (object == null) {
         Log.e("Group", "removeDevice - Invalid parameter: object=" + object);
      } else {
         if (this.devices != null && this.devices.size() != 0) {
            synchronized(this.devices) {
               object.isDeleted = true;
               object.setGroupObjectID(null);
               object.setGroupUID(null);
               object.setConfigurationObjectID(null);
               object.setConfigurationUID(null);
               if (this.isManaged() && this.getObjectManager().isManagementEnabled()) {
                  object.notifyRemoved();
               }

               object.setObjectManager(null);
               this.devices.remove(object);
               ConfigurationManager.sharedInstance().saveLocalConfiguration();
               return;
            }
         }

         Log.e("Group", "removeDevice - Empty collection: " + this.devices);
      }
   }

   /**
    * Builds a new list on each call, skipping devices with isDeleted set, so callers can change
    * the result without affecting devices.
    */
   public ArrayList<Device> nonDeletedDevices() {
      ArrayList<Device> nonDeletedDevices = new ArrayList();
      if (this.devices != null) {
         synchronized(this.devices) {
            for (Device d : this.devices) {
               if (!d.isDeleted) {
                  nonDeletedDevices.add(d);
               }
            }
         }
      }

      return nonDeletedDevices;
   }

   /**
    * Returns null when there is no current configuration, before constructing, because the Group
    * constructor generates an ID by walking that configuration's groups.
    */
   public static Group objectWithJSON(JSONObject jsonObject) {
      if (jsonObject != null && !jsonObject.toString().isEmpty()) {
         if (ConfigurationManager.sharedInstance().configuration == null) {
            return null;
         } else {
            Group object = new Group();
            object.updateWithJSON(jsonObject);
            return object;
         }
      } else {
         Log.e("Group", "Invalid JSON parameter - " + jsonObject);
         return null;
      }
   }

   /**
    * Management is turned off around the field writes and turned back on after the try block, so
    * it is re-enabled even when parsing throws.
    */
   public void updateWithJSON(JSONObject jsonObject) {
      if (jsonObject != null && !jsonObject.toString().isEmpty()) {
         if (this.getObjectManager() != null) {
            this.getObjectManager().disableManagement(this);
         }

         // Managed fields are read first, so getUID and getObjectID below already return the
         // parsed values when devices are linked.
         super.updateManagedFieldsWithJSON(jsonObject);

         try {
            this.groupId = jsonObject.optInt("groupId");
            // A missing or zero groupId gets a fresh random ID from newGroupID.
            if (this.groupId == 0) {
               this.groupId = this.newGroupID();
            }

            this.name = jsonObject.optString("name");
            this.descript = jsonObject.optString("description");
            this.location = jsonObject.optString("location");
            this.isVirtual = jsonObject.optBoolean("isVirtual");
            if (jsonObject.has("isOn")) {
               this.isOn = jsonObject.optBoolean("isOn");
            }

            // Defaults are parsed before the current values, so JSON without brightness or color
            // falls back to the just-parsed defaultBrightness and defaultColor.
            if (jsonObject.has("defaultBrightness")) {
               this.defaultBrightness = (float)jsonObject.optDouble("defaultBrightness");
            }

            if (jsonObject.has("defaultColor")) {
               String color = jsonObject.optString("defaultColor");
               if (color != null && !color.isEmpty()) {
                  try {
                     this.defaultColor = new ILColor(color);
                  } catch (Exception e) {
                     Log.e("Group", "Error while parsing color: " + color, e);
                  }
               }
            }

            if (jsonObject.has("brightness")) {
               this.brightness = (float)jsonObject.optDouble("brightness");
            } else {
               this.brightness = this.defaultBrightness;
            }

            if (jsonObject.has("color")) {
               String color = jsonObject.optString("color");
               if (color != null && !color.isEmpty()) {
                  try {
                     this.color = new ILColor(color);
                  } catch (Exception e) {
                     Log.e("Group", "Error while parsing color: " + color, e);
                  }
               }
            } else {
               // Builds a new ILColor from the default's string instead of sharing the default's
               // instance.
               this.color = new ILColor(this.defaultColor.getColorString());
            }

            if (jsonObject.has("configurationObjectID")) {
               this.configurationObjectID = jsonObject.optString("configurationObjectID");
            }

            if (jsonObject.has("configurationUID")) {
               this.configurationUID = jsonObject.optString("configurationUID");
            }

            if (jsonObject.has("displayOrder")) {
               this.displayOrder = jsonObject.optInt("displayOrder");
            }

            if (jsonObject.has("subGroupIds")) {
               this.subGroupIds = jsonObject.optString("subGroupIds");
            }

            if (jsonObject.has("isGroupVirtual")) {
               this.isGroupVirtual = jsonObject.optBoolean("isGroupVirtual");
            }

            // The device list is replaced wholesale, dropping devices held before this call. Each
            // parsed device is then linked to this group's and this configuration's IDs.
            this.devices = new CopyOnWriteArrayList<>();
            JSONArray devicesJSONArray = jsonObject.optJSONArray("devices");
            if (null != devicesJSONArray) {
               for(int i = 0; i < devicesJSONArray.length(); ++i) {
                  Device dev = Device.objectWithJSON(devicesJSONArray.optJSONObject(i));
                  dev.setGroupUID(this.getUID());
                  dev.setGroupObjectID(this.getObjectID());
                  dev.setConfigurationUID(this.getConfigurationUID());
                  dev.setConfigurationObjectID(this.getConfigurationObjectID());
                  synchronized(this.devices) {
                     this.devices.add(dev);
                  }
               }
            }
         } catch (Exception e) {
            Log.e("Group", "Unable to update with JSON object; exception=" + e);
         }

         if (this.getObjectManager() != null) {
            this.getObjectManager().enableManagement(this);
         }

      } else {
         Log.e("Group", "Invalid JSON parameter - " + jsonObject);
      }
   }

   /**
    * Full local form: managed fields, group fields, defaults, current color and brightness,
    * configuration links, and each device's own JSON nested under devices. The isOn field is not
    * written, and subGroupIds is written only when set.
    */
   public JSONObject jsonRepresentation() {
      JSONObject jsonObject = new JSONObject();
      super.updateJSONObjectWithManagedFields(jsonObject);

      try {
         jsonObject.put("groupId", this.groupId);
         jsonObject.put("name", this.name);
         jsonObject.put("description", this.descript);
         jsonObject.put("location", this.location);
         jsonObject.put("isVirtual", this.isVirtual);
         jsonObject.put("defaultBrightness", this.defaultBrightness);
         if (this.color != null) {
            jsonObject.put("defaultColor", this.defaultColor.getColorString());
         }

         jsonObject.put("brightness", this.brightness);
         if (this.defaultColor != null) {
            jsonObject.put("color", this.color.getColorString());
         }

         jsonObject.put("configurationObjectID", this.configurationObjectID);
         jsonObject.put("configurationUID", this.configurationUID);
         jsonObject.put("displayOrder", this.displayOrder);
         jsonObject.put("isGroupVirtual", this.isGroupVirtual);
         JSONArray devicesJSONArray = new JSONArray();
         if (this.devices != null && this.devices != null) {
            for (Device d : this.devices) {
               devicesJSONArray.put(d.jsonRepresentation());
            }
         }

         if (this.subGroupIds != null) {
            jsonObject.put("subGroupIds", this.subGroupIds);
         }

         jsonObject.put("devices", devicesJSONArray);
      } catch (Exception e) {
         Log.e("Group", "Unable to create JSON representation; exception=" + e);
      }

      return jsonObject;
   }

   /**
    * The server form leaves out current color, brightness, on state and devices.
    */
   public JSONObject jsonServerRepresentation() {
      JSONObject jsonObject = new JSONObject();

      try {
         jsonObject.put("groupId", this.groupId);
         jsonObject.put("name", this.name);
         jsonObject.put("description", this.descript);
         jsonObject.put("location", this.location);
         jsonObject.put("displayOrder", this.displayOrder);
         jsonObject.put("defaultBrightness", this.defaultBrightness);
         if (this.color != null) {
            jsonObject.put("defaultColor", this.defaultColor.getColorString());
         }

         if (this.subGroupIds != null) {
            jsonObject.put("subGroupIds", this.subGroupIds);
         }

         jsonObject.put("isGroupVirtual", this.isGroupVirtual);
      } catch (Exception e) {
         Log.e("Group", "Unable to create JSON representation; exception=" + e);
      }

      return jsonObject;
   }

   /**
    * Uses the stored isOn and brightness fields, not the device-derived values from getIsOn and
    * getBrightness.
    */
   public JSONObject jsonStateRepresentation() {
      JSONObject jsonObject = new JSONObject();

      try {
         jsonObject.put("uid", this.getUID());
         jsonObject.put("isOn", this.isOn);
         jsonObject.put("brightness", this.brightness);
      } catch (Exception e) {
         Log.e("Group", "Unable to create JSON representation; exception=" + e);
      }

      return jsonObject;
   }

   /**
    * Merges another copy of the same group, identified by a case-insensitive objectID match. Both
    * objectIDs must be non-empty, otherwise the call only logs.
    */
   public void updateWithObject(Group object) {
      if (object == null) {
         Log.e("Group", "Invalid parameter: " + object);
      } else if (this.getObjectID() != null && !this.getObjectID().isEmpty()) {
         if (object.getObjectID() != null && !object.getObjectID().isEmpty()) {
            if (!this.getObjectID().equalsIgnoreCase(object.getObjectID())) {
               Log.e("Group", "Manage ID values do not match: objectID=" + this.getObjectID() + " objectID=" + object.getObjectID());
            } else {
               Log.d("Group", "Thread is:" + Thread.currentThread().getName() + " updateWithObject; object=" + object.jsonRepresentation());
               if (this.getObjectManager() != null) {
                  this.getObjectManager().disableManagement(this);
               }

               ManagedObject.copyManagedFields(object, this);
               this.groupId = object.groupId;
               this.name = object.name;
               this.descript = object.descript;
               this.location = object.location;
               this.isVirtual = object.isVirtual;
               // When the source is a server representation, the current color and brightness, the
               // defaults and the configuration links are left as they are. Display order,
               // sub-groups and the virtual flag are always copied.
               if (!object.isServerRepresentation) {
                  this.brightness = object.brightness;
                  if (object.color != null) {
                     this.color = new ILColor(object.color.getColorString());
                  }

                  this.defaultBrightness = object.defaultBrightness;
                  if (object.defaultColor != null) {
                     this.defaultColor = new ILColor(object.defaultColor.getColorString());
                  }

                  if (object.configurationObjectID != null) {
                     this.setConfigurationObjectID(object.configurationObjectID);
                  }

                  if (object.configurationUID != null) {
                     this.setConfigurationUID(object.configurationUID);
                  }
               }

               this.displayOrder = object.displayOrder;
               this.subGroupIds = object.subGroupIds;
               this.isGroupVirtual = object.isGroupVirtual;
               if (this.devices == null) {
                  this.devices = new CopyOnWriteArrayList<>();
               }

               synchronized(this.devices) {
                  // oldDevices starts as a copy of the current list. Each matched device is struck
                  // off, so whatever remains was absent from the source.
                  List<Device> oldDevices = new ArrayList(this.devices);

                  for(Device device : object.devices) {
                     // Matches by UID first, then by deviceID. Unmatched incoming devices are
                     // added with newObject true, so they keep their names. For example, local
                     // A(uid1) and B(uid2) merged with uid1 and uid3 updates A, adds uid3 and
                     // removes B.
                     Device existingDevice = this.deviceByUID(device.getUID());
                     if (existingDevice == null) {
                        existingDevice = this.deviceByDeviceID(device.getDeviceID());
                     }

                     if (existingDevice == null) {
                        this.addDevice(device, true);
                     } else {
                        // The local objectID is copied onto the incoming device before the
                        // in-place update, so the existing device keeps its identity.
                        device.setObjectID(existingDevice.getObjectID());
                        existingDevice.updateWithObject(device);
                        oldDevices.remove(existingDevice);
                     }
                  }

                  for(Device device : oldDevices) {
                     // Local devices that are still new are kept even when the source lacks them.
                     // Others are taken off the list directly, without the notification and save
                     // that removeDevice performs.
                     if (!device.isNew) {
                        this.devices.remove(device);
                     }
                  }
               }

               if (this.getObjectManager() != null) {
                  this.getObjectManager().enableManagement(this);
               }

            }
         } else {
            Log.e("Group", "Invalid object parameter: objectID=" + object.getObjectID());
         }
      } else {
         Log.e("Group", "Invalid managed object: objectID=" + this.getObjectID());
      }
   }

   public int newGroupID() {
      return this.getUniqueGroupId();
   }

   /**
    * Takes the remainder of a random int by 65000 and makes it positive, giving 0..64999. It
    * retries recursively whenever a group in the current configuration already uses that value,
    * and each retry rechecks every group.
    */
   private int getUniqueGroupId() {
      int groupId = Math.abs(new Random().nextInt() % 65000);

      for(Group group : ConfigurationManager.sharedInstance().configuration.groups) {
         if (group.getGroupID() == groupId) {
            groupId = this.getUniqueGroupId();
            break;
         }
      }

      return groupId;
   }

   /**
    * Prefers the configuration whose objectID matches configurationObjectID and falls back to
    * ConfigurationManager's current configuration.
    */
   private Configuration getConfiguration() {
      Configuration configuration = ConfigurationManager.sharedInstance().configurationByObjectID(this.configurationObjectID);
      if (configuration == null) {
         configuration = ConfigurationManager.sharedInstance().configuration;
      }

      return configuration;
   }

   /**
    * True when any device reports model number 87; an empty list gives false. The next two checks
    * work the same way with 96 and 102.
    */
   public boolean isGateway() {
      boolean result = false;

      for(Device dev : this.devices) {
         if (dev.getModelNumber() == 87) {
            result = true;
            break;
         }
      }

      return result;
   }

   public boolean isAstroTimer() {
      boolean result = false;

      for(Device dev : this.devices) {
         if (dev.getModelNumber() == 96) {
            result = true;
            break;
         }
      }

      return result;
   }

   public boolean isSmartPlug() {
      boolean result = false;

      for(Device dev : this.devices) {
         if (dev.getModelNumber() == 102) {
            result = true;
            break;
         }
      }

      return result;
   }

   /**
    * For a virtual group the answer comes from its sub-groups: true unless at least one sub-group
    * has none of the four device kinds tested here, so a virtual group with no resolved sub-groups
    * gives true. A non-virtual group gives true when any of its devices is one of those kinds.
    */
   public boolean isGroupSupportsOnlyOnOffCommand() {
      boolean result = false;
      if (this.isGroupVirtual) {
         boolean isColorControllable = false;
         List<Group> subGroups = this.getSubGroups();

         for(Group group : subGroups) {
            if (!group.isAstroTimer() && !group.isSmartPlug() && !group.isMeshtekStreetLight() && !group.isAcPwm()) {
               isColorControllable = true;
            }
         }

         result = !isColorControllable;
      } else {
         result = this.isAstroTimer() || this.isSmartPlug() || this.isMeshtekStreetLight() || this.isAcPwm();
      }

      return result;
   }

   public boolean isMeshtekStreetLight() {
      boolean result = false;

      for(Device dev : this.devices) {
         if (dev.isMeshtekStreetLight()) {
            result = true;
            break;
         }
      }

      return result;
   }

   public boolean isAcPwm() {
      boolean result = false;

      for(Device dev : this.devices) {
         if (dev.isAcPwm()) {
            result = true;
            break;
         }
      }

      return result;
   }

   public boolean isPwmControllerWithSingleChannel() {
      boolean result = false;

      for(Device dev : this.devices) {
         if (dev.isPwmControllerWithSingleChannel()) {
            result = true;
            break;
         }
      }

      return result;
   }

   /**
    * True only when the list is non-empty and every device is a BLE remote. The first device of
    * another kind ends the loop with false.
    */
   public boolean isBleRemoteOnlyGroup() {
      boolean isBleRemoteGroup = false;
      boolean found = false;

      for(Device dev : this.devices) {
         if (dev.isBleRemote()) {
            found = true;
            isBleRemoteGroup = found;
         } else {
            found = false;
            isBleRemoteGroup = found;
            break;
         }
      }

      return isBleRemoteGroup;
   }

   /**
    * Same rule as isBleRemoteOnlyGroup, applied to isRepeater.
    */
   public boolean isRepeaterOnly() {
      boolean isRepeaterGroup = false;
      boolean found = false;

      for(Device dev : this.devices) {
         if (dev.isRepeater()) {
            found = true;
            isRepeaterGroup = found;
         } else {
            found = false;
            isRepeaterGroup = found;
            break;
         }
      }

      return isRepeaterGroup;
   }

   /**
    * True unless some device is none of the four kinds tested. An empty group gives true, unlike
    * the two checks above.
    */
   public boolean isGroupNotSupportingAnyControls() {
      for(Device dev : this.devices) {
         if (!dev.isBleRemote() && !dev.isDayLightHarvestingSensor() && !dev.isCaliGreenHouseLightSensor() && !dev.isRepeater()) {
            return false;
         }
      }

      return true;
   }

   /**
    * Orders by displayOrder only, while equals and hashCode use groupId, so two unequal groups
    * with the same display order sort as ties.
    */
   public int compareTo(Group group) {
      return Integer.compare(this.displayOrder, group.displayOrder);
   }

   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else {
         // Requires exactly the Group class, so an instance of a subclass never equals a Group.
         return o != null && Group.class == o.getClass() ? this.groupId == ((Group)o).groupId : false;
      }
   }

   public int hashCode() {
      return Objects.hash(this.groupId);
   }

   /**
    * Numeric ID used for equality, hashing and sub-group lookup. It is generated randomly when not
    * supplied.
    */
   private int groupId;
   private String name;
   private String descript;
   private String location;
   private ILColor color;
   private float brightness;
   private ILColor defaultColor;
   private float defaultBrightness;
   /**
    * Every assignment in this class uses CopyOnWriteArrayList, so the unlocked loops iterate a
    * snapshot and do not fail when the list changes during the loop.
    */
   public List<Device> devices;
   /**
    * Stored on state, written by setIsOn and by JSON and reported by jsonStateRepresentation.
    * getIsOn ignores it.
    */
   private boolean isOn;
   /**
    * Sort key for compareTo. 9999 means not yet placed by calculateDisplayOrder.
    */
   private int displayOrder;
   private String configurationObjectID;
   private String configurationUID;
   /**
    * Comma-separated group IDs or UIDs, resolved by getSubGroups and getSubGroupDevices.
    */
   private String subGroupIds;
   /**
    * Parsed and serialized under 'isVirtual' but not read by getIsVirtual.
    */
   private boolean isVirtual;
   private boolean isGroupVirtual;
}
