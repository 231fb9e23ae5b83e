package com.microchip.printshop;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.microchip.printshop.license.License;

/**
 * Test helper: seeds the licence preferences the way LicenseStore.activate leaves them after a
 * successful activation. No key is made; this only stands behind the gate.
 */
final class Licensed {

    static final int LIFETIME = Integer.MAX_VALUE;

    private Licensed() { }

    /** daysLeft LIFETIME seeds a lifetime licence; a negative daysLeft one that ran out. */
    static void seed(String customer, int daysLeft) {
        Context ctx = RuntimeEnvironment.getApplication();
        int today = License.todayDay();
        boolean lifetime = daysLeft == LIFETIME;
        ctx.getSharedPreferences("microchip-license", Context.MODE_PRIVATE).edit()
                .putBoolean("activated", true)
                .putString("customer", customer)
                .putInt("activated_day", today - 30)
                .putInt("expiry_day", lifetime ? Integer.MAX_VALUE : today + daysLeft)
                .putInt("months", lifetime ? License.LIFETIME : 12)
                .putBoolean("lifetime", lifetime)
                .putInt("max_day", today)
                .putString("used_codes", "0123456789ab,")
                .commit();
    }
}
