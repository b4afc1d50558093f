/*
 * Stand-in for the Zendesk support SDK's request custom field (com.zendesk.sdk.model.request); the
 * SDK is not served here. An id and a value; the getters are for tests.
 */
package com.zendesk.sdk.model.request;

public class CustomField {
    private final Long id;
    private final String value;

    public CustomField(Long id, String value) {
        this.id = id;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
