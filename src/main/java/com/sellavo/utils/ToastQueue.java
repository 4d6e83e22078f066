/*
 * Shows toasts one after another instead of letting them overlap, by delaying each one until the
 * previously queued toasts should have finished. A shared timestamp guarded by lock records when
 * the queue next becomes free. Each toast pushes it forward by 3500 ms for LENGTH_LONG or 2000 ms
 * otherwise.
 */
package com.sellavo.utils;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public final class ToastQueue {

    private final static Object lock = new Object();
    private static final int SHORT_DELAY = 2000;
    private static final int LONG_DELAY = 3500;
    private static long nextAvailableTime = 0;

    public static void enqueue(final Context context, final int resid, final int duration) {
        enqueue(Toast.makeText(context, resid, duration));
    }

    public static void enqueue(final Context context, final String text, final int duration) {
        enqueue(Toast.makeText(context, text, duration));
    }

    public static void enqueue(final Toast toast) {
        long delay;
        synchronized (lock) {
            long time = toast.getDuration() == Toast.LENGTH_LONG ? LONG_DELAY : SHORT_DELAY;
            long currentTimeMillis = System.currentTimeMillis();
            // Example: at now=10000 with nextAvailableTime=11500, a short toast waits 1500 ms and
            // moves nextAvailableTime to 13500. An idle queue shows the toast at once.
            if (nextAvailableTime < currentTimeMillis) {
                delay = 0;
                nextAvailableTime = currentTimeMillis + time;
            }
            else {
                delay = nextAvailableTime - currentTimeMillis;
                nextAvailableTime += time;
            }
        }

        try {
            // The Handler binds to the calling thread's looper, so enqueue must run on a looper
            // thread. Any failure to post or show is swallowed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        toast.show();
                    }
                    catch (Exception e) {
                    }
                }
            }, delay);
        }
        catch (Exception e) {
        }
    }
}
