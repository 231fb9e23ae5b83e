/*
 * Runs MainActivity against a real ippeveprinter process from TestPrinter and adds printers
 * through the same dialog a user fills in. The tests cover the URI the dialog builds from host and
 * path, the capability query that fills the paper, sides, color and orientation spinners, and the
 * messages for a printer without PDF or with nothing listening. They also cover a direct print
 * that is followed until the job completes, then fails once the printer is gone. Printer work
 * finishes off the main thread, so results are awaited with idleUntil, which keeps running the
 * main looper.
 */
package com.microchip.printshop;

import static com.microchip.printshop.TestSupport.idleUntil;
import static com.microchip.printshop.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.microchip.printshop.ipp.IppPrinter;

/** Adding a printer, reading its capabilities and printing directly, against ippeveprinter. */
@RunWith(RobolectricTestRunner.class)
public class PrinterJobsTest {

    private MainActivity main;

    @Before
    public void setUp() {
        // A valid lifetime licence is seeded so that the main screen is usable.
        Licensed.seed("Copy Center", Licensed.LIFETIME);
    }

    private void start(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private int count(int spinnerId) {
        Spinner sp = main.findViewById(spinnerId);
        // A spinner whose adapter was never set counts as zero choices rather than throwing.
        return sp.getAdapter() == null ? 0 : sp.getAdapter().getCount();
    }

    /**
     * Collects EditTexts depth-first in layout order; addPrinter relies on the host field coming
     * before the path field.
     */
    private static void edits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Fills the add-printer dialog as a user would and presses OK. */
    private void addPrinter(String host, String path) {
        main.findViewById(R.id.btnAddPrinter).performClick();
        // Robolectric's record of the most recently shown alert dialog, so the button click must
        // have shown one.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<>();
        edits(d.getWindow().getDecorView(), fields);
        fields.get(0).setText(host);
        fields.get(1).setText(path);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the OK handler posted; a capability query it starts may still be running
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addedPrinterIsQueriedAndItsChoicesFilled() throws Exception {
        // The printer advertises PDF as its only document format.
        try (TestPrinter printer = new TestPrinter("application/pdf")) {
            start(new Intent(Intent.ACTION_MAIN));
            addPrinter(printer.host(), "/ipp/print");
            idleUntil(() -> text(main, R.id.printerInfo).contains("Acme Laser"), 15000);
            // The info line joins the printer name, the make and model passed to ippeveprinter,
            // and a state label.
            assertEquals(printer.name + " — Acme Laser · جاهزة", text(main, R.id.printerInfo));
            // These counts follow what ippeveprinter reports for these options, for example a
            // single color choice.
            assertEquals(5, count(R.id.spPaper));
            assertEquals(3, count(R.id.spSides));
            assertEquals(1, count(R.id.spColor));
            assertEquals(2, count(R.id.spOrient));
            assertEquals(View.VISIBLE, main.findViewById(R.id.rowPaper).getVisibility());
            // An empty job status means no problem was reported for a PDF-capable printer.
            assertEquals("", text(main, R.id.jobStatus));

            addPrinter(printer.host(), "/ipp/print");
            // Adding the same host and path again leaves one entry, so duplicates are not listed
            // twice.
            assertEquals(1, count(R.id.spPrinter));
        }
    }

    @Test
    public void addPrinterDialogBuildsTheUri() {
        start(new Intent(Intent.ACTION_MAIN));
        // A host made only of spaces is refused with a toast, and nothing is added.
        addPrinter("  ", "/ipp/print");
        assertEquals(main.getString(R.string.add_printer_bad), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(R.id.spPrinter));

        // A bare host gets port 631 and the /ipp/print path, and a path without a leading slash
        // gets one. A full http URL keeps its own port but has its path replaced by the given one.
        addPrinter("printer.invalid", "");
        addPrinter("printer.invalid:8631", "ipp/print");
        addPrinter("http://printer.invalid:8080/old/path", "/ipp/print");
        List<String> uris = new ArrayList<>();
        // Reads the activity's private printers list by reflection to see the stored URIs.
        for (IppPrinter p : ReflectionHelpers.<List<IppPrinter>>getField(main, "printers")) uris.add(p.uri);
        assertEquals(List.of("http://printer.invalid:631/ipp/print", "http://printer.invalid:8631/ipp/print",
                "http://printer.invalid:8080/ipp/print"), uris);
        assertEquals(3, count(R.id.spPrinter));
    }

    @Test
    public void printerWithoutPdfOrAnswerIsReported() throws Exception {
        // The printer accepts only PWG raster, so the app reports no_pdf in the job status.
        try (TestPrinter printer = new TestPrinter("image/pwg-raster")) {
            start(new Intent(Intent.ACTION_MAIN));
            addPrinter(printer.host(), "/ipp/print");
            idleUntil(() -> text(main, R.id.jobStatus).equals(main.getString(R.string.no_pdf)), 15000);
        }
        // freePort returns a port whose socket has just closed, so nothing answers and the
        // capability query fails. caps_failed formatted with an empty detail serves as the
        // expected prefix.
        addPrinter("127.0.0.1:" + TestSupport.freePort(), "/ipp/print");
        String failed = main.getString(R.string.caps_failed, "");
        idleUntil(() -> text(main, R.id.printerInfo).startsWith(failed), 15000);
    }

    @Test
    public void directPrintSendsEachCopyOnceAndFollowsTheJob() throws Exception {
        File pdf = TestSupport.pdf(3);
        try (TestPrinter printer = new TestPrinter("application/pdf")) {
            start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf"));
            idleUntil(() -> text(main, R.id.fileInfo).equals(main.getString(R.string.pages_count, 3)), 15000);
            ((Spinner) main.findViewById(R.id.spNup)).setSelection(0);
            main.findViewById(R.id.btnPlus).performClick();
            addPrinter(printer.host(), "/ipp/print");
            idleUntil(() -> text(main, R.id.printerInfo).contains("Acme Laser"), 15000);

            main.findViewById(R.id.btnPrint).performClick();
            // Either the job_sent text for job 1 or job_done is accepted, because the job may
            // already be finished before the sent status is seen.
            idleUntil(() -> text(main, R.id.jobStatus).startsWith(main.getString(R.string.job_sent, 1))
                    || text(main, R.id.jobStatus).equals(main.getString(R.string.job_done)), 60000);
            idleUntil(() -> text(main, R.id.jobStatus).equals(main.getString(R.string.job_done)), 60000);
            // A single spooled PDF of 6 pages shows that both copies went in one job, with each
            // copy's pages present once.
            assertEquals(1, printer.printed().size());
            try (PDDocument printed = Loader.loadPDF(printer.printed().get(0))) {
                assertEquals(6, printed.getNumberOfPages());
            }
            // The print button is enabled again once the job is done.
            assertTrue(main.findViewById(R.id.btnPrint).isEnabled());

            // Destroying the process does not wait for it to exit; the sleep gives it time to stop
            // so the next print finds no listener.
            printer.close();
            Thread.sleep(300);
            main.findViewById(R.id.btnPrint).performClick();
            String failed = main.getString(R.string.job_failed, "");
            idleUntil(() -> text(main, R.id.jobStatus).startsWith(failed), 30000);
        }
    }
}
