/*
 * Counts down on a daemon java.util.Timer and calls the abstract onTick and onFinish. start
 * replaces any running countdown with a new Timer whose task keeps its own remaining time. cancel
 * stops the current Timer. Both methods are synchronized, so the timer field changes under one
 * lock.
 */
package com.velnovex.utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A countdown like android.os.CountDownTimer that needs no Looper: onTick and onFinish run on the
 * timer's own thread, so callers post UI work themselves. onTick comes at once and then every
 * countDownInterval while time remains; onFinish comes at millisInFuture. For example (2100, 700)
 * ticks with 2100, 1400 and 700 ms left, then finishes.
 */
public abstract class AppCountDownTimer {

    private final long millisInFuture;
    private final long countDownInterval;
    /**
     * Holds only the Timer of the latest start; cancel clears it.
     */
    private Timer timer;

    public AppCountDownTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    /**
     * Starts the countdown, cancelling one this timer already runs.
     */
    public synchronized void start() {
        cancel();
        // A daemon thread, so a countdown that is still running does not keep the process alive.
        final Timer newTimer = new Timer("AppCountDownTimer", true);
        timer = newTimer;
        // The first run comes at delay 0, which gives the immediate tick. A countDownInterval of 0
        // or less makes scheduleAtFixedRate throw IllegalArgumentException.
        newTimer.scheduleAtFixedRate(new TimerTask() {
            // Kept per task, so a restart begins again from millisInFuture.
            private long remaining = millisInFuture;

            @Override
            public void run() {
                if (remaining <= 0) {
                    // Cancels the Timer this task was scheduled on, through the captured local,
                    // even if start has already replaced the field.
                    newTimer.cancel();
                    onFinish();
                } else {
                    onTick(remaining);
                    // With (1000, 700), the ticks report 1000 and then 300, and remaining becomes
                    // -400. onFinish comes on the run at 1400 ms.
                    remaining -= countDownInterval;
                }
            }
        }, 0, countDownInterval);
    }

    /**
     * Stops the countdown; neither onTick nor onFinish comes after this returns, unless one is
     * already running.
     */
    public synchronized void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
