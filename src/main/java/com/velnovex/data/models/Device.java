package com.velnovex.data.models;

import android.text.TextUtils;

import co.velnovex.logger.Log;

import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.IObjectManager;
import com.velnovex.data.utils.AlphanumericSortComparator;
import com.velnovex.sdk.VelnovexSDK;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines the platform-independent model for a managed device. A device can be a virtual
 * device (i.e. a group) or a real device (i.e. a bulb).
 *
 */
public class Device extends ManagedObject implements Comparable{

    private static final String TAG = "Device";

    // Management attributes.
    private String groupObjectID; // The group this device belongs to.
    private String groupUID;
    private String configurationObjectID; // The configuration this device belongs to.
    private String configurationUID;

    private byte[] macAddress;
    private boolean isVirtual;
    private boolean isOn;
    private boolean isOnline;
    private float brightness;
    private float defaultBrightness;
    private ILColor color;
    private ILColor defaultColor = ILColor.whiteColor();
    private String defaultMacAddress;
    public ArrayList<DeviceBehavior> deviceBehaviors;
    private int deviceId;
    private String name;
    private String descript;
    private String model;
    private String currentFirmware;
    public String productCode = "777";
    private int modelNumber;
    private int currentFirmwareNumber;
    int deviceType = 2;
    /**
     * Also used as the astro "updated" flag (1 or 0) and, for multi-channel strips, as the sum of
     * the channel lengths.
     */
    private int stripLength;
    /**
     * Also stores the astro latitude scaled by 10000, and the type checks for Mr16 and PWM read
     * it.
     */
    private int stripType;
    /**
     * -1 means unset. This field also stores the astro longitude and the "bleStackVersion" value.
     */
    private int stripDirection = -1;
    /**
     * -1 means unset; jsonServerRepresentation then leaves it out.
     */
    private int bootloaderVersion = -1;
    private String energy;
    private boolean isDisabled;
    private boolean isSensorEnabled;
    private int sensorThreshold = 1;
    private boolean isOff;
    /**
     * JSON array text of per-channel lengths, indexed by channel id minus 1.
     */
    private String arrLengths;
    private String arrDirections;

    public static Device newDevice()
    {
        return new Device();
    }

    public Device()
    {
        this.isOn = false;
        this.isOnline = false;
        this.isVirtual = false;
        this.deviceId = newDeviceID();
        this.deviceBehaviors = new ArrayList<>();
        this.currentFirmware = "416";
        this.currentFirmwareNumber = 416;
    }

    /**
     * Sets the manager to use to interface with persistent storage.
     * @param objectManager The manager to use to interface with persistent storage.
     */
    public void setObjectManager(IObjectManager objectManager)
    {
        super.setObjectManager(objectManager);

        // Recursively set the object manager for any child device behaviors.
        if (this.deviceBehaviors != null)
        {
            if (this.deviceBehaviors != null)
            {
                for (DeviceBehavior deviceBehavior : this.deviceBehaviors)
                {
                    deviceBehavior.setObjectManager(objectManager);
                }
            }
        }
    }

    /**
     * Sets the objectID of the managed object
     * @param objectID The objectID of the managed object
     */
    public void setObjectID(String objectID)
    {
        // The objectID is compared ignoring case. A change only updates lastUpdated and does not
        // mark the device dirty.
        if (this.getObjectID() != null && this.getObjectID().equalsIgnoreCase(objectID))
        {
            return;
        }

        super.setObjectID(objectID);
        this.lastUpdated = new Date();
    }

    /**
     * Sets the uid of the managed object
     * @param uid The uid of the managed object
     */
    public void setUID(String uid)
    {
        if (this.getUID() != null && this.getUID().equalsIgnoreCase(uid))
        {
            return;
        }

        super.setUID(uid);
        this.lastUpdated = new Date();
    }

    /**
     * Sets the name of the device
     * @param name The name of the device
     */
    public void setName(String name)
    {
        if (this.name != null && this.name.equalsIgnoreCase(name))
        {
            return;
        }
        this.name = name;
        this.isDirty = true;

        this.lastUpdated = new Date();
        // New objects are only marked dirty; change notifications start once isNew is cleared. The
        // other setters that notify follow the same rule.
        if(this.isNew)return;
        this.notifyObjectChange();
    }

    /**
     * Sets the descript of the device
     * @param descript The descript of the device
     */
    public void setDescript(String descript)
    {
        if (this.descript != null && this.descript.equalsIgnoreCase(descript))
        {
            return;
        }
        this.descript = descript;
        this.isDirty = true;

        this.lastUpdated = new Date();
        if(this.isNew)return;
        this.notifyObjectChange();
    }

    /**
     * Sets the model of the device
     * @param model The model of the device
     */
    public void setModel(String model)
    {
        if (this.getModel() != null && this.getModel().equalsIgnoreCase(model))
        {
            return;
        }

        try
        {
            // A non-numeric model keeps the previous modelNumber. The text is still stored and the
            // device marked dirty.
            this.modelNumber = Integer.parseInt(model);
        }
        catch (Exception ignored){}

        this.model = model;
        this.isDirty = true;

        this.lastUpdated = new Date();
        if(this.isNew)return;
        this.notifyObjectChange();
    }

    /**
     * Sets the current firmware of the device
     * @param currentFirmware The current firmware of the device
     */
    public void setCurrentFirmware(String currentFirmware)
    {
        if (this.currentFirmware != null && this.currentFirmware.equalsIgnoreCase(currentFirmware))
        {
            return;
        }
        try
        {
            this.currentFirmwareNumber = Integer.parseInt(currentFirmware);
        }
        catch (Exception ignored){}

        this.currentFirmware = currentFirmware;
        this.isDirty = true;

        this.lastUpdated = new Date();
        if(this.isNew)return;
        this.notifyObjectChange();
    }

    /**
     * Sets the MAC address of the device, unless it is equal to the current one
     * @param macAddress An array containing six array bytes
     */
    public void setMacAddress(byte[] macAddress)
    {
        if (this.macAddressIsEqualTo(macAddress))
        {
            return;
        }

        this.macAddress = macAddress;
        this.isDirty = true;

        this.lastUpdated = new Date();
        if(this.isNew)return;
        this.notifyObjectChange();
    }

    /**
     * Sets whether this device is on or off
     * @param isOn Whether this device is on or off
     */
    public void setIsOn(boolean isOn)
    {
        // State setters (on, online, brightness, color) mark the device dirty but never notify.
        if (this.isOn == isOn)
        {
            return;
        }

        this.isOn = isOn;
        this.isDirty = true;

        this.lastUpdated = new Date();
    }

    /**
     * Sets whether this device is online or not
     * @param isOnline Whether this device is online or not
     */
    public void setIsOnline(boolean isOnline)
    {
        if (this.isOnline == isOnline)
        {
            return;
        }

        this.isOnline = isOnline;
        this.isDirty = true;

        this.lastUpdated = new Date();
    }

    /**
     * Sets the current brightness of this device.
     * @param brightness The brightness value.
     */
    public void setBrightness(float brightness)
    {
        if (this.brightness == brightness)
        {
            return;
        }

        this.brightness = brightness;
        this.isDirty = true;

        this.lastUpdated = new Date();
    }

    public void setDefaultBrightness(float defaultBrightness)
    {
        if (this.defaultBrightness == defaultBrightness)
        {
            return;
        }

        this.defaultBrightness = defaultBrightness;
        this.isDirty = true;

        this.lastUpdated = new Date();
    }

    /**
     * Sets the color of this device. This is the color that represents the results of the RGBW
     * channels.
     * @param color The color to set, or null
     */
    public void setColor(ILColor color)
    {
        // An equal color string, compared ignoring case, is a no-op. A non-null color is copied,
        // and null clears the current color.
        if (color != null && this.color != null && this.color.getColorString().equalsIgnoreCase(color.getColorString()))
        {
            return;
        }

        if (color == null)
        {
            this.color = color;
        }
        else
        {
            this.color = new ILColor(color);
        }

        this.isDirty = true;

        this.lastUpdated = new Date();
    }

