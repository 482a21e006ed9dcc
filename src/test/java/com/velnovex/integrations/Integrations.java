package com.velnovex.integrations;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnovex.AppHost;
import com.velnovex.VelnovexApp;
import com.velnovex.activities.InternalActivityStack;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.managers.CommandsHistoryManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.MessageManager;
import com.velnovex.data.managers.SessionManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.managers.SqsPollManager;
import com.velnovex.data.models.Account;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.standin.BackendStandIn;
import com.velnovex.standin.SqsStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * What the integration tests share: a user signed up and logged in through the app's own managers
 * against the backend stand-in, bounded waits on the main looper, and the test's own calls to the
 * stand-in (seeding catalogues, setting a subscription record).
 */
final class Integrations {

    /**
     * Used both when signing up and when the test fetches its own password-grant token in token().
     */
    static final String PASSWORD = "secret-123";

    /** The logged-in user's email and the UID of the network (configuration) the app has selected. */
    static String email;
    static String configUid;

    private Integrations() {
    }

    /** The cloud command queue the backend stand-in hands out. */
    static SqsStandIn sqs;
    /**
     * Holds the queue URL property as it was before logIn, so logOut can put it back. When it is
     * null the property keeps this class's queue address after logout.
     */
    private static String otherQueue;
    /** The screens this test started, destroyed at logout. */
    private static final List<ActivityController<Activity>> screens = new ArrayList<>();

    /** Starts the backend stand-in before the first Application of the class is made, so the app reads its address at start. */
    static void startBackend() throws Exception {
        if (AppHost.backend == null) {
            AppHost.backend = BackendStandIn.start();
        }
        if (sqs == null) {
            sqs = SqsStandIn.start();
        }
    }

    /**
     * Grants what a user grants, then signs a new user up and logs in as the sign-up screen does:
     * account, OAuth session, current account, its network made the current configuration.
     */
    static void logIn() throws Exception {
        clicksAccepted();
        AppHost.prepare();
        // The backend stand-in hands out the queue named by this property; another test class may
        // have its own queue stand-in there, so the property is given back at logout.
        otherQueue = System.getProperty(SqsStandIn.URL_PROPERTY);
        System.setProperty(SqsStandIn.URL_PROPERTY, sqs.baseUrl());
        // The app as a phone starts it, to its landing screen: its first screen sets up its managers.
        started(AppHost.launch());
        serverReachable();
        // A previous test's user may leave the process-wide history and cloud control behind.
        CommandsHistoryManager.sharedInstance().onLogout();
        cloudControlOff();
        email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        Account account = new Account();
        account.emailAddress = email;
        account.password = PASSWORD;
        account.firstName = "velnovex";
        account.lastName = "velnovex";
        account.mobile = "";
        account.acceptTerms = true;
        // One holder is reused for every step and cleared after each await. await returns as soon
        // as the holder is non-null, so a leftover value would end the next wait at once.
        AtomicReference<Object> done = new AtomicReference<>();
        AccountManager.sharedInstance().createAccount(account, callback(done));
        await(done, "account created");
        done.set(null);
        SessionManager.sharedInstance().createOAuthSession(email, PASSWORD, callback(done));
        await(done, "session created");
        done.set(null);
        AccountManager.sharedInstance().getCurrentAccount(callback(done));
        // The network the new account belongs to, as the current-account answer reports it. Every
        // later step and test uses it as configUid.
        Account current = (Account) await(done, "current account");
        done.set(null);
        configUid = current.configurationUID;
        ConfigurationManager.sharedInstance().setCurrentConfigUid(configUid);
        ConfigurationManager.sharedInstance().getNewConfigurationByUID(configUid, callback(done));
        await(done, "configuration");
        // The configuration UID and the logged-in flag are also stored in shared preferences
        // before the local configuration is loaded.
        SharedPrefManager.sharedManager().setSharedData("KEY_CURRENT_CONFIG_UID", configUid);
        ConfigurationManager.sharedInstance().loadLocalConfiguration();
        SharedPrefManager.sharedManager().setSharedData("is_logged_in", true);
        shadowOf(Looper.getMainLooper()).idle();
        // What the landing screen started meanwhile is not followed.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
    }

