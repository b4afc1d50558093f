/*
 * Stand-in for the Facebook SDK (com.facebook...), a sign-in service that can't be had here: the
 * error that a login or dialog reports to its FacebookCallback.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
