/*
 * Stand-in for the Zendesk support SDK's user identity (com.zendesk.sdk.model.access); the SDK is
 * not served here. Only a type.
 */
package com.zendesk.sdk.model.access;

public interface Identity {
}
