/*
 * Runs the manager against the local test server: a selected environment carries over to a new
 * manager, GET and POST reach the configured base URL and pass the body to the listener, and
 * flagged or failed replies go to the error listener.
 */
package com.tm.datamanager.webservicesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.volley.Request;
import com.tm.datamanager.webservicesmanager.requests.CustomRequest;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

public class WebServicesManagerTest extends ServerTestBase {

    @Test
    public void startsOnFirstEnvironmentAndKeepsTheSelectedOne() {
        WebServicesManager manager = new WebServicesManager(context, new TestConfiguration(url + "/one", url + "/two"), null);
        assertEquals(url + "/one", manager.getConfiguration().getEnvironment());
        // Index 1 must outlast this instance: a fresh manager built from the same configuration is
        // expected to start on the second URL, named ENV1.
        manager.selectEnvironment(1);

        WebServicesManager next = new WebServicesManager(context, new TestConfiguration(url + "/one", url + "/two"), null);
        assertEquals(url + "/two", next.getConfiguration().getEnvironment());
        assertEquals("ENV1", next.getConfiguration().getEnvironmentName());
    }

    @Test
    public void getAndPostReachTheServerAndTheListenerGetsTheBody() throws Exception {
        WebServicesManager manager = new WebServicesManager(context, new TestConfiguration(url + "/api"), null);
        Recorder get = new Recorder();
        // Expected echo is the method, base plus path plus query, a space, then the empty body.
        manager.addRequest(new CustomRequest<Object>(Request.Method.GET, "/users", "?page=2", get, get), "tag");
        assertEquals("GET /api/users?page=2 ", get.await().response);
        assertEquals("GET /api/users ", get(manager, "/users").response);

        Recorder post = new Recorder();
        CustomRequest<Object> request = new CustomRequest<>(Request.Method.POST, "/users", null, post, post);
        // The linked map keeps name before age in the body; the space becomes + and the accented
        // letter its UTF-8 percent escapes.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("name", "Ana María");
        params.put("age", "30");
        request.setParams(params);
        manager.addRequest(request, "tag");
        assertEquals("POST /api/users name=Ana+Mar%C3%ADa&age=30", post.await().response);
        assertNull(post.error);
    }

    @Test
    public void flaggedBodyAndServerErrorReachTheErrorListener() throws Exception {
        TestConfiguration configuration = new TestConfiguration(url);
        WebServicesManager manager = new WebServicesManager(context, configuration, null);
        // Without a status override the flagged body still goes to the error listener, and no
        // response is delivered.
        responses.put("/flagged", "ERROR 42");
        Recorder flagged = get(manager, "/flagged");
        assertEquals("flagged: ERROR 42", flagged.error.getMessage());
        assertNull(flagged.response);

        // A 500 reply hides its body behind the configuration's default message.
        statuses.put("/broken", 500);
        responses.put("/broken", "stack trace");
        assertEquals(configuration.getDEFAULT_REQUEST_ERROR_MESSAGE(), get(manager, "/broken").error.getMessage());
    }
}
