/*
 * Polls the front activity for activities it has started until a deadline, and runs the main
 * looper in 100 ms steps. When MainActivity or ActivationActivity is started, it builds that
 * activity and makes it the front; other started intents are read and dropped. After the deadline
 * it dumps the front window's texts depth-first and draws the window's decor view into a bitmap
 * for the PNG.
 */
package com.microchip.printshop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the launcher under Robolectric (not a test: the normal run leaves it out).
 * mvn -q test -Dtest=Start [-Ddoc=PATH] [-Dwait=SECONDS] [-Dshot=PNG]
 * Starts MainActivity (ACTION_VIEW of -Ddoc, else the launcher intent), follows the activities
 * the app starts, runs the main looper and the app's threads for -Dwait seconds, prints the
 * visible texts of the front screen and writes a PNG of its window. It seeds nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String doc = System.getProperty("doc");
        // The wait is in seconds and may be fractional; it is rounded to milliseconds for the
        // deadline.
        double wait = Double.parseDouble(System.getProperty("wait", "3"));
        // A relative path resolves against the working directory.
        File shot = new File(System.getProperty("shot", "target/start.png"));

        Intent intent;
        if (doc != null && !doc.isEmpty()) {
            File f = new File(doc).getAbsoluteFile();
            String type = f.getName().toLowerCase().endsWith(".pdf") ? "application/pdf"
                    : URLConnection.guessContentTypeFromName(f.getName());
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f),
                    type != null && type.startsWith("image/") ? type : "image/*");
        } else {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // An explicit component, so the intent names MainActivity directly.
        intent.setClassName("com.microchip.printshop", MainActivity.class.getName());

        Activity front = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        for (long end = System.currentTimeMillis() + Math.round(wait * 1000); ; ) {
            // Each pass reads at most one recorded intent, and only from the current front
            // activity, so intents that an earlier front started are no longer read.
            Intent next = shadowOf(front).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(ActivationActivity.class.getName())) {
                front = Robolectric.buildActivity(ActivationActivity.class, next).setup().get();
            } else if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                front = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            }
            // The deadline is checked after reading, so at least one pass runs even when the wait
            // is 0.
            if (System.currentTimeMillis() >= end) break;
            Thread.sleep(100);
            // The real sleep gives the app's worker threads time, and idleFor advances the looper
            // clock so delayed posts run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        View root = front.getWindow().getDecorView();
        System.out.println("== " + front.getClass().getSimpleName());
        printTexts(root);

        // Math.max(1, ...) keeps both sizes positive, since createBitmap rejects a zero width or
        // height for a window that was never laid out.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File dir = shot.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + shot.getAbsolutePath());
    }

    private static void printTexts(View v) {
        // isShown also checks ancestors, so hidden views and their whole subtrees are skipped.
        if (!v.isShown()) return;
        // A spinner prints its selected item's toString; one with no selection is treated as a
        // ViewGroup, and its children are visited instead.
        if (v instanceof Spinner && ((Spinner) v).getSelectedItem() != null) {
            System.out.println(((Spinner) v).getSelectedItem());
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty text falls back to the hint, so empty fields print their prompt; buttons
            // are TextViews, so their labels print too.
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) System.out.println(s);
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }
}
