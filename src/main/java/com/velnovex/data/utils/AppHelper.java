/*
 * Static helpers that work from an Android Context: they read the app label, package name, version
 * name and version code from PackageManager, join package name and version code into a user-agent
 * string, log app and device build details, send an in-app broadcast carrying one string, and open
 * a web address in a viewing app. No state is kept between calls; each method queries the Context
 * afresh, and logApplicationInformation and getUserAgent reuse the getters. The lookups catch
 * their exceptions and return fallback values ("(unknown)", null or -1) instead of throwing.
 */
package com.velnovex.data.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.velnovex.logger.Log;

public class AppHelper {

    /**
     * Sends a Broadcasted message
     *
     * @param context Context to use for the receivers
     * @param action  BroadCast intent action string
     * @param data    data to send with the Broadcast
     */
    public static void sendBroadcast(Context context, String action, String data) {

        Intent notificationIntent = new Intent(action);
        // Receivers must read the payload under the extra key "data"; LocalBroadcastManager
        // delivers it only to receivers registered with it inside this process.
        notificationIntent.putExtra("data", data);
        LocalBroadcastManager
                .getInstance(context)
                .sendBroadcast(notificationIntent);
    }

    /**
     * Logs basic information about the application
     *
     * @param context Context to use for the app
     */
    public static void logApplicationInformation(Context context) {

        // The fallback values from the getters are printed as they are, so a failed lookup shows
        // up as "(unknown)", "null" or "-1" in the log.
        Log.i("AppHelper", "App Name: " + getAppName(context));
        Log.i("AppHelper", "Bundle Name: " + getBundleName(context));
        Log.i("AppHelper", "App Version: " + getAppVersion(context));
        Log.i("AppHelper", "Build Version: " + getBuildVersion(context));

        Log.i("AppHelper", "SDK: " + Build.VERSION.RELEASE);
        Log.i("AppHelper", "SDK Codename: " + Build.VERSION.CODENAME);
        Log.i("AppHelper", "SDK Incremental: " + Build.VERSION.INCREMENTAL);
        Log.i("AppHelper", "SDK Version: " + Build.VERSION.SDK_INT);

        Log.i("AppHelper", "Device Name: " + Build.DEVICE);
        Log.i("AppHelper", "Device Display: " + Build.DISPLAY);
        Log.i("AppHelper", "Device Hardware: " + Build.HARDWARE);
        Log.i("AppHelper", "Device Model: " + Build.MODEL);

        Log.i("AppHelper", "Device Manufacturer: " + Build.MANUFACTURER);
        Log.i("AppHelper", "Device Brand: " + Build.BRAND);
        Log.i("AppHelper", "Device Serial: " + Build.SERIAL);
        Log.i("AppHelper", "Device ID: " + Build.ID);

        Log.i("AppHelper", "Device Fingerprint: " + Build.FINGERPRINT);
        Log.i("AppHelper", "Device User: " + Build.USER);
        Log.i("AppHelper", "Device Host: " + Build.HOST);
        Log.i("AppHelper", "Device Product: " + Build.PRODUCT);
        Log.i("AppHelper", "Device CPU_ABI: " + Build.CPU_ABI);
        Log.i("AppHelper", "Device CPU_ABI2: " + Build.CPU_ABI2);
        Log.i("AppHelper", "Device Bootloader: " + Build.BOOTLOADER);
        Log.i("AppHelper", "Device Board: " + Build.BOARD);
        Log.i("AppHelper", "Device Radio: " + Build.getRadioVersion());

        Log.i("AppHelper", "Build Tags: " + Build.TAGS);
        Log.i("AppHelper", "Build Type: " + Build.TYPE);
        Log.i("AppHelper", "Time: " + Build.TIME);

        // A missing system property is concatenated as the text "null".
        Log.i("AppHelper", "OS Name: " + System.getProperty("os.name"));
        Log.i("AppHelper", "OS Version: " + System.getProperty("os.version"));

    }

    /*
     * Returns the application name
     */
    public static String getAppName(Context context) {

        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        ApplicationInfo applicationInfo = null;
        try {
            // Flags of 0 request no extra metadata; on NameNotFoundException applicationInfo stays
            // null and the method returns "(unknown)".
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException ignore) {
        }
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
    }

    /*
     * Returns the bundle name
     */
    public static String getBundleName(Context context) {
        return context.getPackageName();
    }

    /**
     * Returns the app version string
     */
    public static String getAppVersion(Context context) {
        try {

            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);

            // Any Throwable, including a null Context, falls through to return null, so callers
            // must handle a null version name.
            return packageInfo.versionName;
        } catch (Throwable e) {
        }

        return null;
    }

    /**
     * Returns the UserAgent string, made of the bundle name and build version
     */
    public static String getUserAgent(Context context) {
        // For example, a package "a.b" with version code 42 gives "a.b/42"; if the version lookup
        // fails the result is "a.b/-1".
        return getBundleName(context) + "/" + getBuildVersion(context);
    }

    /*
     * Returns the build version
     */
    public static int getBuildVersion(Context context) {
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            // Any failure falls through to -1, which callers can use to tell that the lookup
            // failed.
            return packageInfo.versionCode;
        } catch (Throwable e) {
        }
        return -1;
    }


    /**
     * Opens the website requested
     */
    public static void openWeb(Context context, String website) {

        Log.d("AppHelper", "openWeb - " + website);
        // When ValidationHelper.isNonEmptyString rejects the input, nothing is opened and no
        // exception is raised.
        if (!ValidationHelper.isNonEmptyString(website)) {
            return;
        }

        if (!website.toUpperCase().contains("HTTP://") && !website.toUpperCase().contains("HTTPS://")) {
            website = "http://" + website;
        }

        Log.d("AppHelper", "openWeb - " + website);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
        // No FLAG_ACTIVITY_NEW_TASK is added, so on Android the context should be an Activity; if
        // no installed app can handle the URI, startActivity throws ActivityNotFoundException.
        context.startActivity(intent);
    }
}
