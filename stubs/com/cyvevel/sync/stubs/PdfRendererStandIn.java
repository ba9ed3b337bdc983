/*
 * Reads page count and sizes by regex from the document's raw text: each "/Type /Page" object
 * takes its own MediaBox, else the file's first, else 612 x 792, and each page looks its size up
 * by index.
 */
package com.cyvevel.sync.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the platform's native PDF engine (pdfium inside android.graphics.pdf), which
 * Robolectric does not have. It reads the document's pages and their MediaBox sizes (in points,
 * as PdfRenderer gives them) and renders every page blank. Tests enable it with
 * {@code @Config(shadows = {PdfRendererStandIn.class, PdfRendererStandIn.PageStandIn.class})}.
 */
@Implements(PdfRenderer.class)
public class PdfRendererStandIn {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

    @RealObject private PdfRenderer real;
    private final List<int[]> pageSizes = new ArrayList<>();
    private boolean closed;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        String text;
        try (InputStream in = new FileInputStream(input.getFileDescriptor())) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) bytes.write(buffer, 0, count);
            text = bytes.toString(StandardCharsets.ISO_8859_1.name());
        }
        if (!text.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
        // Each page object; its own MediaBox, else the first one of the file (inherited), else Letter.
        Matcher fallback = MEDIA_BOX.matcher(text);
        int[] inherited = fallback.find() ? size(fallback) : new int[] {612, 792};
        Matcher page = PAGE.matcher(text);
        while (page.find()) {
            int start = text.lastIndexOf(" obj", page.start());
            int end = text.indexOf("endobj", page.end());
            Matcher box = MEDIA_BOX.matcher(text.substring(Math.max(start, 0), end < 0 ? text.length() : end));
            pageSizes.add(box.find() ? size(box) : inherited);
        }
    }

    private static int[] size(Matcher box) {
        return new int[] {
            (int) (Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
            (int) (Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))};
    }

    @Implementation
    protected int getPageCount() {
        return pageSizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (closed) throw new IllegalStateException("Already closed");
        if (index < 0 || index >= pageSizes.size()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    /** One page: its size from the document, rendered blank. */
    @Implements(PdfRenderer.Page.class)
    public static class PageStandIn {
        private int[] size;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            PdfRendererStandIn document = Shadow.extract(renderer);
            this.size = document.pageSizes.get(index);
            this.index = index;
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        /**
         * Draws nothing and ignores every argument, unlike PdfRenderer, which draws the page's
         * content and rejects a bitmap that is not ARGB_8888.
         */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) {
        }

        /**
         * Does nothing, unlike PdfRenderer.Page.close, which releases the page so the document may
         * open another; openPage here never refuses while a page is open.
         */
        @Implementation
        protected void close() {
        }
    }
}