    public void setDefaultColor(ILColor color)
    {
        // color must be non-null; the stored value is a copy.
        if (this.defaultColor != null && this.defaultColor.getColorString().equalsIgnoreCase(color.getColorString()))
        {
            return;
        }

        this.defaultColor = new ILColor(color);
        this.isDirty = true;

        this.lastUpdated = new Date();
    }

    /**
     * Sets the objectID of the group this device belongs to.
     * @param groupObjectID The objectID of the group this device belongs to.
     */
    public void setGroupObjectID(String groupObjectID)
    {
        if (this.groupObjectID != null && this.groupObjectID.equalsIgnoreCase(groupObjectID))
        {
            return;
        }

        this.groupObjectID = groupObjectID;

        this.lastUpdated = new Date();
    }

    /**
     * Sets the default MAC address of this device.
     *
     * @param defaultMacAddress The default MAC address of this device.
     */
    public void setDefaultMacAddress(String defaultMacAddress)
    {
        if (this.defaultMacAddress != null && this.defaultMacAddress.equalsIgnoreCase(defaultMacAddress))
        {
            return;
        }

        this.defaultMacAddress = defaultMacAddress;
        this.lastUpdated = new Date();

        this.model = model;
        this.isDirty = true;

        this.lastUpdated = new Date();
        if(this.isNew)return;
        this.notifyObjectChange();
    }

    /**
     * Sets the group this device is associated to.
     * @param groupUID The uid of the group this device belongs to.
     */
    public void setGroupUID(String groupUID)
    {
        if (this.groupUID != null && this.groupUID.equalsIgnoreCase(groupUID))
        {
            return;
        }

        this.groupUID = groupUID;
        this.lastUpdated = new Date();
    }

    /**
     * Sets the objectID of the configuration this device belongs to.
     * @param configurationObjectID The objectID of the configuration this device belongs to.
     */
    public void setConfigurationObjectID(String configurationObjectID)
    {
        if (this.configurationObjectID != null && this.configurationObjectID.equalsIgnoreCase(configurationObjectID))
        {
            return;
        }

        this.configurationObjectID = configurationObjectID;
        this.lastUpdated = new Date();
    }

    /**
     * Sets the configuration this device is associated to.
     * @param configurationUID The uid of the configuration this device belongs to.
     */
    public void setConfigurationUID(String configurationUID)
    {
        if (this.configurationUID != null && this.configurationUID.equalsIgnoreCase(configurationUID))
        {
            return;
        }

        this.configurationUID = configurationUID;
        this.lastUpdated = new Date();
    }

    public void setModelNumber(int model)
    {
        // setModel stores the text and parses it; modelNumber is then set directly as well.
        this.setModel("" + model);
        this.modelNumber = model;
    }

    public void setCurrentFirmwareNumber(int currentFirmwareNumber)
    {
        this.setCurrentFirmware("" + currentFirmwareNumber);
        this.currentFirmwareNumber = currentFirmwareNumber;
    }

    public void setAstroUpdateStatus(boolean isUpdated)
    {
        // Reuses stripLength as a flag: 1 means updated, 0 means not. isAstroUpdated reads it back
        // with "== 1".
        this.setStripLength(isUpdated?1:0);
    }

    /**
     * Sets the strip length of this device
     * @param stripLength The strip length of this device
     */
    public void setStripLength(int stripLength)
    {
        if (this.stripLength < 0 && this.stripLength == stripLength)
        {
            return;
        }

        this.stripLength = stripLength;
        this.isDirty = true;

        this.lastUpdated = new Date();
        if(this.isNew)return;
        this.notifyObjectChange();
    }

    /**
     * Sets the strip type of this device
     * @param stripType The strip type of this device
     */
    public void setStripType(int stripType)
    {
        if (this.stripType <= 0 && this.stripType == stripType)
        {
            return;
        }

        this.stripType = stripType;
        this.isDirty = true;

        this.lastUpdated = new Date();

        if(this.isNew)return;
        this.notifyObjectChange();
    }

    public void setAstroTimerLatitude(double strip_Type, double strip_length)
    {
        // Latitude and longitude are stored in the strip fields as fixed-point integers scaled by
        // 10000, with the int cast truncating. For example, 51.5074 becomes 515074 in stripType
        // and -0.1278 becomes -1278 in stripDirection. Any strip data held in those fields is
        // overwritten.
        this.stripType = (int)(VelnovexSDK.round(strip_Type,4) * 10000);
        this.stripDirection = (int)(VelnovexSDK.round(strip_length,4) * 10000);
        Log.d(TAG,"setAstroTimerLatitude:" + this.isNew);
        this.isDirty = true;

        this.lastUpdated = new Date();
        if(this.isNew)return;
        this.notifyObjectChange();
    }

    public void setDisabled(boolean disabled)
    {
        this.isDisabled = disabled;
        this.isDirty = true;
        this.lastUpdated = new Date();
        if(this.isNew)return;
        this.notifyObjectChange();
    }

    public void setIsSensorEnabled(boolean sensorEnabled)
    {
        this.isSensorEnabled = sensorEnabled;
        this.isDirty = true;
        this.lastUpdated = new Date();
        if(this.isNew)return;
        this.notifyObjectChange();
    }

    public void setSensorThreshold(int sensorThreshold)
    {
        this.sensorThreshold = sensorThreshold;
        this.isDirty = true;
        this.lastUpdated = new Date();
        if(this.isNew)return;
        this.notifyObjectChange();
    }

    public void setIsOff(boolean isOff)
    {
        this.isOff = isOff;
        this.isDirty = true;
        this.lastUpdated = new Date();
        if(this.isNew)return;
        this.notifyObjectChange();
    }

    public void setArrLengthDirections(List<Integer> lengths, List<Integer> directions)
    {
        // stripLength is kept equal to the plain sum of the channel lengths. For example,
        // [30,0,45,10] stores "[30,0,45,10]" and stripLength 85. Zero-length channels add nothing
        // here, unlike getChannelTotalLength.
        int total_lengh = 0;
        JSONArray json_string = getJsonArray(lengths);
        arrLengths = json_string.toString();

        for( int i = 0 ; i<lengths.size() ; i++)
        {
            total_lengh += lengths.get(i);
        }
        this.stripLength = total_lengh;

        arrDirections = getJsonArray(directions).toString();

        this.isDirty = true;
        this.lastUpdated = new Date();
        if (this.isNew) return;
        this.notifyObjectChange();
    }

    /**
     * Gets the deviceID assigned to this device
     * @return The deviceID assigned to this device
     */
    public int getDeviceID()
    {
        return this.deviceId;
    }

    /**
     * Gets the name of this device
     * @return
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Gets the descript of this device
     * @return
     */
    public String getDescript()
    {
        return this.descript;
    }

    /**
     * Gets the model of this device
     * @return
     */
    public String getModel()
    {
        return this.model;
    }

    /**
     * Gets the MAC address assigned to this device
     * @return The MAC address assigned to this device
     */
    public byte[] getMacAddress()
    {
        return this.macAddress;
    }

    /**
     * Returns whether this device is virtual or not
     * @return Whether this device is virtual or not
     */
    public boolean getIsVirtual()
    {
        return this.isVirtual;
    }

    /**
     * Returns whether this device is on or off
     * @return Whether this device is on or off
     */
    public boolean getIsOn()
    {
        return this.isOn;
    }

    /**
     * Gets the brightness of this device
     * @return The brightness of this device
     */
    public float getBrightness()
    {
        return this.brightness;
    }

    public float getDefaultBrightness()
    {
        return this.defaultBrightness;
    }

