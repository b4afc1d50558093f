/*
 * Runs HttpRequest.createRequest against a local MockWebServer, an unresolvable host and a
 * listener that never accepts, and checks both the callbacks and what the server received.
 * Robolectric routes HttpRequest's callbacks to ShadowHttpRequest, which logs them in static
 * fields shared by all tests, so setUp clears those fields. Before calling createRequest, each
 * test stores a fresh latch in done. Only the terminal callbacks count that latch down, and await
 * waits for it.
 */
package com.gallador.ogk;

import com.gallador.bubblegenius.Game;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HttpRequestTest.ShadowHttpRequest.class)
public class HttpRequestTest {
    /** Records what reaches the native side, in order; a terminal callback opens the latch. */
    @Implements(HttpRequest.class)
    public static class ShadowHttpRequest {
        /**
         * Callbacks can arrive on another thread while the test reads the list, so a copy-on-write
         * list is used.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();
        static final ByteArrayOutputStream data = new ByteArrayOutputStream();
        /**
         * Each test reassigns this, sized to the terminal callbacks it expects; setUp leaves it
         * alone, and end would throw if it were still null.
         */
        static CountDownLatch done;

        @Implementation protected void connectionCreated(int id, int status, String[] keys, String[] values) {
            calls.add("created " + id + " " + status + " " + Arrays.toString(keys) + " " + Arrays.toString(values));
        }
        @Implementation protected void dataReceived(int id, byte[] bytes, long size) {
            data.write(bytes, 0, (int) size); // the buffer is reused: copy the first size bytes
            calls.add("data " + id);
        }
        @Implementation protected void connectionFinished(int id) { end("finished " + id); }
        @Implementation protected void connectionFailedTimeout(int id) { end("timeout " + id); }
        @Implementation protected void connectionFailedInvalidHost(int id) { end("invalid host " + id); }
        @Implementation protected void connectionFailedUnknown(int id) { end("unknown " + id); }

        static void end(String call) {
            calls.add(call);
            done.countDown();
        }
    }

    @Rule public final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        Game.start();
        ShadowHttpRequest.calls.clear();
        ShadowHttpRequest.data.reset();
    }

    private static List<String> await() throws InterruptedException {
        // Fails instead of hanging when the expected terminal callbacks do not all arrive within
        // ten seconds.
        assertTrue("callbacks in time", ShadowHttpRequest.done.await(10, TimeUnit.SECONDS));
        return ShadowHttpRequest.calls;
    }

    @Test
    public void getReportsStatusHeadersBodyChunksThenFinishedAndSendsTheGivenHeaders() throws Exception {
        char[] body = new char[3000];
        Arrays.fill(body, 'b');
        server.enqueue(new MockResponse().setResponseCode(201).addHeader("X-Level", "7").setBody(new String(body)));
        ShadowHttpRequest.done = new CountDownLatch(1);

        HttpRequest.createRequest(1, server.url("/levels").toString(), "GET", "", "",
                new String[] {"X-Player", "p1", "Accept", "text/plain"}, false, "", 5);

        List<String> calls = await();
        assertEquals("created 1 201 [X-Level, Content-Length] [7, 3000]", calls.get(0));
        assertEquals("finished 1", calls.get(calls.size() - 1));
        // Worked count: 3000 bytes in chunks of at most 1024 need three data calls, plus created
        // and finished, giving at least five.
        assertTrue(calls.size() >= 5); // 3000 bytes come in several chunks of at most 1024
        // Holds only if each dataReceived adds exactly its size bytes, since the joined chunks
        // must equal the body.
        assertEquals(new String(body), ShadowHttpRequest.data.toString("UTF-8"));
        RecordedRequest request = server.takeRequest();
        assertEquals("/levels", request.getPath());
        assertEquals("p1", request.getHeader("X-Player"));
        assertEquals("text/plain", request.getHeader("Accept"));
    }

    @Test
    public void postSendsItsBodyWithTheContentTypeAndBasicCredentials() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        ShadowHttpRequest.done = new CountDownLatch(1);

        HttpRequest.createRequest(2, server.url("/scores").toString(), "POST", "application/json", "{\"score\":42}",
                new String[0], true, "player:s3cret", 5);

        // The two-byte body ok arrives as a single data call, with no other call between created
        // and finished.
        assertEquals(Arrays.asList("created 2 200 [Content-Length] [2]", "data 2", "finished 2"), await());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("{\"score\":42}", request.getBody().readUtf8());
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"));
        // Passing true with player:s3cret must yield HTTP Basic authorization built from that
        // string.
        assertEquals("Basic cGxheWVyOnMzY3JldA==", request.getHeader("Authorization"));
    }

    @Test
    public void unresolvableHostAndSilentServerReachTheirFailures() throws Exception {
        // A listener that never accepts: once its queue is full, further connects get no answer.
        List<Socket> queued = new ArrayList<>();
        // Port 0 picks a free port, and a backlog of 1 keeps the accept queue tiny.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            InetSocketAddress address = (InetSocketAddress) silent.getLocalSocketAddress();
            // Each connect that completes takes a queue slot; the first one left unanswered for
            // 300 ms shows the queue is full, and 20 tries bound the loop.
            for (int i = 0; i < 20; i++) {
                Socket socket = new Socket();
                queued.add(socket);
                try {
                    socket.connect(address, 300);
                } catch (SocketTimeoutException full) {
                    break;
                }
            }
            ShadowHttpRequest.done = new CountDownLatch(2);

            HttpRequest.createRequest(3, "http://no-such-host.invalid/", "GET", "", "", new String[0], false, "", 5);
            // With the queue full, this connect gets no answer, so request 4 must end in its
            // timeout callback.
            HttpRequest.createRequest(4, "http://" + address.getHostString() + ":" + address.getPort() + "/", "GET", "", "", new String[0], false, "", 1);

            List<String> calls = await();
            assertEquals(2, calls.size());
            // Uses containsAll because the two failures may arrive in either order.
            assertTrue(calls.containsAll(Arrays.asList("invalid host 3", "timeout 4")));
        } finally {
            // Closed in finally so a failed assertion still releases them, including the socket
            // whose connect timed out.
            for (Socket socket : queued) socket.close();
        }
    }
}
