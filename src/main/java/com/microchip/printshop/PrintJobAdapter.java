/*
 * Serves the plan's finished sheets to the Android print framework. onLayout stores the chosen
 * print attributes and reports a page count equal to plan.totalSheets(). onWrite then uses those
 * stored attributes for the sheet size, expands the requested ranges into sheet indices, draws
 * each sheet onto a white PDF page through SheetRenderer, and writes the PDF to the destination
 * descriptor. Any throwable during writing goes to onWriteFailed, and the finally block closes
 * both the stream and the document.
 */
package com.microchip.printshop;

import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands Android a finished-sheet PDF when a real print is started.
 *
 * Each sheet is drawn by {@link SheetRenderer}.
 */
public class PrintJobAdapter extends PrintDocumentAdapter {

    private final SourceDoc doc;
    private final PagePlan plan;
    /**
     * Set by onLayout and read by onWrite; if it is still null, sheetSizePoints falls back to A4.
     */
    private PrintAttributes attributes;

    public PrintJobAdapter(SourceDoc doc, PagePlan plan) {
        this.doc = doc;
        this.plan = plan;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback,
                         Bundle metadata) {
        // Stored before the cancellation check, so a cancelled layout still records the latest
        // attributes.
        attributes = newAttributes;

        if (cancellationSignal != null && cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        // The page count is finished sheets across all copies, not source pages.
        PrintDocumentInfo info = new PrintDocumentInfo
                .Builder("microchip-sheets.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(plan.totalSheets())
                .build();

        // Report the layout as changed only when the attributes differ.
        boolean changed = oldAttributes == null || !oldAttributes.equals(newAttributes);
        callback.onLayoutFinished(info, changed);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        PdfDocument pdf = new PdfDocument();
        FileOutputStream out = null;
        try {
            float[] size = sheetSizePoints(attributes);
            float widthPt = size[0], heightPt = size[1];

            List<Integer> wanted = expand(pages);
            for (int sheet : wanted) {
                // A cancel stops drawing further sheets and writes nothing.
                if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    return;
                }

                // PDF page sizes are whole points, so the float size is rounded; the page number
                // is 1-based while sheet is 0-based.
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo
                        .Builder(Math.round(widthPt), Math.round(heightPt), sheet + 1)
                        .create();
                PdfDocument.Page page = pdf.startPage(pageInfo);
                try {
                    // The page is filled white before drawing. The finally block finishes the page
                    // even if drawing throws, because PdfDocument requires each started page to be
                    // finished before the next startPage.
                    page.getCanvas().drawColor(Color.WHITE);
                    SheetRenderer.drawSheet(page.getCanvas(), widthPt, heightPt,
                            sheet, plan, doc, SheetRenderer.PRINT_DPI, true);
                } finally {
                    pdf.finishPage(page);
                }
            }

            out = new FileOutputStream(destination.getFileDescriptor());
            pdf.writeTo(out);
            out.flush();
            // The PDF holds just the requested sheets, so those are the pages reported.
            callback.onWriteFinished(pages != null && pages.length > 0
                    ? pages : new PageRange[]{PageRange.ALL_PAGES});
        } catch (Throwable t) {
            callback.onWriteFailed(String.valueOf(t));
        } finally {
            if (out != null) {
                try { out.close(); } catch (Throwable ignored) { }
            }
            try { pdf.close(); } catch (Throwable ignored) { }
        }
    }

    /** Expand the requested page ranges into the set of sheet indices to render. */
    private List<Integer> expand(PageRange[] pages) {
        List<Integer> out = new ArrayList<Integer>();
        int total = plan.totalSheets();
        // Null or empty ranges mean every sheet.
        if (pages == null || pages.length == 0) {
            for (int i = 0; i < total; i++) out.add(i);
            return out;
        }
        boolean all = false;
        for (PageRange r : pages) {
            // A range exactly spanning 0..total-1 selects all sheets. PageRange.ALL_PAGES ends at
            // Integer.MAX_VALUE, so it does not match here and takes the clamped path below.
            if (r.getStart() == 0 && r.getEnd() == total - 1) { all = true; break; }
        }
        if (all) {
            for (int i = 0; i < total; i++) out.add(i);
            return out;
        }
        // One flag per sheet merges overlapping or duplicate ranges and yields ascending indices,
        // with ends clamped to 0..total-1. For example, total 6 with ranges 1-2 and 2-8 gives 1,
        // 2, 3, 4, 5.
        boolean[] mark = new boolean[total];
        for (PageRange r : pages) {
            int s = Math.max(0, r.getStart());
            int e = Math.min(total - 1, r.getEnd());
            for (int i = s; i <= e; i++) mark[i] = true;
        }
        for (int i = 0; i < mark.length; i++) if (mark[i]) out.add(i);
        return out;
    }

    /** {widthPt, heightPt} for the chosen media size, A4 if none is set. */
    static float[] sheetSizePoints(PrintAttributes attrs) {
        PrintAttributes.MediaSize media = attrs != null ? attrs.getMediaSize() : null;
        if (media == null) media = PrintAttributes.MediaSize.ISO_A4;
        // A mil is a thousandth of an inch and a point is 1/72 inch, so 8500 mils becomes 8.5
        // inches, or 612 points.
        float w = media.getWidthMils() / 1000f * 72f;
        float h = media.getHeightMils() / 1000f * 72f;
        return new float[]{w, h};
    }
}
