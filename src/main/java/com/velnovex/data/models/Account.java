package com.velnovex.data.models;

import co.velnovex.logger.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The VELNOVEX Cloud server functionality expects an Account object inside the JSON payload.
 */
public class Account extends JSONModel {

    /**
     * Both rv fields are read and written but never copied by updateWithObject.
     */
    public String uid;                   //!< Unique key associated with an account
    public String emailAddress;          //!< Account email address
    public String username;              //!< Account user name
    public String password;              //!< Account password
    public String configurationUID;
    public String companyUid;            //!< Company UID
    public String firstName;             //!< Account owner first name
    public String lastName;              //!< Account owner last name
    public String mobile;                //!< Account owner mobile phone number
    public Boolean acceptTerms;          //!< Accepted terms and conditions
    public Boolean rememberMe;            //!< Remember User/PW
    public String externalProvider;
    public String externalToken;
    public String createdAt;
    public int rv;                       //!< Representation version

    /**
     * mobileDevices starts empty. sharedConfigurations stays null until updateWithJSON runs.
     */
    public List<MobileDevice> mobileDevices = new ArrayList<>();  //!< Associated mobile devices (smart phones, tablet, etc)

    public ArrayList<JSONObject> sharedConfigurations;

    /**
     * rememberMe defaults to true and acceptTerms to false.
     */
    public Account() {
        this.rememberMe = true;
        this.acceptTerms = false;
    }

