/*
 * Stand-in for the Zendesk support SDK's error type (com.zendesk.service); the SDK is not served
 * here. The in-memory provider never fails, so nothing makes one; it is only a type.
 */
package com.zendesk.service;

public interface ErrorResponse {
}
