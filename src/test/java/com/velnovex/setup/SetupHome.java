/*
 * Builds each test's world: it resets the app's shared managers and the BLE layer, signs up a
 * fresh account on the backend, and reads its network's UID and key. Groups and devices are then
 * added over HTTP while bulbs with the same MACs are commissioned into that key. logIn signs in
 * through the app's managers, and the static helpers drive Robolectric's main looper, either
 * holding or advancing its clock, while polling against real time; they also open, click and read
 * screens. create must come first in a test, and logIn must follow the groups and devices so that
 * the fetched network holds them.
 */
package com.velnovex.setup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnovex.AppHost;
import com.velnovex.VelnovexApp;
import com.velnovex.activities.NewLoginActivity;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SessionManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.standin.BackendStandIn;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Test helper for the device-setup screens: an account on the backend stand-in whose network holds
 * groups and devices (put there over the backend's HTTP API, as the cloud would hold them), the
 * stand-in bulbs with the same MACs commissioned into that network, and the user logged in through
 * the app's own managers (SessionManager, then NewLoginActivity's account and network load).
 */
final class SetupHome {

    /**
     * The one password for every account: used for sign-up, the token and login, and searched for
     * in the gateway's configuration.
     */
    static final String PASSWORD = "Lights-2024";
    /**
     * Combined with System.nanoTime, this makes each sign-up email distinct, so accounts from
     * earlier tests in the same process do not collide.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    final BackendStandIn backend;
    final BleBulbs bulbs;
    final String email;
    final String configUid;
    /**
     * Read from the backend's network record; every bulb that device commissions is paired with
     * it.
     */
    final int networkKey;
    /**
     * Bearer token for this account's own HTTP calls to the backend.
     */
    private final String token;

    private SetupHome(BackendStandIn backend, BleBulbs bulbs, String email, String configUid, int networkKey, String token) {
        this.backend = backend;
        this.bulbs = bulbs;
        this.email = email;
        this.configUid = configUid;
        this.networkKey = networkKey;
        this.token = token;
    }

    /**
     * A fresh app (its managers re-initialised, the BLE SDK and BulbManager forgotten) and a new
     * account on the backend stand-in, not logged in yet.
     */
    static SetupHome create() throws Exception {
        // An earlier test's screens (a More list whose BLE switch would follow this network's mode) end first.
        AppHost.closeAll();
        AppHost.prepare();
        // The SDK a previous test left running stops its timers and links and reports to no one.
        VelnovexSDK previous = VelnovexSDK.sharedManager();
        // Clearing the delegate first keeps callbacks from the stopping SDK away from this test's
        // screens.
        previous.setDelegate(null);
        previous.stopHeartBeatForAll();
        previous.stopScanAndConnection();
        BleBulbs bulbs = BleBulbs.install();
        // The managers outlive a test: the BLE and gateway ones start afresh, as in a new process,
        // and reachability registers with this test's application.
        forget(BulbManager.class, "instance");
        forget(SocketManager.class, "instance");
        Field receiver = ReachabilityManager.class.getDeclaredField("connectivityReceiver");
        receiver.setAccessible(true);
        receiver.set(ReachabilityManager.sharedInstance(), null);
        // BulbManager is initialised with this test's application before the app reinitialises its
        // managers.
        BulbManager.sharedInstance().init(RuntimeEnvironment.getApplication());
        ((VelnovexApp) RuntimeEnvironment.getApplication()).reinitialize();
        ConfigurationManager.sharedInstance().setStopConfigFetching(false);
        // Nothing later can reach the backend until reachability is ready; waits up to 10 s.
        assertTrue("the backend is reachable", idleUntil(() -> ReachabilityManager.sharedInstance().isReady(), 10000));
        String email = signUp("setup" + SEQUENCE.incrementAndGet() + "." + System.nanoTime() + "@example.com");
        String token = token(email);
        JsonObject account = AppHost.backend.account(email);
        // A new account's first configuration is taken as its network.
        String configUid = account.getAsJsonArray("configurations").get(0).getAsJsonObject().get("uid").getAsString();
        int key = AppHost.backend.object(configUid).get("networkKey").getAsInt();
        return new SetupHome(AppHost.backend, bulbs, email, configUid, key, token);
    }

