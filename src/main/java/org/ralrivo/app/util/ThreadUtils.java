/*
 * Runs tasks either on a newly started thread or on the main thread through a Handler bound to the
 * main Looper.
 */
package org.ralrivo.app.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils
{
    // Singleton interface

    private static ThreadUtils mSingleton = null;
    synchronized public static ThreadUtils get() {
        if (mSingleton == null) {
            mSingleton = new ThreadUtils();
        }
        return mSingleton;
    }

    /**
     * Each call starts its own new thread.
     */
    public void runInBackground(final Runnable runnable) {
        new Thread() {
            @Override
            public void run() {
                runnable.run();
            }
        }.start();
    }

    public void runInBackgroundAfterDelay(int delayInMilliseconds, final Runnable runnable)
    {
        // The delay is timed on the main thread, which then starts the background thread, so a
        // busy main thread postpones the start.
        runOnUiThreadAfterDelay(delayInMilliseconds, new Runnable() {
            public void run() {
                runInBackground(runnable);
            }
        });
    }

    public void runOnUiThread(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void runOnUiThreadAfterDelay(int delayInMilliseconds, final Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayInMilliseconds);
    }
}
