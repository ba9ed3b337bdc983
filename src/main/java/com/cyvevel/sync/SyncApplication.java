/*
 * Sets up process-wide state and keeps a running count of started activities. onCreate gives
 * Toaster the application context, registers for lifecycle callbacks and starts the account
 * settings sync over a session client wrapped in a ClientHolder. Every start and stop adjusts
 * startedActivityCount and then calls the screenshot service, if one is still alive.
 */
package com.cyvevel.sync;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.cyvevel.sync.core.AccountSettingsSync;
import com.cyvevel.sync.core.ClientHolder;
import com.cyvevel.sync.core.SessionClient;
import com.cyvevel.sync.core.Toaster;

import java.lang.ref.Reference;

/**
 * Counts the app's started activities (ScreenshotService hides its floating button while the count
 * is above zero, and is told on every change) and runs the account settings sync.
 */
public final class SyncApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Raised in onActivityStarted and lowered in onActivityStopped; zero means none of the app's
     * activities is started.
     */
    public int startedActivityCount;
    public AccountSettingsSync settingsSync;

    @Override
    public void onCreate() {
        super.onCreate();
        Toaster.context = this;
        registerActivityLifecycleCallbacks(this);
        ClientHolder client = new ClientHolder(new SessionClient(this, 0));
        // The sync never calls its SyncCallback.
        settingsSync = new AccountSettingsSync(this, client, client, null);
        // The first run takes the signed-in account's settings; changes are sent from then on.
        settingsSync.syncRunning = true;
        // A zero delay queues the first run as soon as the application is created.
        settingsSync.scheduleUpload(0L);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivityCount++;
        updateScreenshotOverlay();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount--;
        updateScreenshotOverlay();
    }

    public final void updateScreenshotOverlay() {
        // The service is held through a Reference, so it may already be gone; both a null
        // reference and a cleared one are skipped.
        Reference reference = ScreenshotService.instance;
        ScreenshotService service = reference != null ? (ScreenshotService) reference.get() : null;
        if (service != null) {
            service.hideOverlaysWhenReady();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
