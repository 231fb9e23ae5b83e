/*
 * Keeps the activation state and a settings PIN in a private SharedPreferences file, tied to a
 * device ID that is created once and then reused. activate checks a key with License.verify
 * against that ID, refuses keys whose fingerprint is already recorded, and stores the customer and
 * expiry that status reads back. status also tracks the highest day seen and flags the clock as
 * set back when today falls below it.
 */
package com.microchip.printshop.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

/** تخزين التفعيل محلياً (مربوط بالجهاز) + كلمة سر الإعدادات. */
public final class LicenseStore {

    public static final class Status {
        public final boolean activated;
        public final boolean valid;
        public final boolean expired;
        public final boolean clockTampered;
        public final String customer;
        public final int expiryDay;     // Integer.MAX_VALUE = دائم
        public final int daysLeft;

        Status(boolean activated, boolean valid, boolean expired, boolean clockTampered,
               String customer, int expiryDay, int daysLeft) {
            this.activated = activated; this.valid = valid; this.expired = expired;
            this.clockTampered = clockTampered; this.customer = customer;
            this.expiryDay = expiryDay; this.daysLeft = daysLeft;
        }
    }

    private static final String PREFS = "microchip-license";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final SharedPreferences prefs;
    private final String deviceId;

    public LicenseStore(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The prefs field must be assigned first, because resolveDeviceId reads and saves the ID
        // through it.
        deviceId = resolveDeviceId(ctx);
    }

    /**
     * A stored ID wins; otherwise the method uses ANDROID_ID, or 16 random hex digits if
     * ANDROID_ID is missing, blank or the excluded constant. The normalized result is saved, so
     * later calls return the same ID.
     */
    private String resolveDeviceId(Context ctx) {
        String id = prefs.getString("device_id", null);
        if (id != null && !id.isEmpty()) return id;

        String androidId = null;
        try {
            androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ignored) {}

        if (androidId == null || androidId.trim().isEmpty() || "9774d56d682e549c".equals(androidId)) {
            byte[] rnd = new byte[8];
            new SecureRandom().nextBytes(rnd);
            StringBuilder sb = new StringBuilder();
            for (byte b : rnd) sb.append(String.format("%02X", b));
            androidId = sb.toString();
        }
        id = License.normalizeDevice(androidId);
        prefs.edit().putString("device_id", id).apply();
        return id;
    }

    public String deviceId() { return deviceId; }
    public String prettyDeviceId() { return License.prettyDevice(deviceId); }

    // ---------- حالة التفعيل + كشف إرجاع الساعة ----------

    public Status status() {
        // The max_day value only grows; with max_day 20000 and today 19998 the clock counts as set
        // back and max_day stays 20000.
        int today = License.todayDay();
        int maxDay = prefs.getInt("max_day", 0);
        boolean tampered = today < maxDay;
        if (today > maxDay) prefs.edit().putInt("max_day", today).apply();

        boolean activated = prefs.getBoolean("activated", false);
        boolean lifetime = prefs.getBoolean("lifetime", false);
        int expiry = prefs.getInt("expiry_day", 0);
        String customer = prefs.getString("customer", "");

        if (!activated)
            return new Status(false, false, false, tampered, "", 0, 0);
        // Lifetime activations skip the clock check and report Integer.MAX_VALUE for both expiry
        // and days left.
        if (lifetime)
            return new Status(true, true, false, false, customer, Integer.MAX_VALUE, Integer.MAX_VALUE);

        // On the expiry day itself daysLeft is 0 and the license is still valid; with expiry 20000
        // and today 19990, daysLeft is 10.
        boolean expired = tampered || today > expiry;
        return new Status(true, !expired, expired, tampered, customer, expiry, expiry - today);
    }

    /** يحفظ رخصة تفعيل. يأخذ من الرخصة مدتها وتاريخ انتهائها. */
    public String activate(String license) {
        // Returns bad if verification fails, used if the key was activated before, and an empty
        // string on success.
        License.Result r = License.verify(license, deviceId);
        if (!r.ok) return "bad";
        String code = fingerprint(license);
        String used = prefs.getString("used_codes", "");
        // The used_codes value is a comma-separated list of 12-character fingerprints, searched as
        // a substring.
        if (used.contains(code)) return "used"; // مفتاح مُفعَّل من قبل

        int today = License.todayDay();
        boolean lifetime = (r.months == License.LIFETIME) || (r.expiryDay == 0);
        int expiry = lifetime ? Integer.MAX_VALUE : r.expiryDay;

        // Resetting max_day to today clears any earlier set-back clock flag in status.
        prefs.edit()
                .putBoolean("activated", true)
                .putString("customer", r.customer)
                .putInt("activated_day", today)
                .putInt("expiry_day", expiry)
                .putInt("months", r.months)
                .putBoolean("lifetime", lifetime)
                .putInt("max_day", today)
                .putString("used_codes", used + code + ",")
                .apply();
        return "";
    }

    /**
     * The fingerprint is the first six bytes of the SHA-256 of the raw key text, as 12 lowercase
     * hex digits; if hashing fails it is the decimal hashCode instead.
     */
    private String fingerprint(String license) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(license.getBytes(UTF8));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (Throwable t) { return "" + license.hashCode(); }
    }

    // ---------- كلمة سر الإعدادات ----------

    public boolean hasPin() { return prefs.contains("pin_hash"); }

    /**
     * A new 16-byte salt is drawn on each call, so the same PIN stored twice gives different
     * hashes.
     */
    public void setPin(String pin) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        prefs.edit()
                .putString("pin_salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString("pin_hash", hashPin(pin, salt))
                .apply();
    }

    /**
     * Returns false if no PIN was ever set; otherwise it rehashes with the stored salt and
     * compares the hex strings.
     */
    public boolean checkPin(String pin) {
        String hash = prefs.getString("pin_hash", null);
        String saltStr = prefs.getString("pin_salt", null);
        if (hash == null || saltStr == null) return false;
        byte[] salt = Base64.decode(saltStr, Base64.NO_WRAP);
        return hash.equals(hashPin(pin, salt));
    }

    /**
     * Hashes the salt bytes, then the UTF-8 PIN, with SHA-256 into 64 hex digits, or returns an
     * empty string if hashing fails.
     */
    private String hashPin(String pin, byte[] salt) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            md.update(pin.getBytes(UTF8));
            byte[] d = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Throwable t) { return ""; }
    }
}
