package com.microchip.printshop.ipp;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translates IPP media names into physical dimensions (mm).
 */
public final class MediaSizes {

    /** Width and height in millimetres. */
    public static final class Size {
        public final String keyword;
        public final String label;
        public final float widthMm;
        public final float heightMm;

        public Size(String keyword, String label, float widthMm, float heightMm) {
            this.keyword = keyword;
            this.label = label;
            this.widthMm = widthMm;
            this.heightMm = heightMm;
        }
    }

    private static final Pattern MM = Pattern.compile("(\\d+(?:\\.\\d+)?)x(\\d+(?:\\.\\d+)?)mm");
    private static final Pattern IN = Pattern.compile("(\\d+(?:\\.\\d+)?)x(\\d+(?:\\.\\d+)?)in");

    private MediaSizes() { }

    public static Size of(String keyword) {
        if (keyword == null) return new Size("", "", 210, 297);
        String k = keyword.trim();
        String lower = k.toLowerCase(Locale.US);

        // A few well-known cases worth pinning exactly.
        if (lower.startsWith("iso_a4"))   return new Size(k, "A4",   210, 297);
        if (lower.startsWith("iso_a5"))   return new Size(k, "A5",   148, 210);
        if (lower.startsWith("iso_a3"))   return new Size(k, "A3",   297, 420);
		if (lower.startsWith("iso_a6"))   return new Size(k, "A6",   105, 148);
        if (lower.startsWith("iso_b5"))   return new Size(k, "B5",   176, 250);
        if (lower.startsWith("iso_c5"))   return new Size(k, "C5",   162, 229);
        if (lower.startsWith("na_letter"))
                                          return new Size(k, "Letter", 215.9f, 279.4f);
        if (lower.startsWith("na_legal"))  return new Size(k, "Legal",  215.9f, 355.6f);
        if (lower.startsWith("na_executive")) return new Size(k, "Executive", 184.2f, 266.7f);
		if (lower.startsWith("na_index-4x6") ||
            lower.startsWith("na_index_4x6")) return new Size(k, "4x6", 101.6f, 152.4f);
        if (lower.startsWith("na_number-10") ||
            lower.startsWith("na_number_10")) return new Size(k, "Envelope 10", 104.8f, 241.3f);
        if (lower.startsWith("jis_b5")) return new Size(k, "JIS B5", 182, 257);
        if (lower.startsWith("custom")) return new Size(k, "\u0645\u0642\u0627\u0633 \u0627\u0644\u0637\u0627\u0628\u0639\u0629", 0, 0);

        Matcher m = MM.matcher(lower);
        if (m.find()) {
            float w = Float.parseFloat(m.group(1));
            float h = Float.parseFloat(m.group(2));
            return new Size(k, trim(w) + "×" + trim(h) + " mm", w, h);
        }
        m = IN.matcher(lower);
        if (m.find()) {
            float w = Float.parseFloat(m.group(1)) * 25.4f;
            float h = Float.parseFloat(m.group(2)) * 25.4f;
            return new Size(k, trim(w) + "×" + trim(h) + " mm", w, h);
        }
        // Anything else falls back to A4 dimensions.
        return new Size(k, k, 210, 297);
    }

    private static String trim(float mm) {
        if (Math.abs(mm - Math.round(mm)) < 0.05f) return String.valueOf(Math.round(mm));
        return String.format(Locale.US, "%.1f", mm);
    }
}