    /**
     * Gets the color being displayed by the RGBW channels
     * @return The color being displayed by the RGBW channels
     */
    public ILColor getColor()
    {
        return this.color;
    }

    /**
     * Gets the default color of this device
     * @return The default color of this device
     */
    public ILColor getDefaultColor()
    {
        return this.defaultColor;
    }

    /**
     * Gets the UID of the group this device belongs to
     * @return The UID of the group this device belongs to
     */
    public String getGroupUID()
    {
        return this.groupUID;
    }

    /**
     * Gets the objectID of the group this device belongs to
     * @return The objectID of the group this device belongs to
     */
    public String getGroupObjectID()
    {
        return this.groupObjectID;
    }

    /**
     * Gets the configuration UID assigned to this device
     * @return the configuration UID assigned to this device
     */
    public String getConfigurationUID()
    {
        return this.configurationUID;
    }

    public int getModelNumber()
    {
        // The model is parsed on every call. A non-numeric model throws NumberFormatException, and
        // so do the model checks built on this method. Null or empty gives 0.
        if(this.model == null || this.model.isEmpty()) return 0;
        return Integer.parseInt(this.model);
    }

    public int getCurrentFirmwareNumber()
    {
        // Parses the stored text on every call; a non-numeric firmware string throws. Null or
        // empty gives 0.
        if(this.currentFirmware == null || this.currentFirmware.isEmpty()) return 0;
        return Integer.parseInt(this.currentFirmware);
    }

    public boolean isAstroUpdated()
    {
        if (this.isMeshtekStreetLight())
        {
            // Astro "updated" status is kept in stripLength (1 or 0, see setAstroUpdateStatus).
            // Street lights also need both coordinates to be non-zero.
            return this.getStripLength() == 1 && this.getAstroTimerLatitude() != 0.0 && this.getAstroTimerLongitude() != 0.0;
        }
        if (this.isAstronomicalTimer())
        {
            // Astronomical timers on firmware below 446 count as updated from the stripLength flag
            // alone. From 446 they need coordinates too.
            if (this.currentFirmwareNumber >= 446)
            {
                return this.getStripLength() == 1 && this.getAstroTimerLatitude() != 0.0 && this.getAstroTimerLongitude() != 0.0;
            }
            return this.getStripLength() == 1;
        }

        return this.getStripLength()==1 && this.getAstroTimerLatitude() != 0.0 && this.getAstroTimerLongitude() != 0.0;
    }

    /**
     * Gets the strip length of this device
     * @return The strip length of this device
     */
    public int getStripLength()
    {
        return this.stripLength;
    }

    /**
     * Gets the strip type of this device
     * @return The strip type of this device
     */
    public int getStripType()
    {
        return this.stripType;
    }

    /**
     * channelId is 1-based, and 0 or a negative id throws. A channel past the end of the stored
     * lists reads as length 0 and direction 0. The gap is always 0.
     */
    public StripControllerChannel getChannelDetails(int channelId)
    {
        checkAndMigrateStripChannelDetailsFromSchedule();
        List<Integer> directions = getArrDirectionsList();
        List<Integer> lengths = getArrLengthsList();
        int stripLength = 0;
        int stripGap = 0;
        int stripDirection = 0;

        if(lengths.size()>=channelId)
        {
            stripLength = lengths.get(channelId-1);
        }

        if(directions.size() >= channelId)
        {
            stripDirection = directions.get(channelId-1);
        }

        return new StripControllerChannel(channelId,stripLength,stripGap,stripDirection);
    }

    public int getChannelTotalLength()
    {
        int totalChannelLength = 0;
        List<Integer> lengths = getArrLengthsList();
        for (int i = 0; i < lengths.size(); i++)
        {
            int stripLength = lengths.get(i);
            // A channel with length 0 counts as 6. For example, [10,0,5] totals 21.
            if(stripLength==0)stripLength = 6;
            totalChannelLength += stripLength;
        }
        return totalChannelLength;
    }

