/*
 * A list of requests that counts finishRequest calls and notifies its listener once that count
 * equals the list size. For example, with two requests the listener fires on the second call.
 */
package com.tm.datamanager.webservicesmanager.requests;

import java.util.ArrayList;

public class CustomRequestParallelList extends ArrayList<CustomRequest> {

    private OnParallelListFinishedListener onParallelListFinishedListener;
    private int finishedRequests = 0;

    public CustomRequestParallelList(OnParallelListFinishedListener onParallelListFinishedListener) {
        this.onParallelListFinishedListener = onParallelListFinishedListener;
    }

    public void finishRequest() {
        finishedRequests++;
        // The test is equality, not at-least, so calls past the size do not notify again. An empty
        // list never notifies, because the count is already 1 after the first call.
        if (finishedRequests == size() && onParallelListFinishedListener != null) {
            onParallelListFinishedListener.onParallelListFinished();
        }
    }

    public interface OnParallelListFinishedListener {
        void onParallelListFinished();
    }
}
