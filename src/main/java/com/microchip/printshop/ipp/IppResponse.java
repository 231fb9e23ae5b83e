package com.microchip.printshop.ipp;

import java.util.ArrayList;
import java.util.List;

/** A parsed but unprocessed IPP response. */
public final class IppResponse {
    public final int versionMajor;
    public final int versionMinor;
    public final int statusCode;
    public final int requestId;
    public final List<IppAttribute> attributes = new ArrayList<>();

    public IppResponse(int major, int minor, int status, int requestId) {
        this.versionMajor = major;
        this.versionMinor = minor;
        this.statusCode = status;
        this.requestId = requestId;
    }

    public boolean isSuccess() { return statusCode < 0x0100; }
    public String statusName() { return Ipp.statusName(statusCode); }

    /** First attribute with the given name, or null. */
    public IppAttribute attribute(String name) {
        for (IppAttribute a : attributes) if (a.name.equals(name)) return a;
        return null;
    }

    // Convenience accessors keyed by IPP attribute name.
    public String string(String name, String fallback) {
        IppAttribute a = attribute(name);
        String v = a == null ? null : a.string();
        return v != null ? v : fallback;
    }

    public int integer(String name, int fallback) {
        IppAttribute a = attribute(name);
        return a == null ? fallback : a.integer(fallback);
    }

    public List<String> strings(String name) {
        IppAttribute a = attribute(name);
        return a == null ? new ArrayList<String>() : a.strings();
    }
}
