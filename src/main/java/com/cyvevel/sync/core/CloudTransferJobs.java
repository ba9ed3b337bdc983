/*
 * Starts and cancels cloud transfer jobs by sending Intents to CloudTransferService, and turns a
 * stored provider name back into its CloudProvider. A start is refused while the service's shared
 * transferState says a transfer is active. Cancelling needs no such check.
 */
package com.cyvevel.sync.core;

import android.content.Context;
import android.content.Intent;

import com.cyvevel.sync.cloud.CloudTransferService;

import java.util.UUID;

import org.json.JSONObject;

/**
 * CloudTransferService's jobs (its instance is CloudTransferService.JOBS): starts and cancels
 * them, and reads the provider names that saved state and jobs carry.
 */
public final class CloudTransferJobs {
    /** An unknown name throws IllegalArgumentException. */
    public static CloudProvider parseProvider(String name) {
        // Enum valueOf matches the constant name exactly, case included; a null name throws
        // NullPointerException.
        return CloudProvider.valueOf(name);
    }

    public static void cancelTransfer(Context context) {
        context.startService(new Intent(context, CloudTransferService.class).setAction(CloudTransferService.ACTION_CANCEL));
    }

    /**
     * Starts a job (a download or copy plan) in the service and answers the id its states carry.
     * One transfer runs at a time.
     */
    public final String startCloudJob(Context context, JSONObject job) {
        if (CloudTransferService.transferState.active) {
            throw new IllegalStateException("请先完成或取消传输");
        }
        String id = UUID.randomUUID().toString();
        context.startForegroundService(new Intent(context, CloudTransferService.class)
                .putExtra(CloudTransferService.EXTRA_JOB, job.toString()).putExtra("requestId", id));
        return id;
    }
}