    /**
     * The phone's network goes down or comes back, as the system announces it (a connected mobile
     * network when up); waits for ReachabilityManager to follow.
     */
    static void network(boolean up) {
        Application app = RuntimeEnvironment.getApplication();
        // Down is modelled as no active network at all, not as a disconnected one.
        NetworkInfo info = up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        // The info is set before the broadcast so that whatever reacts to it reads the new state.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Fails the test if reachability does not reach the requested state within 10 s.
        assertTrue("reachability follows the network", idleUntil(() -> ReachabilityManager.sharedInstance().isReady() == up, 10000));
    }

    /** Signs an account up on the backend stand-in; returns its email. */
    static String signUp(String email) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", PASSWORD);
        body.addProperty("firstName", "Sam");
        body.addProperty("lastName", "Tester");
        // Sign-up sends no bearer token.
        AppHost.call("POST", "/accounts", body.toString(), "application/json", null);
        return email;
    }

    static String token(String email) throws Exception {
        // The email is URL-encoded for the form body; PASSWORD is appended as is, since it holds
        // only letters, digits and a hyphen.
        String form = "grant_type=password&username=" + URLEncoder.encode(email, "UTF-8") + "&password=" + PASSWORD;
        return JsonParser.parseString(AppHost.call("POST", "/oauth/token", form, "application/x-www-form-urlencoded", null))
                .getAsJsonObject().get("access_token").getAsString();
    }

    /** A group of the network, held by the backend; returns its UID. */
    String group(int groupId, String name) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("groupId", groupId);
        body.addProperty("name", name);
        body.addProperty("description", name);
        body.addProperty("location", "Other");
        // Returns the uid field of the backend's answer.
        return post("/configurations/" + configUid + "/groups", body);
    }

    /**
     * A device of a group, held by the backend, and the stand-in bulb with its MAC commissioned into
     * the network (node id = device id, in the group). Returns the device's UID.
     */
    String device(String groupUid, int groupId, int deviceId, String mac, int model) throws Exception {
        // The bulb is commissioned before the backend learns of the device; its node id is the
        // device id and its group is the group id.
        BulbMeshStandIn.Bulb bulb = bulbs.add(mac).commissioned(networkKey, deviceId, groupId);
        bulb.model = model;
        StringBuilder hex = new StringBuilder();
        // %02X prints each byte as two upper-case hex digits, negative bytes included, so (byte)
        // 0xC0 gives C0.
        for (byte b : bulb.sdkAddress()) hex.append(String.format("%02X", b));
        JsonObject body = new JsonObject();
        body.addProperty("deviceId", deviceId);
        body.addProperty("name", "Light " + deviceId);
        body.addProperty("description", "Light " + deviceId);
        body.addProperty("model", String.valueOf(model));
        // Every device is recorded with firmware 352, whatever the bulb's own firmware is.
        body.addProperty("currentFirmware", "352");
        body.addProperty("macAddress", hex.toString());
        return post("/groups/" + groupUid + "/devices", body);
    }

    /** What the backend answers this account's GET. */
    String get(String path) throws Exception {
        return AppHost.call("GET", path, null, null, token);
    }

    /** The owner deletes the network on the backend (from another phone, say). */
    void deleteNetwork(String uidEx) throws Exception {
        AppHost.call("DELETE", "/networks/" + uidEx, null, null, token);
    }

    private String post(String path, JsonObject body) throws Exception {
        return JsonParser.parseString(AppHost.call("POST", path, body.toString(), "application/json", token))
                .getAsJsonObject().get("uid").getAsString();
    }

    /** Logs in as a user does on the login screen: the OAuth session, then the account and its network. */
    void logIn() throws Exception {
        logIn(email);
    }

    static void logIn(String email) throws Exception {
        AtomicReference<Object> session = new AtomicReference<>();
        // Each step is awaited before the next; a failure, or 10 s without an answer, fails the
        // test with the step's name.
        SessionManager.sharedInstance().createOAuthSession(email, PASSWORD, callback(session));
        await(session, "session");
        // loadAccount is static, hence the null receiver; setAccessible lets the test call it
        // whatever its access.
        Method load = NewLoginActivity.class.getDeclaredMethod("loadAccount", String.class, ServiceAgentCallback.class);
        load.setAccessible(true);
        AtomicReference<Object> account = new AtomicReference<>();
        load.invoke(null, PASSWORD, callback(account));
        await(account, "account");
        assertNotNull(ConfigurationManager.sharedInstance().configuration);
        // Waits until ConfigurationManager's thread has applied the fetched network, then gives
        // the main looper 200 ms for whatever that posts.
        drainConfigurationThread();
        idleUntil(() -> false, 200);
    }

    /** Waits until ConfigurationManager's thread has applied what it was handed (a fetched network). */
    static void drainConfigurationThread() throws Exception {
        Field f = ConfigurationManager.class.getDeclaredField("mHandler");
        f.setAccessible(true);
        CountDownLatch done = new CountDownLatch(1);
        ((Handler) f.get(ConfigurationManager.sharedInstance())).post(done::countDown);
        // Fails if that takes longer than 10 s.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /**
     * What the home screen does when Bluetooth is on in BLE mode (NewHomeActivity.onBluetoothEnabled):
     * the bulb manager scans with the network's key and connects the network's lights.
     */
    void bleAtHome() {
        // Uses the key of the network the app loaded, not the one recorded here.
        BulbManager.sharedInstance().startBulbManagerWithNetworkKey(ConfigurationManager.sharedInstance().configuration.networkKey);
        idleUntil(() -> false, 300);
    }

    static ServiceAgentCallback callback(AtomicReference<Object> result) {
        return new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object value) {
                // A success with no value is stored as TRUE, so await can tell it apart from no
                // answer yet.
                result.set(value == null ? Boolean.TRUE : value);
            }

            @Override
            public void onFailure(Exception e) {
                // The exception is stored, and await fails with it in its message.
                result.set(e);
            }
        };
    }

    static Object await(AtomicReference<Object> result, String what) {
        // The result of the wait is ignored; the assertion below reports a timeout and a failure
        // alike.
        idleUntil(() -> result.get() != null, 10000);
        assertTrue(what + ": " + result.get(), result.get() != null && !(result.get() instanceof Exception));
        return result.get();
    }

    /** Runs the main looper (its clock held) until the condition holds or the real time is up. */
    static boolean idleUntil(BooleanSupplier condition, long millis) {
        // Runs the tasks already due without moving the clock, checks the condition after each
        // pass, and sleeps 10 ms of real time between passes, so the condition is checked at least
        // once. Callers that pass () -> false use it as a plain real-time wait that returns false.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            sleep(10);
        }
    }

    /**
     * Lets the app's clock run: the main looper's clock advances by step at each round of real
     * waiting, until the condition holds or the real time is up.
     */
    static boolean runUntil(BooleanSupplier condition, long stepMillis, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Each round moves the looper's clock forward by stepMillis, so app time runs in
            // proportion to the rounds completed, not to real time.
            ShadowLooper.idleMainLooper(stepMillis, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            sleep(10);
        }
    }

    /** The user takes a moment (reading, typing): the app's clock runs this long. */
    static void pause(long millis) {
        // Advances in 100 ms steps, rounding up: 2000 gives 20 steps, and 150 gives 2 steps, or
        // 200 ms.
        for (long t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            sleep(5);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the activity with the intent its caller makes, shown to the user. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        // setup() runs the activity's lifecycle up to resumed; the 100 ms of looper idling after
        // it lets posted work settle.
        T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        idleUntil(() -> false, 100);
        return activity;
    }

    /** The activity the given one started last, started for real. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from, next);
        // Compares class names, so a different activity fails here rather than at the cast.
        assertTrue(next.getComponent().getClassName(), expected.getName().equals(next.getComponent().getClassName()));
        // The recorded intent, with its extras, starts the new activity.
        return open(expected, next);
    }

    /** The shown dialog fragment of this type (searched through child managers too), or null. */
    static <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        // Searches depth first: a matching fragment wins before its children are searched,
        // fragments being removed are passed over, and the first match is returned.
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f) && f.isAdded() && !f.isRemoving()) return (T) f;
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    static View row(RecyclerView list, int position) {
        // A RecyclerView binds rows during layout, so it is laid out 1080 wide and at most 4000
        // high; a row beyond that height has no holder, and the assertion fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // isShown requires the view and all its ancestors to be visible, so hidden text is left
        // out.
        if (v instanceof android.widget.TextView && v.isShown()) out.add(((android.widget.TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }

    static void click(View root, int id) {
        View v = root.findViewById(id);
        assertNotNull("view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id), v);
        // performClick returns false when no click listener is set, which fails the test.
        assertTrue(v.performClick());
        // Gives 50 ms of main-looper work to whatever the click posted.
        idleUntil(() -> false, 50);
    }

    private static void forget(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        // Static fields only: the null receiver sets the class's own field.
        f.set(null, null);
    }
}
