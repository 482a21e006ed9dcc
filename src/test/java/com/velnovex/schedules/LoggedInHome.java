package com.velnovex.schedules;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnovex.AppHost;
import com.velnovex.VelnovexApp;
import com.velnovex.activities.NetworkControlDetailActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SessionManager;
import com.velnovex.data.models.Account;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * What the schedule and favourite tests start from: a phone logged in, through the app's
 * managers, to an account on the backend stand-in whose network holds groups of lights, and those
 * lights as stand-in BLE bulbs commissioned into the network (same node ids and group ids). Also
 * the taps of a finger on the screens. Not a test.
 */
final class LoggedInHome {

    final String email = "user-" + UUID.randomUUID() + "@example.com";
    final String password = "secret-1";
    final BleBulbs bulbs;
    final String configurationUid;
    final int networkKey;
    private final String token;
    /** The screens this test opened, closed by leave(). */
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    /** The backend's uid of each light, by MAC. */
    final Map<String, String> deviceUid = new HashMap<>();

    /** Starts the stand-ins and signs an account up; its network is empty until group() fills it. */
    LoggedInHome() throws Exception {
        AppHost.prepare();
        screens.clear();
        bulbs = BleBulbs.install();
        ConfigurationManager.sharedInstance().configuration = null;
        // The reachability singleton registered its receiver with an earlier test's application;
        // let it register with this one, as on a fresh start.
        Field receiver = ReachabilityManager.class.getDeclaredField("connectivityReceiver");
        receiver.setAccessible(true);
        receiver.set(ReachabilityManager.sharedInstance(), null);
        ((VelnovexApp) RuntimeEnvironment.getApplication()).reinitialize();
        waitFor("the backend to be reachable", () -> ReachabilityManager.sharedInstance().isReady());
        JsonObject signUp = new JsonObject();
        signUp.addProperty("email", email);
        signUp.addProperty("password", password);
        JsonObject account = http("POST", "/accounts", signUp.toString(), "application/json", null).getAsJsonObject();
        configurationUid = account.getAsJsonArray("configurations").get(0).getAsJsonObject().get("uid").getAsString();
        token = http("POST", "/oauth/token", "grant_type=password&username=" + email + "&password=" + password,
                "application/x-www-form-urlencoded", null).getAsJsonObject().get("access_token").getAsString();
        networkKey = network().get("networkKey").getAsInt();
    }

    /**
     * A group of the network as another phone uploaded it, with one light per MAC (node ids from
     * firstNode on), each of them a stand-in bulb in the network and the group. extra holds more
     * device fields (astro coordinates...).
     */
    String group(int groupId, String name, int model, int firstNode, JsonObject extra, String... macs) throws Exception {
        return group(groupId, name, "FF000080", model, firstNode, extra, macs);
    }

    /** The same with the group's default colour (RRGGBBWW), which favourites take. */
    String group(int groupId, String name, String defaultColor, int model, int firstNode, JsonObject extra, String... macs) throws Exception {
        JsonObject g = new JsonObject();
        g.addProperty("groupId", groupId);
        g.addProperty("name", name);
        g.addProperty("defaultColor", defaultColor);
        g.addProperty("defaultBrightness", 0.5);
        String uid = post("/configurations/" + configurationUid + "/groups", g).get("uid").getAsString();
        int node = firstNode;
        for (String mac : macs) {
            JsonObject d = extra == null ? new JsonObject() : extra.deepCopy();
            d.addProperty("deviceId", node);
            d.addProperty("name", name + " " + node);
            d.addProperty("macAddress", mac);
            d.addProperty("model", String.valueOf(model));
            d.addProperty("currentFirmware", "480");
            d.addProperty("deviceType", 1);
            deviceUid.put(mac, post("/groups/" + uid + "/devices", d).get("uid").getAsString());
            BulbMeshStandIn.Bulb bulb = bulbs.add(mac).commissioned(networkKey, node, groupId);
            bulb.model = model;
            node++;
        }
        return uid;
    }

    /**
     * A schedule of these lights as the app uploads one (with a behaviour on each light), held by
     * the bulbs at its action index. Returns the schedule's random uid.
     */
    String schedule(int type, int index, JsonObject properties, String... macs) throws Exception {
        String randomUid = UUID.randomUUID().toString().toUpperCase();
        JsonObject s = new JsonObject();
        s.addProperty("type", type);
        s.addProperty("daysOfWeek", 0b0111110);
        s.addProperty("duration", 7200);
        s.addProperty("startTime", "2026-12-14T17:00:00Z");
        s.addProperty("endTime", "2026-12-14T19:00:00Z");
        JsonArray devices = new JsonArray();
        for (String mac : macs) devices.add(deviceUid.get(mac));
        s.add("devices", devices);
        // on and off automations take one index, the others a start and an end index
        String ids = type == 5 || type == 6 ? "[" + index + "]" : "[" + index + "," + (index + 1) + "]";
        JsonObject p = properties.deepCopy();
        p.addProperty("description", randomUid);
        p.addProperty("actionId", ids);
        p.addProperty("scheduleId", ids);
        p.addProperty("patternId", 1);
        p.addProperty("platform", "android");
        p.addProperty("isGatewaySchedule", false);
        s.add("properties", p);
        post("/configurations/" + configurationUid + "/schedules", s);
        for (String mac : macs) {
            JsonObject behavior = JsonParser.parseString("{\"actions\":" + ids + ",\"patterns\":[1],\"schedules\":" + ids
                    + ",\"actionsRevision\":1,\"patternsRevision\":1,\"schedulesRevision\":1}").getAsJsonObject();
            behavior.addProperty("scheduleUid", randomUid);
            post("/devices/" + deviceUid.get(mac) + "/behaviors", behavior);
            bulbs.bulb(mac).schedules.put(index, new byte[24]);
        }
        return randomUid;
    }

