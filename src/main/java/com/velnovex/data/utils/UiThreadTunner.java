/*
 * Any thread can call these; the handler is bound to the main looper, so every post lands on the
 * main thread. Only the immediate overload may run synchronously.
 */
package com.velnovex.data.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread through one main-looper Handler, so a delayed runnable can be
 * cancelled again with cancelRunnable.
 */
public class UiThreadTunner {

    /**
     * Built when the class loads, on the main looper, so posts work from any thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs at once when already on the main thread, otherwise posts to it.
     */
    public static void runOnMainThread(Runnable runnable) {
        // The runnable then runs synchronously, so the caller waits for it to finish.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sMainHandler.post(runnable);
        }
    }

    /**
     * This overload always posts, even on the main thread. The same Runnable instance must be
     * passed to cancelRunnable to remove it.
     */
    public static void runOnMainThread(Runnable runnable, long delayMillis) {
        sMainHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * Removes pending posts of the runnable; one that already ran or is running is not affected.
     */
    public static void cancelRunnable(Runnable runnable) {
        sMainHandler.removeCallbacks(runnable);
    }
}
