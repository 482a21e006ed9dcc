/*
 * Holds the shared steps of the data tests, which drive the app's singleton managers directly,
 * with no screen. start brings the managers up and waits until the backend counts as reachable;
 * signIn must follow it and leaves a new account signed in with its network loaded. network
 * switches the phone's connection. call turns a callback-style request into a blocking one. All
 * waits go through await, which keeps the main looper running, because the managers post their
 * callbacks there.
 */
package com.velnovex.data;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.velnovex.AppHost;
import com.velnovex.VelnovexApp;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SessionManager;
import com.velnovex.data.models.Account;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * What the data tests share: the app's managers started as the first activity starts them, a new
 * account on the backend stand-in signed in and its network loaded as the login screen does, and a
 * bounded wait that keeps the main looper running.
 */
final class Cloud {

    private Cloud() {
    }

    /** Starts the managers (VelnovexApp.reinitialize, as the first activity does) with the stand-in up. */
    static void start() throws Exception {
        AppHost.prepare();
        // The receiver field is cleared before reinitialize, so the monitoring it starts registers
        // with this test's Application and not with one from an earlier test.
        freshReachability();
        VelnovexApp.sharedInstance().reinitialize();
        await("the backend to be reachable", () -> ReachabilityManager.sharedInstance().isReady());
    }

    /**
     * ReachabilityManager registers its connectivity receiver once, but the singleton outlives
     * Robolectric's per-test application: let startMonitoring register it with this test's.
     */
    static void freshReachability() throws Exception {
        Field receiver = ReachabilityManager.class.getDeclaredField("connectivityReceiver");
        receiver.setAccessible(true);
        receiver.set(ReachabilityManager.sharedInstance(), null);
    }

    /** Signs a new account in and loads its network from the backend; returns the network's UID. */
    static String signIn() throws Exception {
        // A random address and password make a new account each call, so tests never share server
        // data.
        String email = "u" + UUID.randomUUID() + "@example.com";
        String password = "secret-" + UUID.randomUUID();
        AppHost.call("POST", "/accounts", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}", "application/json", null);

        // The session is created first, because the account request below uses the token it
        // leaves.
        call(cb -> SessionManager.sharedInstance().createOAuthSession(email, password, cb));
        Account account = (Account) call(cb -> AccountManager.sharedInstance().getCurrentAccount(cb));
        ConfigurationManager manager = ConfigurationManager.sharedInstance();
        // The current network is set before the fetch, because groups are built only while a
        // network is loaded.
        manager.setCurrentConfigUid(account.configurationUID);
        call(cb -> manager.getConfigurationByUID(account.configurationUID, cb));
        // The fetch's callback can come before the manager marks the network as coming from the
        // server, so the flag is awaited on its own.
        await("the network to be loaded from the server", () -> manager.isPopulatedFromServer);
        return account.configurationUID;
    }

    /**
     * Takes the phone's network down or brings it back (a connected mobile network, Robolectric's
     * default), as the system announces it, and waits for ReachabilityManager to follow.
     */
    static void network(boolean up) {
        Application app = RuntimeEnvironment.getApplication();
        // The new active network: a connected mobile network for up, null for down, which means no
        // active network at all.
        NetworkInfo info = up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        // Changing the shadow's network alone notifies no one, so the system's connectivity
        // broadcast is sent by hand to reach ReachabilityManager's receiver.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("reachability to follow the network", () -> ReachabilityManager.sharedInstance().isReady() == up);
    }

    interface Call {
        void run(ServiceAgentCallback callback);
    }

    /** Runs the call and waits for its callback; returns the result or throws the failure. */
    static Object call(Call call) throws Exception {
        // AtomicReference holders let the callback, which may run on another thread, publish its
        // result to the waiting loop.
        AtomicReference<Object> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        call.run(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                // A null result is stored as "", so the wait below still sees an answer; callers
                // then get "" and not null.
                result.set(object == null ? "" : object);
            }

            @Override
            public void onFailure(Exception e) {
                failure.set(e);
            }
        });
        await("a callback", () -> result.get() != null || failure.get() != null);
        // If both callbacks were called, the failure wins and is thrown as it came.
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // The condition is tested before the deadline, so one that holds on entry returns at once
        // without idling.
        while (!condition.getAsBoolean()) {
            // Fails the test with the message "timed out waiting for" and the given description.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt is not passed on as a failure: the flag is set again and the wait
                // goes on until the condition holds or the deadline fails it.
                Thread.currentThread().interrupt();
            }
        }
    }
}
