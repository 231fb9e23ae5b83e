/*
 * Stand-in for android.print.PrintManager.print under Robolectric, which has no print spooler:
 * does the spooler's part without a dialog. It starts the adapter, lays it out with the given
 * attributes, has it write all pages to <name>.pdf in the folder that the system property
 * print.dir names (default target/printed), and finishes it. Only the member the app calls.
 */
package com.microchip.printshop.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowSpoolerPrintManager {

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        final PrintDocumentInfo[] laidOut = new PrintDocumentInfo[1];
        adapter.onStart();
        try {
            adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { laidOut[0] = info; }
            }, new Bundle());
            if (laidOut[0] == null) return null;

            File dir = new File(System.getProperty("print.dir", "target/printed"));
            dir.mkdirs();
            File out = new File(dir, printJobName.replaceAll("[^A-Za-z0-9._-]", "_") + ".pdf");
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE)) {
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() { });
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return null;
        } finally {
            adapter.onFinish();
        }
    }
}
