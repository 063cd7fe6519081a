/*
 * Tests parallel and cancelled requests. A single parallel request and a two-request
 * CustomRequestParallelList are answered by the echo server, and the list listener must fire
 * exactly once. The cancel test holds /slow open with latches, cancels its tag while the server
 * waits and then lets the reply go out. The cancelled listener must get a single CancelError,
 * while a request under another tag still succeeds.
 */
package com.tm.datamanager.webservicesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.tm.datamanager.webservicesmanager.error.CancelError;
import com.tm.datamanager.webservicesmanager.requests.CustomRequest;
import com.tm.datamanager.webservicesmanager.requests.CustomRequestParallelList;

import org.junit.Test;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public class ParallelAndCancelTest extends ServerTestBase {

    @Test
    public void parallelRequestIsAnswered() throws Exception {
        WebServicesManager manager = new WebServicesManager(context, new TestConfiguration(url), null);
        Recorder recorder = new Recorder();
        manager.addParallelRequest(new CustomRequest<Object>(Request.Method.GET, "/one", "", recorder, recorder), "tag");
        // The echo of a GET with no body ends with a space, because the empty body follows it.
        assertEquals("GET /one ", recorder.await().response);
    }

    @Test
    public void parallelListAnswersEachRequestThenCallsItsListenerOnce() throws Exception {
        WebServicesManager manager = new WebServicesManager(context, new TestConfiguration(url), null);
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        Recorder list = new Recorder();
        CustomRequestParallelList requests = new CustomRequestParallelList(list);
        requests.add(new CustomRequest<Object>(Request.Method.GET, "/first", "", first, first));
        requests.add(new CustomRequest<Object>(Request.Method.GET, "/second", "", second, second));
        manager.addParallelRequestList(requests, "tag");
        // The list listener is awaited first, and then both single answers are checked.
        list.await();
        assertEquals("GET /first ", first.response);
        assertEquals("GET /second ", second.response);
        // A count of one shows that the listener did not fire again.
        assertEquals(1, list.calls);
    }

    @Test
    public void cancelledRequestGetsCancelErrorAndOtherTagsAreAnswered() throws Exception {
        final CountDownLatch arrived = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch served = new CountDownLatch(1);
        server.createContext("/slow", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                arrived.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                respond(exchange, 200, "slow".getBytes());
                served.countDown();
            }
        });
        WebServicesManager manager = new WebServicesManager(context, new TestConfiguration(url), null);
        Recorder cancelled = new Recorder();
        manager.addRequest(new CustomRequest<Object>(Request.Method.GET, "/slow", "", cancelled, cancelled), "cancel");
        // The cancel happens only after the server holds the request, so it hits a call in flight.
        arrived.await();
        manager.cancelRequest("cancel");
        release.countDown();
        // Waits until the slow reply has been sent, so any late delivery has a chance to arrive.
        served.await();

        Recorder kept = new Recorder();
        manager.addRequest(new CustomRequest<Object>(Request.Method.GET, "/fast", "", kept, kept), "keep");
        // Awaiting this answer also idles the main looper, which lets any pending delivery for the
        // cancelled request run before the checks below.
        assertEquals("GET /fast ", kept.await().response);
        assertTrue(cancelled.error instanceof CancelError);
        assertNull(cancelled.response);
        // One call means the error alone arrived, with no response after the reply came back.
        assertEquals(1, cancelled.calls);
    }
}
