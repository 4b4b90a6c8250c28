/*
 * Factory for a Volley queue that shuts itself down after its first finished request.
 */
package com.ixvotix.hudaandbinat;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * A Volley request queue for a single request: its threads stop once that request is done, so a
 * queue made for each send leaves no threads behind.
 */
final class SingleRequestQueue {

    private SingleRequestQueue() {
    }

    static RequestQueue create(Context context) {
        final RequestQueue queue = Volley.newRequestQueue(context);
        queue.addRequestEventListener(new RequestQueue.RequestEventListener() {
            @Override
            public void onRequestEvent(Request<?> request, int event) {
                // Any finish stops the queue, whether the request succeeded, failed or was
                // cancelled. A second request added to the same queue would not be served, so each
                // request needs a queue of its own.
                if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    queue.stop();
                }
            }
        });
        return queue;
    }
}
