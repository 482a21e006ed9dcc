/*
 * Maps a saved sign-in to and from a two-key JSON object. jsonRepresentation and updateWithJSON
 * are inverses apart from null fields.
 */
package com.velnovex.data.models;

import co.velnovex.logger.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A saved sign-in (email and password), kept by AccountManager as one entry of the encrypted
 * "account_list" array.
 */
public class AccountCred extends JSONModel {

    private String email;
    private String password;

    /**
     * Left empty for updateWithJSON to fill; both fields stay null until then.
     */
    public AccountCred() {
    }

    public AccountCred(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Missing keys become "", as with the other models' optString reads.
     */
    @Override
    public void updateWithJSON(JSONObject jsonObject) {
        if (jsonObject == null) {
            Log.e("AccountCred", "Invalid JSON parameter - " + jsonObject);
            return;
        }
        // optString returns "" for a missing key, so an entry without "email" loads with an empty
        // email rather than null.
        this.email = jsonObject.optString("email");
        this.password = jsonObject.optString("password");
    }

    @Override
    public JSONObject jsonRepresentation() {
        JSONObject jsonObj = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null email is left out. Read
            // back, it becomes "".
            jsonObj.put("email", this.email);
            jsonObj.put("password", this.password);
        } catch (JSONException e) {
            Log.e("AccountCred", "Unable to create JSON representation; exception=" + e);
        }
        return jsonObj;
    }
}
