/*
 * Describes a print job as a 1-based page range, a count of pages per sheet and a copy count, and
 * maps each output sheet cell back to a source page. The constructor clamps its inputs so that nup
 * and copies are at least 1. All sheet counts and sourcePageIndex are derived from those four
 * fields.
 */
package com.microchip.printshop;

/**
 * Maps finished sheets onto source pages, which is where N-up logic lives.
 *
 * Uses no Android types.
 */
public final class PagePlan {

    public final int fromPage;   // 1-based, inclusive
    public final int toPage;     // 1-based, inclusive
    public final int nup;        // source pages per sheet
    public final int copies;

    public PagePlan(int fromPage, int toPage, int nup, int copies) {
        this.fromPage = Math.max(1, fromPage);
        // A toPage below fromPage is raised to fromPage, so at least one page is always selected.
        this.toPage = Math.max(this.fromPage, toPage);
        this.nup = nup < 1 ? 1 : nup;
        this.copies = copies < 1 ? 1 : copies;
    }

    public int selectedPages() {
        return toPage - fromPage + 1;
    }

    public int sheetsPerCopy() {
        int pages = selectedPages();
        if (pages <= 0) return 0;
        return (pages + nup - 1) / nup;      // ceil — a short last sheet still counts
    }

    public int totalSheets() {
        return sheetsPerCopy() * copies;
    }

    /**
     * 0-based source page index for cell {@code position} of sheet
     * {@code sheetIndex} (0-based, across all copies), or -1 if that cell is empty.
     */
    public int sourcePageIndex(int sheetIndex, int position) {
        int per = sheetsPerCopy();
        if (per <= 0 || sheetIndex < 0 || sheetIndex >= totalSheets()) return -1;
        if (position < 0 || position >= nup) return -1;

        // For pages 3..9 (7 pages), nup 2 and copies 2, per is 4. Sheet 5 is then sheet 1 of the
        // second copy, cell 1 gives pageNumber 3, and the result is 2 + 3 = 5, which is page 6.
        int withinCopy = sheetIndex % per;
        int pageNumber = withinCopy * nup + position;     // 0-based within selection
        // Short last sheets have empty cells: in that plan, sheet 3 cell 1 gives pageNumber 7,
        // which is past the 7 selected pages, so the result is -1.
        if (pageNumber >= selectedPages()) return -1;
        return (fromPage - 1) + pageNumber;
    }

    public boolean sameAs(PagePlan o) {
        return o != null && o.fromPage == fromPage && o.toPage == toPage
                && o.nup == nup && o.copies == copies;
    }
}