    private void checkAndMigrateStripChannelDetailsFromSchedule()
    {
        //Logic to provide support for schedule based strip information
        if (TextUtils.isEmpty(this.getArrLengths()) || this.getArrLengthsList().size() != this.getStripChannelCount()) {
            Log.i(TAG,"Details are empty in arrLengths so applying migration from schedule if available");
            boolean isScheduleUpdated = false;
            List<ScheduleItem> scheduleItems = ConfigurationManager.sharedInstance().configuration.scheduleItems;
            for (ScheduleItem item : scheduleItems) {
                if (item.getRandomUid() != null) {
                    // A schedule item is matched when its random UID equals this device's MAC
                    // string, ignoring case. The first matching item that parses ends the search,
                    // even if its lists are empty and nothing is written.
                    if (item.getRandomUid().equalsIgnoreCase(macAddressString())) {
                        //Setting new arrLengths and stripDirections
                        try {
                            JSONObject metaObject = new JSONObject(item.metaObject);
                            JSONArray arrDirection = new JSONArray(metaObject.get("stripDirections").toString());
                            JSONArray arrLength = new JSONArray(metaObject.get("stripLengths").toString());
                            List<Integer> directions = this.getIntListFromJson(arrDirection);
                            List<Integer> lengths = this.getIntListFromJson(arrLength);
                            // Both lists must be non-empty before anything is stored. A partial
                            // match leaves arrLengths as it was, so migration is tried again on
                            // the next call.
                            if (lengths.size() > 0 && directions.size() > 0) {
                                this.setArrLengthDirections(lengths,directions);
                            }
                            isScheduleUpdated = true;
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if(isScheduleUpdated)
            {
                Log.i(TAG,"Schedule is available so migrating data");
            }
            else
            {
                Log.i(TAG,"Schedule is not available");
            }
        }
        else
        {
            Log.i(TAG,"No need to migrate channel data");
        }
    }

    /**
     * Gets the astronomical timer latitude of this device
     * @return The astronomical timer latitude  of this device
     */
    public double getAstroTimerLatitude()
    {
        if(this.stripType == 0) return 0.0;
        // Reverses the scaling from setAstroTimerLatitude, so 515074 reads back as 51.5074. A
        // stripType of 0 reads as no latitude. Changing the 10000 factor here requires the same
        // change in the setter.
        return ((double)this.stripType)/(double)10000;
    }

    /**
     * Gets the astronomical timer longitude of this device
     * @return The astronomical timer longitude of this device
     */
    public double getAstroTimerLongitude()
    {
        // -1 is the unset value for stripDirection, so it reads as no longitude. Any other value,
        // including 0, is divided by 10000.
        if(this.stripDirection == -1) return 0.0;
        return ((double)this.stripDirection)/(double)10000;
    }

    public boolean isDisabled()
    {
        return this.isDisabled;
    }

    public int getSensorThreshold()
    {
        return this.sensorThreshold;
    }

    public String getArrLengths()
    {
        return this.arrLengths;
    }

    public List<Integer> getArrLengthsList()
    {
        // Empty or malformed text gives an empty list. Entries that are not integers are skipped.
        // Each call returns a new mutable list.
        if(TextUtils.isEmpty(arrLengths))
        {
            return new ArrayList<>();
        }
        else
        {
            try
            {
                JSONArray jsonArray = new JSONArray(arrLengths);
                return getIntListFromJson(jsonArray);
            }
            catch (JSONException e)
            {
                return new ArrayList<>();
            }
        }
    }

    public List<Integer> getArrDirectionsList()
    {
        List<Integer> arrDirectionsTemp = new ArrayList<>();
        if(TextUtils.isEmpty(this.arrDirections))
        {
            return new ArrayList<>();
        }
        else
        {
            try
            {
                JSONArray jsonArray = new JSONArray(this.arrDirections);
                return getIntListFromJson(jsonArray);
            }
            catch (JSONException e)
            {
                return new ArrayList<>();
            }
        }
    }

    /**
     * Determines whether the managed object is ready for remote insertion.
     * @return true if the managed object can be remotely inserted; false otherwise.
     */
    public boolean isReadyForRemoteInsert()
    {
        // See if the appropriate managed object state indicates readiness for remote insertion.
        if (!super.isReadyForRemoteInsert())
        {
            return false;
        }

        // See if the group UID is not empty.
        if (this.groupUID == null || this.groupUID.isEmpty())
        {
            // If groupUID is missing, it is resolved from groupObjectID through the loaded
            // configuration and cached on this device. Insert is refused when there is no
            // configuration or the group is unknown.
            if(ConfigurationManager.sharedInstance().configuration == null) return false;

            ManagedObject group = ConfigurationManager.sharedInstance().configuration.groupByObjectID(this.groupObjectID);

            if (group == null)
            {
                return false;
            }
            this.groupUID = group.getUID();
        }

        if (this.groupUID == null)
        {
            return false;
        }

        if (this.groupUID.isEmpty())
        {
            return false;
        }

        return true;
    }

    /**
     * Determines whether the managed object is ready for remote update.
     * @return true if the managed object can be remotely updated; false otherwise.
     */
    public boolean isReadyForRemoteUpdate()
    {
        // See if the appropriate managed object state indicates readiness for remote update.
        if (!super.isReadyForRemoteUpdate())
        {
            return false;
        }

        // See if the group UID is not empty.
        if (this.groupUID == null)
        {
            return false;
        }

        if (this.groupUID.isEmpty())
        {
            return false;
        }

        return true;
    }

    /**
     * Determines whether the managed object is ready for remote deletion.
     * @return true if the managed object can be remotely deleted; false otherwise.
     */
    public boolean isReadyForRemoteDelete()
    {
        // See if the appropriate managed object state indicates readiness for remote deletion.
        if (!super.isReadyForRemoteDelete())
        {
            return false;
        }

        return true;
    }

    /**
     * Determines whether the managed object is ready for remote moving.
     * @return true if the managed object can be remotely moved; false otherwise.
     */
    public boolean isReadyForRemoteMove()
    {
        // See if the appropriate managed object state indicates readiness for remote moving.
        if (!super.isReadyForRemoteMove())
        {
            return false;
        }

        // See if the group UID is not empty.
        if (this.groupUID == null)
        {
            return false;
        }

        if (this.groupUID.isEmpty())
        {
            return false;
        }

        return true;
    }

    /**
     * Creates and returns a new object instance initialised with the attributes in the given JSON object.
     * @param jsonObject The JSON object to use to initialise the object's attributes.
     * @return A new object instance initialised with the attributes in the given JSON object.
     */
    public static Device objectWithJSON(JSONObject jsonObject)
    {
        if (jsonObject == null || jsonObject.toString().isEmpty())
        {
            Log.e(TAG, "Invalid JSON parameter - " + jsonObject);
            return null;
        }

        Device object = new Device();
        object.updateWithJSON(jsonObject);
        return object;
    }

    /**
     * Updates the internal state of the object with the attributes in the given JSON object.
     * @param jsonObject The JSON object to use to update the object's attributes.
     */
    public void updateWithJSON(JSONObject jsonObject)
    {
        JSONArray behaviorsArray;
        DeviceBehavior deviceBehavior;

        if (jsonObject == null || jsonObject.toString().isEmpty())
        {
            Log.e(TAG, "Invalid JSON parameter - " + jsonObject);
            return;
        }

        // Don't process property changes during updates.
        if (this.getObjectManager() != null)
        {
            // Management is paused so the direct field writes below raise no change notifications.
            // It is resumed after the catch, so it is re-enabled even when parsing fails partway.
            this.getObjectManager().disableManagement(this);
        }
        this.updateManagedFieldsWithJSON(jsonObject);

        try
        {
            // deviceId, name, description, model, currentFirmware, macAddress and isVirtual are
            // always overwritten. optString and optInt give "" or 0 when a key is missing. The
            // remaining fields change only when their key is present.
            this.deviceId = jsonObject.optInt("deviceId");
            if(this.deviceId == 0)
            {
                this.deviceId = newDeviceID();
            }
            this.name = jsonObject.optString("name");
            this.descript = jsonObject.optString("description");
            this.model = jsonObject.optString("model");

            try
            {
                // An empty or non-numeric model leaves modelNumber at its previous value while
                // model takes the new text.
                this.modelNumber = Integer.parseInt(this.model);
            }
            catch (Exception ignored){}
            this.currentFirmware = jsonObject.optString("currentFirmware");

            try
            {
                this.currentFirmwareNumber = Integer.parseInt(this.currentFirmware);
            }
            catch (Exception ignored){}
            // A MAC string of 12 characters that is not all hex throws here. The outer catch then
            // skips every field after this one, while the earlier fields stay updated.
            this.setMacAddressString(jsonObject.optString("macAddress"));
            this.isVirtual = jsonObject.optBoolean("isVirtual");

            if (jsonObject.has("isOn"))
            {
                this.isOn = jsonObject.optBoolean("isOn");
            }

            if (jsonObject.has("isOnline"))
            {
                this.isOnline = jsonObject.optBoolean("isOnline");
            }

            if (jsonObject.has("defaultBrightness"))
            {
                this.defaultBrightness = (float)jsonObject.optDouble("defaultBrightness");
            }

            if (jsonObject.has("defaultColor"))
            {
                String colorString = jsonObject.optString("defaultColor");
                if (colorString != null)
                {
                    try {
                        if(!colorString.isEmpty())
                        {
                            this.defaultColor = new ILColor(colorString);
                        }
                    } catch (Exception exception) {
                        Log.e(TAG, "Error while parsing color: " + colorString, exception);
                    }
                }
            }

            if (jsonObject.has("groupObjectID"))
            {
                this.groupObjectID = jsonObject.optString("groupObjectID");
            }

            if (jsonObject.has("defaultMacAddress"))
            {
                this.defaultMacAddress = jsonObject.optString("defaultMacAddress");
            }

            if (jsonObject.has("groupUID"))
            {
                this.groupUID = jsonObject.optString("groupUID");
            }

            if (jsonObject.has("configurationObjectID"))
            {
                this.configurationObjectID = jsonObject.optString("configurationObjectID");
            }

            if (jsonObject.has("configurationUID"))
            {
                this.configurationUID = jsonObject.optString("configurationUID");
            }

            if (jsonObject.has("deviceType"))
            {
                this.deviceType = jsonObject.optInt("deviceType");
            }

            if (jsonObject.has("stripLength"))
            {
                this.stripLength = jsonObject.optInt("stripLength");
            }

            if (jsonObject.has("stripType"))
            {
                this.stripType = jsonObject.optInt("stripType");
            }

            if (jsonObject.has("productCode"))
            {
                this.productCode = jsonObject.optString("productCode");
            }

            if (jsonObject.has("bleStackVersion"))
            {
                try
                {
                    // The "bleStackVersion" key is stored in stripDirection, so this value and the
                    // strip direction or astro longitude share one field. A non-numeric string
                    // leaves the current value in place.
                    this.stripDirection = Integer.parseInt(jsonObject.optString("bleStackVersion"));
                }
                catch (Exception ignored){}
            }

            if (jsonObject.has("bootLoaderVersion"))
            {
                try
                {
                    this.bootloaderVersion = Integer.parseInt(jsonObject.optString("bootLoaderVersion"));
                }
                catch (Exception ignored){}
            }

            if (jsonObject.has("energy"))
            {
                this.energy = jsonObject.optString("energy");
            }

            if (jsonObject.has("isDisabled"))
            {
                this.isDisabled = jsonObject.optBoolean("isDisabled");
            }

            if (jsonObject.has("isSensorEnabled"))
            {
                this.isSensorEnabled = jsonObject.optBoolean("isSensorEnabled");
            }

            if (jsonObject.has("sensorThreshold"))
            {
                this.sensorThreshold = jsonObject.optInt("sensorThreshold");
            }

            if (jsonObject.has("isOff"))
            {
                this.isOff = jsonObject.optBoolean("isOff");
            }

            if (jsonObject.has("arrLengths"))
            {
                this.arrLengths = jsonObject.optString("arrLengths");
            }

            if (jsonObject.has("arrDirections"))
            {
                this.arrDirections = jsonObject.optString("arrDirections");
            }

            // The behavior list is always replaced, even when "behaviors" is absent. Each behavior
            // is tied to this device's UID, so managed fields must already be loaded above.
            this.deviceBehaviors = new ArrayList<>();
            behaviorsArray = jsonObject.optJSONArray("behaviors");
            if (behaviorsArray != null)
            {
                for (int behaviorIndex = 0; behaviorIndex < behaviorsArray.length(); behaviorIndex++)
                {
                    deviceBehavior = DeviceBehavior.objectWithJSON(behaviorsArray.optJSONObject(behaviorIndex));
                    deviceBehavior.setDeviceUID(this.getUID());
                    synchronized (this.deviceBehaviors)
                    {
                        this.deviceBehaviors.add(deviceBehavior);
                    }
                }
            }
        }
        catch (Exception exception)
        {
            Log.e(TAG, "Unable to update with JSON object; exception=" + exception);
        }

        // Resume processing property changes.
        if (this.getObjectManager() != null)
        {
            this.getObjectManager().enableManagement(this);
        }
    }

    /**
     * Returns the JSON representation of the managed object.
     * @return The JSON representation of the managed object.
     */
    public JSONObject jsonRepresentation()
    {
        JSONObject jsonObject = new JSONObject();
        JSONArray behaviorsArray;
        JSONObject behaviorObject;

        this.updateJSONObjectWithManagedFields(jsonObject);

        try
        {
            jsonObject.put("deviceId", this.deviceId);
            jsonObject.put("name", this.name);
            jsonObject.put("description", this.descript);
            // model is written as the parsed number. updateWithJSON reads it back with optString,
            // so it round-trips as text.
            jsonObject.put("model", this.modelNumber);
            jsonObject.put("currentFirmware", this.currentFirmware);
            jsonObject.put("macAddress", this.macAddressString());
            jsonObject.put("isVirtual", this.isVirtual);
            jsonObject.put("isOn", this.isOn);
            jsonObject.put("isOnline", this.isOnline);
            jsonObject.put("defaultBrightness", this.defaultBrightness);
            if (this.defaultColor != null)
            {
                jsonObject.put("defaultColor", this.defaultColor.getColorString());
            }
            jsonObject.put("brightness", this.brightness);
            if (this.color != null)
            {
                jsonObject.put("color", this.color.getColorString());
            }
            jsonObject.put("groupObjectID", this.groupObjectID);
            jsonObject.put("defaultMacAddress", this.defaultMacAddress);
            jsonObject.put("groupUID", this.groupUID);
            jsonObject.put("configurationObjectID", this.configurationObjectID);
            jsonObject.put("configurationUID", this.configurationUID);
            jsonObject.put("deviceType", this.deviceType);
            jsonObject.put("stripLength", this.stripLength);
            jsonObject.put("stripType", this.stripType);
            jsonObject.put("productCode", this.productCode);
            // stripDirection goes out under the "bleStackVersion" key, matching the read in
            // updateWithJSON.
            jsonObject.put("bleStackVersion",this.stripDirection);
            jsonObject.put("bootLoaderVersion",this.bootloaderVersion);
            if (this.energy != null) {
                jsonObject.put("energy", this.energy);
            }
            jsonObject.put("isDisabled", this.isDisabled);
            jsonObject.put("isSensorEnabled", this.isSensorEnabled);
            jsonObject.put("sensorThreshold", this.sensorThreshold);
            jsonObject.put("isOff", this.isOff);
            jsonObject.put("arrLengths", this.arrLengths);
            jsonObject.put("arrDirections", this.arrDirections);
            behaviorsArray = new JSONArray();
            if (this.deviceBehaviors != null)
            {
                if (this.deviceBehaviors != null)
                {
                    for (DeviceBehavior behavior : this.deviceBehaviors)
                    {
                        behaviorObject = behavior.jsonRepresentation();
                        behaviorsArray.put(behaviorObject);
                    }
                }
            }
            jsonObject.put("behaviors", behaviorsArray);
        }
        catch (Exception exception)
        {
            Log.e(TAG, "Unable to create JSON representation; exception=" + exception);
        }

        return jsonObject;
    }

    /**
     * Returns the server JSON representation of the managed object.
     * @return The JSON representation of the managed object.
     */
    public JSONObject jsonServerRepresentation()
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            jsonObject.put("deviceId", this.deviceId);
            jsonObject.put("name", this.name);
            // -1 means unset, so the key is left out rather than sent. The value is sent as a
            // string because updateWithJSON parses it from a string.
            if (this.stripDirection != -1)
            {
                jsonObject.put("bleStackVersion",String.valueOf(this.stripDirection));
            }
            if (this.bootloaderVersion != -1)
            {
                jsonObject.put("bootLoaderVersion",String.valueOf(this.bootloaderVersion));
            }

            jsonObject.put("defaultMacAddress", this.defaultMacAddress);
            jsonObject.put("model", this.modelNumber);
            jsonObject.put("currentFirmware", this.currentFirmware);
            jsonObject.put("macAddress", this.macAddressString());
            jsonObject.put("isVirtual", this.isVirtual);
            jsonObject.put("defaultBrightness", this.defaultBrightness);
            // defaultColor must be non-null here. This representation holds no live state (on,
            // online, brightness, color) and no group or configuration links.
            jsonObject.put("defaultColor", this.defaultColor.getColorString());
            jsonObject.put("deviceType", this.deviceType);
            jsonObject.put("productCode", this.productCode);
            jsonObject.put("stripLength", this.stripLength);
            jsonObject.put("stripType", this.stripType);
            jsonObject.put("isDisabled", this.isDisabled);
            jsonObject.put("isSensorEnabled", this.isSensorEnabled);
            jsonObject.put("sensorThreshold", this.sensorThreshold);
            jsonObject.put("isOff", this.isOff);
            jsonObject.put("arrLengths", this.arrLengths);
            jsonObject.put("arrDirections", this.arrDirections);
        }
        catch (Exception exception)
        {
            Log.e(TAG, "Unable to create JSON representation; exception=" + exception);
        }

        return jsonObject;
    }

    /**
     * Returns the JSON representation of the additional "state" fields in the managed object.
     * Note: this feature does not update the "state" of any embedded child objects.
     */
    public JSONObject jsonStateRepresentation()
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            if (this.color != null) {
                // State uses the key "currentColor", while jsonRepresentation uses "color".
                jsonObject.put("currentColor", this.color.getColorString());
            }
            jsonObject.put("isOn", this.isOn);
            jsonObject.put("brightness", this.brightness);
            jsonObject.put("uid", this.getUID());
            jsonObject.put("isOnline", this.isOnline);
            if (this.energy != null)
            {
                jsonObject.put("energy", this.energy);
            }

        }
        catch (Exception exception)
        {
            Log.e(TAG, "Unable to create JSON representation; exception=" + exception);
        }

        return jsonObject;
    }

