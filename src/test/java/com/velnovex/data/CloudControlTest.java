package com.velnovex.data;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velnovex.data.managers.SqsPollManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * J32: turning cloud control on tells the screens that show it (NOTIF_POLLING_ENABLED, sent by
 * VelnovexApp as SqsPollManager's status listener).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudControlTest {

    @Test
    public void enablingCloudControlIsAnnounced() throws Exception {
        Cloud.start();
        AtomicInteger enabled = new AtomicInteger();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                enabled.incrementAndGet();
            }
        }, new IntentFilter("NOTIF_POLLING_ENABLED"));
        SqsPollManager polling = SqsPollManager.sharedInstance();
        polling.setIsPollingEnabled(false);

        polling.setIsPollingEnabled(true);
        Cloud.await("the announcement", () -> enabled.get() > 0);
        assertEquals(1, enabled.get());
    }
}
