/*
 * Creates threads whose names come from kind, so each executor's thread can be told apart; the
 * switch maps kind numbers to fixed names.
 */
package com.cyvevel.sync.core;

import java.util.concurrent.ThreadFactory;

/** Gives the threads of a single-thread executor the name of its kind. */
public final class NamedThreadFactory implements ThreadFactory {
    /**
     * Kinds 0 to 4 and 7 to 9 have their own names; 5, 6 and any other value get the default name.
     */
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        String name;
        switch (this.kind) {
            case 0:
                name = "sync-account";
                break;
            case 1:
                name = "sync-io";
                break;
            case 2:
                name = "sync-worker";
                break;
            case 3:
                name = "sync-query";
                break;
            case 4:
                name = "sync-screenshot";
                break;
            case 7:
                name = "sync-transfer";
                break;
            case 8:
                name = "sync-share";
                break;
            case 9:
                name = "sync-update";
                break;
            default:
                name = "sync-settings";
                break;
        }
        // The Thread constructor takes daemon status and priority from the thread that calls
        // newThread.
        return new Thread(runnable, name);
    }
}
