/*
 * Tests dummy answers. With environment index -1, a request is answered by its path from the map
 * passed to the manager. A request flagged for dummy use can name another key with
 * setDummyFileName, and a key with no entry yields the configuration's default error message. The
 * server must receive nothing.
 */
package com.tm.datamanager.webservicesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.tm.datamanager.webservicesmanager.requests.CustomRequest;

import org.junit.Test;

import java.util.HashMap;

public class DummyModeTest extends ServerTestBase {

    @Test
    public void answersComeFromTheDummyResponsesByPathOrFileName() throws Exception {
        HashMap<String, String> dummyResponses = new HashMap<>();
        dummyResponses.put("/users", "[\"Ana\"]");
        dummyResponses.put("user.json", "{\"id\":1}");
        TestConfiguration configuration = new TestConfiguration(url);
        WebServicesManager manager = new WebServicesManager(context, configuration, dummyResponses);
        // The test expects index -1 to select dummy mode, so /users is looked up by its path.
        manager.selectEnvironment(-1);
        assertEquals("[\"Ana\"]", get(manager, "/users").response);

        manager.selectEnvironment(0);
        Recorder byName = new Recorder();
        CustomRequest<Object> named = new CustomRequest<Object>(Request.Method.GET, "/users/1", "", byName, byName);
        // Index 0 is a real environment, so only this request's own flag sends it to the dummy
        // answers.
        named.setUseDummyResponse(true);
        named.setDummyFileName("user.json");
        manager.addRequest(named, "tag");
        assertEquals("{\"id\":1}", byName.await().response);

        Recorder missing = new Recorder();
        CustomRequest<Object> unknown = new CustomRequest<Object>(Request.Method.GET, "/nothing", "", missing, missing);
        unknown.setUseDummyResponse(true);
        manager.addRequest(unknown, "tag");
        assertEquals(configuration.getDEFAULT_REQUEST_ERROR_MESSAGE(), missing.await().error.getMessage());
        // None of the three cases reached the loopback server.
        assertTrue(received.isEmpty());
    }
}
