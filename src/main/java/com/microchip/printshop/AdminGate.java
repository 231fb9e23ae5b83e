/*
 * Holds static hooks for the admin panel; both public methods have empty bodies, so calling them
 * has no effect.
 */
package com.microchip.printshop;

import android.app.Activity;

/**
 * Entry point to the admin panel. In this build both methods do nothing.
 */
public final class AdminGate {

    /**
     * The private constructor prevents instances; callers use only the static methods.
     */
    private AdminGate() {}

    /** Wires the logo view to the admin gate. No-op in this build. */
    public static void attach(Activity host, int logoViewId) { }

    /** Opens the admin gate. No-op in this build. */
    public static void open(Activity host) { }
}
