/*
 * Runs a firmware-over-the-air update of one bulb over Bluetooth LE. update() registers this
 * object as delegate of the SDK and FTOA managers, checks the image header and sends it to the
 * bulb. Once the header is acknowledged, it bonds, enters FTOA mode, writes two control opcodes
 * and streams the image in 16-byte blocks, each prefixed with its 2-byte block index, using the
 * shared FirmwareRecipient state. Block confirmations move blockToTransfer forward and trigger the
 * next batch, while delayed tasks on one Handler act as timeouts, and the CRC result ends the
 * update. Each failure or CRC result marks the recipient complete, calls resetFota and reports to
 * the callback once before nulling it. If the bulb disconnects mid-transfer, one reconnect is
 * attempted with a 10-second deadline, and on success the upload restarts from block 0.
 */
package com.velnovex.data.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import co.velnovex.logger.Log;

import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.serviceagents.ServiceAgentProgressCallback;
import com.velnovex.data.serviceagents.velnovexServiceAgent;
import com.velnovex.velnovex_android_data.R;
import com.velnovex.sdk.VelnovexBLEDevice;
import com.velnovex.sdk.VelnovexFTOA;
import com.velnovex.sdk.VelnovexFTOADelegate;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.VelnovexSDKDelegate;
import com.velnovex.sdk.callbacks.GetNumbersCallBack;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Helper class for firmware update
 */
public class Gen1FirmwareUpdater implements VelnovexSDKDelegate, VelnovexFTOADelegate {

    private static final String TAG = "Gen1FirmwareUpdater";
    /**
     * Version threshold used by is_send_blocks_wait_enabled to choose between batched sending with
     * confirmation waits and sending one block at a time.
     */
    private static int FW_UPDATE_SEND_WAIT_VER = 0x16c;

    /**
     * Control bytes written by enablePacketNotification and receiveFirmwareImage, in that order,
     * right after the header is acknowledged.
     */
    private static final byte[] OP_CODE_PACKET_RECEIPT_NOTIF_REQ = { (byte) 0x08, (byte) 0x0a, 0x00 };
    private static final byte[] OP_CODE_RECEIVE_FIRMWARE_IMAGE = { (byte) 0x03 };

    /**
     * Holds all per-update progress; it is read and changed by the SDK callbacks and by the
     * handler tasks alike.
     */
    private FirmwareRecipient recipient;
    /**
     * Set by every disconnect callback, true only when the disconnected MAC matches the target;
     * didConnectediLumi restarts the upload only while it is set.
     */
    private boolean velnovexWasDisconnected;
    /**
     * Bound to the looper of the thread that built this object; every timeout and retry is posted
     * here, and removeCallbacksAndMessages(null) drops all of them at once.
     */
    private Handler handler = new Handler();

    /**
     * Only prepares state; nothing is sent to the bulb until update() is called.
     */
    public Gen1FirmwareUpdater(byte[] macAddress, byte[] firmware, int currFirmwareVersion, int newFirmwareVersion,
            ServiceAgentProgressCallback callback) {
        this.recipient = new FirmwareRecipient(macAddress, firmware, currFirmwareVersion, newFirmwareVersion, callback);
    }

    @Override
    public void addedToMesh(byte[] velnovex, byte[] bridge) {
    }

    @Override
    public void removedFromMesh(byte[] velnovex) {
    }

    @Override
    public void didScanVelnovex(byte[] macAddr, int rssi, boolean isSubpieceOfi, boolean isConnectable, int eventType) {
    }

    @Override
    public void didFindiLumi(final byte[] macAddr, final boolean isSubpieceOfi, final int eventType, final int rssi) {
        Log.i(TAG, "didFindiLumi - " + VelnovexSDK.bytesToString(macAddr) + ", isCommissioned: " + isSubpieceOfi
                + ", velnoVexType: " + eventType);
    }