    /**
     * Leaves as a logout does (VelnovexApp, LauncherActivity): the screens close (their receivers
     * with them), the SDK goes to deep sleep, which stops its scans and timers and closes its
     * links; then the bulbs are switched off and the SDK forgotten, so nothing of this test
     * outlives it, and the last callbacks land here.
     */
    void leave() {
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
        screens.clear();
        AppHost.closeAll();
        VelnovexSDK.sharedManager().enterDeepSleepMode();
        for (BulbMeshStandIn.Bulb b : bulbs.mesh.bulbs()) bulbs.dropLink(b.mac);
        BleBulbs.idleFor(100);
        BleBulbs.resetSdkSingletons();
    }

    /** Logs in as NewLoginActivity does: OAuth session, current account, its network. */
    void logIn() throws Exception {
        AtomicReference<Object> done = new AtomicReference<>();
        SessionManager.sharedInstance().createOAuthSession(email, password, callback(done));
        await(done);
        AccountManager.sharedInstance().getCurrentAccount(callback(done));
        Account account = (Account) await(done);
        ConfigurationManager.sharedInstance().setCurrentConfigUid(account.configurationUID);
        ConfigurationManager.sharedInstance().getNewConfigurationByUID(account.configurationUID, callback(done));
        await(done);
        int groupId = network().getAsJsonArray("groups").get(0).getAsJsonObject().get("groupId").getAsInt();
        waitFor("the network loaded from the backend",
                () -> ConfigurationManager.sharedInstance().configuration.groupByGroupID(groupId) != null);
    }

    /**
     * The group's page the home screen opens from its drawer (NetworkControlDetailActivity with a
     * menu title), once the phone holds a BLE link to one of the network's bulbs.
     */
    Activity openGroupPage(int titleRes, int groupId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NetworkControlDetailActivity.class)
                .putExtra("extra_title", RuntimeEnvironment.getApplication().getString(titleRes))
                .putExtra("bulb_id", 0)
                .putExtra("group_id", groupId)
                .putExtra("access_level", 1);
        ActivityController<NetworkControlDetailActivity> controller = Robolectric.buildActivity(NetworkControlDetailActivity.class, intent);
        screens.add(controller);
        return linked(controller.setup().visible().get());
    }

    /**
     * The network's page the home screen's drawer opens on the group list (NetworkControlDetailActivity
     * with no group), once the phone holds a BLE link to one of the network's bulbs.
     */
    Activity openNetworkPage(int titleRes) throws Exception {
        Activity start = AppHost.home();
        AppHost.tap(start, start.getString(titleRes));
        return linked(follow(start));
    }

    private Activity linked(Activity page) throws Exception {
        waitFor("a BLE link to a bulb", () -> {
            for (BulbMeshStandIn.Bulb b : bulbs.mesh.bulbs()) if (bulbs.isConnected(b.mac)) return true;
            return false;
        });
        return page;
    }

    Activity openSchedules(int groupId) throws Exception {
        return openGroupPage(R.string.title_control_schedules, groupId);
    }

    // ----- the backend stand-in

    JsonObject network() {
        return AppHost.backend.object(configurationUid);
    }

    /** The network's schedules as the backend holds them. */
    JsonArray schedules() {
        return network().getAsJsonArray("schedules");
    }

    JsonArray favorites() {
        return network().getAsJsonArray("favorites");
    }

    JsonObject post(String path, JsonObject body) throws Exception {
        return http("POST", path, body.toString(), "application/json", token).getAsJsonObject();
    }

    private static JsonElement http(String method, String path, String body, String type, String token) throws Exception {
        return JsonParser.parseString(AppHost.call(method, path, body, type, token));
    }

    // ----- waiting

    private static ServiceAgentCallback callback(AtomicReference<Object> done) {
        done.set(null);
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
        Object result = done.getAndSet(null);
        if (result instanceof Exception) throw (Exception) result;
        return result;
    }

    /**
     * Runs the main looper, its clock going no faster than the real one, while background threads
     * work, until the condition holds (at most 20 s).
     */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            BleBulbs.idleFor(10);
            Thread.sleep(20);
        }
    }

    // ----- a finger on the screens

    /** The activity the app started last, started for real. */
    static Activity follow(Activity from) {
        ActivityController<Activity> next = AppHost.follow(from);
        screens.add(next);
        AppHost.idle();
        return next.get();
    }

    /** Leaves this screen as Back does: it pauses, stops and is destroyed. */
    static void close(Activity screen) {
        for (int i = 0; i < screens.size(); i++) {
            if (screens.get(i).get() == screen) screens.remove(i).pause().stop().destroy();
        }
    }

    /** Hands a finished activity's result back to the screen that started it for a result. */
    static void returnResult(Activity finished, Activity caller) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        AppHost.idle();
    }

    static void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        AppHost.idle();
    }

    /** Taps the view showing this text: the nearest clickable view under the finger takes it. */
    static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("nothing on the screen shows \"" + text + "\"");
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        AppHost.idle();
    }

    /** Taps the row of a list that shows this text (the row's own click handler takes it). */
    static void tapRow(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no row shows \"" + text + "\"");
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        v.performClick();
        AppHost.idle();
    }

    /** Taps a button of the dialog on top. */
    static void tapInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) throw new AssertionError("no dialog is showing");
        tap(dialog.getWindow().getDecorView(), text);
    }

    static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null;
    }

    static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
