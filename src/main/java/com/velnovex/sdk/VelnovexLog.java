/*
 * Wraps co.velnovex.logger.Log. Each level method concatenates its message parts, prefixes the
 * current thread id, and passes a flag that is true when Android reports the tag loggable at the
 * matching level or when enableLoggingToLogcat(true) has been called.
 */
package com.velnovex.sdk;

import android.util.Log;

class VelnovexLog {
    private static boolean sPrintToLogcat = false;

    /**
     * Enables printing of the logged messages to logcat.
     * @param sPrintlog
     */
    public static void enableLoggingToLogcat( boolean sPrintlog ){
        sPrintToLogcat = sPrintlog;
    }


    private static String getThread(){
        // Produces prefixes like "12: " so interleaved lines from different threads can be told
        // apart.
        return String.valueOf(Thread.currentThread().getId())+": ";
    }

    public static void iLogTrace(String Tag, String... messages) {
        // Parts are joined with no separator; passing no parts gives an empty message, and a null
        // part appears as "null".
        String total = "";
        for (String entry : messages) { total += entry; }
        // Trace checks the VERBOSE level but still logs through Log.i.
        co.velnovex.logger.Log.i(Tag, getThread() + total, Log.isLoggable(Tag, Log.VERBOSE) || sPrintToLogcat);
    }

    public static void iLogInfo(String Tag, String... messages) {
        String total = "";
        for (String entry : messages) { total += entry; }
        co.velnovex.logger.Log.i(Tag, getThread() + total, Log.isLoggable(Tag, Log.INFO) || sPrintToLogcat);
    }

    public static void iLogError(String Tag, String... messages) {
        String total = "";
        for (String entry : messages) { total += entry; }
        co.velnovex.logger.Log.e(Tag, getThread() + total, Log.isLoggable(Tag, Log.ERROR) || sPrintToLogcat);
    }

    public static void iLogWarn(String Tag, String... messages) {
        String total = "";
        for (String entry : messages) { total += entry; }
        co.velnovex.logger.Log.w(Tag, getThread() + total, Log.isLoggable(Tag, Log.WARN) || sPrintToLogcat);

    }

    public static void iLogDebug(String Tag, String... messages) {
        String total = "";
        for (String entry : messages) { total += entry; }
        co.velnovex.logger.Log.d(Tag, getThread() + total, Log.isLoggable(Tag, Log.DEBUG) || sPrintToLogcat);
    }

}
