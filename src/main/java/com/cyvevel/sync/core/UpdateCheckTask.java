/*
 * Runnable with three stages chosen by type; its four Object fields are cast differently in each
 * stage. Type 0 handles an update check result for an UpdateCheckScheduler. While the scheduler is
 * running and its activity is alive, it opens AppUpdateActivity when a newer version should be
 * shown; otherwise it clears a cached update the installed version has caught up with. Type 1
 * offers a QR session ticket to the account providers of signed sibling apps, then posts a type 2
 * task to the main looper. Type 2 acts on whether a provider accepted.
 */
package com.cyvevel.sync.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cyvevel.oww.update.AppUpdateActivity;

import java.util.List;

public final class UpdateCheckTask implements Runnable {
    /**
     * The fields hold different things per type. For type 0: scheduler, UpdateInfo, installed
     * version, metadata. For type 1: Context, QrSession, SessionClient, DispatchTask. For type 2:
     * accepted flag, SessionClient, QrSession, DispatchTask.
     */
    public final int type;
    public final Object context;
    public final Object data;
    public final Object repository;
    public final Object callback;

    public UpdateCheckTask(Object context, Object data, Object repository,
                           Object callback, int type) {
        this.type = type;
        this.context = context;
        this.data = data;
        this.repository = repository;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                UpdateCheckScheduler controller = (UpdateCheckScheduler) this.context;
                UpdateInfo info = (UpdateInfo) this.data;
                String installedVersion = (String) this.repository;
                String metadata = (String) this.callback;
                Activity activity = controller.activity;
                // loading is cleared first, so it is reset even when the result is dropped below.
                controller.loading = false;
                if (!controller.running || !controller.active
                        || activity.isFinishing() || activity.isDestroyed()) {
                    // A dropped result also zeroes lastCheckTime, so the discarded check leaves no
                    // timestamp behind.
                    controller.lastCheckTime = 0;
                    return;
                }
                // available needs info to be non-null and latestVersion to compare greater than
                // the installed version. Example: with that comparison positive and policy "none",
                // the update is shown only if isForced returns true; any other policy shows it.
                boolean available = info != null && UpdateInfo.compareVersions(info.latestVersion, installedVersion) > 0
                        && (!"none".equals(info.policy) || info.isForced(installedVersion));
                if (available) {
                    // A deferred, non-forced update stays hidden until its deferral time has passed.
                    if (!info.isForced(installedVersion) && info.latestVersion.equals(activity.getSharedPreferences("official_app_update", Activity.MODE_PRIVATE)
                            .getString("deferred", "")) && System.currentTimeMillis() < activity.getSharedPreferences("official_app_update", Activity.MODE_PRIVATE)
                            .getLong("deferred_until", 0)) {
                        return;
                    }
                    // The raw metadata string goes to AppUpdateActivity as the "metadata" extra.
                    activity.startActivity(new Intent(activity, AppUpdateActivity.class)
                            .putExtra("metadata", metadata));
                    return;
                }
                // With no update shown, the cached metadata is checked instead. Checks.clearInstalledUpdate runs
                // only when the cached latest version is not newer than the installed versionName.
                String cached = activity.getSharedPreferences("official_app_update", Activity.MODE_PRIVATE)
                        .getString("metadata", "");
                try {
                    // Any exception from parsing the cached metadata or reading the package info
                    // is swallowed, so this cleanup cannot break the check.
                    UpdateInfo cachedInfo = UpdateInfo.parse(cached, activity.getPackageName());
                    String current = activity.getPackageManager()
                            .getPackageInfo(activity.getPackageName(), 0).versionName;
                    // A null parse result leaves the cache untouched.
                    if (cachedInfo != null && UpdateInfo.compareVersions(cachedInfo.latestVersion, current) <= 0) {
                        Checks.clearInstalledUpdate(activity, cachedInfo);
                    }
                } catch (Exception ignored) {
                }
                return;
            }
            case 1: {
                Context context = (Context) this.context;
                QrSession session = (QrSession) this.data;
                SessionClient client = (SessionClient) this.repository;
                DispatchTask callback = (DispatchTask) this.callback;
                // Holder that carries the loop's outcome to the type 2 stage; it stays false when
                // no provider accepts.
                FlagState accepted = new FlagState();
                // Offer the ticket to the account providers of the sibling apps until one accepts it.
                for (String owner : (List<String>) ListUtils.asList(new String[]{"com.cyvevel.doudizhu", "com.cyvevel.browser",
                        "com.cyvevel.sync", "com.cyvevel.timetable", "com.cyvevel.hideapp",
                        "com.cyvevel.oww.star"})) {
                    // The app's own package is skipped, so it never offers the ticket to itself.
                    if (Checks.areEqual(owner, context.getPackageName())) {
                        continue;
                    }
                    // Only a provider whose app is signed like this one is offered the ticket.
                    ProviderInfo provider = context.getPackageManager().resolveContentProvider(owner + ".account", 0);
                    if (provider == null || context.getPackageManager().checkSignatures(context.getPackageName(), provider.packageName) != PackageManager.SIGNATURE_MATCH) {
                        continue;
                    }
                    try {
                        Bundle request = new Bundle();
                        request.putString("ticket", session.ticket);
                        // Calls method "link" with the caller's package name. A Bundle with
                        // "accepted" true ends the loop, and exceptions from one provider are
                        // swallowed so the next is tried.
                        Bundle response = context.getContentResolver().call(
                                Uri.parse("content://" + owner + ".account"),
                                "link",
                                context.getPackageName()
                                , request
                        );
                        if (response != null && response.getBoolean("accepted")) {
                            accepted.value = true;
                            break;
                        }
                    } catch (Exception ignored) {
                    }
                }
                // A fresh Handler on the main looper moves stage 2 onto the main thread, with the
                // arguments rearranged as (accepted, client, session, callback).
                new Handler(Looper.getMainLooper())
                        .post(new UpdateCheckTask
                                (accepted, client, session, callback, 2));
                return;
            }
            // Runs on the main looper. An accepted ticket is dispatched as ActionTask 4; otherwise
            // ViewUtils.autoLoginStarted is cleared.
            default: {
                FlagState accepted = (FlagState) this.context;
                SessionClient client = (SessionClient) this.data;
                QrSession session = (QrSession) this.repository;
                DispatchTask callback = (DispatchTask) this.callback;
                if (accepted.value) {
                    String ticket = session.ticket;
                    // The DispatchTask is wrapped in CallbackDispatcher 6 before it is handed to
                    // the client along with the ticket action.
                    CallbackDispatcher callbackRet = new CallbackDispatcher(6, callback);
                    client.getClass();
                    client.dispatch(new ActionTask(4, client, ticket), callbackRet);
                } else {
                    // Reached only when no sibling provider accepted the ticket.
                    ViewUtils.autoLoginStarted = false;
                }
            }
        }
    }
}
