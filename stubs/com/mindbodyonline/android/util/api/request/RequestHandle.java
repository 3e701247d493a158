/*
 * Stand-in: the SDK's handle on a request in flight (outside SDK, not available).
 */
package com.mindbodyonline.android.util.api.request;

import com.android.volley.Request;

public class RequestHandle<T> {
    private final Request<T> request;

    public RequestHandle(Request<T> request) {
        this.request = request;
    }

    public void cancel() {
        request.cancel();
    }
}