    /**
     * Cloud control is kept in memory by SqsPollManager, which logout leaves as it is: turned off
     * as the More menu's switch does, so no polling outlives the test.
     */
    private static void cloudControlOff() {
        SqsPollManager.sharedInstance().setIsPollingEnabled(false);
        SqsPollManager.sharedInstance().setIsWifiOnly(false);
    }

    /** Keeps a screen this test started, so logout can destroy it; returns it. */
    static Activity started(ActivityController<Activity> screen) {
        // Screens are kept in start order; logOut destroys them newest first.
        screens.add(screen);
        return screen.get();
    }

    /**
     * ButterKnife's click listeners ignore clicks until a runnable posted by the last click has run
     * on the main looper; Robolectric empties that looper between tests, so a test whose last click
     * was not followed by an idle would leave clicks ignored for every later test.
     */
    private static void clicksAccepted() throws Exception {
        // setBoolean with a null target works because the field is static. setAccessible opens it
        // for writing from this class.
        Field enabled = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
    }

    /**
     * Robolectric empties the main looper between tests, which ends ReachabilityManager's own
     * repeating server check; it is run once more here so the app sees the stand-in it reaches.
     */
    private static void serverReachable() throws Exception {
        if (!ReachabilityManager.sharedInstance().isReady()) {
            checkServer(true);
        }
    }

    /** Runs the app's own check of the backend (ReachabilityManager) and waits for the result it expects. */
    static void checkServer(boolean reachable) throws Exception {
        ReachabilityManager reachability = ReachabilityManager.sharedInstance();
        // The private serverCheck runnable is fetched by reflection and run directly on the test
        // thread. The wait then idles the looper until isServerReachable equals the expected
        // value, and fails after 10 s otherwise.
        Field check = ReachabilityManager.class.getDeclaredField("serverCheck");
        check.setAccessible(true);
        ((Runnable) check.get(reachability)).run();
        await(() -> reachability.isServerReachable == reachable, "backend " + (reachable ? "reachable" : "unreachable"));
    }

    private static ServiceAgentCallback callback(AtomicReference<Object> done) {
        return new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                // A null result is stored as TRUE, because await waits for non-null; a success
                // with no value still ends the wait.
                done.set(result != null ? result : Boolean.TRUE);
            }

