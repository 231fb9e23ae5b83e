/*
 * Plain JUnit checks, with no Android runtime, of how PagePlan clamps its inputs and counts
 * sheets, and of SheetComposer's grid sizes, cell rectangles and aspect-preserving fit.
 */
package com.microchip.printshop;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules that the summary, preview and both print paths rest on. */
public class PlanRulesTest {

    @Test
    public void planClampsAndCountsSheetsWithAShortLastSheet() {
        // Arguments appear to be from page, to page, n-up and copies. Zero and negative inputs
        // each clamp to 1, so a plan always covers at least one page, one cell and one copy.
        PagePlan p = new PagePlan(0, -3, 0, 0);
        assertEquals(1, p.fromPage);
        assertEquals(1, p.toPage);
        assertEquals(1, p.nup);
        assertEquals(1, p.copies);

        // Pages 2 to 6 at 4-up with 3 copies: 5 pages, ceil(5 / 4) = 2 sheets per copy, 2 × 3 = 6
        // sheets.
        PagePlan five = new PagePlan(2, 6, 4, 3);
        assertEquals(5, five.selectedPages());
        assertEquals(2, five.sheetsPerCopy());
        assertEquals(6, five.totalSheets());
        // Indexes are zero-based: sheet 0, cell 0 is page 2, which is index 1; sheet 1, cell 0 is
        // page 6, which is index 5.
        assertEquals(1, five.sourcePageIndex(0, 0));
        assertEquals(5, five.sourcePageIndex(1, 0));
        assertEquals(-1, five.sourcePageIndex(1, 1));       // the short last sheet
        assertEquals(1, five.sourcePageIndex(2, 0));        // the second copy starts again
        // Sheet 6 lies past the 6 sheets, and cell 4 lies past the 4 cells of a 4-up sheet; both
        // give -1.
        assertEquals(-1, five.sourcePageIndex(6, 0));
        assertEquals(-1, five.sourcePageIndex(0, 4));
    }

    @Test
    public void cellsMakeTheGridAndRunRightToLeft() {
        // Each row holds n-up, columns and rows.
        int[][] grids = {{1, 1, 1}, {2, 1, 2}, {4, 2, 2}, {6, 2, 3}, {9, 3, 3}};
        for (int[] g : grids) {
            assertEquals(g[1], SheetComposer.columns(g[0]));
            assertEquals(g[2], SheetComposer.rows(g[0]));
        }
        // A4 in points with margin 20 and gap 10: a cell is (595 − 40 − 10) / 2 = 272.5 wide, so
        // the right cell starts at 20 + 272.5 + 10 = 302.5. Cells are (842 − 40 − 10) / 2 = 396
        // tall, so the second row starts at 426.
        SheetComposer.Rect[] cells = SheetComposer.cells(4, 595, 842, 20, 10, true);
        assertEquals(302.5f, cells[0].left, 0.01f);          // first cell on the right
        assertEquals(20f, cells[1].left, 0.01f);
        assertEquals(20f, cells[1].top, 0.01f);
        assertEquals(426f, cells[2].top, 0.01f);
        assertEquals(272.5f, cells[3].width(), 0.01f);
        assertEquals(20f, SheetComposer.cells(4, 595, 842, 20, 10, false)[0].left, 0.01f);

        // A 100 × 200 page in a 272.5 × 396 cell is limited by height, so it becomes 396 tall and
        // is centred across the cell.
        SheetComposer.Rect fit = SheetComposer.fit(100, 200, cells[0]);
        assertEquals(396f, fit.height(), 0.01f);
        assertEquals(cells[0].centerX(), fit.centerX(), 0.01f);
    }
}
