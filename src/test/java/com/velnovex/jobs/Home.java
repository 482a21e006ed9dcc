package com.velnovex.jobs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnovex.AppHost;
import com.velnovex.VelnovexApp;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ILAssetManager;
import com.velnovex.data.managers.ServerEffectManager;
import com.velnovex.data.managers.ServerPresetManager;
import com.velnovex.data.managers.SessionManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Account;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.data.serviceagents.velnovexServiceAgent;
import com.velnovex.activities.MoreActivity;
import com.velnovex.activities.NewHomeActivity;
import com.velnovex.blueroots.R;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.data.utils.AppHelper;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;
import com.velnovex.standin.GatewayStandIn;
import com.velnovex.standin.LocalGateway;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Test set-up, not a test: an account on the backend stand-in whose network holds groups of
 * stand-in BLE bulbs, logged in through the app's own managers as the login screen does.
 */
final class Home {

    final String email = "jobs-" + UUID.randomUUID() + "@example.com";
    final String password = "secret-1";
    final String configurationUid;
    final int networkKey;
    final BleBulbs bulbs;
    private final String token;

    Home() throws Exception {
        AppHost.prepare();
        bulbs = BleBulbs.install();
        // The SDK exists from the app's start on; made at once, it owns the fresh Bluetooth layer
        // before anything left over from an earlier test reaches it.
        VelnovexSDK.sharedManager();
        // As the previous user's logout leaves it: no network, no pending changes.
        ConfigurationManager.sharedInstance().invalidatePendingChanges();
        ((VelnovexApp) RuntimeEnvironment.getApplication()).reinitialize();
        JsonObject signUp = new JsonObject();
        signUp.addProperty("email", email);
        signUp.addProperty("password", password);
        JsonObject account = JsonParser.parseString(AppHost.call("POST", "/accounts", signUp.toString(), "application/json", null)).getAsJsonObject();
        configurationUid = account.getAsJsonArray("configurations").get(0).getAsJsonObject().get("uid").getAsString();
        token = JsonParser.parseString(AppHost.call("POST", "/oauth/token", "grant_type=password&username=" + email + "&password=" + password,
                "application/x-www-form-urlencoded", null)).getAsJsonObject().get("access_token").getAsString();
        networkKey = http("GET", "/configurations/" + configurationUid, null).getAsJsonObject().get("networkKey").getAsInt();
    }

    /** A group of the network with one device per MAC (device ids from firstNode), each a commissioned stand-in bulb. */
    String group(int groupId, String name, int model, int firstNode, String... macs) throws Exception {
        JsonObject g = new JsonObject();
        g.addProperty("groupId", groupId);
        g.addProperty("name", name);
        g.addProperty("defaultColor", "FF000080");
        g.addProperty("defaultBrightness", 0.5);
        g.addProperty("displayOrder", 1000 + 100 * groupId);
        String uid = http("POST", "/configurations/" + configurationUid + "/groups", g).getAsJsonObject().get("uid").getAsString();
        int node = firstNode;
        for (String mac : macs) {
            device(uid, node, name + " " + node, mac, model, 480);
            BulbMeshStandIn.Bulb bulb = bulbs.add(mac).commissioned(networkKey, node, groupId);
            bulb.model = model;
            node++;
        }
        return uid;
    }

    /**
     * Adds to the backend's catalogue (effects, presets, assets/firmware) and drops the copy the
     * app keeps in memory, which on a phone would not outlive the process.
     */
    static void catalogue(String path, JsonObject entry) throws Exception {
        AppHost.call("POST", path, entry.toString(), "application/json", null);
        for (Object manager : new Object[]{ServerEffectManager.sharedInstance(), ServerPresetManager.sharedInstance(), ILAssetManager.sharedInstance()}) {
            for (java.lang.reflect.Field f : manager.getClass().getDeclaredFields()) {
                if (List.class.isAssignableFrom(f.getType()) && Arrays.asList("mEffects", "mPresets", "assetDescriptors").contains(f.getName())) {
                    f.setAccessible(true);
                    if (f.get(manager) != null) ((List<?>) f.get(manager)).clear();
                }
            }
        }
    }

    /** Another network of the account; returns its uid. */
    String network(String name) throws Exception {
        JsonObject n = new JsonObject();
        n.addProperty("name", name);
        for (JsonElement c : http("POST", "/networks", n).getAsJsonObject().getAsJsonArray("configurations")) {
            if (name.equals(c.getAsJsonObject().get("name").getAsString())) return c.getAsJsonObject().get("uid").getAsString();
        }
        throw new AssertionError("no network " + name);
    }

    /**
     * A gateway stand-in on the bulbs' mesh, in its own group of the network, known to discovery
     * under its MAC (12 hex digits, lower case, as its TXT record gives it).
     */
    GatewayStandIn gateway(String mac) throws Exception {
        GatewayStandIn gateway = GatewayStandIn.start(bulbs.mesh, mac);
        LocalGateway.announce(gateway);
        JsonObject g = new JsonObject();
        g.addProperty("groupId", 900);
        g.addProperty("name", "Gateway");
        String uid = http("POST", "/configurations/" + configurationUid + "/groups", g).getAsJsonObject().get("uid").getAsString();
        device(uid, 900, "Gateway", mac, 87, 480);
        return gateway;
    }

