/*
 * Gates update checks on screen resume: onVisibilityChanged marks the screen active even when it
 * starts nothing. It hands UpdateChecker 0 to the single named background thread only when
 * membership is verified, the scheduler still runs, no check is loading and the last one began
 * over 30 minutes ago.
 */
package com.cyvevel.sync.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The cloud screens' background checks: while the screen is visible and membership is verified,
 * the update host is asked at most every 30 minutes whether a newer version is there
 * (UpdateChecker, then UpdateCheckTask 0).
 */
public final class UpdateCheckScheduler {
    public final Activity activity;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(9));
    /** Cleared for good when the screen is destroyed. */
    public boolean running = true;
    /** Set on every resume, cleared on pause. */
    public boolean active;
    /**
     * Set when a check is queued; while true, no further check starts.
     */
    public boolean loading;
    /** Elapsed-realtime of the last check; 0 lets the next resume check again. */
    public long lastCheckTime;

    public UpdateCheckScheduler(Activity activity) {
        this.activity = activity;
    }

    public final void onVisibilityChanged(boolean verified) {
        this.active = true;
        long now = SystemClock.elapsedRealtime();
        // 1800000 ms is 30 minutes; e.g. last check at 1000000 and now 2500000 differ by 1500000,
        // too soon, so it returns.
        if (!verified || !this.running || this.loading || (this.lastCheckTime != 0 && now - this.lastCheckTime < 1800000L)) {
            return;
        }
        this.loading = true;
        this.lastCheckTime = now;
        this.executor.execute(new UpdateChecker(this, 0));
    }
}
