/*
 * Drives the app from launch to the screen it settles on and saves a picture of it. The first
 * activity comes from AppHost.launch, or from the class named by the activity property. Every
 * activity start a screen asks for is then followed until none is pending. With a login property
 * and the landing screen reached, the account is created on the backend, the login form is filled
 * and submitted, and starts are followed again. Last, the window's decor view is drawn into a
 * bitmap, which native graphics mode makes real pixels, and written as a PNG.
 */
package com.velnovex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric from the manifest's launcher (or the activity named by
 * -Dactivity=...), with the stand-ins running, logs in when given -Dlogin=email:password, follows the screens it opens by itself, and saves a
 * screenshot of the screen it reaches to target/screenshots/. Not a test: run it with
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.prepare();
        String name = System.getProperty("activity");
        Activity activity;
        if (name == null || name.isEmpty()) {
            activity = AppHost.launch().get();
        } else {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(name);
            activity = AppHost.start(type, new Intent()).get();
        }
        Activity shown = activity;
        // Robolectric only records an activity's startActivity intent, so a screen that moves on
        // by itself, such as a launcher that forwards, is followed here until the shown screen
        // asks for nothing more.
        while (org.robolectric.Shadows.shadowOf(shown).peekNextStartedActivity() != null) {
            shown = AppHost.follow(shown).get();
        }
        String login = System.getProperty("login");
        if (login != null && shown instanceof com.velnovex.activities.LandingPageActivity) {
            // The account exists on the backend (made there as another phone would); the user logs in.
            String[] cred = login.split(":", 2);
            AppHost.call("POST", "/accounts", "{\"email\":\"" + cred[0] + "\",\"password\":\"" + cred[1] + "\"}", "application/json", null);
            shown.findViewById(com.velnovex.blueroots.R.id.btn_login).performClick();
            shown = AppHost.follow(shown).get();
            ((android.widget.EditText) shown.findViewById(com.velnovex.blueroots.R.id.et_email)).setText(cred[0]);
            ((android.widget.EditText) shown.findViewById(com.velnovex.blueroots.R.id.et_password)).setText(cred[1]);
            shown.findViewById(com.velnovex.blueroots.R.id.btn_login).performClick();
            // Waits at most 20 s of wall-clock time for the login answer to make the screen start
            // another one, idling the app between checks; if nothing starts, the login screen
            // itself is the one captured.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                    && org.robolectric.Shadows.shadowOf(shown).peekNextStartedActivity() == null; ) {
                AppHost.idle();
            }
            while (org.robolectric.Shadows.shadowOf(shown).peekNextStartedActivity() != null) {
                shown = AppHost.follow(shown).get();
            }
        }
        View root = shown.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a window that was never laid out gives a
        // 1×1 image instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        // The file is named after the screen's simple class name, so a later run that reaches the
        // same screen overwrites it.
        File png = new File(dir, shown.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Reached " + shown.getClass().getName() + "; screenshot " + png.getAbsolutePath());
    }
}
