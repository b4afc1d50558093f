/*
 * Stand-in for the Facebook SDK (com.facebook...), a sign-in service that can't be had here: the
 * share result type, what a successful share dialog answers.
 */
package com.facebook.share;

public interface Sharer {
    final class Result {
        public Result() {
        }
    }
}
