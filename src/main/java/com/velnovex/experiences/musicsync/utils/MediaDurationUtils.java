/*
 * Maps a playback position to a whole seek-bar percent and back, clamping both directions to 0-100
 * so a position past the end or a negative value never moves the bar off its range.
 */
package com.velnovex.experiences.musicsync.utils;

/**
 * Converts between a playback position and a 0-100 seek bar value.
 */
public class MediaDurationUtils {

    private MediaDurationUtils() {
    }

    /**
     * The share of total that current has played, in whole percent from 0 to 100. A track with
     * no known length gives 0.
     */
    public static int getProgressPercentage(long currentDuration, long totalDuration) {
        if (totalDuration <= 0) {
            return 0;
        }
        // Multiplies before dividing so integer division keeps precision: 45000 of 180000 ms gives
        // 4500000 / 180000 = 25.
        long percentage = currentDuration * 100 / totalDuration;
        return (int) Math.max(0, Math.min(100, percentage));
    }

    /**
     * The position in milliseconds that a seek bar value (0-100) stands for in a track of
     * totalDuration milliseconds.
     */
    public static long progressToTimer(int progress, long totalDuration) {
        return totalDuration * Math.max(0, Math.min(100, progress)) / 100;
    }
}
