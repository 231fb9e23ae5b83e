/*
 * Checks signed license keys typed by the user and supplies the day arithmetic and display formats
 * around them. verify turns the key text into bytes through normalize and decode, then uses
 * findBodyLength to split the bytes into a body and a trailing signature. It checks the signature
 * with the embedded EC public key, parses the body, and compares the body's device code with the
 * caller's device ID. Days are whole UTC days since the epoch; encode and decorate build the
 * grouped MC- text that normalize and decode undo.
 */
package com.microchip.printshop.license;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * صيغة الرخصة (إصدار 2)
 *
 * المفتاح كود (يُرسل للعميل في الرسالة):  MC-XXXXX-XXXXX-...
 * يتضمّن: النوع + المدة + تاريخ الإصدار + تاريخ الانتهاء + اسم العميل، مرتبطاً بجهازه.
 *
 * نوع الرخصة:
 *   عادي    months>0 : مدة محدودة
 *   دائم    months=0
 *
 * الأمان: الرخصة موقّعة (SHA256withECDSA) — لا تُزوَّر بلا المفتاح
 * الخاص. والرخصة مربوطة بمعرّف الجهاز.
 */
public final class License {

    private License() {}

    /**
     * verify accepts a body only when its first byte equals this value, and otherwise fails with
     * the reason version.
     */
    public static final int VERSION = 2;
    public static final int KIND_ACTIVATION = 1;
    public static final int KIND_RENEWAL    = 2;
    public static final int DEFAULT_MONTHS = 12;
    /**
     * A months value of zero marks a key with no end date.
     */
    public static final int LIFETIME = 0;

    /**
     * findBodyLength rejects any name length byte above this value, so the key fails with the
     * reason format.
     */
    public static final int MAX_NAME_BYTES = 20;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** مفتاح التحقق العام. */
    private static final String PUBLIC_KEY_BASE64 =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEmABjCUvhbbOFiGdWagAKXFCYu1+6vpGQcTZRXZIHnVoNSpqT24E2VL/KLCVLSqTmCewV41fzBNDipxPwFXziEw==";

    /**
     * The alphabet has thirty-two symbols, so each character carries five bits; a symbol's index
     * is its digit value.
     */
    private static final char[] ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray();

    /** نتيجة التحقق. */
    public static final class Result {
        public final boolean ok;
        public final int kind;        // KIND_ACTIVATION / KIND_RENEWAL
        public final int months;      // 0 = دائم
        public final String customer;
        /**
         * The issuedDay and expiryDay fields are read as unsigned 16-bit day counts, so each
         * ranges from 0 to 65535.
         */
        public final int issuedDay;
        public final int expiryDay;   // 0 = دائم
        public final String reason;
        Result(boolean ok, int kind, int months, String customer,
               int issuedDay, int expiryDay, String reason) {
            this.ok = ok; this.kind = kind; this.months = months; this.customer = customer;
            this.issuedDay = issuedDay; this.expiryDay = expiryDay; this.reason = reason;
        }
    }

    private static Result fail(String reason) {
        return new Result(false, 0, 0, null, 0, 0, reason);
    }

    private static PublicKey publicKey() throws Exception {
        byte[] der = Base64.getDecoder().decode(PUBLIC_KEY_BASE64);
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
    }

    /**
     * The result is ok only if the key decodes, the signature over the body checks, the version
     * matches and the normalized device codes are equal. The first failed step returns at once
     * with its reason.
     */
    public static Result verify(String license, String deviceId) {
        byte[] data;
        try {
            // A null key becomes an empty string, and a symbol outside the alphabet throws, which
            // the catch reports as format.
            data = decode(normalize(license));
        } catch (Throwable t) {
            return fail("format");
        }
        if (data.length < 10) return fail("format");

        int bodyLen = findBodyLength(data);
        if (bodyLen < 0 || bodyLen >= data.length) return fail("format");

        // For example, nameLen 5 and codeLen 16 give bodyLen 30, so bytes 0 to 29 are the signed
        // data and the rest is the signature.
        byte[] body = new byte[bodyLen];
        byte[] sig = new byte[data.length - bodyLen];
        System.arraycopy(data, 0, body, 0, bodyLen);
        System.arraycopy(data, bodyLen, sig, 0, sig.length);

        // Key errors, provider errors and badly encoded signatures are all reported as signature,
        // the same as a mismatch.
        try {
            Signature v = Signature.getInstance("SHA256withECDSA");
            v.initVerify(publicKey());
            v.update(body);
            if (!v.verify(sig)) return fail("signature");
        } catch (Throwable t) {
            return fail("signature");
        }

        // The body holds version, kind, months, two bytes of issuedDay, two bytes of expiryDay,
        // the name length, the UTF-8 name, the code length and the UTF-8 device code.
        int o = 0;
        int version = body[o++] & 0xFF;
        if (version != VERSION) return fail("version");
        int kind = body[o++] & 0xFF;
        int months = body[o++] & 0xFF;
        // The two bytes are read big-endian, so 0x4E followed by 0x20 gives (78 << 8) | 32 =
        // 20000.
        int issuedDay = ((body[o++] & 0xFF) << 8) | (body[o++] & 0xFF);
        int expiryDay = ((body[o++] & 0xFF) << 8) | (body[o++] & 0xFF);
        int nameLen = body[o++] & 0xFF;
        if (o + nameLen + 1 > bodyLen) return fail("format");
        String customer = new String(body, o, nameLen, UTF8); o += nameLen;
        int codeLen = body[o++] & 0xFF;
        if (o + codeLen != bodyLen) return fail("format");
        String licensedDevice = new String(body, o, codeLen, UTF8);

        // Both IDs pass through normalizeDevice, so case, dashes and spaces on either side do not
        // affect the match.
        if (!normalizeDevice(licensedDevice).equals(normalizeDevice(deviceId)))
            return fail("device");

        return new Result(true, kind, months, customer, issuedDay, expiryDay, "ok");
    }

