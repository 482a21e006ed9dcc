/*
 * Keeps a single HandlerThread whose looper serialises light commands. sharedInstance creates it
 * lazily, start runs it at most once, prepareHandler ties handler to its looper, and sendCommand
 * posts runnables there so they run one after another in posting order.
 */
package com.velnovex.utils;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background thread that runs light commands in order, off the main thread. The app starts
 * it and then calls prepareHandler once; sendCommand may be called from any thread after that.
 */
public class CommandDispatcherHandlerThread extends HandlerThread {

    private static CommandDispatcherHandlerThread instance;
    /**
     * Null until prepareHandler has run, so a sendCommand before that throws NullPointerException.
     */
    private Handler handler;

    private CommandDispatcherHandlerThread() {
        super("CommandDispatcherHandlerThread");
    }

    public static synchronized CommandDispatcherHandlerThread sharedInstance() {
        if (instance == null) {
            instance = new CommandDispatcherHandlerThread();
        }
        return instance;
    }

    /**
     * Starts the thread once; a later call (the Application is created again, e.g. test after
     * test in one process, while this singleton lives on) leaves the running thread alone.
     */
    @Override
    public synchronized void start() {
        if (getState() == State.NEW) {
            super.start();
        }
    }

    /**
     * Binds the handler to this thread's looper; getLooper waits until start has made it.
     */
    public void prepareHandler() {
        handler = new Handler(getLooper());
    }

    /**
     * Queues the command. A copy of the same runnable still waiting is dropped first, so a burst
     * of slider changes runs once with the latest values rather than replaying every step.
     */
    public void sendCommand(Runnable command) {
        // removeCallbacks matches by object identity, so a pending command is dropped only when
        // the caller reuses the same Runnable instance. A fresh lambda on each call is queued
        // alongside the earlier ones.
        handler.removeCallbacks(command);
        handler.post(command);
    }
}
