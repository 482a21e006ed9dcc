/*
 * Keeps two reachability flags current and broadcasts their changes. The system connectivity
 * broadcast drives onNetworkChanged(), which updates the internet flag and then either restarts
 * the server probe chain or forces the server flag to false. serverCheck opens a TCP connection to
 * the backend on a worker thread once a minute and reports through onServerChecked() on the main
 * thread. The flags are volatile so other threads can read them through isReady(). initialize()
 * must run before startMonitoring(), which needs the context.
 */
package com.velnovex.data.reachability;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import co.velnovex.logger.Log;

import com.velnovex.VelnovexApp;
import com.velnovex.data.serviceagents.ServiceAgentBase;
import com.velnovex.data.utils.AppHelper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Tracks whether the device has a connected network (internet) and whether the backend host
 * (ServiceAgentBase.baseUrl) accepts a TCP connection (server). Changes are announced through
 * local broadcasts. The network state found by startMonitoring() is not announced, since
 * BaseActivity answers NOTIF_ONLINE with a "connection is back" alert.
 */
public class ReachabilityManager {

    private static final String TAG = "ReachabilityManager";

    private static final String NOTIF_ONLINE = "com.velnovex.data.reachability.NOTIF_ONLINE";
    private static final String NOTIF_OFFLINE = "com.velnovex.data.reachability.NOTIF_OFFLINE";
    private static final String NOTIF_SERVER_AVAILABLE = "com.velnovex.data.reachability.NOTIF_SERVER_AVAILABLE";
    private static final String NOTIF_SERVER_UNAVAILABLE = "com.velnovex.data.reachability.NOTIF_SERVER_UNAVAILABLE";

    /**
     * Checks of the server are repeated this often while the network is up.
     */
    private static final long SERVER_CHECK_INTERVAL_MS = 60000;
    private static final int SERVER_CONNECT_TIMEOUT_MS = 5000;

    private static final ReachabilityManager instance = new ReachabilityManager();

    public volatile boolean isInternetReachable = false;
    public volatile boolean isServerReachable = false;

    private Context context;
    /**
     * Probe results and rescheduling all go through this main-thread handler, so results are
     * compared and applied on one thread, in order.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BroadcastReceiver connectivityReceiver;

    public static ReachabilityManager sharedInstance() {
        return instance;
    }

    private ReachabilityManager() {
    }

    public void initialize(VelnovexApp app) {
        context = app.getApplicationContext();
    }

    /**
     * Registers once; VelnovexApp calls this again on every reinitialize().
     */
    public void startMonitoring() {
        if (connectivityReceiver != null) {
            return;
        }
        // Seeds the flag without a broadcast; after that, onNetworkChanged() ignores a value equal
        // to the current one, so only real transitions are announced.
        isInternetReachable = isNetworkConnected();
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onNetworkChanged(isNetworkConnected());
            }
        };
        // CONNECTIVITY_ACTION is a sticky broadcast, so the current state arrives right after
        // registering; because the flag was just seeded, that first delivery matches and is
        // ignored. Without a handler argument, onReceive runs on the main thread.
        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Starts the probe chain at once; if the network is down, the chain stops on its first
        // run.
        handler.post(serverCheck);
    }

    public boolean isReady() {
        return isInternetReachable && isServerReachable;
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private void onNetworkChanged(boolean connected) {
        // The system can report the same state several times; only an actual change goes further.
        if (connected == isInternetReachable) {
            return;
        }
        Log.i(TAG, "Internet reachable: " + connected);
        isInternetReachable = connected;
        AppHelper.sendBroadcast(context, connected ? NOTIF_ONLINE : NOTIF_OFFLINE, null);
        // Drops any pending probe so that only one chain of serverCheck runs exists; without this,
        // each reconnect would add another minute-long loop.
        handler.removeCallbacks(serverCheck);
        if (connected) {
            handler.post(serverCheck);
        } else {
            // With no network the server cannot be reached, so the server flag is cleared straight
            // away instead of waiting for a probe.
            onServerChecked(false);
        }
    }

    /**
     * Runs on the main thread while the network is up: probes the server off the main thread and
     * schedules the next probe.
     */
    private final Runnable serverCheck = new Runnable() {
        @Override
        public void run() {
            // Ends the chain while offline; onNetworkChanged() restarts it when the network comes
            // back.
            if (!isInternetReachable) {
                return;
            }
            // The address is captured now, so a backend switch during a probe only affects the
            // next run.
            final String baseUrl = ServiceAgentBase.baseUrl;
            new Thread(() -> {
                final boolean reachable = canConnectTo(baseUrl);
                // The probe result is combined with the current network flag on the main thread,
                // so a probe that finishes after the network dropped cannot mark the server
                // reachable.
                handler.post(() -> onServerChecked(reachable && isInternetReachable));
            }, TAG).start();
            // The next run is scheduled right away rather than after the probe ends, so runs stay
            // 60 s apart even when a probe uses its full 5 s timeout.
            handler.postDelayed(this, SERVER_CHECK_INTERVAL_MS);
        }
    };

    private void onServerChecked(boolean reachable) {
        if (reachable == isServerReachable) {
            return;
        }
        Log.i(TAG, "Server reachable: " + reachable);
        isServerReachable = reachable;
        AppHelper.sendBroadcast(context, reachable ? NOTIF_SERVER_AVAILABLE : NOTIF_SERVER_UNAVAILABLE, null);
    }

    private static boolean canConnectTo(String baseUrl) {
        try (Socket socket = new Socket()) {
            URL url = new URL(baseUrl);
            int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            socket.connect(new InetSocketAddress(url.getHost(), port), SERVER_CONNECT_TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Server " + baseUrl + " not reachable: " + e);
            return false;
        }
    }
}
