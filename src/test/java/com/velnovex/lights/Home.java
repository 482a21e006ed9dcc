/*
 * Builds each test's phone and drives it the way a user would. start() resets the process-wide
 * managers, optionally starts a gateway, launches the app and follows its opening screens. It then
 * signs up through AccountManager and reads the configuration uid and network key from the backend
 * over HTTP. group, device, gatewayGroup and bulb depend on those values, and logIn comes last,
 * returning the home screen. Every activity started goes into the static started list, which
 * close() tears down newest first before resetting the SDK, the screens and the gateway
 * properties.
 */
package com.velnovex.lights;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnovex.AppHost;
import com.velnovex.activities.InternalActivityStack;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.CommandsHistoryManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.MessageManager;
import com.velnovex.data.managers.ObjectManager;
import com.velnovex.data.managers.ScheduleWriteManager;
import com.velnovex.data.managers.SessionManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.managers.SqsPollManager;
import com.velnovex.data.managers.VelnovexNsdManager;
import com.velnovex.data.models.Account;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;
import com.velnovex.standin.GatewayStandIn;
import com.velnovex.standin.SqsStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The user's side of the lighting tests: the app started from its launcher on a phone with
 * Bluetooth bulbs around (and, when asked for, the gateway on the local network), an account signed
 * up through the app's AccountManager, the groups and devices of the user's network kept on the
 * backend (as the phone that installed the lights left them), and the login through the app's own
 * login screen up to the home screen it opens. Screens are driven as a user drives them.
 */
final class Home {

    /**
     * Colon form. The backend record and the gateway get its stored() form, and the discovery
     * lookup uses the upper-case one.
     */
    static final String GATEWAY_MAC = "AA:BB:CC:DD:EE:01";

    /** Activities this test started, newest last; they are closed at the end as leaving the app closes them. */
    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /**
     * A fresh random address and password for each Home, so every test signs up an account no
     * earlier test used.
     */
    final String email = "lights-" + UUID.randomUUID() + "@example.com";
    final String password = "pw-" + UUID.randomUUID();
    final BleBulbs bulbs;
    final BulbMeshStandIn mesh;
    /**
     * Set only by signedUpWithGateway; close() stops it when it is present.
     */
    GatewayStandIn gateway;
    SqsStandIn sqs;
    /**
     * configUid and networkKey are filled in by start() from the backend. group, device, bulb and
     * queued all depend on them.
     */
    String configUid;
    int networkKey;
    /**
     * The bearer token from /oauth/token, sent by http() with every backend call. It is still null
     * during the token request itself.
     */
    private String token;
    /**
     * The last screen the launcher chain opened, where logIn begins.
     */
    private Activity landing;

    private Home(BleBulbs bulbs) {
        this.bulbs = bulbs;
        this.mesh = bulbs.mesh;
    }

    /** The app started on a phone with Bluetooth bulbs around, and an account signed up. */
    static Home signedUp() throws Exception {
        return start(false);
    }

    /** The same, with the gateway on the local network, found by the app's discovery. */
    static Home signedUpWithGateway() throws Exception {
        return start(true);
    }

