/*
 * Extends the rescue screen so that every deleted device found is queued and then connected and
 * reset with no user action, one device at a time. resetNext takes the next MAC, connects it and
 * calls the inherited onReset. The overridden onDeviceReset ends each attempt, whether connecting
 * or resetting failed, updates the counts and starts the next one.
 */
package com.velnovex.activities;

import android.os.Bundle;
import android.widget.TextView;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.serviceagents.ServiceAgentCallback;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * The rescue screen without the choices: every device found that this network no longer holds is
 * connected and reset to factory settings, one at a time, and leaves the list once reset.
 */
public class ResetDeletedDeviceActivity extends RescueDeletedDeviceActivity {

    private static final String LOG_TAG = ResetDeletedDeviceActivity.class.getSimpleName();

    /**
     * Holds the MACs waiting their turn; a MAC is never queued twice, nor queued while it is being
     * reset.
     */
    private final Queue<String> mResetQueue = new ArrayDeque<>();
    /**
     * The MAC being connected or reset now, or null when idle. It is what keeps the attempts to
     * one at a time.
     */
    private String mResetting;
    /**
     * Counts only successful resets during this screen's life.
     */
    private int mResetCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.title_textview)).setText("Reset deleted devices");
    }

    @Override
    protected void onDeletedDeviceFound(String mac) {
        super.onDeletedDeviceFound(mac);
        // Scans can report the same device again, so repeats are dropped here instead of queueing
        // it twice.
        if (!mac.equals(mResetting) && !mResetQueue.contains(mac)) {
            mResetQueue.add(mac);
            resetNext();
        }
    }

    private void resetNext() {
        if (mResetting != null || mResetQueue.isEmpty()) {
            return;
        }
        mResetting = mResetQueue.poll();
        final String mac = mResetting;
        BulbManager.sharedInstance().connectBulb(Device.stringToMacByteArray(mac), new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                mAdapter.updateDevice(mac);
                // Connected: the inherited onReset shows the progress dialog, resets the device,
                // and ends in onDeviceReset.
                onReset(mac);
            }

            @Override
            public void onFailure(Exception e) {
                Log.w(LOG_TAG, "connect " + mac + " failed: " + e.getMessage());
                // A failed connection ends the attempt like a failed reset, freeing mResetting so
                // the queue moves on.
                onDeviceReset(mac, false);
            }
        });
    }

    /**
     * A device that could not be reset is tried again when the scan reports it next.
     */
    @Override
    protected void onDeviceReset(String mac, boolean success) {
        mResetting = null;
        if (success) {
            mResetCount++;
        }
        // After a successful reset the row is already gone. For example, 2 reset with 1 row left
        // reads "2 devices reset, 1 still to reset."
        mMessage.setText(mResetCount + " devices reset, " + mAdapter.getItemCount() + " still to reset.");
        resetNext();
    }
}
