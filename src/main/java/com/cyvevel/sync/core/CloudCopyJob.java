/*
 * Copies one node from one signed-in drive to another by staging it on local disk. Every input is
 * fixed in public final fields at construction, so one instance describes exactly one copy.
 * copyThrough is the only behaviour: it downloads through the source session with the shared HTTP
 * client and progress listener, checks the transfer service's account, and then uploads through
 * the destination session.
 */
package com.cyvevel.sync.core;

import com.cyvevel.sync.cloud.CloudTransferService;

import java.io.File;

import org.json.JSONObject;

/**
 * The copy job's two steps: the source node is downloaded into a temporary file, then uploaded
 * to the target drive's folder (the plan's "targetFolder", its root by default) under its name.
 */
public final class CloudCopyJob {
    public final CloudSession source;
    public final CloudNode node;
    public final CloudHttpClient request;
    public final ProgressListener progress;
    public final CloudTransferService service;
    public final CloudProvider target;
    public final CloudSession destination;
    public final JSONObject plan;

    public CloudCopyJob(CloudSession source, CloudNode node, CloudHttpClient request, ProgressListener progress,
                          CloudTransferService service, CloudProvider target, CloudSession destination, JSONObject plan) {
        this.source = source;
        this.node = node;
        this.request = request;
        this.progress = progress;
        this.service = service;
        this.target = target;
        this.destination = destination;
        this.plan = plan;
    }

    /**
     * The caller supplies and keeps tempFile. This method does not delete it, and its parent
     * directory is also handed to PathUtils.download.
     */
    public final void copyThrough(File tempFile) throws Exception {
        PathUtils.download(source, node, tempFile, request, tempFile.getParentFile(), progress);
        // Runs after the download and before the upload. If it throws, no upload is attempted and
        // the downloaded file stays in tempFile.
        service.verifyAccountUnchanged();
        // The uploaded file keeps the source node's name. The target folder falls back to
        // target.rootId when the plan has no "targetFolder" key.
        destination.uploadFile(tempFile, plan.optString("targetFolder", target.rootId), node.name, progress);
    }
}
