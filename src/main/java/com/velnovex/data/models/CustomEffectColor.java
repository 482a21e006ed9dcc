/*
 * Holds one color of a custom effect, with its uid and display order, and copies it to and from
 * JSON or another instance.
 */
package com.velnovex.data.models;

import org.json.JSONException;
import org.json.JSONObject;

////////////////////////////////////////////////////////////////////////////////
//	class implementation
////////////////////////////////////////////////////////////////////////////////
public class CustomEffectColor extends JSONModel
{
    ////////////////////////////////////////////////////////////////////////////
    //	members
    ////////////////////////////////////////////////////////////////////////////

	private String uid;
	private int displayOrder;
	private String color;


    ////////////////////////////////////////////////////////////////////////////
    //	construction
    ////////////////////////////////////////////////////////////////////////////

    public CustomEffectColor() { }

    /**
     * Leaves uid null, as the no-argument constructor does, until JSON or updateWithObject
     * supplies one.
     */
    public CustomEffectColor(int aDisplayOrder, String aColor)
    {
		displayOrder = aDisplayOrder;
		color = aColor;
    }


	public void setColor(String color)
	{
		this.color = color;
	}

	/**
	 * Always returns a new object, even for null JSON, in which case its fields keep their
	 * defaults.
	 */
	public static CustomEffectColor objectWithJSON(JSONObject json)
    {
        CustomEffectColor result = new CustomEffectColor();
        result.updateWithJSON(json);
        return result;
    }

	/**
	 * Copies all three fields, uid included, so the receiver takes on the source's identity.
	 */
	public void updateWithObject(CustomEffectColor aSrc)
    {
        this.uid = aSrc.uid;
		this.displayOrder = aSrc.displayOrder;
		this.color = aSrc.color;
    }

	public int getDisplayOrder()
	{
		return displayOrder;
	}

	public String getColor()
	{
		return color;
	}

    @Override
    public void updateWithJSON(JSONObject json)
    {
        // Null or empty JSON is ignored; otherwise missing keys become "" for the strings and 0
        // for displayOrder.
        boolean isValidJson = ((json != null) && (json.toString().isEmpty() == false));
        if (isValidJson)
        {
            this.uid			= json.optString("uid");
			this.displayOrder	= json.optInt("displayOrder");
			this.color			= json.optString("color");
        }
    }



    @Override
    public JSONObject jsonRepresentation()
    {
        JSONObject result = new JSONObject();

        try
        {
            // org.json drops a key put with a null value, so a color without a uid is written with
            // no uid key; a JSONException is ignored and the partial object is returned.
            result.put("uid", uid);
            result.put("displayOrder", displayOrder);
            result.put("color", color);
        }
        catch (JSONException ignored)
        {
        }

        return result;
    }
}
