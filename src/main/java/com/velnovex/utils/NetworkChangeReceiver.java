/*
 * Relays each system broadcast it receives as an in-process LocalBroadcastManager broadcast
 * carrying the connectivity string from NetworkUtil; listeners read that string from an extra
 * whose key equals the action name.
 */
package com.velnovex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NetworkChangeReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(final Context context, final Intent intent) {
    String networkType = NetworkUtil.getConnectivityStatusString(context);
    Log.d("NetworkChangeReceiver", "-->> NetworkChangeReceiver onReceive: "+networkType);
    Intent intent2 = new Intent("com.meshtekbeta.NetworkChanged");
    intent2.putExtra("com.meshtekbeta.NetworkChanged", networkType);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);

  }
}
