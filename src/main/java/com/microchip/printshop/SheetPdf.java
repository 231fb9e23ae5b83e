/*
 * Builds an in-memory PDF with one page per sheet of the plan, each cleared to white and filled by
 * SheetRenderer.drawSheet, and returns the written bytes.
 */
package com.microchip.printshop;

import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class SheetPdf {

    private SheetPdf() {}

    public static byte[] build(PagePlan plan, SourceDoc src, float pageW, float pageH, float docDpi) throws IOException {
        PdfDocument outDoc = new PdfDocument();
        try {
            int sheets = plan.totalSheets();
            for (int sheetIndex = 0; sheetIndex < sheets; sheetIndex++) {
                // Page size is rounded to whole units with a floor of 1, and page numbers start at
                // 1.
                PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(Math.max(1, Math.round(pageW)), Math.max(1, Math.round(pageH)), sheetIndex + 1).create();
                PdfDocument.Page page = outDoc.startPage(info);
                try {
                    page.getCanvas().drawColor(Color.WHITE);
                    SheetRenderer.drawSheet(page.getCanvas(), pageW, pageH, sheetIndex, plan, src, docDpi, true);
                } finally {
                    // Finishing in finally closes the page even when rendering throws.
                    outDoc.finishPage(page);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream(1 << 20);
            outDoc.writeTo(out);
            return out.toByteArray();
        } finally {
            // Close failures are swallowed so they cannot replace an exception thrown while
            // building.
            try {
                outDoc.close();
            } catch (Throwable ignored) {
            }
        }
    }
}
