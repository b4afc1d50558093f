/*
 * Stand-in for the FairBid ad SDK's placement types (com.fyber.fairbid.ads), which the served
 * release lacks in this shape. Callers pass on the ordinal, so the order is kept fixed:
 * BANNER 0, INTERSTITIAL 1, REWARDED 2.
 */
package com.fyber.fairbid.ads;

public enum PlacementType {
    BANNER,
    INTERSTITIAL,
    REWARDED
}
