package com.velnovex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.velnovex.activities.NewHomeActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.experiences.musicsync.MusicService;
import com.velnovex.standin.BackendStandIn;
import com.velnovex.standin.KeyStoreStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app as a phone would: the stand-ins of the hosts it talks to, the permissions and
 * Bluetooth a user grants, and the launcher's intent.
 */
public final class AppHost {
    public static BackendStandIn backend;
    /** The screens started through this class; a later test closes what an earlier one left. */
    private static final java.util.List<ActivityController<Activity>> started = new java.util.ArrayList<>();

    private AppHost() {
    }

    /** Starts the backend stand-in (once per test class loader) and grants what a user grants. */
    public static void prepare() throws Exception {
        if (backend == null) {
            backend = BackendStandIn.start();
        }
        // Other class loaders (another sandbox) may have started their own stand-in.
        System.setProperty(BackendStandIn.URL_PROPERTY, backend.baseUrl());
        // The phone's Android Keystore, which keeps the key of the stored credentials.
        KeyStoreStandIn.install();
        // As a new process has it, no uploads counted as still under way (an earlier test may
        // have ended before the backend answered one).
        java.lang.reflect.Field submits = ConfigurationManager.class.getDeclaredField("openSubmitCount");
        submits.setAccessible(true);
        submits.setInt(ConfigurationManager.sharedInstance(), 0);
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
        // Unless a test binds real services, Robolectric hands a bound service's client a null
        // binder, which no platform client takes: the music service is then not bound at all, so
        // the home screen's player stays unconnected.
        if (!Boolean.getBoolean("robolectric.bindRealServices")) {
            shadowOf(app).declareComponentUnbindable(new ComponentName(app, MusicService.class));
        }
    }

    /** Starts the activity that the manifest's launcher intent names. */
    public static ActivityController<Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return start(type, intent);
    }

    public static ActivityController<Activity> start(Class<Activity> type, Intent intent) {
        ActivityController<Activity> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        controller.setup().visible();
        idle();
        return controller;
    }

    /** The home screen of the user logged in, as the login opens it. */
    @SuppressWarnings("unchecked")
    public static Activity home() {
        Class<Activity> type = (Class<Activity>) (Class<?>) NewHomeActivity.class;
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type)).get();
    }

    /** The network's More list, opened from the home screen's drawer. */
    public static Activity more() {
        Activity home = home();
        tap(home, home.getString(R.string.tab_name_more));
        return follow(home).get();
    }

    /** The home screen showing the Experience screen, opened from its drawer. */
    public static Activity experience() {
        Activity home = home();
        tap(home, "Experience");
        return home;
    }

    /**
     * Taps what shows this text (a button, a row of a list or of the drawer) as a finger does:
     * the nearest clickable view under the finger takes it. Lists are laid out tall enough for
     * every row; a closed drawer is searched too (its rows are there, only invisible).
     */
    public static void tap(Activity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("nothing shows \"" + text + "\" on " + screen.getClass().getSimpleName());
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() == View.GONE) return null;
        if (view instanceof RecyclerView) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 8000);
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Destroys the screens still open, so their receivers and posted work end with them. */
    public static void closeAll() {
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<Activity> controller = started.remove(i);
            if (controller.get().isDestroyed()) {
                continue;
            }
            try {
                controller.pause().stop();
            } catch (RuntimeException e) {
                // a screen of an earlier test's Application that can't step through its lifecycle
            }
            try {
                // Its window goes too, else its lists still lay out (and bind) in later tests.
                controller.destroy();
            } catch (RuntimeException e) {
                // as above
            }
        }
    }

    /** Runs what the main looper and the background threads have posted, a few rounds. */
    public static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity the app has started last, started for real. */
    public static ActivityController<Activity> follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(next.getComponent().getClassName());
            return start(type, next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A call to the backend stand-in's API, as another phone or the test's host makes it: the
     * answer's text, or an IllegalStateException with the answer when it isn't a success.
     */
    public static String call(String method, String path, String body, String type, String bearer) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        if (bearer != null) c.setRequestProperty("Authorization", "Bearer " + bearer);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 300) throw new IllegalStateException(method + " " + path + " -> " + status + " " + text);
            return text;
        }
    }
}
