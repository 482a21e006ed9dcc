/*
 * Models a login session that reads and writes JSON with a type, a username and an expiry flag.
 * isValid is simply the inverse of isExpired.
 */
package com.velnovex.data.models;

import co.velnovex.logger.Log;

import org.json.JSONObject;

public class Session  extends JSONModel
{
    /**
     * The toString values are what jsonRepresentation writes and what updateWithJSON matches,
     * ignoring case.
     */
    public static enum SessionType {
        OAUTH2 {
            public String toString() {
                return "OAuth2";
            }
        },

        Custom {
            public String toString() {
                return "Custom";
            }
        },
    }

    public SessionType sessionType;
    public boolean isExpired;
    public String username;

    public boolean isValid() {
        return !this.isExpired;
    }

    @Override
    public void updateWithJSON(JSONObject json) {
        if (json == null || json.toString().isEmpty()) {
            Log.e("Session", "Invalid JSON parameter - " + json);
            return;
        }
        try {
            // getString throws if sessionType is absent, which aborts the whole update; an
            // unrecognized value leaves sessionType as it was.
            String sessionTypeString = json.getString("sessionType");
            if (sessionTypeString.equalsIgnoreCase("OAuth2")) {
                this.sessionType = SessionType.OAUTH2;
            } else if (sessionTypeString.equalsIgnoreCase("Custom")) {
                this.sessionType = SessionType.Custom;
            }
            this.username = json.optString("username");
            // getBoolean throws when isExpired is missing, after username has already been set.
            this.isExpired = json.getBoolean("isExpired");
        } catch (Exception e) {
            Log.e("Session", "Unable to update with JSON object; exception=" + e);
        }
    }

    @Override
    public JSONObject jsonRepresentation() {
        JSONObject json = new JSONObject();
        try {
            // A null sessionType throws here, and the caught exception leaves the returned JSON
            // empty.
            json.put("sessionType", sessionType.toString());
            json.put("username", this.username);
            json.put("isExpired", this.isExpired);
        } catch (Exception e) {
            Log.e("Session", "Unable to create JSON representation; exception=" + e);
        }
        return json;
    }
}
