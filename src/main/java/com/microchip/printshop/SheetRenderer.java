/*
 * Draws one sheet of the plan onto a canvas: it takes right-to-left cells from SheetComposer,
 * renders each assigned source page to a bitmap sized for its cell at the requested dpi, fits it
 * centred into the cell, then strokes thin gray separators along the gutters.
 */
package com.microchip.printshop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.IOException;

public final class SheetRenderer {

    /**
     * Margin and gutter are in canvas units, which on PDF pages are points of 1/72 inch.
     */
    public static final float MARGIN_PT = 20f;
    public static final float GUTTER_PT = 10f;
    public static final float PRINT_DPI = 220f;

    private SheetRenderer() {}

    public static void drawSheet(Canvas c, float sheetW, float sheetH, int sheetIdx, PagePlan plan, SourceDoc src, float docDpi, boolean antialias) throws IOException {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        SheetComposer.Rect[] cells = SheetComposer.cells(plan.nup, sheetW, sheetH, MARGIN_PT, GUTTER_PT, true);
        for (int i = 0; i < cells.length; i++) {
            int pageIndex = plan.sourcePageIndex(sheetIdx, i);
            // A negative source index leaves this cell blank.
            if (pageIndex < 0) {
                continue;
            }
            SheetComposer.Rect cell = cells[i];
            // Converts points to pixels: a 272.5-wide cell at 220 dpi gives 272.5*220/72, about
            // 833 px, never fewer than 64.
            int targetWidth = Math.max(64, Math.round(cell.width() * docDpi / 72f));
            Bitmap bmp = src.renderPage(pageIndex, targetWidth, antialias);
            // A page the source cannot render is skipped, leaving its cell empty.
            if (bmp == null) {
                continue;
            }
            SheetComposer.Rect dst = SheetComposer.fit(bmp.getWidth(), bmp.getHeight(), cell);
            c.drawBitmap(bmp, null, new RectF(dst.left, dst.top, dst.right, dst.bottom), paint);
            // The bitmap is returned to the source only after drawBitmap has read it.
            src.doneWith(bmp);
        }
        float[][] lines = SheetComposer.separators(plan.nup, sheetW, sheetH, MARGIN_PT, GUTTER_PT);
        if (lines.length > 0) {
            Paint sep = new Paint(Paint.ANTI_ALIAS_FLAG);
            sep.setStyle(Paint.Style.STROKE);
            sep.setStrokeWidth(0.7f);
            sep.setColor(Color.rgb(208, 214, 224));
            for (float[] ln : lines) {
                c.drawLine(ln[0], ln[1], ln[2], ln[3], sep);
            }
        }
    }
}
