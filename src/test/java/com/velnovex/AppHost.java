package com.velnovex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.velnovex.standin.BackendStandIn;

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
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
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

    /** Destroys the screens still open, so their receivers and posted work end with them. */
    public static void closeAll() {
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<Activity> controller = started.remove(i);
            try {
                if (!controller.get().isDestroyed()) {
                    controller.pause().stop().destroy();
                }
            } catch (RuntimeException e) {
                // a screen of an earlier test's Application that can't step through its lifecycle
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