    @Override
    public void didDisconnectediLumi(final byte[] macAddr) {
        Log.i(TAG, "didDisconnectediLumi - " + VelnovexSDK.bytesToString(macAddr));

        // Arrays are compared by content, so a disconnect of any other device resets the flag to
        // false.
        velnovexWasDisconnected = Arrays.equals(macAddr, recipient.macAddress);
        Log.d(TAG, "didDisconnectediLumi() - velnovexWasDisconnected: " + velnovexWasDisconnected
                + ", recipient.isComplete: " + recipient.isComplete);
        // Once the recipient is complete, including right after the last block is sent, a
        // disconnect no longer triggers a reconnect.
        if (velnovexWasDisconnected && !recipient.isComplete) {
            // The connect request runs on the handler's thread rather than inside the SDK
            // callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    VelnovexSDK.sharedManager().connectVelnovex(macAddr, null);
                }
            });
            // A 10-second deadline that didConnectediLumi removes when the target reconnects;
            // otherwise it cancels the whole update.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "After disconnection, could not connect within 10 seconds. "
                            + "Cancelling firmware update!");
                    handler.removeCallbacksAndMessages(null);
                    // isCancelled makes the next uploadImageToRecipient call fail, and it stops
                    // didConnectediLumi from restarting.
                    recipient.isCancelled = true;
                    recipient.isComplete = true;
                    resetFota();
                    if (recipient.callback != null) {
                        recipient.callback.onFailure(new RuntimeException(
                                "didDisconnectediLumi() - isCancelled - Writing firmware to the device "
                                        + VelnovexSDK.bytesToString(recipient.macAddress) + " failed!"));
                        recipient.callback = null;
                    }
                }
            }, 10000);
        }
    }

    @Override
    public void didConnectediLumi(final byte[] macAddr) {
        Log.i(TAG, "didConnectediLumi - " + VelnovexSDK.bytesToString(macAddr));
        if (Arrays.equals(macAddr, recipient.macAddress) && velnovexWasDisconnected) {
            // Cancels the 10-second reconnect deadline together with any block or CRC timers still
            // pending.
            handler.removeCallbacksAndMessages(null);
            velnovexWasDisconnected = false;
            if (!recipient.isCancelled) {
                // The old FOTA session is torn down first; update() then re-registers the
                // delegates and resends the header, and blockToTransfer 0 makes the whole image go
                // out again.
                resetFota();
                recipient.blockToTransfer = 0;
                update();
            }
        }
    }

    @Override
    public void bluetoothNotEnabled() {
        Log.i(TAG, "bluetoothNotEnabled");
    }

    @Override
    public void bluetoothStackError() {
        Log.i(TAG, "bluetoothStackError");
    }

    @Override
    public void didRecvFirmwareVersion(final byte[] velnovexMAC, int firmware, int bootLoader, int stack) {
        Log.d(TAG, "didRecvFirmwareVersion - " + VelnovexSDK.bytesToString(velnovexMAC) + ", firmware_ver: "
                + Integer.toHexString(firmware));
    }

    @Override
    public void didRecvTargetBlkNumConfirmation(int nextBlockId) {
        Log.i(TAG, "didRecvTargetBlkNumConfirmation - " + nextBlockId);
        // The device names the next block it expects, so sending resumes from that index, even if
        // it is lower than what was already sent.
        recipient.blockToTransfer = nextBlockId;
        recipient.blockConfirmationCallbackReceived = true;
        // Drops the pending confirmation timer before the next batch arms a new one.
        handler.removeCallbacksAndMessages(null);
        uploadImageToRecipient();
    }

    @Override
    public void didRecvTargetCRCResult(final boolean success) {
        Log.i(TAG, "didRecvTargetCRCResult - " + success);
        // Cancels the 3-second CRC timeout that was armed after the last block.
        handler.removeCallbacksAndMessages(null);
        recipient.isComplete = true;
        resetFota();
        if (success) {
            if (recipient.callback != null) {
                recipient.callback.onSuccess(VelnovexSDK.bytesToString(recipient.macAddress));
                recipient.callback = null;
            }
        } else {
            if (recipient.callback != null) {
                recipient.callback.onFailure(new RuntimeException("didRecvTargetCRCResult() - Writing firmware "
                        + "the device " + VelnovexSDK.bytesToString(recipient.macAddress) + " failed!"));
                recipient.callback = null;
            }
        }
    }

    /**
     * Returns true only for versions above FW_UPDATE_SEND_WAIT_VER, excluding 0x400. For example,
     * 0x16d gives true, while 0x16c and 0x400 give false.
     */
    private boolean is_send_blocks_wait_enabled(int curr_fw) {
        boolean ret;

        if (curr_fw > FW_UPDATE_SEND_WAIT_VER && curr_fw != 0x400) {
            ret = true;
        } else {
            ret = false;
            Log.d(TAG, "is_send_blocks_wait_enabled - true - " + curr_fw);
        }

        return ret;
    }

    private static class FirmwareRecipient {
        byte[] macAddress;
        byte[] firmware;
        private int blockCount;
        private int lastBlockSize;
        /**
         * A single reused buffer of 2 index bytes plus 16 data bytes; getCurrBlockData returns
         * this same array each time, so its contents must be used before the next call.
         */
        private byte[] currBlock = new byte[2 + 16];
        /**
         * Index of the next block to send; it must stay below blockCount when getCurrBlockData
         * runs, or the copy reads past the end of firmware.
         */
        int blockToTransfer = 0;
        boolean blockConfirmationCallbackReceived;
        boolean isCancelled = false;
        boolean isComplete = false;
        ServiceAgentProgressCallback callback;
        int newFirmwareVersion;
        int currFirmwareVersionOfBulb;

        FirmwareRecipient(byte[] macAddr, byte[] firmwareBytes, int currFirmwareVersion, int newFirmwareNumber,
                ServiceAgentProgressCallback callback) {
            this.macAddress = Arrays.copyOf(macAddr, macAddr.length);
            this.firmware = firmwareBytes;
            this.callback = callback;
            this.currFirmwareVersionOfBulb = currFirmwareVersion;
            this.newFirmwareVersion = newFirmwareNumber;
            int firmwareSize = firmware.length;
            int blockSize = 16;
            // Example: 100 bytes gives blockCount 7 and a remainder of 4, stored as lastBlockSize
            // 4. Empty firmware gives blockCount 0.
            blockCount = firmwareSize / blockSize;
            lastBlockSize = firmwareSize % blockSize;
            if (lastBlockSize > 0) {
                blockCount++;
            }
            Log.i(TAG, "macAddress: " + VelnovexSDK.bytesToString(macAddr) + ", firmwareSize: " + firmwareSize
                    + ", blockCount: " + blockCount + ", blockSize: " + blockSize + ", lastBlockSize: "
                    + lastBlockSize);
        }

        /**
         * Fills currBlock for blockToTransfer, starting at offset index*16. For a 100-byte image,
         * block 6 starts at offset 96 and copies only 4 bytes into positions 2 to 5; the loop has
         * already written filler values at positions 6 to 15.
         */
        byte[] getCurrBlockData() {
            int blockSize = 16;
            int offset = blockToTransfer * blockSize;
            if ((blockToTransfer == blockCount - 1) && (lastBlockSize > 0)) {
                blockSize = lastBlockSize;
                for (int i = (blockSize + 2); i < 16; i++) {
                    currBlock[i] = (byte) (112 + i);
                }
            }
            currBlock[0] = VelnovexSDK.LO_UINT16(blockToTransfer);
            currBlock[1] = VelnovexSDK.HI_UINT16(blockToTransfer);
            System.arraycopy(firmware, offset, currBlock, 2, blockSize);
            return currBlock;
        }
    }

    /**
     * Clears both delegates before disconnecting, so SDK delegate callbacks raised by the teardown
     * are not delivered to this object. It then restarts scanning and removes the bond made during
     * update().
     */
    private void resetFota() {
        VelnovexSDK.sharedManager().setDelegate(null);
        VelnovexSDK.sharedManager().exitFOTAMode();
        VelnovexFTOA.sharedManager().setDelegate(null);

        BulbManager.sharedInstance().disconnectDevice(recipient.macAddress);
        VelnovexSDK.sharedManager().startSearchVelnovex(false);
        final BluetoothAdapter bluetoothAdapter = ((BluetoothManager) velnovexServiceAgent.sharedInstance().getContext()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // getRemoteDevice expects a 6-byte address and throws IllegalArgumentException for any
        // other length.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(recipient.macAddress);
        if (device != null) {
            unpairDevice(device);
        }
    }

    /**
     * removeBond is a hidden BluetoothDevice method, so it is called through reflection; any
     * failure is only logged.
     */
    private void unpairDevice(final BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void enablePacketNotification() {
        VelnovexBLEDevice.sharedManager().writeDFUCtrl(recipient.macAddress, OP_CODE_PACKET_RECEIPT_NOTIF_REQ);
    }

    private void receiveFirmwareImage() {
        VelnovexBLEDevice.sharedManager().writeDFUCtrl(recipient.macAddress, OP_CODE_RECEIVE_FIRMWARE_IMAGE);
    }

    /**
     * Serves both as the first start and as the restart after a reconnect. Results arrive
     * asynchronously through the header callback and the delegate methods.
     */
    public void update() {
        Log.d(TAG, "update");

        VelnovexSDK.sharedManager().setDelegate(this);
        VelnovexSDK.sharedManager().retrieveIlumis();

        VelnovexFTOA.sharedManager().setDelegate(this);

        final byte[] mac = recipient.macAddress;
        final byte[] firmware = recipient.firmware;
        final VelnovexSDK.img_hdr_t firmwareHeader = new VelnovexSDK.img_hdr_t(firmware);
        // An invalid image fails right away, before the header is sent.
        if (VelnovexFTOA.sharedManager().isFirmwareImageValid(firmwareHeader)) {
            final byte[] header = new byte[firmwareHeader.size()];
            // Copies 8 bytes, starting at offset 4 of the image, into a buffer whose length is
            // taken from the parsed header.
            System.arraycopy(firmware, 4, header, 0, 8);
            final VelnovexSDK.img_hdr_short_t dataSend = new VelnovexSDK.img_hdr_short_t(header);
            Log.i(TAG, "update() - Writing firmware header: " + VelnovexSDK.bytesToString(header) + " to the device "
                    + VelnovexSDK.bytesToString(mac));

            VelnovexSDK.sharedManager().sendFimwareHeaderByMAC(mac,
                    VelnovexPacking.extracByteArrayFromByteBuffer(dataSend.getByteBuffer()), new GetNumbersCallBack() {
                        @Override
                        public void Run(boolean isOk, int param1, int param2) {
                            if (isOk) {
                                final BluetoothAdapter bluetoothAdapter = ((BluetoothManager) velnovexServiceAgent
                                        .sharedInstance().getContext().getSystemService(Context.BLUETOOTH_SERVICE))
                                        .getAdapter();
                                final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
                                if (device != null) {
                                    // createBond only starts bonding asynchronously; entering FTOA
                                    // mode does not wait for it to finish.
                                    device.createBond();
                                }
                                VelnovexSDK.sharedManager().enterFTOAMode(mac);
                                Log.i(TAG, "update() - Writing firmware header to the device "
                                        + VelnovexSDK.bytesToString(mac) + " succeeded!");
                                // Now enable packet notif and send OP code
                                // to start writing blocks to the device
                                enablePacketNotification();
                                receiveFirmwareImage();
                                // The first batch is sent straight away; later batches are driven
                                // by confirmations or by the timer below.
                                uploadImageToRecipient();
                            } else {
                                Log.i(TAG, "update() - Writing firmware header to the device " + VelnovexSDK.bytesToString(mac)
                                        + " failed!");
                                recipient.isComplete = true;
                                resetFota();
                                if (recipient.callback != null) {
                                    recipient.callback
                                            .onFailure(new RuntimeException("update() - Writing firmware header to "
                                                    + "the device " + VelnovexSDK.bytesToString(mac) + " failed!"));
                                    recipient.callback = null;
                                }
                            }
                        }
                    });
        } else {
            recipient.isComplete = true;
            resetFota();
            if (recipient.callback != null) {
                recipient.callback.onFailure(new RuntimeException("Invalid firmware file!"));
                recipient.callback = null;
            }
        }
    }

    /**
     * Sends one batch of blocks, then arms either a confirmation wait or the CRC timeout.
     */
    private void uploadImageToRecipient() {
        Log.i(TAG, "uploadImageToRecipient - blockToTransfer: " + recipient.blockToTransfer + ", isCancelled: "
                + recipient.isCancelled);
        // Clears every pending timer, so only the one armed at the end of this call stays active.
        handler.removeCallbacksAndMessages(null);
        // This is where a cancellation from the reconnect deadline is reported.
        if (recipient.isCancelled) {
            recipient.isComplete = true;
            resetFota();
            if (recipient.callback != null) {
                recipient.callback
                        .onFailure(new RuntimeException("uploadImageToRecipient() - isCancelled - Writing firmware to "
                                + "the device " + VelnovexSDK.bytesToString(recipient.macAddress) + " failed!"));
                recipient.callback = null;
            }
            return;
        }
        // Despite its name, this counts blocks. With waiting enabled, batches end on multiples of
        // 16: from block 21, 21 % 16 = 5, so 11 blocks are sent, ending at 32; from 32, a full 16
        // are sent. Without waiting, one block is sent per call.
        int num_bytes_send = 1;
        if (is_send_blocks_wait_enabled(recipient.currFirmwareVersionOfBulb)) {
            int temp = (recipient.blockToTransfer % 16);
            if (temp != 0 ) {
                num_bytes_send = (16 - temp);
                Log.i(TAG, "INFO: send remain blocks =  " + num_bytes_send);
            }
            else {
                num_bytes_send = 16;
            }
        }
        for( int i=0; i < num_bytes_send; i++) {
            // getCurrBlockData reads blockToTransfer, so the increment has to come after this
            // send.
            VelnovexFTOA.sendFimwareDataByMAC(recipient.macAddress,recipient.getCurrBlockData());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Reads blockToTransfer when the task runs, not when it is posted, so it can
                    // show a later block. For example, 50 of 200 blocks gives 25.
                    int percentage = (int) (((float) recipient.blockToTransfer) / recipient.blockCount * 100);
                    updateProgress(percentage, velnovexServiceAgent.sharedInstance().getContext().getString(
                            R.string.dfu_uploading_percentage, percentage));
                }
            });

            // The new version is recorded as soon as the last block is sent, before the CRC result
            // arrives.
            if (++recipient.blockToTransfer == recipient.blockCount) {
                ConfigurationManager.sharedInstance().deviceByMacAddress(recipient.macAddress)
                        .setCurrentFirmwareNumber(recipient.newFirmwareVersion);
                recipient.isComplete = true;
                break;
            }
        }

        // More blocks remain, so wait 1000 ms for a confirmation when waiting is enabled;
        // otherwise continue after 10 ms, which paces the one-block-per-call mode.
        if (recipient.blockToTransfer < recipient.blockCount && !recipient.isComplete) {
            recipient.blockConfirmationCallbackReceived = false;
            final boolean requiredToWaitForBlockConfirmation = is_send_blocks_wait_enabled(recipient.currFirmwareVersionOfBulb);
            handler.postDelayed(new Runnable() {
                // The task reposts itself, keeping retryCount, and waits 1, 2, 3 and 4 s more.
                // Counting the first 1 s, failure is declared about 11 s after the batch.
                private int MAX_RETRY_COUNT = 4;
                private int retryCount = 0;

                @Override
                public void run() {
                    // When a confirmation arrives, didRecvTargetBlkNumConfirmation usually removes
                    // this task and continues on its own; this branch mostly serves the no-wait
                    // mode.
                    if (recipient.blockConfirmationCallbackReceived || !requiredToWaitForBlockConfirmation) {
                        uploadImageToRecipient();
                    } else if (retryCount < MAX_RETRY_COUNT) {
                        retryCount++;
                        Log.w(TAG, "uploadImageToRecipient() - Did not receive block confirmation in "
                                + "65ms waiting for " + (1000 * ((long) retryCount)) + "ms more. If we don't "
                                + "receive it still, declare failure");
                        handler.postDelayed(this, 1000 * ((long) retryCount));
                    } else {
                        recipient.isComplete = true;
                        resetFota();
                        if (recipient.callback != null) {
                            recipient.callback
                                    .onFailure(new RuntimeException("uploadImageToRecipient() - Did not get block "
                                            + "confirmation - Writing firmware to the device " + VelnovexSDK.bytesToString(recipient
                                            .macAddress) + " failed!"));
                            recipient.callback = null;
                        }
                    }
                }
            }, requiredToWaitForBlockConfirmation ? 1000 : 10);

        } else {
            // All blocks are sent, so if didRecvTargetCRCResult does not cancel this within 3
            // seconds, the update fails.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recipient.isComplete = true;
                    resetFota();
                    if (recipient.callback != null) {
                        recipient.callback
                                .onFailure(new RuntimeException("uploadImageToRecipient() - CRC target result not "
                                        + "reeived - Writing firmware to the device " + VelnovexSDK.bytesToString(recipient
                                        .macAddress) + " failed!"));
                        recipient.callback = null;
                    }
                }
            }, 3000);
        }
    }

    /**
     * Progress reports are dropped once the callback has been nulled at the end of the update.
     */
    private void updateProgress(int progress, String progressText) {
        if (recipient.callback != null) {
            recipient.callback.onProgress(progress, progressText);
        }
    }
}
