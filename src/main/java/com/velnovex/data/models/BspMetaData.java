package com.velnovex.data.models;

import co.velnovex.logger.Log;

import org.json.JSONObject;

/**
 * The BSP information is needed by the VELNOVEX SDK as well as the apps using the SDK. Rather than placing
 * all the data on the function parameters, we simply use this class object instead.
 */
public class BspMetaData extends JSONModel {

    /**
     * All fields stay null until updateWithJSON, and afterwards missing keys become "". JSON keys
     * differ from field names: "file_name", "md5sum" and "version". date and type appear only in
     * toString.
     */
    public static final String TAG = "BspMetaData";

    private String name;
    private String fileName;
    private String date;
    private String type;
    private String md5Sum;
    private String bspVersion;


    public BspMetaData() {
        // The rest of properties will be null at initialization.
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMd5Sum() {
        return md5Sum;
    }

    public String getBspVersion() {
        return bspVersion;
    }


    /**
     * Updates the current object with a JSON object.
     * @param jsonObject JSON object with the details of the BSP.
     */
    @Override
    public void updateWithJSON(JSONObject jsonObject) {
        // An empty object "{}" passes and sets every field to "".
        if (jsonObject == null || jsonObject.toString().isEmpty()) {
            Log.e(TAG, "Invalid JSON parameter - " + jsonObject);
            return;
        }

        this.name = jsonObject.optString("name");
        this.fileName = jsonObject.optString("file_name");
        this.date = jsonObject.optString("date");
        this.type = jsonObject.optString("type");
        this.md5Sum = jsonObject.optString("md5sum");
        this.bspVersion = jsonObject.optString("version");
    }


    @Override
    public String toString() {
        return "BspMetaData{" +
                "name='" + name + '\'' +
                ", fileName='" + fileName + '\'' +
                ", date='" + date + '\'' +
                ", type='" + type + '\'' +
                ", md5Sum='" + md5Sum + '\'' +
                ", bspVersion='" + bspVersion + '\'' +
                '}';
    }
}