    JsonObject device(String groupUid, int deviceId, String name, String mac, int model, int firmware) throws Exception {
        JsonObject d = new JsonObject();
        d.addProperty("deviceId", deviceId);
        d.addProperty("name", name);
        d.addProperty("macAddress", mac.contains(":") ? sdkOrder(mac) : mac);
        d.addProperty("model", String.valueOf(model));
        d.addProperty("currentFirmware", String.valueOf(firmware));
        d.addProperty("deviceType", 1);
        return http("POST", "/groups/" + groupUid + "/devices", d).getAsJsonObject();
    }

    /** A daily colour schedule of the network for these devices, as the app stores one; returns its uid. */
    String schedule(int index, int... deviceIds) throws Exception {
        JsonObject s = new JsonObject();
        JsonArray devices = new JsonArray();
        for (int id : deviceIds) devices.add(String.valueOf(id));
        s.add("devices", devices);
        s.addProperty("type", 1);
        s.addProperty("daysOfWeek", 0x7F);
        s.addProperty("duration", 3600);
        s.addProperty("startTime", "2026-12-14T18:00:00Z");
        s.addProperty("endTime", "2026-12-14T19:00:00Z");
        JsonObject p = new JsonObject();
        p.addProperty("color", "FF000080");
        p.addProperty("brightness", 0.5);
        p.addProperty("random_uid", UUID.randomUUID().toString());
        p.addProperty("actionId", "[" + index + "]");
        p.addProperty("scheduleId", "[" + index + "]");
        p.addProperty("patternId", 1);
        s.add("properties", p);
        return http("POST", "/configurations/" + configurationUid + "/schedules", s).getAsJsonObject().get("uid").getAsString();
    }

    /** A BLE address "C0:FF:EE:00:00:01" as the app stores a device's MAC (the SDK's byte order): "010000EEFFC0". */
    static String sdkOrder(String mac) {
        String[] octets = mac.split(":");
        StringBuilder b = new StringBuilder();
        for (int i = octets.length - 1; i >= 0; i--) b.append(octets[i].toUpperCase());
        return b.toString();
    }

    /** Logs in as the login screen does: OAuth session, current account, its network, the flags. */
    Home logIn() throws Exception {
        AtomicReference<Object> done = new AtomicReference<>();
        SessionManager.sharedInstance().createOAuthSession(email, password, callback(done));
        await(done);
        done.set(null);
        AccountManager.sharedInstance().getCurrentAccount(callback(done));
        Account account = (Account) await(done);
        done.set(null);
        ConfigurationManager.sharedInstance().setCurrentConfigUid(account.configurationUID);
        ConfigurationManager.sharedInstance().getNewConfigurationByUID(account.configurationUID, callback(done));
        await(done);
        SharedPrefManager.sharedManager().setSharedData("KEY_CURRENT_CONFIG_UID", account.configurationUID);
        SharedPrefManager.sharedManager().setSharedData("is_logged_in", true);
        SharedPrefManager.sharedManager().setPassword(password);
        SharedPrefManager.sharedManager().setSharedData("was_splash_shown", true);
        idle();
        assertNotNull(ConfigurationManager.sharedInstance().configuration);
        return this;
    }

