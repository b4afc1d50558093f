/*
 * Stand-in for Google Play services (com.google.android.gms.common), which can't be had here: the
 * failure thrown when Google Play services is missing from the device. The stand-ins here never
 * throw it; callers catch it.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
}
