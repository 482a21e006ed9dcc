/*
 * Holds one command aimed at a set of devices and converts it to and from JSON. Target devices are
 * stored only as integer device IDs: getBulbs turns them back into Device objects through the
 * shared ConfigurationManager configuration, and setBulbs replaces them. Identity rests on uid
 * alone, since equals and hashCode both use only that field. The static pair reads a JSON array
 * string into a caller's list and writes a list back out as an array string.
 */
package com.velnovex.data.models;

import co.velnovex.logger.Log;

import com.velnovex.data.managers.ConfigurationManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Command extends JSONModel
{
    private String mAction = "";
    private String mTargetName = "";
    private String mColor = "";
    private List<Integer> mTargetBulbIds = new ArrayList<Integer>();
    private float mBrightness = 0.0f;
    private String mSource = "";
    private String mSender = "";
    /**
     * Defaults to the time the object is built; updateWithJSON overwrites it, with 0 when
     * execution_time is absent.
     */
    private long mExecutionTime = System.currentTimeMillis();

    public String uid;
    public int rv;

    /**
     * Used only by the static list parser, which fills uid from JSON right after construction.
     */
    private Command()
    {
    }

    public Command(String aUid)
    {
        uid = aUid;
    }

    public void setAction(String action)
    {
        this.mAction = action;
    }

    public void setTargetName(String targetName)
    {
        this.mTargetName = targetName;
    }

    public void setColor(String color)
    {
        this.mColor = color;
    }

    public void setBrightness(float brightness)
    {
        this.mBrightness = brightness;
    }

    public void setSource(String source)
    {
        this.mSource = source;
    }

    public String getAction()
    {
        return mAction;
    }

    public String getTargetName()
    {
        return mTargetName;
    }

    public String getColor()
    {
        return mColor;
    }

    public float getBrightness()
    {
        return mBrightness;
    }

    public String getSource()
    {
        return mSource;
    }

    public long getExecutionTime()
    {
        return mExecutionTime;
    }

    public String getSender()
    {
        return mSender;
    }

    public void setSender(String aSender)
    {
        mSender = aSender;
    }

    public List<Device> getBulbs()
    {
        // Each stored ID is looked up in the current configuration, and IDs with no matching
        // device are dropped, so the result can be shorter than the ID list.
        List<Device> devices = new ArrayList<Device>();
        Configuration configuration = ConfigurationManager.sharedInstance().configuration;
        for (Integer aMTargetBulbId : mTargetBulbIds)
        {
            Device device = configuration.deviceByDeviceID(aMTargetBulbId);
            if (device != null)
            {
                devices.add(device);
            }
        }
        return devices;
    }

    public void setBulbs(List<Device> bulbs)
    {
        // Replaces rather than merges: the old IDs are cleared before the new devices' IDs are
        // copied in.
        mTargetBulbIds.clear();
        for (Device bulb : bulbs)
        {
            mTargetBulbIds.add(bulb.getDeviceID());
        }
    }

    @Override
    public int hashCode()
    {
        // Applies the same 31-based polynomial as String.hashCode over uid, so "ab" gives 31*97+98
        // = 3105 and an empty uid gives 0.
        int hash = 0;
        if (uid.length() > 0)
        {
            char[] val = uid.toCharArray();
            for (int i = 0; i < uid.length(); i++)
            {
                hash = 31 * hash + val[i];
            }
        }
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        else if (obj instanceof Command)
        {
            Command that = (Command)obj;
            // Two commands are equal when their uid strings match, whatever their other fields
            // hold.
            return that.uid.equals(this.uid);
        }
        // Objects that are not commands fall back to the superclass comparison.
        return super.equals(obj);
    }

    @Override
    public void updateWithJSON(JSONObject json)
    {
        // Null or an empty serialization is logged and leaves every field unchanged.
        if (json == null || json.toString().isEmpty())
        {
            Log.e("Command", "Invalid JSON parameter - " + json);
            return;
        }

        try
        {
            Log.d("Command", "JSONObject=" + json.toString());

            // Missing keys become "" for strings and 0 for numbers.
            uid = json.optString("uid");
            rv = json.optInt("rv");
            mAction = json.optString("action");
            mTargetName = json.optString("target");
            mColor = json.optString("color");
            mBrightness = (float) json.optDouble("brightness", 0.0);
            mSource = json.optString("source");
            mSender = json.optString("sender", "");
            mExecutionTime = json.optLong("execution_time");
            // The fields above are already assigned when the ID list is read, so an exception
            // here, from an absent device_ids array or a non-integer entry, is caught and logged
            // while those fields keep their new values and the ID list holds only what was added
            // before the failure.
            JSONArray ids = json.optJSONArray("device_ids");
            mTargetBulbIds.clear();
            for (int i = 0; i < ids.length(); i++)
            {
                mTargetBulbIds.add(ids.getInt(i));
            }
        }
        catch (Exception e)
        {
            Log.e("Command", "Unable to update with JSON object; exception=" + e);
        }
    }

    @Override
    public JSONObject jsonRepresentation()
    {
        // Uses the same keys that updateWithJSON reads, so a command written here can be read back
        // into the same field values.
        JSONObject result = new JSONObject();

        try
        {
            result.put("uid", uid);
            result.put("rv", rv);
            result.put("action", mAction);
            result.put("target", mTargetName);
            result.put("color", mColor);
            result.put("brightness", mBrightness);
            result.put("source", mSource);
            result.put("execution_time", mExecutionTime);
            result.put("sender", mSender);
            JSONArray ids = new JSONArray();
            for (Integer targetBulbId : mTargetBulbIds)
            {
                ids.put(targetBulbId);
            }
            result.put("device_ids", ids);

        }
        catch (Exception e)
        {
            // A failure is only logged, and the object returned then holds whatever keys were
            // added before it.
            Log.e("Command", "Unable to create JSON representation; exception=" + e);
        }

        return result;
    }

    /**
     * Appends to the given list rather than replacing it; each array element must be a JSON
     * object, and a parse error stops the loop while keeping the commands already added.
     */
    public static void updateWithJSON(List<Command> commands, String aRepresentation)
    {
        try
        {
            JSONArray jsonArray = new JSONArray(aRepresentation);
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Command command = new Command();
                command.updateWithJSON(jsonObject);
                commands.add(command);
            }

        }
        catch (JSONException e)
        {
            Log.e("Command", "Error while creating json: " + aRepresentation, e);
        }
    }

    /**
     * Each command's jsonRepresentation becomes one array element, in list order; an empty list
     * yields "[]".
     */
    public static String jsonRepresentation(List<Command> commands)
    {
        JSONArray jsonArray = new JSONArray();
        for (Command command : commands)
        {
            jsonArray.put(command.jsonRepresentation());
        }
        return jsonArray.toString();
    }
}
