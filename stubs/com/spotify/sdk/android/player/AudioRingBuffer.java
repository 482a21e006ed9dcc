/*
 * Stand-in for the streaming host's player SDK (not served by any registry): a fixed-size,
 * thread-safe ring buffer of PCM samples (shorts). Counts are in samples.
 */
package com.spotify.sdk.android.player;

public class AudioRingBuffer {
    private final short[] mData;
    private int mStart;
    private int mSize;

    public AudioRingBuffer(int capacity) {
        mData = new short[capacity];
    }

    /** Appends up to count samples of src; returns how many fitted. */
    public synchronized int write(short[] src, int count) {
        int n = Math.min(Math.min(count, src.length), mData.length - mSize);
        for (int i = 0; i < n; i++) {
            mData[(mStart + mSize + i) % mData.length] = src[i];
        }
        mSize += n;
        return n;
    }

    /** Copies the oldest samples into dst without removing them; returns how many. */
    public synchronized int peek(short[] dst) {
        int n = Math.min(dst.length, mSize);
        for (int i = 0; i < n; i++) {
            dst[i] = mData[(mStart + i) % mData.length];
        }
        return n;
    }

    public synchronized void remove(int count) {
        int n = Math.max(0, Math.min(count, mSize));
        mStart = (mStart + n) % mData.length;
        mSize -= n;
    }

    public synchronized void clear() {
        mStart = 0;
        mSize = 0;
    }
}
