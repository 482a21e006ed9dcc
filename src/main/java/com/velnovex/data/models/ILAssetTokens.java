/*
 * Holds the access key, secret key and session token read from a JSON object by updateWithJSON and
 * exposed through plain getters.
 */
package com.velnovex.data.models;

import co.velnovex.logger.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ILAssetTokens extends JSONModel
{

    private String  secretKey;
    private String  accessKey;
    private String  sessionToken;

    public String getSecretKey()
    {
        return this.secretKey;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    @Override public void updateWithJSON(JSONObject jsonObject)
    {
        if (jsonObject == null || jsonObject.toString().isEmpty())
        {
            Log.e("ILAssetTokens", "Invalid JSON parameter - " + jsonObject);
        }
        else
        {
            try
            {
                // getString throws JSONException on a missing key, which is caught and logged;
                // keys read before the failing one keep their new values while later fields keep
                // their earlier ones.
                secretKey = jsonObject.getString("secretKey");
                accessKey = jsonObject.getString("accessKey");
                sessionToken = jsonObject.getString("sessionToken");
                System.currentTimeMillis();

            } catch (JSONException e) {
                Log.w("ILAssetTokens", "Unable to parse ILAccessToken", e);
            }
        }
    }
}
