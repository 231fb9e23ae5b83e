/*
 * Tests printer discovery against real DNS-SD announcements, which JmDNS sends over the loopback
 * interface. MainActivity is checked for listing, deduplication after a rescan, the nothing-found
 * message and the start failure. PrinterDiscovery is also used directly to check how the TXT "rp"
 * key becomes the printer path. Each test starts with a lifetime licence so MainActivity is not
 * sent to activation.
 */
package com.microchip.printshop;

import static com.microchip.printshop.TestSupport.idleUntil;
import static com.microchip.printshop.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.microchip.printshop.ipp.IppPrinter;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Printers found over DNS-SD, announced here with JmDNS as a network printer would. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    private JmDNS announcer;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Licensed.seed("Copy Center", Licensed.LIFETIME);
        // Binding to loopback keeps the announcements on this machine.
        announcer = JmDNS.create(InetAddress.getLoopbackAddress());
    }

    @After
    public void tearDown() throws Exception {
        announcer.close();
        // One test points discovery at an unresolvable address through this property, so it is
        // cleared after each test to keep it from leaking into the next.
        System.clearProperty("nsd.address");
    }

    private void announce(String name, int port, String rp) throws Exception {
        Map<String, String> txt = new HashMap<>();
        // Without an "rp" entry the record carries no resource path, which is the default-path
        // case below.
        if (rp != null) txt.put("rp", rp);
        announcer.registerService(ServiceInfo.create("_ipp._tcp.local.", name, port, 0, 0, txt));
    }

    private String info() {
        return text(main, R.id.printerInfo);
    }

    private int listed() {
        return ((Spinner) main.findViewById(R.id.spPrinter)).getAdapter().getCount();
    }

    @Test
    public void announcedPrinterIsListedOnceAndQueried() throws Exception {
        try (TestPrinter printer = new TestPrinter("application/pdf")) {
            announce(printer.name, printer.port, "ipp/print");
            main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
            assertEquals(main.getString(R.string.printer_searching), info());
            // The printer's info line changes only after the announced printer has been found and
            // queried, so the wait covers both steps.
            idleUntil(() -> info().contains("Acme Laser"), 30000);
            assertEquals(1, listed());

            main.findViewById(R.id.btnRescan).performClick();
            idleUntil(() -> info().contains("Acme Laser"), 30000);
            // Gives late or repeated announcements time to arrive after the rescan; the list must
            // still hold one entry, so the printer was not added twice.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, listed());
        }
    }

    @Test
    public void nothingFoundAfterSevenSecondsAndFailureToStart() {
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Advances the main looper's clock by seven seconds with nothing announced, after which
        // the screen reports that no printer was found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(main.getString(R.string.printer_none), info());

        // The .invalid top-level domain never resolves, so starting discovery fails and the screen
        // shows the failure text instead of searching.
        System.setProperty("nsd.address", "no-such-host.invalid");
        main.findViewById(R.id.btnRescan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.discovery_failed), info());
    }

    @Test
    public void resourcePathComesFromTxtRp() throws Exception {
        announce("With Slash", 8101, "/ipp/one");
        announce("Without Slash", 8102, "ipp/two");
        announce("No Rp", 8103, null);
        // The listener may be called from discovery threads, so the map is synchronized; the
        // TreeMap only keeps the names in sorted order.
        Map<String, String> found = Collections.synchronizedMap(new TreeMap<String, String>());
        PrinterDiscovery discovery = new PrinterDiscovery();
        discovery.start(RuntimeEnvironment.getApplication(), new PrinterDiscovery.Listener() {
            @Override public void onPrinter(IppPrinter p) { found.put(p.displayName, p.uri); }
            @Override public void onError(String message) { }
        });
        try {
            idleUntil(() -> found.size() == 3, 30000);
        } finally {
            // Stopping in finally ends discovery even when the wait times out.
            discovery.stop();
        }
        String host = "http://" + InetAddress.getLoopbackAddress().getHostAddress();
        // Without "rp" the path is ipp/print, and a leading slash in "rp" is not doubled, so both
        // rp forms give a single slash.
        assertEquals(host + ":8103/ipp/print", found.get("No Rp"));
        assertEquals(host + ":8101/ipp/one", found.get("With Slash"));
        assertEquals(host + ":8102/ipp/two", found.get("Without Slash"));
    }
}
