/*
 * DFU service built on Nordic's DfuBaseService: it gives no notification target, so tapping its
 * notification opens no activity, and onBind throws, so it can only be started, never bound.
 */
package com.velnovex.data.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.IBinder;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // No activity is opened from the notification
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
