/*
 * Keeps an in-memory list of presets that is loaded from a JSON string in SettingsManager and
 * refreshed from the server through velnovexServiceAgent when the list is empty or the last fetch
 * is at least 24 hours old. Callers get the shared instance from sharedInstance(), and initialize
 * sets the context used for the load and save broadcasts and then loads any stored cache. Each
 * successful fetch replaces the list and writes it back. The lookups by uid or name, the random
 * color choice and the white-support filter all read this same list.
 */
package com.velnovex.data.managers;

import android.content.Context;

import co.velnovex.logger.Log;

import com.velnovex.data.models.ILColor;
import com.velnovex.data.models.Preset;
import com.velnovex.data.serviceagents.IServiceConfiguration;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.data.serviceagents.velnovexServiceAgent;
import com.velnovex.data.utils.AppHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class ServerPresetManager
{
    /**
     * Created on the first sharedInstance() call, but the public constructor can still build
     * separate instances with their own list.
     */
    private static ServerPresetManager instance = null;

    // --------------------------------------------
    // - Private Members
    // --------------------------------------------

    // Context used for broadcasts
    private Context context;

    // Cache for LED presets
    private List<Preset> mPresets = new ArrayList<>();

    // --------------------------------------------
    // - Singleton Methods
    // --------------------------------------------

    public ServerPresetManager()
    {
        Log.d("ServerPresetManager", "<constructor>");
        // Zero means the check time has not been read yet, so checkForPresets reads it from shared
        // preferences on first use.
        lastAssetCheck = 0;
    }

    public static synchronized ServerPresetManager sharedInstance()
    {
        if (instance == null)
        {
            instance = new ServerPresetManager();
        }
        return instance;
    }

    // --------------------------------------------
    // - Lifecycle
    // --------------------------------------------

    public void initialize(Context context, IServiceConfiguration serviceConfiguration)
    {
        Log.i("ServerPresetManager", "initialize");

        // Properties
        this.context = context;

        if (sharedInstance().localPresetsExists())
        {
            sharedInstance().loadLocalPresets();
        }
    }

    // --------------------------------------------
    // - Cache
    // --------------------------------------------

    private static final String PRESET_MANAGER_CACHE_NAME = "PRESET_MANAGER_CACHE_NAME";

    private boolean cacheExists()
    {
        String data = SettingsManager.sharedInstance().getValue(PRESET_MANAGER_CACHE_NAME);

        if (data == null)
        {
            return false;
        }

        // A missing value and an empty stored string both count as no cache.
        return !(data.equalsIgnoreCase(""));
    }

    private void loadCache()
    {
        Log.d("ServerPresetManager", "loadCache");

        if (!cacheExists())
        {
            Log.w("ServerPresetManager", "Cache does not exist: " + PRESET_MANAGER_CACHE_NAME);
            return;
        }

        String data = SettingsManager.sharedInstance().getValue(PRESET_MANAGER_CACHE_NAME);
        if (data == null)
        {
            Log.e("ServerPresetManager", "Cache data not found: " + PRESET_MANAGER_CACHE_NAME);
            return;
        }

        // Clear current presets
        mPresets.clear();

        // Load the presets
        mPresets.addAll(Preset.fromJson(data));
        Log.i("ServerPresetManager", "Printing presets list from local: ");

        // Sent after the list is replaced, so a receiver reads the loaded presets.
        AppHelper.sendBroadcast(context, "NOTIF_PRESET_MANAGER_CACHE_LOADED", null);
    }

    private void saveCache()
    {
        Log.d("ServerPresetManager", "saveCache");

        // An empty list is never written, so a stored cache is never replaced by an empty array.
        if (mPresets.isEmpty() == true)
        {
            return;
        }

        // Save the presets
        JSONArray jsonArray = Preset.jsonRepresentation(mPresets);
        String data = jsonArray.toString();
        SettingsManager.sharedInstance().setValue(PRESET_MANAGER_CACHE_NAME, data);
        SettingsManager.sharedInstance().save();

        AppHelper.sendBroadcast(context, "NOTIF_PRESET_MANAGER_CACHE_SAVED", null);
    }

    // --------------------------------------------
    // - Local data persistency
    // --------------------------------------------

    public boolean localPresetsExists()
    {
        return cacheExists();
    }

    public void loadLocalPresets()
    {
        Log.i("ServerPresetManager", "loadLocalPresets");
        loadCache();

        if (mPresets.isEmpty() == true)
        {
            createLocalPreset();
        }
    }

    public void saveLocalPresets()
    {
        Log.i("ServerPresetManager", "saveLocalPresets");

        if (mPresets.isEmpty() == true)
        {
            return;
        }

        // Cache
        saveCache();
    }

    public void createLocalPreset()
    {
        Log.i("ServerPresetManager", "createLocalPreset");
        saveLocalPresets();
    }

    // --------------------------------------------
    // - Presets Management
    // --------------------------------------------

    public void checkForPresets(final ServiceAgentCallback callback)
    {
        Log.d("ServerPresetManager", "checkForPresets");
        if ( 0 == lastAssetCheck )
        {
            lastAssetCheck = SharedPrefManager.sharedManager().getSharedDataLong("LastAssetCheckDate");
        }

        // Example: a fetch 23 hours ago gives 82,800,000 ms, which is below UPDATE_PERIOD, so the
        // cached list is returned unless it is empty; unlike effects, no version check applies.
        long timeSinceLastCheck = (System.currentTimeMillis() - lastAssetCheck);

        //Get the data if
        //a) there are no presets in memory after loading from memory OR
        //b) if already got presets but the last request was in too long ago

        boolean fetchNewDataFromServers = ((mPresets.size() <= 0) || (timeSinceLastCheck >= UPDATE_PERIOD));
        if ( !fetchNewDataFromServers )
        {
            Log.d("ServerPresetManager", "checkForAssets - Returning cached data");

            if (callback != null)
            {
                callback.onSuccess(mPresets);
            }
            return;
        }

        velnovexServiceAgent.sharedInstance().getPresetsFromServer(new ServiceAgentCallback()
            {
                @Override
                public void onSuccess(Object results)
                {
                    // To Do: Use a better caching logic if the webservice gives some info.
                    mPresets.clear();
                    // Assumes that the agent returns a collection of Preset, and replaces the
                    // whole list with it.
                    mPresets.addAll((Collection<Preset>)results);
                    Log.i("ServerPresetManager", "Printing presets list: ");
                    lastAssetCheck = System.currentTimeMillis();
                    // ServerEffectManager writes this same key, but each manager reads it only
                    // while its own field is still 0.
                    SharedPrefManager.sharedManager().setSharedData("LastAssetCheckDate", lastAssetCheck);

                    // save assets locally
                    saveLocalPresets();

                    // The callback receives mPresets itself, not a copy.
                    if (callback != null)
                    {
                        callback.onSuccess(mPresets);
                    }
                }

                @Override
                public void onFailure(Exception e)
                {
                    // A failure leaves the list and the timestamp unchanged, so the next call
                    // tries the server again.
                    if (callback != null)
                    {
                        callback.onFailure(e);
                    }
                }
            }
        );
    }

    // --------------------------------------------
    // - Management Methods
    // --------------------------------------------

    static final long UPDATE_PERIOD = 86400000L; // 24 hour interval for checking

    // Last asset checking
    private long lastAssetCheck;

    public Preset getPresetFor(String id)
    {
        for (Preset preset : mPresets)
        {
            // Returns the first preset whose uid matches, or null; every preset's uid must be
            // non-null because equals is called on it.
            if (preset.getUid().equals(id))
            {
                return preset;
            }
        }

        return null;
    }

    public Preset getPresetForName(String name)
    {
        for (Preset preset : mPresets)
        {
            if (preset.getName().equals(name))
            {
                return preset;
            }
        }

        return null;
    }

    /**
     * Returns null when no preset has the name, which getRandomPresetColor treats the same as an
     * empty color list.
     */
    public List<ILColor> getPresetColorsForName(String name)
    {
        for (Preset preset : mPresets)
        {
            if (preset.getName().equals(name))
            {
                return preset.getColors();
            }
        }

        return null;
    }

    public ILColor getRandomPresetColor(String name)
    {
        List<ILColor> colors = getPresetColorsForName(name);

        // No colors gives white and a single color is returned as is; otherwise a shuffled copy is
        // used, so the preset's own color order stays unchanged. For example, with three colors
        // each one is equally likely.
        if (colors == null || colors.size() == 0)
        {
            return ILColor.whiteColor();
        } else if (colors.size() == 1)
        {
            return colors.get(0);
        } else
        {
            // Randomize the colors and return the first one
            List<ILColor> array = new ArrayList<>();
            array.addAll(colors);
            Collections.shuffle(array);
            return array.get(0);
        }
    }

    public List<Preset> getPresets()
    {
        // Returns the live list, so changes made by callers alter the cache and whatever is saved
        // later.
        return mPresets;
    }

    public List<Preset> getPresets(boolean supportsWhite)
    {
        List<Preset> filteredPresets = new ArrayList<>();

        for (Preset preset : mPresets)
        {
            // A preset is dropped only when supportsWhite is true and the preset lacks white
            // support, so passing false returns every preset.
            if ((!preset.isShouldSupportWhite() && supportsWhite))
            {
                continue;
            }

            filteredPresets.add(preset);
        }

        return filteredPresets;
    }
}
