/*
 * Declares an empty final class with no fields or methods.
 */
package com.microchip.printshop.license;

public final /* synthetic */ class License$$ExternalSyntheticBackport0 {
}
