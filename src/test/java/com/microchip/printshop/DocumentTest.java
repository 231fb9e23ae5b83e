/*
 * Opens documents through MainActivity's VIEW, SEND and picker paths, and checks the name, page
 * count, preview and error shown for each. It also builds the sheets PDF from SourceDoc and
 * SheetPdf directly and renders it with PDFBox to check where the pages land. Every test seeds a
 * lifetime licence first, since an unlicensed MainActivity finishes and goes to activation.
 */
package com.microchip.printshop;

import static com.microchip.printshop.TestSupport.idleUntil;
import static com.microchip.printshop.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opening a PDF or an image; and the sheets PDF that printing sends. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

    private MainActivity main;

    @Before
    public void setUp() {
        Licensed.seed("Copy Center", Licensed.LIFETIME);
    }

    private void start(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private void awaitLoaded() throws InterruptedException {
        // Loading is done once the spinner is gone and the file name no longer shows the loading
        // text. Both are needed, because either one alone can hold while loading is still under
        // way.
        idleUntil(() -> main.findViewById(R.id.progress).getVisibility() == View.GONE
                && !text(main, R.id.fileName).equals(main.getString(R.string.loading)), 15000);
    }

    @Test
    public void pdfOpensFromViewAndItsFirstSheetIsDrawn() throws Exception {
        File pdf = TestSupport.pdf(3);
        // The file name shown below comes from the Uri's last path segment, since a file Uri gives
        // no display name column.
        start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf"));
        awaitLoaded();
        assertEquals("doc3.pdf", text(main, R.id.fileName));
        assertEquals(main.getString(R.string.pages_count, 3), text(main, R.id.fileInfo));
        assertEquals(View.VISIBLE, main.findViewById(R.id.cardPreview).getVisibility());

        ImageView preview = main.findViewById(R.id.previewImage);
        idleUntil(() -> preview.getDrawable() != null, 15000);
        Bitmap sheet = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // 4-up: page 1 (black) sits in the top right cell, the empty fourth cell stays white
        assertEquals(0xFF000000, sheet.getPixel(sheet.getWidth() * 3 / 4, sheet.getHeight() / 4));
        assertEquals(0xFFFFFFFF, sheet.getPixel(sheet.getWidth() / 4, sheet.getHeight() * 3 / 4));
    }

    @Test
    public void imageOpensFromSendAndFromThePicker() throws Exception {
        File png = TestSupport.png();
        // An image shared through EXTRA_STREAM opens as a single page, matching SourceDoc's page
        // count for images.
        start(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png)));
        awaitLoaded();
        assertEquals("photo.png", text(main, R.id.fileName));
        assertEquals(main.getString(R.string.pages_count, 1), text(main, R.id.fileInfo));

        File pdf = TestSupport.pdf(2);
        main.findViewById(R.id.btnPick).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertArrayEquals(new String[]{"application/pdf", "image/*"},
                pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // Feeds the picker's result back as if the user chose the PDF, which replaces the image
        // that was open.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        awaitLoaded();
        assertEquals(main.getString(R.string.pages_count, 2), text(main, R.id.fileInfo));
    }

    @Test
    public void fileThatCannotBeOpenedShowsTheError() throws Exception {
        File dir = TestSupport.tempDir();
        File cut = new File(dir, "cut.pdf");
        byte[] whole = Files.readAllBytes(TestSupport.pdf(2).toPath());
        // The first 40 bytes still start with the PDF header, so this file fails inside
        // PdfRenderer. The text file lacks the header, so it goes to BitmapFactory, which cannot
        // decode it. Both are sent as application/pdf, which shows that the header, not the MIME
        // type, picks the path.
        Files.write(cut.toPath(), java.util.Arrays.copyOf(whole, 40));
        File notes = new File(dir, "notes.txt");
        Files.write(notes.toPath(), "not a document".getBytes("UTF-8"));

        for (File f : new File[]{cut, notes}) {
            start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "application/pdf"));
            awaitLoaded();
            assertEquals(main.getString(R.string.no_file), text(main, R.id.fileName));
            // The error line is the open-error text, a space, and then the exception's message.
            assertTrue(text(main, R.id.fileInfo).startsWith(main.getString(R.string.error_open) + " "));
        }
    }

    @Test
    public void sheetPdfHoldsEverySheetOfEveryCopy() throws Exception {
        SourceDoc doc = SourceDoc.open(RuntimeEnvironment.getApplication(), Uri.fromFile(TestSupport.pdf(3)));
        PagePlan plan = new PagePlan(1, 3, 2, 2);
        // The sheets are 595 by 842 points, A4 at 72 points per inch.
        byte[] bytes = SheetPdf.build(plan, doc, 595f, 842f, 72f);
        // The source is closed before the output is read, so the PDF bytes must not depend on it.
        doc.close();
        try (PDDocument out = Loader.loadPDF(bytes)) {
            assertEquals(plan.totalSheets(), out.getNumberOfPages());
            // renderImage uses 72 dpi times the scale, so at 0.5 one pixel covers two points.
            // Index 3 is the fourth sheet of the output.
            java.awt.image.BufferedImage last = new PDFRenderer(out).renderImage(3, 0.5f);
            // sheet 2 of each copy: page 3 (black below its blank top) in the first cell, nothing in the second
            SheetComposer.Rect page = SheetComposer.fit(595f, 842f, SheetComposer.cells(2, 595f, 842f,
                    SheetRenderer.MARGIN_PT, SheetRenderer.GUTTER_PT, true)[0]);
            // Point coordinates are halved into pixels; top lies one twentieth of the fitted page
            // height below the cell's page top.
            int x = Math.round(page.centerX() / 2), top = Math.round((page.top + page.height() / 20) / 2);
            assertEquals(0xFFFFFFFF, last.getRGB(x, top));
            // Masking with 0xE0E0E0 ignores the low bits of each channel, so the pixel counts as
            // black when every channel is below 0x20, which allows for antialiased edges.
            assertTrue((last.getRGB(last.getWidth() / 2, last.getHeight() / 4) & 0xE0E0E0) == 0);
            assertEquals(0xFFFFFFFF, last.getRGB(last.getWidth() / 2, last.getHeight() * 3 / 4));
        }
    }
}
