package com.microchip.printshop.ipp;

import java.util.ArrayList;
import java.util.List;

/**
 * Printer capabilities pulled out of a Get-Printer-Attributes response into
 * plain Java (Strings, lists and primitives).
 */
public final class PrinterCaps {

    public String name = "";
    public String makeModel = "";
    public String printerUri = "";

    /** printer-state: 3=idle, 4=processing, 5=stopped */
    public int state = 0;
    public final List<String> stateReasons = new ArrayList<>();

    public final List<String> mediaSupported = new ArrayList<>();
    public String mediaDefault = "";

    public final List<String> sidesSupported = new ArrayList<>();
    public String sidesDefault = "";

    public final List<String> colorModesSupported = new ArrayList<>();
    public String colorModeDefault = "";

    public final List<String> formatsSupported = new ArrayList<>();

    /** Orientations the printer supports, as IPP enum values (3=portrait, 4=landscape). */
    public final List<Integer> orientationsSupported = new ArrayList<>();

    public static PrinterCaps from(IppResponse r) {
        PrinterCaps c = new PrinterCaps();
        c.name = r.string("printer-name", "");
        c.makeModel = r.string("printer-make-and-model", "");
        c.printerUri = r.string("printer-uri-supported", "");
        c.state = r.integer("printer-state", 0);
        c.stateReasons.addAll(r.strings("printer-state-reasons"));

        c.mediaSupported.addAll(r.strings("media-supported"));
        c.mediaDefault = r.string("media-default", "");

        c.sidesSupported.addAll(r.strings("sides-supported"));
        c.sidesDefault = r.string("sides-default", "");

        c.colorModesSupported.addAll(r.strings("print-color-mode-supported"));
        c.colorModeDefault = r.string("print-color-mode-default", "");

        c.formatsSupported.addAll(r.strings("document-format-supported"));

        IppAttribute o = r.attribute("orientation-requested-supported");
        if (o != null) {
            for (int i = 0; i < o.values.size(); i++) {
                c.orientationsSupported.add(o.integer(i, 0));
            }
        }

        if (c.mediaSupported.isEmpty() && !c.mediaDefault.isEmpty()) {
            c.mediaSupported.add(c.mediaDefault);
        }
        if (c.sidesSupported.isEmpty()) c.sidesSupported.add("one-sided");
        if (c.colorModesSupported.isEmpty()) c.colorModesSupported.add("color");
        return c;
    }

    public boolean supportsPdf() {
        for (String f : formatsSupported) {
            if ("application/pdf".equalsIgnoreCase(f)) return true;
        }
        return false;
    }

    public boolean supportsSides(String sides) {
        return sidesSupported.contains(sides);
    }

    public boolean supportsColor(String mode) {
        return colorModesSupported.contains(mode);
    }

    /** Landscape counts as supported when no orientations are listed or 4 is listed. */
    public boolean supportsLandscape() {
        return orientationsSupported.isEmpty() || orientationsSupported.contains(4);
    }

    public boolean supportsPortrait() {
        return orientationsSupported.isEmpty() || orientationsSupported.contains(3);
    }

    /** One-line, human-readable state. */
    public String describeState() {
        switch (state) {
            case 3: return "\u062c\u0627\u0647\u0632\u0629";
            case 4: return "\u0628\u062a\u0637\u0628\u0639 \u062f\u0644\u0648\u0642\u062a\u064a";
            case 5: return "\u0648\u0627\u0642\u0641\u0629";
            default: return "\u062d\u0627\u0644\u062a\u0647\u0627 \u0645\u0634 \u0645\u0639\u0631\u0648\u0641\u0629";
        }
    }
}
