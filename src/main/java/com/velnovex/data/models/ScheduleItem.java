/*
 * Models one lighting schedule: it reads server JSON into fields and a string-keyed metaObject,
 * writes them back out, and packs them into the binary command a device or group receives. Most
 * setters change a field and its metaObject entry together, mark the item dirty, stamp lastUpdated
 * and notify observers, while JSON loading and updateWithObject switch ObjectManager management
 * off around their bulk writes. The command builders branch first on the astro, street-light or
 * AcPwm flags and then on type, reading effect, favorite, preset and swatch data through shared
 * manager singletons. Day masks and clock times are shifted from local time to UTC before packing,
 * and action, schedule and pattern ids are chosen so they do not collide with other schedules that
 * share a group.
 */
package com.velnovex.data.models;

import android.text.TextUtils;

import co.velnovex.logger.Log;

import com.google.gson.internal.bind.util.ISO8601Utils;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.EffectsManager;
import com.velnovex.data.managers.ObjectManager;
import com.velnovex.data.managers.ServerEffectManager;
import com.velnovex.data.managers.ServerPresetManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.managers.SwatchManager;
import com.velnovex.data.utils.AstroHelper;
import com.velnovex.data.utils.JsonHelper;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexSDK.CircadianTimeSlot;
import com.velnovex.sdk.VelnovexSDK.VelnovexColor;
import com.velnovex.sdk.VelnovexSDK.StripRGBColor;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comparable ordering is by local time of day, with sun-relative schedules placed apart from clock
 * schedules; see compareTo.
 */
public class ScheduleItem extends ManagedObject implements Comparable{

    public static final String TAG = ScheduleItem.class.getSimpleName();
    /**
     * Mask of all seven days; setToValue turns it into 127, the default daysOfWeek for new items.
     */
    private static EnumSet dow_all = EnumSet.of(
            DayOfWeek.Sunday,
            DayOfWeek.Monday,
            DayOfWeek.Tuesday,
            DayOfWeek.Wednesday,
            DayOfWeek.Thursday,
            DayOfWeek.Friday,
            DayOfWeek.Saturday);
    /**
     * Effect speed in milliseconds; a value above zero is part of every strip and special effect
     * check below, so leaving it at 0 makes an effect schedule pack as a plain one.
     */
    public int effectSpeedMs = 0;
    /**
     * Effect colors, used only when effectColorIndexList is empty; the command builders turn them
     * into swatch indexes through SwatchManager.
     */
    public List<StripRGBColor> effectColorsList = new ArrayList<>();
    /**
     * Swatch indexes sent for effect schedules; when non-empty they take priority over
     * effectColorsList.
     */
    public List<Integer> effectColorIndexList = new ArrayList<>();
    /**
     * Filled by assignIds or the "actionId" property; commands use only the first entry, or 0 when
     * the list is empty.
     */
    public ArrayList<Integer> actionIds = new ArrayList<Integer>();
    /**
     * Filled by assignIds or the "scheduleId" property; as with actionIds, only the first entry is
     * packed.
     */
    public ArrayList<Integer> scheduleIds = new ArrayList<Integer>();
    /**
     * These three counters are written as schedulesRevision, actionsRevision and patternsRevision
     * by jsonServerRepresentation.
     */
    public int schedulesRV = 1;
    public int actionsRV = 1;
    public int patternsRV = 1;
    public int effectLength = 0;
    /**
     * Offset index for sun-relative schedules; AstroHelper converts it to seconds when a command
     * is built.
     */
    public int timeOffsetIndex;
    /**
     * The command builders treat 2 as a fixed clock time and 0 and 1 as the two sun-relative
     * bases; any other value is packed as time type 3.
     */
    public int astroTimeType;
    /**
     * False only when the properties carry both startDate and endDate, or
     * setCalenderScheduleDetails is called with false.
     */
    public boolean isDaily = true;
    /**
     * Circadian slots in start order; their end times are derived afterwards by updateSlotEndTime.
     */
    public ArrayList<CircadianSlot> slots = new ArrayList<>();
    /**
     * Bit mask of DayOfWeek values, Sunday = 1 up to Saturday = 64.
     */
    public int daysOfWeek;
    /**
     * Selects the command layout; updateWithJSON replaces the JSON value with 4 for a scene, 7 for
     * a theme, 2 for an effect and 3 for a preset.
     */
    public int type;
    public String description;
    /**
     * Mirrors the JSON "properties" object and is sent back under that key, so every entry stored
     * here reaches the server.
     */
    public Map<String, Object> metaObject;
    public ILColor color;
    public int patternId;
    public float brightness;
    /**
     * Epoch milliseconds; most commands use only its local hour and minute.
     */
    public long startTime;
    /**
     * In seconds, as the multiplication by 1000 when endTime is derived shows.
     */
    public long duration;
    public Map<String, Object> properties;
    /**
     * Epoch milliseconds; written to JSON only for schedules that are not astro.
     */
    public long endTime;
    /**
     * Devices are stored as UID strings, or as the device ID in text form when a device has no
     * UID; bulbs() resolves them back to devices.
     */
    private ArrayList<String> bulbUIDs;
    private ArrayList<String> groupUIDs;
    /**
     * Only carried across by updateWithObject and read through getReApply.
     */
    private boolean reapply = false;
    /**
     * When true the packed duration is 0 and assignIds reserves a single id of each kind.
     */
    private boolean mEndDisabled = false;
    /**
     * Date-range bounds in milliseconds; setCalenderScheduleDetails trims them to 00:00 and 23:59
     * local time, while JSON loading keeps the parsed instant as is.
     */
    private long startDateInMillis;
    private long endDateInMillis;
    /**
     * Kept as a string; "0" is the value setDeleteFlag treats as restoring the schedule.
     */
    private String deleteFlag = "0";

    /**
     * Private: instances come from newScheduleItem or objectWithJSON, and both rely on init()
     * running here to create the UID lists and metaObject before anything writes to them.
     */
    private ScheduleItem() {
        new ILColor("8281FF");
        new ILColor("D7EFFF");
        new ILColor("D8FFAA");
        new ILColor("BAFF4D");
        new ILColor("FEFF0E");
        new ILColor("FFA700");
        init();
    }

    /**
     * ORs together the bit of each day, so {Monday, Friday} gives 2 | 32 = 34; an empty set gives
     * 0.
     */
    static int setToValue(EnumSet<DayOfWeek> values) {
        int result = 0;
        for(DayOfWeek dow : values) {
            result |= dow.value();
        }
        return result;
    }

    /**
     * Inverse of setToValue: 34 gives {Monday, Friday}; bits above 64 match no day and are
     * ignored.
     */
    static EnumSet<DayOfWeek> valueToSet(int dows) {
        EnumSet<DayOfWeek> result = EnumSet.noneOf(DayOfWeek.class);
        for(DayOfWeek d : EnumSet.allOf(DayOfWeek.class)) {
            if ((d.value() & dows) != 0) {
                result.add(d);
            }
        }
        return result;
    }

    /**
     * Flags the item as new and clean, so setObjectID and the bulb-adding methods skip listener
     * notification while isNew stays true.
     */
    public static ScheduleItem newScheduleItem() {

        ScheduleItem result;

        result = new ScheduleItem();
        result.isNew = true;
        result.isDeleted = false;
        result.isDirty = false;

        return result;

    }

    /**
     * Returns null and logs when the JSON is null or serializes to an empty string; otherwise
     * starts from the init() defaults and overlays them with updateWithJSON.
     */
    public static ScheduleItem objectWithJSON(JSONObject jsonObj) {

        ScheduleItem result;

        result = null;
        if ((jsonObj != null) && (!jsonObj.toString().isEmpty())) {
            result = new ScheduleItem();
            result.updateWithJSON(jsonObj);
        } else {
            Log.e(TAG, "Invalid JSON parameter - " + jsonObj);
        }

        return result;
    }

    /**
     * Defaults: every day of the week, a start at the current time, a 60 second duration and an
     * end 60 000 ms after the start.
     */
    private void init() {

        bulbUIDs = new ArrayList<String>();
        groupUIDs = new ArrayList<String>();
        daysOfWeek = setToValue(dow_all);
        startTime = Calendar.getInstance().getTimeInMillis();
        duration = 60;
        endTime = startTime + (60 * 1000);
        metaObject = new HashMap<String, Object>();

    }

    public void setDescription(String desc) {
        description = desc;
    }

