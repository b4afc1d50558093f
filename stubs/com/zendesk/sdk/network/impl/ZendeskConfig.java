/*
 * Stand-in for the Zendesk support SDK's settings (com.zendesk.sdk.network.impl); the SDK is not
 * served here. One instance keeps what it is told (account, identity, custom fields; the getters
 * are for tests) and holds the in-memory storage and provider.
 */
package com.zendesk.sdk.network.impl;

import android.content.Context;

import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.network.ProviderStore;
import com.zendesk.sdk.storage.StorageStore;

import java.util.ArrayList;
import java.util.List;

public enum ZendeskConfig {
    INSTANCE;

    private final StorageStore storage = new StorageStore();
    private final ProviderStore provider = new ProviderStore();
    private String zendeskUrl;
    private String applicationId;
    private String oauthClientId;
    private Identity identity;
    private List<CustomField> customFields = new ArrayList<>();

    /**
     * The context is ignored in this stub, which only keeps the three strings, unlike the Zendesk
     * SDK, whose init uses the context to set itself up.
     */
    public synchronized void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
        this.zendeskUrl = zendeskUrl;
        this.applicationId = applicationId;
        this.oauthClientId = oauthClientId;
    }

    public synchronized void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public synchronized void setCustomFields(List<CustomField> customFields) {
        this.customFields = (customFields == null) ? new ArrayList<CustomField>() : new ArrayList<>(customFields);
    }

    public StorageStore storage() {
        return storage;
    }

    public ProviderStore provider() {
        return provider;
    }

    public synchronized String getZendeskUrl() {
        return zendeskUrl;
    }

    public synchronized String getApplicationId() {
        return applicationId;
    }

    public synchronized String getOauthClientId() {
        return oauthClientId;
    }

    public synchronized Identity getIdentity() {
        return identity;
    }

    public synchronized List<CustomField> getCustomFields() {
        return new ArrayList<>(customFields);
    }
}
