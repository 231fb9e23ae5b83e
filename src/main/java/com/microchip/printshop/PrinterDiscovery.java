/*
 * Browses the local network for IPP print services through NsdManager and queues each service
 * found. The queue is resolved one entry at a time, and each resolved service becomes an
 * IppPrinter passed to the listener. start calls stop first, so an instance keeps at most one
 * discovery listener; stop clears the queue and unregisters that listener. Queue access locks the
 * pending list itself, and the resolving flag lets a new resolve start only after the previous one
 * reports success or failure.
 */
package com.microchip.printshop;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.microchip.printshop.ipp.IppPrinter;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Finds IPP printers on the local network via mDNS / DNS-SD and reports each
 * one found as an {@link IppPrinter}.
 *
 * <h3>Why resolve one at a time</h3>
 * {@link NsdManager} resolves one service at a time, so found services queue up
 * and are resolved strictly one after the next.
 */
public class PrinterDiscovery {

    // IPP printers advertise themselves over mDNS under this type.
    private static final String SERVICE_TYPE = "_ipp._tcp.";

    /**
     * Receives each printer as soon as its resolve succeeds, and error text when the service is
     * missing or discovery cannot start.
     */
    public interface Listener {
        void onPrinter(IppPrinter printer);
        void onError(String message);
    }

    private NsdManager nsdManager;
    private NsdManager.DiscoveryListener discoveryListener;
    private Listener listener;
    private boolean running = false;

    /**
     * Services waiting to be resolved, in the order they were found; every access locks this list.
     */
    private final List<NsdServiceInfo> pending = new ArrayList<NsdServiceInfo>();
    /**
     * True while a resolveService call is outstanding. It is set under the pending lock and
     * cleared in the resolve callbacks or when starting the resolve throws.
     */
    private boolean resolving = false;

    public void start(Context ctx, Listener l) {
        // Stopping first drops any earlier queue and listener, so a restart does not register a
        // second listener.
        stop();
        listener = l;
        nsdManager = (NsdManager) ctx.getApplicationContext().getSystemService(Context.NSD_SERVICE);
        // Without the NSD service, the listener gets an error and start returns with no discovery
        // running.
        if (nsdManager == null) {
            if (listener != null) listener.onError("خدمة البحث عن الطابعات مش موجودة في الموبايل.");
            return;
        }

        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override public void onDiscoveryStarted(String serviceType) { }
            @Override public void onServiceLost(NsdServiceInfo serviceInfo) { }
            @Override public void onDiscoveryStopped(String serviceType) { }
            @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) { }
            @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // A failed start is the only discovery event passed on; the other discovery
                // callbacks are empty.
                if (listener != null) listener.onError("البحث عن طابعات فشل (كود " + errorCode + ").");
            }

            @Override public void onServiceFound(NsdServiceInfo info) {
                synchronized (pending) {
                    // The service is queued under the lock, and resolveNext then starts a resolve
                    // only if none is in progress.
                    pending.add(info);
                }
                resolveNext();
            }
        };

        try {
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
            running = true;
        } catch (Throwable t) {
            if (listener != null) listener.onError("البحث عن طابعات فشل: " + t);
        }
    }

    public void stop() {
        running = false;
        synchronized (pending) {
            pending.clear();
        }
        if (nsdManager != null && discoveryListener != null) {
            try {
                // stopServiceDiscovery throws IllegalArgumentException for a listener that is not
                // registered, and that exception is swallowed here.
                nsdManager.stopServiceDiscovery(discoveryListener);
            } catch (Throwable ignored) {
                // Discovery was not running; ignore.
            }
        }
        discoveryListener = null;
    }

    /**
     * Takes the next queued service and resolves it, unless a resolve is
     * already in progress.
     */
    private void resolveNext() {
        final NsdServiceInfo info;
        synchronized (pending) {
            // Checking the flag and removing the entry in one locked block keeps two callers from
            // both starting a resolve.
            if (resolving || pending.isEmpty()) return;
            info = pending.remove(0);
            resolving = true;
        }
        try {
            nsdManager.resolveService(info, new NsdManager.ResolveListener() {
                @Override public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    // Nothing reliable to surface for this one entry — carry on.
                    resolving = false;
                    resolveNext();
                }

                @Override public void onServiceResolved(NsdServiceInfo serviceInfo) {
                    resolving = false;
                    try {
                        // A service without a usable host address yields null and is skipped. Any
                        // exception while building the printer is swallowed, so the queue keeps
                        // moving.
                        IppPrinter p = toPrinter(serviceInfo);
                        if (p != null && listener != null) {
                            listener.onPrinter(p);
                        }
                    } catch (Throwable ignored) {
                    }
                    resolveNext();
                }
            });
        } catch (Throwable t) {
            // The resolve could not be started; drop this entry and go on with the rest.
            resolving = false;
            resolveNext();
        }
    }

    private IppPrinter toPrinter(NsdServiceInfo info) {
        InetAddress addr = info.getHost();
        if (addr == null) return null;
        String host = addr.getHostAddress();
        if (host == null) return null;

        // Bracket an IPv6 literal so the "host:port" this becomes parses as one.
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) {
            host = "[" + host + "]";
        }

        int port = info.getPort();

        // Take the printer's IPP resource path from its DNS-SD TXT record
        // ("rp", with or without a leading slash), defaulting to /ipp/print.
        String resource = "/ipp/print";
        Map<String, byte[]> attrs = info.getAttributes();
        if (attrs != null && attrs.containsKey("rp")) {
            byte[] rp = attrs.get("rp");
            if (rp != null && rp.length > 0) {
                // The bytes are decoded with the platform default charset. Stripping leading
                // slashes makes "ipp/print" and "//ipp/print" both become /ipp/print, and a value
                // made only of slashes keeps the default.
                String v = new String(rp).trim();
                while (v.startsWith("/")) {
                    v = v.substring(1);
                }
                if (!v.isEmpty()) {
                    resource = "/" + v;
                }
            }
        }

        String url = "http://" + host + ":" + port + resource;
        String name = info.getServiceName();
        // A blank service name falls back to the host string, including the brackets for IPv6.
        if (name == null || name.trim().isEmpty()) {
            name = host;
        }
        return new IppPrinter(name, url, true);
    }
}
