/*
 * One place that maps a Throwable to the text a screen shows; the checks run in order, cancel
 * first.
 */
package com.cyvevel.sync.core;

import java.io.IOException;
import java.util.concurrent.CancellationException;

/** The text the screens show for an error. */
public final class ErrorMessages {
    private ErrorMessages() {}

    /**
     * The error's own message; a cancel, a network failure without a drive's answer, or an error
     * without a message get a fixed text.
     */
    public static String describe(Throwable error) {
        if (error instanceof CancellationException) {
            return "已取消";
        }
        // HttpException is excluded because it carries the drive's answer, so its own message is
        // shown instead of the network text.
        if (error instanceof IOException && !(error instanceof HttpException)) {
            return "网络连接失败，请检查网络后重试";
        }
        String message = error.getMessage();
        // A message of only whitespace counts as none; "  " gives the fixed text.
        return message == null || message.trim().isEmpty() ? "操作失败，请重试" : message;
    }
}
