/*
 * Keeps a repeat setting as an int in a private SharedPreferences file and notifies registered
 * listeners when that file changes. init must run once before setRepeatState or getRepeatState,
 * since both use the preferences it opens, and it also registers the manager as the file's change
 * listener. Listeners are held through SoftReference entries.
 */
package com.velnovex.experiences.musicsync;

import android.content.Context;
import android.content.SharedPreferences;

import co.velnovex.logger.Log;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the state of repeat / no repeat
 */

public class RepeatManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String PREFS_REPEAT = "PREFS_REPEAT";
    private static final String KEY_REPEAT_STATE = "KEY_REPEAT_STATE";
    private static RepeatManager instance;
    private SharedPreferences mRepeatPreference;

    public interface OnRepeatStateUpdated {
        void onRepeatStateUpdated( int state );
    }

    private List<SoftReference<OnRepeatStateUpdated>> mListeners = new ArrayList<>();

    /**
     * The constructor does not open preferences, so init(Context) is still needed after this.
     */
    public static RepeatManager sharedManager() {
        if (instance == null) {
            synchronized (RepeatManager.class) {
                instance = new RepeatManager();
            }
        }
        return instance;
    }

    public void init( Context context ) {
        mRepeatPreference = context.getApplicationContext().getSharedPreferences( PREFS_REPEAT, Context.MODE_PRIVATE );
        mRepeatPreference.registerOnSharedPreferenceChangeListener( this );
    }

    public void setRepeatState( int state ) {
        mRepeatPreference.edit().putInt( KEY_REPEAT_STATE, state ).apply();
    }

    public int getRepeatState() {
        // Yields 0 when no state has been stored yet.
        return mRepeatPreference.getInt( KEY_REPEAT_STATE, 0 );
    }

    /**
     * Gives the index of the entry whose referent is this exact object, or -1; a null listener
     * never matches, so the loop runs out and index equals size, e.g. three entries with a match
     * in the second yield 1.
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
        // Runs for a change to any key in the file and rereads the stored state rather than using
        // key, then skips entries whose referent has been cleared.
        int shuffleState = getRepeatState();
        Log.v( "RepeatManager", RepeatManager.class.getName() + ".onRepeatStateUpdated: " + shuffleState );

        for ( SoftReference<OnRepeatStateUpdated> listener : mListeners ) {
            if ( listener != null && listener.get() != null ) {
                listener.get().onRepeatStateUpdated( shuffleState );
            }
        }
    }
}
