/*
 * Runs one blocking POST against the migration endpoint and keeps the answer in fields for the
 * caller to read. callService starts request on a separate thread and joins it, so the getters and
 * public flags hold the result once it returns. request sends the credentials as JSON, accepts
 * only HTTP 200, and copies each answer key into its field. Any failure is logged and leaves the
 * fields as they were. One instance serves one type, and the caller reads the results after
 * callService.
 */
package com.velnovex.manager;

import android.content.Context;

import co.velnovex.logger.Log;

import com.velnovex.data.serviceagents.ServiceAgentBase;
import com.velnovex.data.utils.AppHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Asks the backend about an account's data from the older apps (version 2 and version 3 logins,
 * and how many groups, bulbs and scenes or favourites each holds), or has that data migrated.
 *
 * callService posts {"email", "password"} to {baseUrl}/migration/{type} ("info" or "migrate")
 * and reads the flat answer {"doesVersion2LoginExist", "doesVersion3LoginExist", "group_cnt_2",
 * "bulb_cnt_2", "scene_cnt_2", "group_cnt_3", "bulb_cnt_3", "fav_cnt_3"}. A failed call leaves
 * every flag false and every count 0.
 */
public class MigrationManager {

    private static final String TAG = "MigrationManager";
    /**
     * Used for both the connect and the read timeout, so each phase waits at most 10 s. Because
     * callService joins, its caller waits at least that long.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Written on the request thread. The join in callService makes these writes visible to the
     * caller once it returns normally.
     */
    public boolean doesVersion2LoginExist;
    public boolean doesVersion3LoginExist;

    private int group_cnt_2;
    private int bulb_cnt_2;
    private int scene_cnt_2;
    private int group_cnt_3;
    private int bulb_cnt_3;
    private int fav_cnt_3;

    private final String type;
    private final String email;
    private final String password;

    public MigrationManager(String type, String email, String password) {
        this.type = type;
        this.email = email;
        this.password = password;
    }

    /**
     * Returns once the answer is in, since the callers read the results right after. LoginActivity
     * calls this on the main thread, so the request runs on its own thread and this one waits.
     */
    public void callService(Context context) {
        final String userAgent = AppHelper.getUserAgent(context);
        Thread request = new Thread(() -> request(userAgent), TAG);
        request.start();
        try {
            // Blocks the calling thread, the main thread when LoginActivity calls this, until
            // request has finished or failed.
            request.join();
        } catch (InterruptedException e) {
            // The interrupt flag is restored. callService then returns without waiting, so the
            // fields may still hold their defaults.
            Thread.currentThread().interrupt();
        }
    }

    private void request(String userAgent) {
        HttpURLConnection connection = null;
        try {
            // For type "info" this posts to baseUrl followed by "/migration/info"; the type is
            // placed in the path as given.
            connection = (HttpURLConnection) new URL(ServiceAgentBase.baseUrl + "/migration/" + type).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", userAgent);
            // The body is a JSON object with just "email" and "password", sent as UTF-8. The
            // stream is closed before the response is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject().put("email", email).put("password", password).toString()
                        .getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode finishes the request and waits for the status line.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, type + " failed with HTTP " + status);
                // Any status other than 200 leaves every field untouched: false and 0 on a fresh
                // instance, or earlier results on a reused one.
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int count;
                // Collects the whole body in 1 KB chunks before parsing, since JSONObject needs
                // the complete text.
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
            }
            // A body that is not a JSON object throws here, before any field is set. The catch
            // below then logs it.
            JSONObject answer = new JSONObject(body.toString("UTF-8"));
            // The opt getters give false or 0 for missing or unusable keys and never throw. Once
            // parsing succeeds, all eight fields are written together.
            doesVersion2LoginExist = answer.optBoolean("doesVersion2LoginExist");
            doesVersion3LoginExist = answer.optBoolean("doesVersion3LoginExist");
            group_cnt_2 = answer.optInt("group_cnt_2");
            bulb_cnt_2 = answer.optInt("bulb_cnt_2");
            scene_cnt_2 = answer.optInt("scene_cnt_2");
            group_cnt_3 = answer.optInt("group_cnt_3");
            bulb_cnt_3 = answer.optInt("bulb_cnt_3");
            fav_cnt_3 = answer.optInt("fav_cnt_3");
            Log.i(TAG, type + ": " + answer);
        } catch (Exception e) {
            // Catches every failure, from a bad URL or timeout to JSON errors, so callService
            // never throws for a failed request.
            Log.e(TAG, type + " failed: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                // Released on every path, including the early return for a non-200 status.
                connection.disconnect();
            }
        }
    }

    public boolean isDoesVersion3LoginExist() {
        return doesVersion3LoginExist;
    }

    public int getGroup_cnt_2() {
        return group_cnt_2;
    }

    public int getBulb_cnt_2() {
        return bulb_cnt_2;
    }

    public int getScene_cnt_2() {
        return scene_cnt_2;
    }

    public int getGroup_cnt_3() {
        return group_cnt_3;
    }

    public int getBulb_cnt_3() {
        return bulb_cnt_3;
    }

    public int getFav_cnt_3() {
        return fav_cnt_3;
    }
}
