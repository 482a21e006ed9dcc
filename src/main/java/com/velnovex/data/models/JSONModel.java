/*
 * Gives models a shared JSON round trip: text passes through updateWithJSON(String) to the
 * subclass's updateWithJSON(JSONObject), and jsonRepresentation() turns the model back into an
 * object, which log() prints after dropping the credential keys.
 */
package com.velnovex.data.models;

import co.velnovex.logger.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the models that are read from and written to JSON. Subclasses override
 * updateWithJSON(JSONObject) and jsonRepresentation(); the defaults read nothing and write an
 * empty object.
 */
public class JSONModel {

    public JSONModel() {
    }

    /**
     * The default does nothing, so a subclass that does not override it ignores every payload.
     */
    public void updateWithJSON(JSONObject json) {
    }

    /**
     * Parses the text (for example a cached jsonRepresentation().toString()) and hands the object
     * to updateWithJSON(JSONObject). Text that does not parse is logged and leaves the model
     * unchanged.
     */
    public void updateWithJSON(String json) {
        try {
            updateWithJSON(new JSONObject(json));
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "Unable to parse JSON string; exception=" + e);
        }
    }

    /**
     * This default builds a new object on each call, so callers may add or remove keys freely.
     */
    public JSONObject jsonRepresentation() {
        return new JSONObject();
    }

    /**
     * Logs the JSON representation, without the "password" and "externalToken" entries so
     * credentials never reach the log file.
     */
    public void log() {
        JSONObject json = jsonRepresentation();
        json.remove("password");
        json.remove("externalToken");
        Log.d(getClass().getSimpleName(), "json=" + json);
    }
}
