/*
 * Sends one HTTP request through OkHttp for native code and reports the outcome to native
 * callbacks keyed by the caller's request id. createRequest builds the body, headers and optional
 * Basic authorization, then queues the call with the new object as its own callback. On a
 * response, onResponse reports the status and headers, streams the body in chunks, then signals
 * completion. On an error, onFailure maps the exception type to a timeout, invalid-host or unknown
 * failure callback. Every per-request client is derived from one lazily built shared client.
 */
package com.gallador.ogk;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpMethod;

import okio.ByteString;

// This object is initiated (its request created), sent and then received by native code.
public class HttpRequest implements Callback {

    private Request request = null;
    private int requestId = -1;
    private static OkHttpClient defaultClient;

    native void connectionCreated(int requestId, int statusCode, String[] headerKeys, String[] headerValues);

    native void dataReceived(int requestId, byte[] data, long size);

    native void connectionFailedTimeout(int requestId);

    native void connectionFailedUnknown(int requestId);

    native void connectionFailedInvalidHost(int requestId);

    native void connectionFailedServerDidNotRespond(int requestId);

    native void connectionFinished(int requestId);

    /**
     * headersDict holds names and values alternately, as Headers.of expects; timeout is in seconds
     * and sets only the connect timeout.
     */
    static HttpRequest createRequest(
        int requestId, String httpUrl, String method,
        String bodyContentType, String bodyStr, String[] headersDict,
        boolean credentialsOn, String httpAuthentication,
        int timeout) {

        HttpRequest req = new HttpRequest();
        // Set before the call is queued, because callbacks can run on another thread as soon as it
        // is queued.
        req.requestId = requestId;

        RequestBody body;
        // OkHttp rejects a body on methods such as GET, so bodyStr is ignored for them.
        if (HttpMethod.permitsRequestBody(method)) {
            MediaType bodyMediaType = MediaType.parse(bodyContentType);
            body = RequestBody.create(bodyMediaType, bodyStr);
        } else {
            body = null;
        }

        Headers headers = Headers.of(headersDict).newBuilder().build();
        if (credentialsOn) {
            try {
                // The credentials string is base64-encoded as ISO-8859-1 bytes to form the Basic
                // Authorization header.
                String encoded = ByteString.of(httpAuthentication.getBytes("ISO-8859-1")).base64();
                String authorizationHeader = "Basic " + encoded;
                headers = headers.newBuilder().add("Authorization", authorizationHeader).build();
            } catch (UnsupportedEncodingException e) {
            }
        }

        // The derived client keeps the shared client's settings, including its 60-second read
        // timeout, and overrides only the connect timeout.
        OkHttpClient client = getHttpClient().newBuilder()
            .connectTimeout(timeout, TimeUnit.SECONDS)
            .build();

        req.request = new Request.Builder()
            .method(method, body)
            .url(httpUrl)
            .headers(headers)
            .build();

        // Returns at once; onResponse or onFailure later runs on an OkHttp worker thread.
        client.newCall(req.request).enqueue(req);

        return req;
    }

    /**
     * Built on first use and then reused for every request.
     */
    private static OkHttpClient getHttpClient() {
        if (defaultClient == null) {
            defaultClient = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        }
        return defaultClient;
    }

    public void onFailure(Call call, IOException e) {
        if (e instanceof SocketTimeoutException) {
            connectionFailedTimeout(requestId);
        } else if (e instanceof UnknownHostException) {
            connectionFailedInvalidHost(requestId);
        } else {
            connectionFailedUnknown(requestId);
        }
    }

    public void onResponse(Call call, Response response) throws IOException {
        Headers responseHeaders = response.headers();
        String[] headerKeys = new String[responseHeaders.size()];
        String[] headerValues = new String[responseHeaders.size()];
        for (int i = 0; i < responseHeaders.size(); i++) {
            headerKeys[i] = responseHeaders.name(i);
            headerValues[i] = responseHeaders.value(i);
        }

        connectionCreated(requestId, response.code(), headerKeys, headerValues);

        // One buffer is reused for every read, so dataReceived also gets the byte count that tells
        // how much of it is valid, at most 1024.
        byte[] buffer = new byte[1024];
        int bytesRead = 0;

        ResponseBody body = response.body();
        InputStream instream = body.byteStream();
        while (true) {
            try {
                bytesRead = instream.read(buffer);
            } catch (IOException ex) {
                // A read error after the headers were reported ends in this failure callback, and
                // connectionFinished is not sent.
                connectionFailedUnknown(requestId);
                body.close();
                return;
            }

            if (bytesRead == -1) {
                break;
            }

            dataReceived(requestId, buffer, (long) bytesRead);
        }

        body.close();
        connectionFinished(requestId);

    }
}
