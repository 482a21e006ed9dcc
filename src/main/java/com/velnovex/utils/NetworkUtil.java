/*
 * Reduces the active network, read through ConnectivityManager, to one of four fixed status
 * strings.
 */
package com.velnovex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * Describes the active network for the NetworkChanged broadcast: "Wifi enabled", "Mobile data
     * enabled", "Connected to Internet" for any other type, or "Not connected to Internet".
     * NetworkInfo is used because it exists down to the app's minimum SDK (21).
     */
    public static String getConnectivityStatusString(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network, for example in airplane mode. A network that
        // exists but is still connecting also counts as not connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return "Not connected to Internet";
        }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return "Wifi enabled";
        }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "Mobile data enabled";
        }
        // Any connected type other than Wi-Fi and mobile, Ethernet for example, ends up here.
        return "Connected to Internet";
    }
}
