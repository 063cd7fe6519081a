/*
 * Shared JUnit base that runs under Robolectric. Before each test it takes the application
 * context, rebuilds DataManager's preferences and starts an HttpServer on a free loopback port
 * with a thread pool, and it stops the server after each test. The root handler records every
 * request it handles in received, then answers by path from responses and statuses or echoes the
 * method, URI and body. TestConfiguration and Recorder give tests a ready configuration and one
 * object that serves as every listener the manager takes, and get, readAll and respond are helpers
 * for the subclasses.
 */
package com.tm.datamanager.webservicesmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tm.datamanager.DataManager;
import com.tm.datamanager.webservicesmanager.configurations.WebServicesConfiguration;
import com.tm.datamanager.webservicesmanager.requests.CustomRequest;
import com.tm.datamanager.webservicesmanager.requests.CustomRequestParallelList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Starts the web services (a loopback HttpServer) and a fresh DataManager for each test.
 * The server answers a path from responses (status from statuses, else 200), or echoes the request.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected Context context;
    protected HttpServer server;
    protected String url;
    /**
     * Keyed by the path alone, without the query string.
     */
    protected final Map<String, String> responses = new HashMap<>();
    protected final Map<String, Integer> statuses = new HashMap<>();
    /**
     * A blocking queue, so a test can take a request recorded on a server thread and wait until it
     * arrives.
     */
    protected final LinkedBlockingQueue<Received> received = new LinkedBlockingQueue<>();

    public static class Received {
        public String method;
        public String uri;
        public Headers headers;
        public String body;
    }

    public static class TestConfiguration extends WebServicesConfiguration {
        /**
         * Names follow the index, so two URLs give ENV0 and ENV1.
         */
        public TestConfiguration(String... environments) {
            ENVIRONMENTS = environments;
            ENVIRONMENTS_NAMES = new String[environments.length];
            for (int i = 0; i < environments.length; i++) {
                ENVIRONMENTS_NAMES[i] = "ENV" + i;
            }
            // Zero retries, so a failing request reports its error after a single try.
            ATTEMPTS = 0;
        }

        @Override
        public VolleyError checkError(String response) {
            // A body that starts with ERROR becomes an error whose message is flagged: plus the
            // body. Any other body counts as success.
            return response.startsWith("ERROR") ? new VolleyError("flagged: " + response) : null;
        }
    }

    public static class Recorder implements Response.Listener, Response.ErrorListener,
            CustomRequestParallelList.OnParallelListFinishedListener, WebServicesManager.OnEnvironmentSelectedListener {
        /**
         * These are set when await idles the main looper on the test thread.
         */
        public Object response;
        public VolleyError error;
        /**
         * Counts callbacks of every kind, so one response plus one error gives 2.
         */
        public int calls;

        @Override
        public void onResponse(Object response) {
            this.response = response;
            calls++;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            this.error = error;
            calls++;
        }

        @Override
        public void onParallelListFinished() {
            calls++;
        }

        @Override
        public void onEnvironmentSelected(String name) {
            // The chosen name is stored as the response, so tests read it from response.
            onResponse(name);
        }

        /**
         * Polls for up to ten seconds. Each loop runs the pending main-looper tasks, where answers
         * are delivered, then sleeps 5 ms. The assertion fails the test if time runs out with no
         * call.
         */
        public Recorder await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (calls == 0) {
                assertTrue("no answer in time", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            return this;
        }
    }

    @Before
    public void startServer() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // Re-initialising gives each test a fresh PreferencesManager on Robolectric's application
        // context.
        DataManager.init(context);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets one handler block, as /slow does, while other requests are still
        // served.
        server.setExecutor(Executors.newCachedThreadPool());
        // More specific contexts that tests add, such as /login, take precedence over this one,
        // and their requests are not recorded.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Received request = new Received();
                request.method = exchange.getRequestMethod();
                request.uri = exchange.getRequestURI().toString();
                request.headers = exchange.getRequestHeaders();
                request.body = new String(readAll(exchange.getRequestBody()), "UTF-8");
                received.add(request);
                String path = exchange.getRequestURI().getPath();
                // For example, GET /one with an empty body echoes as GET /one followed by a space.
                String body = responses.containsKey(path) ? responses.get(path) : request.method + " " + request.uri + " " + request.body;
                respond(exchange, statuses.containsKey(path) ? statuses.get(path) : 200, body.getBytes("UTF-8"));
            }
        });
        server.start();
        // The port is read back after binding to port 0.
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    // A GET of that path, with no body, through addRequest, answered
    public static Recorder get(WebServicesManager manager, String path) throws InterruptedException {
        Recorder recorder = new Recorder();
        // The body is null and the tag is always tag.
        manager.addRequest(new CustomRequest<Object>(Request.Method.GET, path, null, recorder, recorder), "tag");
        return recorder.await();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 only at the end of the stream.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        // The exact length is sent before the body. An empty body gives length 0, which HttpServer
        // treats as chunked, and the exchange still ends when the stream is closed.
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        // Closing the stream completes the exchange.
        out.close();
    }
}
