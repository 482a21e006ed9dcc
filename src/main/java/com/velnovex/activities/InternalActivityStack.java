/*
 * Keeps a static, ordered list of soft references to activities so the app can look up the newest
 * activity or finish many at once. Pushing onto an empty list reinitializes the app first. The
 * finish methods walk the list from newest to oldest, finishing and removing each live entry;
 * entries whose activity is gone or already finishing stay in the list.
 */
package com.velnovex.activities;

import android.app.Activity;

import com.velnovex.VelnovexApp;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class InternalActivityStack
{
    /**
     * Oldest entry at index 0, newest at the end; soft references let the garbage collector
     * reclaim an activity, after which get() returns null.
     */
    private static final List<SoftReference<Activity>> sActivityStack = new ArrayList<>();

    public static void pushActivity(Activity activity)
    {
        // An empty list means no activity is tracked, so the first push calls the app's
        // reinitialize before adding.
        if (sActivityStack.isEmpty())
        {
            VelnovexApp.sharedInstance().reinitialize();
        }
        sActivityStack.add(new SoftReference<Activity>(activity));
    }

    public static void removeActivity(Activity activity)
    {
        SoftReference <Activity> found = findSoftReferenceFor(activity);

        sActivityStack.remove(found);
    }

    private static SoftReference<Activity> findSoftReferenceFor(Activity activity)
    {
        SoftReference <Activity> found = null;
        // Compares each referent by identity, not equals, and stops at the first match.
        for (SoftReference <Activity> next : sActivityStack)
        {
            Activity nextActivity = next.get();
            if (nextActivity == activity)
            {
                found = next;
                break;
            }
        }
        return found;
    }

    public static void finishAllActivitiesExcept(Activity toStayActivity)
    {
        synchronized (sActivityStack)
        {
            // Walking downward means removing index i never shifts the entries still to be
            // visited, which all sit at lower indexes.
            for (int i=sActivityStack.size()-1; i>=0; i--)
            {
                SoftReference<Activity> nextActivity = sActivityStack.get(i);
                Activity currentActivity = nextActivity.get();

                if (currentActivity != null && !currentActivity.isFinishing())
                {
                    if (currentActivity != toStayActivity)
                    {
                        currentActivity.finish();
                        sActivityStack.remove(nextActivity);
                    }
                }
            }
        }
    }

    public static boolean finishAllActivities()
    {
        boolean foundForegroundActivity = false;
        synchronized (sActivityStack)
        {
            for (int i=sActivityStack.size()-1; i>=0; i--)
            {
                SoftReference<Activity> nextActivity = sActivityStack.get(i);
                Activity currentActivity = nextActivity.get();


                if (currentActivity != null && !currentActivity.isFinishing())
                {
                    // Once one BaseActivity reports being in the foreground the flag stays true,
                    // so the result is true if any live BaseActivity finished here was in the
                    // foreground.
                    if (currentActivity instanceof BaseActivity && !foundForegroundActivity)
                    {
                        foundForegroundActivity =
                                ((BaseActivity)currentActivity).isInForeground();
                    }
                    currentActivity.finish();
                    sActivityStack.remove(nextActivity);
                }
            }
        }

        return foundForegroundActivity;
    }

    public static Activity topActivity()
    {
        Activity topActivity = null;
        synchronized (sActivityStack)
        {
            int topIndex = sActivityStack.size() - 1;

            if (topIndex >= 0)
            {
                SoftReference<Activity> current = sActivityStack.get(topIndex);
                // Null when the list is empty or when the newest entry's activity has been
                // reclaimed.
                topActivity = current.get();
            }
        }

        return (topActivity);
    }
}
