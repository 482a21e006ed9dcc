/*
 * Runs firmware updates in stages: catalogue check, file download, then flashing on the main
 * thread. The main-thread Handler serialises all state: flash, the DFU-mode timeout and each
 * bootloader advert all run on it. The pending fields and iDFUDevice are therefore only touched
 * there. A Nordic update waits in the pending fields until didDiscoverFWVersion sees its MAC
 * address or dfuModeTimeout fires, and whichever comes first clears the fields. init() must run
 * first so VelnovexBLEDevice delivers adverts here.
 */
package com.velnovex.data.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.velnovex.logger.Log;

import com.velnovex.data.models.Device;
import com.velnovex.data.models.ILAssetDescriptor;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.data.serviceagents.ServiceAgentProgressCallback;
import com.velnovex.data.serviceagents.velnovexServiceAgent;
import com.velnovex.data.utils.DfuService;
import com.velnovex.data.utils.Gen1FirmwareUpdater;
import com.velnovex.velnovex_android_data.R;
import com.velnovex.sdk.DFUOperationDelegate;
import com.velnovex.sdk.VelnovexBLEDevice;
import com.velnovex.sdk.VelnovexSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Firmware updates of bulbs and devices. The catalogue is ILAssetManager's list of firmware
 * descriptors; a device needs an update when its current firmware number is below the highest
 * version listed for its model. Gen1 (non-Nordic) devices are flashed over the mesh link by
 * Gen1FirmwareUpdater. Nordic devices are asked to restart into their DFU bootloader; when
 * VelnovexBLEDevice reports the bootloader's advert, DfuService (Nordic DFU) flashes the image.
 * A device found in DFU mode with no update waiting for it is kept as the iDFU ("broken") device.
 * Progress is reported in percent; success and failure are reported once.
 */
public class ILFirmwareManager implements DFUOperationDelegate {

    private static final String TAG = "ILFirmwareManager";

    /**
     * A device asked to restart into its bootloader must advertise in DFU mode within this time.
     */
    private static final long DFU_MODE_TIMEOUT_MS = 30000;

    private static ILFirmwareManager instance;

    /**
     * Bound to the main looper, so both the posted lambdas and dfuModeTimeout run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Built from advert data only: MAC address, model and firmware number.
     */
    private Device iDFUDevice;
    /**
     * Address the iDFU device's bootloader advertises under.
     */
    private String iDFUAddress;

    /**
     * Nordic update waiting for its device to show up in DFU mode.
     */
    private Device pendingDevice;
    /**
     * These fields are set together in flash and cleared together by clearPending, so either all
     * of them describe one update or all are null.
     */
    private ILAssetDescriptor pendingFirmware;
    private File pendingFile;
    private ServiceAgentProgressCallback pendingCallback;

    public synchronized static ILFirmwareManager sharedInstance() {
        if (instance == null) {
            instance = new ILFirmwareManager();
        }
        return instance;
    }

    private ILFirmwareManager() {
    }

    public void init() {
        // Without this registration didDiscoverFWVersion is never called, and every Nordic update
        // ends in the timeout.
        VelnovexBLEDevice.sharedManager().setBledelegate(this);
    }

    /**
     * The last device seen advertising in DFU mode that no update was waiting for, or null.
     */
    public Device getiDFUDevice() {
        return iDFUDevice;
    }

