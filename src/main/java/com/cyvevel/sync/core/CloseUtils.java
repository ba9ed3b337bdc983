/*
 * Closes a resource at the end of a block the way try-with-resources does. A close error is thrown
 * when the block succeeded and is attached as suppressed when it failed, so the first error is
 * never hidden.
 */
package com.cyvevel.sync.core;

/** Closing a resource after its use ended, with or without an exception. */
public final class CloseUtils {
    private CloseUtils() {}

    /**
     * Closes resource. After a failure (cause not null) an exception from close is added to cause
     * as suppressed, so cause is what the caller rethrows.
     */
    public static void closeFinally(AutoCloseable resource, Throwable cause) {
        if (resource == null) {
            return;
        }
        if (cause == null) {
            try {
                resource.close();
            } catch (Exception e) {
                // An exception from close is rethrown as it is, even a checked one, without being
                // wrapped or declared.
                CloseUtils.<RuntimeException>rethrow(e);
            }
            return;
        }
        try {
            resource.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }

    /** Throws t as it is, checked or not. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable t) throws T {
        // The cast has no effect at run time, so t is thrown with its real type.
        throw (T) t;
    }
}
