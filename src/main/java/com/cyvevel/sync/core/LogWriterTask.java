/*
 * Runs one of two writer jobs as a named task. Mode 0, from the one-argument constructor, flushes
 * the owner and returns 0 when flush reports true and -1 otherwise. Mode 1 closes the owner's
 * writer and returns -1.
 */
package com.cyvevel.sync.core;

import java.io.IOException;

public final class LogWriterTask extends NamedTask {
    private final int mode;
    private final Token owner;

    @Override public final long execute() {
        switch (this.mode) {
            case 0:
                try {
                    return this.owner.flush() ? 0L : -1L;
                } catch (IOException error) {
                    this.owner.fail(error);
                    return -1L;
                }
            default:
                this.owner.writer.close();
                return -1;
        }
    }

    public LogWriterTask(Token owner) {
        super(owner.label + " writer", true);
        this.mode = 0;
        this.owner = owner;
    }

    public LogWriterTask(String name, Token owner) {
        super(name, true);
        this.mode = 1;
        this.owner = owner;
    }
}
