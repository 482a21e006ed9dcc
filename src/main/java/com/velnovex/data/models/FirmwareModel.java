/*
 * Holds one firmware release record read from JSON and fetches its application and bootloader
 * image files into the app documents directory. Each of the four file kinds has a cache name built
 * from model number, firmware id and version, an existence check that adopts a non-empty file
 * already on disk, and a download method that returns the cached file at once or streams it from a
 * remote URL on a background thread, then reports through a ServiceAgentCallback. The File fields
 * stay null until one of those checks or downloads succeeds, so the file getters only return a
 * file after one of them has run. An update-state integer is carried along for callers to track
 * progress.
 */
package com.velnovex.data.models;

import android.text.TextUtils;

import co.velnovex.logger.Log;

import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.data.serviceagents.velnovexServiceAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class FirmwareModel extends JSONModel {
    public static final String TAG = "FirmwareModel";
    private int firmwareId;
    private int modelNumber;
    private int versionNumber;
    private int nordicFirmware;
    /**
     * The remote path fields hold the relative keys exactly as read from JSON; the matching
     * getters prepend a fixed base address to turn them into full download URLs.
     */
    private String details, firmwareHexAWSFilePath, firmwareBinAWSFilePath, firmwareInitBinAWSFilePath;
    /**
     * These two stay null when the JSON key is missing or holds JSON null, and
     * isBootloaderFirmwareUpdate treats null or empty as no bootloader update.
     */
    public String bootloaderBinAWSFilePath, bootloaderInitBinAWSFilePath;
    private int companyId;
    private boolean isProduction;
    private String createdDateTime, lastUpdatedDateTime;
    /**
     * Local cache files, each null until its exist-check finds a non-empty file or its download
     * method finishes, whether from cache or from the network.
     */
    private File binFile, initBinFile, bootloaderInitFile, bootloaderFile;
    private Integer updateState = 0;
    /**
     * Captured once at construction from the shared service agent; every cache file name except
     * the one in downloadFirmwareFile resolves under this directory.
     */
    String docDir = velnovexServiceAgent.sharedInstance().getAppDocumentsDir();

    /**
     * Returns null only for a null argument; an empty JSONObject prints as "{}", so it still
     * yields a model whose numbers are 0 and whose strings are empty.
     */
    public static FirmwareModel objectWithJSON(JSONObject jsonObject) {
        FirmwareModel rv = null;
        if (jsonObject == null || jsonObject.toString().isEmpty()) {
            Log.e(TAG, "Invalid JSON parameter - " + jsonObject);

        } else {
            rv = new FirmwareModel();
            rv.updateWithJSON(jsonObject);
        }
        return rv;
    }

    @Override
    public void updateWithJSON(JSONObject jsonObject) {

        if (jsonObject == null || jsonObject.toString().isEmpty()) {
            Log.e(TAG, "Invalid JSON parameter - " + jsonObject);
        } else {

            try {
                // optInt and optString never throw on a missing key; they give 0 and "" instead,
                // so an incomplete record still parses and later builds names such as "0_0_0.bin".
                firmwareId = jsonObject.optInt("FirmwareId");

                modelNumber = jsonObject.optInt("ModelNumber");

                versionNumber = jsonObject.optInt("VersionNumber");

                nordicFirmware = jsonObject.optInt("NordicFirmware");

                details = jsonObject.optString("Details");

                firmwareHexAWSFilePath = jsonObject.optString("FirmwareHexAWSFilePath");

                firmwareBinAWSFilePath = jsonObject.optString("FirmwareBinAWSFilePath");

                firmwareInitBinAWSFilePath = jsonObject.optString("FirmwareInitBinAWSFilePath");

                companyId = jsonObject.optInt("CompanyId");

                isProduction = jsonObject.optBoolean("IsProduction");

                createdDateTime = jsonObject.optString("CreatedDateTime");

                lastUpdatedDateTime = jsonObject.optString("LastUpdatedDateTime");

                // The isNull check stores a real null for a missing or JSON-null value instead of
                // the string optString would return, so TextUtils.isEmpty can detect it.
                bootloaderInitBinAWSFilePath = jsonObject.isNull("BootloaderInitBinAWSFilePath") ? null : jsonObject.optString("BootloaderInitBinAWSFilePath");

                bootloaderBinAWSFilePath = jsonObject.isNull("BootloaderBinAWSFilePath") ? null : jsonObject.optString("BootloaderBinAWSFilePath");

            } catch (Exception ex) {
                // Fields assigned before an exception keep their new values, so a failure here can
                // leave the model partly updated.
                Log.e(TAG, "Unable to update with JSON object; exception=" + ex);
            }
        }
    }

    public int getFirmwareId() {
        return firmwareId;
    }

    public int getModelNumber() {
        return modelNumber;
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    public int getNordicFirmware() {
        return nordicFirmware;
    }

    public String getDetails() {
        return details;
    }

    public String getFirmwareBinAWSFilePath() {
        // Pure concatenation with no check; an empty relative path yields just the base address.
        return "https://firmware-updates.example/" + firmwareBinAWSFilePath;
    }

    public String getFirmwareInitBinAWSFilePath() {
        return "https://firmware-updates.example/" + firmwareInitBinAWSFilePath;
    }

    public String getBootloaderBinAWSFilePath() {
        return "https://firmware-updates.example/" + bootloaderBinAWSFilePath;
    }

    public String getBootloaderInitBinAWSFilePath() {
        return "https://firmware-updates.example/" + bootloaderInitBinAWSFilePath;
    }

    public File getApplicationInitBinFile() {
        return initBinFile;
    }

    public File getApplicationBinFile() {
        return binFile;
    }

    public File getBootloaderInitFile() {
        return bootloaderInitFile;
    }

    public File getBootloaderBinFile() {
        return bootloaderFile;
    }

    /**
     * True only for a regular file of at least one byte; it adopts the file into initBinFile only
     * when none is set, so a file already stored by a download stays in place. For model 12,
     * firmware 5, version 3 it looks for "12_5_3_init.bin".
     */
    public boolean isInitFileExist() {
        File file = new File(docDir, getInitBinName());
        boolean flag = file.isFile() && file.length() > 0L;
        if (flag && initBinFile == null) {
            initBinFile = file;
        }
        return flag;
    }

    public boolean isFirmwareBinFileExist() {
        File file = new File(docDir, getFileBinName());
        boolean flag = file.isFile() && file.length() > 0L;
        if (flag && binFile == null) {
            binFile = file;
        }
        return flag;
    }

    /**
     * All three conditions must hold: nordicFirmware equal to 2 and both bootloader paths non-null
     * and non-empty; with either path missing the caller gets false even when nordicFirmware is 2.
     */
    public boolean isBootloaderFirmwareUpdate() {
        return ((nordicFirmware == 2) &&
                !TextUtils.isEmpty(bootloaderInitBinAWSFilePath) &&
                !TextUtils.isEmpty(bootloaderBinAWSFilePath));
    }

    public boolean isBootloaderInitFileExist() {
        File file = new File(docDir, getInitBootloaderBinName());
        boolean flag = file.isFile() && file.length() > 0L;
        if (flag && bootloaderInitFile == null) {
            bootloaderInitFile = file;
        }
        return flag;
    }

    public boolean isBootloaderBinFileExist() {
        File file = new File(docDir, getBootloaderBinName());
        boolean flag = file.isFile() && file.length() > 0L;
        if (flag && bootloaderFile == null) {
            bootloaderFile = file;
        }
        return flag;
    }

    /**
     * A non-empty cached file is stored and reported synchronously on the caller's thread;
     * otherwise the download runs on a worker of a new pool and the callback fires on that worker.
     * Calling shutdown right after execute still lets the submitted task run to the end and lets
     * the pool's thread exit afterwards.
     */
    public void downloadInitFile(ServiceAgentCallback callback) {
        File file = new File(docDir, getInitBinName());
        if (file.isFile() && file.length() > 0L) {
            saveInitFile(file);
            if (callback != null) {
                Log.i(TAG, "returning from cache" + file.length());
                callback.onSuccess(file);
            }
            return;
        }
        ExecutorService executorService = Executors.newCachedThreadPool();
        executorService.execute(() -> {
            try {
                downloadFile(getFirmwareInitBinAWSFilePath(), file.getAbsolutePath());
                saveInitFile(file);
                Log.v(TAG, "file saved..." + file.length());
                if (callback != null) {
                    callback.onSuccess(file);
                }
            } catch (Exception e) {
                if (callback != null) {
                    Log.e(TAG, "ex:" + e.getMessage());
                    callback.onFailure(e);
                }

            }
        });
        executorService.shutdown();
    }

    public void downloadFirmwareFile(ServiceAgentCallback callback) {


        // Reads the documents directory again here instead of using docDir, so the file name is
        // resolved against whatever the service agent reports at call time.
        String path = velnovexServiceAgent.sharedInstance().getAppDocumentsDir();
        File file = new File(path, getFileBinName());
        if (file.isFile() && file.length() > 0L) {
            saveBinFile(file);
            if (callback != null) {
                Log.i(TAG, "returning from cache:" + file.length());
                callback.onSuccess(file);
            }
            return;
        }
        ExecutorService executorService = Executors.newCachedThreadPool();
        executorService.execute(() -> {
            try {
                downloadFile(getFirmwareBinAWSFilePath(), file.getAbsolutePath());
                saveBinFile(file);
                Log.v(TAG, "file saved..." + file.length());
                if (callback != null) {
                    callback.onSuccess(file);
                }
            } catch (Exception e) {
                if (callback != null) {
                    Log.e(TAG, "ex:" + e.getMessage());
                    callback.onFailure(e);
                }
            }
        });
        executorService.shutdown();
    }

    /**
     * Same cache-or-download sequence as downloadInitFile, for the bootloader init image, storing
     * it in bootloaderInitFile; errors are logged even without a callback.
     */
    public void downloadBootloaderInitFile(ServiceAgentCallback callback) {
        File file = new File(docDir, getInitBootloaderBinName());
        Log.i(TAG, "downloadBootloaderInitFile");
        if (file.isFile() && file.length() > 0L) {
            saveBootloaderInitFile(file);
            if (callback != null) {
                Log.i(TAG, "returning from cache" + file.length());
                callback.onSuccess(file);
            }
            return;
        }
        ExecutorService executorService = Executors.newCachedThreadPool();
        executorService.execute(() -> {
            try {
                downloadFile(getBootloaderInitBinAWSFilePath(), file.getAbsolutePath());
                saveBootloaderInitFile(file);
                Log.v(TAG, "file saved..." + file.length());
                if (callback != null) {
                    callback.onSuccess(file);
                }
            } catch (Exception e) {
                Log.e(TAG, "ex:" + e.getMessage());
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        });
        executorService.shutdown();
    }

    /**
     * Same cache-or-download sequence for the bootloader image itself, storing the result in
     * bootloaderFile.
     */
    public void downloadBootloaderFile(ServiceAgentCallback callback) {
        Log.i(TAG, "downloadBootloaderFile");
        File file = new File(docDir, getBootloaderBinName());
        if (file.isFile() && file.length() > 0L) {
            saveBootloaderBinFile(file);
            if (callback != null) {
                Log.i(TAG, "returning from cache" + file.length());
                callback.onSuccess(file);
            }
            return;
        }
        ExecutorService executorService = Executors.newCachedThreadPool();
        executorService.execute(() -> {
            try {
                downloadFile(getBootloaderBinAWSFilePath(), file.getAbsolutePath());
                saveBootloaderBinFile(file);
                Log.v(TAG, "file saved..." + file.length());
                if (callback != null) {
                    callback.onSuccess(file);
                }
            } catch (Exception e) {
                Log.e(TAG, "ex:" + e.getMessage());
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        });
        executorService.shutdown();
    }

    /**
     * Stores the caller's progress value; getUpdateState unboxes whatever was last assigned,
     * starting at 0.
     */
    public void setUpdateState(int updateState) {
        synchronized (this.updateState) {
            this.updateState = updateState;
        }
    }

    public int getUpdateState() {
        return updateState;
    }

    private void saveInitFile(File file) {
        this.initBinFile = file;
    }

    private void saveBinFile(File file) {
        this.binFile = file;
    }

    private void saveBootloaderInitFile(File file) {
        this.bootloaderInitFile = file;
    }

    private void saveBootloaderBinFile(File file) {
        this.bootloaderFile = file;
    }

    /**
     * Copies the URL's body to filePath in 1024-byte chunks, overwriting any existing file.
     * Exceptions from building the URL or opening either stream propagate before any copying
     * starts.
     */
    private void downloadFile(String urlString, String filePath) throws IOException {
        Log.i(TAG, "downloadFile");

        URL url = new URL(urlString);
        BufferedInputStream bis = new BufferedInputStream(url.openStream());
        FileOutputStream fis = new FileOutputStream(filePath);
        byte[] buffer = new byte[1024];
        int count = 0;
        try {
            while ((count = bis.read(buffer, 0, 1024)) != -1) {
                fis.write(buffer, 0, count);
            }
        } catch (IOException | RuntimeException e) {
            fis.close();
            new File(filePath).delete();
            bis.close();
            throw e;
        }
        fis.close();
        bis.close();
    }


    /**
     * Names share the model_firmwareId_version prefix and differ only by suffix, so all four
     * images of one release sit side by side, e.g. "12_5_3_init.bin", "12_5_3.bin",
     * "12_5_3_bootloader_init.bin", "12_5_3_bootloader.bin"; two records with the same three
     * numbers share the same cache files.
     */
    private String getInitBinName() {
        return getModelNumber() + "_" + getFirmwareId() + "_" + getVersionNumber() + "_init.bin";
    }

    private String getFileBinName() {
        return getModelNumber() + "_" + getFirmwareId() + "_" + getVersionNumber() + ".bin";
    }

    private String getInitBootloaderBinName() {
        return getModelNumber() + "_" + getFirmwareId() + "_" + getVersionNumber() + "_bootloader_init.bin";
    }

    private String getBootloaderBinName() {
        return getModelNumber() + "_" + getFirmwareId() + "_" + getVersionNumber() + "_bootloader.bin";
    }

    @Override
    public String toString() {
        // Lists the parsed JSON fields and the update state but not the cached File fields or the
        // documents directory.
        return "FirmwareModel{" +
                "firmwareId=" + firmwareId +
                ", modelNumber=" + modelNumber +
                ", versionNumber=" + versionNumber +
                ", nordicFirmware=" + nordicFirmware +
                ", details='" + details + '\'' +
                ", firmwareHexAWSFilePath='" + firmwareHexAWSFilePath + '\'' +
                ", firmwareBinAWSFilePath='" + firmwareBinAWSFilePath + '\'' +
                ", firmwareInitBinAWSFilePath='" + firmwareInitBinAWSFilePath + '\'' +
                ", bootloaderBinAWSFilePath='" + bootloaderBinAWSFilePath + "'" +
                ", bootloaderInitBinAWSFilePath='" + bootloaderInitBinAWSFilePath + "'" +
                ", companyId=" + companyId +
                ", isProduction=" + isProduction +
                ", createdDateTime='" + createdDateTime + '\'' +
                ", lastUpdatedDateTime='" + lastUpdatedDateTime + '\'' +
                ", updateState=" + updateState +
                '}';
    }
}
