/*
 * Holds only a log tag, taken from the class's simple name.
 */
package com.velnovex.data.utils;

public class CommandHelper {

    public static final String LOG_TAG = CommandHelper.class.getSimpleName();
}