    private static final List<ActivityController<?>> started = new ArrayList<>();

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        T activity = controller.setup().get();
        idle();
        return activity;
    }

    /** Recreates a screen this test started, as a configuration change does, and gives the new one. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T recreate(T activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                controller.recreate();
                idle();
                return (T) controller.get();
            }
        }
        throw new AssertionError(activity.getClass().getSimpleName() + " was not started by this test");
    }

    /** Leaves a screen this test started as Back does: it pauses, stops and is destroyed. */
    static void close(Activity activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) controller.pause().stop().destroy();
        }
    }

    /**
     * Leaves the app as the test found it: the screens it opened are closed (last first, so their
     * timers and receivers stop), the gateway socket and the bulbs' links are closed as logging out
     * closes them, what the app's singletons still have queued on the main looper is dropped, and
     * the SDK forgets these bulbs, so none of it reaches the next test.
     */
    static void closeAll() {
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = started.get(i);
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        started.clear();
        SocketManager.sharedManager().disableSocket();
        VelnovexSDK.sharedManager().enterDeepSleepMode();
        // An answer still on its way belongs to this test; delivered later, it would run in the next.
        velnovexServiceAgent.sharedInstance().getRequestQueue().cancelAll(request -> true);
        idle();
        ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
        // The next test's Bluetooth has none of these bulbs; its SDK starts afresh.
        BleBulbs.resetSdkSingletons();
    }

    /** The activity the given one started last, started for real with that intent. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " but " + intent.getComponent().getClassName() + " was started");
        }
        return start(expected, intent);
    }

    private static ServiceAgentCallback callback(AtomicReference<Object> done) {
        return new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                done.set(result == null ? "" : result);
            }

            @Override
            public void onFailure(Exception e) {
                done.set(e);
            }
        };
    }

    private static Object await(AtomicReference<Object> done) throws Exception {
        waitFor("the backend's answer", () -> done.get() != null);
        if (done.get() instanceof Exception) throw (Exception) done.get();
        return done.get();
    }

    /** Runs what the main looper has due, a few short rounds so that quick background answers land too. */
    static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper while background threads work, until the condition holds (at most 15 s). */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The home screen, as the login opens it. */
    static NewHomeActivity home() {
        return start(NewHomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), NewHomeActivity.class));
    }

    /** Waits until the app holds a link to one of the bulbs, letting the SDK's scan timers run and the bulbs advertise. */
    static void connected() throws Exception {
        waitFor("a bulb connected", () -> {
            BleBulbs.idleFor(100);
            BleBulbs.current().advertise();
            return com.velnovex.data.managers.BulbManager.sharedInstance().isAtleastOneDeviceConnected();
        });
    }

    /** What the app's discovery broadcasts when it finds the gateway. */
    static void discovered(GatewayStandIn gateway) {
        AppHelper.sendBroadcast(RuntimeEnvironment.getApplication(), "NOTIF_GATEWAY_DISCOVERED", gateway.mac());
        idle();
    }

    /** The home screen with the group of this name opened, its bulbs connected. */
    static NewHomeActivity group(String name) throws Exception {
        NewHomeActivity home = home();
        connected();
        row(home, name).performClick();
        idle();
        return home;
    }

    /** Clicks the home screen's drawer item with this text. */
    static void drawer(NewHomeActivity home, String item) {
        row(home, item).performClick();
        idle();
    }

    /** The network's More list, opened from the home screen's drawer. */
    static MoreActivity more(NewHomeActivity home) {
        drawer(home, home.getString(R.string.tab_name_more));
        return next(home, MoreActivity.class);
    }

    /** The clickable row that shows this text. */
    static View row(Activity activity, String text) {
        return row(activity.getWindow().getDecorView(), text);
    }

    /** The clickable row under root (a dialog's view, say) that shows this text. */
    static View row(View root, String text) {
        View view = text(root, text, false);
        for (RecyclerView list : lists(root, new ArrayList<>())) {
            for (int i = 0; view == null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                view = text(root, text, false);
            }
        }
        assertNotNull("no row " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        return view;
    }

    private static List<RecyclerView> lists(View root, List<RecyclerView> found) {
        if (root instanceof RecyclerView) found.add((RecyclerView) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) lists(((ViewGroup) root).getChildAt(i), found);
        }
        return found;
    }

    /** Waits until the screen's progress dialog is gone, i.e. the work behind it has finished. */
    static void progressGone(FragmentActivity activity) throws Exception {
        waitFor("the progress dialog to go", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Fragment progress = activity.getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment");
            return progress == null || !progress.isAdded();
        });
    }

    static boolean hasDialog(FragmentActivity activity) {
        return lastDialog(activity) != null;
    }

    /** The YesNoDialog shown last. */
    static YesNoDialog dialog(FragmentActivity activity) {
        idle();
        YesNoDialog last = lastDialog(activity);
        assertNotNull("no dialog on " + activity.getClass().getSimpleName() + " " + activity.getSupportFragmentManager().getFragments(), last);
        return last;
    }

    private static YesNoDialog lastDialog(FragmentActivity activity) {
        YesNoDialog last = null;
        List<Fragment> fragments = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (f.isAdded()) fragments.addAll(f.getChildFragmentManager().getFragments());
            if (f instanceof YesNoDialog && f.isAdded()) last = (YesNoDialog) f;
        }
        return last;
    }

    static String dialogMessage(FragmentActivity activity) {
        return ((TextView) dialog(activity).getView().findViewById(R.id.message_textview)).getText().toString();
    }

    /** Clicks the dialog's second button (the one the code calls "no", which is the confirming one). */
    static void confirm(FragmentActivity activity) {
        dialog(activity).getView().findViewById(R.id.no_button).performClick();
        idle();
    }

    /** The first view under root showing exactly this text, or null. */
    static View text(View root, String text) {
        return text(root, text, true);
    }

    static View text(View root, String text, boolean shown) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && (root.isShown() || !shown)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = text(((ViewGroup) root).getChildAt(i), text, shown);
                if (found != null) return found;
            }
        }
        return null;
    }

    JsonObject stored(String uid) {
        return AppHost.backend.object(uid);
    }

    JsonElement http(String method, String path, JsonObject body) throws Exception {
        return JsonParser.parseString(AppHost.call(method, path, body == null ? null : body.toString(), "application/json", token));
    }

    /** Stores a file on the backend, as the firmware bucket holds it. */
    static void put(String path, byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.backend.baseUrl() + path).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(data);
        }
        if (c.getResponseCode() >= 400) throw new IllegalStateException("PUT " + path + ": " + c.getResponseCode());
    }
}
