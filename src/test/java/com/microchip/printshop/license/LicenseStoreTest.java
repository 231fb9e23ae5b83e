/*
 * Tests LicenseStore against the application's microchip-license shared preferences. seedActivated
 * writes those keys directly, and each check reads them back through a new LicenseStore. The cases
 * are the settings PIN, refusal of malformed codes, validity up to and including the expiry day,
 * and clock rollback detected through max_day.
 */
package com.microchip.printshop.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseStoreTest {

    private Context ctx;
    private SharedPreferences prefs;
    private int today;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        prefs = ctx.getSharedPreferences("microchip-license", Context.MODE_PRIVATE);
        // A day number from License.todayDay; every expiry and max_day value is an offset from it.
        today = License.todayDay();
    }

    /** The prefs as LicenseStore.activate leaves them on success. */
    private void seedActivated(boolean lifetime, int expiryDay) {
        // commit writes at once, so a store created right afterwards reads these values;
        // used_codes is a comma-terminated list.
        prefs.edit().putBoolean("activated", true).putString("customer", "Copy Center")
                .putInt("activated_day", today).putInt("expiry_day", expiryDay)
                .putInt("months", lifetime ? License.LIFETIME : 12).putBoolean("lifetime", lifetime)
                .putInt("max_day", today).putString("used_codes", "0123456789ab,").commit();
    }

    @Test
    public void settingsPinIsSetAndChecked() {
        LicenseStore store = new LicenseStore(ctx);
        assertFalse(store.hasPin());
        assertFalse(store.checkPin("1234"));
        store.setPin("1234");
        assertTrue(store.hasPin());
        // A new store accepts the PIN, so it is read from preferences rather than held in one
        // instance.
        assertTrue(new LicenseStore(ctx).checkPin("1234"));
        assertFalse(store.checkPin("4321"));
    }

    @Test
    public void malformedCodesAreRefusedAndNothingIsActivated() {
        LicenseStore store = new LicenseStore(ctx);
        assertEquals("bad", store.activate(""));
        assertEquals("bad", store.activate("not-a-code"));
        // A code shaped like five groups is still refused, and the status stays not activated and
        // not valid.
        assertEquals("bad", store.activate("AAAA-BBBB-CCCC-DDDD-EEEE"));
        LicenseStore.Status st = store.status();
        assertFalse(st.activated);
        assertFalse(st.valid);
    }

    @Test
    public void seededLicencesAreValidUntilTheirExpiryDay() {
        // A lifetime licence with expiry Integer.MAX_VALUE reports MAX_VALUE days left without
        // overflowing.
        seedActivated(true, Integer.MAX_VALUE);
        LicenseStore.Status st = new LicenseStore(ctx).status();
        assertTrue(st.valid);
        assertEquals("Copy Center", st.customer);
        assertEquals(Integer.MAX_VALUE, st.daysLeft);

        seedActivated(false, today + 10);
        st = new LicenseStore(ctx).status();
        assertTrue(st.valid);
        // daysLeft is the expiry day minus today: (today + 10) − today = 10.
        assertEquals(10, st.daysLeft);

        // The expiry day itself is still valid; one day past it is invalid and marked expired.
        seedActivated(false, today);
        assertTrue(new LicenseStore(ctx).status().valid);

        seedActivated(false, today - 1);
        st = new LicenseStore(ctx).status();
        assertFalse(st.valid);
        assertTrue(st.expired);
    }

    @Test
    public void clockSetBackMarksTamperingAndInvalidates() {
        seedActivated(false, today + 100);
        // A max_day later than today means the clock went back, so status marks tampering and
        // invalidates the licence; max_day stays at today + 3 and is not lowered.
        prefs.edit().putInt("max_day", today + 3).commit();
        LicenseStore.Status st = new LicenseStore(ctx).status();
        assertTrue(st.clockTampered);
        assertFalse(st.valid);
        assertEquals(today + 3, prefs.getInt("max_day", 0));
    }
}
