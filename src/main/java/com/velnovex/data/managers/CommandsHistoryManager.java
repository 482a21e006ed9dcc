/*
 * Keeps an in-memory, newest-first list of at most 30 commands, mirrored as JSON under the
 * "commands_history" setting of SettingsManager. Constructing the manager loads that JSON when the
 * setting is non-empty. Each change (add, remove, clean) rewrites the setting and saves it.
 * Loading and saving each send a broadcast through AppHelper using the Context given to
 * initialize, which is the only place that field is set.
 */
package com.velnovex.data.managers;

import android.content.Context;
import android.text.TextUtils;

import co.velnovex.logger.Log;

import com.velnovex.data.models.Command;
import com.velnovex.data.serviceagents.IServiceAccount;
import com.velnovex.data.utils.AppHelper;

import java.util.ArrayList;
import java.util.List;

public class CommandsHistoryManager {
    private static CommandsHistoryManager instance;

    private static final String TAG = "CommandsHistoryManager";

    private Context context;
    private List<Command> commandsHistory;

    /**
     * The constructor is public, so instances besides the shared one can exist; each reads the
     * stored history when it is built.
     */
    public CommandsHistoryManager() {

        Log.d(TAG, "<constructor>");

        commandsHistory = new ArrayList<>();

        if (localHistoryExists()) {

            loadLocalCommandsHistory();
        }
    }

    public synchronized static CommandsHistoryManager sharedInstance() {
        if (instance == null) {
            instance = new CommandsHistoryManager();
        }
        return instance;
    }

    public void initialize(Context context, @SuppressWarnings("unused") IServiceAccount serviceAccount) {

        Log.i(TAG, "initialize");

        this.context = context;
    }

    public void clean() {

        Log.i(TAG, "clean");

        commandsHistory.clear();
        saveLocalCommandsHistory();
    }

    public void onLogout() {

        clean();
    }

    /**
     * Treats both a missing (null) and an empty setting as no stored history.
     */
    private boolean cacheExists() {
        String cache = SettingsManager.sharedInstance().getValue("commands_history");

        if (cache == null) {

            return false;
        } else if (cache.equalsIgnoreCase("")) {

            return false;
        } else {

            return true;
        }
    }

    private void loadCache() {
        Log.d(TAG, "loadCache");

        if (!cacheExists()) {

            Log.w(TAG, "Cache does not exist: " + "commands_history");
            return;
        }

        String cacheData = SettingsManager.sharedInstance().getValue("commands_history");

        if (cacheData == null) {
            Log.e(TAG, "Cache data not found: " + "commands_history");
            return;
        }

        Log.v(TAG, "cache=" + cacheData);

        // Clearing before parsing keeps a reload from appending stored commands on top of ones
        // already in memory.
        commandsHistory.clear();

        Command.updateWithJSON(commandsHistory, cacheData);

        AppHelper.sendBroadcast(context, "NOTIF_COMMANDS_HISTORY_MANAGER_CACHE_LOADED", null);
    }

    private void saveCache() {
        Log.d(TAG, "saveCache");

        String cache = Command.jsonRepresentation(commandsHistory);
        SettingsManager.sharedInstance().setValue("commands_history", cache);

        SettingsManager.sharedInstance().save();

        AppHelper.sendBroadcast(context, "NOTIF_COMMANDS_HISTORY_MANAGER_CACHE_SAVED", null);
    }

    public boolean localHistoryExists() {
        return cacheExists();
    }

    public void loadLocalCommandsHistory() {
        Log.i(TAG, "loadLocalCommandsHistory");

        loadCache();
    }

    public void saveLocalCommandsHistory() {
        Log.i(TAG, "saveLocalCommandsHistory");

        Log.d(TAG, "commandsHistory(local)=" + Command.jsonRepresentation(commandsHistory));

        saveCache();
    }

    /**
     * Walks the list newest-first and keeps up to 10 commands whose sender equals
     * fromDeviceUniqueID; a command with an empty sender also matches when the ID is "ifttt".
     * Example: with 30 entries, 12 of them from the device, it returns the 10 newest of those 12
     * and stops scanning.
     */
    public List<Command> getRecent10Commands(String fromDeviceUniqueID) {

        List<Command> newArray = new ArrayList<>();
        int count=0;
        for(Command oCommand : commandsHistory) {

            if(count < 10) {

                if (oCommand.getSender().equals(fromDeviceUniqueID) ||
                    (TextUtils.isEmpty(oCommand.getSender()) &&
                     "ifttt".equals(fromDeviceUniqueID))) {

                    newArray.add(oCommand);

                    count++;
                }
            }

            if(count>=10) {

                break;
            }
        }

        return newArray;
    }

    /**
     * When the list already holds 30, the last (oldest) entry is dropped before the new one goes
     * to index 0, so the size stays at 30; the result is then persisted.
     */
    public void addCommand(Command aCommand) {

        if(commandsHistory.size() >= 30){

            commandsHistory.remove(commandsHistory.size() - 1);
        }
        commandsHistory.add(0, aCommand);
        saveLocalCommandsHistory();
    }

    /**
     * An out-of-range index leaves the list unchanged, but the history is still saved.
     */
    public void removeFromHistory(int index){

        if(index >= 0 && index < commandsHistory.size()) {
            commandsHistory.remove(index);
        }

        saveLocalCommandsHistory();
    }

    /**
     * Membership is decided by Command.equals.
     */
    public boolean contains(Command aCommand) {

        return commandsHistory.contains(aCommand);
    }
}
