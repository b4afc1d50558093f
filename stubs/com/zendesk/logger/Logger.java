/*
 * Stand-in for the Zendesk support SDK's logger (com.zendesk.logger); the SDK is not served here.
 * It writes to the Android log.
 */
package com.zendesk.logger;

import android.util.Log;

import com.zendesk.service.ErrorResponse;

public final class Logger {
    private Logger() {
    }

    public static void e(String tag, ErrorResponse errorResponse) {
        Log.e(tag, String.valueOf(errorResponse));
    }
}
