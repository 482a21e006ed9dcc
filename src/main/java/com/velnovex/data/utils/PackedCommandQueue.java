/*
 * Sends packed command payloads to lists of device MAC addresses one command at a time and reports
 * a single completion result. addCommand merges commands whose payload bytes are equal. start
 * splits each command's MACs so that those the SDK reports as connected, with a Mesh or Connect
 * label, go first, then walks the list through a shared iterator. Each step checks reachability
 * and sends to the remaining MACs, and it moves on once every MAC of the command is marked
 * succeeded or failed, or once an 18-second main-thread timeout fails the rest. Result handling
 * runs on a single-thread executor, and finish reports success or failure with the collected
 * failed MACs.
 */
package com.velnovex.data.utils;

import android.text.TextUtils;
import android.util.Log;

import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.callbacks.GetBytesCallBack;
import com.velnovex.sdk.callbacks.MacAddressListReachableCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PackedCommandQueue {

    /**
     * One payload plus the MACs still waiting for it. MACs leave macAddrArray as they succeed or
     * fail, and failures collect in failedMacAddrArray, so an empty macAddrArray means the command
     * is done.
     */
    public static class PackedCommand {
        public ArrayList<byte[]> macAddrArray = new ArrayList<>();
        public byte[] packedCmds;
        public ArrayList<byte[]> failedMacAddrArray = new ArrayList<>();
    }

    public enum PackedCommandQueueErrorType {
        ErrorTypeContinue,
        ErrorTypeLeaveOut,
        ErrorTypeKeepOn,
    }

    /**
     * Timeout scheduled by the latest processQueue call. processQueue, finish and
     * doFailAndCallback cancel it before moving on, so an older command's timeout does not fire
     * against a later command.
     */
    private Runnable timeoutRunnable;

    /**
     * Cursor over commands shared by every processQueue call. It is set in start, and each
     * processQueue call takes at most one command from it.
     */
    private Iterator<PackedCommand> commandIterator;


    public ArrayList<PackedCommand> commands = new ArrayList<>();
    private int totalMacCount = 0;
    /**
     * Incremented in macAddressSucceeded once a MAC has no copies left in its command.
     */
    private int successMacCount = 0;

    public CompletionCallback callback;
    /**
     * Read only in doFailAndCallback to pick the error code: 200 for ErrorTypeLeaveOut or
     * ErrorTypeKeepOn, 201 for ErrorTypeContinue.
     */
    public PackedCommandQueueErrorType errorType = PackedCommandQueueErrorType.ErrorTypeContinue;

    private int failedTimes = 0;

    private ExecutorService executorService;

    public PackedCommandQueue(String pwd, String dpsid, PackedCommandQueueErrorType errorType) {
        // A single worker thread, so every Runnable passed to executeSafe runs one at a time in
        // submission order. This keeps the result handlers that change the command lists from
        // running at the same time.
        executorService = Executors.newFixedThreadPool(1);
        this.errorType = errorType;
    }

    /**
     * Merges by payload: if an earlier command has byte-equal packedCmds, the new MACs are
     * appended to it and the new object is dropped. For example, adding MACs [A] and then [B] with
     * the same payload leaves one command with [A, B]. Duplicate MACs are not filtered out.
     */
    public void addCommand(PackedCommand command) {

        for (PackedCommand prevCmd : commands) {
            boolean b = Arrays.equals(prevCmd.packedCmds, command.packedCmds);
            if (b) {
                Log.d("packed_command_queue", "Found prev cmd, adding mac addresses to it.");

                prevCmd.macAddrArray.addAll(command.macAddrArray);
                return;
            }
        }
        commands.add(command);
    }

    /**
     * Wraps the MAC list and payload in a new PackedCommand and passes it through the merging
     * addCommand above.
     */
    public void addCommand(ArrayList<byte[]> macAddrArray, byte[] cmdData, int timestamp) {

        PackedCommand command = new PackedCommand();
        command.macAddrArray = macAddrArray;
        command.packedCmds = cmdData;

        this.addCommand(command);
    }

    /**
     * Rebuilds commands so each payload is split into a reachable part and an unknown part, then
     * counts the MACs. With zero MACs, the callback gets success at once on the calling thread and
     * no thread starts. Otherwise processQueue runs on a new thread.
     */
    public void start(CompletionCallback completionCallback) {
        Log.d("packed_command_queue", "Starting Queue");

        // SPLIT BY IF WE KNOW THE DEVICE IS REACHABLE


        ArrayList<PackedCommand> reachableCommands = new ArrayList<>();
        ArrayList<PackedCommand> notKnowReachableCommands = new ArrayList<>();
        for (PackedCommand cmd : commands) {
            PackedCommand reachableCmd = new PackedCommand();
            PackedCommand notKnowReachableCmd = new PackedCommand();
            reachableCmd.packedCmds = cmd.packedCmds;
            notKnowReachableCmd.packedCmds = cmd.packedCmds;

            // Loop through all commands macs put them into their correct buckets
            for (byte[] macAddr : cmd.macAddrArray) {

                String status = VelnovexSDK.sharedManager().getDebugLabel(macAddr);
                // A MAC counts as reachable only if the SDK reports it connected and its debug
                // label is non-empty and contains Mesh or Connect. For example, a connected MAC
                // labelled "Idle" goes to the unknown bucket.
                boolean isReachable = true;
                if (!VelnovexSDK.sharedManager().isVelnovexConnected(macAddr)) {
                    isReachable = false;
                } else {
                    if (TextUtils.isEmpty(status)) {
                        isReachable = false;
                    } else if (!(status.contains("Mesh") || status.contains("Connect"))) {
                        isReachable = false;
                    }
                }
                if (isReachable) {
                    reachableCmd.macAddrArray.add(macAddr);
                } else {
                    notKnowReachableCmd.macAddrArray.add(macAddr);
                }
            }


            // Empty halves are dropped, so a payload whose MACs are all reachable yields one
            // command, not two.
            if (reachableCmd.macAddrArray.size() > 0) {
                reachableCommands.add(reachableCmd);
            }
            if (notKnowReachableCmd.macAddrArray.size() > 0) {
                notKnowReachableCommands.add(notKnowReachableCmd);
            }
        }

        // Reachable commands go first so they are sent before those whose state is unknown. The
        // merged commands are replaced by these new objects, and later per-MAC changes apply to
        // them.
        commands.clear();
        commands.addAll(reachableCommands);
        commands.addAll(notKnowReachableCommands);

        // The iterator is taken after the list is rebuilt. If commands changes while the iterator
        // is in use, its next call throws ConcurrentModificationException.
        commandIterator = commands.iterator();

        totalMacCount = 0;

        for (PackedCommand cmd : commands) {
            totalMacCount += cmd.macAddrArray.size();
        }

        if (totalMacCount < 1) {
            if (completionCallback != null)
                completionCallback.onCompletion(true, null);
            return;
        }

        // callback is stored only on the non-empty path; finish and doFailAndCallback read it
        // later.
        this.callback = completionCallback;
        Thread queueThread = new Thread(new Runnable() {
            @Override
            public void run() {
                processQueue();
            }
        });
        queueThread.start();

    }

    /**
     * Cancels the previous timeout and calls finish once the iterator is exhausted. Commands with
     * no MACs are skipped by recursing. Otherwise it asks the SDK which MACs are reachable and
     * schedules a timeout. It is entered again from the result handlers when a command's last MAC
     * is resolved.
     */
    private void processQueue() {
        Log.d("packed_command_queue", "Process Queue");
        UiThreadTunner.cancelRunnable(timeoutRunnable);

        if (commandIterator.hasNext() == false) {
            finish();
            return;
        }

        final PackedCommand command = commandIterator.next();
        if (command.macAddrArray.size() < 1) {
            processQueue();
            return;
        }

        // If all MACs are reachable, the whole command is sent. Otherwise the executor moves the
        // unreachable MACs into failedMacAddrArray and sends to the rest, or moves to the next
        // command if none remain.
        VelnovexSDK.sharedManager().isMACAddrListReachable(command.macAddrArray, new MacAddressListReachableCallback() {
            @Override
            public void completion(boolean allReachable, final ArrayList<byte[]> unreachableMacAddrs) {
                if (allReachable) {
                    Log.d("packed_command_queue", "All Reachable - Send command to macs: " + command.macAddrArray);
                    sendRequestForCommand(command);
                } else {
                    executeSafe(new Runnable() {
                        @Override
                        public void run() {

                            for (byte[] macAddr : unreachableMacAddrs) {
                                int index = indexOfMacInArray(command.macAddrArray, macAddr);
                                command.macAddrArray.remove(index);
                            }

                            command.failedMacAddrArray.addAll(unreachableMacAddrs);
                            if (command.macAddrArray.size() > 0) {
                                Log.d("packed_command_queue", "Some Reachable - Send command to macs: " + command.macAddrArray);
                                sendRequestForCommand(command);
                            } else {
                                Log.d("packed_command_queue", "None Reachable");
                                processQueue();
                            }
                        }
                    });
                }
            }
        });

        // Created after the reachability request is issued. 18000 ms later, on the main thread, it
        // fails every MAC still pending for this command, which advances the queue.
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                commandTimeout(command);
            }
        };

        UiThreadTunner.runOnMainThread(timeoutRunnable, 18000L);
    }

    /**
     * Issues the proxy request from the executor thread and posts each per-MAC result back onto
     * the executor. As a result, macAddressSucceeded and macAddressFailed run one at a time there.
     */
    private void sendRequestForCommand(final PackedCommand command) {
        executeSafe(new Runnable() {
            @Override
            public void run() {
                VelnovexSDK.sharedManager().sendProxyAPIRequestByMACArray(command.macAddrArray, command.packedCmds,
                        new GetBytesCallBack() {
                            @Override
                            public void Run(final boolean success, final byte[] macAddr) {
                                executeSafe(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (success) {
                                            macAddressSucceeded(macAddr, command);
                                        } else {
                                            macAddressFailed(macAddr, command);
                                        }
                                    }
                                });
                            }
                        }
                );
            }
        });
    }

    /**
     * Runs on the executor. macAddressFailed removes index 0 on each pass, so the loop shrinks the
     * list until it is empty. If the command has already finished, the list is empty and nothing
     * happens.
     */
    private void commandTimeout(final PackedCommand command) {
        Log.d("packed_command_queue", "Command Timeout");

        executeSafe(new Runnable() {
            @Override
            public void run() {
                Log.d("packed_command_queue", "Command Timeout Runs With Mac Size: " + command.macAddrArray.size());
                // Loop through all the macs in this command to clear them
                while (command.macAddrArray.size() > 0) {
                    byte[] macAddr = command.macAddrArray.get(0);
                    macAddressFailed(macAddr, command);
                }
            }
        });
    }

    /**
     * Skips the runnable once finish or doFailAndCallback has shut the executor down. Late SDK
     * results or timeouts after completion are then ignored instead of being handed to a shut-down
     * executor.
     */
    final void executeSafe(Runnable runnable) {
        if (!executorService.isShutdown()) {
            executorService.execute(runnable);
        }
    }

    /**
     * Linear search by byte content with Arrays.equals, because equals on byte arrays compares
     * identity. Returns the first matching index, or -1.
     */
    private int indexOfMacInArray(ArrayList<byte[]> array, byte[] macAddr) {
        int count = 0;
        for (byte[] aMac : array) {
            if (Arrays.equals(aMac, macAddr)) {
                return count;
            }
            count += 1;
        }
        return -1;
    }

    private boolean arrayContainsMac(ArrayList<byte[]> array, byte[] macAddr) {
        int i = indexOfMacInArray(array, macAddr);
        return i >= 0;
    }

    /**
     * Removes one occurrence of the MAC and counts it only if no other copy remains; if that
     * leaves the command empty, the queue advances. For example, [A, A] is counted and advanced
     * only on the second success for A.
     */
    final void macAddressSucceeded(byte[] macAddr, PackedCommand command) {
        Log.d("packed_command_queue", "Mac Success");
        // Remove from that commands array
        if (arrayContainsMac(command.macAddrArray, macAddr)) {
            int index = indexOfMacInArray(command.macAddrArray, macAddr);
            command.macAddrArray.remove(index);
        }

        // Don't do anything if contains
        if (arrayContainsMac(command.macAddrArray, macAddr) == false) {
            Log.d("packed_command_queue", "Mac Success Contains");
            successMacCount += 1;

            if (command.macAddrArray.size() == 0) {
                processQueue();
            }
        }
    }

    /**
     * Removes one occurrence and records the MAC in failedMacAddrArray unless it is already there.
     * The queue advances only when a newly recorded failure leaves the command empty.
     */
    final void macAddressFailed(byte[] macAddr, PackedCommand command) {
        Log.d("packed_command_queue", "Mac Failed");
        // Remove from that commands array
        if (arrayContainsMac(command.macAddrArray, macAddr)) {
            int index = indexOfMacInArray(command.macAddrArray, macAddr);
            command.macAddrArray.remove(index);
        }

        if (arrayContainsMac(command.failedMacAddrArray, macAddr) == false) {
            Log.d("packed_command_queue", "Mac Failed Contains");
            // Add to failed array
            command.failedMacAddrArray.add(macAddr);

            if (command.macAddrArray.size() == 0) {
                processQueue();
            }
        }
    }

    private void finish() {
        // All commands have been processed
        // Check to see if all were successful or not
        // If not decide whether to continue or call callback now with error
        UiThreadTunner.cancelRunnable(timeoutRunnable);
        Log.d("packed_command_queue", "Finish Queue");
        if (getFailedMacs().size() > 0) {
            {
                failedTimes += 1;
                if (failedTimes >= 1) {
                    failedTimes = 0;
                    doFailAndCallback();
                } else {
                    retryForFailedMacs();
                }
            }
        } else {
            // On success the executor is shut down and the callback is posted to the main thread.
            Log.d("packed_command_queue", "Queue Success!");
            executorService.shutdown();
            UiThreadTunner.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null)
                        callback.onCompletion(true, null);
                }
            });
        }
    }

    private void retryForFailedMacs() {
        Log.d("packed_command_queue", "Retry for failed macs");

        // Remove all macs from the command and add new batch of macs
        for (PackedCommand cmd : commands) {
            cmd.macAddrArray.clear();
            cmd.macAddrArray.addAll(cmd.failedMacAddrArray);
            cmd.failedMacAddrArray.clear();
        }

        commandIterator = commands.iterator();

        processQueue();
    }

    /**
     * Concatenates every command's failedMacAddrArray into a new list, so a MAC that failed under
     * two payloads appears twice.
     */
    private ArrayList<byte[]> getFailedMacs() {

        ArrayList<byte[]> failedMacs = new ArrayList<>();

        for (PackedCommand cmd : commands) {
            failedMacs.addAll(cmd.failedMacAddrArray);
        }

        return failedMacs;
    }

    /**
     * Shuts the executor down, then calls the callback directly on the current thread, unlike the
     * success path, which posts to the main thread. The ErrorInfo holds the failed MAC list under
     * failed_mac_addresses.
     */
    private void doFailAndCallback() {
        UiThreadTunner.cancelRunnable(timeoutRunnable);
        Log.d("packed_command_queue", "Queue Fail And Callback");
        executorService.shutdown();

        if (callback != null) {

            ErrorInfo err = null;
            ArrayList<byte[]> failedMacs = getFailedMacs();
            if (failedMacs != null) {
                Map<String, Object> infoDict = new HashMap<String, Object>();
                infoDict.put("failed_mac_addresses", failedMacs);

                if (errorType == PackedCommandQueueErrorType.ErrorTypeLeaveOut || errorType == PackedCommandQueueErrorType.ErrorTypeKeepOn) {
                    err = new ErrorInfo("Failed", 200, infoDict);
                } else {
                    err = new ErrorInfo("Failed", 201, infoDict);
                }
            }

            callback.onCompletion(false, err);
        }
    }
}
