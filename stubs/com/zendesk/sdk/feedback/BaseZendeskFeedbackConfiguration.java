/*
 * Stand-in for the Zendesk support SDK's contact-form settings (com.zendesk.sdk.feedback); the SDK
 * is not served here. A subclass names the subject; extra information and tags are none unless
 * overridden.
 */
package com.zendesk.sdk.feedback;

import java.util.List;

public abstract class BaseZendeskFeedbackConfiguration {
    public abstract String getRequestSubject();

    public String getAdditionalInfo() {
        return null;
    }

    public List<String> getTags() {
        return null;
    }
}
