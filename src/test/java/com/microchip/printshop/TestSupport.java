/*
 * Static helpers for the Robolectric tests: a polling wait that keeps the main looper running
 * while real worker threads finish, a reader for a view's text, and generators for temporary
 * folders, sample PDFs and PNGs, and free ports. idleUntil alternates idling the looper, checking
 * the condition and sleeping in real time. An always-true condition with any timeout is the tests'
 * way to run the looper once.
 */
package com.microchip.printshop;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/** Test helpers: sample documents and waiting on the app's threads. */
final class TestSupport {

    private TestSupport() { }

    /** Runs the main looper until cond holds, letting the app's worker threads go on. */
    static void idleUntil(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Results from worker threads are posted to the main looper, so it is idled before
            // every check.
            shadowOf(Looper.getMainLooper()).idle();
            // The check follows the idle, so a condition that is already true returns after one
            // idle even with a zero timeout.
            if (cond.getAsBoolean()) return;
            // The timeout is checked after the condition, so the last pass still counts; fail
            // throws an AssertionError.
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            Thread.sleep(50);
        }
    }

    /** The text of the activity's TextView (or button) with this id. */
    static String text(Activity activity, int id) {
        // Throws if the id is missing or the view is not a TextView; buttons qualify because
        // Button extends TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static File tempDir() throws IOException {
        // Relative to the working directory, under Maven's target folder.
        File dir = new File("target/test-files");
        dir.mkdirs();
        // Each call gets a new folder whose name starts with t, so files of the same name never
        // clash. The absolute path keeps URIs from Uri.fromFile absolute.
        return Files.createTempDirectory(dir.toPath(), "t").toFile().getAbsoluteFile();
    }

    /** An A4 PDF whose pages are filled black, red, black, red, ... below a blank top tenth. */
    static File pdf(int pages) throws IOException {
        // Named doc plus the page count; SystemPrintTest builds its expected output name from
        // this.
        File f = new File(tempDir(), "doc" + pages + ".pdf");
        try (PDDocument d = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage p = new PDPage(PDRectangle.A4);
                d.addPage(p);
                try (PDPageContentStream c = new PDPageContentStream(d, p)) {
                    // Pages at even indexes are black and pages at odd indexes are red, so
                    // neighbouring pages differ.
                    c.setNonStrokingColor(i % 2 == 0 ? Color.BLACK : Color.RED);
                    // PDF coordinates start at the bottom left, so filling from 0 to 90 % of the
                    // height leaves the top tenth blank.
                    c.addRect(0, 0, p.getMediaBox().getWidth(), p.getMediaBox().getHeight() * 0.9f);
                    c.fill();
                }
            }
            d.save(f);
        }
        return f;
    }

    /** A 200 × 100 blue PNG. */
    static File png() throws IOException {
        File f = new File(tempDir(), "photo.png");
        BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, 200, 100);
        g.dispose();
        ImageIO.write(img, "png", f);
        return f;
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a port. The socket closes on return, so the port is free but
        // not reserved.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