    /**
     * Updates the internal state of the object with the fields in the given object.
     * @param object The object to use to update the model.
     */
    public void updateWithObject(Device object)
    {
        if (object == null)
        {
            Log.e(TAG, "Invalid parameter: " + object);
            return;
        }

        // Both objects need the same non-empty objectID, compared ignoring case. Otherwise nothing
        // is copied.
        if (this.getObjectID() == null || this.getObjectID().isEmpty())
        {
            Log.e(TAG, "Invalid managed object: objectID=" + this.getObjectID());
            return;
        }

        if (object.getObjectID() == null || object.getObjectID().isEmpty())
        {
            Log.e(TAG, "Invalid object parameter: objectID=" + object.getObjectID());
            return;
        }

        if (!this.getObjectID().equalsIgnoreCase(object.getObjectID()))
        {
            Log.e(TAG, "Manage ID values do not match: objectID=" + this.getObjectID() + " objectID=" + object.getObjectID());
            return;
        }

        Log.d(TAG,"Thread is:" + Thread.currentThread().getName() + " updateWithObject; object=" + object.jsonRepresentation());

        // Don't process property changes during updates.
        if (this.getObjectManager() != null)
        {
            this.getObjectManager().disableManagement(this);
        }

        ManagedObject.copyManagedFields(object, this);

        this.deviceId = object.deviceId;
        this.name = object.name;
        this.descript = object.descript;
        this.model = object.model;
        this.defaultMacAddress = object.defaultMacAddress;

        try
        {
            this.modelNumber = Integer.parseInt(this.model);
        }
        catch (Exception ignored){}
        this.currentFirmware = object.currentFirmware;

        try
        {
            this.currentFirmwareNumber = Integer.parseInt(this.currentFirmware);
        }
        catch (Exception ignored){}
        this.macAddress = object.macAddress;
        this.isVirtual = object.isVirtual;
        this.defaultBrightness = object.defaultBrightness;
        // The source's defaultColor must be non-null. It is rebuilt from its color string so the
        // two devices do not share one color object.
        this.defaultColor = new ILColor(object.defaultColor.getColorString());
        this.productCode = object.productCode;

        // These fields are only taken over when the source is not a server representation
        if (!object.isServerRepresentation)
        {
            this.isOnline = object.isOnline;

            if (object.groupObjectID != null)
            {
                this.setGroupObjectID(object.groupObjectID);
            }

            if (object.defaultMacAddress != null)
            {
                this.setDefaultMacAddress(object.defaultMacAddress);
            }

            if (object.configurationObjectID != null)
            {
                this.setConfigurationObjectID(object.configurationObjectID);
            }

            if (object.groupUID != null)
            {
                this.setGroupUID(object.groupUID);
            }

            if (object.configurationUID != null)
            {
                this.setConfigurationUID(object.configurationUID);
            }
        }

        // A non-empty groupUID is taken even from a server representation.
        if (object.groupUID != null && !TextUtils.isEmpty(object.groupUID))
        {
            this.setGroupUID(object.groupUID);
        }

        this.deviceType = object.deviceType;
        this.stripLength = object.stripLength;
        this.stripType = object.stripType;
        this.stripDirection = object.stripDirection;
        this.bootloaderVersion = object.bootloaderVersion;
        this.energy = object.energy;
        this.isDisabled = object.isDisabled;
        this.isSensorEnabled = object.isSensorEnabled;
        this.sensorThreshold = object.sensorThreshold;
        this.isOff = object.isOff;
        this.arrDirections = object.arrDirections;
        this.arrLengths = object.arrLengths;

        // The behavior list is shared by reference with the source device, not copied.
        this.deviceBehaviors = object.deviceBehaviors;

        // Resume processing property changes.
        if (this.getObjectManager() != null)
        {
            this.getObjectManager().enableManagement(this);
        }

    }

