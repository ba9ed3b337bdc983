/*
 * Runs one small reader action on ReaderActivity, chosen by kind. Kinds 0 and 1 return values to
 * the caller, and every other kind returns Unit.INSTANCE.
 */
package com.cyvevel.sync.core;

import android.content.Context;
import android.content.Intent;

import com.cyvevel.sync.ReaderActivity;

/**
 * The reader's small actions, chosen by kind: 0 and 1 give the position store and this
 * document's key in it, 2 hands the file to another app, 3/4 turn the PDF page and 6/7 the text
 * page, 5 starts loading after the first-use guide, 8 leaves the reader.
 */
public final class ReaderAction implements ActionCallback {
    public final ReaderActivity reader;
    public final int kind;

    public ReaderAction(ReaderActivity reader, int kind) {
        this.reader = reader;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return reader.getSharedPreferences("reader_positions", Context.MODE_PRIVATE);
            case 1:
                // The key includes the document's uri, so each document keeps its own saved
                // position.
                return "position:" + reader.descriptor.uri;
            case 2: {
                // The read-grant flag lets the chosen app read the uri.
                Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(reader.descriptor.uri, reader.descriptor.mimeType)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    reader.startActivity(Intent.createChooser(view, "使用其他应用打开"));
                } catch (Throwable e) {
                    reader.showToast("没有可以打开此文件的应用");
                }
                break;
            }
            case 3:
                reader.renderPdfPage(reader.pageIndex - 1); break;
            case 4:
                reader.renderPdfPage(reader.pageIndex + 1); break;
            case 5:
                // Loading runs as a ReaderActionTask of kind 0 on the reader's executor instead of
                // inside the tap itself.
                reader.executor.execute(new ReaderActionTask(reader, 0)); break;
            // A page turn waits while a page is loading; the buttons are disabled at either end.
            case 6:
                if (!reader.pageLoading && reader.currentPage > 0) reader.loadTextAt(reader.currentPage - 1);
                break;
            case 7:
                // Forward turns check only pageLoading here.
                if (!reader.pageLoading) reader.loadTextAt(reader.currentPage + 1);
                break;
            default:
                // Every kind without its own branch, 8 included, finishes the reader.
                reader.finish(); break;
        }
        return Unit.INSTANCE;
    }
}
