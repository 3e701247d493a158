/*
 * Counts outstanding cart requests: addRequest raises the count, and each answer through a
 * listener from getResponseListener or getErrorListener lowers it. onCartReloaded fires only when
 * the count reaches zero with no failure, so every request has to be added before any of them can
 * answer.
 */
package com.weldaza.fma.util;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mindbodyonline.android.util.api.request.RequestHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the requests that fill a new cart. Once every one has answered the listener is told to
 * reload the cart; the first failure cancels the rest and is reported instead.
 */
public class CheckoutStateHolder {

    public interface CheckoutListener {
        void onCartReloaded();

        void onCartRefreshFailed(Exception e);
    }

    private final CheckoutListener listener;
    private final List<RequestHandle<?>> requests = new ArrayList<>();
    private int pending;
    /**
     * Set by the first error and never reset; after that, successes and errors report nothing.
     */
    private boolean failed;

    public CheckoutStateHolder(CheckoutListener listener) {
        this.listener = listener;
    }

    public void addRequest(RequestHandle<?> request) {
        requests.add(request);
        pending++;
    }

    public <T> Response.Listener<T> getResponseListener() {
        return new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                pending--;
                if (pending == 0 && !failed && listener != null) {
                    listener.onCartReloaded();
                }
            }
        };
    }

    public Response.ErrorListener getErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pending--;
                if (failed) {
                    return;
                }
                failed = true;
                // Cancels every tracked request, so no other answer leads to a reload after the
                // failure is reported.
                for (RequestHandle<?> request : requests) {
                    request.cancel();
                }
                if (listener != null) {
                    listener.onCartRefreshFailed(error);
                }
            }
        };
    }
}
