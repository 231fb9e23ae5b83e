/*
 * Drives ActivationActivity under Robolectric, and checks what it shows for a fresh and an expired
 * licence. It also checks the copy and activate buttons and the fallback chain of the messaging
 * button. Each test seeds licence state through Licensed and builds the activity afresh. The
 * intents the screen starts are read back from the shadow activity, and the package manager is
 * stocked with fake handlers to decide which target resolves. The last test checks the licence
 * line on MainActivity at several days left.
 */
package com.microchip.printshop;

import static com.microchip.printshop.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.microchip.printshop.license.License;
import com.microchip.printshop.license.LicenseStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The activation screen, and the licence line on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    /**
     * Set by open() and used by the helpers, so each test must call open() first.
     */
    private ActivationActivity act;

    private ActivationActivity open() {
        act = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no installed
        // activity matches an intent. This lets the test see what the screen does when nothing
        // handles the request.
        shadowOf(act.getApplication()).checkActivities(true);
        return act;
    }

    /** Installs an app whose activity handles the action (and data scheme). */
    private void installs(String pkg, String action, String scheme) {
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(act.getPackageManager());
        pm.addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(action);
        // Implicit startActivity only resolves to filters with CATEGORY_DEFAULT, so without it the
        // fake app would never be picked.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) f.addDataScheme(scheme);
        pm.addIntentFilterForActivity(cn, f);
    }

    private Intent askOnWhatsApp() {
        act.findViewById(R.id.btnWhatsapp).performClick();
        // Pops the next recorded started intent, or returns null when the click started nothing.
        return shadowOf(act).getNextStartedActivity();
    }

    @Test
    public void freshDeviceSeesItsIdAndCanCopyIt() {
        open();
        String id = new LicenseStore(act).prettyDeviceId();
        assertEquals(id, text(act, R.id.deviceId));
        assertEquals(act.getString(R.string.activation_title), text(act, R.id.actTitle));

        act.findViewById(R.id.btnCopyDevice).performClick();
        ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(id, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(act.getString(R.string.activation_copied), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Handlers are installed from least to most preferred, so each step unlocks the next target in
     * the chain. First nothing resolves and a toast shows; then a share chooser appears, then a
     * browser view with no package set, and finally the messaging app's own package.
     */
    @Test
    public void whatsAppFallsBackFromAppToBrowserToChooserToToast() {
        open();
        String msg = act.getString(R.string.wa_msg_new, new LicenseStore(act).prettyDeviceId());

        assertNull(askOnWhatsApp());
        assertEquals(act.getString(R.string.wa_none), ShadowToast.getTextOfLatestToast());

        installs("org.share", Intent.ACTION_CHOOSER, null);
        Intent chooser = askOnWhatsApp();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent, whose text must be the same new-licence message
        // that carries the device id.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(msg, send.getStringExtra(Intent.EXTRA_TEXT));

        installs("org.browser", Intent.ACTION_VIEW, "https");
        Intent browser = askOnWhatsApp();
        assertNull(browser.getPackage());
        assertEquals(msg, browser.getData().getQueryParameter("text"));

        installs("com.whatsapp", Intent.ACTION_VIEW, "https");
        Intent app = askOnWhatsApp();
        assertEquals("com.whatsapp", app.getPackage());
        assertTrue(app.getData().toString().startsWith("https://wa.me/"));
        assertEquals(msg, app.getData().getQueryParameter("text"));
    }

    @Test
    public void badOrEmptyCodeShowsTheErrorAndStays() {
        open();
        TextView error = act.findViewById(R.id.actError);
        act.findViewById(R.id.btnActivate).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(act.getString(R.string.activation_bad), error.getText().toString());

        ((EditText) act.findViewById(R.id.codeInput)).setText("MC2-NOT-A-REAL-CODE");
        act.findViewById(R.id.btnActivate).performClick();
        assertEquals(act.getString(R.string.activation_bad), error.getText().toString());
        // A rejected code must start nothing and must not finish the screen.
        assertNull(shadowOf(act).getNextStartedActivity());
        assertTrue(!act.isFinishing());
    }

    @Test
    public void expiredLicenceGetsTheRenewalWording() {
        // Seeds a licence that expired three days ago, so expiry is today minus 3, as recomputed
        // below for the formatted date.
        Licensed.seed("Copy Center", -3);
        open();
        int expiry = License.todayDay() - 3;
        assertEquals(act.getString(R.string.activation_expired_title), text(act, R.id.actTitle));
        assertEquals(act.getString(R.string.activation_expired_body, License.formatDay(expiry)),
                text(act, R.id.actIntro));
        installs("com.whatsapp", Intent.ACTION_VIEW, "https");
        // An expired licence switches the request text to the renewal message, still with the
        // device id.
        assertEquals(act.getString(R.string.wa_msg_renew, new LicenseStore(act).prettyDeviceId()),
                askOnWhatsApp().getData().getQueryParameter("text"));
    }

    /**
     * Reseeding replaces the same preference keys, so each call here sees only the days-left value
     * it was given.
     */
    private String licenceLine(int daysLeft) {
        Licensed.seed("Copy Center", daysLeft);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return text(main, R.id.licensedTo);
    }

    @Test
    public void licenceLineNamesTheCustomerAndWarnsWithinFourteenDays() {
        String customer = RuntimeEnvironment.getApplication().getString(R.string.licensed_to, "Copy Center");
        assertEquals(customer, licenceLine(30));
        assertEquals(customer, licenceLine(Licensed.LIFETIME));
        // With 30 days left or a lifetime licence only the customer shows, while with exactly 14
        // days left the expiry date is appended after a middle dot.
        int expiry = License.todayDay() + 14;
        assertEquals(customer + " · " + RuntimeEnvironment.getApplication().getString(R.string.license_soon,
                License.formatDay(expiry)), licenceLine(14));
    }
}
