/*
 * Called from a transfer loop with running byte counts. Each call replaces CloudTransferService's
 * static transferState with a new active TransferState, which readers such as PollTask pick up.
 */
package com.cyvevel.sync.core;

import android.app.NotificationManager;
import android.content.Context;

import com.cyvevel.sync.cloud.CloudTransferService;

/**
 * Publishes a transfer's bytes done of total as CloudTransferService's state, refreshing its
 * notification at most twice a second.
 */
public final class ProgressListener {
    public final CloudTransferService service;
    public final CloudProvider provider;
    public final int kind;

    public ProgressListener(CloudTransferService service, CloudProvider provider, int kind) {
        this.service = service;
        this.provider = provider;
        this.kind = kind;
    }

    public final void onProgress(long done, long total) {
        CloudTransferService service = this.service;
        // Once the service has stopped, reports are ignored, so a late callback cannot bring the
        // state back to active.
        if (service.stopped) return;
        CloudTransferService.transferState = new TransferState(true, "正在从" + provider.title + "传输…", done, total, "", service.requestId);
        long now = System.currentTimeMillis();
        // lastNotifiedAt lives on the service. A call at 1300 ms after a notification at 1000 ms
        // updates the state but skips the notification.
        if (now - service.lastNotifiedAt >= 500L) {
            service.lastNotifiedAt = now;
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(CloudTransferService.NOTIFICATION_ID, service.buildNotification());
        }
    }
}
