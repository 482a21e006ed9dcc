/*
 * Keeps a shuffle on/off flag in a private SharedPreferences file and notifies registered
 * listeners when that file changes. init must run once before setShuffleEnabled or
 * isShuffleEnabled, since both use the preferences it opens, and it also registers the manager as
 * the file's change listener. Listeners are held through SoftReference entries.
 */
package com.velnovex.experiences.musicsync;

import android.content.Context;
import android.content.SharedPreferences;

import co.velnovex.logger.Log;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the state of shuffle / no shuffle
 */

public class ShuffleManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String PREFS_SHUFFLE = "PREFS_SHUFFLE";
    private static final String KEY_SHUFFLE_ENABLED = "KEY_SHUFFLE_ENABLED";
    private static ShuffleManager instance;
    private SharedPreferences mShufflePreference;

    public interface OnRepeatStateUpdated {
        void onShuffleStateUpdated( boolean state );
    }

    private List<SoftReference<OnRepeatStateUpdated>> mListeners = new ArrayList<>();

    public static ShuffleManager sharedManager() {
        if (instance == null) {
            synchronized (ShuffleManager.class) {
                instance = new ShuffleManager();
            }
        }
        return instance;
    }

    public void init( Context context ) {
        mShufflePreference = context.getApplicationContext().getSharedPreferences( PREFS_SHUFFLE, Context.MODE_PRIVATE );
        mShufflePreference.registerOnSharedPreferenceChangeListener( this );
    }

    public void setShuffleEnabled( boolean shuffleState ) {
        // Stores true as 1 and false as 0, which is why isShuffleEnabled reads the flag with
        // getInt.
        mShufflePreference.edit().putInt( KEY_SHUFFLE_ENABLED, shuffleState ? 1 : 0 ).apply();
    }

    public boolean isShuffleEnabled() {
        // True only for a stored 1; a missing key defaults to 0 and reads as false.
        return mShufflePreference.getInt( KEY_SHUFFLE_ENABLED, 0 ) == 1;
    }

    /**
     * Gives the index of the entry whose referent is this exact listener, or -1 when it is absent
     * or null.
     */
    private int findIndexOf( OnRepeatStateUpdated listener ) {
        int index = 0;

        for ( SoftReference<OnRepeatStateUpdated> l : mListeners ) {
            if ( listener != null && l.get() == listener ) {
                break;
            }
            index++;
        }

        return mListeners.size() == index ? -1 : index;
    }

    public void addOnShuffleStateUpdated( OnRepeatStateUpdated listener ) {
        // Skips a listener already present, so adding it twice leaves one entry.
        if ( findIndexOf( listener ) < 0 ) {
            mListeners.add( new SoftReference<>( listener ) );
        }
    }

    public void removeOnShuffleStateUpdated( OnRepeatStateUpdated listener ) {
        int index = findIndexOf( listener );
        if ( index >= 0 ) {
            mListeners.remove( index );
        }
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key ) {
        // Runs for a change to any key in the file and rereads the flag rather than using key,
        // then skips entries whose referent has been cleared.
        boolean shuffleState = isShuffleEnabled();
        Log.v( "ShuffleManager", ShuffleManager.class.getName() + ".onShuffleStateUpdated: " + shuffleState );

        for ( SoftReference<OnRepeatStateUpdated> listener : mListeners ) {
            if ( listener != null && listener.get() != null ) {
                listener.get().onShuffleStateUpdated( shuffleState );
            }
        }
    }
}
