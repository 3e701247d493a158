/*
 * POSTs a self sign-in for one visit.
 */
package com.weldaza.fma.data.api.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.model.UpdateClientVisitsResponse;

/**
 * Signs the signed-in client in to a booked visit.
 */
public class SelfSignInRequest extends PendingRequest<UpdateClientVisitsResponse> {

    public SelfSignInRequest(long visitId, Response.ErrorListener errorListener, Response.Listener<UpdateClientVisitsResponse> listener) {
        // The visit id is part of the path. The request has no body, and the answer is an
        // UpdateClientVisitsResponse.
        super(Request.Method.POST, studioUrl("visits/" + visitId + "/sign-in"), null, UpdateClientVisitsResponse.class,
                listener, errorListener);
    }
}
