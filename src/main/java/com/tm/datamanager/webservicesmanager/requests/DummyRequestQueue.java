/*
 * Stands in for a network queue. add posts each request to the main looper, looks up a canned body
 * in DummyResponses by the request's dummy file name, and then either feeds that body through the
 * request's response parsing or delivers an error. The registered finished-listeners are called
 * after each request is answered, in the same main-looper task.
 */
package com.tm.datamanager.webservicesmanager.requests;

import android.content.Context;
import android.os.Handler;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.tm.datamanager.webservicesmanager.configurations.DummyResponses;

import java.util.ArrayList;

/**
 * A queue that is never started: it answers each request from DummyResponses, on the main looper.
 */
public class DummyRequestQueue extends RequestQueue {

    private Handler handler;
    private ArrayList<RequestFinishedListener> finishedListeners = new ArrayList<>();

    public DummyRequestQueue(Context context) {
        // The cache and network only satisfy the RequestQueue constructor. add is overridden, and
        // nothing here starts the queue.
        super(new NoCache(), new BasicNetwork(new HurlStack()));
        this.handler = new Handler(context.getMainLooper());
    }

    @Override
    public <T> Request<T> add(final Request<T> request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only CustomRequest instances can be handled here. Any other Request type fails
                // this cast inside the posted task.
                CustomRequest customRequest = (CustomRequest) request;
                String name = customRequest.getDummyFileName();
                String response = DummyResponses.DUMMY_RESPONSES.get(name);
                if (response == null) {
                    // A missing name becomes an error passed through the request's own error
                    // parsing. DummyModeTest expects the configuration's default error message in
                    // this case.
                    customRequest.deliverError(customRequest.parseNetworkError(new VolleyError("No dummy response for " + name)));
                } else {
                    // The body is turned into bytes with the platform default charset.
                    customRequest.bridgeToParseNetWorkResponse(new NetworkResponse(response.getBytes()));
                }
                for (RequestFinishedListener listener : finishedListeners) {
                    listener.onRequestFinished(request);
                }
            }
        });
        // Returns before the posted answer runs, so callers never get a response synchronously.
        return request;
    }

    @Override
    public <T> void addRequestFinishedListener(RequestFinishedListener<T> listener) {
        // Kept in this class's own list because the posted task reads from it.
        finishedListeners.add(listener);
    }
}
