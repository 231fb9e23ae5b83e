/*
 * Stand-in for android.graphics.pdf.PdfDocument under Robolectric, which cannot write PDF: each
 * page's Canvas draws into a Bitmap (2 pixels a point), and finishPage places that picture as one
 * full page of an Apache PDFBox document, which writeTo saves. Only the members the app calls:
 * the constructor, startPage, finishPage, writeTo and close.
 */
package com.microchip.printshop.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Each page becomes one JPEG picture at 2 pixels a point, so the saved PDF holds no vector text or
 * shapes, unlike the platform's PdfDocument, which records drawing as PDF content.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private static final int PIXELS_PER_POINT = 2;

    private PDDocument document;
    private Bitmap pageBitmap;

    @Implementation
    protected void __constructor__() {
        document = new PDDocument();
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        if (pageBitmap != null) throw new IllegalStateException("current page not finished!");
        pageBitmap = Bitmap.createBitmap(info.getPageWidth() * PIXELS_PER_POINT,
                info.getPageHeight() * PIXELS_PER_POINT, Bitmap.Config.ARGB_8888);
        pageBitmap.eraseColor(0xFFFFFFFF);
        Canvas canvas = new Canvas(pageBitmap);
        canvas.scale(PIXELS_PER_POINT, PIXELS_PER_POINT);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) throws IOException {
        PdfDocument.PageInfo info = page.getInfo();
        int w = pageBitmap.getWidth(), h = pageBitmap.getHeight();
        int[] pixels = new int[w * h];
        pageBitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        pageBitmap.recycle();
        pageBitmap = null;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, pixels, 0, w);

        PDPage pdPage = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
        document.addPage(pdPage);
        try (PDPageContentStream content = new PDPageContentStream(document, pdPage)) {
            content.drawImage(JPEGFactory.createFromImage(document, img, 0.92f),
                    0, 0, info.getPageWidth(), info.getPageHeight());
        }
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        document.save(out);
    }

    @Implementation
    protected void close() {
        try {
            document.close();
        } catch (IOException ignored) {
        }
    }
}
