package com.cyvevel.sync.core;

import com.cyvevel.sync.obf.ActivityTask;
import com.cyvevel.sync.cloud.CloudDriveActivity;

/**
 * A drive call of CloudDriveActivity, run once access is granted: work gets a fresh
 * CloudHttpClient on the activity's executor, and its value reaches callback on the UI thread
 * while the generation still matches.
 */
public final class RetryTask implements ActionCallback, Runnable {
    public final int generation;
    public final CloudDriveActivity activity;
    public final ValueFunction work;
    public final ValueFunction callback;
    public CloudHttpClient client;

    public RetryTask(int generation, CloudDriveActivity activity, ValueFunction work, ValueFunction callback) {
        this.generation = generation;
        this.activity = activity;
        this.work = work;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        CloudDriveActivity activity = this.activity;
        // A later page or call has replaced this one while access was checked.
        if (generation != activity.generation || activity.isFinishing() || activity.isDestroyed()) {
            return Unit.INSTANCE;
        }
        client = new CloudHttpClient();
        activity.connection = client;
        activity.downloadFuture = activity.executor.submit(this);
        return Unit.INSTANCE;
    }

    @Override
    public final void run() {
        Object result;
        try {
            result = work.invoke(client);
        } catch (Throwable error) {
            result = new Failure(error);
        }
        activity.runOnUiThread(new ActivityTask(generation, activity, result, callback, 0));
    }
}
