/*
 * Each toast is a Toaster runnable holding its message and duration, posted to a handler on the
 * main looper and shown when the main thread runs it.
 */
package com.cyvevel.sync.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * show and showLong show a toast from any thread: it is posted to the main thread and shown with
 * the application context, which the application sets when it starts. The other members throw
 * with the message: IllegalStateException (error, fail) or
 * IllegalArgumentException (throwIllegalArgument).
 */
public final class Toaster implements Runnable {
    /**
     * context is read only when run executes, so it must be set before the main thread handles a
     * posted toast.
     */
    public static Context context;

    public final String message;
    public final int duration;

    public Toaster(String message, int duration) {
        this.message = message;
        this.duration = duration;
    }

    public static void show(String message) {
        // A new Handler is made per call. Posting only queues the toast, so show returns at once
        // and the toast appears when the main thread reaches it.
        new Handler(Looper.getMainLooper()).post(new Toaster(message, Toast.LENGTH_SHORT));
    }

    public static void showLong(String message) {
        new Handler(Looper.getMainLooper()).post(new Toaster(message, Toast.LENGTH_LONG));
    }

    /**
     * Declared void, but it never returns normally.
     */
    public static void error(String message) {
        throw new IllegalStateException(message);
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    public static void throwIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    @Override
    public final void run() {
        Toast.makeText(context, this.message, this.duration).show();
    }
}
