/*
 * Builds IPP requests with IppWriter, posts them over HTTP, and parses the answer with IppReader.
 * Each of the three public operations starts from operation(), which writes the shared
 * operation-attributes header, then adds its own attributes. send() turns any non-200 reply or
 * non-success IPP status into an exception, so callers only ever see successful responses. The
 * only state shared between calls is the request-id counter.
 */
package com.microchip.printshop.ipp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Talks IPP to one printer at a time: each request is an HTTP POST of application/ipp to the
 * printer's uri (ipp:// goes to http:// on the same host, port 631 when none is given).
 */
public final class IppClient {

    /** A response whose status is not a success; the message is the status name. */
    public static final class IppFailure extends Exception {
        /**
         * The raw status from the response, kept so callers can tell codes apart without parsing
         * the message.
         */
        public final int statusCode;

        public IppFailure(int statusCode) {
            super(Ipp.statusName(statusCode));
            this.statusCode = statusCode;
        }
    }

    /**
     * IPP operation-id values for Get-Printer-Attributes, Print-Job and Get-Job-Attributes.
     */
    private static final int GET_PRINTER_ATTRIBUTES = 0x000B;
    private static final int PRINT_JOB = 0x0002;
    private static final int GET_JOB_ATTRIBUTES = 0x0009;

    /**
     * Gives each request its own request-id, starting at 1; it is atomic so requests from several
     * threads never share an id.
     */
    private final AtomicInteger requestIds = new AtomicInteger(1);

    public PrinterCaps getPrinterAttributes(IppPrinter p) throws Exception {
        IppWriter w = operation(GET_PRINTER_ATTRIBUTES, p);
        // Asks for every attribute, and PrinterCaps.from reads what it needs from the full reply.
        w.keyword("requested-attributes", "all");
        return PrinterCaps.from(send(p, w.end().toByteArray()));
    }

    /** Sends the PDF as one job and returns its job-id. */
    public int printJob(IppPrinter p, JobSettings s, byte[] pdf) throws Exception {
        IppWriter w = operation(PRINT_JOB, p);
        w.nameAttr("job-name", s.jobName);
        w.mimeType("document-format", "application/pdf");
        // 0x02 opens the job-attributes group; everything before it belongs to the operation group
        // opened in operation().
        w.group(0x02);
        w.integer("copies", s.copies);
        w.keyword("sides", s.sides);
        // With an empty media value the attribute is left out, so the printer uses its own default
        // size.
        if (!s.media.isEmpty()) w.keyword("media", s.media);
        w.keyword("print-color-mode", s.colorMode);
        w.enumeration("orientation-requested", s.orientation);
        // The job-id is read from the response, with 0 passed as the fallback when the attribute
        // is missing.
        return send(p, w.end().withDocument(pdf)).integer("job-id", 0);
    }

    public int jobState(IppPrinter p, int jobId) throws Exception {
        IppWriter w = operation(GET_JOB_ATTRIBUTES, p);
        w.integer("job-id", jobId);
        w.keyword("requested-attributes", "job-state");
        // The job-state is read with 0 as the fallback, a value that IPP uses for no state.
        return send(p, w.end().toByteArray()).integer("job-state", 0);
    }

    private IppWriter operation(int op, IppPrinter p) {
        IppWriter w = new IppWriter(op, requestIds.getAndIncrement());
        // 0x01 opens the operation-attributes group; charset and natural language must come first
        // in it, in this order.
        w.group(0x01);
        w.charset("attributes-charset", "utf-8");
        w.naturalLanguage("attributes-natural-language", "en");
        w.uri("printer-uri", p.uri.replaceFirst("^http://", "ipp://").replaceFirst("^https://", "ipps://"));
        w.nameAttr("requesting-user-name", "microchip");
        return w;
    }

    private IppResponse send(IppPrinter p, byte[] request) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(httpUrl(p.uri)).openConnection();
        try {
            // Connecting is capped at 10 seconds, while reading may take 60 seconds because a
            // printer can be slow to answer a large Print-Job.
            c.setConnectTimeout(10000);
            c.setReadTimeout(60000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/ipp");
            // The body length is known up front, so the request is sent with a Content-Length and
            // no chunked encoding.
            c.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(request);
            }
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                // Reads until read returns -1; a 0 return would also end the loop, but a blocking
                // stream does not return 0 with a non-empty buffer.
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            }
            IppResponse r = IppReader.parse(body.toByteArray());
            // A reply that parses but carries a failure status becomes IppFailure, so the caller
            // gets the code.
            if (!r.isSuccess()) throw new IppFailure(r.statusCode);
            return r;
        } finally {
            // disconnect runs on every path, including after a thrown IppFailure or IOException.
            c.disconnect();
        }
    }

    /** ipp://host/path becomes http://host:631/path; ipps:// becomes https:// likewise. */
    static String httpUrl(String uri) {
        // Any other scheme, such as http or https, is returned unchanged.
        String scheme = uri.startsWith("ipps://") ? "https://" : uri.startsWith("ipp://") ? "http://" : null;
        if (scheme == null) return uri;
        String rest = uri.substring(uri.indexOf("://") + 3);
        int slash = rest.indexOf('/');
        String host = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "/" : rest.substring(slash);
        // A port is added only when the host part has no colon after its last bracket. For "host"
        // both indexes are -1, so 631 is added. For "host:8080", 4 > -1, so the port is kept. For
        // "[::1]", 3 <= 4, so 631 is added. For "[::1]:631", 5 > 4, so the port is kept.
        if (host.lastIndexOf(':') <= host.lastIndexOf(']')) host += ":631";
        return scheme + host + path;
    }
}
