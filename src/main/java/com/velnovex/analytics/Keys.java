/*
 * Exposes two public static string keys; they are not final, so any class can reassign them.
 */
package com.velnovex.analytics;

public class Keys {
    public static String TYPE = "type";
    public static String DEVICE_CONTROLLED_COUNT = "how_many";
}