    /**
     * Answers onSuccess with a connected device of the current configuration whose firmware is
     * older than the catalogue's, or with null when there is none.
     */
    public void chooseDeviceForFirmwareUpdate(final ServiceAgentCallback callback) {
        ILAssetManager.sharedInstance().checkForAssets(new ServiceAgentCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object result) {
                List<ILAssetDescriptor> catalogue = (List<ILAssetDescriptor>) result;
                // The first qualifying device in configuration order wins. For example, a device
                // on firmware 3 whose model's latest catalogue entry is 5 qualifies only if
                // BulbManager reports it connected.
                for (Device device : ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices()) {
                    ILAssetDescriptor latest = latestFirmwareFor(catalogue, device.getModelNumber());
                    if (latest != null && device.getCurrentFirmwareNumber() < latest.getVersionNumber()
                            && BulbManager.sharedInstance().isDeviceConnected(device)) {
                        Log.i(TAG, "chooseDeviceForFirmwareUpdate - " + device.macAddressString() + " has "
                                + device.getCurrentFirmwareNumber() + ", server has " + latest.getVersionNumber());
                        callback.onSuccess(device);
                        return;
                    }
                }
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Downloads the latest firmware for the device's model and flashes it.
     */
    public void updateFirmwareForDevice(final Device device, final ServiceAgentProgressCallback callback) {
        Log.i(TAG, "updateFirmwareForDevice - " + device.macAddressString() + ", model " + device.getModelNumber()
                + ", firmware " + device.getCurrentFirmwareNumber());
        ILAssetManager.sharedInstance().checkForAssets(new ServiceAgentCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object result) {
                // The result of checkForAssets is cast to a descriptor list, the same as in
                // chooseDeviceForFirmwareUpdate.
                final ILAssetDescriptor firmware = latestFirmwareFor((List<ILAssetDescriptor>) result, device.getModelNumber());
                if (firmware == null) {
                    callback.onFailure(new RuntimeException("No firmware on the server for model " + device.getModelNumber()));
                    return;
                }
                // The download fills the model's descriptors with their files. Its progress counts
                // files, not percent, so it is not passed on.
                ILAssetManager.sharedInstance().prepareAssetFileData(device, new ServiceAgentProgressCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // The download callback may arrive on any thread, so flashing is moved to
                        // the main thread.
                        handler.post(() -> flash(device, firmware, callback));
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Runs on the main thread: Gen1FirmwareUpdater's handler binds to the constructing thread.
     */
    private void flash(Device device, ILAssetDescriptor firmware, ServiceAgentProgressCallback callback) {
        byte[] image = firmware.getAssetData();
        if (image == null || image.length == 0) {
            callback.onFailure(new RuntimeException("Firmware file " + firmware.getFileLocation() + " was not downloaded"));
            return;
        }
        // Gen1 devices skip the file and bootloader steps entirely and receive the image bytes
        // directly.
        if (!VelnovexSDK.isNordicPlatform(device.getModelNumber())) {
            new Gen1FirmwareUpdater(device.getMacAddress(), image, device.getCurrentFirmwareNumber(),
                    firmware.getVersionNumber(), callback).update();
            return;
        }

        // The file is named after the last path segment of the descriptor's location. A later
        // update with the same name overwrites it.
        File file = new File(velnovexServiceAgent.sharedInstance().getAppDocumentsDir(),
                new File(firmware.getFileLocation()).getName());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        } catch (IOException e) {
            callback.onFailure(e);
            return;
        }

        // A device already in its bootloader is flashed at once at its last advertised address,
        // with no restart request and no timeout.
        if (iDFUDevice != null && Arrays.equals(iDFUDevice.getMacAddress(), device.getMacAddress())) {
            startDfu(iDFUAddress, device, firmware, file, callback);
        } else {
            pendingDevice = device;
            pendingFirmware = firmware;
            pendingFile = file;
            pendingCallback = callback;
            // The timeout is armed before the restart request, and didDiscoverFWVersion cancels it
            // when the matching advert arrives.
            handler.postDelayed(dfuModeTimeout, DFU_MODE_TIMEOUT_MS);
            VelnovexSDK.sharedManager().enterDFUMode(device.getMacAddress());
        }
    }

    /**
     * Fires only if no matching advert came within DFU_MODE_TIMEOUT_MS. The fields are copied and
     * cleared before reporting, so the failure callback may start a new update.
     */
    private final Runnable dfuModeTimeout = new Runnable() {
        @Override
        public void run() {
            ServiceAgentProgressCallback callback = pendingCallback;
            Device device = pendingDevice;
            clearPending();
            callback.onFailure(new RuntimeException("The device " + device.macAddressString()
                    + " did not restart into DFU mode"));
        }
    };

    private void clearPending() {
        pendingDevice = null;
        pendingFirmware = null;
        pendingFile = null;
        pendingCallback = null;
    }

    /**
     * The progress listener is registered for dfuAddress only. Each terminal callback unregisters
     * it, so completion, abort or error is reported at most once.
     */
    private void startDfu(String dfuAddress, final Device device, final ILAssetDescriptor firmware, File file,
                          final ServiceAgentProgressCallback callback) {
        Log.i(TAG, "startDfu - " + device.macAddressString() + " at " + dfuAddress + ", file " + file);
        final Context context = velnovexServiceAgent.sharedInstance().getContext();
        DfuServiceListenerHelper.registerProgressListener(context, new DfuProgressListenerAdapter() {
            @Override
            public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed,
                                          int currentPart, int partsTotal) {
                // The percent comes straight from Nordic DFU and is formatted into the
                // dfu_uploading_percentage string.
                callback.onProgress(percent, context.getString(R.string.dfu_uploading_percentage, percent));
            }

            @Override
            public void onDfuCompleted(String deviceAddress) {
                DfuServiceListenerHelper.unregisterProgressListener(context, this);
                // The device being flashed may have been recorded as the iDFU device by its own
                // repeat adverts, and this clears it once the image is in.
                if (iDFUDevice != null && Arrays.equals(iDFUDevice.getMacAddress(), device.getMacAddress())) {
                    iDFUDevice = null;
                    iDFUAddress = null;
                }
                Device known = ConfigurationManager.sharedInstance().deviceByMacAddress(device.getMacAddress());
                if (known != null) {
                    // The stored device takes the catalogue version, so a later
                    // chooseDeviceForFirmwareUpdate no longer selects it.
                    known.setCurrentFirmwareNumber(firmware.getVersionNumber());
                }
                callback.onSuccess(VelnovexSDK.bytesToString(device.getMacAddress()));
            }

            @Override
            public void onDfuAborted(String deviceAddress) {
                DfuServiceListenerHelper.unregisterProgressListener(context, this);
                callback.onFailure(new RuntimeException("DFU of " + deviceAddress + " aborted"));
            }

            @Override
            public void onError(String deviceAddress, int error, int errorType, String message) {
                DfuServiceListenerHelper.unregisterProgressListener(context, this);
                callback.onFailure(new RuntimeException("DFU of " + deviceAddress + " failed: " + message
                        + " (" + error + ")"));
            }
        }, dfuAddress);

        // DfuService has no notification target, so it runs without notifications and in the
        // background; the updating screen is in front meanwhile.
        DfuServiceInitiator starter = new DfuServiceInitiator(dfuAddress)
                .setDisableNotification(true)
                .setForeground(false)
                .setKeepBond(false);
        // The image type follows the file extension: a ".zip" is a DFU package, and anything else
        // is sent as a bin or hex application image.
        if (file.getName().endsWith(".zip")) {
            starter.setZip(file.getPath());
        } else {
            starter.setBinOrHex(DfuBaseService.TYPE_APPLICATION, file.getPath());
        }
        starter.start(context, DfuService.class);
    }

    /**
     * The descriptor with the highest version for the model, or null.
     */
    private static ILAssetDescriptor latestFirmwareFor(List<ILAssetDescriptor> catalogue, int modelNumber) {
        ILAssetDescriptor latest = null;
        for (ILAssetDescriptor descriptor : catalogue) {
            // The model number is compared as text with the descriptor's target model. Ties keep
            // the first entry: for versions 5, 7, 7 the first 7 is returned.
            if (String.valueOf(modelNumber).equals(descriptor.getTargetModel())
                    && (latest == null || descriptor.getVersionNumber() > latest.getVersionNumber())) {
                latest = descriptor;
            }
        }
        return latest;
    }

    /* DFUOperationDelegate: VelnovexBLEDevice reports each advert of a bootloader in DFU mode. */

    @Override
    public void didDiscoverFWVersion(final byte[] macAddress, final int modelNumber, final int firmwareVersion,
                                     int bootloaderVersion, int bleStackVersion, byte[] dfuAddressBytes) {
        // Called off the main thread. The address is converted here and the handling is posted so
        // that it runs alongside flash.
        final String dfuAddress = VelnovexSDK.bytesToString(dfuAddressBytes);
        handler.post(() -> {
            // Clearing the pending fields before startDfu means a repeat advert of the same device
            // cannot start a second DFU. Such an advert falls through to the iDFU branch below
            // instead.
            if (pendingDevice != null && Arrays.equals(pendingDevice.getMacAddress(), macAddress)) {
                handler.removeCallbacks(dfuModeTimeout);
                Device device = pendingDevice;
                ILAssetDescriptor firmware = pendingFirmware;
                File file = pendingFile;
                ServiceAgentProgressCallback callback = pendingCallback;
                clearPending();
                startDfu(dfuAddress, device, firmware, file, callback);
                return;
            }
            // A new Device is made only for a new MAC address, but the address below is refreshed
            // on every advert.
            if (iDFUDevice == null || !Arrays.equals(iDFUDevice.getMacAddress(), macAddress)) {
                Log.i(TAG, "Device in DFU mode: " + VelnovexSDK.bytesToString(macAddress) + ", model " + modelNumber
                        + ", firmware " + firmwareVersion + ", at " + dfuAddress);
                Device device = new Device();
                device.setMacAddress(macAddress);
                device.setModelNumber(modelNumber);
                device.setCurrentFirmwareNumber(firmwareVersion);
                iDFUDevice = device;
            }
            iDFUAddress = dfuAddress;
        });
    }

    @Override
    public void onDFUResonse(byte[] responseData) {
    }

    @Override
    public void onDeviceDisconnected(byte[] bte) {
    }

    @Override
    public void onDeviceConnectedWithVersion() {
    }
}
