/*
 * Drives MainActivity under Robolectric with a generated PDF that arrives through an ACTION_VIEW
 * intent. It checks that the summary line, the copies counter and the preview label follow the
 * print controls. Each test loads the document through open, which waits until the file info shows
 * the page count, so later checks run only after the document has loaded. The first test then
 * opens the same file in a new activity to check that the copies and n-up choices come back.
 */
package com.microchip.printshop;

import static com.microchip.printshop.TestSupport.idleUntil;
import static com.microchip.printshop.TestSupport.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Print options with the summary and saved choices, and the preview. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    /**
     * Replaced on every call to open, so each test must call open before touching it.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Seeds a lifetime licence for a customer before each test, so the activity runs with a
        // valid licence.
        Licensed.seed("Copy Center", Licensed.LIFETIME);
    }

    private void open(File pdf, int pages) throws InterruptedException {
        // The file URI and PDF MIME type mimic another app handing over a document; setup takes
        // the activity through create, start and resume.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(pdf), "application/pdf")).setup().get();
        // Polls for up to 15 seconds, idling the main looper on each pass, until fileInfo equals
        // the pages_count text for the expected count.
        idleUntil(() -> text(main, R.id.fileInfo).equals(main.getString(R.string.pages_count, pages)), 15000);
    }

    private void click(int id) throws InterruptedException {
        main.findViewById(id).performClick();
        // A zero timeout still idles the looper once before the always-true condition returns, so
        // work the click posted has run.
        idleUntil(() -> true, 0);
    }

    @Test
    public void summaryFollowsTheControlsAndChoicesSurviveARestart() throws Exception {
        File pdf = TestSupport.pdf(5);
        open(pdf, 5);
        // The summary takes sheets per copy, copies and total sheets: 5 pages at 4-up need 2
        // sheets, and 1 copy gives 2 in total.
        assertEquals(main.getString(R.string.summary, 2, 1, 2), text(main, R.id.summary));   // 4-up
        // Minus at one copy leaves the count at 1, so copies never drop below one.
        click(R.id.btnMinus);
        assertEquals("1", text(main, R.id.copiesValue));
        click(R.id.btnPlus);
        // Plus brings copies to 2, so the total becomes 2 sheets × 2 copies = 4.
        assertEquals(main.getString(R.string.summary, 2, 2, 4), text(main, R.id.summary));

        ((EditText) main.findViewById(R.id.fromPage)).setText("9");              // past the last page
        // The summary updates without an idle; the range shrinks to a single page, so 4-up needs 1
        // sheet per copy and 2 in total.
        assertEquals(main.getString(R.string.summary, 1, 2, 2), text(main, R.id.summary));
        ((EditText) main.findViewById(R.id.fromPage)).setText("1");
        ((Spinner) main.findViewById(R.id.spNup)).setSelection(0);
        // Spinner position 0 gives 5 sheets for 5 pages, and 5 × 2 copies = 10; the wait lets the
        // selection reach its listener through the looper.
        idleUntil(() -> text(main, R.id.summary).equals(main.getString(R.string.summary, 5, 2, 10)), 5000);
        // 100 presses starting from 2 copies stop at 99, the counter's upper bound.
        for (int i = 0; i < 100; i++) main.findViewById(R.id.btnPlus).performClick();
        assertEquals("99", text(main, R.id.copiesValue));

        // A fresh activity on the same file stands in for a restart, so copies and the n-up
        // position must come from saved choices.
        open(pdf, 5);
        assertEquals("99", text(main, R.id.copiesValue));
        assertEquals(0, ((Spinner) main.findViewById(R.id.spNup)).getSelectedItemPosition());
        // 5 sheets × 99 copies = 495.
        assertEquals(main.getString(R.string.summary, 5, 99, 495), text(main, R.id.summary));
    }

    @Test
    public void previewStepsThroughSheetsAndPages() throws Exception {
        open(TestSupport.pdf(6), 6);
        ((Spinner) main.findViewById(R.id.spNup)).setSelection(1);               // 2-up: 3 sheets
        // Six pages at 2-up make 3 sheets, and the preview starts on sheet 1.
        idleUntil(() -> text(main, R.id.previewLabel).equals(main.getString(R.string.sheet_of, 1, 3)), 15000);
        click(R.id.btnPrev);
        // Prev on the first sheet stays on sheet 1.
        idleUntil(() -> text(main, R.id.previewLabel).equals(main.getString(R.string.sheet_of, 1, 3)), 15000);
        click(R.id.btnNext);
        click(R.id.btnNext);
        // Two Next clicks from sheet 1 reach the last sheet.
        idleUntil(() -> text(main, R.id.previewLabel).equals(main.getString(R.string.sheet_of, 3, 3)), 15000);
        click(R.id.btnNext);
        // Next on the last sheet stays on sheet 3.
        idleUntil(() -> text(main, R.id.previewLabel).equals(main.getString(R.string.sheet_of, 3, 3)), 15000);
        click(R.id.btnPrev);
        idleUntil(() -> text(main, R.id.previewLabel).equals(main.getString(R.string.sheet_of, 2, 3)), 15000);

        click(R.id.tabPage);
        // The page tab switches the preview to source pages, starting at page 1 of 6 rather than
        // at the current sheet.
        idleUntil(() -> text(main, R.id.previewLabel).equals(main.getString(R.string.page_of, 1, 6)), 15000);
        click(R.id.btnNext);
        idleUntil(() -> text(main, R.id.previewLabel).equals(main.getString(R.string.page_of, 2, 6)), 15000);
    }
}
