/*
 * Describes one downloadable firmware asset, filled from JSON by one of two parsers that differ
 * only in key names: updateWithJSON reads createdDate and releaseDescription, while
 * updateWithJSONFromServer reads createDate and description. Both split comma-joined location
 * fields into bootloader and application parts, turn firmware type and version strings into
 * numbers with 0 as fallback, and convert the creation timestamp to epoch milliseconds. Downloaded
 * bytes are attached afterwards through setters and read back with getAssetData.
 */
package com.velnovex.data.models;

import co.velnovex.logger.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

public class ILAssetDescriptor extends JSONModel
{

    /**
     * Shared by every instance; it expects a date, a literal T, the time and a zone name, and any
     * text it cannot parse leaves createdDate at 0.
     */
    private static final SimpleDateFormat sCreatedDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.ENGLISH);

    private String  uid;
    private int     rv;
    private String  assetType;
    private String  firmwareType;
    private String  targetModel;
    private String  version;
    private int     versionNumber;
    private long    createdDate;
    private boolean isReleased;
    private String  releaseDescription;
    private String  bucket;
    private String  fileLocation;
    private String  preloadFileLocation;
    /**
     * Start as empty strings and are only replaced when a location value contains a comma, so they
     * are never null.
     */
    private String bootloaderFileLocation = "";
    private String preloadBootLoaderFileLocation = "";
    private int firmwareTypeNumber;
    private byte[] assetData;
    private byte[] bootloaderPreloadData;
    /**
     * Set true by a comma in initFileLocation or through the setter; neither parser ever sets it
     * back to false.
     */
    private boolean isBootloaderUpdateRequired;

    @Override
    public void updateWithJSON(JSONObject jsonObject) {
        if (jsonObject == null || jsonObject.toString().isEmpty()) {
            Log.e("ILAssetDescriptor", "Invalid JSON parameter - " + jsonObject);
            return;
        }

        this.uid = jsonObject.optString("uid");
        this.assetType = jsonObject.optString("assetType");

        this.firmwareType = jsonObject.optString("firmwareType");
        try {
            // "3" gives 3, while an empty or non-numeric value such as "v3" throws
            // NumberFormatException and falls back to 0.
            this.firmwareTypeNumber = Integer.parseInt(firmwareType);
        } catch (Exception e) {
            firmwareTypeNumber = 0;
        }

        this.targetModel = jsonObject.optString("targetModel");

        this.version = jsonObject.optString("version");
        try {
            this.versionNumber = Integer.parseInt(version);
        } catch (Exception e) {
            versionNumber = 0;
        }

        try {
            // A missing key gives an empty string, which parse rejects, so createdDate becomes 0
            // rather than failing the whole update.
            this.createdDate = sCreatedDateFormatter.parse(jsonObject.optString("createdDate")).getTime();
        } catch (Exception e) {
            this.createdDate = 0;
        }
        this.releaseDescription = jsonObject.optString("releaseDescription");

        this.bucket = jsonObject.optString("bucket");
        String location = jsonObject.optString("location");
        // A value like "boot.zip,app.zip" puts "boot.zip" in bootloaderFileLocation and "app.zip"
        // in fileLocation; any text after a second comma is ignored. A comma here alone does not
        // mark a bootloader update as required.
        if(location.contains(",")) {
            String[] locations = location.split(",");
            bootloaderFileLocation = locations[0];
            fileLocation = locations[1];
        } else {
            this.fileLocation = location;
        }
        String initLocation = jsonObject.optString("initFileLocation");
        // Only a comma in the init location turns on isBootloaderUpdateRequired; the first part is
        // the bootloader init file and the second the application init file.
        if (initLocation.contains(",")) {
            String[] initLocations = initLocation.split(",");
            preloadBootLoaderFileLocation = initLocations[0];
            preloadFileLocation = initLocations[1];
            isBootloaderUpdateRequired = true;
        } else {
            this.preloadFileLocation = initLocation;
        }

        try {
            this.rv = jsonObject.optInt("rv");
        } catch (Exception e) {
            this.rv = 0;
        }

        try {
            this.isReleased = jsonObject.optBoolean("released");
        } catch (Exception e) {
            this.isReleased = false;
        }
    }

    /**
     * Keeps the given array reference as is; getAssetData returns that same array.
     */
    public void setAssetData(byte[] assetData) {
        this.assetData = assetData;
    }

    public void setAssetPreloadData(byte[] assetPreloadData) {

    }

    public void setBootloaderData(byte[] bootloaderBinData) {

    }

    public void setBootloaderPreloadData(byte[] bootloaderInitData) {
        bootloaderPreloadData = bootloaderInitData;
    }

    public void setBootloaderUpdateRequired(boolean bootloaderUpdateRequired) {
        isBootloaderUpdateRequired = bootloaderUpdateRequired;
    }

    /**
     * Every field is overwritten on each call, blank for missing keys, except the two bootloader
     * locations and the bootloader flag, which are only written when a comma is present and
     * otherwise keep values from an earlier call.
     */
    public void updateWithJSONFromServer(JSONObject jsonObject) {
        if (jsonObject == null || jsonObject.toString().isEmpty()) {
            Log.e("ILAssetDescriptor", "Invalid JSON parameter - " + jsonObject);
            return;
        }

        this.uid = jsonObject.optString("uid");
        this.assetType = jsonObject.optString("assetType");

        this.firmwareType = jsonObject.optString("firmwareType");
        try {
            this.firmwareTypeNumber = Integer.parseInt(firmwareType);
        } catch (Exception e) {
            firmwareTypeNumber = 0;
        }

        this.targetModel = jsonObject.optString("targetModel");

        this.version = jsonObject.optString("version");
        try {
            this.versionNumber = Integer.parseInt(version);
        } catch (Exception e) {
            versionNumber = 0;
        }

        try {
            this.createdDate = sCreatedDateFormatter.parse(jsonObject.optString("createDate")).getTime();
        } catch (Exception e) {
            this.createdDate = 0;
        }
        this.releaseDescription = jsonObject.optString("description");

        this.bucket = jsonObject.optString("bucket");
        String location = jsonObject.optString("location");
        if(location.contains(",")) {
            String[] locations = location.split(",");
            bootloaderFileLocation = locations[0];
            fileLocation = locations[1];
        } else {
            this.fileLocation = location;
        }
        String initLocation = jsonObject.optString("initFileLocation");
        if (initLocation.contains(",")) {
            String[] initLocations = initLocation.split(",");
            preloadBootLoaderFileLocation = initLocations[0];
            preloadFileLocation = initLocations[1];
            isBootloaderUpdateRequired = true;
        } else {
            this.preloadFileLocation = initLocation;
        }

        try {
            this.rv = jsonObject.optInt("rv");
        } catch (Exception e) {
            this.rv = 0;
        }

        try {
            this.isReleased = jsonObject.optBoolean("released");
        } catch (Exception e) {
            this.isReleased = false;
        }
    }

    public String getTargetModel() {
        return targetModel;
    }

    public String getVersion() {
        return version;
    }

    public int getVersionNumber(){return versionNumber;}

    public String getBucket() {
        return bucket;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public String getPreloadFileLocation() {
        return preloadFileLocation;
    }

    public int getFirmwareTypeNumber() {
        return firmwareTypeNumber;
    }

    public byte[] getAssetData() {
        return assetData;
    }

    public String getBootloaderFileLocation() {
        return bootloaderFileLocation;
    }

    public String getPreloadBootLoaderFileLocation() {
        return preloadBootLoaderFileLocation;
    }

    public boolean isBootloaderUpdateRequired() {
        return isBootloaderUpdateRequired;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ILAssetDescriptor{");
        sb.append("uid='").append(uid).append('\'');
        sb.append(", rv=").append(rv);
        sb.append(", assetType='").append(assetType).append('\'');
        sb.append(", firmwareType='").append(firmwareType).append('\'');
        sb.append(", targetModel='").append(targetModel).append('\'');
        sb.append(", version='").append(version).append('\'');
        sb.append(", versionNumber=").append(versionNumber);
        sb.append(", createdDate=").append(createdDate);
        sb.append(", isReleased=").append(isReleased);
        sb.append(", releaseDescription='").append(releaseDescription).append('\'');
        sb.append(", bucket='").append(bucket).append('\'');
        sb.append(", fileLocation='").append(fileLocation).append('\'');
        sb.append(", preloadFileLocation='").append(preloadFileLocation).append('\'');
        sb.append(", firmwareTypeNumber=").append(firmwareTypeNumber);
        // bootloaderFileLocation is never null after construction, so whether the bootloader
        // entries print depends on bootloaderPreloadData having been set.
        if (bootloaderFileLocation != null && bootloaderPreloadData != null) {
            sb.append(", bootloaderFileLocation='").append(bootloaderFileLocation).append('\'');
            sb.append(", preloadBootLoaderFileLocation=").append(preloadBootLoaderFileLocation);
        }
        sb.append('}');
        return sb.toString();
    }

}
