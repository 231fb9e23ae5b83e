/*
 * Checks IPP handling in three ways. An attribute response written with IppWriter is parsed back
 * with IppReader, so both sides must agree on the wire format and decode values by their tag. A
 * live ippeveprinter is asked for a missing job to see its failure status. MediaSizes is checked
 * on how it turns media keywords into labels and millimetre sizes.
 */
package com.microchip.printshop.ipp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class IppRulesTest {

    @Test
    public void attributesDecodeByTheirTag() throws Exception {
        // Group 0x04 is the IPP printer-attributes group. The raw 0x23 (enum) attribute with an
        // empty name adds a second value, 4, to orientation-requested-supported.
        byte[] response = new IppWriter(0x0000, 7).group(0x04)
                .keywords("sides-supported", new String[]{"one-sided", "two-sided-long-edge"})
                .enumeration("printer-state", 4)
                .integer("job-id", 42)
                .enumeration("orientation-requested-supported", 3)
                .attr(0x23, "", new byte[]{0, 0, 0, 4})
                .text("printer-make-and-model", "Acme Laser")
                .end().toByteArray();
        IppResponse r = IppReader.parse(response);

        assertEquals(Arrays.asList("one-sided", "two-sided-long-edge"), r.strings("sides-supported"));
        assertEquals(4, r.integer("printer-state", 0));
        assertEquals(42, r.integer("job-id", 0));
        assertEquals("Acme Laser", r.string("printer-make-and-model", ""));
        IppAttribute o = r.attribute("orientation-requested-supported");
        // Index 1 holds the added value 4, and index 2 is out of range, so the default -1 comes
        // back.
        assertEquals(4, o.integer(1, 0));
        assertEquals(-1, o.integer(2, -1));
        // An enum attribute has no string form.
        assertNull(o.string());
        // A keyword attribute read as an integer gives the default, because values decode by their
        // tag.
        assertEquals(-1, r.attribute("sides-supported").integer(-1));
        // Additional values follow under a zero-length name, not the name again.
        assertArrayEquals(new IppWriter(0, 1).keyword("sides", "one-sided").keyword("", "two-sided-long-edge").toByteArray(),
                new IppWriter(0, 1).keywords("sides", new String[]{"one-sided", "two-sided-long-edge"}).toByteArray());
    }

    @Test
    public void failureStatusThrowsWithItsName() throws Exception {
        try (com.microchip.printshop.TestPrinter printer = new com.microchip.printshop.TestPrinter("application/pdf")) {
            // Job 9999 does not exist on a freshly started printer, so the query must fail rather
            // than return.
            new IppClient().jobState(new IppPrinter("p", "ipp://" + printer.host() + "/ipp/print", false), 9999);
            fail("no such job");
        } catch (IppClient.IppFailure f) {
            // 0x0406 is the IPP status client-error-not-found, and the exception message carries
            // the status name.
            assertEquals(0x0406, f.statusCode);
            assertEquals("client-error-not-found", f.getMessage());
        }
    }

    @Test
    public void mediaNamesGiveTheirSizeInMillimetres() {
        // Media keywords follow the pattern class_name_WIDTHxHEIGHT plus a unit.
        MediaSizes.Size a4 = MediaSizes.of("iso_a4_210x297mm");
        assertEquals("A4", a4.label);
        assertEquals(210f, a4.widthMm, 0.01f);

        MediaSizes.Size dl = MediaSizes.of("iso_dl_110x220mm");
        // With no short name for this size, the label falls back to the dimensions in millimetres.
        assertEquals("110×220 mm", dl.label);
        assertEquals(220f, dl.heightMm, 0.01f);

        MediaSizes.Size env = MediaSizes.of("na_monarch_3.875x7.5in");
        // Inches are multiplied by 25.4: 3.875 × 25.4 = 98.425, shown as 98.4, and 7.5 × 25.4 =
        // 190.5.
        assertEquals("98.4×190.5 mm", env.label);
        assertEquals(98.425f, env.widthMm, 0.01f);

        assertEquals("JIS B5", MediaSizes.of("jis_b5_182x257mm").label);
        // This custom_max keyword gives a width of 0 rather than its stated 330.
        assertEquals(0f, MediaSizes.of("custom_max_330x1320mm").widthMm, 0f);

        MediaSizes.Size odd = MediaSizes.of("roll_main");
        // A keyword with no size keeps the keyword as its label and gets a height of 297 mm, the
        // A4 height.
        assertEquals("roll_main", odd.label);
        assertEquals(297f, odd.heightMm, 0f);
    }
}
