/*
 * Lays out an N-up print sheet: columns and rows turn a pages-per-sheet count into a grid, cells
 * splits the area inside the margin into equal cells with gutters between them, fit scales content
 * into a cell keeping its aspect ratio, and separators gives dividing lines through the gutters.
 * All values are plain floats in the caller's units, so cells and separators must get the same
 * sheet size, margin and gutter for the lines to fall between the cells.
 */
package com.microchip.printshop;

public final class SheetComposer {

    private SheetComposer() {}

    /**
     * 2-up stacks two cells vertically (1 column, 2 rows); counts other than 2, 4, 6 and 9 give 1
     * here and in rows.
     */
    public static int columns(int nup) {
        switch (nup) {
            case 2: return 1;
            case 4: return 2;
            case 6: return 2;
            case 9: return 3;
            default: return 1;
        }
    }

    public static int rows(int nup) {
        switch (nup) {
            case 2: return 2;
            case 4: return 2;
            case 6: return 3;
            case 9: return 3;
            default: return 1;
        }
    }

    public static Rect[] cells(int nup, float sheetW, float sheetH, float margin, float gutter, boolean rtlColumns) {
        int cols = columns(nup);
        int rws = rows(nup);
        // Clamping to 1 keeps the usable area positive when the margins exceed the sheet. Example,
        // 4-up on 595x842 with margin 20 and gutter 10: usable 555x802, cells 272.5x396.
        float usableW = Math.max(1f, sheetW - 2f * margin);
        float usableH = Math.max(1f, sheetH - 2f * margin);
        float cellW = (usableW - (cols - 1) * gutter) / cols;
        float cellH = (usableH - (rws - 1) * gutter) / rws;

        Rect[] result = new Rect[nup];
        for (int i = 0; i < nup; i++) {
            int row = i / cols;
            int col = i % cols;
            // Mirroring the column puts index 0 in the rightmost column, so cells fill right to
            // left within each row.
            if (rtlColumns) {
                col = (cols - 1) - col;
            }
            float left = margin + col * (cellW + gutter);
            float top = margin + row * (cellH + gutter);
            result[i] = new Rect(left, top, left + cellW, top + cellH);
        }
        return result;
    }

    public static Rect fit(float contentW, float contentH, Rect cell) {
        // A non-positive content size would divide by zero, so the cell is returned unchanged.
        if (contentW <= 0 || contentH <= 0) {
            return cell;
        }
        // The smaller ratio keeps all content inside the cell; e.g. 100x200 into 272.5x396 scales
        // by 1.98 to 198x396, centred horizontally.
        float scale = Math.min(cell.width() / contentW, cell.height() / contentH);
        float drawW = contentW * scale;
        float drawH = contentH * scale;
        float centerX = cell.centerX();
        float centerY = cell.centerY();
        return new Rect(centerX - drawW / 2f, centerY - drawH / 2f, centerX + drawW / 2f, centerY + drawH / 2f);
    }

    public static float[][] separators(int nup, float sheetW, float sheetH, float margin, float gutter) {
        int cols = columns(nup);
        int rws = rows(nup);
        if (cols * rws <= 1) {
            return new float[0][];
        }
        float usableW = Math.max(1f, sheetW - 2f * margin);
        float usableH = Math.max(1f, sheetH - 2f * margin);
        float cellW = (usableW - (cols - 1) * gutter) / cols;
        float cellH = (usableH - (rws - 1) * gutter) / rws;
        float[][] lines = new float[(cols - 1) + (rws - 1)][];
        int k = 0;
        for (int c = 1; c < cols; c++) {
            // The line sits at the gutter midpoint; in the 4-up example x = 20 + 282.5 - 5 =
            // 297.5.
            float x = margin + c * (cellW + gutter) - gutter / 2f;
            lines[k++] = new float[]{x, margin, x, sheetH - margin};
        }
        for (int r = 1; r < rws; r++) {
            float y = margin + r * (cellH + gutter) - gutter / 2f;
            lines[k++] = new float[]{margin, y, sheetW - margin, y};
        }
        return lines;
    }

    public static final class Rect {
        public final float left;
        public final float top;
        public final float right;
        public final float bottom;

        public Rect(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public float width() {
            return right - left;
        }

        public float height() {
            return bottom - top;
        }

        public float centerX() {
            return (left + right) / 2f;
        }

        public float centerY() {
            return (top + bottom) / 2f;
        }
    }
}
