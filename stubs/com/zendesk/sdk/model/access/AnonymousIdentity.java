/*
 * Stand-in for the Zendesk support SDK's anonymous identity (com.zendesk.sdk.model.access); the
 * SDK is not served here. An identity with no name or e-mail.
 */
package com.zendesk.sdk.model.access;

public class AnonymousIdentity implements Identity {
    private AnonymousIdentity() {
    }

    public static class Builder {
        public AnonymousIdentity build() {
            return new AnonymousIdentity();
        }
    }
}
