/*
 * Runs one action on a listed document for AndroidDataActivity, chosen by actionType. The actions
 * are entering a directory, opening a file in ReaderActivity, starting a background save, and
 * performing that save into the public Downloads folder; any other value enters a directory or
 * shows the entry's action menu. Action 2 does not copy anything itself: it hands a new task with
 * action 3 to activity.runTask, and that task does the copy. Any error from invoke, checked ones
 * included, is passed on unwrapped through sneakyThrow.
 */
package com.cyvevel.sync.core;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.cyvevel.sync.AndroidDataActivity;
import com.cyvevel.sync.ReaderActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.regex.Pattern;

public final class DocumentActionTask implements ActionCallback {
    public final AndroidDataActivity activity;
    public final int actionType;
    public final AndroidDataEntry entry;

    /**
     * Uses action 4, which no case names, so invoke takes the default branch: it enters the entry
     * if it is a directory and otherwise shows the entry's actions.
     */
    public DocumentActionTask(AndroidDataEntry entry, AndroidDataActivity activity) {
        this.actionType = 4;
        this.entry = entry;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.actionType) {
                case 0: {
                    AndroidDataActivity androidDataActivity = this.activity;
                    androidDataActivity.directory = this.entry.path;
                    androidDataActivity.loadDirectory();
                    return Unit.INSTANCE;
                }
                case 1: {
                    AndroidDataActivity androidDataActivity = this.activity;
                    SessionStore documents = androidDataActivity.documents;
                    if (documents == null) {
                        Checks.throwUninitializedProperty("documents");
                        // Ends the branch for the compiler's flow analysis; if the call above
                        // returns normally, throwing null raises a NullPointerException.
                        throw null;
                    }
                    // The reader gets read permission on the document URI.
                    androidDataActivity.startActivity(new Intent(androidDataActivity, ReaderActivity.class).setDataAndType(documents.documentUri(entry.documentId), entry.mimeType).putExtra("display_name", entry.name).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    return Unit.INSTANCE;
                }
                case 2: {
                    // Schedules a separate task with action 3 through runTask, paired with a
                    // DataActivityCallback, and returns at once without waiting for the copy.
                    this.activity.runTask("正在保存文件", new DocumentActionTask(this.activity, this.entry, 3), new DataActivityCallback(this.activity, 1));
                    return Unit.INSTANCE;
                }
                case 3: {
                    SessionStore documents = this.activity.documents;
                    if (documents == null) {
                        Checks.throwUninitializedProperty("documents");
                        throw null;
                    }
                    if (this.entry.isDirectory()) {
                        Toaster.show("请选择单个文件");
                        // Directories are not copied; null is returned instead of a File, as in
                        // the other toast branches below.
                        return null;
                    }
                    // Proceeds only with broad storage access: all-files access on Android 11 and
                    // later, or, on Android 9 and earlier or with legacy storage, a storage root
                    // that can be listed.
                    if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) || ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy()) && Environment.getExternalStorageDirectory().listFiles() != null))) {
                        // Copies go to a sync/Android-data folder under public Downloads, which is
                        // created with its parents if needed.
                        File saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sync/Android-data");
                        if (saveDir.isDirectory() || saveDir.mkdirs()) {
                            // path separators and control characters are not allowed in file names
                            String fileName = Pattern.compile("[\\\\/\\x00-\\x1f]").matcher(this.entry.name).replaceAll("_");
                            if (StringHelpers.isBlank(fileName)) {
                                fileName = "file";
                            }
                            File target = new File(saveDir, fileName);

                            // append " (n)" before the extension until the name is free
                            int copyIndex = 1;
                            // Each pass rebuilds the name from the sanitized fileName, not from
                            // the previous target, so numbers never stack: with report.pdf and
                            // report (1).pdf present, the loop settles on report (2).pdf.
                            while (target.exists()) {
                                String baseName = new File(fileName).getName();
                                // Only the last dot counts, so archive.tar.gz keeps archive.tar as
                                // its base, and a name without a dot keeps all of its text.
                                int lastIndexOf = baseName.lastIndexOf(".", baseName.length() - 1);
                                if (lastIndexOf != -1) {
                                    baseName = baseName.substring(0, lastIndexOf);
                                }
                                String numberedName = baseName.concat(" (" + copyIndex + ")");
                                copyIndex++;
                                String extension = FileUtils.getExtension(new File(fileName));
                                // An empty extension is treated like none, so a dotless name such
                                // as notes becomes notes (1) with no trailing dot.
                                if (extension.length() <= 0) {
                                    extension = null;
                                }
                                if (extension == null) {
                                    extension = "";
                                } else {
                                    extension = ".".concat(extension);
                                }
                                target = new File(saveDir, numberedName + extension);
                            }

                            // Data is written first to a hidden temp file in the same folder, so a
                            // partial copy never carries the final name and the rename stays
                            // within one directory.
                            File tempFile = File.createTempFile(".copy-", ".tmp", saveDir);
                            try {
                                InputStream inputStream = ((ContentResolver) documents.resolver).openInputStream(documents.documentUri(this.entry.documentId));
                                try {
                                    // openInputStream can return null; that case becomes an error,
                                    // so the cleanup below still removes the temp file.
                                    if (inputStream == null) {
                                        throw new IllegalArgumentException("无法读取文件");
                                    }

                                    FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                                    try {
                                        byte[] buffer = new byte[65536];
                                        while (true) {
                                            // Checked once per 64 KiB chunk, so interrupting the
                                            // thread stops the copy with a checked
                                            // InterruptedException, which sneakyThrow passes on.
                                            if (Thread.currentThread().isInterrupted()) {
                                                throw new InterruptedException();
                                            }
                                            int read = inputStream.read(buffer);
                                            if (read < 0) {
                                                break;
                                            }
                                            // keep at least 1 MiB free on the device
                                            if (saveDir.getUsableSpace() > read + 1048576L) {
                                                fileOutputStream.write(buffer, 0, read);
                                            } else {
                                                throw new IllegalStateException("手表存储空间不足");
                                            }
                                        }
                                    } catch (Throwable t) {
                                        CloseUtils.closeFinally(fileOutputStream, t);
                                        throw t;
                                    }
                                    fileOutputStream.close();
                                } catch (Throwable t) {
                                    CloseUtils.closeFinally(inputStream, t);
                                    throw t;
                                }
                                inputStream.close();

                                // The rename is refused if the target name was taken during the
                                // copy, so that file is not replaced.
                                if (target.exists() || !tempFile.renameTo(target)) {
                                    throw new IllegalStateException("无法保存文件");
                                }
                            } catch (Throwable t2) {
                                // Any failure, including interruption or low space, deletes the
                                // partial temp file before the error propagates.
                                tempFile.delete();
                                throw t2;
                            }
                            tempFile.delete();
                            return target;
                        }
                        Toaster.show("无法创建保存目录");
                        return null;
                    }
                    Toaster.show("请先授予公共存储权限");
                    return null;
                }
                default: {
                    if (this.entry.isDirectory()) {
                        AndroidDataActivity androidDataActivity = this.activity;
                        androidDataActivity.directory = this.entry.path;
                        androidDataActivity.loadDirectory();
                    } else {
                        this.activity.showEntryActions(this.entry);
                    }
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable error) {
            // Rethrows the original error as it is instead of wrapping it.
            throw sneakyThrow(error);
        }
    }

    /**
     * Used when the action is chosen explicitly, such as the save action 3 that action 2
     * schedules.
     */
    public DocumentActionTask(AndroidDataActivity androidDataActivity, AndroidDataEntry androidDataEntry, int actionType) {
        this.actionType = actionType;
        this.activity = androidDataActivity;
        this.entry = androidDataEntry;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the throwable leaves unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
