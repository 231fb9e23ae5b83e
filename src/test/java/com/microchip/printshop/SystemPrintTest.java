/*
 * Tests the system print path in two ways. The first test uses MainActivity's system-print button
 * with the print.dir property pointing at a fresh folder, and expects the plan's sheets there as a
 * PDF named after the source file with .pdf appended. The second test calls PrintJobAdapter's
 * onLayout and onWrite directly, with callbacks that record what they receive, to check
 * cancellation and page ranges.
 */
package com.microchip.printshop;

import static com.microchip.printshop.TestSupport.idleUntil;
import static com.microchip.printshop.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.widget.Spinner;

import java.io.File;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The system print dialog path, PrintManager.print driving PrintJobAdapter. */
@RunWith(RobolectricTestRunner.class)
public class SystemPrintTest {

    private File dir;

    @Before
    public void setUp() throws Exception {
        Licensed.seed("Copy Center", Licensed.LIFETIME);
        dir = TestSupport.tempDir();
        // Cleared again in tearDown so the folder does not carry over to other tests in the same
        // JVM.
        System.setProperty("print.dir", dir.getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("print.dir");
    }

    @Test
    public void systemPrintWritesThePlansSheets() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        main.findViewById(R.id.btnSystemPrint).performClick();
        // With no document loaded, the button only shows the toast_pick_first toast.
        assertEquals(main.getString(R.string.toast_pick_first), ShadowToast.getTextOfLatestToast());

        // onNewIntent hands the document to the activity that is already running.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.fromFile(TestSupport.pdf(3)), "application/pdf"));
        idleUntil(() -> text(main, R.id.fileInfo)
                .equals(main.getString(R.string.pages_count, 3)), 15000);
        ((Spinner) main.findViewById(R.id.spNup)).setSelection(1);
        main.findViewById(R.id.btnPlus).performClick();
        // An always-true condition idles the looper once; the 1000 ms timeout is never waited out.
        idleUntil(() -> true, 1000);

        main.findViewById(R.id.btnSystemPrint).performClick();
        // The file is read right after the click, with no wait. 3 pages at 2-up give 2 sheets, and
        // 2 copies give 4 pages, each A4 at about 595 points wide.
        try (PDDocument printed = Loader.loadPDF(new File(dir, "doc3.pdf.pdf"))) {
            assertEquals(4, printed.getNumberOfPages());
            assertEquals(595f, printed.getPage(0).getMediaBox().getWidth(), 1f);
        }
    }

    private static PrintAttributes a4() {
        return new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
    }

    @Test
    public void pageRangeWritesOnlyThoseSheetsAndCancelledLayoutStops() throws Exception {
        SourceDoc doc = SourceDoc.open(RuntimeEnvironment.getApplication(), Uri.fromFile(TestSupport.pdf(4)));
        // Pages 1 to 4, 1-up, one copy: 4 sheets.
        PrintJobAdapter adapter = new PrintJobAdapter(doc, new PagePlan(1, 4, 1, 1));
        // One-element arrays let the anonymous callbacks store results; -1 and false mean the
        // callback never ran.
        final int[] pages = {-1};
        final boolean[] cancelled = {false};
        PrintDocumentAdapter.LayoutResultCallback layout = new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { pages[0] = info.getPageCount(); }
            @Override public void onLayoutCancelled() { cancelled[0] = true; }
        };
        CancellationSignal cancel = new CancellationSignal();
        // The signal is already cancelled, so onLayout must report cancellation and must not
        // finish the layout.
        cancel.cancel();
        // Null old attributes and null extras are passed.
        adapter.onLayout(null, a4(), cancel, layout, null);
        assertTrue(cancelled[0]);
        assertEquals(-1, pages[0]);

        adapter.onLayout(null, a4(), new CancellationSignal(), layout, null);
        // A fresh signal lets the layout finish, reporting one page per sheet.
        assertEquals(4, pages[0]);
        File out = new File(dir, "range.pdf");
        final PageRange[][] reported = {null};
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE)) {
            // PageRange is zero-based and inclusive, so 1 to 2 selects the second and third
            // sheets, which makes 2 pages.
            adapter.onWrite(new PageRange[]{new PageRange(1, 2)}, fd, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override public void onWriteFinished(PageRange[] p) { reported[0] = p; }
                    });
        }
        // The document is closed only after onWrite has run.
        doc.close();
        // The adapter reports back exactly the range it was asked for.
        assertArrayEquals(new PageRange[]{new PageRange(1, 2)}, reported[0]);
        try (PDDocument written = Loader.loadPDF(out)) {
            assertEquals(2, written.getNumberOfPages());
        }
    }
}
