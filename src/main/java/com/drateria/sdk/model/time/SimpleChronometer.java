/*
 * Times against SystemClock.elapsedRealtime, which keeps counting during deep sleep. stop makes
 * later readings 0 rather than freezing them, and restart just calls start, which resets the
 * origin.
 */
package com.drateria.sdk.model.time;

import android.os.SystemClock;

/**
 * Measures the milliseconds elapsed since start; 0 while stopped.
 */
public class SimpleChronometer {

    private volatile long startMillis;
    private volatile boolean running;

    public void start() {
        startMillis = SystemClock.elapsedRealtime();
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void restart() {
        start();
    }

    public boolean isRunning() {
        return running;
    }

    public long getElapsedMillis() {
        return running ? SystemClock.elapsedRealtime() - startMillis : 0;
    }
}
