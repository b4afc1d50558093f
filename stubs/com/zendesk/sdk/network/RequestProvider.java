/*
 * Stand-in for the Zendesk support SDK's request provider (com.zendesk.sdk.network), which would
 * ask the Zendesk server; the SDK and the server are not to be had here. Kept in memory: it holds
 * the requests that tests put there and answers with them on the main thread.
 */
package com.zendesk.sdk.network;

import android.os.Handler;
import android.os.Looper;

import com.zendesk.sdk.model.request.Request;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestProvider {
    private final Map<String, Request> requests = new LinkedHashMap<>();

    RequestProvider() {
    }

    public void getAllRequests(final ZendeskCallback<List<Request>> callback) {
        final List<Request> answer;
        synchronized (this) {
            answer = new ArrayList<>(requests.values());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(answer);
                }
            }
        });
    }

    /** Holds a request with its comment count, replacing one with the same id. */
    public synchronized void putRequest(String id, Integer commentCount) {
        requests.put(id, new Request(id, commentCount));
    }
}
