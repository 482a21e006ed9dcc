/*
 * Keeps an in-memory list of LED effects that is loaded from a JSON string in SettingsManager,
 * merged with the strip effects from EffectsManager, refreshed from the server through
 * velnovexServiceAgent, and written back after changes. Callers reach one shared instance through
 * sharedInstance(), and initialize must run first so the context used for the load and save
 * broadcasts is set. checkForEffects either returns the cached list or fetches a new one, based on
 * a timestamp and a version number kept in SharedPrefManager. The lookup methods search that same
 * list by name, uid or index, and they map between device indexes and list positions.
 */
package com.velnovex.data.managers;

import android.content.Context;

import co.velnovex.logger.Log;

import com.velnovex.data.models.ColorPattern;
import com.velnovex.data.models.Effect;
import com.velnovex.data.models.ILAssetTokens;
import com.velnovex.data.serviceagents.IServiceConfiguration;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.data.serviceagents.velnovexServiceAgent;
import com.velnovex.data.utils.AppHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerEffectManager
{
    /**
     * Created on the first sharedInstance() call, but the public constructor can still build
     * separate instances that do not share this list.
     */
    private static ServerEffectManager instance = null;

    // --------------------------------------------
    // - Private Members
    // --------------------------------------------

    // Context used for broadcasts
    private Context context;

    // Cache for LED effects
    private List<Effect> mEffects = new ArrayList<>();

    // --------------------------------------------
    // - Singleton Methods
    // --------------------------------------------

    public ServerEffectManager()
    {
        Log.d("ServerEffectManager", "<constructor>");
        // Zero means the check time has not been read yet, so checkForEffects reads it from shared
        // preferences on first use.
        lastAssetCheck = 0;
        assetTokens = null;
    }

    public static synchronized ServerEffectManager sharedInstance()
    {
        if (instance == null)
        {
            instance = new ServerEffectManager();
        }
        return instance;
    }

    // --------------------------------------------
    // - Lifecycle
    // --------------------------------------------

    public void initialize(Context context, IServiceConfiguration serviceConfiguration)
    {
        Log.i("ServerEffectManager", "initialize");

        // Properties
        this.context = context;

        // The cache is read only when a non-empty value is stored; otherwise the list stays empty
        // until checkForEffects fetches effects.
        if (sharedInstance().localEffectsExists())
        {
            sharedInstance().loadLocalEffects();
        }
    }

    // --------------------------------------------
    // - Cache
    // --------------------------------------------

    private static final String EFFECT_MANAGER_CACHE_NAME = "EFFECT_MANAGER_CACHE_NAME";

    /**
     * A missing value and an empty stored string both count as no cache.
     */
    private boolean cacheExists()
    {
        String data = SettingsManager.sharedInstance().getValue(EFFECT_MANAGER_CACHE_NAME);

        if (data == null)
        {
            return false;
        }

        return !(data.equalsIgnoreCase(""));
    }

    private void loadCache()
    {
        Log.d("ServerEffectManager", "loadCache");

        if (!cacheExists())
        {
            Log.w("ServerEffectManager", "Cache does not exist: " + EFFECT_MANAGER_CACHE_NAME);
            return;
        }

        String data = SettingsManager.sharedInstance().getValue(EFFECT_MANAGER_CACHE_NAME);
        if (data == null)
        {
            Log.e("ServerEffectManager", "Cache data not found: " + EFFECT_MANAGER_CACHE_NAME);
            return;
        }

        // Clear current effects
        mEffects.clear();

        //Prepare effects from android panel
        List<Effect> stripEffects = new ArrayList<>();
        JSONObject effectObj;
        org.json.JSONArray jsonArray = new org.json.JSONArray(EffectsManager.sharedInstance().getStripEffects());
        for (int i = 0; i < jsonArray.length(); i++){
            // Reset on each pass so that a failed read never reuses the previous element's object.
            effectObj = null;
            try {
                effectObj = jsonArray.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Effect effect = new Effect();
            effect.updateWithJSON(effectObj);
            stripEffects.add(effect);
        }

        //Sort by index
        Collections.sort(stripEffects, new Comparator<Effect>() {
            @Override
            public int compare(Effect effect, Effect effect2) {
                // Sorts in ascending index order, so strip effects that the merge below appends go
                // in index order; for example, 162, 160, 161 becomes 160, 161, 162.
                return effect.getIndex() == effect2.getIndex() ? 0 : effect.getIndex() < effect2.getIndex() ? -1 : 1;
            }
        });


        // Each strip effect is matched to a cached effect by index: a differing match is updated
        // in place, an unmatched one is appended, and either case marks the list for saving.
        // Example: the cache holds 160 and 161, and the strip list holds a changed 160 and a new
        // 162, so 160 is updated, 162 is appended and a save follows.
        List<Effect> efffects = Effect.fromJson(data);
        boolean needToSave = false;

        boolean found;
        for (Effect effectStrip: stripEffects){
            found = false;
            for (Effect effect: efffects){
                if (effect.getIndex() == effectStrip.getIndex()){
                    found = true;
                    if (!effect.equals(effectStrip)){
                        needToSave = true;
                        effect.updateWithObject(effectStrip);
                    }
                    break;
                }
            }
            if(!found){
                needToSave = true;
                efffects.add(effectStrip);
            }
        }

        // The merged list must be in mEffects before the save, because saveLocalEffects writes
        // mEffects and skips the write when it is empty.
        mEffects.addAll(efffects);

        if (needToSave){
            saveLocalEffects();
        }

        AppHelper.sendBroadcast(context, "NOTIF_EFFECT_MANAGER_CACHE_LOADED", null);
    }

    private void saveCache()
    {
        Log.d("ServerEffectManager", "saveCache");

        // An empty list is never written, so a stored cache is never replaced by an empty array.
        if (mEffects.isEmpty() == true)
        {
            return;
        }

        // Save the effects
        JSONArray jsonArray = Effect.jsonRepresentation(mEffects);
        String data = jsonArray.toString();
        SettingsManager.sharedInstance().setValue(EFFECT_MANAGER_CACHE_NAME, data);
        SettingsManager.sharedInstance().save();
        AppHelper.sendBroadcast(context, "NOTIF_EFFECT_MANAGER_CACHE_SAVED", null);
    }

    // --------------------------------------------
    // - Local warehouse persistency
    // --------------------------------------------

    public boolean localEffectsExists()
    {
        return cacheExists();
    }

    public void loadLocalEffects()
    {
        Log.i("ServerEffectManager", "loadLocalEffects");
        loadCache();

        if (mEffects.isEmpty() == true)
        {
            createLocalEffect();
        }
    }

    public void saveLocalEffects()
    {
        Log.i("ServerEffectManager", "saveLocalEffects");

        if (mEffects.isEmpty() == true)
        {
            return;
        }

        // Cache
        saveCache();
    }

    public void createLocalEffect()
    {
        Log.i("ServerEffectManager", "createLocalEffect");
        saveLocalEffects();
    }

    // --------------------------------------------
    // - Effects Management
    // --------------------------------------------

    private ILAssetTokens assetTokens;

    /**
     * The callback receives mEffects itself rather than a copy, either straight away from this
     * method or later from the agent's callback.
     */
    public void checkForEffects(final ServiceAgentCallback callback)
    {
        Log.d("ServerEffectManager", "checkForEffects " + (assetTokens == null));
        if ( 0 == lastAssetCheck )
        {
            lastAssetCheck = SharedPrefManager.sharedManager().getSharedDataLong("LastAssetCheckDate");
        }

        // With a zero check time, this elapsed value is the full epoch time, which forces a fetch.
        // Example: a fetch 23 hours ago gives 82,800,000 ms, which is below 86,400,000, so the
        // cached list is returned unless it is empty or a newer version is reported.
        long timeSinceLastCheck = (System.currentTimeMillis() - lastAssetCheck);

        //Get the data if
        //a) there are no effects in memory after loading from memory OR
        //b) if already got effects but the last request was in too long ago
        // OR
        //c) new version of server version of assests is available

        boolean fetchNewDataFromServers = ((mEffects.size() <= 0) || (timeSinceLastCheck >= UPDATE_PERIOD)  || isNewEffectVersionAvailable());
        if ( !fetchNewDataFromServers )
        {
            Log.d("ServerEffectManager", "checkForAssets - Returning cached data");

            if (callback != null)
            {
                callback.onSuccess(mEffects);
            }
            return;
        }

        velnovexServiceAgent.sharedInstance().getEffectsFromServer(new ServiceAgentCallback()
            {
                @Override
                public void onSuccess(Object results)
                {
                    // To Do: Use a better caching logic if the webservice gives some info.
                    mEffects.clear();
                    // The list is replaced wholesale with the server's effects, so the strip
                    // effects merged in by loadCache stay out until the cache is loaded again.
                    mEffects.addAll((Collection<Effect>)results);
                    lastAssetCheck = System.currentTimeMillis();
                    // ServerPresetManager writes this same key, but each manager reads it only
                    // while its own field is still 0.
                    SharedPrefManager.sharedManager().setSharedData("LastAssetCheckDate", lastAssetCheck);
                    // Storing the built-in file version keeps isNewEffectVersionAvailable false
                    // until that number rises.
                    SharedPrefManager.sharedManager().setSharedData("effects_theDecorGroup_version", ServerEffectManager.this.getEffectFileVersion());

                    // save assets locally
                    saveLocalEffects();

                    if (callback != null)
                    {
                        callback.onSuccess(mEffects);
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

    /**
     * A result of -1 means the version could not be parsed, and it never triggers a fetch;
     * otherwise a fetch is due when the stored number is lower, for example a stored 2 against
     * version 3.
     */
    private boolean isNewEffectVersionAvailable() {
        final int serverVersionAvailable = getEffectFileVersion();
        if (serverVersionAvailable == -1) {
            return false;
        }

        final int localCopyVersionExists = SharedPrefManager.sharedManager().getSharedDataInt("effects_theDecorGroup_version");

        return localCopyVersionExists < serverVersionAvailable;
    }

    // The version is the last character before the extension of the effect file name
    private int getEffectFileVersion() {
        String version = "effects_theDecorGroup_v3.json";
        try {
            // The name must split on dots into exactly two parts; only the last character of the
            // name is parsed, so the v3 file name gives 3, only versions 0 to 9 can be read, and a
            // non-digit ends in the catch with -1.
            String[] split = version.split("\\.");
            if (split.length != 2) {
                return -1;
            }
            String s = split[0];
            String sVer = String.valueOf(s.charAt(s.length() - 1));
            return Integer.parseInt(sVer);
        } catch (Exception e) {
            Log.e("ServerEffectManager", "Failed to parse version string::" + e.getLocalizedMessage());
            return -1;
        }

    }

    // --------------------------------------------
    // - Management Methods
    // --------------------------------------------

    static final long UPDATE_PERIOD = 86400000L; // 24 hour interval for checking

    // Last asset checking
    private long lastAssetCheck;

    /**
     * Returns the first effect whose name equals the argument, at the given brightness, or null if
     * none matches; the argument must not be null because equals is called on it.
     */
    public ColorPattern getColorPatternFor(String effect, float brightness)
    {
        for (Effect eff : mEffects)
        {
            if (effect.equals(eff.getName()))
            {
                return eff.getPatternWithBrightness(brightness);
            }
        }

        return null;
    }

    public Effect getEffectFor(String id)
    {
        for (Effect effect : mEffects)
        {
            if (effect.getUid().equals(id))
            {
                return effect;
            }
        }

        return null;
    }
    public Effect getEffectForName(String name)
    {
        for (Effect effect : mEffects)
        {
            if (effect.getName().equals(name))
            {
                return effect;
            }
        }

        return null;
    }


    public Effect getStripEffectForName(String name)
    {
        for (Effect effect : mEffects)
        {
            if (effect.isStripEffect() && effect.getName().equals(name))
            {
                return effect;
            }
        }

        return null;
    }

    /**
     * Any parse failure, including a null or non-numeric string, returns null instead of throwing.
     */
    public Effect getEffectForIndex(String indexStr) {
        try {
            int index = Integer.parseInt(indexStr);
            return getEffectForIndex(index);
        } catch (Exception e) {
            return null;
        }
    }

    public Effect getEffectForIndex(int index)
    {
        // Indexes from 160 on are LED room effects, looked up by their own index
        if (index >= 160){

            for (Effect eff: mEffects){
                if (eff.getIndex() == index){
                    return eff;
                }
            }
            return null;
        }

        // Non-MR16 indexes are shifted by 128
        if (index >= 128){
            index -= 128;
        }

        // After the shift the index is a list position, so 130 selects the third entry; a negative
        // or out-of-range position returns null.
        for (int i = 0; i < mEffects.size(); i++){
            if (i == index) {
                return mEffects.get(i);
            }
        }
        return null;
    }

    /**
     * For list effects this is the inverse of getEffectForIndex(int): null gives -1, strip effects
     * keep their own index, and other matched effects get their list position plus 128 unless
     * their index is already above 128. Example: index 5 found at position 2 gives 130; an effect
     * not in the list returns its own index.
     */
    public int getIndexForEffect(Effect effect){
        if (effect == null){
            return -1;
        }
        if (effect.isStripEffect()){
            return effect.getIndex();
        }
        Effect eff;
        for (int i = 0; i < mEffects.size(); i++){
            eff = mEffects.get(i);
            if (eff.getIndex() == effect.getIndex()){
                return effect.getIndex() > 128 ? effect.getIndex(): i + 128;
            }
        }

        return effect.getIndex();
    }
    public List<Effect> getEffects()
    {
        // Returns the live list, so changes made by callers alter the cache and whatever is saved
        // later.
        return mEffects;
    }

    public List<Effect> getEffects(boolean supportsWhite, boolean filterVisible)
    {
        List<Effect> filteredEffects = new ArrayList<>();

        for (Effect effect : mEffects)
        {
            // New MR16 effects are kept only when filterVisible is true, whatever supportsWhite
            // is; other effects are dropped only when supportsWhite is true and the effect lacks
            // white support.
            if (effect.isEffectNewMr16()){
               if (filterVisible){
                   filteredEffects.add(effect);
               }
            }
            else if ( (!effect.isShouldSupportWhite() && supportsWhite))
            {
                continue;
            }
            else {
                filteredEffects.add(effect);
            }
        }

        return filteredEffects;
    }

    /**
     * Covers 135 to 159 inclusive, ending just below the 160 at which getEffectForIndex switches
     * to lookup by stored index.
     */
    public boolean isEffectNewMr16(int index){
        return index >= 135 && index < 160;
    }
}