    /**
     * The reset comes before launch, and the gateway is started before launch too, so the
     * discovery the app starts with can find it.
     */
    private static Home start(boolean withGateway) throws Exception {
        AppHost.prepare();
        BleBulbs bulbs = BleBulbs.install();
        newProcess();
        Home home = new Home(bulbs);
        if (withGateway) {
            // The gateway is named by the lower-case stored() form of its MAC: "AA:BB:CC:DD:EE:01"
            // becomes "01eeddccbbaa".
            home.gateway = GatewayStandIn.start(bulbs.mesh, stored(GATEWAY_MAC).toLowerCase());
        } else {
            // Without a gateway, the gateway properties an earlier test left are cleared, so this
            // launch sees none.
            forgetGateway();
        }
        ActivityController<Activity> launcher = AppHost.launch();
        started.add(launcher);
        home.landing = launcher.get();
        // peek leaves the pending intent in place while follow consumes it. The loop follows every
        // screen the chain starts and stops with landing on the last one.
        while (shadowOf(home.landing).peekNextStartedActivity() != null) {
            home.landing = follow(home.landing);
        }
        if (withGateway) {
            // The app's discovery, started with the app, finds the gateway on the local network.
            until(() -> VelnovexNsdManager.sharedManager().getSocketDetailsForMacAddress(stored(GATEWAY_MAC)) != null, 5000);
        }

        Account account = new Account();
        account.emailAddress = home.email;
        account.password = home.password;
        account.firstName = "velnovex";
        account.lastName = "velnovex";
        account.mobile = "";
        account.acceptTerms = true;
        // The callback may run on another thread. The AtomicReference carries "ok" or the
        // exception back, and until polls it for up to 5 s.
        AtomicReference<Object> created = new AtomicReference<>();
        AccountManager.sharedInstance().createAccount(account, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                created.set("ok");
            }

            @Override
            public void onFailure(Exception e) {
                created.set(e);
            }
        });
        until(() -> created.get() != null, 5000);
        // Fails with the exception's text when sign-up reported a failure.
        assertTrue(String.valueOf(created.get()), "ok".equals(created.get()));

        // The backend's side of the same account, to keep the network's lights on it.
        home.token = JsonParser.parseString(home.http("POST", "/oauth/token", "grant_type=password&username="
                        + URLEncoder.encode(home.email, "UTF-8") + "&password=" + URLEncoder.encode(home.password, "UTF-8")))
                .getAsJsonObject().get("access_token").getAsString();
        JsonObject me = JsonParser.parseString(home.http("GET", "/accounts/me", null)).getAsJsonObject();
        // Only the account's first configuration is used, and its uid names the network for every
        // later backend call.
        home.configUid = me.getAsJsonArray("configurations").get(0).getAsJsonObject().get("configurationUid").getAsString();
        // Read from AppHost.backend's stored object for the configuration, not over HTTP.
        home.networkKey = (int) AppHost.backend.object(home.configUid).get("networkKey").getAsLong();
        return home;
    }

    /**
     * Robolectric runs every test in one process, where the app's singletons outlive the test that
     * made them; a phone starting the app has none of them. This forgets what a new process would
     * not have (the activity record, the managers holding a login, a socket or discovered gateways)
     * and gives the new managers what VelnovexApp.onCreate gives them.
     */
    private static void newProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        forgetScreens(app);
        // The old manager is read from its static field rather than through sharedManager(), so a
        // missing one is not created just to be disabled.
        SocketManager socket = (SocketManager) field(SocketManager.class, "instance").get(null);
        if (socket != null) {
            socket.setContext(app);
            socket.disableSocket();
        }
        // Running polling and timers are stopped before the instances are dropped. Once the static
        // fields are null, nothing can reach them to stop them.
        SqsPollManager.sharedInstance().stopPolling();
        BulbManager.sharedInstance().stopNetworkConnectionStatusTimer();
        VelnovexNsdManager discovery = (VelnovexNsdManager) field(VelnovexNsdManager.class, "instance").get(null);
        if (discovery != null) discovery.stopDiscovery();
        // Nulling each static instance field lets the calls below make new managers.
        for (Class<?> manager : new Class<?>[]{ConfigurationManager.class, AccountManager.class, SessionManager.class,
                SocketManager.class, MessageManager.class, ObjectManager.class, CommandsHistoryManager.class,
                ScheduleWriteManager.class, VelnovexNsdManager.class, BulbManager.class}) {
            field(manager, "instance").set(null, null);
        }
        // SqsPollManager is not in that list, so its singleton carries over, and these fields of
        // it are set back to null instead.
        for (String name : new String[]{"mIsPollingEnabled", "mIsWifiOnly", "mConnectInBackground", "mIsSettingFirstTimeFlipped",
                "mBulbConnectivityReceiver"}) {
            field(SqsPollManager.class, name).set(SqsPollManager.sharedInstance(), null);
        }
        // Made here, on the main thread, as the app makes them at its start: a timer of the old
        // managers that is still running must not be the first to ask for one.
        ConfigurationManager.sharedInstance();
        AccountManager.sharedInstance();
        SessionManager.sharedInstance();
        // The new SocketManager gets the application context at once, as the old one did before it
        // was disabled.
        SocketManager.sharedManager().setContext(app);
        MessageManager.sharedInstance();
        ObjectManager.sharedInstance();
        CommandsHistoryManager.sharedInstance();
        ScheduleWriteManager.sharedInstance();
        BulbManager.sharedInstance().init(app);
        VelnovexNsdManager.sharedManager().init(app);
    }

    /**
     * The screens of an earlier run are gone with their process: their windows no longer draw,
     * the app's record of them is empty and nothing of theirs hears the app's local broadcasts.
     */
    private static void forgetScreens(Application app) throws Exception {
        // InternalActivityStack keeps SoftReferences to activities. A reference the garbage
        // collector has cleared yields null and is skipped.
        List<?> record = (List<?>) field(InternalActivityStack.class, "sActivityStack").get(null);
        for (Object ref : record) {
            Activity old = (Activity) ((SoftReference<?>) ref).get();
            // peekDecorView gives null for a window that never made its decor, so only windows
            // that were drawn are removed.
            View decor = old == null ? null : old.getWindow().peekDecorView();
            if (decor != null && decor.isAttachedToWindow()) {
                try {
                    old.getWindowManager().removeViewImmediate(decor);
                } catch (RuntimeException ignored) {
                    // already removed
                }
            }
        }
        record.clear();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        Map<?, ?> receivers = (Map<?, ?>) field(LocalBroadcastManager.class, "mReceivers").get(broadcasts);
        // Receivers and their action index are cleared together inside one lock on the receivers
        // map, so no later local broadcast reaches a screen from the earlier run.
        synchronized (receivers) {
            receivers.clear();
            ((Map<?, ?>) field(LocalBroadcastManager.class, "mActions").get(broadcasts)).clear();
        }
    }

    /**
     * Gives access to a declared field of exactly that class, private ones included. A field that
     * is only inherited is not found and throws NoSuchFieldException.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void forgetGateway() {
        System.clearProperty(GatewayStandIn.HOST_PROPERTY);
        System.clearProperty(GatewayStandIn.PORT_PROPERTY);
        System.clearProperty(GatewayStandIn.MAC_PROPERTY);
    }

    /**
     * The user leaves the app (its screens are closed, cloud control and the gateway link let go)
     * and the stand-ins this test started stop; the next test's phone has none of them.
     */
    void close() {
        // Newest first, so each screen is destroyed before the one that started it. A screen that
        // had already finished throws and is skipped.
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                Activity screen = started.get(i).get();
                View decor = screen.getWindow().peekDecorView();
                started.get(i).pause().stop().destroy();
                // The decor is taken before destroy and removed afterwards if it is still
                // attached, so the window stops drawing.
                if (decor != null && decor.isAttachedToWindow()) screen.getWindowManager().removeViewImmediate(decor);
            } catch (RuntimeException ignored) {
                // a screen that had already finished
            }
        }
        started.clear();
        // Polling is switched off only when it is on.
        if (SqsPollManager.sharedInstance().isPollingEnabled()) SqsPollManager.sharedInstance().setIsPollingEnabled(false);
        SocketManager.sharedManager().disableSocket();
        // The phone lets go of the bulbs, as the app's logout does, and the bulbs go out of reach;
        // the app hears of every lost link while its network is still loaded.
        BulbManager.sharedInstance().stopNetworkConnectionStatusTimer();
        VelnovexSDK.sharedManager().enterDeepSleepMode();
        for (BulbMeshStandIn.Bulb bulb : mesh.bulbs()) bulbs.dropLink(bulb.mac);
        // 200 ms, real and on the looper, for the lost-link callbacks to arrive before the bulbs
        // are taken away below.
        run(200);
        try {
            // These bulbs are no longer near the next phone's scans.
            field(BleBulbs.class, "current").set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Nor does the next phone know these bulbs: its SDK starts empty, with the app's bulb
        // manager as its delegate as at the app's start; what is left of this one tells no one.
        VelnovexSDK.sharedManager().setDelegate(null);
        VelnovexSDK.sharedManager().setRSSIDelegate(null);
        BleBulbs.resetSdkSingletons();
        VelnovexSDK.sharedManager().setDelegate(BulbManager.sharedInstance());
        try {
            forgetScreens(RuntimeEnvironment.getApplication());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (gateway != null) gateway.stop();
        if (sqs != null) sqs.stop();
        // Clears the gateway's host, port and MAC properties and the queue URL property, so the
        // next test's launch sees none of them.
        forgetGateway();
        System.clearProperty(SqsStandIn.URL_PROPERTY);
    }

    /** A group of the network on the backend; returns its uid. */
    String group(int groupId, String name, String defaultColor) throws Exception {
        // A default brightness of 1.0 when none is given.
        return group(groupId, name, defaultColor, 1.0);
    }

    /** A group of the network on the backend, at this default brightness (0..1); returns its uid. */
    String group(int groupId, String name, String defaultColor, double defaultBrightness) throws Exception {
        JsonObject g = new JsonObject();
        g.addProperty("groupId", groupId);
        g.addProperty("name", name);
        g.addProperty("description", name);
        g.addProperty("location", "Other");
        g.addProperty("displayOrder", groupId);
        g.addProperty("defaultColor", defaultColor);
        g.addProperty("defaultBrightness", defaultBrightness);
        // The backend's reply carries the new group's uid, which device() needs to place devices
        // in the group.
        return JsonParser.parseString(http("POST", "/configurations/" + configUid + "/groups", g.toString()))
                .getAsJsonObject().get("uid").getAsString();
    }

    /** A device of a group on the backend; returns its uid. */
    String device(String groupUid, int deviceId, String name, String mac, int model) throws Exception {
        JsonObject d = new JsonObject();
        d.addProperty("deviceId", deviceId);
        d.addProperty("name", name);
        // The MAC goes to the backend in stored() form, as the app keeps it, and the model is sent
        // as a string.
        d.addProperty("macAddress", stored(mac));
        d.addProperty("model", String.valueOf(model));
        return JsonParser.parseString(http("POST", "/groups/" + groupUid + "/devices", d.toString()))
                .getAsJsonObject().get("uid").getAsString();
    }

    /**
     * The network's gateway (model 87) in a group of its own, as the gateway set-up leaves it; the
     * gateway names itself after its BSP version.
     */
    void gatewayGroup(int groupId, int bspVersion) throws Exception {
        String uid = group(groupId, "Gateway", "FFFFFF00");
        // The gateway device takes the group's id as its device id.
        device(uid, groupId, String.valueOf(bspVersion), GATEWAY_MAC, 87);
    }

    /**
     * How the app keeps a MAC address: the twelve hex digits of the bytes as the SDK orders them
     * (last octet first), e.g. "C0:FF:EE:00:00:01" is kept as "010000EEFFC0".
     */
    static String stored(String mac) {
        String[] o = mac.split(":");
        StringBuilder sb = new StringBuilder();
        // Upper case is applied per octet, so lower-case input gives the same result.
        for (int i = o.length - 1; i >= 0; i--) sb.append(o[i].toUpperCase());
        return sb.toString();
    }

    /** A bulb of this network near the phone. */
    BulbMeshStandIn.Bulb bulb(String mac, int nodeId, int... groups) {
        // Uses networkKey, so it works only after start() has read it. The bulb is commissioned as
        // nodeId into each listed group.
        return bulbs.add(mac).commissioned(networkKey, nodeId, groups);
    }

    /** Messages the app left in the network's cloud queue (for the gateway), as the backend holds them. */
    String queued() throws Exception {
        // The raw reply text, which callers search with contains.
        return http("GET", "/queues/" + configUid + "/messages", null);
    }

    /** Logs in on the landing screen's login and returns the home screen the app opens. */
    Activity logIn() {
        // landing is the screen start() ended on, and its login button opens the login screen.
        landing.findViewById(R.id.btn_login).performClick();
        Activity login = follow(landing);
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // Login goes through the backend, so up to 10 s is allowed before the next screen is
        // started.
        until(() -> shadowOf(login).peekNextStartedActivity() != null, 10000);
        return follow(login);
    }

    /** Starts the activity an intent names, as the system does for startActivity. */
    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) {
        // A null intent means the previous screen started nothing, and the test fails here.
        assertNotNull("no activity started", intent);
        try {
            Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            // Builds the activity and takes it through its start-up to a resumed, visible window,
            // so isShown can be true for its views.
            ActivityController<Activity> controller = Robolectric.buildActivity(type, intent).setup().visible();
            // Recorded so that close() destroys it.
            started.add(controller);
            run(50);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts what the activity started last (startActivity or startActivityForResult). */
    static Activity follow(Activity from) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each started screen
        // is followed only once.
        return start(shadowOf(from).getNextStartedActivity());
    }

    String http(String method, String path, String body) throws Exception {
        // No body means no content type. /oauth requests are form-encoded, and all others are
        // JSON.
        String type = body == null ? null : path.startsWith("/oauth") ? "application/x-www-form-urlencoded" : "application/json";
        return AppHost.call(method, path, body, type, token);
    }

    /** Lets the app run (main looper and its clock, background threads) until the condition holds; bounded. */
    static void until(BooleanSupplier condition, long millis) {
        // The deadline is wall-clock time. Each turn sleeps 20 ms and advances the looper 20 ms,
        // so the looper's clock keeps pace with real time.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            run(20);
        }
        // The condition is asked once more after the loop, so one met on the last turn still
        // passes.
        assertTrue("condition not met within " + millis + " ms", condition.getAsBoolean());
    }

    /** Like until, while the bulbs keep advertising (as bulbs do, a few times a second). */
    void untilAdvertising(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            bulbs.advertise();
            // Up to ten turns of 20 ms, about 200 ms, between advertisements, cut short once the
            // condition holds.
            for (int i = 0; i < 10 && !condition.getAsBoolean(); i++) run(20);
        }
        assertTrue("condition not met within " + millis + " ms", condition.getAsBoolean());
    }

    /** Lets about this many milliseconds pass for the app: real time for its threads, the same on the main looper's clock. */
    static void run(long millis) {
        try {
            // Sleeping lets the app's background threads work in real time. An interrupt is kept
            // on the thread rather than lost.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // idleFor then moves the paused main looper's clock by the same amount and runs every task
        // that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets this much time pass on the main looper's clock, about ten times faster in real time:
     * for the app's own timers (progress dialogs, repeats) that nothing outside waits on.
     */
    static void pass(long millis) {
        // Whole steps of 50 ms, rounded up: pass(20) moves the clock 50 ms and pass(890) moves it
        // 900 ms, each step costing 5 ms of real time.
        for (long t = 0; t < millis; t += 50) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The row of a list that shows this text. */
    static View row(RecyclerView list, String text) {
        // Only the list's current children are searched, which are the rows laid out on screen. A
        // row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row of " + list + " shows " + text);
    }

    static boolean shows(View v, String text) {
        // contentEquals compares the characters, whatever CharSequence type the TextView holds.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        // Searches depth-first through nested groups, so the text may sit in any descendant of the
        // row.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The drawer of the home screen opened, and its entry with this title tapped. */
    static void drawer(Activity home, String entry) {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer opens without animation, so 50 ms is enough before its entry is tapped.
        run(50);
        click(row(home.findViewById(R.id.rv_menu), entry));
    }

    /** On the home screen: the group's row tapped, then the drawer's control with this title; returns the screen it opens. */
    static Activity openControl(Activity home, String group, String control) {
        // The group's row is tapped before the drawer entry. The screen returned is the one the
        // drawer tap started.
        click(row(home.findViewById(R.id.rv_dashboard), group));
        drawer(home, control);
        return follow(home);
    }

    /** The row at this position of a horizontal list of controls, scrolled into view. */
    static View control(RecyclerView list, int position) {
        // Scrolling only asks for a layout, and the 50 ms lets that pass run so findViewByPosition
        // can return the row.
        list.scrollToPosition(position);
        run(50);
        View row = list.getLayoutManager().findViewByPosition(position);
        assertNotNull("control " + position + " not shown", row);
        return row;
    }

    /** A finger held on a button this long (on the app's clock), then lifted. */
    static void hold(View button, long millis) {
        long down = SystemClock.uptimeMillis();
        // Both events share one down time, and the up event's time is read after pass. The press
        // therefore lasts as long as the looper's clock moved.
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // pass rather than run, so the app's repeat timers fire on the looper's clock while the
        // button is held.
        pass(millis);
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        run(50);
    }

    /** The button with this text of the app's dialog on screen. */
    static View dialogButton(FragmentActivity activity, String text) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only YesNoDialog fragments that have a view are searched, and only their yes and no
            // buttons.
            if (f instanceof YesNoDialog && f.getView() != null) {
                for (int id : new int[]{R.id.yes_button, R.id.no_button}) {
                    TextView b = f.getView().findViewById(id);
                    if (b != null && text.contentEquals(b.getText())) return b;
                }
            }
        }
        throw new AssertionError("no dialog button " + text);
    }

    /** The messages of the app's dialogs on screen. */
    static List<String> dialogs(FragmentActivity activity) {
        List<String> out = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // isAdded as well, so a dialog already taken off the fragment manager is not counted.
            if (f instanceof YesNoDialog && f.getView() != null && f.isAdded()) {
                out.add(String.valueOf(((TextView) f.getView().findViewById(R.id.message_textview)).getText()));
            }
        }
        return out;
    }

    /** A user's tap on a view that is on screen. */
    static void click(View v) {
        // A hidden view fails here rather than taking a click a user could not give.
        assertTrue(v + " is not on screen", v.isShown());
        v.performClick();
        run(20);
    }
}
