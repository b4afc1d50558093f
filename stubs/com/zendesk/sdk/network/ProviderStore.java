/*
 * Stand-in for the Zendesk support SDK's provider access (com.zendesk.sdk.network); the SDK is not
 * served here. Holds the one in-memory request provider.
 */
package com.zendesk.sdk.network;

public class ProviderStore {
    private RequestProvider requestProvider;

    public synchronized RequestProvider requestProvider() {
        if (requestProvider == null) {
            requestProvider = new RequestProvider();
        }
        return requestProvider;
    }
}