    /**
     * Updates the persisted state of the model to match the given object.
     * @param object The object to use to update the persisted state of the model.
     */
    public void updateWithState(State object)
    {
        if (object == null)
        {
            Log.e(TAG, "Invalid parameter: " + object);
            return;
        }

        // Don't process property changes during updates.
        if (this.getObjectManager() != null)
        {
            this.getObjectManager().disableManagement(this);
        }

        // isOn, brightness and isOnline are always taken. Color and energy are only replaced when
        // the state carries a value.
        this.isOn = object.isOn;
        this.brightness = object.brightness;
        if (object.color != null)
        {
            this.color = new ILColor(object.color.getColorString());
        }
        this.isOnline = object.isOnline;

        if (object.energy != null)
        {
            this.energy = object.energy;
        }

        // Resume processing property changes.
        if (this.getObjectManager() != null)
        {
            this.getObjectManager().enableManagement(this);
        }
    }

    /**
     * Removes an embedded behavior from the device.
     * @param deviceBehavior The behavior to remove.
     */
    public void removeDeviceBehavior(DeviceBehavior deviceBehavior)
    {
        if (deviceBehavior == null)
        {
            Log.e(TAG, "removeDeviceBehavior invalid parameter: object = " + deviceBehavior);
            return;
        }

        if (this.deviceBehaviors == null || this.deviceBehaviors.size() == 0)
        {
            Log.e(TAG, "removeDeviceBehavior empty deviceBehaviors collection");
            return;
        }
        synchronized (this.deviceBehaviors)
        {
            // The behavior is marked deleted and loses its objectID before the removal notice. The
            // notice is sent while it still holds the object manager, and only after that is it
            // detached.
            deviceBehavior.isDeleted = true;
            deviceBehavior.setObjectID(null);
            if (this.isManaged() && this.getObjectManager().isManagementEnabled())
            {
                deviceBehavior.notifyRemoved();
            }
            deviceBehavior.setObjectManager(null);
            this.deviceBehaviors.remove(deviceBehavior);
        }
    }

