package com.cyvevel.sync.core;

import java.io.File;

/**
 * A signed-in drive: what CloudDriveActivity lists and changes and what CloudTransferService moves.
 * getState is the drive, getName the account's name, findEntry a page of a folder, setValue a
 * rename and register a move to the recycle bin.
 */
public interface CloudSession {
    CloudProvider getState();

    /** Checks the credentials by listing the root, and answers the account's name. */
    String getName();

    /** A page of the folder's entries; cursor is "" for the first page. */
    FilePage findEntry(String folderId, String cursor);

    DownloadLink fetch(CloudNode node) throws Exception;

    void setValue(CloudNode node, String name);

    /** Moves the node to the drive's recycle bin. */
    void register(CloudNode node);

    /** Uploads file into the folder parentId under name, reporting bytes sent to listener. */
    void syncFile(File file, String parentId, String name, ProgressListener listener) throws Exception;
}