            @Override
            public void onFailure(Exception e) {
                // A failure is stored as an AssertionError with the request's exception as its
                // cause, so await rethrows it on the test thread.
                done.set(new AssertionError("request failed", e));
            }
        };
    }

    private static Object await(AtomicReference<Object> done, String what) {
        await(() -> done.get() != null, what);
        // The holder has either a result or a wrapped failure. A failure is thrown; anything else
        // is returned to the caller.
        if (done.get() instanceof AssertionError) {
            throw (AssertionError) done.get();
        }
        return done.get();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void await(BooleanSupplier condition, String what) {
        // The deadline uses the wall clock, not the looper's clock. Each round idles the looper,
        // then sleeps 10 ms so the loop does not spin while answers are pending.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the loop carries on until the condition
                // holds or the deadline passes.
                Thread.currentThread().interrupt();
            }
        }
        // One more idle after the condition holds, so tasks posted together with the result have
        // run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The user logs out as the account screen does (its data cleared, its screens finished), so the
     * next test's app starts from its landing screen and sets itself up anew.
     */
    static void logOut() {
        cloudControlOff();
        new VelnovexApp.SessionExpireHandler().clearDataAndNavigateToLandingActivity();
        InternalActivityStack.finishAllActivities();
        shadowOf(Looper.getMainLooper()).idle();
        // A finished screen is destroyed (and leaves the app's activity stack) only when the system
        // destroys it, which Robolectric leaves to whoever started it.
        for (int i = screens.size() - 1; i >= 0; i--) {
            // Newest first, each screen is taken through pause, stop and destroy in lifecycle
            // order.
            screens.get(i).pause().stop().destroy();
        }
        screens.clear();
        AppHost.closeAll();
        shadowOf(Looper.getMainLooper()).idle();
        // The queue property is restored last, and only if it held a value before logIn.
        if (otherQueue != null) {
            System.setProperty(SqsStandIn.URL_PROPERTY, otherQueue);
        }
    }

    /** Runs the main looper until the IFTTT screen's requests have come back (its progress dialog is gone). */
    static void settle(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fragments = ((FragmentActivity) screen).getSupportFragmentManager();
        await(() -> {
            // The screen's progress shows as a fragment tagged ProgressDialogFragment. The screen
            // counts as settled once that fragment is absent or no longer added.
            Fragment progress = fragments.findFragmentByTag("ProgressDialogFragment");
            return progress == null || !progress.isAdded();
        }, "the requests of " + screen.getClass().getSimpleName());
    }

    /**
     * Puts a command on the network's cloud queue as the IFTTT, Alexa or Google service does, then
     * has the app take the queue's messages in (MessageManager.pullMessageFromQueue, what the
     * polling loop calls while a bulb is connected) and waits until it has.
     */
    static void sendCommands(String... bodies) {
        for (String body : bodies) {
            // Each body is enqueued for the current network in argument order. The same string
            // passed twice becomes two messages with the same uid.
            sqs.enqueue(configUid, body);
        }
        AtomicReference<Object> done = new AtomicReference<>();
        // The pull reports through the same callback holder as logIn's steps, so a failed pull
        // fails the test.
        MessageManager.sharedInstance().pullMessageFromQueue(callback(done));
        await(done, "queue pulled");
    }

    /** A command message: its sender, its action and the payload's other fields. */
    static String command(String sender, String action, String extra) {
        // Five minutes ahead of now, cut to the instant's first 19 characters. That keeps the date
        // and time to the second and drops fractional seconds and the trailing Z.
        String expiration = java.time.Instant.now().plusSeconds(300).toString().substring(0, 19);
        // Every call gets a new random uid. extra is spliced in right after the action value, so
        // it must be empty or begin with a comma.
        return "{\"uid\":\"" + UUID.randomUUID() + "\",\"sender\":\"" + sender + "\",\"expiration\":\"" + expiration
                + "\",\"payload\":{\"action\":\"" + action + "\"" + extra + "}}";
    }

    /* ---------------------------------------------------------------- the test's own calls to the stand-in */

    /** A request of the test's own to the backend stand-in, as the logged-in user; returns the JSON answer. */
    static JsonElement backend(String method, String path, String json) throws Exception {
        return request(method, path, json, "application/json", token());
    }

    /** Adds one entry to a catalogue the stand-in serves (POST to its path). */
    static void seed(String path, String json) throws Exception {
        // Seeding sends no bearer token, unlike backend().
        request("POST", path, json, "application/json", null);
    }

    /** Sets the subscription record the stand-in keeps for the current network. */
    static void subscription(String json) throws Exception {
        backend("POST", "/configurations/" + configUid + "/subscription", json);
    }

    /** What the stand-in holds for an applet after the app enabled or disabled it ("userStatus"), or null when nothing reached it. */
    @SuppressWarnings("unchecked")
    static String appletStatus(String id) throws Exception {
        Field field = BackendStandIn.class.getDeclaredField("applets");
        field.setAccessible(true);
        synchronized (AppHost.backend) {
            JsonObject applet = ((java.util.Map<String, JsonObject>) field.get(AppHost.backend)).get(id);
            return applet == null ? null : applet.get("userStatus").getAsString();
        }
    }

    /** Marks the network in the stand-in as one whose commands come through the cloud ("iftttFlag"), as the backend does once a service is linked. */
    static void cloudControlOnInBackend() throws Exception {
        backend("PUT", "/configurations/" + configUid, "{\"iftttFlag\":true}");
    }

    private static String token() throws Exception {
        // Both fields are URL-encoded, so the @ in an email is sent as %40.
        String form = "grant_type=password&username=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(PASSWORD, "UTF-8");
        JsonObject answer = request("POST", "/oauth/token", form, "application/x-www-form-urlencoded", null).getAsJsonObject();
        return answer.get("access_token").getAsString();
    }

    private static JsonElement request(String method, String path, String body, String type, String bearer) throws Exception {
        String text = AppHost.call(method, path, body, type, bearer);
        // A reply with no body becomes an empty JsonObject instead of being parsed.
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
    }
}