    /**
     * The lengths are read from bytes that are not yet verified: the name length at index 7 and
     * the code length right after the name. The method returns -1 if either is out of range or if
     * the code length byte lies past the end.
     */
    static int findBodyLength(byte[] data) {
        if (data.length < 10) return -1;
        int nameLen = data[7] & 0xFF;
        if (nameLen > MAX_NAME_BYTES) return -1;
        int codePos = 8 + nameLen;
        if (codePos >= data.length) return -1;
        int codeLen = data[codePos] & 0xFF;
        if (codeLen == 0 || codeLen > 40) return -1;
        return 8 + nameLen + 1 + codeLen;
    }

    /** اليوم = عدد الأيام منذ 1970-01-01 بتوقيت UTC. */
    public static int todayDay(long epochMillis) {
        // floorDiv rounds down, so -1 ms gives day -1 rather than 0.
        return (int) Math.floorDiv(epochMillis, 86_400_000L);
    }

    public static int todayDay() {
        return todayDay(System.currentTimeMillis());
    }

    public static int addMonths(int day, int months) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        c.setTimeInMillis(day * 86_400_000L);
        // Calendar.add in UTC clamps the day of the month, so January 31 plus one month gives the
        // end of February; addMonths(0, 12) returns 365.
        c.add(Calendar.MONTH, months);
        return (int) Math.floorDiv(c.getTimeInMillis(), 86_400_000L);
    }

    public static String formatDay(int day) {
        // Day 0 gets a fixed no-expiry label; any other day becomes yyyy-MM-dd, so day 365 gives
        // 1971-01-01.
        if (day == 0) return "بدون انتهاء";
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        c.setTimeInMillis(day * 86_400_000L);
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Only ASCII digits and A to Z survive the upper-casing, so ab-12 c becomes AB12C, and null
     * gives an empty string.
     */
    public static String normalizeDevice(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = Character.toUpperCase(s.charAt(i));
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z')) sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The normalized ID is split into groups of four, so ABCDEFGH12 becomes ABCD-EFGH-12.
     */
    public static String prettyDevice(String deviceId) {
        String id = normalizeDevice(deviceId);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < id.length(); i++) {
            if (i > 0 && i % 4 == 0) sb.append('-');
            sb.append(id.charAt(i));
        }
        return sb.toString();
    }

    // ---------- Base32 (Crockford، بلا I/L/O/U) ----------

    static String encode(byte[] data) {
        // Each byte adds eight bits, and each full five bits emits one symbol, high bits first;
        // bits that shift off the top were already used.
        StringBuilder sb = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xFF);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                sb.append(ALPHABET[(buffer >> bits) & 0x1F]);
            }
        }
        // Leftover bits are padded with zeros on the right, so two bytes (16 bits) give three full
        // symbols and one padded symbol.
        if (bits > 0) sb.append(ALPHABET[(buffer << (5 - bits)) & 0x1F]);
        return sb.toString();
    }

    /**
     * Each symbol adds five bits and each full eight emits a byte; fewer than eight trailing bits
     * are padding and are dropped, so four symbols give two bytes.
     */
    static byte[] decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (int i = 0; i < s.length(); i++) {
            int val = indexOf(s.charAt(i));
            if (val < 0) throw new IllegalArgumentException("bad char");
            buffer = (buffer << 5) | val;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out.write((buffer >> bits) & 0xFF);
            }
        }
        return out.toByteArray();
    }

    private static int indexOf(char c) {
        char u = Character.toUpperCase(c);
        if (u == 'I' || u == 'L') u = '1';
        if (u == 'O') u = '0';
        for (int i = 0; i < ALPHABET.length; i++) {
            if (ALPHABET[i] == u) return i;
        }
        return -1;
    }

    /**
     * The key is trimmed and upper-cased, one leading MC is stripped, and dashes, dots and
     * whitespace are removed, so mc-ab12c-de34f becomes AB12CDE34F.
     */
    static String normalize(String s) {
        if (s == null) return "";
        s = s.trim().toUpperCase(Locale.US);
        if (s.startsWith("MC")) s = s.substring(2);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '-' || c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '.') continue;
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The code gets the MC- prefix and a dash every five symbols, so ABCDEFGH12 becomes
     * MC-ABCDE-FGH12.
     */
    static String decorate(String code) {
        StringBuilder sb = new StringBuilder("MC-");
        for (int i = 0; i < code.length(); i++) {
            if (i > 0 && i % 5 == 0) sb.append('-');
            sb.append(code.charAt(i));
        }
        return sb.toString();
    }
}
