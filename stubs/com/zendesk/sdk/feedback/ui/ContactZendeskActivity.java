/*
 * Stand-in for the Zendesk support SDK's contact screen (com.zendesk.sdk.feedback.ui); the SDK is
 * not served here. A plain activity.
 */
package com.zendesk.sdk.feedback.ui;

import android.app.Activity;

public class ContactZendeskActivity extends Activity {
}
