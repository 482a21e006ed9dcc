/*
 * Holds a key-to-string map in memory, mirrored into one SharedPreferences file. initialize must
 * run before save or clear, because both use prefs, which stays null until then. Reads and writes
 * work only on the map, and the file changes only on save or clear. Every method is synchronized
 * on the single instance.
 */
package com.velnovex.data.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnovex.VelnovexApp;

import java.util.HashMap;
import java.util.Map;

/**
 * Persistent key to string store the managers cache their JSON in. setValue and removeValue
 * change the in-memory copy, which every getValue sees at once; save() writes that copy to disk.
 * clear() empties both.
 */
public class SettingsManager {

    private static final String PREFS_NAME = "velnovex_settings";

    private static final SettingsManager instance = new SettingsManager();

    /**
     * This map is what every read sees, and disk follows it only after save().
     */
    private final Map<String, String> values = new HashMap<>();
    private SharedPreferences prefs;

    public static SettingsManager sharedInstance() {
        return instance;
    }

    private SettingsManager() {
    }

    /**
     * Loads the stored values on the first call only. VelnovexApp runs this again on every
     * reinitialize(), and by then the in-memory copy may hold changes not yet saved.
     */
    public synchronized void initialize(VelnovexApp app) {
        if (prefs != null) {
            return;
        }
        prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Non-string stored values are loaded as their String.valueOf text.
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /**
     * Null when the key has no value.
     */
    public synchronized String getValue(String key) {
        return values.get(key);
    }

    public synchronized void setValue(String key, String value) {
        values.put(key, value);
    }

    public synchronized boolean valueExists(String key) {
        return values.get(key) != null;
    }

    public synchronized void removeValue(String key) {
        values.remove(key);
    }

    public synchronized void save() {
        // The file is cleared first, so keys removed with removeValue also disappear from disk.
        // apply() writes in the background.
        SharedPreferences.Editor editor = prefs.edit().clear();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    public synchronized void clear() {
        values.clear();
        // Clears memory and disk together, so this needs no save() afterwards.
        prefs.edit().clear().apply();
    }
}
