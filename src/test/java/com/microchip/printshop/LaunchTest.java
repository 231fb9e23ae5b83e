/*
 * Checks where the app goes on launch. Without licence preferences MainActivity hands off to
 * ActivationActivity and finishes; with a seeded lifetime licence it stays and builds its full
 * screen. Each screen is checked by looking up the views it must contain.
 */
package com.microchip.printshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static void assertViews(Activity a, int... ids) {
        // The failure message names the missing view's resource id in hex, so a missing layout
        // entry can be found.
        for (int id : ids) assertNotNull("view 0x" + Integer.toHexString(id), a.findViewById(id));
    }

    @Test
    public void freshInstallIsSentToActivation() {
        // Nothing is seeded here, so the licence preferences are empty, as on a fresh install.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // The activation screen is built from the exact intent MainActivity started, so the
        // handoff itself is tested.
        ActivationActivity act = Robolectric.buildActivity(ActivationActivity.class, next).setup().get();
        assertViews(act, R.id.actTitle, R.id.actIntro, R.id.deviceId, R.id.btnCopyDevice,
                R.id.btnWhatsapp, R.id.codeInput, R.id.actError, R.id.btnActivate, R.id.logoImage);
    }

    @Test
    public void licensedStartShowsTheMainScreen() {
        Licensed.seed("Copy Center", Licensed.LIFETIME);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(!main.isFinishing());
        assertViews(main, R.id.licensedTo, R.id.fileName, R.id.fileInfo, R.id.previewLabel,
                R.id.summary, R.id.copiesValue, R.id.tabSheet, R.id.tabPage, R.id.printerInfo,
                R.id.jobStatus, R.id.btnPrev, R.id.btnNext, R.id.btnMinus, R.id.btnPlus,
                R.id.btnRescan, R.id.btnAddPrinter, R.id.btnSystemPrint, R.id.progress,
                R.id.previewProgress, R.id.previewImage, R.id.spPrinter, R.id.spPaper, R.id.spNup,
                R.id.spSides, R.id.spOrient, R.id.spColor, R.id.fromPage, R.id.toPage, R.id.btnPick,
                R.id.btnPrint, R.id.cardPreview, R.id.rowPaper, R.id.rowSides, R.id.rowOrient,
                R.id.rowColor, R.id.logoImage);
        // The licence line must be shown, not merely present in the layout.
        assertEquals(View.VISIBLE, main.findViewById(R.id.licensedTo).getVisibility());
    }
}
