/*
 * Converts maps of event data into JSON and posts one event per request. toJsonObject and
 * toJsonValue call each other to turn nested maps and collections into JSON objects and arrays.
 * sendEvent wraps the result in an "events" array and sends it with the caller's headers.
 */
package app.events.http;

import androidx.annotation.NonNull;

import com.fyber.fairbid.http.connection.HttpClient;
import com.fyber.fairbid.http.requests.JsonPostBodyProvider;
import com.fyber.fairbid.internal.Logger;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps single analytics events in an "events" array and posts them as JSON, triggering the
 * request on executorProvider.executor rather than on the calling thread.
 */
public final class EventSender {
    /** Provides the executor the event requests are triggered on. */
    public final EventExecutorProvider executorProvider;

    public EventSender(EventExecutorProvider executorProvider) {
        this.executorProvider = executorProvider;
    }

    @NonNull
    public final JSONObject toJsonObject(@NonNull Map<String, ?> source) throws JSONException {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, ?> entry : source.entrySet()) {
            Object value = toJsonValue(entry.getValue());
            object.put(entry.getKey(), value);
        }
        return object;
    }

    public final Object toJsonValue(Object value) throws JSONException {
        // Null becomes JSONObject.NULL so the key is kept; putting a plain null would drop it from
        // the object.
        if (value == null) {
            return JSONObject.NULL;
        } else if (value instanceof Map) {
            //noinspection unchecked
            return toJsonObject((Map<String, ?>) value);
        } else if (value instanceof Collection) {
            // Every collection, sets included, becomes an array in iteration order, with each item
            // converted the same way.
            JSONArray array = new JSONArray();
            //noinspection unchecked
            for (Object item : (Collection<Object>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        // Any other value, such as a string or number, is passed to JSONObject as it is.
        return value;
    }

    public final void sendEvent(JSONObject attached, @NonNull Map<String, String> headers) {
        // The body is {"events": [attached]}, so each request carries exactly one event.
        JSONObject root = new JSONObject();
        JSONArray array = new JSONArray();
        array.put(attached);
        try {
            root.put("events", array);
        } catch (JSONException e) {
            // The failure is only logged; the request below is still built from whatever root
            // holds.
            Logger.warn("Sending events failed: " + e.getMessage());
        }
        HttpClient.createHttpConnectionBuilder("https://events.example/event")
                .withPostBodyProvider(new JsonPostBodyProvider(root)).withHeaders(headers).withResponseHandler(null)
                .build().trigger(executorProvider.executor);
    }

}
