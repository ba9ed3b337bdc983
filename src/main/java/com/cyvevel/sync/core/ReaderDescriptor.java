package com.cyvevel.sync.core;

/** What ShareActivity shares (ResultHandler 3): the name the file gets on the share service and the phone. */
public final class ReaderDescriptor {
    public final String remotePath;

    public ReaderDescriptor(String remotePath) {
        this.remotePath = remotePath;
    }
}
