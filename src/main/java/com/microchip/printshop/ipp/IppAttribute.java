package com.microchip.printshop.ipp;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/** One IPP attribute as read off the wire: its group, value tag, name and raw values. */
public final class IppAttribute {

    public static final Charset UTF8 = Charset.forName("UTF-8");

    public final int group;
    public final int tag;
    public final String name;
    public final List<byte[]> values = new ArrayList<>();

    public IppAttribute(int group, int tag, String name) {
        this.group = group;
        this.tag = tag;
        this.name = name;
    }

    /** Integer (0x21) and enum (0x23) values are 4 bytes; text, name, keyword, uri and the like are strings. */
    private boolean isInteger() {
        return tag == 0x21 || tag == 0x23;
    }

    /** The first value as a string, or null when there is none or it is not a string. */
    public String string() {
        if (values.isEmpty() || tag < 0x40) return null;
        return new String(values.get(0), UTF8);
    }

    public List<String> strings() {
        List<String> out = new ArrayList<>();
        if (tag < 0x40) return out;
        for (byte[] v : values) out.add(new String(v, UTF8));
        return out;
    }

    public int integer(int fallback) {
        return integer(0, fallback);
    }

    public int integer(int index, int fallback) {
        if (!isInteger() || index < 0 || index >= values.size()) return fallback;
        byte[] v = values.get(index);
        if (v.length != 4) return fallback;
        return ((v[0] & 0xFF) << 24) | ((v[1] & 0xFF) << 16) | ((v[2] & 0xFF) << 8) | (v[3] & 0xFF);
    }
}
