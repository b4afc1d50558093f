/*
 * Stand-in for the Zendesk support SDK's request storage (com.zendesk.sdk.storage); the SDK is not
 * served here. Kept in memory: the requests this device knows, each with the comment count last
 * seen. Nothing stores one but storeRequest, which tests call.
 */
package com.zendesk.sdk.storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestStorage {
    private final Map<String, Integer> commentCounts = new LinkedHashMap<>();

    RequestStorage() {
    }

    public synchronized List<String> getStoredRequestIds() {
        return new ArrayList<>(commentCounts.keySet());
    }

    /** The stored comment count of that request, or null when it is not stored. */
    public synchronized Integer getCommentCount(String requestId) {
        return commentCounts.get(requestId);
    }

    /** Stores a request with the comment count last seen, replacing an earlier count. */
    public synchronized void storeRequest(String requestId, Integer commentCount) {
        commentCounts.put(requestId, commentCount);
    }
}
