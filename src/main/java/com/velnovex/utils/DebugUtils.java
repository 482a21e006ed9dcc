/*
 * Sends music-sync debug text to the log under the tag "DebugUtils", marking titles with a "title:
 * " prefix; the lazily created shared instance holds no state.
 */
package com.velnovex.utils;

import co.velnovex.logger.Log;

/**
 * Music-sync debug output: a title line and a running text, both written to the log.
 */
public class DebugUtils {

    private static DebugUtils instance;

    public static synchronized DebugUtils sharedInstance() {
        if (instance == null) {
            instance = new DebugUtils();
        }
        return instance;
    }

    public void appendToRightText(String text) {
        Log.d("DebugUtils", text);
    }

    public void setRightTitleText(String text) {
        Log.d("DebugUtils", "title: " + text);
    }
}
