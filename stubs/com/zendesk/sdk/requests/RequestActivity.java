/*
 * Stand-in for the Zendesk support SDK's request-list screen (com.zendesk.sdk.requests); the SDK
 * is not served here. A plain activity.
 */
package com.zendesk.sdk.requests;

import android.app.Activity;

public class RequestActivity extends Activity {
}