    /**
     * True if any resolvable device is a strip and an effect speed is set; UIDs that bulbs()
     * cannot resolve are skipped.
     */
    public boolean isStripEffect() {
        boolean result = false;
        List<Device> deviceList = this.bulbs();
        for (Device device : deviceList) {
            if (device.isStrip() && (effectSpeedMs > 0)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * A missing key yields null, whose unboxing throws and is caught, so the result is false; a
     * non-Boolean value fails the cast and also gives false.
     */
    public boolean isCustomColorSupported() {
        boolean isCustomColorSupported = false;
        try {
            isCustomColorSupported = (Boolean) metaObject.get("isCustomColorSupported");
        } catch (Throwable e) {
        }
        return isCustomColorSupported;
    }

    /**
     * Asks the effect rather than the devices: it needs an effect that resolves and reports itself
     * as a strip effect, plus a positive speed.
     */
    public boolean isStripEffectSchedule() {
        boolean result = false;
        Effect effect = this.parseEffect();
        if (effect != null && effect.isStripEffect() && (effectSpeedMs > 0)) {
            result = true;
        }
        return result;
    }

    /**
     * Items that qualify under isMr16EffectSchedule are excluded, so the two checks never hold
     * together for the same item.
     */
    public boolean isSpecialEffectSchedule() {
        boolean result = false;
        Effect effect = this.parseEffect();
        if (effect != null && !isMr16EffectSchedule() && effect.isSpecialEffect() && (effectSpeedMs > 0)) {
            result = true;
        }
        return result;
    }

    /**
     * True when there is at least one device and the effect is special, and either the effect
     * reports isEffectNewMr16 or any device reports isMr16.
     */
    public boolean isMr16EffectSchedule() {
        boolean result = false;
        List<Device> deviceList = this.bulbs();
        Effect effect = this.parseEffect();
        if (deviceList.size()>0 && effect.isSpecialEffect()) {
            if (effect.isEffectNewMr16()) {
                result = true;
            } else {
                for (Device device : deviceList) {
                    if (device.isMr16()) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Requires an astro schedule; when a gateway is configured the socket manager must also report
     * the new astro feature, and then any device with an astronomical timer on firmware 446 or
     * later qualifies.
     */
    public boolean isAstroNewSchedule() {
        if (!isAstroSchedule()) return false;
        if (SocketManager.sharedManager().isGatewayConfigured() && !SocketManager.sharedManager().isNewAstroFeatureSupportedInThisBsp()) return false;
        List<Device> deviceList = this.bulbs();
        if (deviceList.size() > 0) {
            for (Device device : deviceList) {
                if (device.isAstronomicalTimer() && device.getCurrentFirmwareNumber() >= 446) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same device test as isAstroNewSchedule but without the gateway check;
     * isAstroNetworkScheduleAvailable uses it to choose between 64 and 10 action ids.
     */
    public boolean isAstroScheduleNewLimitSupported() {
        if (!isAstroSchedule()) return false;
        List<Device> deviceList = this.bulbs();
        if (deviceList.size() > 0) {
            for (Device device : deviceList) {
                if (device.isAstronomicalTimer() && device.getCurrentFirmwareNumber() >= 446) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Delegates to the parsed effect and gives false when no effect resolves.
     */
    public boolean isCandleLightEffectSchedule() {
        boolean result = false;
        Effect effect = this.parseEffect();
        if (effect != null) {
            result = effect.isBulbCandleLightEffect();
        }
        return result;
    }

    /**
     * A missing "effect" key makes Integer.parseInt(null) throw NumberFormatException, so the name
     * lookups then run with null. For names, the strip catalogue is tried first, but only when
     * isStripEffect finds a strip device with a speed set; otherwise, or if that finds nothing,
     * the general catalogue is used.
     */
    public Effect parseEffect() {
        String effectTitle = this.metaObjectValueForKey("effect");
        Effect effect;
        try {
            // the stored value is either an effect index or an effect name
            int effectIndex = Integer.parseInt(effectTitle);
            effect = ServerEffectManager.sharedInstance().getEffectForIndex(effectIndex);
        } catch (NumberFormatException e) {
            Effect stripEffect = null;
            if (isStripEffect()) {
                stripEffect = ServerEffectManager.sharedInstance().getStripEffectForName(effectTitle);
            }
            effect = (stripEffect == null) ? ServerEffectManager.sharedInstance().getEffectForName(effectTitle) : stripEffect;
        }
        return effect;
    }

    /**
     * Returns jsonServerRepresentation unchanged; nothing is added for local use.
     */
    @Override
    public JSONObject jsonRepresentation() {

        JSONObject result;

        result = this.jsonServerRepresentation();

        return result;
    }

    /**
     * Builds the object sent to the server. An exception is logged and the partly filled object is
     * still returned, so callers can receive an object missing the later keys.
     */
    public JSONObject jsonServerRepresentation() {

        JSONObject result;

        result = new JSONObject();

        this.updateJSONObjectWithManagedFields(result);

        try {
            result.put("actionsRevision", actionsRV);
            result.put("daysOfWeek", daysOfWeek);
            result.put("description", description);
            // The stored UID strings go out as they are, including ones that no longer resolve to
            // a device.
            result.put("devices", new JSONArray(bulbUIDs));
            result.put("duration", duration);
            result.put("patternsRevision", patternsRV);

            JSONObject propObj = null;
            JSONObject jsonMetaObject;

            // Going through toString gives "properties" a JSONObject parsed from text rather than
            // one built around the live map.
            jsonMetaObject = new JSONObject(metaObject);
            propObj = new JSONObject(jsonMetaObject.toString());
            result.put("properties", propObj);

            result.put("schedulesRevision", schedulesRV);
            // must use UTC time for this particular JSONObject
            SimpleDateFormat sdfDate = null;
            TimeZone tz = TimeZone.getTimeZone("UTC");
            // The quoted 'Z' is only a literal, so it is correct only because the UTC zone is set
            // on the next lines.
            sdfDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sdfDate.setTimeZone(tz);
            String strStartDateUTC = sdfDate.format(new Date(startTime));
            String strEndDateUTC = sdfDate.format(new Date(endTime));
            // Astro schedules send no endTime and send startTime only at a fixed time
            // (astroTimeType 2); sun-relative ones are timed by the offset and timeType properties
            // instead.
            if (isAstroSchedule()){
                if(astroTimeType == 2){
                    result.put("startTime", strStartDateUTC);
                }
            }else{
                result.put("startTime", strStartDateUTC);
                result.put("endTime", strEndDateUTC);
            }

            result.put("type", type);

        } catch (Exception e) {
            Log.e(TAG, "Unable to create JSON representation; exception=" + e);
        }

        return result;
    }

    /**
     * Overlays this item with server JSON. Management is paused, top-level fields and each known
     * property are read, and each property is also copied into metaObject so it can be sent back.
     * Any exception inside the try stops reading of every later key, but management is still
     * re-enabled after the catch.
     */
    @Override
    public void updateWithJSON(JSONObject jsonObj) {

        if ((jsonObj != null) && (!jsonObj.toString().isEmpty())) {
            // disable management by the ObjectManager
            if (this.getObjectManager() != null) {
                this.getObjectManager().disableManagement(this);
            }
            Log.d(TAG, "JSONObject=" + jsonObj.toString());
            // handle fields managed by the ObjectManager
            this.updateManagedFieldsWithJSON(jsonObj);
            // update additional attributes
            try {
                // handle "id" elements
                this.setObjectID(jsonObj.optString("objectID"));
                this.setUID(jsonObj.optString("uid"));

                // handle state fields
                isNew = jsonObj.optBoolean("isNew");
                // optBoolean gives false for missing keys, so JSON without these flags marks the
                // item as saved, clean and not deleted.
                isDeleted = jsonObj.optBoolean("isDeleted");
                isDirty = jsonObj.optBoolean("isDirty");
                this.lastUpdated = new Date();

                // construct list of included bulbs
                JSONArray jsonArray = jsonObj.optJSONArray("devices");

                // Device UIDs are appended to the current list rather than replacing it.
                for (int i = 0; i < jsonArray.length(); i++) {
                    this.bulbUIDs.add(jsonArray.getString(i));
                }

                // parse date
                Date date = null;
                // The start is read before endTime and the time slots because an empty endTime and
                // shouldUseAsItIsSlot both derive from startTime.
                if(jsonObj.has("startTime")){
                    String strStartDate = jsonObj.optString("startTime");
                    try {
                        date = ISO8601Utils.parse(strStartDate, new ParsePosition(0));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    if(date!=null){
                        startTime = date.getTime();
                    }
                }
                // A missing duration reads as 0 seconds.
                duration = jsonObj.optInt("duration");

                if(jsonObj.has("endTime")){
                    String strEndDate = jsonObj.optString("endTime");
                    // An empty endTime is rebuilt from the start: a start at 08:00 with duration
                    // 1800 gives 08:30.
                    if(TextUtils.isEmpty(strEndDate)){
                        endTime = startTime +(duration*1000);
                    }
                    else {
                        try {
                            date = ISO8601Utils.parse(strEndDate, new ParsePosition(0));
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        if (date != null) {
                            endTime = date.getTime();
                        }
                    }
                }
                // The type read here is overridden below in order: scene gives 4, theme 7, an
                // effect other than "0" gives 2 and a preset other than "0" gives 3, so a preset
                // wins when both an effect and a preset are present.
                type = jsonObj.optInt("type");
                JSONObject propObj = jsonObj.optJSONObject("properties");
                if (propObj.has("color")) {
                    String colorController = propObj.getString("color");
                    // get the schedule color
                    color = new ILColor(colorController);
                }
                if (propObj.has("brightness")) {
                    float brightnessController = (float) propObj.optDouble("brightness");
                    // get the schedule brightness
                    brightness = brightnessController;
                }

                if (propObj.has("scene")) {
                    metaObject.put("scene", propObj.optString("scene"));
                    metaObject.put("type", 4);
                    type = 4;
                }

                if (propObj.has("theme")) {
                    metaObject.put("theme", propObj.optString("theme"));
                    metaObject.put("type", 7);
                    type = 7;
                }

                // Runs after scene and theme, so an explicit property type replaces their
                // metaObject "type" entry, though not the type field.
                if (propObj.has("type")) {
                    metaObject.put("type", propObj.optInt("type"));
                }

                if (propObj.has("whites_name")) {
                    try{
                        metaObject.put("whites_name", propObj.optString("whites_name"));
                    }
                    catch(Exception e){
                        metaObject.put("whites_name", propObj.optInt("whites_name"));
                    }

                }


                // The effect is stored even when it is "0", so parseEffect can still look it up;
                // only the type switch depends on the value.
                if (propObj.has("effect")) {
                    String effectTitle = propObj.optString("effect");
                    metaObject.put("effect", effectTitle);
                    // make it effect only if effect title is not 0
                    if (!"0".equals(effectTitle)) {
                        metaObject.put("type", 2);
                        type = 2;
                    }
                }

                if (propObj.has("preset")) {
                    String presetTitle = propObj.optString("preset");
                    metaObject.put("preset", presetTitle);
                    // make it preset only if preset title is not 0
                    if (!"0".equals(presetTitle)) {
                        metaObject.put("type", 3);
                        type = 3;
                    }
                }

                if (propObj.has("off_automation")) {
                    metaObject.put("off_automation", propObj.optBoolean("off_automation"));
                }

                if (propObj.has("on_automation")) {
                    metaObject.put("on_automation", propObj.optBoolean("on_automation"));
                }

                if (propObj.has("color")) {
                    metaObject.put("color", propObj.optString("color"));
                }

                if (propObj.has("brightness")) {
                    metaObject.put("brightness", propObj.optDouble("brightness"));
                }

                // Without a description, random_uid is stored under "description", which is the
                // key getRandomUid reads first.
                if (propObj.has("description")) {
                    metaObject.put("description", propObj.optString("description"));
                } else if (propObj.has("random_uid")) {
                    metaObject.put("description", propObj.optString("random_uid"));
                }
                if (propObj.has("isNetworkSchedule")) {
                    metaObject.put("isNetworkSchedule", propObj.optBoolean("isNetworkSchedule"));
                }

                if (propObj.has("isVirtualGroupSchedule")) {
                    metaObject.put("isVirtualGroupSchedule", propObj.optBoolean("isVirtualGroupSchedule"));
                }

                if (propObj.has("virtualGroupId")) {
                    metaObject.put("virtualGroupId", propObj.optInt("virtualGroupId"));
                }

                if (propObj.has("isGatewaySchedule")) {
                    metaObject.put("isGatewaySchedule", propObj.optBoolean("isGatewaySchedule"));
                }
                
                if (propObj.has("is_light_setting_schedule")) {
                    metaObject.put("is_light_setting_schedule", propObj.optBoolean("is_light_setting_schedule"));
                }

                // Reset to daily on every load; only a complete date range below makes the
                // schedule dated.
                isDaily = true;

                // Both bounds must be present. A bound that fails to parse is logged, and its
                // metaObject entry and millisecond field keep their previous values.
                if (propObj.has("startDate") && propObj.has("endDate")) {
                    isDaily = false;
                    String startDateStr = propObj.optString("startDate");
                    String endDateStr = propObj.optString("endDate");
                    try {
                        Date startDate = ISO8601Utils.parse(startDateStr, new ParsePosition(0));
                        metaObject.put("startDate", startDateStr);
                        startDateInMillis = startDate.getTime();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Date endDate = ISO8601Utils.parse(endDateStr, new ParsePosition(0));
                        metaObject.put("endDate", endDateStr);
                        endDateInMillis = endDate.getTime();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (propObj.has("yearRange")) {
                    metaObject.put("yearRange", propObj.optString("yearRange"));
                }

                // A non-numeric offset leaves timeOffsetIndex unchanged but is still stored as
                // text, while a non-numeric timeType throws into the outer catch and ends the
                // load.
                if (propObj.has("isAstroSchedule")) {
                    metaObject.put("isAstroSchedule", propObj.optString("isAstroSchedule"));

                    if (propObj.has("offset")) {
                        try{
                            timeOffsetIndex = Integer.parseInt(propObj.optString("offset"));
                        }
                        catch (Exception e){
                        }
                        metaObject.put("offset", propObj.optString("offset"));
                    }

                    if (propObj.has("timeType")) {
                        astroTimeType = Integer.parseInt(propObj.optString("timeType"));
                        metaObject.put("timeType", propObj.optString("timeType"));
                    }

                }

                // Street-light and AcPwm schedules carry the same offset and timeType properties
                // as astro ones and are read the same way.
                if (propObj.has("isStreetLightSchedule") || propObj.has("isAcPwmSchedule")) {

                    if (propObj.has("isStreetLightSchedule")) {
                        metaObject.put("isStreetLightSchedule", propObj.optString("isStreetLightSchedule"));
                    }

                    if (propObj.has("isAcPwmSchedule")) {
                        metaObject.put("isAcPwmSchedule", propObj.optString("isAcPwmSchedule"));
                    }

                    if (propObj.has("offset")) {
                        try{
                            timeOffsetIndex = Integer.parseInt(propObj.optString("offset"));
                        }
                        catch (Exception e){
                        }
                        metaObject.put("offset", propObj.optString("offset"));
                    }

                    if (propObj.has("timeType")) {
                        astroTimeType = Integer.parseInt(propObj.optString("timeType"));
                        metaObject.put("timeType", propObj.optString("timeType"));
                    }

                }

                if (propObj.has("isAstroDefaultSchedule")) {
                    metaObject.put("isAstroDefaultSchedule", propObj.optString("isAstroDefaultSchedule"));
                }

                if (propObj.has("isSmartPlugSchedule")) {
                    metaObject.put("isSmartPlugSchedule", propObj.optString("isSmartPlugSchedule"));
                }

                // colors and colorIndexes arrive as JSON array text inside a string; they are
                // parsed into the effect lists and the raw text is kept in metaObject.
                if (propObj.has("colors")) {
                    metaObject.put("colors", propObj.optString("colors"));
                    JSONArray array = new JSONArray(propObj.optString("colors"));
                    effectColorsList = JsonHelper.getEffectColorsFromArray(array);
                }

                if (propObj.has("colorIndexes")) {
                    metaObject.put("colorIndexes", propObj.optString("colorIndexes"));
                    JSONArray array = new JSONArray(propObj.optString("colorIndexes"));
                    effectColorIndexList = getIntListFromJson(array);
                }

                if (propObj.has("isCustomColorSupported")) {
                    metaObject.put("isCustomColorSupported", propObj.optBoolean("isCustomColorSupported"));
                }

                // A non-numeric speed or strip length is logged and the previous value stays in
                // place.
                if (propObj.has("speedMs")) {
                    metaObject.put("speedMs", propObj.optString("speedMs"));
                    try {
                        effectSpeedMs = Integer.parseInt(propObj.optString("speedMs"));
                    } catch (Exception e) {
                        Log.i(TAG, e.getMessage());
                    }
                }

                if (propObj.has("stripLength")) {
                    metaObject.put("stripLength", propObj.optString("stripLength"));
                    try {
                        effectLength = Integer.parseInt(propObj.optString("stripLength"));
                    } catch (Exception e) {
                        Log.i(TAG, e.getMessage());
                    }
                }

                // Missing keys read as 0, so JSON without daysOfWeek leaves the schedule with no
                // days selected.
                this.daysOfWeek = jsonObj.optInt("daysOfWeek");
                this.schedulesRV = jsonObj.optInt("timeRevision");
                this.actionsRV = jsonObj.optInt("actionsRevision");
                this.patternsRV = jsonObj.optInt("patternsRevision");

                // actionId and scheduleId arrive as JSON array text and become the id lists whose
                // first entries the command builders pack.
                if (propObj.has("actionId")) {
                    metaObject.put("actionId", propObj.optString("actionId"));
                    JSONArray array = new JSONArray(propObj.optString("actionId"));
                    actionIds = getIntListFromJson(array);
                }

                if (propObj.has("scheduleId")) {
                    metaObject.put("scheduleId", propObj.optString("scheduleId"));
                    JSONArray array = new JSONArray(propObj.optString("scheduleId"));
                    scheduleIds = getIntListFromJson(array);
                }

                // patternId, end_disabled and deleteFlag use the strict getters, so a value of the
                // wrong type throws into the outer catch and ends the load.
                if (propObj.has("patternId")) {
                    metaObject.put("patternId", propObj.optInt("patternId"));
                    patternId = propObj.getInt("patternId");
                }

                if (propObj.has("end_disabled")) {
                    metaObject.put("end_disabled", propObj.optBoolean("end_disabled"));
                    mEndDisabled = propObj.getBoolean("end_disabled");
                }

                if (propObj.has("deleteFlag")) {
                    metaObject.put("deleteFlag", propObj.optString("deleteFlag"));
                    deleteFlag = propObj.getString("deleteFlag");
                }

                if (propObj.has("deletedGroupIDs")) {
                    metaObject.put("deletedGroupIDs", propObj.optString("deletedGroupIDs"));
                }

                if (propObj.has("isDisabled")) {
                    metaObject.put("isDisabled", propObj.optString("isDisabled"));
                }


                // The slot list is spread over timeSlots_0 to timeSlots_4 as setCircadianSlot
                // writes it; reading the keys in order appends the slots in their original order.
                if(propObj.has("timeSlots_0")){
                    setSlotFromJson(propObj, "timeSlots_0");
                }
                if(propObj.has("timeSlots_1")){
                    setSlotFromJson(propObj, "timeSlots_1");
                }
                if(propObj.has("timeSlots_2")){
                    setSlotFromJson(propObj, "timeSlots_2");
                }
                if(propObj.has("timeSlots_3")){
                    setSlotFromJson(propObj, "timeSlots_3");
                }
                if(propObj.has("timeSlots_4")){
                    setSlotFromJson(propObj, "timeSlots_4");
                }
                // End times need the complete list and the duration, so they are derived only
                // after all five keys are read.
                updateSlotEndTime();

                if (propObj.has("platform")) {
                    metaObject.put("platform", propObj.getString("platform"));
                }
                if (propObj.has("stripDirections")) {
                    metaObject.put("stripDirections", propObj.optString("stripDirections"));
                }
                if (propObj.has("stripTypes")) {
                    metaObject.put("stripTypes", propObj.optString("stripTypes"));
                }
                if (propObj.has("stripLengths")) {
                    metaObject.put("stripLengths", propObj.optString("stripLengths"));
                }
                if (propObj.has("isSlaveDetailSchedule")) {
                    metaObject.put("isSlaveDetailSchedule", propObj.optString("isSlaveDetailSchedule"));
                }

            } catch (Exception e) {
                Log.e(TAG, "Unable to update with JSON object; exception=" + e);
            }
            // enable management by the ObjectManager
            if (this.getObjectManager() != null) {
                this.getObjectManager().enableManagement(this);
            }
        } else {
            Log.e(TAG, "Invalid JSON parameter - " + jsonObj);
        }

    }

    /**
     * Gives each slot an end time. A single slot ends duration seconds after its start; otherwise
     * each slot ends where the next one starts and the last one ends duration seconds after the
     * first slot's start. With duration 3600 and slots at 08:00, 08:20 and 08:40 the ends are
     * 08:20, 08:40 and 09:00. If the last slot starts after that point its end is left unset.
     */
    private void updateSlotEndTime(){
        if(slots.size()>0) {
            for (int i = 0; i < slots.size(); i++) {
                if(slots.size()==1) {
                    Date date = new Date(slots.get(i).getStartTime().getTime() + (duration * 1000));
                    slots.get(i).setEndTime(date);
                }
                else if (i < (slots.size()-1)) {
                    slots.get(i).setEndTime(slots.get(i + 1).getStartTime());
                } else {
                    long diff = slots.get(i).getStartTime().getTime() - slots.get(0).getStartTime().getTime();
                    long lastSlotDuration = (duration * 1000) - diff;
                    if (lastSlotDuration >= 0) {
                        Date date = new Date(slots.get(i).getStartTime().getTime() + lastSlotDuration);
                        slots.get(i).setEndTime(date);
                    }
                }
            }
        }
    }

    /**
     * The raw text is stored before parsing because getDateFromStartTime, through
     * shouldUseAsItIsSlot, reads timeSlots_0 from metaObject. The text "nil" marks an unused key.
     * Each entry needs startTime, color, brg and timeSeg; a bad entry stops the rest of that key,
     * and the slots already added stay.
     */
    private void setSlotFromJson(JSONObject propObj, String key){
        if(propObj.has(key)) {
            String timeslots = propObj.optString(key);
            metaObject.put(key, timeslots);
            if(!timeslots.equalsIgnoreCase("nil")){
                try {
                    JSONArray jsonArray = new JSONArray(timeslots);
                    for(int j=0;j<jsonArray.length();j++){
                        JSONObject jsonObject = jsonArray.getJSONObject(j);
                        slots.add(new CircadianSlot(getDateFromStartTime(jsonObject.getString("startTime")), jsonObject.getInt("color"), jsonObject.getInt("brg"), jsonObject.getInt("timeSeg")));
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Server form of the slots: each start time as a UTC ISO string, with the brg, timeSeg and
     * color indexes as numbers; an empty list gives an empty array.
     */
    public JSONArray getSlotsArray(List<CircadianSlot> slots){
        JSONArray jsonArray = new JSONArray();
        if(slots.size()>0){
            for(CircadianSlot slot : slots){
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("startTime", getStartTimeFromDate(slot.getStartTime()));
                    jsonObject.put("brg", slot.getBrightnessIndex());
                    jsonObject.put("timeSeg", slot.getTimeSegment());
                    jsonObject.put("color", slot.getColorIndex());
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return jsonArray;
    }
    /**
     * Gateway form: the same three indexes, sent as strings, and no start time.
     */
    public JSONArray getGatewaySlotsArray(List<CircadianSlot> slots){
        JSONArray jsonArray = new JSONArray();
        if(slots.size()>0){
            for(CircadianSlot slot : slots){
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("timeSeg", String.valueOf(slot.getTimeSegment()));
                    jsonObject.put("color", String.valueOf(slot.getColorIndex()));
                    jsonObject.put("brg", String.valueOf(slot.getBrightnessIndex()));
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return jsonArray;
    }

    /**
     * Formats in UTC, so 09:30 local in a zone five hours ahead of UTC ends in T04:30:00Z.
     */
    public String getStartTimeFromDate(Date date){
        return getTimeInUTC(date.getTime());
    }

    /**
     * Parses the ISO text as an absolute instant. When shouldUseAsItIsSlot reports that the first
     * stored slot's year or time of day differs from startTime, the text is parsed again with a
     * pattern whose quoted 'Z' is only a literal, so its clock digits are read as local time.
     * Returns null if parsing throws.
     */
    public Date getDateFromStartTime(String strDate){
        Date date = null;
        try {
            date = ISO8601Utils.parse(strDate, new ParsePosition(0));
            if(shouldUseAsItIsSlot()) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                date = simpleDateFormat.parse (strDate);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Compares the first slot of timeSlots_0 with startTime after moving both to 1 January of
     * their own year, so only the year and time of day count. Returns false when the key is
     * missing or "nil", or when anything fails to parse.
     */
    private boolean shouldUseAsItIsSlot(){
        boolean shouldUse = false;
        try {
            String timeslots = (String) metaObject.get("timeSlots_0");
            if(!timeslots.equalsIgnoreCase("nil")){
                JSONArray jsonArray = new JSONArray(timeslots);
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                Date slotDate = ISO8601Utils.parse(jsonObject.getString("startTime"), new ParsePosition(0));
                Calendar cal = Calendar.getInstance();
                Calendar c1 = Calendar.getInstance();
                cal.setTimeInMillis(slotDate.getTime());
                cal.set(Calendar.DATE, 1);
                cal.set(Calendar.MONTH, 0);
                c1.setTimeInMillis(startTime);
                c1.set(Calendar.DATE, 1);
                c1.set(Calendar.MONTH, 0);
                if(cal.getTimeInMillis() != c1.getTimeInMillis()){
                    shouldUse = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return shouldUse;
    }

    /**
     * Copies another item's state into this one only when both objectIDs are non-empty and equal
     * ignoring case. Lists, maps and the color are assigned by reference, so both items share them
     * afterwards, and removeEffectDetails on one clears the other's effect lists too. Fields not
     * assigned here, such as endTime and slots, keep this item's values.
     */
    public void updateWithObject(ScheduleItem schedule) {

        if (schedule == null) {
            Log.e(TAG, "Invalid parameter: " + schedule);
            return;
        }

        if ((this.getObjectID() == null) || (this.getObjectID().isEmpty())) {
            Log.e(TAG, "Invalid managed object: objectID=" + this.getObjectID());
            return;
        }

        if ((schedule.getObjectID() == null) || (schedule.getObjectID().isEmpty())) {
            Log.e(TAG, "Invalid object parameter: objectID=" + schedule.getObjectID());
            return;
        }

        // verify that objectID values match
        if (!this.getObjectID().equalsIgnoreCase(schedule.getObjectID())) {
            Log.e(TAG, "Manage ID values do not match: objectID=" + this.getObjectID() + " objectID=" + schedule.getObjectID());
            return;
        }

        // disable management by the ObjectManager
        if (this.getObjectManager() != null) {
            this.getObjectManager().disableManagement(this);
        }

        // handle fields managed by the ObjectManager
        ManagedObject.copyManagedFields(schedule, this);

        // update additional attributes
        this.bulbUIDs = schedule.bulbUIDs;
        this.startTime = schedule.startTime;
        this.duration = schedule.duration;
        this.color = schedule.color;
        this.brightness = schedule.brightness;
        this.daysOfWeek = schedule.daysOfWeek;
        this.type = schedule.type;
        this.metaObject = schedule.metaObject;
        this.description = schedule.description;
        this.properties = schedule.properties;
        this.actionIds = schedule.actionIds;
        this.scheduleIds = schedule.scheduleIds;
        this.patternId = schedule.patternId;
        this.timeOffsetIndex = schedule.timeOffsetIndex;
        this.startDateInMillis = schedule.startDateInMillis;
        this.endDateInMillis = schedule.endDateInMillis;
        this.astroTimeType = schedule.astroTimeType;
        this.effectSpeedMs = schedule.effectSpeedMs;
        this.effectLength = schedule.effectLength;
        this.effectColorsList = schedule.effectColorsList;
        this.effectColorIndexList = schedule.effectColorIndexList;

        isDaily = schedule.isDaily;
        mEndDisabled = schedule.mEndDisabled;
        reapply = schedule.reapply;

        // enable management by the ObjectManager
        if (this.getObjectManager() != null) {
            this.getObjectManager().enableManagement(this);
        }

    }

    @Override
    public void notifyAdded() {

        super.notifyAdded();

    }

    /**
     * Each addBulb can notify on its own; afterwards the item is marked dirty and, when it is not
     * new, notified once more even if every device was already present.
     */
    public void addBulbsArray(List<Device> deviceList) {

        for (Device device : deviceList) {
            this.addBulb(device);
        }

        this.isDirty = true;
        this.lastUpdated = new Date();

        if (this.isNew) {
            // no management actions required
        } else {
            // notify all pertinent listeners (parent graph, selection controller, etc)
            this.notifyObjectChange();
        }

    }

    /**
     * Stores the UID when there is one, otherwise the device ID as text, and skips values already
     * listed; bulbs() later tries numeric strings as device IDs first.
     */
    public void addBulb(Device bulb) {

        if (bulb.getUID() != null) {
            if (!this.bulbUIDs.contains(bulb.getUID())) {
                this.bulbUIDs.add(String.valueOf(bulb.getUID()));
                this.isDirty = true;
                this.lastUpdated = new Date();
                if (this.isNew) {
                    // no management actions required
                } else {
                    // notify all pertinent listeners (parent graph, selection controller, etc)
                    this.notifyObjectChange();
                }
            }
        } else {
            if (!this.bulbUIDs.contains(String.valueOf(bulb.getDeviceID()))) {
                this.bulbUIDs.add(String.valueOf(bulb.getDeviceID()));
                this.isDirty = true;
                this.lastUpdated = new Date();
                if (this.isNew) {
                    // no management actions required
                } else {
                    // notify all pertinent listeners (parent graph, selection controller, etc)
                    this.notifyObjectChange();
                }
            }
        }

    }

    /**
     * Null groups and group IDs already listed are ignored.
     */
    public void addGroup(Group group) {

        if (group != null && !groupUIDs.contains(String.valueOf(group.getGroupID()))) {
            groupUIDs.add(String.valueOf(group.getGroupID()));
        }
    }

    /**
     * Resolves stored strings to devices: a numeric string is looked up as a device ID and then as
     * a UID, and a non-numeric one makes parseInt throw and is looked up as a UID. Unresolved
     * entries are dropped, so the result can be shorter than getBulbCount().
     */
    public ArrayList<Device> bulbs() {

        ArrayList<Device> result;
        Device device;

        result = new ArrayList<Device>();
        for (String uid : this.bulbUIDs) {
            try{
                device = ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(Integer.parseInt(uid));
                if (device != null) {
                    result.add(device);
                } else{
                    device = ConfigurationManager.sharedInstance().configuration.deviceByUID(uid);
                    if (device != null) {
                        result.add(device);
                    }
                }
            }catch (Exception e){
                device = ConfigurationManager.sharedInstance().configuration.deviceByUID(uid);
                if (device != null) {
                    result.add(device);
                }
            }
        }

        return result;
    }

    /**
     * Same resolution as bulbs(), mapped to each device's group without duplicates: devices found
     * by numeric ID use groupByDeviceID, devices found by UID use their group UID.
     */
    public ArrayList<Group> groups() {

        ArrayList<Group> result;
        Group group;
        Device device;
        int deviceId;

        result = new ArrayList<Group>();
        for (String uid : this.bulbUIDs) {
            try{
                deviceId = Integer.parseInt(uid);
                if(ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(deviceId) != null) {
                    group = ConfigurationManager.sharedInstance().configuration.groupByDeviceID(deviceId);
                    if (group != null) {
                        if(!result.contains(group))result.add(group);
                    }
                }
                else{
                    device = ConfigurationManager.sharedInstance().configuration.deviceByUID(uid);
                    if (device != null) {
                        group = ConfigurationManager.sharedInstance().configuration.groupByUID(device.getGroupUID());
                        if (group != null) {
                            if(!result.contains(group))result.add(group);
                        }
                    }
                }
            }catch (Exception e){
                device = ConfigurationManager.sharedInstance().configuration.deviceByUID(uid);
                if (device != null) {
                    group = ConfigurationManager.sharedInstance().configuration.groupByUID(device.getGroupUID());
                    if (group != null) {
                        if(!result.contains(group))result.add(group);
                    }
                }
            }

        }

        return result;
    }

    /**
     * Counts stored references, including ones bulbs() cannot resolve.
     */
    public int getBulbCount() {

        int result;

        result = this.bulbUIDs.size();

        return result;
    }

    /**
     * Setting the same value again does nothing; a change marks the item dirty and notifies
     * listeners only once the item is no longer new.
     */
    @Override
    public void setObjectID(String value) {

        // test if value is unchanged
        if ((super.getObjectID()) != null && (super.getObjectID().equals(value))) {
            // no changes
        } else {
            super.setObjectID(value);
            // set isDirty flag and time stamp
            this.isDirty = true;
            this.lastUpdated = new Date();
            // notify listeners if appropriate
            if (this.isNew) {
                // if isNew == true, no action required
            } else {
                // notify listeners of changes
                this.notifyObjectChange();
            }
        }

    }

    /**
     * Like setObjectID, but listeners are never notified, even for items that are not new.
     */
    @Override
    public void setUID(String value) {

        // test if value is unchanged
        if ((super.getUID() != null) && (super.getUID().equals(value))) {
            // no changes
        } else {
            super.setUID(value);
            // set isDirty flag and time stamp
            this.isDirty = true;
            this.lastUpdated = new Date();
            if (this.isNew) {
                // if isNew == true, no action required
            }
        }

    }

    /**
     * These time setters notify even while isNew is true, and changing the start does not move
     * endTime along with it.
     */
    public void setStartTime(Date value) {

        startTime = value.getTime();
        this.isDirty = true;
        this.lastUpdated = new Date();
        this.notifyObjectChange();

    }

    /**
     * Types 5 and 6 always get 60 seconds whatever is passed, so set the type first: with type 6,
     * setDuration(3600) stores 60.
     */
    public void setDuration(long d) {
        duration = d;

        if(type == 5 || type == 6){
            duration = 60;
        }
        this.isDirty = true;
        this.lastUpdated = new Date();
        this.notifyObjectChange();
    }

    public void setEndTime(Date value) {

        endTime = value.getTime();
        this.isDirty = true;
        this.lastUpdated = new Date();
        this.notifyObjectChange();

    }

    /**
     * Compares colour strings ignoring case and skips an unchanged colour; arg must not be null
     * because its string is read on both paths.
     */
    public void setColor(ILColor arg) {

        if (this.color != null && this.color.getColorString().equalsIgnoreCase(arg.getColorString())) {
            // no changes
        } else {
            this.color = arg;
            this.metaObject.put("color", this.color.getColorString());
            this.isDirty = true;
            this.lastUpdated = new Date();

            this.notifyObjectChange();
        }

    }

    /**
     * Stores the index or name as given; parseEffect decides later which of the two it is.
     */
    public void setEffectId(String effect) {

        this.metaObject.put("effect", effect);
        this.isDirty = true;
        this.lastUpdated = new Date();

        this.notifyObjectChange();

    }

    /**
     * speedMs and stripLength are stored as integers here, whereas JSON loading stores them as
     * strings; colorIndexes is stored as JSON array text, the form updateWithJSON parses.
     */
    public void setEffectDetailsWithCustomColorSupport(int speedms, int length, List<Integer> list, boolean isCustomColorSupported) {
        effectSpeedMs = speedms;
        effectLength = length;
        effectColorIndexList = list;
        metaObject.put("isCustomColorSupported", isCustomColorSupported);
        metaObject.put("speedMs", speedms);
        metaObject.put("colorIndexes", getJsonArray(effectColorIndexList).toString());
        metaObject.put("stripLength", length);
        isDirty = true;
        notifyObjectChange();
    }

    /**
     * Clears the lists in place and drops their metaObject keys; the isCustomColorSupported entry
     * is left as it was.
     */
    public void removeEffectDetails() {
        effectSpeedMs = 0;
        effectLength = 0;
        effectColorsList.clear();
        effectColorIndexList.clear();

        this.metaObject.remove("speedMs");
        this.metaObject.remove("colors");
        this.metaObject.remove("stripLength");
        this.metaObject.remove("colorIndexes");
        this.isDirty = true;

        this.notifyObjectChange();
    }

    public void setPlatform(String platform) {
        this.metaObject.put("platform", platform);

    }

    /**
     * Astro schedules count as old when no platform key has been set and the actionId text has no
     * line break; their offset index is passed through getCompatIndexForOldSchedule before
     * packing.
     */
    public boolean isOldAndroidAstroSchedule() {
        boolean isOldAndroidSchedule = false;
        Log.i(TAG, "isOldAndroidAstroSchedule::"+isAstroSchedule()+!metaObject.containsKey("platform")+!isIosSchedule());
        if (isAstroSchedule() && !metaObject.containsKey("platform") && !isIosSchedule()) {
            isOldAndroidSchedule = true;
        }
        return isOldAndroidSchedule;
    }

    /**
     * String.valueOf turns a missing key into "null", which has no line break, so the result is
     * false.
     */
    public boolean isIosSchedule() {
        String actions = String.valueOf(metaObject.get("actionId"));
        return actions.contains("\n");
    }

    /**
     * Splits the slots two per key over timeSlots_0 to timeSlots_4; the last used key takes the
     * remainder and the rest are set to "nil". Five slots give i = 3, so keys 0 and 1 hold two
     * each, key 2 holds the fifth and keys 3 and 4 are "nil". An empty list leaves every key
     * unchanged.
     */
    public void setCircadianSlot(ArrayList<CircadianSlot> slots) {
        this.slots = slots;
        if(slots.size()>0) {
            int key = 0;
            int slotCount = slots.size();
            int i = slotCount/2;
            if((slotCount%2)!=0){
                i=i+1;
            }
            for(int j=0;j<5;j++){
                if(j<(i-1)) {
                    metaObject.put("timeSlots_" +key , getSlotsArray(slots.subList(key*2, (key*2) + 2)).toString());
                }
                else if(j==(i-1)){
                    metaObject.put("timeSlots_" +key , getSlotsArray(slots.subList(key*2, slotCount)).toString());
                }
                else{
                    metaObject.put("timeSlots_" + key, "nil");
                }
                key++;
            }
        }
    }

    /**
     * Only the metaObject entry changes; the type field is not switched here.
     */
    public void setPresetTitle(String presetTitle) {
        //type 3 for preset Color
        this.metaObject.put("preset", presetTitle);
        this.isDirty = true;
        this.lastUpdated = new Date();

        this.notifyObjectChange();

    }

    /**
     * Builds string indexes from effectColorIndexList or, when that is empty, from the swatch
     * lookup of effectColorsList. Unless this is a strip effect on devices that support the new
     * strip format, only the first four are kept, so six indexes become four.
     */
    public JSONArray getEffectColorIndexArray() {
        JSONArray jsonArray = new JSONArray();
        String[] colorList = null;
        if (effectColorIndexList.size() > 0) {
            colorList = new String[effectColorIndexList.size()];
            for (int i = 0; i < effectColorIndexList.size(); i++) {
                colorList[i] = String.valueOf(effectColorIndexList.get(i));
            }
        } else {
            colorList = SwatchManager.sharedManager().getColorIndexArray(effectColorsList);
        }
        int listSize = colorList.length;
        if (!isStripEffectSchedule() || !BulbManager.sharedInstance().isNewStripEffectFormatSupported(bulbs())) {
            if (colorList.length > 4) {
                listSize = 4;
            }
        }
        for (int i = 0; i < listSize; i++) {
            try {
                jsonArray.put(i, colorList[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    /**
     * Network schedules match every group; virtual-group schedules match only while their virtual
     * group still exists and then fall back to device membership.
     */
    public boolean doesScheduleItemAvailableForGroup(String groupUID) {
        if (isNetworkSchedule()) return true;
        if (isVirtualGroupSchedule()) {
            if (ConfigurationManager.sharedInstance().configuration.virtualGroupByGroupID(getVirtualGroupId()) != null) {
                return doesScheduleItemBelongToGroup(groupUID);
            } else {
                return false;
            }
        } else {
            return doesScheduleItemBelongToGroup(groupUID);
        }
    }

    /**
     * Matches groupUID against the group's UID or its numeric ID as text; the group is found
     * through the device's group UID and, failing that, its device ID. Returns on the first match.
     */
    public boolean doesScheduleItemBelongToGroup(String groupUID) {
        boolean result = false;
        Group group = null;
        Device device = null;
        List<Device> bulbsList = this.bulbs();
        if (bulbsList != null) {
            for (int j = 0; j < bulbsList.size(); j++) {
                device = bulbsList.get(j);
                group = ConfigurationManager.sharedInstance().configuration.groupByUID(device.getGroupUID());
                if (group != null) {
                    if (group.getUID().equals(groupUID) || String.valueOf(group.getGroupID()).equals(groupUID)) {
                        result = true;
                        return result;
                    }
                } else {
                    group = ConfigurationManager.sharedInstance().configuration.groupByDeviceID(device.getDeviceID());
                    if (group != null && (String.valueOf(group.getGroupID()).equals(groupUID) ||
                            (group.getUID() != null && group.getUID().equals(groupUID)))) {
                        result = true;
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The scene value is tried as a favorite UID, then as an object ID, then as a numeric favorite
     * ID; a value matching none of these gives null.
     */
    public ILFavorite getFavorite() {
        String uidOrObjectId = metaObjectValueForKey("scene");
        ILFavorite favorite = null;
        if (uidOrObjectId != null) {
            favorite = ConfigurationManager.sharedInstance().configuration.favoriteByUID(uidOrObjectId);
            if (favorite != null) {
                return favorite;
            }else {
                favorite = ConfigurationManager.sharedInstance().configuration.favoriteByObjectID(uidOrObjectId);
                if (favorite != null) {
                    return favorite;
                }
                else{
                    try {
                        int fid = Integer.parseInt(uidOrObjectId);
                        favorite = ConfigurationManager.sharedInstance().configuration.favoriteByFavoriteId(fid);
                        if (favorite != null) {
                            return favorite;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Falls back to the object ID when the favorite has no UID; getFavorite tries both kinds of
     * key.
     */
    public void setFavorite(ILFavorite favorite) {
        if (TextUtils.isEmpty(favorite.getUID())) {
            this.metaObject.put("scene", "" + favorite.getObjectID());
        }else {
            this.metaObject.put("scene", "" + favorite.getUID());
        }
        this.isDirty = true;
        this.lastUpdated = new Date();
        this.notifyObjectChange();
    }

    public void setWhitesName(String whitesName) {
        this.metaObject.put("whites_name", whitesName);
        this.isDirty = true;
        this.lastUpdated = new Date();
        this.notifyObjectChange();
    }

    /**
     * Reads description before random_uid; a non-string value throws ClassCastException, which is
     * caught and gives null.
     */
    public String getRandomUid() {
        String randomuId = null;
        try {
            if (this.metaObject.containsKey("description") || this.metaObject.containsKey("random_uid")) {
                randomuId = (String) this.metaObject.get("description");
                if(randomuId != null) {
                    return randomuId;
                }
                randomuId = (String) this.metaObject.get("random_uid");
                return randomuId;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public void setRandomUid(String uId) {
        this.metaObject.put("description", uId);
        this.isDirty = true;
        this.lastUpdated = new Date();
        this.notifyObjectChange();
    }

    /**
     * A missing or non-Boolean value gives false, since the failed unboxing or cast is caught.
     */
    public boolean getOffAutomation() {
        boolean turnOffAutomation = false;
        try {
            turnOffAutomation = (Boolean) this.metaObject.get("off_automation");
        } catch (Throwable e) {
        }
        return turnOffAutomation;
    }

    public void setOffAutomation(boolean turnOffAutomation) {
        this.metaObject.put("off_automation", turnOffAutomation);
        this.isDirty = true;
        this.lastUpdated = new Date();
        this.notifyObjectChange();
    }

    public long getStartDateInMillis() {
        return startDateInMillis;
    }

    public long getEndDateInMillis() {
        return endDateInMillis;
    }

    public int getTimeType() {
        return astroTimeType;
    }

    public int getOffset() {
        return timeOffsetIndex;
    }

    public boolean getEndDisable() {
        return mEndDisabled;
    }

    public void setEndDisable(boolean endDisable) {
        this.metaObject.put("end_disabled", endDisable);
        mEndDisabled = endDisable;
        this.isDirty = true;
        this.lastUpdated = new Date();
        this.notifyObjectChange();
    }

    public boolean getReApply() {
        return reapply;
    }

    public void setReapply(boolean reapply) {
        this.reapply = reapply;
    }

    public String getDeleteFlag() {
        return deleteFlag;
    }

    /**
     * Notifies through the shared ObjectManager. Setting "0" also calls setDisabled(false) and
     * resets deletedGroupIDs to an empty array, so two notifications go out.
     */
    public void setDeleteFlag(String deleteFlag) {
        this.metaObject.put("deleteFlag", deleteFlag);
        if ("0".equalsIgnoreCase(deleteFlag)) {
            setDisabled(false);
            ArrayList<Integer> disabledGroups = new ArrayList<Integer>();
            this.metaObject.put("deletedGroupIDs", getJsonArray(disabledGroups).toString());
        }
        this.deleteFlag = deleteFlag;
        this.isDirty = true;
        this.lastUpdated = new Date();
        ObjectManager.sharedInstance().notifyObjectChange(this);
    }

    /**
     * Stored as the text "true" or "false", which isDisabled parses back.
     */
    public void setDisabled(boolean disabled){
        this.metaObject.put("isDisabled", String.valueOf(disabled));
        this.isDirty = true;
        this.lastUpdated = new Date();
        ObjectManager.sharedInstance().notifyObjectChange(this);
    }
    /**
     * Boolean.parseBoolean returns true only for "true", ignoring case.
     */
    public boolean isDisabled(){
        if(this.metaObject.containsKey("isDisabled")){
            return Boolean.parseBoolean((String) this.metaObject.get("isDisabled"));
        }
        return false;
    }

    /**
     * Adds the group ID once, creating the list when the key is missing or unreadable, and stores
     * it back as JSON array text.
     */
    public void addDeletedGroups(int groupId) {
        ArrayList<Integer> disabledGroups = getDeletedGroups();
        if (disabledGroups == null) {
            disabledGroups = new ArrayList<Integer>();
        }
        boolean hasGroupId = false;
        for (int i = 0; i < disabledGroups.size(); i++) {
            if (groupId == (disabledGroups.get(i))) {
                hasGroupId = true;
            }
        }
        if (!hasGroupId) {
            disabledGroups.add(groupId);
        }
        this.metaObject.put("deletedGroupIDs", getJsonArray(disabledGroups).toString());
        this.isDirty = true;
        ObjectManager.sharedInstance().notifyObjectChange(this);
    }

    /**
     * Returns null, not an empty list, when the key is missing or its text does not parse.
     */
    public ArrayList<Integer> getDeletedGroups() {
        ArrayList<Integer> disabledGroupsIds = null;
        try {
            if (this.metaObject.containsKey("deletedGroupIDs")) {
                String ids = this.metaObject.get("deletedGroupIDs").toString();
                JSONArray array = new JSONArray(ids);
                disabledGroupsIds = getIntListFromJson(array);
            }
        } catch (Exception e) {
            Log.i(TAG, "EX:" + e.getMessage());
        }
        return disabledGroupsIds;
    }

    public boolean getOnAutomation() {
        boolean turnOnAutomation = false;
        try {
            turnOnAutomation = (Boolean) this.metaObject.get("on_automation");
        } catch (Throwable e) {
        }
        return turnOnAutomation;
    }

    public void setOnAutomation(boolean turnOnAutomation) {
        this.metaObject.put("on_automation", turnOnAutomation);
        this.isDirty = true;
        this.lastUpdated = new Date();
        this.notifyObjectChange();
    }

    /**
     * A missing key gives false, as with the other Boolean flag getters that catch the failed
     * unboxing.
     */
    public boolean isNetworkSchedule() {
        boolean isNetworkSchedule = false;
        try {
            isNetworkSchedule = (Boolean) this.metaObject.get("isNetworkSchedule");
        } catch (Throwable e) {
        }
        return isNetworkSchedule;
    }
    public boolean isVirtualGroupSchedule() {
        boolean isVirtualGroupSchedule = false;
        try {
            isVirtualGroupSchedule = (Boolean) this.metaObject.get("isVirtualGroupSchedule");
        } catch (Throwable e) {
        }
        return isVirtualGroupSchedule;
    }

    /**
     * Gives 0 when the key is missing or does not hold an Integer.
     */
    public int getVirtualGroupId() {
        int virtualGroupId = 0;
        try {
            virtualGroupId = (Integer) this.metaObject.get("virtualGroupId");
        } catch (Throwable e) {
        }
        return virtualGroupId;
    }

    /**
     * Returns null rather than false when the key is missing, so callers can tell an unset flag
     * from false.
     */
    public Boolean isGatewaySchedule() {
        Boolean isGatewaySchedule = null;
        try {
            isGatewaySchedule = (Boolean) this.metaObject.get("isGatewaySchedule");
        } catch (Throwable e) {
        }
        return isGatewaySchedule;
    }

    public void setIsNetworkSchedule() {
        this.metaObject.put("isNetworkSchedule", true);
    }

    public void setIsVirtualGroupSchedule(int groupId) {
        this.metaObject.put("isVirtualGroupSchedule", true);
        this.metaObject.put("virtualGroupId", groupId);
    }

    public boolean isLightSettingSchedule() {
        boolean isLightSettingOn = false;
        try {
            isLightSettingOn = (Boolean) this.metaObject.get("is_light_setting_schedule");
        } catch (Throwable e) {
        }
        return isLightSettingOn;
    }

    public void setIsLightSettingSchedule() {
        metaObject.put("is_light_setting_schedule", true);
    }

    public boolean isDailySchedule() {
        return isDaily;
    }

    /**
     * Flags of this kind are stored as the text "true"; a Boolean true in metaObject fails
     * "true".equals and reads as false.
     */
    public boolean isAstroSchedule() {
        boolean isAstroSchedule = false;
        try {
            isAstroSchedule = "true".equals(this.metaObject.get("isAstroSchedule"));
        } catch (Throwable e) {
        }
        return isAstroSchedule;
    }

    public boolean isSmartPlugSchedule() {
        boolean isSmartPlugSchedule = false;
        try {
            isSmartPlugSchedule = "true".equals(this.metaObject.get("isSmartPlugSchedule"));
        } catch (Throwable e) {
        }
        return isSmartPlugSchedule;
    }

    public boolean isAstroDefaultSchedule() {
        boolean isAstroSchedule = false;
        try {
            isAstroSchedule = "true".equals(this.metaObject.get("isAstroDefaultSchedule"));
        } catch (Throwable e) {
        }
        return isAstroSchedule;
    }

    public boolean isStreetLightSchedule() {
        boolean isStreetLightSchedule = false;
        try {
            isStreetLightSchedule = "true".equals(this.metaObject.get("isStreetLightSchedule"));
        } catch (Throwable e) {
        }
        return isStreetLightSchedule;
    }

    public boolean isAcPwmSchedule() {
        boolean isAcPwmSchedule = false;
        try {
            isAcPwmSchedule = "true".equals(this.metaObject.get("isAcPwmSchedule"));
        } catch (Throwable e) {
        }
        return isAcPwmSchedule;
    }

    /**
     * Parses the text of the stored value; a missing or non-numeric value gives 0.
     */
    public int getCalenderRange() {
        int range = 0;
        try {
            if (this.metaObject.get("yearRange") != null) {
                String strYearRange = "" + this.metaObject.get("yearRange");
                range = Integer.parseInt(strYearRange);
            }
        } catch (Throwable e) {
        }
        return range;
    }

    public void setIsAstroSchedule() {
        this.metaObject.put("isAstroSchedule", "true");
    }

    public void setIsStreetLightSchedule() {
        this.metaObject.put("isStreetLightSchedule", "true");
    }

    public void setIsSmartPlugSchedule() {
        this.metaObject.put("isSmartPlugSchedule", "true");
    }

    public void setIsAcPwmSchedule() {
        this.metaObject.put("isAcPwmSchedule", "true");
    }

    public void setIsGatewaySchedule(boolean isGatewaySchedule) {
        this.metaObject.put("isGatewaySchedule", isGatewaySchedule);
    }

    /**
     * Also stored as a string in metaObject so it survives a JSON round trip, matching how
     * updateWithJSON reads it.
     */
    public void setAstroTimeType(int value) {
        astroTimeType = value;
        this.metaObject.put("timeType", String.valueOf(value));
    }

    public void setTimeOffset(int value) {
        timeOffsetIndex = value;
        this.metaObject.put("offset", String.valueOf(value));
    }

    /**
     * For a dated schedule with both dates positive, the bounds become 00:00:00 of the first day
     * and 23:59:00 of the last day in local time, and their UTC strings go into metaObject.
     * Otherwise the date keys are removed, while isDaily keeps the value passed in, even false.
     */
    public void setCalenderScheduleDetails(boolean isDaily, long startDateStr, long endDateStr) {

        this.isDaily = isDaily;

        if (!isDaily && startDateStr > 0 && endDateStr > 0) {

            startDateInMillis = getStartDateInMillis(startDateStr);
            endDateInMillis = getEndDateInMillis(endDateStr);

            SimpleDateFormat sdfDate = null;
            TimeZone tz = TimeZone.getTimeZone("UTC");
            sdfDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sdfDate.setTimeZone(tz);
            String strStartDateUTC = sdfDate.format(new Date(startDateInMillis));
            String strEndDateUTC = sdfDate.format(new Date(endDateInMillis));

            this.metaObject.put("startDate", strStartDateUTC);
            this.metaObject.put("endDate", strEndDateUTC);

        } else {
            this.metaObject.remove("startDate");
            this.metaObject.remove("endDate");
        }
    }

    public void setCalenderRange(int value) {
        this.metaObject.put("yearRange", value);
    }

    /**
     * Stored in metaObject as a float, whereas JSON loading stores a double.
     */
    public void setBrightness(float value) {


        this.brightness = value;
        this.isDirty = true;
        this.lastUpdated = new Date();
        this.metaObject.put("brightness", value);
        this.notifyObjectChange();

    }

    /**
     * Takes the raw bit mask; setToValue builds one from a set of days.
     */
    public void setDaysOfWeek(int value) {


        this.daysOfWeek = value;
        this.isDirty = true;
        this.lastUpdated = new Date();
        this.notifyObjectChange();

    }

    public void setType(int type) {

        this.type = type;
        this.isDirty = true;
        this.lastUpdated = new Date();
        this.notifyObjectChange();

    }

    public void setMetaObjectValue(String inKey, Object inValue) {

        this.metaObject.remove(inKey);
        this.metaObject.put(inKey, inValue);
    }

    /**
     * Throws ClassCastException when the stored value is not a String, such as the Integer that
     * updateWithJSON puts under "type".
     */
    public String metaObjectValueForKey(String inKey) {

        return (String) this.metaObject.get(inKey);
    }

    public String getRiseAndShineTheme() {
        return metaObjectValueForKey("theme");
    }

    public void setRiseAndShineTheme(String theme) {
        setMetaObjectValue("theme", theme);
    }

    /**
     * Used by the type 3 command branch to get the colour for the stored preset title.
     */
    public ILColor getPresetColor(String title) {
        return ServerPresetManager.sharedInstance().getRandomPresetColor(title);
    }

    /**
     * Packs one command for the given device. Astro schedules are handled first, then street-light
     * or AcPwm ones, then all others by type: effect schedules use the strip packers, type 4 looks
     * up the favorite entry for this device's group, and other types send colour, duration and
     * clock time.
     */
    public byte[] commandsForDevice(Device device) {

        ArrayList<byte[]> byteArray = new ArrayList<byte[]>();
        Calendar calStart;
        Date dateStart;
        int actionId = 0;
        int scheduleId = 0;
        // Only the first id of each list is packed; before any ids are assigned, 0 is sent.
        if (this.actionIds.size() > 0) {
            actionId = this.actionIds.get(0);
        }
        if (this.scheduleIds.size() > 0) {
            scheduleId = this.scheduleIds.get(0);
        }
        calStart = Calendar.getInstance();
        // calculateStartTime can move the start back an hour for DST, and hour and minute are read
        // from that adjusted start in local time.
        long calculatedStartTime = this.calculateStartTime();
        dateStart = new Date(calculatedStartTime);
        calStart.setTime(dateStart);
        calStart.add(Calendar.SECOND, (int) this.duration);
        calStart.getTime();
        calStart.setTime(dateStart);
        // Astro is checked before the street-light and AcPwm flags, so an item carrying both packs
        // as astro.
        if (isAstroSchedule()) {
            long startSecInGmt;
            long endSecInGmt;
            int scheduleType = 0;

            if (this.type == 6) {
                scheduleType = 1; //Rise
            } else {
                scheduleType = 2; //Set
            }

            int min = 0, hour = 0;
            int offset = 0;
            int daysOfWeekLocal = this.daysOfWeek;

            if(this.astroTimeType==2){//Exact Time
                hour = calStart.get(Calendar.HOUR_OF_DAY);
                min = calStart.get(Calendar.MINUTE);
                // When isTimeInUTCZeroHours is true for the start, one is added to the minute, so
                // 05:30 local is sent as 05:31.
                if (SocketManager.sharedManager().isTimeInUTCZeroHours(calculatedStartTime)){
                    min = calStart.get(Calendar.MINUTE)+1;
                    Log.i(TAG, "updated hour:"+ hour+" min:"+min);
                }
                // Only fixed-time schedules shift the day mask; sun-relative ones keep local days
                // and send an offset in seconds instead.
                daysOfWeekLocal = calculateDaysOfWeekToSend(hour, min, this.daysOfWeek);
            }
            else{
                int compatValue = getOffset();
                // Old schedules pass the stored index through getCompatIndexForOldSchedule before
                // it is converted to seconds.
                if(isOldAndroidAstroSchedule()){
                    compatValue = AstroHelper.getCompatIndexForOldSchedule(getOffset());
                }
                offset = AstroHelper.getOffsetSecondsFromValue(compatValue);
            }

            // Daily schedules send 0 and Integer.MAX_VALUE as the range; dated ones send the local
            // day bounds in seconds.
            startSecInGmt = getStartDateValue(isDaily, startDateInMillis);
            endSecInGmt = getEndDateValue(isDaily, endDateInMillis);

            // Maps the stored time type to the packed code: 0 becomes 2, 1 stays 1 and anything
            // else, including 2, becomes 3.
            int astroTimeType = 2;
            if(this.astroTimeType==0){//select Sunset
                astroTimeType = 2;
            }else if(this.astroTimeType==1){//select Sunrise
                astroTimeType = 1;
            }else{//select DayLight Duration
                astroTimeType = 3;
            }

            // A placeholder at index 0 lets either packer fill the same slot with set.
            byteArray.add(0, null);
            // The newer packer takes no schedule id and no date range.
            if(isAstroNewSchedule()) {
                byteArray.set(0, VelnovexPacking.setNewAstroSchedule(scheduleType, actionId, hour, min, daysOfWeekLocal, astroTimeType, offset));
            }else {
                byteArray.set(0, VelnovexPacking.setAstroSchedule(scheduleType, actionId, scheduleId, 0, hour, min, daysOfWeekLocal, astroTimeType, startSecInGmt, endSecInGmt, offset));
            }
        } else if(isStreetLightSchedule() || isAcPwmSchedule()) {

            int scheduleType = 1;

            if (this.type == 6) {
                scheduleType = 1; //Rise
            } else if(this.type == 5){
                scheduleType = 2; //Set
            } else {
                scheduleType = 3;
            }

            int min = 0, hour = 0;
            int offset = 0;
            int daysOfWeekLocal = this.daysOfWeek;


            if(this.astroTimeType==2){//Exact Time
                hour = calStart.get(Calendar.HOUR_OF_DAY);
                min = calStart.get(Calendar.MINUTE);
                daysOfWeekLocal = calculateDaysOfWeekToSend(hour, min, this.daysOfWeek);
            }
            else{
                offset = AstroHelper.getOffsetSecondsFromValue(getOffset());
            }

            int astroTimeType = 2;
            if(this.astroTimeType==0){//select Sunset
                astroTimeType = 2;
            }else if(this.astroTimeType==1){//select Sunrise
                astroTimeType = 1;
            }else{//select DayLight Duration
                astroTimeType = 3;
            }

            if(isStreetLightSchedule()) {
                // Brightness 0..1 is scaled to a byte by truncation, so 0.5 gives 127.
                byteArray.add(0, VelnovexPacking.setStreetLightSchedule(scheduleType, actionId, hour, (int) (brightness * 255), min, daysOfWeekLocal, astroTimeType, offset));
            } else {
                // AcPwm brightness first goes through getCalculatedBrightnessForAcPwm and is then
                // scaled the same way.
                byteArray.add(0, VelnovexPacking.setAcPwmSchedule(scheduleType, actionId, hour, (int) (ILColor.getCalculatedBrightnessForAcPwm(brightness) * 255), min, daysOfWeekLocal, astroTimeType, offset));
            }

        } else {

            // The day mask is shifted whenever the local start falls on a different UTC day; see
            // calculateDaysOfWeekToSend.
            int daysOfWeekLocal = calculateDaysOfWeekToSend(calStart.get(Calendar.HOUR_OF_DAY), calStart.get(Calendar.MINUTE), this.daysOfWeek);
            String effectTitle = this.metaObjectValueForKey("effect");
            Effect effect = this.parseEffect();
            int effectIndex = 0;
            if (effect != null) {
                effectIndex = ServerEffectManager.sharedInstance().getIndexForEffect(effect);
            }
            long dur;
            // Types 5 and 6 and end-disabled schedules send a duration of 0.
            if (mEndDisabled || type == 6 || type == 5)
                dur = 0;
            else
                dur = this.duration;

            ILColor tempColor = color;
            // Effect schedules send a list of colour indexes instead of a single colour.
            if (isStripEffectSchedule() || isSpecialEffectSchedule()) {

                int[] colorList = null;
                if (effectColorIndexList.size() > 0) {
                    colorList = new int[effectColorIndexList.size()];
                    for (int i = 0; i < effectColorIndexList.size(); i++) {
                        colorList[i] = effectColorIndexList.get(i);
                    }
                } else {
                    colorList = SwatchManager.sharedManager().getColorIndexArrayInt(effectColorsList);
                }

                int stripEffectSpeedMs = EffectsManager.getUpdatedSpeedForEffect(effect, effectSpeedMs);
                // The new strip format takes the full index list and the custom colour flag; the
                // older format is capped at four indexes, so six colours send only the first four.
                if (isStripEffectSchedule() && BulbManager.sharedInstance().isNewStripEffectFormatSupported(bulbs())) {
                    byteArray.add(0, VelnovexPacking.setNewStripEffectScheduleWithType(this.type,
                            actionId,
                            scheduleId,
                            effectIndex,
                            dur,
                            calStart.get(Calendar.HOUR_OF_DAY),
                            calStart.get(Calendar.MINUTE),
                            daysOfWeekLocal,
                            effectLength,
                            stripEffectSpeedMs,
                            0,
                            0,
                            0,
                            colorList,
                            isCustomColorSupported()));
                } else {
                    if (colorList.length > 4) {
                        colorList = Arrays.copyOf(colorList, 4);
                    }
                    byteArray.add(0, VelnovexPacking.setStripEffectScheduleWithType(this.type,
                            actionId,
                            scheduleId,
                            effectIndex,
                            dur,
                            calStart.get(Calendar.HOUR_OF_DAY),
                            calStart.get(Calendar.MINUTE),
                            daysOfWeekLocal,
                            effectLength,
                            stripEffectSpeedMs,
                            0,
                            0,
                            0,
                            colorList));
                }
            } else {
                // Scene schedules look up this device's group in the favorite; without a favorite,
                // group or matching entry the colour stays white. The entry's brightness 0..1 is
                // rounded onto 0..255, so 0.5 gives 128.
                if (this.type == 4) {
                    VelnovexColor color = ILColor.whiteColor().getVelnovexColor();
                    ILFavorite favorite = getFavorite();
                    Group deviceGroup = ConfigurationManager.sharedInstance().configuration.groupByDeviceID(device.getDeviceID());
                    for (int x = 0; favorite != null && deviceGroup != null && x < favorite.details.details.size(); x++) {
                        ILFavoriteDetail detail = favorite.details.details.get(x);
                        int groupId = deviceGroup.getGroupID();
                        if (detail.groupId == groupId) {
                            color = detail.color.getVelnovexColor();
                            color.Brightness = Math.round(detail.brightness * 255);
                            break;
                        }
                    }
                    byteArray.add(0, VelnovexPacking.setScheduleWithType(this.type, actionId, scheduleId, color,
                            effectIndex, dur, calStart.get(Calendar.HOUR_OF_DAY), calStart.get(Calendar.MINUTE),
                            daysOfWeekLocal));
                }else if(this.type == 3){
                    // A preset colour must resolve for the stored title; its brightness comes from
                    // this item.
                    ILColor presetColor = getPresetColor(this.metaObjectValueForKey("preset"));
                    VelnovexColor color = presetColor.getVelnovexColorWithBrightness(brightness);
                    byteArray.add(0, VelnovexPacking.setScheduleWithType(this.type, actionId, scheduleId,
                            color, effectIndex, dur, calStart.get(Calendar.HOUR_OF_DAY), calStart.get(Calendar.MINUTE),
                            daysOfWeekLocal));
                    Log.d(TAG, "setting Preset Schedule : ");
                } else if(this.type == 8){
                    // Slots are copied into CircadianTimeSlot objects in list order, index by
                    // index.
                    CircadianTimeSlot[] slots = new CircadianTimeSlot[this.slots.size()];
                    if(this.slots.size()>0) {
                        for (int i = 0; i < slots.length; i++) {
                            CircadianTimeSlot slot = new CircadianTimeSlot();
                            slot.colorSegment = this.slots.get(i).getColorIndex();
                            slot.brgSegment = this.slots.get(i).getBrightnessIndex();
                            slot.timeSegment = this.slots.get(i).getTimeSegment();
                            slots[i] = slot;
                        }
                    }
                    int circadianEffect;
                    // A duration of 86400 seconds, a full day, sets the flag to 1; any other
                    // duration sends 0.
                    if(this.duration==86400){
                        circadianEffect = 1;
                    }
                    else{
                        circadianEffect = 0;
                    }
                    byteArray.add(0, VelnovexPacking.setWalaCircadianScheduleWithType(this.type, actionId, scheduleId, 0, calStart.get(Calendar.HOUR_OF_DAY), calStart.get(Calendar.MINUTE), daysOfWeekLocal,circadianEffect,slots));
                    Log.d("==>>", "setting Circadian Schedule : ");
                } else if (this.type == 9) {
                    Log.d("==>>", "setting candleLight schedule for title : " + effectTitle + " index : " + effectIndex);

                    byteArray.add(0, VelnovexPacking.setScheduleWithType(9,
                            actionId,
                            scheduleId,
                            ILColor.yellowColor().getVelnovexColor(),
                            effectIndex,
                            dur,
                            calStart.get(Calendar.HOUR_OF_DAY),
                            calStart.get(Calendar.MINUTE),
                            daysOfWeekLocal));
                } else if (this.type == 2) {
                    Log.d("==>>", "setting schedule for title : " + effectTitle + " index : " + effectIndex);

                    // A type 2 schedule whose effect is a candle-light one is packed as type 9
                    // with yellow, like the type 9 branch above.
                    if (effect != null && effect.isBulbCandleLightEffect()) {

                        byteArray.add(0, VelnovexPacking.setScheduleWithType(9,
                                actionId,
                                scheduleId,
                                ILColor.yellowColor().getVelnovexColor(),
                                effectIndex,
                                dur,
                                calStart.get(Calendar.HOUR_OF_DAY),
                                calStart.get(Calendar.MINUTE),
                                daysOfWeekLocal));
                    } else {
                        // An effect schedule without a colour falls back to white.
                        if (color == null) {
                            tempColor = ILColor.whiteColor();
                        }
                        byteArray.add(0, VelnovexPacking.setScheduleWithType(this.type,
                                actionId,
                                scheduleId,
                                tempColor.getVelnovexColor(),
                                effectIndex,
                                dur,
                                calStart.get(Calendar.HOUR_OF_DAY),
                                calStart.get(Calendar.MINUTE),
                                daysOfWeekLocal));
                    }

                }

                else {
                    // All remaining types need color to be set, since it is read without a null
                    // check.
                    VelnovexColor color = this.color.getVelnovexColorWithBrightness(brightness);
                    byteArray.add(0, VelnovexPacking.setScheduleWithType(this.type, actionId, scheduleId,
                            color, effectIndex, dur, calStart.get(Calendar.HOUR_OF_DAY), calStart.get(Calendar.MINUTE),
                            daysOfWeekLocal));
                }
            }

        }

        return byteArray.get(0);
    }

    /**
     * When isBspSupportDst is true and the default zone observes DST but is not in it now, the
     * stored start is moved one hour earlier, so 07:00 becomes 06:00; otherwise the start is
     * returned unchanged.
     */
    public long calculateStartTime() {
        boolean isInDaylightSavings = TimeZone.getDefault().useDaylightTime();
        if (BulbManager.sharedInstance().isBspSupportDst()) {
            if (isInDaylightSavings && !TimeZone.getDefault().inDaylightTime(new Date())) {
                long calStartTime = startTime - (60 * 60 * 1000);
                Log.d("Handling Dst::", "" + new Date(calStartTime));
                return calStartTime;
            }
        }
        return startTime;
    }

    /**
     * Same one-hour adjustment as calculateStartTime, applied to endTime.
     */
    public long calculateEndTime() {
        boolean isInDaylightSavings = TimeZone.getDefault().useDaylightTime();
        if (BulbManager.sharedInstance().isBspSupportDst()) {
            if (isInDaylightSavings && !TimeZone.getDefault().inDaylightTime(new Date())) {
                long endstartTime = endTime - (60 * 60 * 1000);
                Log.d("Handling Dst::", "" + new Date(endstartTime));
                return endstartTime;
            }
        }
        return endTime;
    }

    /**
     * Decides whether local hr:min falls on the same calendar day in UTC, given the zone offset in
     * ms. At +5:30 (19 800 000 ms, 330 minutes), 03:00 is 180 minutes, below 330, so false. At
     * -5:00 (300 minutes), 20:00 leaves 240 minutes to midnight, at most 300, so false. A zero
     * offset is always true.
     */
    private boolean isTimeInGmtToday(int millisecToAdd, int hr, int min) {
        int minutesInADay = (24 * 60);
        int hourInMin = (hr * 60) + min;
        Log.i(TAG,"istime:"+millisecToAdd);
        if(millisecToAdd==0)return true;
        if(millisecToAdd>0){
            return (hourInMin < (millisecToAdd/(60*1000))) ? false : true;
        }else{
            return (minutesInADay - hourInMin <= Math.abs(millisecToAdd)/(60*1000))? false : true;
        }
    }

    /**
     * Uses the raw start without the DST adjustment; sun-relative astro schedules return the mask
     * unchanged.
     */
    public int calculateDaysOfWeekToSend() {
        Calendar calStart = Calendar.getInstance();
        calStart.setTime(new Date(startTime));
        if(isAstroSchedule() && astroTimeType != 2){//only for exact time only
            return daysOfWeek;
        }else {
            return calculateDaysOfWeekToSend(calStart.get(Calendar.HOUR_OF_DAY),calStart.get(Calendar.MINUTE), daysOfWeek);
        }
    }

    /**
     * Moves each day bit to its UTC day when the local time crosses midnight in UTC. East of UTC
     * the mask shifts right one day with Sunday wrapping to Saturday: at +5:30 and 03:00,
     * Sunday+Monday (3) becomes Saturday+Sunday (65). West of UTC it shifts left with Saturday
     * wrapping to Sunday: at -5:00 and 20:00, Saturday (64) becomes 128 and the XOR turns it into
     * Sunday (1). getRawOffset leaves out daylight saving.
     */
    public int calculateDaysOfWeekToSend(int hr, int min, int daysOfWeek) {
        int daysOfWeekLocal = daysOfWeek;
        Log.i(TAG,"init Local Daysof week: " + Integer.toBinaryString(daysOfWeekLocal) + "--" + daysOfWeekLocal);
        int millisecToAdd = TimeZone.getDefault().getRawOffset();
        if(!isTimeInGmtToday(millisecToAdd, hr, min)){
            Log.i(TAG,"offset"+millisecToAdd);
            if(millisecToAdd>0) {
                String binary = Integer.toBinaryString(daysOfWeekLocal);
                // The Sunday bit is read from the last binary digit before the shift drops it.
                boolean isLastBitSet = binary.charAt(binary.length()-1)=='1';
                daysOfWeekLocal = daysOfWeekLocal >>> 1;
                if (isLastBitSet) {  // if the Sunday bit was set, wrap it around to Saturday
                    daysOfWeekLocal = daysOfWeekLocal | 64;
                }
            }else{
                daysOfWeekLocal = daysOfWeekLocal << 1;
                if ((daysOfWeekLocal & 128) != 0) {  // if the Saturday bit was shifted out, wrap it around to Sunday
                    daysOfWeekLocal ^= (1) ^ (128);
                }
            }
        }
        Log.i(TAG,"Local Daysof week: " + Integer.toBinaryString(daysOfWeekLocal) + "--" + daysOfWeekLocal);

        return daysOfWeekLocal;
    }

    /**
     * Group version of commandsForDevice(Device) with the same branches; the only difference is
     * that scene schedules match the favorite against this group directly instead of a device's
     * group.
     */
    public byte[] commandsForDevice(Group group) {

        ArrayList<byte[]> byteArray = new ArrayList<byte[]>();
        Calendar calStart; // this calculation doesn't take into account if time is set in the past and we need to schedule for the future or vice versa
        Date dateStart;
        int actionId = 0;
        int scheduleId = 0;

        if (this.actionIds.size() > 0) {
            actionId = this.actionIds.get(0);
        }
        if (this.scheduleIds.size() > 0) {
            scheduleId = this.scheduleIds.get(0);
        }
        calStart = Calendar.getInstance();
        long calculatedStartTime = this.calculateStartTime();
        dateStart = new Date(calculatedStartTime);
        calStart.setTime(dateStart);
        calStart.add(Calendar.SECOND, (int) this.duration);
        calStart.getTime();
        calStart.setTime(dateStart);

        if (isAstroSchedule()) {
            int scheduleType = 0;

            if (this.type == 6) {
                scheduleType = 1; //Rise
            } else {
                scheduleType = 2; //Set
            }

            int min = 0, hour = 0;
            int offset = 0;
            int daysOfWeekLocal = this.daysOfWeek;

            if(this.astroTimeType==2){//Exact Time
                hour = calStart.get(Calendar.HOUR_OF_DAY);
                min = calStart.get(Calendar.MINUTE);
                Log.i(TAG, "hour:"+ hour+" min"+min);
                if (SocketManager.sharedManager().isTimeInUTCZeroHours(calculatedStartTime)){
                    min = calStart.get(Calendar.MINUTE)+1;
                    Log.i(TAG, "updated hour:"+ hour+" min:"+min);
                }
                daysOfWeekLocal = calculateDaysOfWeekToSend(hour, min, this.daysOfWeek);
            }
            else{
                int compatValue = getOffset();
                if(isOldAndroidAstroSchedule()){
                    compatValue = AstroHelper.getCompatIndexForOldSchedule(getOffset());
                }
                offset = AstroHelper.getOffsetSecondsFromValue(compatValue);
            }
            long startSecInGmt = getStartDateValue(isDaily, startDateInMillis);
            long endSecInGmt = getEndDateValue(isDaily, endDateInMillis);


            int astroTimeType = 2;
            if(this.astroTimeType==0){//select Sunset
                astroTimeType = 2;
            }else if(this.astroTimeType==1){//select Sunrise
                astroTimeType = 1;
            }else{//select DayLight Duration
                astroTimeType = 3;
            }

            byteArray.add(0, null);
            if(isAstroNewSchedule()) {
                byteArray.set(0, VelnovexPacking.setNewAstroSchedule(scheduleType, actionId, hour, min, daysOfWeekLocal, astroTimeType, offset));
            }else {
                byteArray.set(0, VelnovexPacking.setAstroSchedule(scheduleType, actionId, scheduleId, 0, hour, min, daysOfWeekLocal, astroTimeType, startSecInGmt, endSecInGmt, offset));
            }
        }
        else if(isStreetLightSchedule() || isAcPwmSchedule()) {

            int scheduleType = 1;

            if (this.type == 6) {
                scheduleType = 1; //Rise
            } else if(this.type == 5){
                scheduleType = 2; //Set
            } else {
                scheduleType = 3;
            }

            int min = 0, hour = 0;
            int offset = 0;
            int daysOfWeekLocal = this.daysOfWeek;


            if(this.astroTimeType==2){//Exact Time
                hour = calStart.get(Calendar.HOUR_OF_DAY);
                min = calStart.get(Calendar.MINUTE);
                daysOfWeekLocal = calculateDaysOfWeekToSend(hour, min, this.daysOfWeek);
            }
            else{
                offset = AstroHelper.getOffsetSecondsFromValue(getOffset());
            }

            int astroTimeType = 2;
            if(this.astroTimeType==0){//select Sunset
                astroTimeType = 2;
            }else if(this.astroTimeType==1){//select Sunrise
                astroTimeType = 1;
            }else{//select DayLight Duration
                astroTimeType = 3;
            }

            if(isStreetLightSchedule()) {
                byteArray.add(0, VelnovexPacking.setStreetLightSchedule(scheduleType, actionId, hour, (int) (brightness * 255), min, daysOfWeekLocal, astroTimeType, offset));
            } else {
                byteArray.add(0, VelnovexPacking.setAcPwmSchedule(scheduleType, actionId, hour, (int) (ILColor.getCalculatedBrightnessForAcPwm(brightness) * 255), min, daysOfWeekLocal, astroTimeType, offset));
            }

        } else {

            int daysOfWeekLocal = calculateDaysOfWeekToSend(calStart.get(Calendar.HOUR_OF_DAY), calStart.get(Calendar.MINUTE), this.daysOfWeek);
            String effectTitle = this.metaObjectValueForKey("effect");
            Effect effect = this.parseEffect();
            int effectIndex = 0;
            if (effect != null) {
                effectIndex = ServerEffectManager.sharedInstance().getIndexForEffect(effect);
            }
            long dur;

            if (mEndDisabled || type == 6 || type == 5)
                dur = 0;
            else
                dur = this.duration;


            ILColor tempColor = color;
            if (isStripEffectSchedule() || isSpecialEffectSchedule()) {
                int[] colorList = null;
                if (effectColorIndexList.size() > 0) {
                    colorList = new int[effectColorIndexList.size()];
                    for (int i = 0; i < effectColorIndexList.size(); i++) {
                        colorList[i] = effectColorIndexList.get(i);
                    }
                } else {
                    colorList = SwatchManager.sharedManager().getColorIndexArrayInt(effectColorsList);
                }
                int stripEffectSpeedMs = EffectsManager.getUpdatedSpeedForEffect(effect, effectSpeedMs);
                if (isStripEffectSchedule() && BulbManager.sharedInstance().isNewStripEffectFormatSupported(bulbs())) {
                    byteArray.add(0, VelnovexPacking.setNewStripEffectScheduleWithType(this.type,
                            actionId,
                            scheduleId,
                            effectIndex,
                            dur,
                            calStart.get(Calendar.HOUR_OF_DAY),
                            calStart.get(Calendar.MINUTE),
                            daysOfWeekLocal,
                            effectLength,
                            stripEffectSpeedMs,
                            0,
                            0,
                            0,
                            colorList,
                            isCustomColorSupported()));
                } else {
                    if (colorList.length > 4) {
                        colorList = Arrays.copyOf(colorList, 4);
                    }
                    byteArray.add(0, VelnovexPacking.setStripEffectScheduleWithType(this.type,
                            actionId,
                            scheduleId,
                            effectIndex,
                            dur,
                            calStart.get(Calendar.HOUR_OF_DAY),
                            calStart.get(Calendar.MINUTE),
                            daysOfWeekLocal,
                            effectLength,
                            stripEffectSpeedMs,
                            0,
                            0,
                            0,
                            colorList));
                }
            } else {
                if (this.type == 4) {
                    VelnovexColor color = ILColor.whiteColor().getVelnovexColor();
                    ILFavorite favorite = getFavorite();
                    // Without a favorite or a matching entry the colour stays white; group must
                    // not be null here.
                    for (int x = 0; favorite != null && x < favorite.details.details.size(); x++) {
                        ILFavoriteDetail detail = favorite.details.details.get(x);
                        int groupId = group.getGroupID();
                        if (detail.groupId == groupId) {
                            color = detail.color.getVelnovexColor();
                            color.Brightness = Math.round(detail.brightness * 255);
                            break;
                        }
                    }
                    byteArray.add(0, VelnovexPacking.setScheduleWithType(this.type, actionId, scheduleId, color,
                            effectIndex, dur, calStart.get(Calendar.HOUR_OF_DAY), calStart.get(Calendar.MINUTE),
                            daysOfWeekLocal));
                }else if(this.type == 3){
                    ILColor presetColor = getPresetColor(this.metaObjectValueForKey("preset"));
                    VelnovexColor color = presetColor.getVelnovexColorWithBrightness(brightness);
                    byteArray.add(0, VelnovexPacking.setScheduleWithType(this.type, actionId, scheduleId,
                            color, effectIndex, dur, calStart.get(Calendar.HOUR_OF_DAY), calStart.get(Calendar.MINUTE),
                            daysOfWeekLocal));
                    Log.d(TAG, "setting Preset Schedule : ");
                }
                else if(this.type == 8){
                    CircadianTimeSlot[] slots = new CircadianTimeSlot[this.slots.size()];
                    if(this.slots.size()>0) {
                        for (int i = 0; i < slots.length; i++) {
                            CircadianTimeSlot slot = new CircadianTimeSlot();
                            slot.colorSegment = this.slots.get(i).getColorIndex();
                            slot.brgSegment = this.slots.get(i).getBrightnessIndex();
                            slot.timeSegment = this.slots.get(i).getTimeSegment();
                            slots[i] = slot;
                        }
                    }
                    int circadianEffect;
                    if(this.duration==86400){
                        circadianEffect = 1;
                    }
                    else{
                        circadianEffect = 0;
                    }
                    byteArray.add(0, VelnovexPacking.setWalaCircadianScheduleWithType(this.type, actionId, scheduleId, 0, calStart.get(Calendar.HOUR_OF_DAY), calStart.get(Calendar.MINUTE), daysOfWeekLocal,circadianEffect,slots));
                    Log.d("==>>", "setting Circadian Schedule : ");
                } else if (this.type == 9) {
                    Log.d("==>>", "setting candleLight schedule for title : " + effectTitle + " index : " + effectIndex);

                    byteArray.add(0, VelnovexPacking.setScheduleWithType(9,
                            actionId,
                            scheduleId,
                            ILColor.yellowColor().getVelnovexColor(),
                            effectIndex,
                            dur,
                            calStart.get(Calendar.HOUR_OF_DAY),
                            calStart.get(Calendar.MINUTE),
                            daysOfWeekLocal));
                } else if (this.type == 2) {
                    Log.d("==>>", "setting schedule for title : " + effectTitle + " index : " + effectIndex);

                    if (effect != null && effect.isBulbCandleLightEffect()) {

                        byteArray.add(0, VelnovexPacking.setScheduleWithType(9,
                                actionId,
                                scheduleId,
                                ILColor.yellowColor().getVelnovexColor(),
                                effectIndex,
                                dur,
                                calStart.get(Calendar.HOUR_OF_DAY),
                                calStart.get(Calendar.MINUTE),
                                daysOfWeekLocal));
                    } else {
                        if (color == null) {
                            tempColor = ILColor.whiteColor();
                        }
                        byteArray.add(0, VelnovexPacking.setScheduleWithType(this.type,
                                actionId,
                                scheduleId,
                                tempColor.getVelnovexColor(),
                                effectIndex,
                                dur,
                                calStart.get(Calendar.HOUR_OF_DAY),
                                calStart.get(Calendar.MINUTE),
                                daysOfWeekLocal));
                    }

                }
                else {
                    VelnovexColor color = this.color.getVelnovexColorWithBrightness(brightness);
                    byteArray.add(0, VelnovexPacking.setScheduleWithType(this.type, actionId, scheduleId,
                            color, effectIndex, dur, calStart.get(Calendar.HOUR_OF_DAY), calStart.get(Calendar.MINUTE),
                            daysOfWeekLocal));
                }
            }
        }

        return byteArray.get(0);
    }

    /**
     * Daily schedules send 0 as the start; dated ones send local midnight of the start day in
     * epoch seconds.
     */
    public long getStartDateValue(boolean isDaily, long startDate) {

        long startDateInsec;

        if (isDaily) {
            startDateInsec = 0;
        } else {
            startDateInsec = getStartDateInSec(startDate);
        }

        return startDateInsec;
    }

    /**
     * Daily schedules send Integer.MAX_VALUE as an open end; dated ones send 23:59:00 local of the
     * end day in epoch seconds.
     */
    public long getEndDateValue(boolean isDaily, long endDate) {

        long endDateInsec;

        if (isDaily) {
            endDateInsec = Integer.MAX_VALUE;
        } else {
            endDateInsec = getEndDateInSec(endDate);
        }
        return endDateInsec;
    }

    /**
     * Packs the date range and year range as one command for the first action id, or 0. A
     * yearRange above 2000 is sent with 2000 subtracted.
     */
    public byte[] commandsCalenderSchedule() {
        ArrayList<byte[]> byteArray = new ArrayList<byte[]>();
        long startDate = getStartDateValue(isDaily, startDateInMillis);
        long endDate = getEndDateValue(isDaily, endDateInMillis);
        int actionID = 0;
        if (actionIds.size() > 0) actionID = actionIds.get(0);
        int calendarRange = getCalenderRange();
        if (calendarRange > 2000) calendarRange = calendarRange-2000;
        byteArray.add(VelnovexPacking.setCalenderSchedule(actionID, startDate, endDate, calendarRange));
        return byteArray.get(0);
    }

    private long getStartDateInSec(long startDate) {
        return getStartDateInMillis(startDate) / 1000;
    }

    /**
     * Clears hour, minute and second in the default zone; milliseconds carry over from the input,
     * and the seconds variant drops them by integer division.
     */
    private long getStartDateInMillis(long startDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        return cal.getTimeInMillis();
    }

    private long getEndDateInSec(long endDate) {
        return getEndDateInMillis(endDate) / 1000;
    }

    /**
     * Sets 23:59:00 in the default zone and keeps the input's milliseconds.
     */
    private long getEndDateInMillis(long endDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(endDate);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Seven characters, Sunday first, with '-' for unset days: 62 (Monday to Friday) gives
     * "-MTWTF-". Sunday and Saturday both print S, and Tuesday and Thursday both print T.
     */
    public String daysOfWeekString() {

        String result;
        StringBuffer strBuffer;

        strBuffer = new StringBuffer();

        valueToSet(daysOfWeek);
        if ((daysOfWeek & DayOfWeek.Sunday.value()) != 0) {
            strBuffer.append("S");
        } else {
            strBuffer.append("-");
        }
        if ((daysOfWeek & DayOfWeek.Monday.value()) != 0) {
            strBuffer.append("M");
        } else {
            strBuffer.append("-");
        }
        if ((daysOfWeek & DayOfWeek.Tuesday.value()) != 0) {
            strBuffer.append("T");
        } else {
            strBuffer.append("-");
        }
        if ((daysOfWeek & DayOfWeek.Wednesday.value()) != 0) {
            strBuffer.append("W");
        } else {
            strBuffer.append("-");
        }
        if ((daysOfWeek & DayOfWeek.Thursday.value()) != 0) {
            strBuffer.append("T");
        } else {
            strBuffer.append("-");
        }
        if ((daysOfWeek & DayOfWeek.Friday.value()) != 0) {
            strBuffer.append("F");
        } else {
            strBuffer.append("-");
        }
        if ((daysOfWeek & DayOfWeek.Saturday.value()) != 0) {
            strBuffer.append("S");
        } else {
            strBuffer.append("-");
        }
        strBuffer.length();
        result = strBuffer.toString();

        return result;
    }

    /**
     * Types 5 and 6 and end-disabled schedules need one action and one schedule id, others two.
     * Each list holds the lowest free values in 1..63 not used by schedules sharing a group with
     * this one; the pattern id takes the first free value from its own list, which also counts
     * device behavior patterns. The ids are then written to metaObject as JSON text.
     */
    public void assignIds() {
        int size = (type == 6 || type == 5 || mEndDisabled) ? 1 : 2;
        actionIds = addDistinctIdToList(size, getUnAvailableActionIds());
        scheduleIds = addDistinctIdToList(size, getUnAvailableScheduleIds());
        patternId = addDistinctIdToList(size, getUnAvailablePatternIds()).get(0);

        metaObject.put("actionId", getJsonArray(actionIds).toString());
        metaObject.put("scheduleId", getJsonArray(scheduleIds).toString());
        metaObject.put("patternId", patternId);
    }

    public JSONArray getJsonArray(List<Integer> list) {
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

    /**
     * Entries that are not integers are skipped with a stack trace; the rest keep their order.
     */
    public ArrayList<Integer> getIntListFromJson(JSONArray array) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < array.length(); i++) {
            try {
                result.add(array.getInt(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Walks candidates 1 to 63 and collects the first idcount values not in unavailableId; with
     * {1, 2, 4} taken and idcount 2 it returns [3, 5]. Fewer than idcount come back when the range
     * runs out. The input list is sorted in place.
     */
    private ArrayList<Integer> addDistinctIdToList(int idcount, ArrayList<Integer> unavailableId) {
        int addid = 0;
        int maxIds = 64;
        int availableid = 1;
        ArrayList<Integer> unavailable = unavailableId;
        ArrayList<Integer> addToList = new ArrayList<Integer>();
        Collections.sort(unavailable);
        for (int i = 1; i < maxIds; i++) {
            if (!unavailable.contains(availableid)) {
                addToList.add(availableid);
                addid++;
            }
            if (addid == idcount) {
                break;
            }
            availableid++;
        }
        return addToList;
    }

    /**
     * True when the other item is a network schedule or shares at least one group ID with this
     * one.
     */
    private boolean hasGroupPresentInScheduleItem(ScheduleItem scheduleItem) {
        if (scheduleItem.isNetworkSchedule()) return true;
        boolean hasGroupInScheduleItem = false;
        ArrayList<Group> groups = groups();
        ArrayList<Group> groupsForScheduleItem = scheduleItem.groups();
        for (Group group : groups) {
            for (Group grp : groupsForScheduleItem) {
                if (group.getGroupID() == grp.getGroupID()) {
                    hasGroupInScheduleItem = true;
                    break;
                }
            }
        }
        return hasGroupInScheduleItem;
    }

    /**
     * Collects the action ids of every configured schedule that shares a group with this one,
     * duplicates included.
     */
    private ArrayList<Integer> getUnAvailableActionIds() {
        ArrayList<Integer> unavailableActionIds = new ArrayList<Integer>();
        for (ScheduleItem scheduleItem : ConfigurationManager.sharedInstance().configuration.scheduleItems) {
            boolean hasGroupInScheduleItem = hasGroupPresentInScheduleItem(scheduleItem);
            if (hasGroupInScheduleItem) {
                unavailableActionIds.addAll(scheduleItem.actionIds);
            }
        }
        return unavailableActionIds;
    }

    /**
     * Looks for a free action id in 1..64 when the new astro limit applies, otherwise in 1..10;
     * true as soon as one is free, false when all are taken.
     */
    public boolean isAstroNetworkScheduleAvailable() {
        boolean result = true;
        ArrayList<Integer> unavailableActionIds = getUnAvailableActionIds();
        Collections.sort(unavailableActionIds);
        if (isAstroScheduleNewLimitSupported()) {
            for (int i = 1; i <= 64; i++) {
                if (!unavailableActionIds.contains(i)) {
                    result = true;
                    break;
                } else {
                    result = false;
                }
            }
        } else {
            for (int i = 1; i <= 10; i++) {
                if (!unavailableActionIds.contains(i)) {
                    result = true;
                    break;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    private ArrayList<Integer> getUnAvailableScheduleIds() {
        ArrayList<Integer> unavailableScheduleIds = new ArrayList<Integer>();
        for (ScheduleItem scheduleItem : ConfigurationManager.sharedInstance().configuration.scheduleItems) {
            boolean hasGroupInScheduleItem = hasGroupPresentInScheduleItem(scheduleItem);
            if (hasGroupInScheduleItem) {
                unavailableScheduleIds.addAll(scheduleItem.scheduleIds);
            }
        }
        return unavailableScheduleIds;
    }

    /**
     * Besides ids of schedules sharing a group, the pattern indexes used by the behaviors of this
     * item's devices also count as taken.
     */
    private ArrayList<Integer> getUnAvailablePatternIds() {
        ArrayList<Integer> unavailablePatternIds = new ArrayList<Integer>();
        for (ScheduleItem scheduleItem : ConfigurationManager.sharedInstance().configuration.scheduleItems) {
            boolean hasGroupInScheduleItem = hasGroupPresentInScheduleItem(scheduleItem);
            if (hasGroupInScheduleItem) {
                unavailablePatternIds.add(scheduleItem.patternId);
            }
        }
        for (Device device : bulbs()) {
            if (device.deviceBehaviors == null) continue;
            for (DeviceBehavior behavior : device.deviceBehaviors) {
                unavailablePatternIds.addAll(behavior.patternIdxs);
            }
        }
        return unavailablePatternIds;
    }

    /**
     * Uses an English locale so the text does not depend on the default locale, and UTC so the 'Z'
     * literal is correct.
     */
    private String getTimeInUTC(long time) {

        Calendar mydate = Calendar.getInstance();
        mydate.setTimeInMillis(time);

        // get a date formatter
        SimpleDateFormat dateF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);

        // convert input date to UTC time zone
        dateF.setTimeZone(TimeZone.getTimeZone("UTC"));

        // return the String version of the input date
        return dateF.format(mydate.getTime());
    }

    /**
     * Needs both keys present; their values are not checked.
     */
    public boolean isMultiStripChannelDetails() {
        return metaObject.containsKey("isSlaveDetailSchedule") && metaObject.containsKey("stripLengths");
    }

    /**
     * One bit per day with Sunday lowest; the whole week is 127.
     */
    public enum DayOfWeek {
        Sunday(0x0001 << 0),
        Monday(0x0001 << 1),
        Tuesday(0x0001 << 2),
        Wednesday(0x0001 << 3),
        Thursday(0x0001 << 4),
        Friday(0x0001 << 5),
        Saturday(0x0001 << 6);

        private final int index;

        DayOfWeek(int index) {
            this.index = index;
        }

        public int value() {
            return index;
        }
    }

    /**
     * Always returns null.
     */
    @Override
    public Object jsonStateRepresentation() {

        JSONObject result;
        result = null;

        return result;
    }

    /**
     * Sun-relative schedules (see isDuskDawnSchedule) compared with each other go by offset when
     * their time types match; time type 0 sorts after the other sun-relative items and after every
     * clock schedule, while other time types sort before clock schedules. Clock schedules compare
     * by local time of day only, because the other start is moved onto this start's date: 06:45 on
     * any day sorts before 07:30.
     */
    @Override
    public int compareTo(Object another) {
        ScheduleItem scheduleItem = (ScheduleItem) another;
        if(isDuskDawnSchedule() && scheduleItem.isDuskDawnSchedule()){
            if(getTimeType() == scheduleItem.getTimeType()){
                return Integer.compare(getOffset(), scheduleItem.getOffset());
            }else{
                if(getTimeType() == 0){
                    return 1;
                }else {
                    return -1;
                }
            }
        }
        if(isDuskDawnSchedule()){
            if(getTimeType() == 0){
                return 1;
            }
            return -1;
        }
        if(scheduleItem.isDuskDawnSchedule()){
            if(scheduleItem.getTimeType()== 0){
                return -1;
            }
            return 1;
        }
        Calendar initialScheduleDateCalendar = Calendar.getInstance();
        initialScheduleDateCalendar.setTimeInMillis(startTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(scheduleItem.startTime);
        calendar.set(Calendar.DAY_OF_MONTH, initialScheduleDateCalendar.get(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.MONTH, initialScheduleDateCalendar.get(Calendar.MONTH));
        calendar.set(Calendar.YEAR, initialScheduleDateCalendar.get(Calendar.YEAR));
        return Long.compare(initialScheduleDateCalendar.getTimeInMillis(), calendar.getTimeInMillis());
    }

    /**
     * Sun-relative means any of the three flags together with a time type other than 2, the
     * fixed-time value.
     */
    private boolean isDuskDawnSchedule(){
        return (isAstroSchedule() || isStreetLightSchedule() || isAcPwmSchedule()) && (astroTimeType != 2);

    }
}
