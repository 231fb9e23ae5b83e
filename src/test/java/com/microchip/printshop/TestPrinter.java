/*
 * Starts ippeveprinter as a child process on a free loopback port with its own spool folder, and
 * the constructor blocks until the port accepts a TCP connection. If the process exits first, or
 * 10 seconds pass, the constructor throws with the process log. Tests then use host() to add the
 * printer and printed() to read the PDFs it kept. close only destroys the process.
 */
package com.microchip.printshop;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** ippeveprinter (cups-ipp-utils) on a free loopback port, keeping what it prints. */
public final class TestPrinter implements AutoCloseable {
    final int port;
    final File spool;
    final String name;
    private final Process process;

    public TestPrinter(String formats) throws Exception {
        port = TestSupport.freePort();
        spool = TestSupport.tempDir();
        // The port in the name keeps each instance's printer name distinct, and PrinterJobsTest
        // compares the shown name against it.
        name = "Microchip Test " + port;
        // -f sets the document formats it accepts, -k keeps printed files in the spool folder
        // given by -d, -2 reports two-sided support, and -M and -m set the make and model the app
        // shows.
        List<String> cmd = new ArrayList<>(List.of("/usr/sbin/ippeveprinter", "-p", "" + port,
                "-f", formats, "-k", "-d", spool.getPath(), "-2", "-M", "Acme", "-m", "Laser", name));
        // Standard error is merged into standard output and written to log.txt, which the start-up
        // failure message reads.
        process = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File(spool, "log.txt")).start();
        // Tries to connect every 100 ms until connected or timed out.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(100)) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                // A successful connection means the printer is listening; the socket closes at
                // once.
                return;
            } catch (IOException e) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("ippeveprinter did not start: "
                            + new String(Files.readAllBytes(new File(spool, "log.txt").toPath())));
                }
            }
        }
    }

    public String host() {
        return "127.0.0.1:" + port;
    }

    /** The documents it kept, as ippeveprinter spooled them. */
    List<File> printed() {
        List<File> out = new ArrayList<>();
        // Only .pdf files count, so log.txt and files in other formats are left out; a null
        // listing gives an empty list.
        File[] files = spool.listFiles((d, n) -> n.endsWith(".pdf"));
        if (files != null) for (File f : files) out.add(f);
        return out;
    }

    @Override public void close() {
        // destroy does not wait for the process to end.
        process.destroy();
    }
}
