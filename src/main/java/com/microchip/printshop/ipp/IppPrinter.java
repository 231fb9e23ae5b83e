package com.microchip.printshop.ipp;

/** A printer the app can send to: found by discovery or added by hand. */
public final class IppPrinter {
    public final String displayName;
    public final String uri;
    public final boolean discovered;
    /** Null until Get-Printer-Attributes has answered. */
    public PrinterCaps caps;

    public IppPrinter(String displayName, String uri, boolean discovered) {
        this.displayName = displayName;
        this.uri = uri;
        this.discovered = discovered;
    }
}
