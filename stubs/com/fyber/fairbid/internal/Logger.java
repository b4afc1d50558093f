/*
 * Stand-in for the FairBid ad SDK's logger (com.fyber.fairbid.internal.Logger), which the served
 * release lacks in this shape: a_4 is a plain flag that callers set.
 */
package com.fyber.fairbid.internal;

public class Logger {
    public static boolean a_4;
}
