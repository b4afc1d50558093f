/*
 * Stand-in for the Zendesk support SDK's storage access (com.zendesk.sdk.storage); the SDK is not
 * served here. Holds the one in-memory request storage.
 */
package com.zendesk.sdk.storage;

public class StorageStore {
    private final RequestStorage requestStorage = new RequestStorage();

    public RequestStorage requestStorage() {
        return requestStorage;
    }
}
