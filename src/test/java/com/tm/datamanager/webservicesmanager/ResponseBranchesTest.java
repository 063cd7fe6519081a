/*
 * Tests three response paths through CustomRequest: decoding with the configured
 * responseCodification, a subclass that overrides parseResponse to return its own type, and a POST
 * with custom headers and params left unencoded. Because the server echoes the request, the last
 * test can check the exact body the request sent.
 */
package com.tm.datamanager.webservicesmanager;

import static org.junit.Assert.assertEquals;

import com.android.volley.Request;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.tm.datamanager.webservicesmanager.requests.CustomRequest;

import org.json.JSONObject;
import org.junit.Test;

import java.io.IOException;
import java.util.Collections;

public class ResponseBranchesTest extends ServerTestBase {

    @Test
    public void responseCodificationKeepsAccents() throws Exception {
        server.createContext("/latin", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // In ISO-8859-1, é is a single byte, which UTF-8 decoding would not read back as
                // é.
                respond(exchange, 200, "café".getBytes("ISO-8859-1"));
            }
        });
        WebServicesManager manager = new WebServicesManager(context, new TestConfiguration(url) {{
            responseCodification = "ISO-8859-1";
        }}, null);
        assertEquals("café", get(manager, "/latin").response);
    }

    @Test
    public void overriddenParseResponseGivesItsOwnResult() throws Exception {
        responses.put("/user", "{\"id\":7}");
        WebServicesManager manager = new WebServicesManager(context, new TestConfiguration(url), null);
        Recorder recorder = new Recorder();
        manager.addRequest(new CustomRequest<Object>(Request.Method.GET, "/user", "", recorder, recorder) {
            @Override
            protected Object parseResponse(String response) throws org.json.JSONException {
                // The listener then receives a JSONObject instead of the raw string.
                return new JSONObject(response);
            }
        }, "tag");
        assertEquals(7, ((JSONObject) recorder.await().response).getInt("id"));
    }

    @Test
    public void headersAndUnencodedParamsReachTheServer() throws Exception {
        WebServicesManager manager = new WebServicesManager(context, new TestConfiguration(url), null);
        Recorder recorder = new Recorder();
        // The body is null, and the echo shows the params as the POST body.
        CustomRequest<Object> request = new CustomRequest<Object>(Request.Method.POST, "/search", null, recorder, recorder);
        request.setHeaders(Collections.singletonMap("X-Token", "t1"));
        request.setParams(Collections.singletonMap("q", "a b/c"));
        request.setEncodeParams(false);
        manager.addRequest(request, "tag");
        // Left unencoded, the space and the slash reach the server exactly as typed.
        assertEquals("POST /search q=a b/c", recorder.await().response);
        // This is the only request sent, so received.take returns its headers.
        assertEquals("t1", received.take().headers.getFirst("X-Token"));
    }
}
