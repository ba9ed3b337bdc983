/*
 * Defines the contract each drive implementation meets for listing, renaming, trashing,
 * downloading and uploading on one signed-in account. Nodes passed in are those that listFolder
 * returned. The folder ids and the "" first cursor follow each drive's own scheme.
 */
package com.cyvevel.sync.core;

import java.io.File;

/**
 * A signed-in drive: what CloudDriveActivity lists and changes and what CloudTransferService moves.
 * getProvider is the drive, getName the account's name, listFolder a page of a folder.
 */
public interface CloudSession {
    /**
     * Tells callers which drive's rules, such as rootId and hosts, apply to this session.
     */
    CloudProvider getProvider();

    /** Checks the credentials by listing the root, and answers the account's name. */
    String getName();

    /** A page of the folder's entries; cursor is "" for the first page. */
    FilePage listFolder(String folderId, String cursor);

    /**
     * Resolves where a file's bytes can be fetched. The copy job's download step depends on it.
     */
    DownloadLink fetch(CloudNode node) throws Exception;

    /**
     * Renames in place on the drive; the node passed in keeps its old name field.
     */
    void rename(CloudNode node, String name);

    /** Moves the node to the drive's recycle bin. */
    void moveToRecycleBin(CloudNode node);

    /** Uploads file into the folder parentId under name, reporting bytes sent to listener. */
    void uploadFile(File file, String parentId, String name, ProgressListener listener) throws Exception;
}
