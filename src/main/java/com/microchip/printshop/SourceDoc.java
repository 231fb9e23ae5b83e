/*
 * The document being printed: a PDF opened through PdfRenderer over the Uri's file descriptor, or
 * an image decoded by BitmapFactory as a single page. renderPage draws one page into a new white
 * bitmap of the asked width with the page's aspect ratio; callers hand it back through doneWith
 * (SheetRenderer does), or keep it (the preview cache does). PdfRenderer opens one page at a time,
 * so rendering is synchronized between the preview and print threads.
 */
package com.microchip.printshop;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.IOException;
import java.io.InputStream;

public final class SourceDoc {

    private final ParcelFileDescriptor fd;
    private final PdfRenderer pdf;
    private final Bitmap image;

    private SourceDoc(ParcelFileDescriptor fd, PdfRenderer pdf, Bitmap image) {
        this.fd = fd;
        this.pdf = pdf;
        this.image = image;
    }

    /** Opens a PDF (by its %PDF header) or an image; anything else throws IOException. */
    public static SourceDoc open(Context ctx, Uri uri) throws IOException {
        ContentResolver cr = ctx.getContentResolver();
        byte[] head = new byte[5];
        int n;
        try (InputStream in = cr.openInputStream(uri)) {
            if (in == null) throw new IOException(uri.toString());
            n = in.read(head);
        }
        if (n == 5 && "%PDF-".equals(new String(head, "US-ASCII"))) {
            ParcelFileDescriptor fd = cr.openFileDescriptor(uri, "r");
            if (fd == null) throw new IOException(uri.toString());
            try {
                return new SourceDoc(fd, new PdfRenderer(fd), null);
            } catch (IOException | RuntimeException e) {
                fd.close();
                throw e;
            }
        }
        Bitmap bmp;
        try (InputStream in = cr.openInputStream(uri)) {
            bmp = BitmapFactory.decodeStream(in);
        }
        if (bmp == null) throw new IOException("not a PDF or an image");
        return new SourceDoc(null, null, bmp);
    }

    /** The OpenableColumns display name, else the Uri's last path segment. */
    public static String displayName(ContentResolver cr, Uri uri) {
        try (Cursor c = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (Throwable ignored) {
        }
        return uri.getLastPathSegment();
    }

    public int pageCount() {
        return pdf != null ? pdf.getPageCount() : 1;
    }

    public synchronized Bitmap renderPage(int index, int width, boolean antialias) {
        int w = Math.max(1, width);
        if (pdf == null) {
            int h = Math.max(1, Math.round((float) w * image.getHeight() / image.getWidth()));
            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            out.eraseColor(Color.WHITE);
            Paint paint = antialias ? new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG) : null;
            new Canvas(out).drawBitmap(image, null, new Rect(0, 0, w, h), paint);
            return out;
        }
        PdfRenderer.Page page = pdf.openPage(index);
        try {
            int h = Math.max(1, Math.round((float) w * page.getHeight() / page.getWidth()));
            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            out.eraseColor(Color.WHITE);
            page.render(out, null, null, antialias
                    ? PdfRenderer.Page.RENDER_MODE_FOR_PRINT : PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return out;
        } finally {
            page.close();
        }
    }

    /** Frees a bitmap that renderPage returned and the caller no longer draws. */
    public void doneWith(Bitmap b) {
        if (b != null && b != image && !b.isRecycled()) b.recycle();
    }

    public synchronized void close() {
        try {
            if (pdf != null) pdf.close();
            if (fd != null) fd.close();
        } catch (Throwable ignored) {
        }
        if (image != null) image.recycle();
    }
}
