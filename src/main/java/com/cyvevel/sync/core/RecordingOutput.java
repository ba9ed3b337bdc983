/*
 * Moves a finished recording from its staging file to its destination. commit syncs the staged
 * file to storage, then renames it and returns the destination. When there is nothing to save, it
 * shows a toast and returns null. Each failure path throws before the rename succeeds, so the
 * staged file stays where it was and the error message includes its path. Equality and hashing use
 * both paths.
 */
package com.cyvevel.sync.core;

import java.io.File;
import java.io.FileOutputStream;

public final class RecordingOutput {
    public final File staging;
    public final File destination;

    public RecordingOutput(File staging, File destination) {
        this.staging = staging;
        this.destination = destination;
    }

    public final File commit() {
        try {
            File sourceFile = staging;
            // A missing or zero-length staging file counts as nothing to save, not as an error.
            if (sourceFile.isFile() && sourceFile.length() > 0L) {
                File destinationFile = destination;
                // An existing destination is never overwritten; the commit stops with an
                // IllegalStateException instead.
                if (destinationFile.exists()) {
                    throw new IllegalStateException(StringBuilders.concat("录音文件名已存在，原始录音保留在 ",
                            sourceFile.getPath()));
                }
                // Flush the staged recording to disk before moving it into place.
                FileOutputStream source = new FileOutputStream(sourceFile, true);
                try {
                    source.getFD().sync();
                } catch (Throwable thrown) {
                    // If the sync fails, the stream is closed through CloseUtils and the original
                    // throwable propagates.
                    CloseUtils.closeFinally(source, thrown);
                    throw thrown;
                }
                source.close();
                // renameTo reports failure by returning false rather than throwing, for example
                // when the two paths are on different file systems.
                if (!sourceFile.renameTo(destinationFile)) {
                    throw new IllegalStateException(StringBuilders.concat("无法整理录音文件，原始录音保留在 ",
                            sourceFile.getPath()));
                }
                return destinationFile;

            }
            Toaster.show("没有可保存的录音");
            return null;
        } catch (Throwable thrown) {
            // Checked IOExceptions from the stream pass out unchanged through rethrow, even though
            // commit declares none.
            throw rethrow(thrown);
        }

    }

    public final boolean equals(Object object) {
        boolean equal;
        if (this == object) {
            equal = true;
        } else if (!(object instanceof RecordingOutput)) {
            equal = false;
        } else {
            RecordingOutput output = (RecordingOutput) object;
            if (!this.staging.equals(output.staging)) {
                equal = false;
            } else if (!this.destination.equals(output.destination)) {
                equal = false;
            } else {
                equal = true;
            }
        }
        return equal;
    }

    public final int hashCode() {
        // Combines both hashes as 31 * hash(staging) + hash(destination), matching the two fields
        // that equals compares.
        return staging.hashCode() * 31 + destination.hashCode();
    }

    public final String toString() {
        return "Output(staging=" + staging + ", destination=" + destination + ')';
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
