/*
 * Counts a millisecond budget down in fixed steps on an Android Handler, subtracting only while
 * started. initialize schedules the first tick from the constructor, and start and stop only flip
 * the flag, so ticks keep polling every interval while stopped. For example, 2500 with interval
 * 1000 goes to 1500, 500 and then -500, and the next started tick logs "finished" and stops
 * rescheduling.
 */
package com.drateria.sdk.support.help;

import android.os.Handler;
import android.util.Log;

public class CustomCountDownTimer {

    private static final String LOG_TAG = CustomCountDownTimer.class.getName();
    private long millis;
    private long interval;

    private boolean isStarted;

    public CustomCountDownTimer(long millis, long interval) {
        this.millis = millis;
        this.interval = interval;
        this.isStarted = false;
        initialize();
    }

    public boolean isStarted(){
        return this.isStarted;
    }

    public void stop(){
        this.isStarted = false;
    }

    public long getCurrentTime(){
        return this.millis;
    }

    public void start(){
        this.isStarted = true;
    }

    public void initialize(){

        // Handler() binds to the calling thread's Looper, so the timer must be built on a thread
        // that has one.
        final Handler handler = new Handler();
        Log.v(LOG_TAG, "starting");
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isStarted) {
                    // Checked before subtracting, so the count can end below zero when millis is
                    // not a multiple of interval.
                    if (millis <= 0) {
                        Log.v(LOG_TAG, "finished");
                        return;
                    }

                    millis -= interval;
                    handler.postDelayed(this, interval);
                } else {
                    handler.postDelayed(this, interval);
                }
            }
        }, interval);
    }

}
