/*
 * Checks the cloud control switches on the More screen against SqsPollManager, the singleton that
 * keeps them. The test signs in, listens for the local NOTIF_POLLING_ENABLED broadcast, sets both
 * switches off and taps each row by its label. The close step sets both off again because the
 * singleton outlives the test.
 */
package com.velnovex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velnovex.AppHost;
import com.velnovex.data.managers.SqsPollManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The More page's "Cloud control" turns cloud control on and tells the screens that show it
 * (NOTIF_POLLING_ENABLED, sent by VelnovexApp as SqsPollManager's status listener); its "Connect
 * in background" keeps the phone connected in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudControlTest {

    @After
    public void close() {
        // The switches are reset after the test, so later tests start with polling and background
        // connection off.
        AppHost.closeAll();
        SqsPollManager.sharedInstance().setConnectInBackground(false);
        SqsPollManager.sharedInstance().setIsPollingEnabled(false);
    }

    @Test
    public void cloudControlAndConnectInBackgroundAreTurnedOnFromMore() throws Exception {
        Cloud.start();
        Cloud.signIn();
        AtomicInteger enabled = new AtomicInteger();
        // Registered after the sign-in and before the tap, so any announcement the sign-in caused
        // is not counted.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                enabled.incrementAndGet();
            }
        }, new IntentFilter("NOTIF_POLLING_ENABLED"));
        SqsPollManager polling = SqsPollManager.sharedInstance();
        // Both switches start off, so each tap has to turn one on.
        polling.setIsPollingEnabled(false);
        polling.setConnectInBackground(false);

        Activity more = AppHost.more();
        AppHost.tap(more, "Cloud control");
        Cloud.await("the announcement", () -> enabled.get() > 0);
        // Exactly one announcement: a second broadcast for the same tap fails here.
        assertEquals(1, enabled.get());
        assertTrue(polling.isPollingEnabled());
        AppHost.tap(more, "Connect in background");
        // Checked right after the tap, with no wait in between.
        assertTrue(polling.isConnectInBackground());
    }
}
