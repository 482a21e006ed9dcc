/*
 * Turns accelerometer readings into shake callbacks. onSensorChanged drops weak readings and
 * counts strong ones in a window that restarts when a gap or the whole run is too long. It calls
 * the registered listener once the count is reached, then starts counting afresh.
 */
package com.velnovex.experiences.shake;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Accelerometer listener that reports a shake: at least MIN_MOVES readings whose acceleration
 * (gravity taken out) exceeds MIN_FORCE, each within MAX_PAUSE_MS of the previous one and all
 * within MAX_TOTAL_MS of the first. Register it for Sensor.TYPE_ACCELEROMETER.
 */
public class ShakeEventListener implements SensorEventListener {

    /**
     * 1.2 times gravity, about 11.8 m/s² away from the resting magnitude.
     */
    private static final float MIN_FORCE = 1.2f * SensorManager.GRAVITY_EARTH;
    private static final int MIN_MOVES = 3;
    private static final long MAX_PAUSE_MS = 300;
    private static final long MAX_TOTAL_MS = 1200;

    private OnShakeListener mShakeListener;
    private long mFirstMoveTime;
    private long mLastMoveTime;
    private int mMoveCount;

    public interface OnShakeListener {
        void onShake();
    }

    public void setOnShakeListener(OnShakeListener listener) {
        mShakeListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // An event with a null sensor is let through and treated as an accelerometer reading.
        if (event.sensor != null && event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Subtracts gravity from the vector length, so a phone at rest reads about 0 whichever way
        // it lies.
        double force = Math.abs(Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH);
        if (force < MIN_FORCE) {
            return;
        }
        long now = System.currentTimeMillis();
        // Example: strong readings at 0, 200 and 400 ms fire on the third. If the second came at
        // 350 ms instead, that 350 ms gap restarts the count there.
        if (mMoveCount == 0 || now - mLastMoveTime > MAX_PAUSE_MS || now - mFirstMoveTime > MAX_TOTAL_MS) {
            mFirstMoveTime = now;
            mMoveCount = 0;
        }
        mLastMoveTime = now;
        if (++mMoveCount >= MIN_MOVES) {
            // Resetting here means a longer shake needs three more strong readings before it fires
            // again.
            mMoveCount = 0;
            if (mShakeListener != null) {
                mShakeListener.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
