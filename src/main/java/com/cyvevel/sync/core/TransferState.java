/*
 * An immutable snapshot built either field by field or through the defaults-mask constructor,
 * which always leaves progress at zero.
 */
package com.cyvevel.sync.core;

/**
 * What CloudTransferService publishes about its transfer: whether it runs, the message to show,
 * bytes done of total (total 0 when unknown), a detail (the saved path once a download is done)
 * and the id of the file the transfer belongs to.
 */
public final class TransferState {
    public final boolean active;
    public final String message;
    public final long done;
    public final long total;
    public final String detail;
    public final String fileId;

    public TransferState(boolean active, String message, long done, long total, String detail, String fileId) {
        this.active = active;
        this.message = message;
        this.done = done;
        this.total = total;
        this.detail = detail;
        this.fileId = fileId;
    }

    /**
     * Progress is left at 0 of 0. Bits of defaults mark the arguments left at their defaults:
     * 1 active (false), 2 message, 16 detail and 32 fileId (all "").
     */
    public TransferState(boolean active, String message, String detail, String fileId, int defaults) {
        // Example: defaults 17 (bits 1 and 16) gives active false and detail "" but keeps message
        // and fileId, while defaults 0 keeps every argument; bits 4 and 8 are never tested,
        // because done and total are fixed at 0.
        this((defaults & 1) == 0 && active, (defaults & 2) != 0 ? "" : message, 0L, 0L,
                (defaults & 16) != 0 ? "" : detail, (defaults & 32) != 0 ? "" : fileId);
    }
}
