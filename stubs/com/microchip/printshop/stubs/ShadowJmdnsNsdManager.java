/*
 * Stand-in for android.net.nsd.NsdManager's service discovery under Robolectric, which has no
 * network service discovery: browses and resolves DNS-SD services for real with JmDNS on the
 * address that the system property nsd.address names (default: this machine's loopback).
 * Only the members the app calls: discoverServices, stopServiceDiscovery and resolveService.
 */
package com.microchip.printshop.stubs;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * Unlike the platform, which delivers every callback later on its own thread or executor,
 * onDiscoveryStarted and onStartDiscoveryFailed here run on the caller's thread before
 * discoverServices returns, while found, lost, stopped and resolved results arrive on JmDNS
 * threads or new threads.
 */
@Implements(NsdManager.class)
public class ShadowJmdnsNsdManager extends ShadowNsdManager {

    private final Map<NsdManager.DiscoveryListener, JmDNS> browsers =
            Collections.synchronizedMap(new HashMap<NsdManager.DiscoveryListener, JmDNS>());

    private static String jmdnsType(String type) {
        return type.endsWith(".local.") ? type : type + (type.endsWith(".") ? "local." : ".local.");
    }

    private static JmDNS open() throws IOException {
        String address = System.getProperty("nsd.address");
        return JmDNS.create(address == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(address));
    }

    @Implementation
    @Override
    protected void discoverServices(final String serviceType, int protocolType,
                                    final NsdManager.DiscoveryListener listener) {
        if (protocolType != NsdManager.PROTOCOL_DNS_SD || listener == null || browsers.containsKey(listener)) {
            throw new IllegalArgumentException("bad discovery request");
        }
        JmDNS jmdns;
        try {
            jmdns = open();
        } catch (IOException e) {
            listener.onStartDiscoveryFailed(serviceType, NsdManager.FAILURE_INTERNAL_ERROR);
            return;
        }
        browsers.put(listener, jmdns);
        listener.onDiscoveryStarted(serviceType);
        jmdns.addServiceListener(jmdnsType(serviceType), new ServiceListener() {
            @Override public void serviceAdded(ServiceEvent e) {
                listener.onServiceFound(info(e.getName(), serviceType));
            }
            @Override public void serviceRemoved(ServiceEvent e) {
                listener.onServiceLost(info(e.getName(), serviceType));
            }
            @Override public void serviceResolved(ServiceEvent e) { }
        });
    }

    @Implementation
    @Override
    protected void stopServiceDiscovery(final NsdManager.DiscoveryListener listener) {
        final JmDNS jmdns = browsers.remove(listener);
        if (jmdns == null) throw new IllegalArgumentException("listener not registered");
        new Thread(() -> {
            try {
                jmdns.close();
            } catch (IOException ignored) {
            }
            // The platform passes the discovered service type to onDiscoveryStopped, but this stub
            // passes an empty string.
            listener.onDiscoveryStopped("");
        }).start();
    }

    @Implementation
    @Override
    protected void resolveService(final NsdServiceInfo service, final NsdManager.ResolveListener listener) {
        new Thread(() -> {
            JmDNS browser;
            synchronized (browsers) {
                browser = browsers.isEmpty() ? null : browsers.values().iterator().next();
            }
            JmDNS jmdns = browser;
            ServiceInfo found = null;
            try {
                if (jmdns == null) jmdns = open();
                found = jmdns.getServiceInfo(jmdnsType(service.getServiceType()), service.getServiceName(), 5000);
            } catch (IOException ignored) {
            } finally {
                if (jmdns != null && jmdns != browser) {
                    try {
                        jmdns.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            if (found == null || found.getInetAddresses().length == 0) {
                listener.onResolveFailed(service, NsdManager.FAILURE_INTERNAL_ERROR);
                return;
            }
            NsdServiceInfo out = info(found.getName(), service.getServiceType());
            out.setHost(found.getInetAddresses()[0]);
            out.setPort(found.getPort());
            for (Enumeration<String> keys = found.getPropertyNames(); keys.hasMoreElements(); ) {
                String key = keys.nextElement();
                out.setAttribute(key, found.getPropertyBytes(key));
            }
            listener.onServiceResolved(out);
        }).start();
    }

    private static NsdServiceInfo info(String name, String type) {
        NsdServiceInfo i = new NsdServiceInfo();
        i.setServiceName(name);
        i.setServiceType(type);
        return i;
    }
}
