/*
 * Builds a GET request for the app/init path, read into an InitResponse.
 */
package com.weldaza.fma.network.api.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.data.api.requests.PendingRequest;
import com.weldaza.fma.model.InitResponse;

/**
 * Loads the app's start-up state from its backend: the status and the gyms on offer.
 */
public class InitRequest extends PendingRequest<InitResponse> {
    public InitRequest(String baseUrl, Response.Listener<InitResponse> listener,
                       Response.ErrorListener errorListener) {
        // The path is appended straight to baseUrl, which therefore needs its trailing slash; the
        // body is null.
        super(Request.Method.GET, baseUrl + "app/init", null, InitResponse.class, listener, errorListener);
    }
}
