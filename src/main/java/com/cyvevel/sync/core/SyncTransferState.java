/*
 * All fields are final and set once in the constructor, so a reply stays unchanged after it is
 * built. Progress within the current file is bytesReceived against fileSize. Progress across the
 * job is completedItems against itemCount.
 */
package com.cyvevel.sync.core;

/**
 * One poll answer of the transfer service: the job's status (pending, scanned, uploading,
 * downloading, ready, completed, failed, cancelled, expired), the current file's name and size,
 * the bytes the phone has sent of it, the job's item count and the items the watch has received,
 * and where the ready file is downloaded from.
 */
public final class SyncTransferState {
    public final String status;
    public final String originalName;
    public final long fileSize;
    public final long bytesReceived;
    public final int itemCount;
    public final int completedItems;
    public final String downloadUrl;

    public SyncTransferState(String status, String originalName, long fileSize, long bytesReceived, int itemCount, int completedItems, String downloadUrl) {
        this.status = status;
        this.originalName = originalName;
        this.fileSize = fileSize;
        this.bytesReceived = bytesReceived;
        this.itemCount = itemCount;
        this.completedItems = completedItems;
        this.downloadUrl = downloadUrl;
    }
}