    public JSONArray getJsonArray(List<Integer> list)
    {
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < list.size(); i++) {
            try {
                jsonArray.put(i, list.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    public ArrayList<Integer> getIntListFromJson(JSONArray jsonArray)
    {
        ArrayList<Integer> listResult = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++)
        {
            try
            {
                // An entry that cannot be read as an int is logged and skipped, so the result can
                // be shorter than the array.
                listResult.add(jsonArray.getInt(i));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return  listResult;
    }

    /**
     * Adds an embedded behavior to the device.
     * @param deviceBehavior The behavior to add.
     */
    public void addDeviceBehavior(DeviceBehavior deviceBehavior)
    {
        // The behavior is linked back to this device before it is added, and the list must already
        // exist.
        deviceBehavior.device = this;

        this.deviceBehaviors.add(deviceBehavior);

        this.lastUpdated = new Date();

        // Set up management for the embedded behavior.
        deviceBehavior.setObjectManager(this.getObjectManager());
        if (this.isManaged() && this.getObjectManager().isManagementEnabled())
        {
            deviceBehavior.notifyAdded();
        }
    }

    public int newDeviceID()
    {
        Random random = new Random();
        // The remainder lies between -65534 and 65534, so Math.abs cannot overflow. IDs fall in
        // 0..65534. An ID of 0 is treated as missing by updateWithJSON and replaced.
        return Math.abs(random.nextInt() % 65535);
    }

    /**
     * Sets the MAC address of the device. It will verify that the MAC address is not empty
     * and is valid
     * @param macAddressString A MAC address string
     */
    public void setMacAddressString(String macAddressString)
    {
        if (macAddressString == null)
        {
            return;
        }

        // Only exactly 12 characters are accepted. Any other length leaves the current address
        // unchanged. Each pair must be hex or parseInt throws, for example "A1B2C3D4E5F6" gives
        // six bytes.
        if(macAddressString.length() != 12)
        {
            return;
        }

        this.macAddress = new byte[6];
        for(int i=0; i < 6; i++)
        {
            Integer macByte = Integer.parseInt(macAddressString.substring(i*2,(i*2)+2), 16);
            this.macAddress[i] = macByte.byteValue();
        }
    }

    /**
     * Returns the MAC address as a string of form AABBCCDDEEFF.
     * @return The MAC address as a string of form AABBCCDDEEFF.
     */
    public String macAddressString()
    {
        if (this.macAddress == null)
        {
            return null;
        }

        StringBuilder sb = new StringBuilder(18);
        for (byte b : this.macAddress)
        {
            // %02X on a byte prints its unsigned value, so (byte)0xAB gives "AB" and not a
            // sign-extended value. Six bytes give 12 uppercase characters.
            sb.append(String.format("%02X", b));
        }

        return sb.toString();
    }

    /**
     * Returns whether the device's MAC address is equal to the MAC address passed in
     * @return Whether the device's MAC address is equal to the MAC address passed in
     */
    public boolean macAddressIsEqualTo(byte [] macAddress)
    {
        if (this.macAddress == null && macAddress == null)
        {
            return true;
        }

        if (this.macAddress == null || macAddress == null)
        {
            return false;
        }

        // Arrays of any length other than 6 never compare equal, even when their contents match.
        // Two null addresses do compare equal.
        if(this.macAddress.length != 6 || macAddress.length != 6)
        {
            return false;
        }

        for(int i=0; i < 6; i++)
        {
            if (this.macAddress[i] != macAddress[i])
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Return the device's type - i.e. single channel bulb, BLE, etc.
     * @return The device's type.
     */
    public int getDeviceType()
    {
        return this.deviceType;
    }

    /**
     * Sets the device's type - i.e. single channel bulb, BLE...
     * @param deviceType
     */
    public void setDeviceType(int deviceType)
    {
        Log.i(TAG,"setDeviceType" + deviceType);
        if (this.deviceType == deviceType)
        {
            return;
        }
        int prevDeviceType = this.deviceType;
        this.deviceType = deviceType;
        // this.deviceType must already hold the new type at this point, because the
        // single-to-multi conversion sizes its lists with getStripChannelCount(), which reads the
        // field. The type checks are given the old and new values explicitly. isStrip() depends
        // only on the model, so it gives the same answer either way.
        if(this.isStrip())
        {
            if(this.isSingleChannelStrip(deviceType) && this.isMultiChannelStripController(prevDeviceType))
            {
                this.setMultiChannelToSingleChannelStripDetails();
            }
            else if(this.isSingleChannelStrip(prevDeviceType) && this.isMultiChannelStripController(deviceType))
            {
                this.setSingleChannelToMultiChannelStripDetails();
            }
        }
        this.isDirty = true;
        this.lastUpdated = new Date();
        if(this.isNew)return;
        this.notifyObjectChange();
    }

    /**
     * Sets the strip direction of this device
     * @param stripDirection The strip direction of this device
     */
    public void setStripDirection(int stripDirection)
    {
        this.stripDirection = stripDirection;
        this.isDirty = true;

        this.lastUpdated = new Date();
        if(this.isNew)return;
        this.notifyObjectChange();
    }

    public void setBleStackVersionNumber(int bleStackVersionNumber)
    {
    }

    public void setBootloaderVersionNumber(int bootloader_version_number)
    {
    }

    public void setBootloaderVersion(int bootloader_version_number)
    {
        this.bootloaderVersion = bootloader_version_number;
        this.isDirty = true;

        this.lastUpdated = new Date();
        if(this.isNew)return;
        this.notifyObjectChange();
    }

    /**
     * Returns whether this device's streetlight sensor is enabled or disabled
     * @return Whether this device's streetlight sensor is enabled or disabled
     */
    public boolean isStreetLightSensorEnabled()
    {
        return this.isSensorEnabled;
    }

    /**
     * Gets the strip direction of this device
     * @return The strip direction of this device
     */
    public int getStripDirection()
    {
        // When no direction is stored, it is taken from the first strip behavior that has exactly
        // one action index. Otherwise it defaults to 0. Either result is cached in stripDirection,
        // so the fallback runs only while the field is -1.
        if(this.stripDirection != -1) return this.stripDirection;

        if (this.deviceBehaviors != null)
        {
            for (DeviceBehavior deviceBehavior : this.deviceBehaviors)
            {
                if (deviceBehavior.isStripBehavior() && deviceBehavior.actionIdxs != null && deviceBehavior.actionIdxs.size() == 1 )
                {
                    this.stripDirection = deviceBehavior.actionIdxs.get(0);
                    return deviceBehavior.actionIdxs.get(0);
                }
            }
        }
        this.stripDirection = 0;
        return 0;
    }

    public static byte[] stringToMacByteArray(String macAddressString)
    {
        // Colons are stripped first, so "AA:BB:CC:DD:EE:FF" and "AABBCCDDEEFF" give the same six
        // bytes. After stripping, anything other than 12 characters returns null.
        String macString = macAddressString.replaceAll(":", "");
        if (macString == null)
        {
            return null;
        }

        if(macString.length() != 12)
        {
            return null;
        }

        byte[] macAddress = new byte[6];
        for(int i=0; i < 6; i++)
        {
            Integer macByte = Integer.parseInt(macString.substring(i*2,(i*2)+2), 16);
            macAddress[i] = macByte.byteValue();
        }
        return macAddress;
    }

    public static String macAddressString(byte[] macAddress)
    {
        if(macAddress==null) return null;

        StringBuilder macStringBuilder = new StringBuilder(18);
        for (byte b : macAddress)
        {
            macStringBuilder.append(String.format("%02X", b));
        }
        return macStringBuilder.toString();
    }

    /**
     * Method to check whether bulb is gen2 or not
     * @return true if bulb is gen2 else false
     */
    public boolean isGen2Bulb()
    {
        return this.getModelNumber() == 65;
    }

    /**
     * Method to check whether device is gateway or not
     * @return true if device is gateway else false
     */
    public boolean isGateway()
    {
        return this.getModelNumber() == 87;
    }

    /**
     * Method to check whether device is astronomical timer or not
     * @return true if device is astronomical timer else false
     */
    public boolean isAstronomicalTimer()
    {
        return this.getModelNumber() == 96;
    }

    /**
     * Method to check whether device is a street light or not
     * @return true if device is a street light else false
     */
    public boolean isMeshtekStreetLight()
    {
        return this.getModelNumber() == 121;
    }

    /**
     * Method to check whether device is AC_PWM or not
     * @return true if device is AC_PWM else false
     */
    public boolean isAcPwm()
    {
        return this.getModelNumber() == 122;
    }

    /**
     * Method to check whether device is sensor - greenhouse light sensor or day light harvesting sensor
     * @return true if device is one of these sensors else false
     */
    public boolean isSensor()
    {
        return this.isDayLightHarvestingSensor() || this.isCaliGreenHouseLightSensor();
    }

    /**
     * Method to check whether device is BLE remote
     * @return true if device is BLE remote else false
     */
    public boolean isBleRemote()
    {
        return this.getModelNumber() == 92;
    }

    /**
     * Method to check whether device is day light sensor or not
     * @return true if device is day light sensor else false
     */
    public boolean isDayLightHarvestingSensor()
    {
        return this.getModelNumber() == 106;
    }

    /**
     * Method to check whether device is Greenhouse Light Sensor or not
     * @return true if device is Greenhouse Light Sensor else false
     */
    public boolean isCaliGreenHouseLightSensor()
    {
        return this.getModelNumber() == 109;
    }

    /**
     * Method to check whether device is smart plug or not
     * @return true if device is smart plug else false
     */
    public boolean isSmartPlug()
    {
        return this.getModelNumber() == 102;
    }

    /**
     * Method to check whether device is strip or not
     * @return true if device is strip else false
     */
    public boolean isStrip()
    {
        // Repeaters are excluded even when the model matches.
        return (this.getModelNumber() == 81 || this.getModelNumber() == 115) && !this.isRepeater();
    }

    /**
     * Method to check whether device is Strip controller with single channel or not
     * @return true if device is Strip controller with single channel else false
     */
    public boolean isSingleChannelStrip()
    {
        // Needs both a strip model and one of the single-channel device types.
        return this.isStrip() && (this.getDeviceType()== 6 || this.getDeviceType()==11 || this.getDeviceType()== 28);
    }

    /**
     * Method to check whether device is Strip or not
     * @return true if device is Strip with single channel else false
     */
    public boolean isSingleChannelStrip(int deviceType)
    {
        return this.isStrip() && (deviceType==6 || deviceType==11 || deviceType== 28);
    }

    /**
     * Method to check whether device is MR16 or not
     * @return true if device is Mr16 else false
     */
    public boolean isMr16()
    {
        return this.getModelNumber() == 94 && !this.isRepeater();
    }

    /**
     * Method to check whether Mr16 is type par36 or not
     * @return true if Mr16 is type par36
     */
    public boolean isTypePar36()
    {
        return this.stripType == 1;
    }

    /**
     * Method to check whether Mr16 is bipin or not
     * @return true if Mr16 is bipin
     */
    public boolean isTypeBiPin()
    {
        return this.stripType == 2;
    }

    /**
     * Method to check whether device is PWM controller or not
     * @return true if device is PWM controller
     */
    public boolean isPwmController()
    {
        return this.getModelNumber() == 88 && !this.isRepeater();
    }

    /**
     * Method to check whether PWM is with single channel or not
     * @return true if PWM with single channel
     */
    public boolean isPwmControllerWithSingleChannel()
    {
        return this.getModelNumber() == 88 && this.stripType == 3;
    }

    /**
     * Method to check whether device is analog or not
     * @return true if device is analog
     */
    public boolean isAnalogController()
    {
        return this.getModelNumber() == 89;
    }

    /**
     * Method to check whether device is wallwasher or not
     * @return true if device is wallwasher
     */
    public boolean isWallWasher()
    {
        return this.getModelNumber() == 103;
    }

    public boolean isStripTypeC9()
    {
        return this.getStripType() == 76;
    }

    public boolean isStripTypePatioLights()
    {
        return this.getStripType() == 75;
    }

    public boolean isRepeater()
    {
        return this.getDeviceType() == 10 || this.modelNumber == 110;
    }

    public void setDefaultColorAndBrightness(ILColor color, float brightness, boolean shouldNotifyObjectChange)
    {
        if (this.defaultColor != null && this.defaultColor.getColorString().equalsIgnoreCase(color.getColorString())) {
            return;
        }

        this.color = new ILColor(color);
        this.defaultColor = new ILColor(color);

        if (this.defaultBrightness != brightness)
        {
            this.defaultBrightness = brightness;
            this.brightness = brightness;
        }
        this.isDirty = true;

        this.lastUpdated = new Date();
        Log.i(TAG,"setDefaultColorAndBrightness");
        if(shouldNotifyObjectChange)this.notifyObjectChange();
    }

    public boolean isMultiChannelStripController()
    {
        if(this.isStrip() && (this.deviceType == 29 || this.deviceType == 30)) return true;
        else return false;
    }

    public boolean isMultiChannelStripController(int deviceType)
    {
        // Checks the given type rather than the stored one, so setDeviceType can test both the old
        // and new types.
        return this.isStrip() && (deviceType == 29 || deviceType == 30);
    }

    public int getStripChannelCount()
    {
        if(this.isStrip())
        {
            // Channel counts: type 29 has 4 channels and type 30 has 8. Every other type, and
            // every non-strip model, has 0.
            if(this.deviceType == 29) return 4;
            else if(this.deviceType == 30) return 8;
            else return 0;
        }
        else return 0;
    }
    public void saveChannelDetails(final StripControllerChannel stripControllerChannel)
    {
        Log.i(TAG,"SaveChannelDetails:" + this.getStripChannelCount());
        checkAndMigrateStripChannelDetailsFromSchedule();
        List<Integer> directions = this.getArrDirectionsList();
        List<Integer> lengths = this.getArrLengthsList();
        // Both lists are padded with zeros or cut down to the channel count before the channel is
        // written. channelId must be in 1..count. A device that is not a multi-channel strip has a
        // count of 0, so any write throws.
        int required_count = this.getStripChannelCount();
        if(lengths.size()>required_count)
        {
            lengths = lengths.subList(0,required_count);
        }
        else if(lengths.size()<required_count)
        {
            for(int i = lengths.size();i<required_count;i++)
            {
                lengths.add(i,0);
            }
        }

        if(directions.size()>required_count)
        {
            directions = directions.subList(0,required_count);
        }
        else if(directions.size()<required_count)
        {
            for(int i = directions.size();i<required_count;i++)
            {
                directions.add(i,0);
            }
        }

        directions.set(stripControllerChannel.getChannelId()-1,stripControllerChannel.getStripDirection());
        lengths.set(stripControllerChannel.getChannelId()-1,stripControllerChannel.getStripLength());
        setArrLengthDirections(lengths,directions);
    }

    public void setSingleChannelToMultiChannelStripDetails()
    {
        List<Integer> directions = new ArrayList<>();
        List<Integer> lengths = new ArrayList<>();
        int required_count = this.getStripChannelCount();
        // One single-channel length is copied to every channel, capped at 150. For example,
        // stripLength 200 with deviceType 29 gives four channels of 150. setArrLengthDirections
        // then resets stripLength to their sum, 600.
        int maxLength = Math.min(this.stripLength, 150);
        for(int i = 0;i<required_count;i++)
        {
            directions.add(i,this.stripDirection);
            lengths.add(i,maxLength);
        }
        setArrLengthDirections(lengths,directions);
    }

    public void setMultiChannelToSingleChannelStripDetails()
    {
        List<Integer> directions;
        List<Integer> lengths;
        directions = this.getArrDirectionsList();
        lengths = this.getArrLengthsList();
        // The longest channel becomes the single strip; on a tie the earliest channel wins. For
        // example, lengths [20,50,50,10] keep 50 and take the direction at index 1. With no stored
        // lengths, stripLength and stripDirection are left unchanged.
        int maxLength=0,maxIndex=0;
        if(lengths.size()>0)
        {
            maxLength = lengths.get(0);
            for(int i = 1;i<lengths.size();i++)
            {
                if (maxLength < lengths.get(i))
                {
                    maxLength = lengths.get(i);
                    maxIndex = i;
                }
            }
            stripLength=maxLength;
            if(directions.size()>maxIndex)stripDirection = directions.get(maxIndex);
        }
        // The per-channel arrays are reset to "[]" rather than null, so later reads return empty
        // lists.
        arrLengths = new JSONArray().toString();
        arrDirections = new JSONArray().toString();
    }

    public void removeChannelDetails(int channelId)
    {
        checkAndMigrateStripChannelDetailsFromSchedule();
        List<Integer> directions = this.getArrDirectionsList();
        List<Integer> lengths = this.getArrLengthsList();
        int required_count = this.getStripChannelCount();
        if(lengths.size()>required_count)
        {
            lengths = lengths.subList(0,required_count);
        }
        else if(lengths.size()<required_count)
        {
            for(int i = lengths.size();i<required_count;i++)
            {
                lengths.add(i,0);
            }
        }

        if(directions.size()>required_count)
        {
            directions = directions.subList(0,required_count);
        }
        else if(directions.size()<required_count)
        {
            for(int i = directions.size();i<required_count;i++)
            {
                directions.add(i,0);
            }
        }

        // Clearing a channel zeroes its length and direction but keeps its slot, so the other
        // channel ids still line up.
        directions.set(channelId-1,0);
        lengths.set(channelId-1,0);
        setArrLengthDirections(lengths,directions);
    }

    public boolean isOff() {
        return false;
    }

    @Override
    public int compareTo(Object other) {
        Device o = (Device)other;
        // Devices sort by name, ignoring case and ordering digit runs by number. Comparing with a
        // non-Device throws ClassCastException.
        return AlphanumericSortComparator.CASE_INSENSITIVE_NUMERICAL_ORDER.compare(this.name, o.name);
    }

}
