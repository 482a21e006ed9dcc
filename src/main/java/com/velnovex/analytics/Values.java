/*
 * Exposes two public static string values; they are not final, so any class can reassign them.
 */
package com.velnovex.analytics;

public class Values {
    public static String TYPE_FACEBOOK = "facebook";
    public static String TYPE_EMAIL = "email";
}
