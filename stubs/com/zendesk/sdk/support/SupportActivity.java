/*
 * Stand-in for the Zendesk support SDK's help-centre screen (com.zendesk.sdk.support); the SDK is
 * not served here. A plain activity; its builder opens it with an intent that carries what the
 * builder was given (the EXTRA_ keys name those values).
 */
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub's screen is an empty activity that shows nothing, unlike the Zendesk SDK's help-centre
 * screen, which lists help-centre content.
 */
public class SupportActivity extends Activity {
    public static final String EXTRA_CATEGORIES_COLLAPSED = "categories_collapsed";
    public static final String EXTRA_REQUEST_SUBJECT = "request_subject";
    public static final String EXTRA_ADDITIONAL_INFO = "additional_info";
    public static final String EXTRA_TAGS = "tags";

    public static class Builder {
        private boolean categoriesCollapsed;
        private BaseZendeskFeedbackConfiguration contactConfiguration;

        public Builder withCategoriesCollapsed(boolean collapsed) {
            categoriesCollapsed = collapsed;
            return this;
        }

        public Builder withContactConfiguration(BaseZendeskFeedbackConfiguration configuration) {
            contactConfiguration = configuration;
            return this;
        }

        public void show(Context context) {
            Intent intent = new Intent(context, SupportActivity.class);
            intent.putExtra(EXTRA_CATEGORIES_COLLAPSED, categoriesCollapsed);
            if (contactConfiguration != null) {
                intent.putExtra(EXTRA_REQUEST_SUBJECT, contactConfiguration.getRequestSubject());
                intent.putExtra(EXTRA_ADDITIONAL_INFO, contactConfiguration.getAdditionalInfo());
                List<String> tags = contactConfiguration.getTags();
                if (tags != null) {
                    intent.putStringArrayListExtra(EXTRA_TAGS, new ArrayList<>(tags));
                }
            }
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
