/*
 * Sends every v/d/i/w/e call through one private log method, which writes to logcat when the
 * call's flag says so and appends to a file when the priority reaches the shared minimum level and
 * a path is set. The level, the default logcat flag and the path are static settings shared by the
 * whole process, so a change applies to all later calls from any thread. File writes are
 * serialized by the class lock, which also guards the shared date formatter.
 */
package co.velnovex.logger;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logger: android.util.Log-like calls that write to logcat when enabled (or when a call
 * asks for it) and to the log file, for messages at or above the set level.
 */
public class Log {
    /**
     * Minimum priority for the file, using android.util.Log's constants; starting at WARN keeps
     * verbose, debug and info lines out of the file until changeLoggingLevelToVerbose is called.
     */
    private static int sLevel = android.util.Log.WARN;
    private static boolean sLogToLogcat = false;
    /**
     * Null means no file output at all; logcat output still happens when asked for.
     */
    private static String sLogFilePath = null;
    /**
     * SimpleDateFormat keeps internal state, so it is only used inside the synchronized
     * writeToFile.
     */
    private static final SimpleDateFormat sDateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static void changeLoggingLevelToVerbose() {
        sLevel = android.util.Log.VERBOSE;
    }

    public static void changeLoggingLevelToWarning() {
        sLevel = android.util.Log.WARN;
    }

    public static void enableLoggingToLogcat(boolean enable) {
        sLogToLogcat = enable;
    }

    public static void setLogFilePath(String path) {
        sLogFilePath = path;
    }

    public static void v(String tag, String msg) { log(android.util.Log.VERBOSE, tag, msg, null, sLogToLogcat); }
    public static void v(String tag, String msg, Throwable tr) { log(android.util.Log.VERBOSE, tag, msg, tr, sLogToLogcat); }
    public static void v(String tag, String msg, boolean toLogcat) { log(android.util.Log.VERBOSE, tag, msg, null, toLogcat); }

    public static void d(String tag, String msg) { log(android.util.Log.DEBUG, tag, msg, null, sLogToLogcat); }
    public static void d(String tag, String msg, Throwable tr) { log(android.util.Log.DEBUG, tag, msg, tr, sLogToLogcat); }
    public static void d(String tag, String msg, boolean toLogcat) { log(android.util.Log.DEBUG, tag, msg, null, toLogcat); }

    public static void i(String tag, String msg) { log(android.util.Log.INFO, tag, msg, null, sLogToLogcat); }
    public static void i(String tag, String msg, Throwable tr) { log(android.util.Log.INFO, tag, msg, tr, sLogToLogcat); }
    public static void i(String tag, String msg, boolean toLogcat) { log(android.util.Log.INFO, tag, msg, null, toLogcat); }

    public static void w(String tag, String msg) { log(android.util.Log.WARN, tag, msg, null, sLogToLogcat); }
    public static void w(String tag, String msg, Throwable tr) { log(android.util.Log.WARN, tag, msg, tr, sLogToLogcat); }
    public static void w(String tag, String msg, boolean toLogcat) { log(android.util.Log.WARN, tag, msg, null, toLogcat); }

    public static void e(String tag, String msg) { log(android.util.Log.ERROR, tag, msg, null, sLogToLogcat); }
    public static void e(String tag, String msg, Throwable tr) { log(android.util.Log.ERROR, tag, msg, tr, sLogToLogcat); }
    public static void e(String tag, String msg, boolean toLogcat) { log(android.util.Log.ERROR, tag, msg, null, toLogcat); }

    private static void log(int priority, String tag, String msg, Throwable tr, boolean toLogcat) {
        // The level filters only the file: with the level at WARN, d(tag, msg, true) passes here,
        // goes to logcat, and is then kept out of the file by the check below.
        if (priority < sLevel && !toLogcat) {
            return;
        }
        String text = tr == null ? String.valueOf(msg)
                : msg + '\n' + android.util.Log.getStackTraceString(tr);
        if (toLogcat) {
            android.util.Log.println(priority, tag, text);
        }
        if (priority >= sLevel && sLogFilePath != null) {
            writeToFile(priority, tag, text);
        }
    }

    private static synchronized void writeToFile(int priority, String tag, String text) {
        // The file is opened in append mode for each line and closed at once, so nothing stays
        // open between calls.
        try (PrintWriter out = new PrintWriter(new FileWriter(sLogFilePath, true))) {
            // The priority indexes the letter string: VERBOSE is 2, so charAt(2) gives 'V', and
            // ERROR is 6, giving 'E'; a line reads "<date> W/Tag: text".
            out.println(sDateFormat.format(new Date()) + " " + "??VDIWEA".charAt(priority) + "/" + tag + ": " + text);
        } catch (IOException e) {
            // The failure goes straight to android.util.Log rather than back through log, so it
            // never triggers another file write.
            android.util.Log.w("Log", "cannot write the log file " + sLogFilePath, e);
        }
    }
}