    /**
     * True only when both provider and token are non-null and non-empty.
     */
    public boolean isExternalProvider() {
        if (this.externalProvider != null && !this.externalProvider.isEmpty() &&
                this.externalToken != null && !this.externalToken.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Creates a new Account. 
     * @param jsonObject JSON object with the account details.
     * @return New account object filled with the data from the JSON object.
     */
    public static Account objectWithJSON(JSONObject jsonObject) {

        // An empty object "{}" passes this check. Only null is rejected here.
        if (jsonObject == null || jsonObject.toString().isEmpty()) {
            Log.e("Account", "Invalid JSON parameter - " + jsonObject);
            return null;
        }

        Account acount = new Account();
        acount.updateWithJSON(jsonObject);

        return acount;
    }


    /**
     * Update an account with details from a JSON object.
     * @param jsonObject JSON object with the account details. 
     */
    @Override
    public void updateWithJSON(JSONObject jsonObject) {

        if (jsonObject == null || jsonObject.toString().isEmpty()) {
            Log.e("Account", "Invalid JSON parameter - " + jsonObject);
            return;
        }

        try {
            Log.d("Account", "Updating account from JSON object");
            // optString yields "" for absent keys, so missing text fields become empty rather than
            // null. A missing rv becomes 0, and a missing acceptTerms becomes false.
            this.uid = jsonObject.optString("uid");
            this.rv = jsonObject.optInt("rv");
            this.username = jsonObject.optString("username");
            this.password = jsonObject.optString("password");
            this.emailAddress = jsonObject.optString("email");
            this.mobile = jsonObject.optString("mobile");
            this.firstName = jsonObject.optString("firstName");
            this.lastName = jsonObject.optString("lastName");
            this.acceptTerms = jsonObject.optBoolean("acceptTerms");
            this.rememberMe = jsonObject.optBoolean("rememberMe", true);
            this.externalProvider = jsonObject.optString("externalProvider");
            this.externalToken = jsonObject.optString("externalToken");
            this.companyUid = jsonObject.optString("companyUid");
            this.createdAt = jsonObject.optString("createdAt");
            this.configurationUID = jsonObject.optString("configurationUID");

            // Both branches add the entry, so the list holds every configuration. Only entries
            // with ownershipType below 2 overwrite configurationUID, and the last such entry wins.
            // Note the key casing "configurationUid" differs from the top-level key.
            this.sharedConfigurations = new ArrayList<>();
            JSONArray jsonArray = jsonObject.optJSONArray("configurations");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Throws if an entry is not an object. The catch below then leaves the fields
                    // assigned so far updated and the rest unchanged.
                    JSONObject conf = jsonArray.getJSONObject(i);

                    boolean isShared = conf.optInt("ownershipType") >= 2;
                    if (isShared) {
                        this.sharedConfigurations.add(conf);
                    } else {
                        this.sharedConfigurations.add(conf);
                        this.configurationUID = conf.optString("configurationUid");
                    }
                }
            }

            // Extract mobile devices (if any)
            jsonArray = jsonObject.optJSONArray("mobileDevices");
            // Existing devices are cleared only when the key is present. An absent key keeps the
            // current list.
            if (jsonArray != null) {
                mobileDevices.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    MobileDevice mobileDevice = new MobileDevice();
                    mobileDevice.updateWithJSON(jsonArray.getJSONObject(i));
                    mobileDevices.add(mobileDevice);
                }
            }

        } catch (Exception e) {
            // Any failure leaves a partial update with no signal to the caller beyond the log.
            Log.e("Account", "Unable to update with JSON object; exception=" + e);
        }
    }


    /**
     * Returns a JSON object with the details of the current account. 
     * @return JSON object with the details of the current account.
     */
    @Override
    public JSONObject jsonRepresentation() {
        // put with a null value leaves the key out, so unset fields are omitted from the output.
        // Configurations are not written back.
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("uid", this.uid);
            jsonObj.put("rv", this.rv);
            jsonObj.put("username", this.username);
            jsonObj.put("password", this.password);
            jsonObj.put("email", this.emailAddress);
            jsonObj.put("mobile", this.mobile);
            jsonObj.put("firstName", this.firstName);
            jsonObj.put("lastName", this.lastName);
            jsonObj.put("acceptTerms", this.acceptTerms);
            jsonObj.put("rememberMe", this.rememberMe);
            jsonObj.put("externalProvider", this.externalProvider);
            jsonObj.put("externalToken", this.externalToken);
            jsonObj.put("configurationUID", this.configurationUID);
            jsonObj.put("companyUid", this.companyUid);
            jsonObj.put("createAt", this.createdAt);


            // Create JSON for all mobile devices
            JSONArray jsonArrayMD = new JSONArray();
            for (MobileDevice mobileDevice : mobileDevices) {
                jsonArrayMD.put(mobileDevice.jsonRepresentation());
            }
            jsonObj.put("mobileDevices", jsonArrayMD);

        } catch (Exception e) {
            Log.e("Account", "Unable to create JSON representation; exception=" + e);
        }

        return jsonObj;
    }


    /**
     * Only the provider pair is sent, for external sign-in payloads.
     */
    public JSONObject jsonExternalProviderRepresentation() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("externalProvider", this.externalProvider);
            jsonObj.put("externalToken", this.externalToken);
        } catch (Exception e) {
            Log.e("Account", "Unable to create JSON external provider representation; exception=" + e);
        }

        return jsonObj;
    }


    /**
     * The password comes from the argument, not the field. companyUid is always the fixed string
     * "5", whatever the field holds. uid and rv are not sent.
     */
    public JSONObject jsonCreateAccountRepresentation(String password) {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("username", this.username);
            jsonObj.put("password", password);
            jsonObj.put("email", this.emailAddress);
            jsonObj.put("mobile", this.mobile);
            jsonObj.put("firstName", this.firstName);
            jsonObj.put("lastName", this.lastName);
            jsonObj.put("companyUid", "5");
        } catch (Exception e) {
            Log.e("Account", "Unable to create JSON create account representation; exception=" + e);
        }

        return jsonObj;
    }

    /**
     * Copies everything except rv and mobileDevices. A null sharedConfigurations on either
     * account, as left by the constructor, is treated as empty.
     */
    public void updateWithObject(Account account) {
        if (account == null) {
            Log.e("Account", "Invalid parameter: " + account);
            return;
        }

        this.uid = account.uid;
        this.username = account.username;
        this.password = account.password;
        this.emailAddress = account.emailAddress;
        this.mobile = account.mobile;
        this.firstName = account.firstName;
        this.lastName = account.lastName;
        this.acceptTerms = account.acceptTerms;
        this.rememberMe = account.rememberMe;
        this.externalProvider = account.externalProvider;
        this.externalToken = account.externalToken;
        this.companyUid = account.companyUid;
        this.createdAt = account.createdAt;
        this.configurationUID = account.configurationUID;

        if (this.sharedConfigurations == null) {
            this.sharedConfigurations = new ArrayList<>();
        } else {
            this.sharedConfigurations.clear();
        }
        // The JSONObject references are shared with the other account, not cloned.
        if (account.sharedConfigurations != null) {
            this.sharedConfigurations.addAll(account.sharedConfigurations);
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Helper class
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * Gather all the necessary information to completely define a target mobile device.
     */
    public static class MobileDevice extends JSONModel {
        private String uid;         //!< Unique Id of this mobile device
        private String description; //!< Description of the mobile device
        private String vendor;      //!< Vendor of the mobile device
        private String opSysType;   //!< the operating system in use
        private String opSysVersion;//!< the operating system version
        private String deviceType;
        private String deviceId;
        private String appVersion;  //!< the app version running on the mobile device
        private String ownerId;
        private int rv;             //!< representation version

        private String token;


        /**
         * Updates the device details with a JSON object.
         * @param jsonObject JSON object with mobile device details.
         */
        @Override
        public void updateWithJSON(JSONObject jsonObject) {
            // There is no null check: a null argument throws NullPointerException. Missing keys
            // become "" and a missing rv becomes 0.
            this.uid = jsonObject.optString("uid");
            this.rv = jsonObject.optInt("rv");
            this.description = jsonObject.optString("description");
            this.vendor = jsonObject.optString("vendor");
            this.opSysType = jsonObject.optString("opSysType");
            this.opSysVersion = jsonObject.optString("opSysVersion");
            this.deviceType = jsonObject.optString("deviceType");
            this.deviceId = jsonObject.optString("deviceId");
            this.ownerId = jsonObject.optString("ownerId");
            this.appVersion = jsonObject.optString("appVersion");
            this.token = jsonObject.optString("token");
        }

        /**
         * Constructs a JSON object with mobile device details.
         * @return JSON Object with mobile device details.
         */
        @Override
        public JSONObject jsonRepresentation() {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("uid", this.uid);
                jsonObj.put("rv", this.rv);
                jsonObj.put("description", this.description);
                jsonObj.put("vendor", this.vendor);
                jsonObj.put("opSysType", this.opSysType);
                jsonObj.put("opSysVersion", this.opSysVersion);
                jsonObj.put("deviceType", this.deviceType);
                jsonObj.put("deviceId", this.deviceId);
                jsonObj.put("appVersion", this.appVersion);
                jsonObj.put("ownerId", this.ownerId);
                jsonObj.put("token", this.token);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            return jsonObj;
        }
    }
}
