/*
 * Stand-in for android.graphics.pdf.PdfRenderer (and its Page) under Robolectric, which has no
 * PDF engine: opens the document with Apache PDFBox and draws pages into the app's Bitmap.
 * Only the members the app calls: the constructor, getPageCount, openPage, close, and Page's
 * getWidth, getHeight, render (whole page scaled to the bitmap) and close.
 */
package com.microchip.printshop.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject private PdfRenderer real;
    private PDDocument document;
    private PDFRenderer renderer;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        FileChannel ch = new FileInputStream(input.getFileDescriptor()).getChannel();
        ch.position(0);
        byte[] bytes = new byte[(int) ch.size()];
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(bytes);
        while (buf.hasRemaining() && ch.read(buf) > 0) { }
        document = Loader.loadPDF(bytes);
        renderer = new PDFRenderer(document);
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        try {
            document.close();
        } catch (IOException ignored) {
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer owner;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.owner = Shadow.extract(renderer);
            this.index = index;
        }

        /** The page's size in points, turned when the page is rotated. */
        private PDRectangle box() {
            return owner.document.getPage(index).getCropBox();
        }

        private boolean turned() {
            return owner.document.getPage(index).getRotation() % 180 != 0;
        }

        @Implementation
        protected int getWidth() {
            return Math.round(turned() ? box().getHeight() : box().getWidth());
        }

        @Implementation
        protected int getHeight() {
            return Math.round(turned() ? box().getWidth() : box().getHeight());
        }

        /** Draws the whole page over the bitmap, scaled to fill it (the app passes no clip or matrix). */
        @Implementation
        protected void render(Bitmap dest, Rect clip, Matrix transform, int mode) {
            int w = dest.getWidth(), h = dest.getHeight();
            int[] pixels = new int[w * h];
            dest.getPixels(pixels, 0, w, 0, 0, w, h);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            img.setRGB(0, 0, w, h, pixels, 0, w);
            // PDFBox clears the page to the background first, so the page is drawn on a clear
            // layer that then goes over the bitmap's pixels, as the platform draws it.
            BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = layer.createGraphics();
            g.setBackground(new Color(0, 0, 0, 0));
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            try {
                owner.renderer.renderPageToGraphics(index, g, (float) w / getWidth(), (float) h / getHeight());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            } finally {
                g.dispose();
            }
            Graphics2D over = img.createGraphics();
            over.drawImage(layer, 0, 0, null);
            over.dispose();
            img.getRGB(0, 0, w, h, pixels, 0, w);
            dest.setPixels(pixels, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() { }
    }
}
