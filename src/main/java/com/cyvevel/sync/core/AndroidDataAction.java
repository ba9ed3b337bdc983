package com.cyvevel.sync.core;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.cyvevel.sync.AndroidDataActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * AndroidDataActivity's buttons, by kind: 0 and 3 back to the list; 1, 4 and 11 ask for a folder
 * grant; 2, 6 and 7 go back; 5 and 8 read the folder again; 9 and 10 the previous and next page.
 * Kind 12 is the background read of the folder: its entries, folders first, then by name.
 */
public final class AndroidDataAction implements ActionCallback {
    public final AndroidDataActivity activity;
    public final int kind;

    public AndroidDataAction(AndroidDataActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
            case 3:
                activity.showEntries();
                return Unit.INSTANCE;
            case 1:
            case 4:
            case 11:
                activity.requestTreeAccess();
                return Unit.INSTANCE;
            case 2:
            case 6:
            case 7:
                activity.onBackPressed();
                return Unit.INSTANCE;
            case 5:
            case 8:
                activity.loadDirectory();
                return Unit.INSTANCE;
            case 9:
                activity.pageIndex = Math.max(0, activity.pageIndex - 20);
                activity.showEntries();
                return Unit.INSTANCE;
            case 10:
                activity.pageIndex += 20;
                activity.showEntries();
                return Unit.INSTANCE;
            default: {
                SessionStore documents = activity.documents;
                String directory = activity.directory;
                Uri tree = documents.resolveDirectory(directory);
                if (tree == null) {
                    throw new SecurityException(directory);
                }
                Cursor cursor = ((ContentResolver) documents.resolver).query(
                        DocumentsContract.buildChildDocumentsUriUsingTree(tree, "primary:" + directory),
                        new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_SIZE},
                        null, null);
                if (cursor == null) {
                    throw new IllegalStateException("无法读取目录");
                }
                List entries = new ArrayList();
                try {
                    while (cursor.moveToNext()) {
                        String documentId = cursor.getString(0);
                        entries.add(new AndroidDataEntry(cursor.getString(1), documentId.substring(documentId.indexOf(':') + 1),
                                cursor.isNull(3) ? 0L : cursor.getLong(3), documentId, cursor.getString(2)));
                    }
                } finally {
                    cursor.close();
                }
                return CollectionUtils.sortedWith(entries, new CaseInsensitiveNameComparator(new FileComparator(0)));
            }
        }
    }
}
