/*
 * Stand-in for the Zendesk support SDK's collection helper (com.zendesk.util); the SDK is not
 * served here.
 */
package com.zendesk.util;

import java.util.Collection;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /** True for a null or empty collection. */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
