package com.gallador.zendesk;

import android.content.Intent;

import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.Service;
import com.gallador.ogk.ServicesManager;
import com.gallador.ogk.ThreadHelper;
import com.zendesk.logger.Logger;
import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.model.request.Request;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.requests.RequestActivity;
import com.zendesk.sdk.storage.RequestStorage;
import com.zendesk.sdk.support.SupportActivity;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;
import com.zendesk.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZendeskSupportService extends Service {

    /**
     * Shared by every help-centre call; each call overwrites tags.
     */
    static OGKZendeskFeedbackConfiguration feedbackConfig = new OGKZendeskFeedbackConfiguration();

    static void start(String zendeskAppId, String zendeskUrl, String zendeskClientId) {
        ZendeskSupportService supportService = new ZendeskSupportService(zendeskAppId, zendeskUrl, zendeskClientId);
        ServicesManager.getInstance().addService(supportService);
    }

    ZendeskSupportService(String zendeskAppId, String zendeskUrl, String zendeskClientId) {
        // setActivity must have been called before start, since init receives the located
        // activity.
        ZendeskConfig.INSTANCE.init(ActivityLocator.getActivity(), zendeskUrl, zendeskAppId, zendeskClientId);
        Identity identity = new AnonymousIdentity.Builder().build();
        ZendeskConfig.INSTANCE.setIdentity(identity);
    }

    static void showHelpCentre(String language, String[] tags, long[] customFieldIds, String[] customFieldValues) {

        // Arrays.asList wraps the native array rather than copying it.
        feedbackConfig.tags = Arrays.asList(tags);

        List<CustomField> customFields = new ArrayList<>();
        // customFieldIds must hold at least as many entries as customFieldValues, or this throws
        // ArrayIndexOutOfBoundsException. Extra ids are ignored.
        for (int i = 0; i < customFieldValues.length; ++i) {
            customFields.add(new CustomField(customFieldIds[i], customFieldValues[i].toString()));
        }
        // Set on the global config, so these fields stay in effect for later contact screens until
        // replaced.
        ZendeskConfig.INSTANCE.setCustomFields(customFields);

        SupportActivity.Builder builder = new SupportActivity.Builder();
        builder.withCategoriesCollapsed(true);
        builder.withContactConfiguration(feedbackConfig);
        builder.show(ActivityLocator.getActivity());
    }

    static void showRequestList() {
        // Fails with a NullPointerException if no activity has been registered.
        Intent intent = new Intent(ActivityLocator.getActivity(), RequestActivity.class);
        ActivityLocator.getActivity().startActivity(intent);
    }

    static void showContactUs() {
        Intent intent = new Intent(ActivityLocator.getActivity(), ContactZendeskActivity.class);
        ActivityLocator.getActivity().startActivity(intent);
    }

    static native void nativeIncrementNotificationCounter();

    static class OGKZendeskFeedbackConfiguration extends BaseZendeskFeedbackConfiguration {

        public List<String> tags;
        public String additionalInfo;

        @Override
        public String getRequestSubject() {
            return "Support";
        }

        @Override
        public String getAdditionalInfo() {
            return additionalInfo;
        }

        @Override
        public List<String> getTags() {
            return tags;
        }
    }

    static void checkNewComments() {

        // Get an instance of the request storage interface
        RequestStorage requestStorage = ZendeskConfig.INSTANCE.storage().requestStorage();

        // Ensure that we actually have some requests stored, otherwise don't bother running
        if (CollectionUtils.isEmpty(requestStorage.getStoredRequestIds())) {
            return;
        }

        // Fetch a map of requests to stored comment counts
        final Map<String, Integer> storedRequestToCommentsMap = new HashMap<>();
        for (String requestId : requestStorage.getStoredRequestIds()) {
            storedRequestToCommentsMap.put(requestId, requestStorage.getCommentCount(requestId));
        }

        // Retrieve an updated list of your stored requests
        ZendeskConfig.INSTANCE.provider().requestProvider().getAllRequests(new ZendeskCallback<List<Request>>() {

            @Override
            public void onSuccess(final List<Request> updatedRequests) {
                // Once we have refreshed our data, iterate over the requests and find any that have new comments
                calculateBadgeCounts(updatedRequests, storedRequestToCommentsMap);
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                // Log if there was a problem fetching the requests
                Logger.e("TAG", errorResponse);
            }
        });

    }

    /**
     * Increments once per request whose comment count grew, not once per new comment. For example,
     * stored 2 and updated 5 give a single increment. Requests with no stored count or a null
     * count are skipped.
     */
    static void calculateBadgeCounts(List<Request> updatedRequests, Map<String, Integer> storedRequestToCommentsMap) {

        // Iterate over the refreshed requests
        for (final Request request : updatedRequests) {
            // Fetch an updated comment count
            final Integer updatedCommentCount = request.getCommentCount();

            // Get the previous comment count, if any
            final Integer storedCommentCount = storedRequestToCommentsMap.get(request.getId());

            // Check if we have something to base this on - it is possible that there was no stored request
            // meaning that we can't relate it. Also check if the comment count has changed
            if (updatedCommentCount != null && storedCommentCount != null && updatedCommentCount - storedCommentCount > 0) {

                // Increment the native notification counter
                ThreadHelper.callOnGLThread(new Runnable() {
                    public void run() {
                        nativeIncrementNotificationCounter();
                    }
                });
            }
        }
    }

}
