package com.microchip.printshop.ipp;

/**
 * Settings for one print job, in IPP's own vocabulary.
 */
public final class JobSettings {
    public String jobName = "microchip";
    public int copies = 1;
    /** one-sided | two-sided-long-edge | two-sided-short-edge */
    public String sides = "one-sided";
    /** A PWG self-describing media name, or blank. */
    public String media = "";
    /** color | monochrome */
    public String colorMode = "color";
    /** Orientation enum: 3=portrait, 4=landscape. Defaults to portrait. */
    public int orientation = 3;
}
